/*
 * Shows a paged, step-by-step guide for adding or reconfiguring a device, then opens the Wi-Fi
 * configuration screen. processLogic reads the intent extras, fills in the add type and model name
 * from the product catalog when they are missing, requests the guide list and attaches the pager
 * adapter. Results come back through handleMsg, which either builds one inflated page per guide
 * entry or shows the retry layout. Page images come from the local cache or are downloaded per
 * position, and the shared fileNames map tells the adapter which pages can show their picture.
 * Indicator dots, page buttons and repeated scrolling on the last page all lead to
 * startWifiConfig.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppContextHolder;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.DeviceGuideInfo;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class AddGuideActivityNew extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener
{
    public static final String FROM_GUIDE = "from_guide";
	
	// 设备引导信息集合
	private List<DeviceGuideInfo> guideInfos = null;
	
	private ViewPager viewPager;

    private GuidePagerAdapter guideAdapter;
    
    /**
     * Model string from the intent; used for catalog lookups and the guide request, and forwarded
     * to the Wi-Fi config screen.
     */
    protected String deviceModel;
    
    protected String deviceAddType;//设备添加类型
    
    private String deviceModelName;
    
    //重置的时候用到
    private String deviceId;
	
	/**
	 * Filled with one image URL per guide page, in sorted page order.
	 */
	private ArrayList<String> imageUrls;
	
	// 存放装载的所有引导页
	private ArrayList<View> pageViews;
	
	/**是否已同意协议*/
	private boolean agreed = false;
	
	/**切换页面的指示器*/
	private ImageView[] indicators;
	/**
	 * Position of the dot currently drawn focused; selectIndicator compares against it so only two
	 * dots are repainted per change.
	 */
	private int currentIndex;
	
	/**设备描述图*/
	private ImageView descImage;
	
	private LinearLayout indicatorLayout;
	
	// 下一步按钮
	private TextView nextStepButton;
	
	//底部的下一步按钮
	private TextView bottomNextButton;
	
	// 已阅读确认图标
	private ImageView hasReadImage;

    private TextView titleView2;
	
	// 设备类型
	private TextView deviceTypeView;

	private TextView updateWifiTipView;

	private TextView updateWifiTipView2;
	
	// 加载中
	private View loadingProgressView;
	
	// 加载失败
	private View loadingFailView;
	
	// 异常布局
	private View exceptionLayout;
	
	// 有效显示布局
	private View viewPagerLayout;
	
	/**
	 * Reassigned for every inflated page, so after loading it refers to the last page's
	 * confirmation layout.
	 */
	private View confirmLayout;
	
	// 加载失败显示异常图标
	private ImageView failImage;
	
	// 按钮显示的文本
	protected TextView funButtonText;
	
	// 是否正在加载
	private boolean loading = false;
	
	// 是否显示异常提示文本
	private boolean showErrorToast = false;
	
    /**
     * Page position to cached image file name; a key is added once a page's image is cached,
     * downloaded, or its request got no response, and the adapter shows the picture instead of the
     * wait bar only for positions present here.
     */
    private Map<Integer, String> fileNames;
    
    /**
     * From the oper_type extra, default 4; values 5 and 6 change the title, and only in those two
     * flows can message 9017 close the screen.
     */
    private int operType;
    
    private WifiUtil wifiUtil;
    
    @Override
	protected void findViewById() {
		// TAG is a static field declared in BaseActivity, so this assignment changes the tag for
		// every class that reads that field.
		TAG = AddGuideActivityNew.class.getSimpleName();
		viewPager =  (ViewPager)this.findViewById(R.id.viewpager);
		titleView2 = (TextView) this.findViewById(R.id.title);
		deviceTypeView = (TextView) this.findViewById(R.id.title_device_type);
		bottomNextButton = (TextView) this.findViewById(R.id.next_step_btn2);
		indicatorLayout = (LinearLayout) this.findViewById(R.id.ll);
		loadingFailView = this.findViewById(R.id.loading_fail);
		loadingProgressView = this.findViewById(R.id.loading_progress);
		exceptionLayout = this.findViewById(R.id.exception_layout);
		viewPagerLayout = this.findViewById(R.id.view_pager_layout);
		updateWifiTipView = (TextView) this.findViewById(R.id.update_wifi_tip_tx);
		updateWifiTipView2 = (TextView) this.findViewById(R.id.update_wifi_tip_tx2);
		failImage = (ImageView) this.findViewById(R.id.fail_img);
		funButtonText = (TextView) this.findViewById(R.id.btn_fun_text);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void handleMsg(Message msg) {
		// Codes 2019 and 2092 carry a guide list, 2020 and 2093 a failure, and 9007 and 9008 a
		// per-position image result as JSON with a position and, for 9007, a fileName.
		switch (msg.what) {
		case 2019:
			onGuideInfoLoaded(msg);
			break;
		case 2092:
			onGuideInfoLoaded(msg);
			break;
		case 2020:
		case 2093:
			onGuideInfoFailed(msg);
			break;
		case 9007:
			// Image results are ignored until pages exist, and the position from the message is
			// bounds-checked before indexing pageViews.
			if(!pageViews.isEmpty()){
				JSONObject result = ((JSONObject)msg.obj);
				try {
					int position = result.getInt("position");
					Logger.logError(TAG, "图片" + position + "加载完成.");
					// Recorded before the bounds check so that a page the adapter instantiates
					// later still finds its file.
					fileNames.put(position, result.getString("fileName"));
					if (position >= 0 && position < pageViews.size()) {
						View view = pageViews.get(position);
						descImage = (ImageView)view.findViewById(R.id.desc_pic);
						descImage.setVisibility(View.VISIBLE);
						view.findViewById(R.id.wait_bar).setVisibility(View.GONE);
						descImage.setImageBitmap(ImageStorageUtils.loadImageBitmap("AddPic", fileNames.get(position)));
					}
				} catch (JSONException e) {
					Logger.logWarn(TAG, "服务器返回信息格式不正确，解析设备引导信息失败");
					e.printStackTrace();
				}
			}
			break;
		case 9008:
			Logger.logWarn(TAG, "请求图片无响应." + msg.obj);
			if(!pageViews.isEmpty()){
				JSONObject result = ((JSONObject)msg.obj);
				try {
					int position = result.getInt("position");
					Logger.logError(TAG, "图片" + position + "加载完成.");
					// Adding the key, even without a name, makes instantiateItem hide the wait bar
					// for this page.
					fileNames.put(position, "");
					if (position >= 0 && position < pageViews.size()) {
						View view = pageViews.get(position);
						descImage = (ImageView)view.findViewById(R.id.desc_pic);
						descImage.setVisibility(View.VISIBLE);
						view.findViewById(R.id.wait_bar).setVisibility(View.GONE);
						//显示占位底色
						descImage.setImageResource(R.color.cd);
					}
				} catch (JSONException e) {
					Logger.logWarn(TAG, "服务器返回信息格式不正确，解析设备引导信息失败");
					e.printStackTrace();
				}
			}
			break;
        case 9027:
            // Closes only when the message object equals the device this screen was opened for.
            if (deviceId != null && deviceId.equals((String) msg.obj)) {
                this.finish();
            }
            break;
        case 9017:
            if (msg.obj instanceof String) {
                Msg message = MsgParser.parseMsg((String)msg.obj);
                // Closes when a parsed message for this device has official id unbind or reset,
                // and only in the operType 5 or 6 flows.
                if (deviceId != null && message != null && 
                        (operType == 6 || 
                                operType == 5) &&
                        deviceId.equals(message.getDeviceId())) {
                    if ("unbind".equals(message.getOfficialId()) || "reset".equals(message.getOfficialId())) {
                        Logger.logError(TAG, "device has been deleted,finish");
                        finish();
                        break;
                    }
                    
                }
            }
            break;
        // Codes 3005, 3014 and 3022 close the screen unconditionally.
        case 3005:
            finish();
            break;
        case 3014:
            finish();
            break;
        case 3022:
            finish();
            break;
		}
	}

	@Override
	protected void loadViewLayout() {
		setContentView(R.layout.activity_add_guide_new);
        // startWifiConfig depends on this instance to check the Wi-Fi connection.
        wifiUtil = new WifiUtil(this);
	}

	@Override
	public void onClick(View v) {
		// Indicator dots carry their page index as a tag; views without a tag are told apart by
		// id.
		Object tag = v.getTag();
		if (tag != null) {
			int index = (Integer)tag;
			setCurrentPage(index);
			selectIndicator(index);
		} else {
			int viewId = v.getId();
			if (viewId == R.id.loading_fail) { // 重新加载
				// Retrying with true lets a failure show a toast; updateLayoutState then shows the
				// spinner only if the request was actually sent.
				loadGuideInfo(true);
				updateLayoutState();
			} else if (viewId == R.id.next_step_btn2) {
				startWifiConfig();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the loading animation so it does not keep running after the screen is gone.
		LoadingAnimator.stopLoading(loadingProgressView);
	}
	
	/**
	 * Counts onPageScrolled callbacks delivered while the pager is at the last position; it is
	 * reset only after it triggers navigation, not when leaving that page.
	 */
	int scrollCount = 0;//停留在最后一页时的滑动回调次数
	/**
	 * Blocks repeated automatic navigation until onResume clears it.
	 */
	boolean autoNavigated = false;//是否自动跳转到配网页面
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
	        int positionOffsetPixels) {

	    // Example: with 3 guides the last position is 2, and the fourth callback reported at
	    // position 2 calls startWifiConfig. The flag is set even if startWifiConfig returns early
	    // because Wi-Fi is off, so there is no retry until onResume.
	    if (guideInfos != null && !autoNavigated) {
	        int lastPosition = guideInfos.size() - 1;

	        if (position == lastPosition) {
	            scrollCount++;
	        }
	        
	        if (scrollCount >= 4) {
	            autoNavigated = true;
	            startWifiConfig();
	            scrollCount = 0;
	        }
	     
        }
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	  
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the dots in step with swipes as well as with dot taps.
		selectIndicator(position);
	}

	@Override
    protected void onResume() {
        super.onResume();
        // Re-arms automatic navigation when the user comes back from the config screen.
        autoNavigated = false;
    }

    @Override
	protected void processLogic() throws Exception {
		titleView2.setText(R.string.title_activity_addDevice);
		failImage.setImageResource(R.drawable.icon_face_data);
		pageViews = new ArrayList<View>();
		imageUrls = new ArrayList<String>();
		fileNames = new HashMap<Integer, String>();
		this.deviceModel = getIntent().getStringExtra("deviceModel");
        // Falls back to 4 when the caller sent no operation type.
        operType = getIntent().getIntExtra("oper_type", 4);
        this.deviceAddType = getIntent().getStringExtra("deviceAddType");
        this.deviceModelName = getIntent().getStringExtra("device_model_name");
        this.deviceId = getIntent().getStringExtra("deviceId");
        // Add type falls back to the catalog: deviceModel as a code, then as a model, then the
        // model id of the already known device named by deviceId.
        if (TextUtils.isEmpty(deviceAddType)) {
            Category category = null;
            if (deviceModel != null) {
                category = ProductCatalog.getInstance().getCategoryByCode(deviceModel);
                if (category == null) {
                    category = ProductCatalog.getInstance().getCategoryByModel(deviceModel);
                }
            }

            if (category == null && deviceId != null) {
                BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                if (device != null) {
                    category = ProductCatalog.getInstance().getCategoryByCode(device.getModelId());
                }
            }
            if (category != null) {
                deviceAddType = category.getType();
            }
        }
        // Picks one lookup by length: a deviceModel of length 6 is looked up only as a code, any
        // other length only as a model.
        if (TextUtils.isEmpty(deviceModelName)) {
            if (deviceModel != null) {
                Category category = null;
                if (deviceModel.length() == 6) {
                    category = ProductCatalog.getInstance().getCategoryByCode(deviceModel);
                } else {
                    category = ProductCatalog.getInstance().getCategoryByModel(deviceModel);
                }
                if (category != null) {
                    deviceModelName = category.getName();
                }
            }
        }
        // Left blank until onGuideInfoLoaded sets it to deviceModelName.
        deviceTypeView.setText("");
		if (operType == 5) {
			titleView2.setText(R.string.menu_update_wifi);
			updateWifiTipView.setVisibility(View.VISIBLE);
			updateWifiTipView2.setVisibility(View.VISIBLE);
		} else if (operType == 6) {
			titleView2.setText(R.string.start_reset);
		}
		// Results return through handleMsg, and onGuideInfoLoaded uses guideAdapter, which is
		// created right after this call.
		this.loadGuideInfo(false);
		// The adapter holds the same pageViews list, so pages added later only need
		// notifyDataSetChanged.
		guideAdapter = new GuidePagerAdapter(pageViews);
		viewPager.setAdapter(guideAdapter);
		viewPager.setOnPageChangeListener(this);
		// Shows the spinner if the request went out, otherwise the retry view.
		updateLayoutState();
	}
	
	@Override
	protected void setListener() {
		loadingFailView.setOnClickListener(this);
		bottomNextButton.setOnClickListener(this);
		funButtonText.setOnClickListener(this);
	}
	
	private void setCurrentPage(int index) {
		// Reached only from indicator taps, and dots exist only after guideInfos has been set.
		if (index >= 0 && index < guideInfos.size()) {
			viewPager.setCurrentItem(index);
		}
	}

	private void startWifiConfig() {
	    // Without a Wi-Fi connection only a toast is shown and nothing is started.
	    if (!wifiUtil.isWifiConnected(AppContextHolder.context)) {
            CommonUtils.showToastRes(AddGuideActivityNew.this, R.string.tip_wifi_not_open);
            return;
        }
	    
        // Forwards the flow state; deviceConfigFrom defaults to 1 and bleWifiModelType to -1 when
        // this activity's intent lacks them.
        Intent intent = AppPages.createIntent("app_config_set_wifi");
        intent.putExtra("oper_type", operType);
        intent.putExtra("deviceModel", deviceModel);
        intent.putExtra("deviceOldModel", this.getIntent().getStringExtra("deviceOldModel"));
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("deviceAddType", deviceAddType);
        intent.putExtra("deviceConfigFrom", this.getIntent().getIntExtra("deviceConfigFrom", 1));
        intent.putExtra("bleWifiModelType", this.getIntent().getIntExtra("bleWifiModelType", -1));
        // Called after the standard extras are set, so a subclass can add to them or replace any
        // of them.
        prepareConfigIntent(intent);
        startActivity(intent);
	}
	
	/**
	 * Empty hook for subclasses to adjust the config intent.
	 */
	protected void prepareConfigIntent(Intent intent) {
	    
	}

	private void sortGuideInfos(List<DeviceGuideInfo> guideInfos) {
		// 按index字段排序
		Collections.sort(guideInfos, new Comparator<DeviceGuideInfo>() {
			@Override
			public int compare(DeviceGuideInfo first, DeviceGuideInfo second) {
				// Ascending by numeric index; Collections.sort is stable, so entries with equal
				// indexes keep their received order.
				int firstIndex = Integer.valueOf(first.getIndex());
				int secondIndex = Integer.valueOf(second.getIndex());
				if (firstIndex < secondIndex) {
					return -1;
				} else if (firstIndex > secondIndex) {
					return 1;
				}
				return 0;
			}
		});
	}
	
	/**
	 * Always stops the spinner first so it is never left running. With no guide list it shows the
	 * spinner while loading, or otherwise the retry view plus the bottom next button; with a list
	 * it shows the pager.
	 */
	private void updateLayoutState() {
		LoadingAnimator.stopLoading(loadingProgressView);
		if (guideInfos == null) {
			if (loading) {
				LoadingAnimator.startLoading(loadingProgressView);
				loadingProgressView.setVisibility(View.VISIBLE);
				loadingFailView.setVisibility(View.GONE);
			} else {
				loadingProgressView.setVisibility(View.GONE);
				loadingFailView.setVisibility(View.VISIBLE);
				// Lets the user go on to Wi-Fi config even when no guides could be loaded.
				bottomNextButton.setVisibility(View.VISIBLE);
			}
			exceptionLayout.setVisibility(View.VISIBLE);
			viewPagerLayout.setVisibility(View.GONE);
		} else {
			exceptionLayout.setVisibility(View.GONE);
			viewPagerLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Stores whether failures should show a toast, read later by onGuideInfoFailed; the first load
	 * passes false and the retry tap passes true.
	 */
	private void loadGuideInfo(boolean showErrorToast) {
		this.showErrorToast = showErrorToast;
		if (!NetworkUtils.isNetworkAvailable(this)) {
			if (showErrorToast) {
			    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
			}
			// Without a network no request is sent; the failure path runs through message 2020 and
			// loading stays unchanged.
			BroadcastHandler.sendMsg(2020);
			return;
		}
		// 请求网络获取引导信息
		AccountDeviceRequests.getDeviceGuides(deviceModel, 1);
		// Set only once the request is sent; both result handlers clear it.
		loading = true;
	}
	
	private void createIndicators() {
        // One dot per guide, each tagged with its index so onClick routes it to setCurrentPage and
        // selectIndicator; the first dot starts focused.
        indicators = new ImageView[guideInfos.size()];
        for (int i = 0; i < guideInfos.size(); i++) {
        		indicators[i] = new ImageView(this);
        		// -2 is WRAP_CONTENT for both sizes; every dot after the first gets a 10-pixel
        		// left margin.
        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            if (i != 0) {
            		params.setMargins(10, 0, 0, 0);
            }
            params.gravity = Gravity.CENTER_VERTICAL;
            indicators[i].setLayoutParams(params);
            indicators[i].setImageResource(R.drawable.page_indicator);
            indicators[i].setOnClickListener(this);
            // 记录指示器对应的页面位置
            indicators[i].setTag(i);
            indicatorLayout.addView(indicators[i]);
        }
        currentIndex = 0;
        indicators[currentIndex].setImageResource(R.drawable.page_indicator_focused);
        indicatorLayout.setVisibility(View.VISIBLE);
    }

	@SuppressWarnings("unchecked")
	private void onGuideInfoLoaded(Message msg) {
		// Sorts the list, inflates one page per entry with its HTML description, resolves each
		// image from the AddPic cache or starts a download keyed by page position, then adds the
		// indicators and updates the layout.
		deviceTypeView.setText(deviceModelName);
		loading = false;
		closeDialog();
		int count = 0;
		// With an empty list no pages are built, the indicators are hidden, and the layout still
		// switches to the pager because guideInfos is no longer null.
		guideInfos = (List<DeviceGuideInfo>)msg.obj;
		if (guideInfos.size() > 1) {
			sortGuideInfos(guideInfos);
		}
		for (int i = 0; i < guideInfos.size(); i++) {
			View currentView = inflater.inflate(R.layout.add_guide_item_new, null);
			TextView descTextView = (TextView) currentView.findViewById(R.id.desc_txt);
			descTextView.setText(Html.fromHtml(guideInfos.get(i).getDesc()));
			descTextView.setMovementMethod(new ScrollingMovementMethod());
			String url = guideInfos.get(i).getImage();
            imageUrls.add(url);
			// The cache name is everything after the last slash; for example, a URL ending in
			// /step1.png is cached as step1.png, and a URL without a slash is used whole.
			String fileName = url.substring(url.lastIndexOf("/") + 1);
			if (ImageStorageUtils.isCachedFileExists("AddPic", fileName)) {
				// count rises in step with i, so it equals the page position that fileNames and
				// the 9007 and 9008 replies use.
				fileNames.put(count++, fileName);
			} else {
				AccountDeviceRequests.downloadFileByPosition(count++, url);
			}
			// These fields are overwritten on every pass, so after the loop they hold the last
			// page's views, the only page where they are made visible.
			nextStepButton = (TextView) currentView.findViewById(R.id.next_step_btn);
			confirmLayout = (View) currentView.findViewById(R.id.has_confirm_layout);
			hasReadImage = (ImageView) currentView.findViewById(R.id.img_has_read);
			final int position = i;
			hasReadImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the agreement and enables the next button only while agreed; the
					// button's state before the first tap comes from the layout.
					if (agreed) {
						hasReadImage.setImageResource(R.drawable.icon_device_add_unsel);
					} else {
						hasReadImage.setImageResource(R.drawable.icon_device_add_sel);
					}
					agreed = !agreed;
					nextStepButton.setEnabled(agreed);
				}
			});
			// The confirmation row and next button show only on the last page.
			if (i < guideInfos.size() - 1) {
				confirmLayout.setVisibility(View.GONE);
				nextStepButton.setVisibility(View.GONE);
			} else {
				confirmLayout.setVisibility(View.VISIBLE);
				nextStepButton.setVisibility(View.VISIBLE);
			}
			nextStepButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the last page's button is visible, so this normally starts Wi-Fi
					// config; the else branch moves ahead one page.
					if (position >= guideInfos.size() - 1) { // 直至最后一个引导页，点击按钮进入下一步
						startWifiConfig();
					} else { // 否则，点击按钮进入下一个引导页面
						viewPager.setCurrentItem(position + 1);
					}
				}
			});
			pageViews.add(currentView);
		}
		// The adapter shares pageViews, so this makes the new pages appear.
		guideAdapter.notifyDataSetChanged();
		// Dots are shown only for two or more pages.
		if (pageViews.size() > 1) {
			createIndicators();
		} else {
			indicatorLayout.setVisibility(View.GONE);
		}
		updateLayoutState();
	}

	/**
	 * Leaves guideInfos untouched, so the retry view appears unless a list was loaded before. The
	 * toast appears only for user retries, and only when msg.obj is not null.
	 */
	private void onGuideInfoFailed(Message msg) {
		loading = false;
		closeDialog();
		Logger.logWarn(TAG, "请求添加引导信息无响应." + msg.obj);
		if (showErrorToast) {
			String errorTip = (String) msg.obj;
			if (errorTip != null) {
				CommonUtils.showShortToast(errorTip);
			}
		}
		updateLayoutState();
	}
	
	
	/**
	 * Pages the activity has already inflated, all kept in one list; views are only attached to
	 * and detached from the container, never recreated.
	 */
	private class GuidePagerAdapter extends PagerAdapter
    {
        private List<View> pageViews;
        
        public GuidePagerAdapter (List<View> pageViews)
        {
            super();
            this.pageViews = pageViews;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Only detaches the view; it stays in pageViews for when the page is shown again.
            container.removeView(pageViews.get(position));
        }
        
        @Override
        public int getCount()
        {
            return pageViews.size();
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Chooses between the image and the wait bar from fileNames at attach time; an image
            // that arrives while the page is attached is set directly by handleMsg.
            View view = pageViews.get(position);
            descImage = (ImageView)view.findViewById(R.id.desc_pic);
			View waitBar = view.findViewById(R.id.wait_bar);
            if (fileNames.containsKey(position)) {
				waitBar.setVisibility(View.GONE);
				descImage.setVisibility(View.VISIBLE);
				descImage.setImageDrawable(ImageStorageUtils.loadImageDrawable("AddPic", fileNames.get(position)));
			} else {
				waitBar.setVisibility(View.VISIBLE);
				descImage.setVisibility(View.GONE);
			}
            // Removing first means the same View is not added to the container twice.
            container.removeView(pageViews.get(position));
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Each page's View is also its key object.
            return view == object;
        }
    }

	private void selectIndicator(int index) {
		// Ignores out-of-range positions and the already focused one. With a single page no dots
		// exist, but index 0 equals the initial currentIndex of 0, so the array is never touched.
		if (index >= 0 && index <= guideInfos.size() - 1 && currentIndex != index) {
            indicators[index].setImageResource(R.drawable.page_indicator_focused);
            indicators[currentIndex].setImageResource(R.drawable.page_indicator);
            currentIndex = index;
        }
	}
	
}
