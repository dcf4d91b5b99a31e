/*
 * Shows a pager of setup instructions for adding, re-WiFi-ing or resetting a device, then hands
 * off to the binding screen. processLogic reads the intent extras, picks a title and asks the
 * server for guide entries; the result comes back to handleMsg as a message, and onGuideLoaded
 * builds one page per entry, sorted by index. Page images are taken from the local cache or
 * downloaded per page position, and each download result is applied through handleMsg. The
 * loadedImages map is shared by the handler and the adapter so that a page shows its picture
 * whether it is created before or after the download finishes. Whether guideInfos is null,
 * together with the requesting flag, decides if the spinner, the retry view or the pager is shown.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.WifiUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.DeviceGuideInfo;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title: AddGuideActivity
 * <p>
 * Description: 添加设备引导
 */
@SuppressLint("UseSparseArrays")
public class AddGuideActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    public static final String fromGuide = "from_guide";

    /**
     * Either a six-character code or a model string; processLogic chooses the catalog lookup by
     * its length.
     */
    protected String deviceModel;
    /** 1:正常配网,2:AP直连*/
    private int deviceConfigType;
    /** 1:普通配网,2:AP配网*/
    private int configType;
    private WifiUtil wifiUtil;
    /** 界面显示的产品型号名称*/
    private String deviceModelName;
    /**
     * Set only for existing devices; used to close this screen when that device is removed, and
     * passed on for operType 5 and 6.
     */
    private String deviceId;

    private View exceptionLayout;
    private View viewPagerLayout;
    private View loadingFailView;
    private View loadingProgressView;
    private TextView titleView6;

    private ViewPager viewPager;
    /** 存放所有的添加设备引导页*/
    private ArrayList<View> pageViews;
    /**
     * Wraps the same pageViews list that onGuideLoaded appends to, so that method must call
     * notifyDataSetChanged after adding pages.
     */
    private GuidePagerAdapter pagerAdapter;
    /** 存放所有的添加设备引导消息*/
    private List<DeviceGuideInfo> guideInfos = null;
    /** 存放所有的添加设备引导图片地址*/
    private ArrayList<String> imageUrls;
    private Button nextStepButton;
    private Button nextStepButton2;
    /** 标识界面处于正在请求数据状态*/
    private boolean requesting = false;
    /** 标识是否为手动点击重试*/
    private boolean manualRetry = false;

    private ImageView failImage;
    private TextView deviceTypeView;

    /** 修改WiFi时显示的提示*/
    private TextView wifiTipText;
    /** 修改WiFi时显示的第二条提示*/
    private TextView wifiTipText2;
    /** 功能按钮文本，用于切换到AP模式添加*/
    protected TextView funButtonText;

    /**
     * Scratch reference that both the handler and the adapter overwrite; it points at whichever
     * page was touched last, not at the current page.
     */
    private ImageView descImage;
    /** 操作类型，5为修改WiFi，6为恢复出厂设置，默认4*/
    private int operType;

    /** 多张图片的索引点*/
    private LinearLayout indicatorLayout;
    private ImageView[] indicators;
    /**
     * Index of the highlighted dot; starts at 0, which matches page 0 after initIndicators.
     */
    private int selectedIndicator;
    /** 存放已经加载完的图片,key为图片位置,value为图片名字*/
    private Map<Integer, String> loadedImages;

    /**
     * Counts onPageScrolled callbacks while the last page is reported, not separate swipes;
     * several callbacks can come from one drag.
     */
    int scrollCount = 0;
    /**
     * Keeps the automatic hand-off from firing more than once; onResume clears it so returning to
     * this screen re-arms it.
     */
    boolean autoNextTriggered = false;

    @Override
    protected void findViewById() {
        TAG = AddGuideActivity.class.getSimpleName();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        titleView6 = (TextView) findViewById(R.id.title);
        deviceTypeView = (TextView) findViewById(R.id.title_device_type);
        nextStepButton2 = (Button) findViewById(R.id.next_step_btn2);
        indicatorLayout = (LinearLayout) findViewById(R.id.ll);
        loadingFailView = findViewById(R.id.loading_fail);
        loadingProgressView = findViewById(R.id.loading_progress);
        exceptionLayout = findViewById(R.id.exception_layout);
        viewPagerLayout = findViewById(R.id.view_pager_layout);
        wifiTipText = (TextView) findViewById(R.id.update_wifi_tip_tx);
        wifiTipText2 = (TextView) findViewById(R.id.update_wifi_tip_tx2);
        failImage = (ImageView) findViewById(R.id.fail_img);
        funButtonText = (TextView) findViewById(R.id.btn_fun_text);
    }

    @SuppressLint("InflateParams")
    @Override
    protected void handleMsg(Message msg) {
        // Results are posted as messages, so all UI changes made in response to network and
        // download callbacks happen here.
        switch (msg.what) {
            case 2019:
                // Results that belong to the other config type are ignored, so only the guide
                // request that matches this screen's configType is applied.
                if(1 == configType) {
                    onGuideLoaded(msg);
                }
                break;
            case 2020:
                if (1 == configType) {
                    onGuideLoadFailed(msg);
                }
                break;
            case 2092:
                if(2 == configType) {
                    onGuideLoaded(msg);
                }
                break;
            case 2093:
                if(2 == configType) {
                    onGuideLoadFailed(msg);
                }
                break;
            case 9007:
                // 加载图片成功，隐藏加载图标并显示图片
                if (pageViews.isEmpty()) {
                    break;
                }
                JSONObject successObject = (JSONObject) msg.obj;
                try {
                    int position = successObject.getInt("position");
                    LogUtils.logError(TAG, "图片" + position +"加载完成.");
                    // Recorded before the range check, so instantiateItem can still use it when it
                    // builds this page later.
                    loadedImages.put(position, successObject.getString("fileName"));
                    // If the page already exists, the cached bitmap is swapped in at once in place
                    // of its progress bar.
                    if(position >= 0 && position < pageViews.size()) {
                        View view = pageViews.get(position);
                        descImage = (ImageView) view.findViewById(R.id.desc_pic);
                        descImage.setVisibility(View.VISIBLE);
                        view.findViewById(R.id.wait_bar).setVisibility(View.GONE);
                        descImage.setImageBitmap(ImageStorageUtils.loadImageBitmap(
                                "AddPic", loadedImages.get(position)));
                    }
                } catch (JSONException e) {
                    LogUtils.logWarn(TAG, "服务器返回信息格式不正确，解析设备引导信息失败");
                    e.printStackTrace();
                }
                break;
            case 9008:
                LogUtils.logWarn(TAG, "请求图片无响应." + msg.obj);
                if (pageViews.isEmpty()) {
                    break;
                }
                JSONObject invalidObject = (JSONObject) msg.obj;
                try {
                    int position = invalidObject.getInt("position");
                    LogUtils.logError(TAG, "图片" + position +"加载完成.");
                    // An empty name means "done, no image"; the page shows a plain colour instead
                    // of waiting forever.
                    loadedImages.put(position, "");
                    if(position >= 0 && position < pageViews.size()) {
                        View view = pageViews.get(position);
                        descImage = (ImageView) view.findViewById(R.id.desc_pic);
                        descImage.setVisibility(View.VISIBLE);
                        view.findViewById(R.id.wait_bar).setVisibility(View.GONE);
                        descImage.setImageResource(R.color.cd);
                    }
                } catch (JSONException e) {
                    LogUtils.logWarn(TAG, "服务器返回信息格式不正确，解析设备引导信息失败");
                    e.printStackTrace();
                }
                break;
            case 3005:
            case 3014:
            case 3022:
                // These three codes close the screen with no other checks.
                finish();
                break;
            case 9027:
                // 当前设备被删除时关闭页面
                if(deviceId != null && deviceId.equals((String) msg.obj)){
                    finish();
                }
                break;
            case 9017:
                // 后台删除设备或重置设备需要返回列表页
                if (msg.obj instanceof String) {
                    Msg tempMsg = MsgParser.parseMsg((String) msg.obj);
                    if (deviceId != null && tempMsg != null && (operType == 6 || operType == 5)
                            && deviceId.equals(tempMsg.getDeviceId())
                            && ("unbind".equals(tempMsg.getOfficialId()) || "reset".equals(tempMsg.getOfficialId()))) {
                        LogUtils.logError(TAG, "device has been deleted,finish");
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_add_guide);
        wifiUtil = new WifiUtil(this);
    }

    @Override
    public void onClick(View view) {
        // Only the indicator dots are given an Integer tag (their page index) in this code, so a
        // tagged view means a dot was tapped.
        if (view.getTag() != null) {
            int position = (Integer) view.getTag();
            scrollToPage(position);
            selectIndicator(position);
            return;
        }
        switch (view.getId()) {
            case R.id.loading_fail:
                // Sets requesting when the network is up, so the following visibility update shows
                // the spinner instead of the retry view.
                requestGuideInfo(true);
                updateViewVisibility();
                break;
            case R.id.next_step_btn2:
                goNextStep();
                break;
            case R.id.btn_fun_text:
                openAddGuide();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the spinner animation so it does not keep running after the screen is gone.
        LoadingAnimator.stopLoading(loadingProgressView);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // 在最后一页继续滑动时自动进入下一步
        if(guideInfos != null && !autoNextTriggered) {
            if (position == guideInfos.size() - 1) {
                scrollCount++;
            }
            if (scrollCount >= 4) {
                autoNextTriggered = true;
                goNextStep();
                // Reset only after firing; counts below 4 carry over between drags.
                scrollCount = 0;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageSelected(int position) {
        selectIndicator(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the next screen allows the over-scroll hand-off to fire again.
        autoNextTriggered = false;
    }

    @Override
    protected void processLogic() throws Exception {
        titleView6.setText(R.string.title_activity_addDevice);
        failImage.setImageResource(R.drawable.icon_face_data);
        pageViews = new ArrayList<View>();
        imageUrls = new ArrayList<String>();
        loadedImages = new HashMap<>();
        deviceModel = getIntent().getStringExtra("deviceModel");
        operType = getIntent().getIntExtra("oper_type", 4);
        deviceConfigType = getIntent().getIntExtra("deviceConfigType", 1);
        configType = getIntent().getIntExtra("configType", 1);
        deviceModelName = getIntent().getStringExtra("device_model_name");
        deviceId = getIntent().getStringExtra("deviceId");
        // Falls back to the catalog only when the caller did not pass a display name; a
        // six-character value is looked up as a code, anything else as a model.
        if (TextUtils.isEmpty(deviceModelName) && deviceModel != null) {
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
        // Starts empty; onGuideLoaded fills in the model name once the guides arrive.
        deviceTypeView.setText("");
        funButtonText.setText(R.string.AP_mode);
        // The AP-mode switch is visible only when AppConfig.forceUpdateFlag is set and this is
        // normal configuration (deviceConfigType 1).
        if (AppConfig.forceUpdateFlag) {
            if (deviceConfigType != 1) {
                funButtonText.setVisibility(View.INVISIBLE);
            } else {
                funButtonText.setVisibility(View.VISIBLE);
            }
        } else {
            funButtonText.setVisibility(View.INVISIBLE);
        }
        // Title priority: WiFi change first, then reset, then AP direct connection; otherwise the
        // add-device title set above stays.
        if (operType == 5) {
            titleView6.setText(R.string.menu_update_wifi);
            wifiTipText.setVisibility(View.VISIBLE);
            wifiTipText2.setVisibility(View.VISIBLE);
        } else if (operType == 6) {
            titleView6.setText(R.string.start_reset);
        } else if (deviceConfigType == 2) {
            titleView6.setText(R.string.me_ap_add);
        }
        // The request is sent before the adapter exists; it starts out over the still-empty
        // pageViews list.
        requestGuideInfo(false);
        pagerAdapter = new GuidePagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        updateViewVisibility();
    }

    @Override
    protected void setListener() {
        loadingFailView.setOnClickListener(this);
        nextStepButton2.setOnClickListener(this);
        funButtonText.setOnClickListener(this);
    }

    /**
     * 翻到指定的页面
     * @param position
     */
    private void scrollToPage(int position) {
        // Called only from indicator taps, and dots exist only after guides load, so guideInfos is
        // non-null here.
        if (position < 0 || position >= guideInfos.size()) {
            return;
        }

        viewPager.setCurrentItem(position);
    }

    /**
     * Opens a fresh instance of this guide with both config types set to 2, so that copy requests
     * AP guides and accepts only the 2092/2093 results.
     */
    private void openAddGuide() {
        Intent intent = AppPages.createIntent("app_add_guide");
        intent.putExtra("oper_type", operType);
        intent.putExtra("deviceConfigType",2);
        intent.putExtra("device_model_name", deviceModelName);
        intent.putExtra("deviceModel", deviceModel);
        intent.putExtra("configType", 2);
        startActivity(intent);
        if(mImmersionBar != null) {
            mImmersionBar.destroy();
            mImmersionBar = null;
        }
    }

    /**
     * WiFi must be switched on before any binding screen opens; otherwise a toast is shown and
     * nothing else happens.
     */
    private void goNextStep() {
        /** wifi开关是否打开*/
        if (!wifiUtil.isWifiEnabled()) {
            CommonUtils.showToastRes(this, R.string.tip_wifi_not_open);
            return;
        }
        String deviceCode = getIntent().getStringExtra("deviceCode");
        Intent intent = null;
        // AP configuration goes to the AP binding screen; all other cases go to the binding-step
        // screen, where bindDevice is rebind for 5, reset for 6 and bind otherwise.
        if (configType == 2) {
            intent = AppPages.createIntent("app_ap_bind_device");
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType",2);
            intent.putExtra("bindDevice", "bind");
            intent.putExtra("deviceModel", deviceModel);
            intent.putExtra("device_model_name",deviceModelName);
            if(deviceCode != null){
                intent.putExtra("deviceCode",deviceCode);
            }
        } else {
            intent = AppPages.createIntent("app_bind_step");
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType",1);
            intent.putExtra("configType", configType);
            if (operType == 5) {
                intent.putExtra("bindDevice", "rebind");
                // Only WiFi change and reset pass the existing device id; a new bind has none.
                intent.putExtra("deviceId", deviceId);
            } else if (operType == 6) {
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("bindDevice", "reset");
                intent.putExtra("oper_type", operType);
            } else {
                intent.putExtra("bindDevice", "bind");
            }
            intent.putExtra("deviceModel", deviceModel);
            intent.putExtra("device_model_name",deviceModelName);
            if (deviceCode != null) {
                intent.putExtra("deviceCode",deviceCode);
            }
        }
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Sorts in place, ascending by getIndex; Collections.sort is stable, so entries with equal
     * indexes keep the order the server sent.
     */
    private void sortGuides(List<DeviceGuideInfo> guideInfoList){
        Collections.sort(guideInfoList, new Comparator<DeviceGuideInfo>() {
            @Override
            public int compare(DeviceGuideInfo o1, DeviceGuideInfo o2){
                int index1 = o1.getIndex();
                int index2 = o2.getIndex();
                if (index1 < index2){
                    return -1;
                } else if (index1 > index2){
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * The flag is stored for onGuideLoadFailed; with no network a failure message is posted (and a
     * toast shown only on manual retry) instead of a request.
     */
    private void requestGuideInfo(boolean manualRetry) {
        this.manualRetry = manualRetry;
        if (!NetworkUtils.isNetworkAvailable(this)) {
            if (manualRetry) {
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
            }
            BroadcastHandler.sendMsg(2020);
            return;
        }
        int type;
        // 普通模式
        if(deviceConfigType != 2) {
            type = 1;
        } else {//AP直连
            type = 2;
        }
        AccountDeviceRequests.getDeviceGuides(deviceModel,type);
        requesting = true;
    }

    /**
     * Three states: loading (spinner), failed (retry view plus next button), loaded (pager). The
     * spinner is stopped first so it is never started twice.
     */
    private void updateViewVisibility() {
        LoadingAnimator.stopLoading(loadingProgressView);
        if (guideInfos == null) {
            if (requesting) {
                LoadingAnimator.startLoading(loadingProgressView);
                loadingProgressView.setVisibility(View.VISIBLE);
                loadingFailView.setVisibility(View.GONE);
            } else {
                loadingProgressView.setVisibility(View.GONE);
                loadingFailView.setVisibility(View.VISIBLE);
                nextStepButton2.setVisibility(View.VISIBLE);
            }
            exceptionLayout.setVisibility(View.VISIBLE);
            viewPagerLayout.setVisibility(View.GONE);
        } else {
            exceptionLayout.setVisibility(View.GONE);
            viewPagerLayout.setVisibility(View.VISIBLE);
        }
    }

    /** 创建引导页的索引点*/
    private void initIndicators() {
        // One dot per guide, tagged with its index so onClick can jump to that page; every dot but
        // the first gets a 10-pixel left margin.
        indicators =  new ImageView[guideInfos.size()];
        for (int i = 0; i < guideInfos.size(); i++) {
            indicators[i] = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if(i != 0) {
                params.setMargins(10, 0, 0, 0);
            }
            params.gravity = Gravity.CENTER_VERTICAL;
            indicators[i].setLayoutParams(params);

            indicators[i].setImageResource(R.drawable.page_indicator);
            indicators[i].setOnClickListener(this);
            indicators[i].setTag(i);
            indicatorLayout.addView(indicators[i]);
        }
        selectedIndicator = 0;
        indicators[selectedIndicator].setImageResource(R.drawable.page_indicator_focused);
        indicatorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Serves the prebuilt page views directly; each page is its own key object, so
     * isViewFromObject compares identity.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        private List<View> views;

        public GuidePagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = views.get(position);
            // Decides from loadedImages whether the page shows its image or a progress bar,
            // covering downloads that finished before the page existed.
            descImage = (ImageView) view.findViewById(R.id.desc_pic);
            View progressBar = view.findViewById(R.id.wait_bar);
            if (loadedImages.containsKey(position)) {
                progressBar.setVisibility(View.GONE);
                descImage.setVisibility(View.VISIBLE);
                descImage.setImageDrawable(ImageStorageUtils.loadImageDrawable(
                        "AddPic", loadedImages.get(position)));
            } else {
                progressBar.setVisibility(View.VISIBLE);
                descImage.setVisibility(View.GONE);
            }
            // Removing first means a view that is still attached to the pager is not added to it a
            // second time.
            container.removeView(views.get(position));
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    private void onGuideLoaded(Message msg) {
        deviceTypeView.setText(deviceModelName);
        requesting = false;
        closeDialog();
        // The message object is expected to be a List of DeviceGuideInfo; sorting is skipped for
        // zero or one entry.
        guideInfos = (List<DeviceGuideInfo>) msg.obj;
        if(guideInfos.size() > 1){
            sortGuides(guideInfos);
        }
        // j always equals i; both serve as the page position used as the key for image downloads.
        for (int j= 0,i = 0; i < guideInfos.size(); i++,j++) {
            View view = inflater.inflate(R.layout.add_guide_item, null);

            TextView textView = (TextView) view.findViewById(R.id.desc_txt);
            textView.setText(Html.fromHtml(guideInfos.get(i).getDesc()));
            textView.setMovementMethod(new ScrollingMovementMethod());

            String url = guideInfos.get(i).getImage();
            imageUrls.add(url);
            // The cache file name is the last URL segment, e.g. ".../guide/step1.png" gives
            // "step1.png".
            String filename = url.substring(url.lastIndexOf("/") + 1);
            if (ImageStorageUtils.isCachedFileExists("AddPic", filename)) {
                loadedImages.put(j, filename);
            } else {
                // The download result comes back as message 9007 or 9008 carrying this position.
                AccountDeviceRequests.downloadFileByPosition(j, url);
            }
            nextStepButton = (Button) view.findViewById(R.id.next_step_btn);
            // Only the last page shows its next button; it calls goNextStep, while the same
            // handler on earlier pages would move forward one page.
            if (i < guideInfos.size() - 1) {
                nextStepButton.setVisibility(View.GONE);
            } else {
                nextStepButton.setVisibility(View.VISIBLE);
            }
            final int position = i;
            nextStepButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (position >= guideInfos.size() - 1) {
                        goNextStep();
                    } else {
                        viewPager.setCurrentItem(position + 1);
                    }
                }
            });
            pageViews.add(view);
        }
        pagerAdapter.notifyDataSetChanged();
        // Dots are built only for two or more pages; with a single page, selectIndicator never
        // touches the null indicators array because selectedIndicator is already 0.
        if(pageViews.size() > 1) {
            initIndicators();
        } else {
            indicatorLayout.setVisibility(View.GONE);
        }

        updateViewVisibility();
    }

    /**
     * guideInfos is left as it is, so after the first failure the visibility update shows the
     * retry view.
     */
    private void onGuideLoadFailed(Message msg) {

        requesting = false;
        closeDialog();
        LogUtils.logWarn(TAG, "请求添加引导信息无响应." + msg.obj);

        // 手动刷新时才提示错误
        if (manualRetry) {
            // The failure reason is shown only when it is a non-null string and the user asked for
            // the retry.
            String failReason = (String) msg.obj;
            if (failReason != null) {
                CommonUtils.showShortToast(failReason);
            }
        }

        updateViewVisibility();
    }

    /**
     * 设置指定的指示器选中
     *
     * @param selectPos
     */
    private void selectIndicator(int selectPos) {
        // Out-of-range positions are ignored; re-selecting the current dot changes nothing.
        if (selectPos < 0 || selectPos > guideInfos.size() - 1) {
            return;
        }
        if (selectedIndicator != selectPos) {
            indicators[selectPos].setImageResource(R.drawable.page_indicator_focused);
            indicators[selectedIndicator].setImageResource(R.drawable.page_indicator);
            selectedIndicator = selectPos;
        }
    }
}
