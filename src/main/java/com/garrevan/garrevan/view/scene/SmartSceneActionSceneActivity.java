/*
 * Shows the user's smart scenes in a paged, pull-to-refresh list and turns a tapped scene into a
 * scene-linkage action inside the static SmartSceneAddActivity.actionList. Pages are requested by
 * loadScenes with pageIndex and pageSize, and handleMsg appends the replies (10060) or shows a
 * failure layout (10061), keeping pageIndex, total and sceneList in step. The intent extra
 * isSwitchOrExecute picks the mode: true asks through a dialog whether the scene should be
 * switched on or off (action type 1), while false records a plain execute action (type 2). The
 * extra position is -1 to append a new action, or else the index of an existing action to
 * overwrite. Either way it broadcasts 10049 with 2 and finishes.
 */
package com.garrevan.garrevan.view.scene;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.helper.ImageLoader;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.BaseActivity;
import com.garrevan.garrevan.widget.pullablescrollview.PullToRefreshLayout;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.scene.bean.SmartScene;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 联动结果-选择场景
 */
public class SmartSceneActionSceneActivity extends BaseActivity implements View.OnClickListener,
		PullToRefreshLayout.OnRefreshListener {
	private static String TAG = SmartSceneActionSceneActivity.class.getSimpleName();
	private TextView titleView;
	private PullToRefreshLayout refreshLayout;
	private ListView listView;
	private SceneAdapter adapter;
	/**
	 * The same list object is handed to SceneAdapter, so clear and addAll here show up on
	 * notifyDataSetChanged without rebinding the adapter.
	 */
	private ArrayList<SmartScene> sceneList;
	/**
	 * Total number of scenes reported by the latest page reply; onLoadMore compares it with
	 * sceneList.size() to stop paging.
	 */
	private int total;
	//第几页数据
	private int pageIndex = 1;
	//第几页数据查询多少条
	private int pageSize = 10;
	//联动条件结果的位置判断
	private int position = -1;
	private View failLayout;
	private ImageView failImage;
	private TextView failTitle, failContent;
	
	//判断当前是选择场景联动还是执行场景联动
	private boolean switchOrExecute = true;

	@Override
	protected void findViewById() {
		titleView = (TextView) findViewById(R.id.title);
		refreshLayout = (PullToRefreshLayout) findViewById(R.id.pull_refresh_layout);
		listView = (ListView) findViewById(R.id.scene_list_view);
		failLayout = findViewById(R.id.fail_layout);
		failImage = (ImageView) failLayout.findViewById(R.id.fail_img);
		failTitle = (TextView) failLayout.findViewById(R.id.tv_loading_fail_title);
		failContent = (TextView) failLayout.findViewById(R.id.tv_loading_fail_content);
	}

	@Override
	protected void handleMsg(Message msg) {
		switch (msg.what) {
		// Failed page request: on the first page the list is emptied and the retryable error view
		// is shown; on later pages the loaded rows are kept and only the load-more spinner is
		// closed.
		case 10061:
			if (pageIndex == 1) {
				refreshLayout.refreshFinish(1);
				failLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				sceneList.clear();
				adapter.notifyDataSetChanged();
				ListViewHelper.setListViewHeight(listView);
				failImage.setImageResource(R.drawable.icon_face_data);
				failTitle.setText(R.string.load_data_fail);
				failContent.setVisibility(View.VISIBLE);
				refreshLayout.setCanPullUp(false);
			}else {//pageIndex不为1，请求不成功时，不清除原有列表数据
				// Codes passed to refreshFinish and loadMoreFinish follow one pattern in this
				// class: 0 after rows arrive, 1 on failure, 2 when there is nothing more to load.
				refreshLayout.loadMoreFinish(1);
				refreshLayout.setCanPullUp(true);
			}
			if (msg.obj != null) {
				CommonUtils.showShortToast((String) msg.obj);
			}
			break;
		// Successful page reply: msg.obj must be a Map holding an Integer under "total" and a List
		// of SmartScene under "result".
		case 10060:
			@SuppressWarnings("unchecked")
			Map<String, Object> hashMap = (Map<String, Object>) msg.obj;
			// Unboxing throws if "total" is missing, so the reply map must always carry it.
			total = (Integer) hashMap.get("total");
			// A first-page reply replaces the list, which is how pull-to-refresh discards stale
			// rows.
			if (pageIndex == 1) {
				sceneList.clear();
			}
			@SuppressWarnings("unchecked")
			List<SmartScene> deviceGroups = (List<SmartScene>) hashMap
					.get("result");
			// An empty first page means the user has no scenes, so the empty-state view is shown
			// with failContent hidden; onClick therefore ignores taps on it instead of retrying.
			if (deviceGroups == null || deviceGroups.size() == 0) {
				// 第一页没有场景数据则显示为空页面
				if (pageIndex == 1) {
					refreshLayout.refreshFinish(1);

					failLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					failImage.setImageResource(R.drawable.icon_face_scene);
					failTitle.setText(R.string.smart_scene_add_hint);
					failContent.setVisibility(View.GONE);
					refreshLayout.setCanPullUp(false);
				} else {
					refreshLayout.setCanPullUp(true);
					refreshLayout
							.loadMoreFinish(2);
				}
			} else {
				refreshLayout.setCanPullUp(true);
				if (pageIndex == 1) {
					refreshLayout
							.refreshFinish(0);
				} else {
					refreshLayout
							.loadMoreFinish(0);
				}
				// pageIndex only advances when rows arrive, so an empty or failed later page asks
				// for the same page again on the next pull-up.
				pageIndex++;
				// 第一页加载成功时显示列表
				if (pageIndex == 2) {
					// pageIndex is 2 right after the first non-empty page (1 then ++), which is
					// the one moment the list replaces the fail layout.
					failLayout.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
				
				sceneList.addAll(deviceGroups);
			}
			// Height is recomputed after every change, since the list's height depends on how many
			// rows it holds.
			adapter.notifyDataSetChanged();
			ListViewHelper.setListViewHeight(listView);
			break;
		case 10049:
			Object object = msg.obj;
			if (object instanceof Integer) {
				((Integer) object).intValue();
			}
			break;

		default:
			break;
		}
		// The base class still receives every message after the cases here have run.
		super.handleMsg(msg);
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_smart_scene_action_scene);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fail_layout:
			// failContent is visible only in the load-failure state, so a tap retries only after
			// an error and does nothing on the empty-scene view.
			if (failContent.getVisibility() == View.VISIBLE) {
				if (!NetworkUtils
						.isNetworkAvailable(this)) {
					CommonUtils
							.showShortToastRes(R.string.tip_network_unavailable);
					return;
				}
				if (!RalvitraSDK.getMessageManager().isServerConnected()) {
					CommonUtils
							.showShortToastRes(R.string.tip_server_unconnect);
					return;
				}
				// A retry restarts from the first page so the reply clears and rebuilds the list.
				pageIndex = 1;
				loadScenes();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void processLogic() throws Exception {
		titleView.setText(R.string.smart_scene_action_scene_title);
		// Without the extras the defaults stay: -1 (append a new action) and true (switch mode).
		position = getIntent().getIntExtra("position", position);
		switchOrExecute = getIntent().getBooleanExtra("isSwitchOrExecute", switchOrExecute);
		failLayout.setVisibility(View.GONE);
		failImage.setImageResource(R.drawable.icon_face_data);
		sceneList = new ArrayList<SmartScene>();
		adapter = new SceneAdapter(this, sceneList);
		listView.setAdapter(adapter);
		// Pull-up stays disabled until handleMsg sees a first page with rows.
		refreshLayout.setCanPullUp(false);
		refreshLayout.autoRefresh();
	}

	@Override
	protected void setListener() {
		failLayout.setOnClickListener(this);
		refreshLayout.setOnRefreshListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int index, long id) {
				
				// In switch mode the tap only opens the on/off dialog; the action is written
				// there.
				if (switchOrExecute) {
					//选择场景联动，需要切换开关  
					showSwitchMenu(index);
				}else {
					// -1 means the caller is adding a new action rather than editing one at this
					// index of actionList.
					if (position == -1) {
						//全新的条件结果数据
						SmartSceneAction smartSceneAction = new SmartSceneAction();
						smartSceneAction.setType(2);//设置为执行场景联动
						smartSceneAction.setRid(sceneList.get(index).getRid());
						smartSceneAction.setSceneName(sceneList.get(index).getName());
						// If actionList is non-empty and its last entry has type 0, the new action
						// copies that entry's delay; for example, a last entry of type 0 with
						// delay 5 gives the new scene action delay 5. An empty list skips the
						// lookup because size() - 1 is -1.
						if (SmartSceneAddActivity.actionList.size() - 1 > -1 && SmartSceneAddActivity.actionList.get(SmartSceneAddActivity.actionList.size() - 1).getType() == 0) {
							//当前添加的结果数据的前一个是延时，沿用前一个延时的时间
							smartSceneAction.setDelay(SmartSceneAddActivity.actionList.get(SmartSceneAddActivity.actionList.size() - 1).getDelay());
						}
						SmartSceneAddActivity.actionList.add(smartSceneAction);
						
					}else {
						//当前是编辑既有条件结果数据
						SmartSceneAction smartSceneAction2 = SmartSceneAddActivity.actionList.get(position);
						smartSceneAction2.setType(2);
						smartSceneAction2.setRid(sceneList.get(index).getRid());
						smartSceneAction2.setSceneName(sceneList.get(index).getName());
					}
					// The 10049 broadcast with 2 lets listeners react to the changed actionList
					// before this screen closes.
					BroadcastHandler.sendMsg(10049, 2);
					finish();
				}
			}
		});
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Connectivity is checked before asking for page 1; on failure the error view is shown and
		// the refresh spinner is stopped with code 1.
		if (!NetworkUtils
				.isNetworkAvailable(RootActivity.context)) {
			showFailLayout();
			CommonUtils
					.showShortToastRes(R.string.tip_network_unavailable);
			return;
		}
		if (!RalvitraSDK.getMessageManager().isServerConnected()) {
			showFailLayout();
			CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
			return;
		}
		pageIndex = 1;
		loadScenes();
	}

	/**
	 * Asks for the target on/off state of the scene at index, then writes a type 1 action to
	 * actionList the same way the execute branch does, appending or editing according to position.
	 */
	private void showSwitchMenu(final int index) {
		final CloudDialog dialog = DialogFactory.createDialog(this, 3);
		dialog.setTitle(R.string.switch_title);
		dialog.setItems(getResources().getStringArray(R.array.switch_menu));
		dialog.show();
		
		dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position1, long id) {
				dialog.dismiss();
				// The outer field is named explicitly because the click callback's own parameter
				// is position1.
				if (SmartSceneActionSceneActivity.this.position == -1) {
					//全新的条件结果数据
					SmartSceneAction smartSceneAction = new SmartSceneAction();
					smartSceneAction.setType(1);
					smartSceneAction.setRid(sceneList.get(index).getRid());
					// The dialog's first item (position1 0) gives status 1 and the second gives 0,
					// so the order of R.array.switch_menu sets the meaning.
					smartSceneAction.setSceneStatus(1 - position1);
					smartSceneAction.setSceneName(sceneList.get(index).getName());
					if (SmartSceneAddActivity.actionList.size() - 1 > -1 && SmartSceneAddActivity.actionList.get(SmartSceneAddActivity.actionList.size() - 1).getType() == 0) {
						//当前添加的结果数据的前一个是延时，沿用前一个延时的时间
						smartSceneAction.setDelay(SmartSceneAddActivity.actionList.get(SmartSceneAddActivity.actionList.size() - 1).getDelay());
					}
					SmartSceneAddActivity.actionList.add(smartSceneAction);
					
				}else {
					//当前是编辑既有条件结果数据
					SmartSceneAction smartSceneAction2 = SmartSceneAddActivity.actionList.get(SmartSceneActionSceneActivity.this.position);
					smartSceneAction2.setType(1);
					smartSceneAction2.setRid(sceneList.get(index).getRid());
					smartSceneAction2.setSceneStatus(1 - position1);
					smartSceneAction2.setSceneName(sceneList.get(index).getName());
				}
				BroadcastHandler.sendMsg(10049, 2);
				finish();
			}
		});
	}

	/**
	 * Load-more uses the same connectivity checks as refresh but keeps the loaded rows on failure.
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		if (!NetworkUtils
				.isNetworkAvailable(RootActivity.context)) {
			pullToRefreshLayout.loadMoreFinish(1);
			CommonUtils
					.showShortToastRes(R.string.tip_network_unavailable);
			return;
		}
		if (!RalvitraSDK.getMessageManager().isServerConnected()) {
			pullToRefreshLayout.loadMoreFinish(1);
			CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
			return;
		}
		// 已获得全部的场景，则不再请求数据
		if (total == sceneList.size()) {
			// Once every reported scene is held, no request is sent and the footer is closed with
			// the no-more code 2.
			pullToRefreshLayout.loadMoreFinish(
					2);
			return;
		}
		loadScenes();
	}
	
	/**
	 * Error state used by onRefresh; showing failContent makes the layout tappable for a retry in
	 * onClick.
	 */
	private void showFailLayout() {
		listView.setVisibility(View.GONE);
		failLayout.setVisibility(View.VISIBLE);
		failImage.setImageResource(R.drawable.icon_face_data);
		failTitle.setText(R.string.load_data_fail);
		failContent.setVisibility(View.VISIBLE);
		refreshLayout.refreshFinish(1);
	}
	
	/**
	 * 获取用户定义的场景列表
	 */
	private void loadScenes() {
		// The flag decides which scenes are asked for, and the reply is applied later by
		// handleMsg, not returned here.
		AccountDeviceRequests.getSmartScenesByFlag(switchOrExecute, pageIndex, pageSize);
	}
	
	/**
	 * Binds each scene to a row showing its name, one icon for its first condition, and up to
	 * three icons for its actions.
	 */
	private class SceneAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<SmartScene> scenes;
		/**
		 * Padding applied only to device icons (type 4), which are shown inset unlike the built-in
		 * drawables.
		 */
		private int iconPadding = 12;

		public SceneAdapter(Context context, ArrayList<SmartScene> scenes) {
			this.context = context;
			this.scenes = scenes;
		}

		@Override
		public int getCount() {
			// A null list counts as empty instead of failing.
			return scenes != null ? scenes.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled, so the views are looked up once and kept in a ViewHolder tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_scene_action_scene, parent, false);
				holder = new ViewHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.item_scene_list_title_tv);
				holder.conditionIv = (ImageView) convertView.findViewById(R.id.item_scene_list_condition_iv);
				holder.result1Iv = (ImageView) convertView.findViewById(R.id.item_scene_list_result1_iv);
				holder.result2Iv = (ImageView) convertView.findViewById(R.id.item_scene_list_result2_iv);
				holder.result3Iv = (ImageView) convertView.findViewById(R.id.item_scene_list_result3_iv);
				holder.moreIv = (ImageView) convertView.findViewById(R.id.item_scene_list_more_iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			SmartScene scene = scenes.get(position);
			holder.titleView.setText(scene.getName());
			setConditionIcon(holder.conditionIv, scene.getSceneFroms());
			setResultIcons(holder.result1Iv, holder.result2Iv, holder.result3Iv, holder.moreIv, scene.getSceneTos());
			
			return convertView;
		}
		
		private void setConditionIcon(ImageView conditionIocnIv, List<SmartSceneCondition> conditionList) {
			// Padding is reset first because a recycled row may still carry the device-icon
			// padding from a previous scene.
			conditionIocnIv.setPadding(0, 0, 0, 0);
			if (conditionList == null || conditionList.size() == 0) {
				conditionIocnIv.setImageResource(R.drawable.scene_device_bg);
				Logger.logWarn(TAG, "======判断得到的如果条件要展示的图片有误1");
				return ;
			}
			// Only the first condition picks the icon; for example, a list whose first entry has
			// type 1 shows the timing drawable whatever follows.
			if (conditionList.get(0).getType() == 0) {
				//手动触发
				conditionIocnIv.setImageResource(R.drawable.scene_manual);
			}else if (conditionList.get(0).getType() == 1) {
				//定时触发
				conditionIocnIv.setImageResource(R.drawable.scene_timing);
			}else if (conditionList.get(0).getType() == 2) {
				//Pm2.5检测
				conditionIocnIv.setImageResource(R.drawable.scene_pm);
			}else if (conditionList.get(0).getType() == 3) {
				//天气
				conditionIocnIv.setImageResource(R.drawable.scene_weather);
			}else if (conditionList.get(0).getType() == 4) {
				//设备状态控制
				int iconPadding = this.iconPadding;
				conditionIocnIv.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
				//判断展示的是模组图片还是机型图片
				if (conditionList.get(0).getDeviceId() != null) {
					// A deviceId whose device is not found goes straight to the file-based image;
					// gid is tried only when deviceId is null.
					BaseDevice baseDevice = DeviceManager2.getInstance().findDevice(conditionList.get(0).getDeviceId());
					if (baseDevice != null) {
						Bitmap bitmap = DeviceHelper.loadBitmap(baseDevice.getModelId(), true);
						if (bitmap != null) {
							conditionIocnIv.setImageBitmap(bitmap);
							return ;
						}
					}
				}else if (conditionList.get(0).getGid() != null) {
					Bitmap bitmap = DeviceHelper.loadBitmap(conditionList.get(0).getGid(), true);
					if (bitmap != null) {
						conditionIocnIv.setImageBitmap(bitmap);
						return ;
					}
				}
				// Reached when no model or group bitmap was found; the image is then loaded by
				// file id with scene_device_bg as placeholder.
				loadImage(conditionIocnIv, conditionList.get(0).getFileId());
			}else {
				conditionIocnIv.setImageResource(R.drawable.scene_device_bg);
				Logger.logWarn(TAG, "======判断得到的如果条件要展示的图片有误2");
			}
		}
		
		private void setResultIcons(ImageView result1Iv, ImageView result2Iv, ImageView result3Iv, ImageView resultMoreIv, List<SmartSceneAction> resultList) {
			ImageView[] iconArr = {result1Iv, result2Iv, result3Iv};
			// Padding and visibility are reset on all three slots and the more icon, so a recycled
			// row never shows icons left over from an earlier scene.
			for (int i = 0; i < 3; i++) {
				iconArr[i].setPadding(0, 0, 0, 0);
			}
			for (int i = 0; i < 3; i++) {
				iconArr[i].setVisibility(View.GONE);
			}
			resultMoreIv.setVisibility(View.GONE);
			if (resultList == null || resultList.size() == 0) {
				return ;
			}else {
				int size = resultList.size();
				// Only three slots exist; for example 5 actions fill slots 0 to 2 and make the
				// more icon visible.
				if (size > 3) {
					resultMoreIv.setVisibility(View.VISIBLE);
					size = 3;
				}
				for (int i = 0; i < size; i++) {
					iconArr[i].setVisibility(View.VISIBLE);
					// Each action type maps to a fixed drawable; type 4 looks up the device or
					// group bitmap the same way setConditionIcon does.
					if (resultList.get(i).getType() == 1) {
						//场景联动
						iconArr[i].setImageResource(R.drawable.scene_switch_linkage);
					}else if (resultList.get(i).getType() == 2) {
						//场景执行
						iconArr[i].setImageResource(R.drawable.scene_execute_linkage);
					}else if(resultList.get(i).getType() == 3) {
						//电话通知
						iconArr[i].setImageResource(R.drawable.scene_phone);
					}else if (resultList.get(i).getType() == 4) {
						//设备状态控制
						int iconPadding = this.iconPadding;
						iconArr[i].setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
						//判断展示的是模组图片还是机型图片
						if (resultList.get(i).getDeviceId() != null) {
							BaseDevice baseDevice = DeviceManager2.getInstance().findDevice(resultList.get(i).getDeviceId());
							if (baseDevice != null) {
								Bitmap bitmap = DeviceHelper.loadBitmap(baseDevice.getModelId(), true);
								if (bitmap != null) {
									iconArr[i].setImageBitmap(bitmap);
									// continue moves on to the next slot so the file-based load
									// below does not overwrite the bitmap just set.
									continue;
								}
							}
						}else if (resultList.get(i).getGid() != null) {
							Bitmap bitmap = DeviceHelper.loadBitmap(resultList.get(i).getGid(), true);
							if (bitmap != null) {
								iconArr[i].setImageBitmap(bitmap);
								continue;
							}
						}
						loadImage(iconArr[i], resultList.get(i).getFileId());
					}else {
						iconArr[i].setImageResource(R.drawable.scene_device_bg);
						Logger.logWarn(TAG, "======判断得到的那么结果要展示的图片有误");
					}
				}
			}
		}
		
		/**
		 * 根据文件id加载用于展示的图片
		 */
		private void loadImage(ImageView iconIv, String resultFileId) {
			
			// scene_device_bg is the fallback here too, so condition and action icons share one
			// placeholder.
			ImageLoader.loadImage(iconIv, resultFileId, R.drawable.scene_device_bg);
		}
		
		private class ViewHolder {
			private TextView titleView;
			private ImageView conditionIv, result1Iv, result2Iv, result3Iv, moreIv;
		}
	}
}
