/*
 * Shows a letter-indexed list of brands fetched through RalvitraSDK and opens a code-matching page
 * for the brand the user taps. If no rid is cached in IRDeviceGlobal, the page first requests a
 * device id, stores it as the rid, and then requests the brand list. Replies arrive as messages in
 * handleMsg, which routes each success or failure code to its handler. On success, showBrands runs
 * parseBrands and fills a new adapter. On failure, showBrands shows a fail view whose click starts
 * the same sequence again. A page restored from saved state closes itself instead of loading.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.garrevan.garrevan.view.adapter.DeviceTypeAdapter;
import com.ixritec.ralvitra.RalvitraSDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class YaoKanDeviceTypeListActivity extends BaseActivity implements View.OnClickListener{

	private static String TAG = YaoKanDeviceTypeListActivity.class.getSimpleName();

	private SortListViewSideBar sideBar;
	private TextView dialogText;
	private DeviceTypeAdapter brandAdapter;
	private ListView brandListView;
	private ImageView failImage;
	private View progressView;
	private View listLayout;
	private View loadFailView;
	private View exceptionLayout;

	private BrandComparator comparator;
	private JSONArray brandArray;
	/**
	 * Copies of brands flagged "common"; parseBrands puts them in front of brandItems.
	 */
	private List<ItemData> commonBrands = new ArrayList<ItemData>();
	/**
	 * The adapter's data: each bid once, sorted by key, with the common copies in front.
	 */
	private List<ItemData> brandItems = new ArrayList<ItemData>();

	private String deviceId;

	/**
	 * Set before the first request; the first failure clears it without a toast, and later
	 * failures show the server's tip.
	 */
	private boolean pendingInit = false;

	/**
	 * Set when onCreate gets saved state; processLogic then calls finish() instead of loading.
	 */
	private boolean recreated = false;

	@Override
	protected void findViewById() {
		super.findViewById();
		sideBar = (SortListViewSideBar) findViewById(R.id.sidrbar);
		dialogText = (TextView) findViewById(R.id.dialog);
		brandListView = (ListView) findViewById(R.id.list_view);
		listLayout = findViewById(R.id.list_layout);
		loadFailView = findViewById(R.id.loading_fail);
		progressView = findViewById(R.id.loading_progress);
		exceptionLayout = findViewById(R.id.exception_layout);
		failImage = (ImageView) findViewById(R.id.fail_img);
	}

	@Override
	protected void handleMsg(Message msg) {
		// Paired codes send the success or failure flag to the same handler; 1034 and 2068 only
		// close the page.
		switch (msg.what) {
		case 1034:
		case 2068:
			finish();
			break;
		case 2070:
			onBrandListResult(msg, true);
			break;
		case 2071:
			onBrandListResult(msg, false);
			break;
		case 2076:
			onDeviceIdResult(msg, true);
			break;
		case 2077:
			onDeviceIdResult(msg, false);
			break;
		case 9017:
			onDeviceChanged(msg);
			break;
			
		default:
			break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_ir_device_type_list);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The match page is started with startActivityForResult; its RESULT_OK closes this page as
		// well.
		if(resultCode == Activity.RESULT_OK){
			finish();
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		// Retry runs only if both the network and the server connection are up, each failing check
		// showing its own toast. It then resumes at the brand request if a rid is known, otherwise
		// at the device id request.
		if(v.getId() == R.id.loading_fail){
			if(!NetworkUtils.isNetworkAvailable(this)){
				CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
				return;
			} else if(!RalvitraSDK.getMessageManager().isServerConnected()){
				CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
				return;
			}

			if(IRDeviceGlobal.currentRid != null){
				requestBrandList();
			} else{
				getSavedLanguage();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only saved state sets this flag; processLogic reads it.
		if(savedInstanceState != null){
			LogUtils.logError(TAG, "onCreate reInit");
			recreated = true;
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LoadingAnimator.stopLoading(progressView);
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.match_aircondition_type);
		failImage.setImageResource(R.drawable.icon_face_data);
		
		if(recreated){
			finish();
		} else{
			initListeners();
			pendingInit = true;

			if(IRDeviceGlobal.currentRid != null){
				requestBrandList();
			} else{
				getSavedLanguage();
			}
		}
	}

	@Override
	protected void setListener() {
		loadFailView.setOnClickListener(this);
	}

	private void requestBrandList(){
		// Hides the list and fail views and shows progress inside the exception layout; the reply
		// comes back as 2070 or 2071.
		LoadingAnimator.startLoading(progressView);
		RalvitraSDK.getRequestManager().getIRBrandList(IRDeviceGlobal.currentRid, "7");
		loadFailView.setVisibility(View.GONE);
		listLayout.setVisibility(View.GONE);
		exceptionLayout.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.VISIBLE);
	}

	protected void onBrandListResult(Message msg, boolean success) {
		if(success){
			showBrands(true, (JSONObject)msg.obj);
		} else{
			// A null tip skips the toast, but the fail view is still shown.
			if(pendingInit == false){
				String tip = (String)msg.obj;
				if(tip != null){
					CommonUtils.showShortToast(tip);
				}
			} else{
				pendingInit = false;
			}
			
			showBrands(false, null);
		}
	}

	protected void onDeviceIdResult(Message msg, boolean success) {
		if(success){
			// Caching the id lets later retries skip this step. The views already show progress
			// from getSavedLanguage, so only the request is sent.
			IRDeviceGlobal.currentRid = (String)msg.obj;
			RalvitraSDK.getRequestManager().getIRBrandList(IRDeviceGlobal.currentRid, "7");
		} else{
			if(pendingInit == false){
				String tip = (String)msg.obj;
				if(tip != null){
					CommonUtils.showShortToast(tip);
				}
			} else{
				pendingInit = false;
			}
			
			showBrands(false, null);
		}
	}

	/**
	 * Each "rs" entry becomes an item: the name, its "bid" as an Integer, and a key. The key is
	 * the first character of toPinyin(name), uppercased. For example, "abc" gives "A", while "3x"
	 * is not A–Z and gives "#".
	 */
	private void parseBrands(JSONObject obj){
		if(obj == null){
			return;
		}

		try{
			brandArray = obj.optJSONArray("rs");
			// 转换中文字符为拼音存储
			if(brandArray != null){
				boolean hasCommon = false;
				for(int i = 0; i < brandArray.length(); i++){
					JSONObject jsonObject = brandArray.optJSONObject(i);
					// Non-object entries are skipped rather than stopping the loop.
					if(jsonObject == null){
						continue;
					}
					
					String value = jsonObject.optString("name");
					String headLetter = CommonUtils.toPinyin(value).substring(0, 1).toUpperCase();
					ItemData itemData = new ItemData();
					itemData.setName(value);
					itemData.setValue(Integer.valueOf(jsonObject.optInt("bid")));
					if(headLetter.matches("[A-Z]")){
						itemData.setKey(headLetter);
					} else{
						itemData.setKey("#");
					}
					
					// A bid already in brandItems is not added again, so each brand appears once
					// in the sorted part.
					boolean exist = false;
					for(ItemData data : brandItems){
						if(((Integer)data.getValue()).intValue() == jsonObject.optInt("bid")){
							exist = true;
							break;
						}
					}
					if(exist == false){
						brandItems.add(itemData);
					}
					
					// A common brand also gets a separate copy. The first copy in this response is
					// keyed "common_first" and the rest "common", so those keys never enter the
					// sort.
					if(jsonObject.optInt("common", 0) == 1){
						itemData = new ItemData();
						itemData.setName(value);
						itemData.setValue(Integer.valueOf(jsonObject.optInt("bid")));
						if(hasCommon == false){
							hasCommon = true;
							itemData.setKey("common_first");
						} else{
							itemData.setKey("common");
						}
						commonBrands.add(itemData);
					}
				}
				
				// Sorting happens before the common copies are inserted at index 0, so they stay
				// on top whatever their names.
				Collections.sort(brandItems, comparator);
				
				brandItems.addAll(0, commonBrands);
			}
		} catch(Exception e){
			LogUtils.logWarn(TAG, "initData error:" + e.getMessage());
		}
	}
	
	protected void onDeviceChanged(Message msg){
		Object object = msg.obj;
		if (object instanceof String) {
			String data = (String) object;
			Msg msgObj = MsgParser.parseMsg(data);
			// Only messages for the deviceId passed in the intent count, and only an "unbind" or
			// "reset" official id closes the page.
			if (msgObj != null && deviceId.equals(msgObj.getDeviceId())) {
				
				if("unbind".equals(msgObj.getOfficialId()) || "reset".equals(msgObj.getOfficialId())){
					// 设备已被主人删除，页面需退出
					LogUtils.logError(TAG, "device has been deleted by host, request device list again");
					finish();
				}
			}
		}
	}

	private void initListeners() {
		deviceId = getIntent().getStringExtra("deviceId");

		comparator = new BrandComparator();
		sideBar.setTextView(dialogText);
		sideBar.setOnTouchingLetterChangedListener(new SortListViewSideBar.OnLetterChangedListener() {
			@Override
			public void onLetterChanged(String s) {
				// A position of -1 means no item has that letter, so the list does not scroll.
				int position = brandAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					brandListView.setSelection(position);
				}
			}
		});

		// 为brandListView中的条目添加监听事件
		brandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The brand id is cast back to Integer, matching how parseBrands stored it.
				// Request code 0 leads to onActivityResult.
				Intent i = AppPages.createIntent("app_ir_send_match_code");
				i.putExtra("airConditionBrandId", (Integer) brandAdapter.getItem(position).getValue());
				i.putExtra("airConditionBrandName", brandAdapter.getItem(position).getName());
				i.putExtra("deviceId", deviceId);
				startActivityForResult(i, 0);
			}
		});
	}

	private void getSavedLanguage() {
		// Prepares the views the same way as requestBrandList but asks the SDK for the device id;
		// the reply comes back as 2076 or 2077.
		LoadingAnimator.startLoading(progressView);
		loadFailView.setVisibility(View.GONE);
		listLayout.setVisibility(View.GONE);
		exceptionLayout.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.VISIBLE);
		RalvitraSDK.getRequestManager().getIRDeviceId();
	}

	private void showBrands(boolean succ, JSONObject resData){
		// The animation stops in both branches. On success a new adapter wraps brandItems, so the
		// side bar and clicks use the current data.
		LoadingAnimator.stopLoading(progressView);
		if(succ){
			exceptionLayout.setVisibility(View.GONE);
			listLayout.setVisibility(View.VISIBLE);
			
			parseBrands(resData);
			brandAdapter = new DeviceTypeAdapter(this, brandItems);
			brandListView.setAdapter(brandAdapter);
		} else{
			listLayout.setVisibility(View.GONE);
			// Progress is hidden explicitly here, and the fail view becomes the retry target
			// handled in onClick.
			progressView.setVisibility(View.GONE);
			exceptionLayout.setVisibility(View.VISIBLE);
			loadFailView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Puts "@" keys first and "#" keys last, and compares other keys as strings. For example, "B"
	 * vs "#" returns -1, so B comes first, and "C" vs "A" is positive.
	 */
	public class BrandComparator implements Comparator<ItemData>{
		@Override
		public int compare(ItemData item1, ItemData item2) {
			if(item1.getKey().equals("@") || item2.getKey().equals("#")){
				return -1;
			} else if(item1.getKey().equals("#") || item2.getKey().equals("@")){
				return 1;
			} else{
				return item1.getKey().compareTo(item2.getKey());
			}
		}
	}

}
