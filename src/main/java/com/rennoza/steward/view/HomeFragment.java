/*
 * Runs the home screen that lists the user's devices and keeps it in step with account, network
 * and device messages. handleMsg receives numeric message codes and dispatches each to a handler.
 * Most handlers either rebuild the whole list through refreshDeviceList or refresh one adapter
 * item with an ACTION_ code. They also switch the offline, not-logged-in and not-connected banners
 * and stop the pull-to-refresh spinner. Taps on a device check its resource state before opening a
 * device page. Long-press, or the more icon, opens a menu whose delete path first fetches the
 * device's users and then continues in onHostCheckResult through pendingDevice and awaitingUnbind.
 * Timers for the update check and the refresh timeout share delayHandler.
 */
package com.rennoza.steward.view;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.gyf.barlibrary.ImmersionBar;
import com.rennoza.steward.DataCallback;
import com.rennoza.steward.R;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.data.DBUtil;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.DeviceGroup;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.helper.DeviceResourceLoader;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.ble.DesignChecker;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.AppUpdateService;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.BaseHomeFragment;
import com.garrevan.garrevan.view.MainActivity;
import com.garrevan.garrevan.view.adapter.HomeDeviceListAdapter;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.manager.message.channel.UpdateProgressMessage;
import com.ixritec.ralvitra.util.EnumData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HomeFragment extends BaseHomeFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = HomeFragment.class.getSimpleName();
    protected View topView;
    protected TextView titleView;
    private HomeDeviceListAdapter deviceAdapter;
    protected View addDeviceButton;
    protected View emptyLayout;
    protected ImageButton groupButton;
    protected ImageButton addButton;
    private ImageView msgButton;
    private ImageView newFlagView;
    protected DeviceGroup deviceFilter;
    private boolean initialized = false;
    /**
     * Set in onCreate and cleared by checkAppUpdate after its first real version comparison, so
     * the automatic update start happens at most once per fragment instance.
     */
    private boolean needUpdateCheck = false;
    /**
     * Member ids of the group chosen in updateDeviceInfo; null when no group is selected.
     * refreshDeviceList keeps only devices whose id is in this set.
     */
    private HashSet<String> visibleDeviceIds;
    private int refreshMode = 1;


    /**
     * Animator sets keyed by their layout; onDestroy cancels any that are still running.
     */
    private Map<RelativeLayout, AnimatorSet> animatorMap = new HashMap<RelativeLayout, AnimatorSet>();

    protected View netErrorText;
    protected View notConnectServerText;


    /**
     * The device whose deletion is waiting for the users reply. onHostCheckResult only acts while
     * awaitingUnbind is true and clears the flag, so a late or repeated reply does nothing.
     */
    private BaseDevice pendingDevice;
    private boolean awaitingUnbind = false;
    protected View bleControlButton;


    /**
     * True between onAttach and onDetach. handleMsg and onRefresh return early when it is false,
     * so messages arriving after detach do not touch the views.
     */
    protected boolean attached = false;


    protected boolean loadNeeded = true;
    /**
     * When true, dismissing the foreground-service dialog resets it and starts AppUpdateService.
     */
    protected boolean unbindAfterDismiss = false;
    private boolean loginPending = false;
    private RelativeLayout nologinTipLayout;

    private ImageView nologinCloseImage;
    private TextView nologinText;
    /**
     * Set once onLogoutRequested runs. setLoginHintVisible(true) shows the not-connected text only
     * after this is set.
     */
    private boolean logoutRequested = false;
    /**
     * Only one loading dialog is tracked. showLoading assigns it, and clearLoadingDialog dismisses
     * it and nulls it, so calling clear with no dialog open does nothing.
     */
    private CloudDialog loadingDialog, foregroundServiceDialog;
    /**
     * Main-thread handler for checkUpdateRunnable and refreshTimeoutRunnable. Callers remove a
     * runnable before posting it again, so at most one refresh timeout is pending.
     */
    private Handler delayHandler = new Handler();
    /**
     * Posted 5000 ms after the view is built. With a network, it compares versions if the version
     * info is already in AppContext; otherwise it only requests that info. Message code 9000 in
     * handleMsg also calls checkAppUpdate.
     */
    private Runnable checkUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                if (AppContext.appVersion != null) {
                    checkAppUpdate();
                } else {
                    AccountDeviceRequests.getAppVersion(AppConfig.appCodeName);
                }
            }

        }
    };

    /**
     * Both dialogs are closed by onDeviceUnbound when the device they were opened for is removed
     * remotely.
     */
    private CloudDialog deviceMenuDialog, confirmDialog;
    /**
     * pendingDeviceId is the device whose menu was opened last. pendingDownloadDeviceId is the
     * tapped device waiting for resources; onDeviceDownloaded passes it to the adapter once and
     * then clears it.
     */
    private String pendingDeviceId, pendingDownloadDeviceId = null;

    /**
     * Codes passed to the adapter's update methods to say what changed. Here 1 follows a rename, 2
     * an online-status change, 3 upgrade progress, 4 a fault and 5 resource download progress or
     * completion.
     */
    public static final int ACTION_0 = 0;
    public static final int ACTION_1 = 1;
    public static final int ACTION_2 = 2;
    public static final int ACTION_3 = 3;
    public static final int ACTION_4 = 4;
    public static final int ACTION_5 = 5;
    public static final int ACTION_6 = 6;



    /**
     * Filled from the manager's list and the menu position just before a pin-to-top request is
     * sent.
     */
    private ArrayList<BaseDevice> savedDeviceList;
    private int savedPosition;
    private static final String UPGRADE_ACTION = "upgrade", DOWNLOAD_ACTION = "download",
            EDIT_NAME_ACTION = "edit_name";
    private String titleText;
    private static final int LOCAL_MODE_0 = 0;
    private static final int LOCAL_MODE_1 = 1;
    private static final int LOCAL_MODE_2 = 2;
    private static final int LOCAL_MODE_3 = 3;
    private static final int LOCAL_MODE_4 = 4;
    private RecyclerView recyclerView;
    protected SwipeRefreshLayout refreshLayout;
    protected View headerView;
    protected View centerView;
    protected View bottomView;

    /**
     * Uses light status-bar text, keyboard handling and no KitKat navigation-bar tint. The base
     * class keeps the result in immersionBar.
     */
    @Override
    protected void initImmersionBar() {
        immersionBar = ImmersionBar.with(this);
        immersionBar.statusBarDarkFont(false)
                .keyboardEnable(true, 51)
                .navigationBarWithKitkatEnable(false)
                .init();
    }


    /**
     * Empty override: this fragment has no language step.
     */
    @Override
    protected void getLanguage() {
    }

    /**
     * Asks for the device list straight away only if the SDK already has a server connection;
     * otherwise the list is requested when a connect-success message arrives, in onConnectResult.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 已连接服务器时加载设备列表
        if (RalvitraSDK.getMessageManager().isServerConnected()) {
            AccountDeviceRequests.loadDeviceList();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }


    /**
     * Empty override: loading is driven by messages and lifecycle calls instead.
     */
    @Override
    public void loadIfReady() {
    }

    /**
     * Routes clicks by view id. Add, smart scene, messages and BLE control all need a logged-in
     * session and open the login page otherwise; the group button and virtual layout have no such
     * check.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.btn_group) {
            ((MainActivity) activity).openGroupDrawer();

        } else if (id == R.id.visual_layout) {
            // Opens without any login check.
            final Intent virtualIntent = AppPages.createIntent("app_virtual");
            startActivity(virtualIntent);

        } else if (id == R.id.nologin_close_imgvw) {
            setNologinTipVisible(false);

        } else if (id == R.id.nologin_txt) {
            final Intent loginIntent = AppPages.createIntent("app_login");
            startActivity(loginIntent);

        } else if (id == R.id.btn_add || id == R.id.add_device_btn) {
            if (UserSession.isLoggedIn()) {
                Intent intent = AppPages.createIntent("app_category_list2");
                startActivity(intent);
            } else {
                // 未登录时跳转到登录界面
                final Intent loginIntent = AppPages.createIntent("app_login");
                startActivity(loginIntent);
            }
        } else if (id == R.id.smart_scence_layout) {
            if (UserSession.isLoggedIn()) {
                Intent intent = AppPages.createIntent("app_smart_scene_list_new");
                startActivity(intent);
            } else {
                // 未登录时跳转到登录界面
                final Intent loginIntent = AppPages.createIntent("app_login");
                startActivity(loginIntent);
            }
        } else if (id == R.id.btn_msg) {
            if (UserSession.isLoggedIn()) {
                Intent intent = AppPages.createIntent("app_msg_list");
                // One comma-separated extra asks the message list for both message types at once.
                intent.putExtra("msgType", "typeOfficial,typeDevice");
                startActivity(intent);
            } else {
                // 未登录时跳转到登录界面
                final Intent loginIntent = AppPages.createIntent("app_login");
                startActivity(loginIntent);
            }
        } else if (id == R.id.btn_ble_control) {

            if (UserSession.isLoggedIn()) {
                Intent intent = AppPages.createIntent("app_ble_search_activity");
                intent.putExtra("bleSearchType", 2);
                startActivity(intent);
            } else {
                // 未登录时跳转到登录界面
                final Intent loginIntent = AppPages.createIntent("app_login");
                startActivity(loginIntent);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // 需要检查应用更新
        needUpdateCheck = true;
        // The flag is set before super.onCreate so it is already true if any base-class creation
        // work reaches checkAppUpdate.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Walks every stored animator and cancels only those still running, so finished ones are
        // left alone.
        Iterator<Map.Entry<RelativeLayout, AnimatorSet>> it = animatorMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<RelativeLayout, AnimatorSet> entry = it.next();
            AnimatorSet aSet = entry.getValue();
            if (aSet != null && aSet.isRunning()) {
                aSet.cancel();
            }
        }
        // 移除版本检查任务
        delayHandler.removeCallbacks(checkUpdateRunnable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    /**
     * Swipe-to-refresh callback. With no network it toasts and stops the spinner at once.
     * Otherwise it asks for the list only when the server is connected and re-arms a 5000 ms
     * timeout that stops the spinner even if no reply comes. If the network is up but the server
     * is not connected, the spinner runs until that timeout or until a message stops it.
     */
    @Override
    public void onRefresh() {
        if (!attached) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
            delayHandler.removeCallbacks(refreshTimeoutRunnable);
            refreshLayout.setRefreshing(false);
        } else {
            if (RalvitraSDK.getMessageManager().isServerConnected()) {
                AccountDeviceRequests.loadDeviceList();
            }
            // Removing before posting means repeated pulls never stack several timeouts.
            delayHandler.removeCallbacks(refreshTimeoutRunnable);
            delayHandler.postDelayed(refreshTimeoutRunnable, refreshTimeout);
        }

    }

    /**
     * Publishes this activity through ViewGlobal.context for helpers that read it. Also re-syncs
     * the swipe gate and the unread badge after returning from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        // 设置全局activity
        ViewGlobal.context = activity;
        // 判断列表是否在顶部
        if (!recyclerView.canScrollVertically(-1)) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
        updateNewFlag();
    }

    /**
     * Stops a spinner left over from before the fragment became visible again and drops its
     * pending timeout.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            delayHandler.removeCallbacks(refreshTimeoutRunnable);
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected void handleMsg(final Message msg) {
        // Messages are dropped while the fragment is detached, because every handler touches
        // views.
        if (!attached) {
            return;
        }

        // 按消息类型分发
        switch (msg.what) {
            case 1001:
                onNetworkStatus(msg);
                break;
            case 1007:
                onLogoutDone(msg);
                break;
            case 1008:
                setNologinTipVisible(true);
                break;
            case 1009:
                setOfflineMode(false);
                break;
            case 1010:
                onLogoutRequested(msg);
                break;
            case 1011:
                onSessionKicked(msg);
                break;
            case 1012:
                onSessionExpired(msg);
                break;
            case 1021:
                onLoginRequired(msg);
                break;
            case 1033:
                onUpgradeRequired(msg);
                break;
            case 2003:
                onDeviceListLoaded(msg);
                break;
            // Both codes carry a device id string in msg.obj.
            case 2005:
            case 2006:
                setOnlineStatus((String) msg.obj);
                break;
            case 2007:
                refreshDeviceList();
                break;
            case 2008:
                onRefreshError(msg);
                break;
            case 2011:
                onDeviceEditResult(msg, true);
                break;
            case 2012:
                onDeviceEditResult(msg, false);
                break;
            case 2017:
                onCategoryDownloaded();
                break;
            // Both codes carry a model/category string that the adapter matches items against.
            case 2030:
            case 2098:
                onDownloadProgress(msg);
                break;
            case 2040:
                onRefreshFailed(msg);
                break;
            case 2043:
                onRefreshList(msg);
                break;
            case 2056:
                onHostCheckResult(msg, true);
                break;
            case 2057:
                onHostCheckResult(msg, false);
                break;
            case 2062:
                onDeviceTypeMatch(msg);
                break;
            case 2097:
                // msg.obj is cast to String, the model of the finished download.
                onDeviceDownloaded((String) msg.obj);
                break;
            case 3003:
                onUnbindResult(msg, true);
                break;
            case 3004:
                onUnbindResult(msg, false);
                break;
            case 3014:
                onDeviceBindMessage(msg);
                break;
            case 3028:
                onConnectResult(msg, true);
                break;
            case 3029:
                onConnectResult(msg, false);
                break;
            case 9000:
                checkAppUpdate();
                break;
            case 9001:
                stopRefreshAndReload(msg);
                break;
            case 9004:
                onLoggingIn(msg);
                break;
            case 9009:
                // 固件升级状态
                onFirmwareUpgradeProgress((UpdateProgressMessage) msg.obj);
                break;
            // Both codes are handled as a lost connection.
            case 9010:
            case 10002:
                onConnectionLost(msg);
                break;
            // Same as 1009: leaves offline mode.
            case 9011:
                setOfflineMode(false);
                break;
            case 9012:
                // 更新顶部标题
                updateTitle(msg);
                break;
            case 9017:
                onDeviceUnbound(msg);
                break;
            case 9035:
                onDeviceFault(msg);
                break;
            case 10034:
                onNewsLoaded(msg);
                break;
            case 10035:
                onNewsLoadFailed(msg);
                break;
            default:
                break;
        }
    }

    /**
     * Wires every listener. It dereferences views and deviceAdapter, so initView must have run
     * before it.
     */
    @Override
    protected void initData() {
        titleView.setOnClickListener(this);
        addButton.setOnClickListener(this);
        bleControlButton.setOnClickListener(this);
        groupButton.setOnClickListener(this);
        nologinCloseImage.setOnClickListener(this);
        nologinText.setOnClickListener(this);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.theme_color_blue);
        addDeviceButton.setOnClickListener(this);
        // Short tap passes a chain of gates before any page opens: expired card, firmware upgrade,
        // unknown device type, resources still loading, resources not yet checked locally, and
        // resources not ready. Each gate except the last returns without navigating.
        deviceAdapter.setOnItemClickListener(new com.chad.library.adapter.base.listener.OnItemClickListener() {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                    // getItem may return null for positions without an item, which the null check
                    // below skips.
                    BaseDevice device = (BaseDevice) adapter.getItem(position);
                    if (device != null) {
                        // Taps on devices with an expired card are ignored silently.
                        if (device.isCardExpired()) {
                            return;
                        }
                        // 判断是否升级中
                        if (device.isOtaAvailable()) {
                            LogUtils.logInfo(TAG, "固件升级中");
                            return;
                        }

                        DeviceType type = DeviceTypeManager.getInstance().getDeviceType(device.getModelId());
                        // The model has no registered type yet: register it and, if that succeeds,
                        // start fetching its resources. The tap opens nothing, so the user taps
                        // again once the type exists.
                        if (type == null) {
                            LogUtils.logInfo(TAG, "type 为空 添加");
                            if (DeviceTypeManager.getInstance().addDeviceType(device)) {
                                DeviceResourceLoader.downloadResource(DeviceTypeManager.getInstance().getDeviceType(device.getModelId()));
                            }
                            return;
                        }
                        // 判断资源是否加载
                        if (type.getStatus() == DeviceType.Status.Loading) {
                            LogUtils.logInfo(TAG, "设备资源加载中");
                            return;
                        }
                        // 资源没有本地检查，进行本地检查
                        if (type.getStatus() == DeviceType.Status.None) {
                            LogUtils.logInfo(TAG, "type getStatus None");
                            if (DeviceResourceLoader.checkLocalResource(device.getModelKey(), device.getResVer(), device.getModelId())) {
                                LogUtils.logInfo(TAG, "localCheck done");
                                type.localCheck();
                            } else {
                                // 更新下载的类型名字
                                pendingDownloadDeviceId = device.getId();
                                // 需要下载
                                DeviceResourceLoader.downloadResource(type);
                                return;
                            }
                        }


                        // Resources are still not ready for this resource version: the device id
                        // is only recorded for the adapter, and no download is started on this
                        // path.
                        if (!DeviceResourceLoader.isResourceReady(device.getResVer(), type)) {
                            LogUtils.logInfo(TAG, "设备资源不存在，下载");
                            // 需要显示下载
                            pendingDownloadDeviceId = device.getId();
                        } else {
                            Intent intent;
                            // Devices whose design is missing open the web page; others open the
                            // XML page. Both receive the device id.
                            if (DesignChecker.getInstance().isDesignMissing(device)) {
                                intent = AppPages.createIntent("app_web_device");
                            } else {
                                intent = AppPages.createIntent("app_xml_device");
                            }
                            intent.putExtra("deviceId", device.getId());
                            startActivity(intent);
                        }

                    }


                }
            }

        );

        // Returning true consumes the long press so the short-tap handler does not also fire.
        deviceAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                    BaseDevice device = (BaseDevice) adapter.getItem(position);
                    showDeviceMenu(device, position);
                    return true;
                }
            }

        );

        // The more icon inside a row opens the same menu as a long press.
        deviceAdapter.setOnItemChildClickListener(new com.chad.library.adapter.base.listener.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                switch (view.getId()) {
                    case R.id.img_more:
                        BaseDevice device =
                                (BaseDevice) adapter.getItem(position);
                        showDeviceMenu(device, position);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Runs after the views exist. It sets the first list state, chooses a banner, schedules the
     * update check and handles the foreground-service choice.
     */
    @Override
    protected void afterViewCreated() {
        if (AppContext.immersionEnabled) {
            ImmersionBar.setTitleBar(activity, topView);
        }
        // The first refreshDeviceList is posted 50 ms later on a fresh main-thread handler rather
        // than run inline.
        new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          refreshDeviceList();
                                      }
                                  }
                , 50);
        if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
            setOfflineMode(true);
        } else {
            // A non-empty stored password is treated as logged in, which hides the login tip.
            // While the SDK is still connecting, the title shows the logging-in text.
            if (!TextUtils.isEmpty(UserSession.currentUser.getPassword())) {
                setNologinTipVisible(false);
                if (RalvitraSDK.getMessageManager().isConnectingServer()) {
                    titleView.setText(CommonUtils.getString3(R.string.tip_title_logining));
                }
            } else {
                setNologinTipVisible(true);
            }

        }
        // 延迟5秒检查应用版本升级
        delayHandler.postDelayed(checkUpdateRunnable, 5000);
        // 判断是否需要开启前台service
        if (AppContext.foregroundServiceEnabled) {
            // The cached answer is -1 when never asked, 1 after agreeing and 0 after declining.
            // Only -1 shows the dialog and only 1 starts the service; 0 does nothing.
            int result = CacheManager.getInt("foregroundServiceAskResult", -1);
            if (result == -1) {
                showForegroundServiceDialog();
            } else if (result == 1) {
                RalvitraSDK.getMessageManager().startForegroundService();
            }
        }
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // Inflated with no parent, so the layout's root layout params are not applied here.
        return inflater.inflate(R.layout.fragment_home_new, null);
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void initView(View view) {
        LogUtils.logInfo(TAG, "findViewById");
        // Cleared as soon as views are being built.
        loadNeeded = false;
        refreshLayout = view.findViewById(R.id.device_refresh);
        recyclerView = view.findViewById(R.id.recycler_view);
        groupButton = view.findViewById(R.id.btn_group);
        titleView = view.findViewById(R.id.title);
        // titleText may still be null here, and TextView shows null as empty text.
        titleView.setText(titleText);


        addButton = view.findViewById(R.id.btn_add);
        topView = view.findViewById(R.id.top);
        bleControlButton = (ImageButton) view.findViewById(R.id.btn_ble_control);

        // Returning true lets change animations reuse the same ViewHolder instead of creating a
        // second one for the new state.
        DefaultItemAnimator animator = new DefaultItemAnimator() {

            @Override
            public boolean canReuseUpdatedViewHolder(@NonNull RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };

        recyclerView.setItemAnimator(animator);

        // Layout manager, adapter, footer, empty layout, add button and scroll listener are set up
        // only while deviceAdapter is still null, that is, on the first initView call for this
        // instance.
        if (deviceAdapter == null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            deviceAdapter = new HomeDeviceListAdapter(null);
            // Inflated against recyclerView for its layout params but not attached; the adapter
            // adds it as the footer.
            View footerView = LayoutInflater.from(activity).inflate(R.layout.footer_home_device_list, recyclerView, false);
            deviceAdapter.addFooterView(footerView);
            emptyLayout = view.findViewById(R.id.add_device_layout);
            addDeviceButton = view.findViewById(R.id.add_device_btn);
            recyclerView.setHasFixedSize(true);
            recyclerView.addOnScrollListener(scrollListener);
            // Replaces the custom animator set above, so item changes in this list are not
            // animated.
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(deviceAdapter);
            // Keeps up to six off-screen rows bound, so short scrolls back do not rebind them.
            recyclerView.setItemViewCacheSize(6);
        }


        netErrorText = view.findViewById(R.id.net_error_txt);
        notConnectServerText = view.findViewById(R.id.tv_not_connect_server);
        nologinTipLayout = (RelativeLayout) view.findViewById(R.id.nologin_tip_layout);
        nologinText = (TextView) view.findViewById(R.id.nologin_txt);
        nologinCloseImage = (ImageView) view.findViewById(R.id.nologin_close_imgvw);
        msgButton = (ImageView) view.findViewById(R.id.btn_msg);
        newFlagView = (ImageView) view.findViewById(R.id.img_new_flag);
        msgButton.setOnClickListener(this);
        view.findViewById(R.id.smart_scence_layout).setOnClickListener(this);
        view.findViewById(R.id.visual_layout).setOnClickListener(this);
    }


    /**
     * The red dot shows only when logged in and the unread count is above zero. INVISIBLE keeps
     * its layout space.
     */
    private void updateNewFlag() {
        if (UserSession.isLoggedIn()
                && MsgParser.getUnreadCount() > 0
                ) {
            newFlagView.setVisibility(View.VISIBLE);
        } else {
            newFlagView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Showing acts only when the network is up, logoutRequested is set and a password is still
     * stored. Then it disables refresh, hides the login tip and shows the not-connected text.
     * Hiding only hides that text.
     */
    protected void setLoginHintVisible(boolean show) {
        if (show) {
            // 如果有网络，且登录错误
            if (NetworkUtils.isNetworkAvailable(AppContext.context) && logoutRequested) {
                if (TextUtils.isEmpty(UserSession.currentUser.getPassword())) {
                } else {
                    refreshLayout.setEnabled(false);
                    nologinTipLayout.setVisibility(View.GONE);
                    notConnectServerText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            notConnectServerText.setVisibility(View.GONE);
        }
    }


    /**
     * Only stores the title; updateTitle, onConnectionLost and onLogoutDone apply it later.
     */
    @Override
    protected void onStatusChanged(String title) {
        titleText = title;
    }

    /**
     * Stores the title and shows it right away if the title view already exists.
     */
    @Override
    protected void onFaultChanged(String title) {
        titleText = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Stops the spinner when a refresh gets no answer within refreshTimeout. It checks for null
     * because it can fire before views are built or after they are gone.
     */
    private Runnable refreshTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Milliseconds, used by onRefresh when posting refreshTimeoutRunnable.
     */
    private int refreshTimeout = 5000;

    /**
     * Applies a group filter from the drawer; a null filter removes it. With showView false the
     * filter is only stored and takes effect at the next refreshDeviceList.
     */
    @Override
    public void updateDeviceInfo(DeviceGroup deviceFilter, boolean showView) {
        this.deviceFilter = deviceFilter;
        if (deviceFilter != null) {
            visibleDeviceIds = deviceFilter.getMembers();
        } else {
            if (visibleDeviceIds != null) {
                visibleDeviceIds = null;
            }
        }
        if (showView) {
            refreshDeviceList();
        }
    }

    /**
     * Uses the stored status title, or the default title resource when none has been received.
     */
    protected void updateTitle(Message msg) {
        if (titleText != null) {
            titleView.setText(titleText);
        } else {
            titleView.setText(R.string.title_yuulink);
        }
    }

    /**
     * Offline hides the login tip and not-connected text, shows the network error and disables
     * refresh. Online hides the error and shows the login tip again when no password is stored. It
     * re-enables refresh only when the list is at the top.
     */
    private void setOfflineMode(boolean isOffline) {
        if (isOffline) {
            refreshLayout.setEnabled(false);
            nologinTipLayout.setVisibility(View.GONE);
            notConnectServerText.setVisibility(View.GONE);
            netErrorText.setVisibility(View.VISIBLE);
        } else {
            netErrorText.setVisibility(View.GONE);
            if (TextUtils.isEmpty(UserSession.currentUser.getPassword())) {
                notConnectServerText.setVisibility(View.GONE);
                setNologinTipVisible(true);
            }
            if (!recyclerView.canScrollVertically(-1)) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    private void setNologinTipVisible(boolean show) {
        if (show) {
            nologinTipLayout.setVisibility(View.VISIBLE);
        } else {
            nologinTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing until the version info exists; needUpdateCheck is cleared only after a
     * comparison, so a call before the info arrives does not use up the single check. Example:
     * current code 12 and latest 13 marks a new version and starts the update service; 13 against
     * 13 only clears the mark.
     */
    private void checkAppUpdate() {
        // 检查是否需要进行版本升级，只执行一次
        if (AppContext.appVersion != null) {
            if (needUpdateCheck) {
                int currentCode = CommonUtils.getVersionCode(activity);
                int newCode = AppContext.appVersion.getVersionCode();
                LogUtils.logError(TAG, "APP最新版本码：" + newCode + "\t当前版本码：" + currentCode);
                if (newCode > currentCode) {
                    AppContext.appVersion.setFindNewVersion(true);
                    AppUpdateService.startUpdate(activity);
                } else {
                    AppContext.appVersion.setFindNewVersion(false);
                }
                needUpdateCheck = false;
            }
        }
    }

    /**
     * Picks the banner from the current network state, resets the title to the default and redraws
     * the list.
     */
    protected void onNetworkStatus(final Message msg) {
        if (NetworkUtils.isNetworkAvailable(AppContext.context)) {
            setOfflineMode(false);
        } else {
            setOfflineMode(true);
        }
        titleView.setText(R.string.title_yuulink);
        refreshDeviceList();
    }


    /**
     * With auto login, it clears the stored password, drops all SDK connections and broadcasts
     * code 1021, which this fragment's handleMsg sends to onLoginRequired to open the login page.
     * Without auto login it only shows the not-connected hint.
     */
    protected void onLogoutRequested(final Message msg) {
        logoutRequested = true;
        if (AppContext.autoLogin) {
            UserSession.setPassword("");
            RalvitraSDK.getMessageManager().disconnectAllConnections();
            // 发送登录
            BroadcastHandler.sendMsg(1021);
        } else {
            setLoginHintVisible(true);
        }
    }

    /**
     * On success msg.obj is the edited BaseDevice and only that row is refreshed with ACTION_1. On
     * failure msg.obj is an error string, and a null one shows no toast. The loading dialog is
     * cleared in both cases.
     */
    protected void onDeviceEditResult(final Message msg, boolean success) {
        if (success) {
            BaseDevice device = (BaseDevice) msg.obj;
            clearLoadingDialog();
            if (deviceAdapter != null && device != null) {
                deviceAdapter.updateItemByDid(device.getId(), ACTION_1);
            }
            CommonUtils.showToastRes(activity, R.string.tip_device_edit_success);
        } else {
            clearLoadingDialog();
            String errorMsg = (String) msg.obj;
            if (errorMsg != null) {
                CommonUtils.showShortToast(errorMsg);
            }
        }
    }

    /**
     * Stops the spinner and its timeout, then redraws the list.
     */
    protected void stopRefreshAndReload(final Message msg) {
        if (refreshLayout != null) {
            delayHandler.removeCallbacks(refreshTimeoutRunnable);
            refreshLayout.setRefreshing(false);
        }
        refreshDeviceList();
    }

    /**
     * Shows the logging-in title and hides every banner, since a login attempt is under way.
     */
    protected void onLoggingIn(Message msg) {
        titleView.setText(CommonUtils.getString3(R.string.tip_title_logining));
        setOfflineMode(false);
        setLoginHintVisible(false);
        setNologinTipVisible(false);
    }

    /**
     * Stops any refresh, switches to offline mode, restores the stored or default title and
     * redraws the list.
     */
    protected void onConnectionLost(Message msg) {
        delayHandler.removeCallbacks(refreshTimeoutRunnable);
        refreshLayout.setRefreshing(false);
        setOfflineMode(true);
        if (titleText != null) {
            titleView.setText(titleText);
        } else {
            titleView.setText(R.string.title_yuulink);
        }
        refreshDeviceList();
    }

    /**
     * Redraws the list, sets the banner from the network state and opens the login page. It builds
     * an Intent from the action plus a category instead of using AppPages.createIntent.
     */
    protected void onLoginRequired(Message msg) {
        refreshDeviceList();

        if (NetworkUtils.isNetworkAvailable(AppContext.context)) {
            setOfflineMode(false);
        } else {
            setOfflineMode(true);
        }

        final Intent loginIntent = new Intent("app_login");
        loginIntent.addCategory(AppConfig.defaultAppName);
        startActivity(loginIntent);
    }

    /**
     * Kicked and expired sessions both go through the same logout handling.
     */
    protected void onSessionKicked(Message msg) {
        onLogoutRequested(msg);
    }

    protected void onSessionExpired(Message msg) {
        onLogoutRequested(msg);
    }

    /**
     * Clears the offline banner, the not-connected hint and the login tip, and restores the stored
     * or default title.
     */
    protected void onLogoutDone(final Message msg) {
        setOfflineMode(false);
        setLoginHintVisible(false);
        if (titleText != null) {
            titleView.setText(titleText);
        } else {
            titleView.setText(R.string.title_yuulink);
        }
        setNologinTipVisible(false);
    }

    /**
     * msg.obj must be a String. Only messages whose official id is "unbind" or "reset" remove the
     * device from DeviceManager2 and redraw the list. The unread badge is updated for any string
     * message, even one that fails to parse.
     */
    protected void onDeviceUnbound(Message msg) {
        Object o = msg.obj;
        if (o instanceof String) {
            final Msg ralvitraMsg;
            ralvitraMsg = MsgParser.parseMsg(
                    (String) o);
            // 解绑消息
            if (ralvitraMsg != null) {
                if ("unbind".equals(ralvitraMsg.getOfficialId())
                        || "reset".equals(ralvitraMsg.getOfficialId())) {
                    LogUtils.logError(TAG, "device has been deleted by host, request device list again");

                    DeviceManager2.getInstance().removeDevice(ralvitraMsg.getDeviceId());
                    // 刷新列表
                    refreshDeviceList();
                    // 关闭该设备打开的对话框
                    if (pendingDeviceId != null) {
                        if (pendingDeviceId.equals(ralvitraMsg.getDeviceId())) {
                            if (deviceMenuDialog != null && deviceMenuDialog.isShowing()) {
                                deviceMenuDialog.dismiss();
                            }
                            if (confirmDialog != null && confirmDialog.isShowing()) {
                                confirmDialog.dismiss();
                            }
                        }
                        pendingDeviceId = null;
                    }
                }
            }
            updateNewFlag();
        }
    }

    /**
     * msg.obj is the device id; that row is refreshed with the fault code.
     */
    protected void onDeviceFault(final Message msg) {
        if (deviceAdapter != null) {
            String did = (String) msg.obj;
            LogUtils.logError(TAG, "onFault deviceId : " + did);
            deviceAdapter.updateItemByDid(did, ACTION_4);
        }
    }

    /**
     * Refreshes rows of the finished model and hands over the tapped device id once; a second
     * completion before another tap passes null.
     */
    protected void onDeviceDownloaded(final String type) {
        if (deviceAdapter != null) {
            deviceAdapter.updateItemByModel(type, ACTION_5, pendingDownloadDeviceId);
            pendingDownloadDeviceId = null;
        }
    }


    /**
     * Forwards a non-null bind message string to DataCallback.
     */
    protected void onDeviceBindMessage(final Message msg) {
        String ralvitraMsg = (String) msg.obj;
        LogUtils.logInfo(TAG, "onDeviceBind : " + ralvitraMsg);
        if (ralvitraMsg != null)
            DataCallback.bindDevice(ralvitraMsg);

    }

    protected void onRefreshList(final Message msg) {
        refreshDeviceList();
    }

    /**
     * The error toast and spinner stop happen only when a pull refresh was actually running. The
     * list is redrawn whenever the refresh layout exists.
     */
    protected void onRefreshFailed(final Message msg) {
        clearLoadingDialog();

        if (refreshLayout != null) {
            if (refreshLayout.isRefreshing()) {
                String errorMsg = (String) msg.obj;
                if (errorMsg != null) {
                    CommonUtils.showShortToast(errorMsg);
                }
                delayHandler.removeCallbacks(refreshTimeoutRunnable);
                refreshLayout.setRefreshing(false);
            }
            refreshDeviceList();
        }
    }

    /**
     * Handled exactly like a failed refresh.
     */
    protected void onRefreshError(Message msg) {
        onRefreshFailed(msg);
    }

    /**
     * Clears the loading dialog and login tip, stops the spinner and its timeout, then builds a
     * normalized MAC list from the manager's devices.
     */
    protected void onDeviceListLoaded(final Message msg) {
        clearLoadingDialog();
        setNologinTipVisible(false);

        if (refreshLayout == null) {
            return;
        }
        delayHandler.removeCallbacks(refreshTimeoutRunnable);
        refreshLayout.setRefreshing(false);
        List<BaseDevice> devices = DeviceManager2.getInstance()
                .getDevices();
        // 处理一次mac地址
        List<String> currentMacs = new ArrayList<>();
        String realMac = null;
        for (BaseDevice device : devices) {
            realMac = device.getMac();
            if (!TextUtils.isEmpty(realMac)) {
                // MACs starting with "MT-" are skipped. Others lose their colons and are
                // lowercased, so "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff".
                if (!realMac.startsWith("MT-")) {
                    realMac = realMac.replaceAll(":", "")
                            .toLowerCase();
                    currentMacs.add(realMac);
                }
            }
        }
    }
 
    /**
     * Rebuilds the adapter data and chooses between the empty layout and the list. emptyLayout is
     * null until initView has run, so calls made before that, such as the delayed one from
     * afterViewCreated, return early.
     */
    protected void refreshDeviceList() {
        if (emptyLayout == null) return;
        List<BaseDevice> data;

        if (deviceFilter == null) {
            data = DeviceManager2.getInstance()
                    .getDevices();
            // 未登录时清空列表
            if (!UserSession.isLoggedIn()) {

                data.clear();
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                // While the list is loading or refreshing, the list is shown even if it is empty,
                // so the empty layout does not flash before data arrives.
                if (AppContext.deviceListState == AppContext.stateLoading || AppContext.deviceListState == AppContext.stateRefreshing) {
                    emptyLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    if (data.isEmpty()) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // 进行一次设备筛选
            data = new ArrayList<>();
            List<BaseDevice> allDevices = DeviceManager2.getInstance().getDevices();
            if (visibleDeviceIds != null) {
                for (BaseDevice device : allDevices) {
                    if (visibleDeviceIds.contains(device.getId())) {
                        data.add(device);
                    }
                }
            }

            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (deviceAdapter != null) {
            deviceAdapter.setList(data);
        }
    }

    /**
     * Refreshes every row of the given category with the download code, with no device id
     * attached.
     */
    protected void onDeviceUpdated(final String category) {
        if (deviceAdapter != null) {
            // 找到category进行刷新
            deviceAdapter.updateItemByModel(category, ACTION_5, null);
        }

    }

    protected void onNewsLoaded(final Message msg) {
    }

    /**
     * Continues a delete after the users request started in showDeviceMenu. If the host is among
     * the users and is the only one, or the list has no host at all, deletion goes to
     * confirmDelete. A host with others, for example three users, leads to the host-transfer
     * dialog first. On failure msg.obj is the error text.
     */
    protected void onHostCheckResult(final Message msg,
                                     boolean success) {
        if (success) {
            if (msg.obj != null && this.pendingDevice != null && awaitingUnbind) {
                clearLoadingDialog();
                awaitingUnbind = false;
                List<User> users = (List<User>) msg.obj;
                if (DeviceHelper.containsHostUser(users)) {
                    if (users.size() == 1) {
                        confirmDelete(pendingDevice);
                    } else if (users.size() > 1) {
                        // 有多个用户，提示去转移主
                        showHostTransferDialog(pendingDevice, users);
                    }
                } else {
                    confirmDelete(pendingDevice);
                }
            }
        } else if (msg.obj != null && awaitingUnbind) {
            awaitingUnbind = false;
            clearLoadingDialog();

            String errorMsg = (String) msg.obj;
            CommonUtils.showShortToast(errorMsg);
        }
    }

    /**
     * Dismisses and forgets the tracked loading dialog; safe to call when none is open because of
     * the null check.
     */
    private void clearLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    protected void onNewsLoadFailed(final Message msg) {
    }

    /**
     * On success the string in msg.obj is passed to hideDevice with the current uid, the list is
     * redrawn, and the same string, if non-null, goes to DataCallback.unbindDevice. On failure
     * msg.obj is shown as a toast.
     */
    protected void onUnbindResult(final Message msg, boolean b) {
        if (b) {
            clearLoadingDialog();
            CommonUtils.showToastRes(activity, R.string.tip_unbind_device_success);
            // 删除数据库
            DBUtil.getInstance().hideDevice((String) msg.obj,
                    UserSession.currentUser.getUid());
            refreshDeviceList();
            String mac = (String) msg.obj;
            if (mac != null) {
                DataCallback.unbindDevice(mac);
            }

        } else {
            clearLoadingDialog();
            CommonUtils.showShortToast((String) msg.obj);
        }
    }

    /**
     * Refreshes one row's online indicator by device id.
     */
    protected void setOnlineStatus(String did) {
        if (deviceAdapter != null) {
            LogUtils.logError(TAG, "setOnlineStatus deviceId : " + did);
            deviceAdapter.updateItemByDid(did, ACTION_2);
        }
    }

    /**
     * msg.obj is the category whose download progressed; rows of that category get the download
     * code.
     */
    protected void onDownloadProgress(Message msg) {
        if (deviceAdapter != null) {
            String category = (String) msg.obj;
            deviceAdapter.updateItemByModel(category, ACTION_5,
                    null);
        }
    }

    /**
     * Starts the update only when the version info says it is forced; AppContext.appVersion must
     * be non-null here.
     */
    protected void onUpgradeRequired(Message msg) {
        // 强制更新
        if (AppContext.appVersion.getForce() == 1) {
            AppUpdateService.startUpdate(AppContext.context);
        }
    }

    /**
     * A successful connection triggers a device-list request; a failure clears the loading dialog
     * and shows any error text.
     */
    protected void onConnectResult(Message msg, boolean b) {
        if (b) {
            AccountDeviceRequests.loadDeviceList();
        } else {
            clearLoadingDialog();
            String errorMsg = (String) msg.obj;
            if (errorMsg != null) {
                CommonUtils.showShortToast(errorMsg);
            }
        }
    }

    /**
     * Opens the type-match page only while this fragment is resumed. SINGLE_TOP reuses that page
     * if it is already on top instead of stacking a copy.
     */
    protected void onDeviceTypeMatch(Message msg) {
        if (isResumed()) {
            String did = (String) msg.obj;
            if (did != null) {
                Intent i = AppPages.createIntent("app_device_type_match");
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("deviceId", did);
                startActivity(i);
            }
        }
    }

    /**
     * Refreshes icons for all rows once category data has been downloaded.
     */
    private void onCategoryDownloaded() {
        LogUtils.logInfo(TAG, "onCategoryDownloadSuccess");
        deviceAdapter.updateItemsIcon();
    }

    /**
     * Opens the add guide in rebind mode with the device id, model and operation type 5.
     */
    public void openAddGuide(BaseDevice device) {
        final Intent guideIntent = AppPages.createIntent("app_add_guide");
        guideIntent.putExtra("bindDevice",
                "rebind");
        guideIntent.putExtra("deviceId", device.getId());
        guideIntent.putExtra("deviceModel", device.getModelId());
        guideIntent.putExtra(
                "oper_type", 5);

        startActivity(guideIntent);
    }

    private void openShareDevice(String id) {
        Intent intent = AppPages.createIntent("app_share_device");
        intent.putExtra("deviceId", id);
        startActivity(intent);
    }

    /**
     * Asks once whether to run the foreground service and stores the answer under
     * foregroundServiceAskResult.
     */
    private void showForegroundServiceDialog() {
        final int UNKNOWN = -1;
        final int AGREE = 1;
        final int REJECT = 0;
        foregroundServiceDialog = DialogFactory.createDialog(activity, 1);
        foregroundServiceDialog.setTitle(R.string.notify_title);
        foregroundServiceDialog.setContent(getString(R.string.tip_foreground_service));
        foregroundServiceDialog.setConfirmButton(getString(R.string.confirm), new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                CacheManager.putAll(new String[]{"foregroundServiceAskResult"}, new Integer[]{AGREE});
                RalvitraSDK.getMessageManager().startForegroundService();
            }
        });
        // Runs on every dismissal, including after confirm. The answer is still UNKNOWN only if
        // the user closed without confirming, so that is stored as REJECT and the dialog is not
        // shown again. The field is cleared so a new dialog can be created later.
        foregroundServiceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (CacheManager.getInt("foregroundServiceAskResult", UNKNOWN) == UNKNOWN) {
                    CacheManager.putAll(new String[]{"foregroundServiceAskResult"}, new Integer[]{REJECT});
                }
                foregroundServiceDialog = null;
                if (unbindAfterDismiss) {
                    unbindAfterDismiss = false;
                    AppUpdateService.startUpdate(activity);
                }
            }
        });
        foregroundServiceDialog.show();
    }

    /**
     * Ignores null progress and devices the user does not have. Status 4 or 8 shows the failure
     * toast, and 7 shows the success toast and requests the device's version. Every status that
     * gets this far also refreshes the device's row with ACTION_3.
     */
    private void onFirmwareUpgradeProgress(final UpdateProgressMessage message) {
        if (message == null) {
            LogUtils.logWarn(TAG, "设备升级进度为空");
            return;
        }
        BaseDevice device = DeviceManager2.getInstance().findDevice(message.getFrom());
        if (device == null) {
            LogUtils.logWarn(TAG, "用户没有该设备，无法固件升级：did=" + message.getFrom());
            return;
        }
        switch (message.getStatus()) {
            case 4:
            case 8:
                CommonUtils.showShortToast(getString(R.string.module_upgrade_fail, device.getName()));
                break;
            case 7:
                // 刷新当前设备
                CommonUtils.showShortToast(getString(R.string.module_upgrade_success, device.getName()));
                AccountDeviceRequests.getDeviceVersion2(device.getId());
                break;
            default:
                break;
        }
        if (deviceAdapter != null) {
            LogUtils.logError(TAG, "setUpgradingPercent");
            deviceAdapter.updateItemByDid(device.getId(), ACTION_3);
        }
    }

    /**
     * Re-evaluates on every scroll whether the list is at its top, enabling pull-to-refresh only
     * there.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (!recyclerView.canScrollVertically(-1)) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);

            }
        }
    };


    /**
     * Shows a delete confirmation; the dialog is shown before its confirm button is set. The
     * network is checked when the user confirms, not when the dialog opens. A loading dialog then
     * covers the unbind request, and onUnbindResult dismisses it.
     */
    private void confirmDelete(final BaseDevice device) {
        confirmDialog = DialogFactory.createDialog(activity, 1);
        confirmDialog.setTitle(R.string.menu_del);

        confirmDialog.setContent(getString(R.string.tip_del, device.getName()));
        confirmDialog.show();
        confirmDialog.setConfirmButton(null, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                } else {
                    showLoading(activity.getString(R.string.operating));
                    AccountDeviceRequests.unbindDevice2(device);
                }
            }
        });
    }

    /**
     * Rename dialog of type 6, cast to MessageDialog for its edit field, limited to 40 characters
     * on a single line. A name that isDeviceAvailable reports as taken, other than the device's
     * current name, shows a toast and keeps the dialog open. Any other name, including the
     * unchanged one, is sent.
     */
    private void showEditNameDialog(final BaseDevice device) {
        confirmDialog = DialogFactory.createDialog(activity, 6);
        confirmDialog.setTitle(getString(R.string.menu_edit));

        confirmDialog.setContent(device.getName());
        ((CloudDialog.MessageDialog) confirmDialog).setMaxLength(40);
        ((CloudDialog.MessageDialog) confirmDialog).getEditText().setSingleLine(true);
        CommonUtils.addDecimalFilter(
                ((CloudDialog.MessageDialog) confirmDialog).getEditText(), 0);
        confirmDialog.show();
        confirmDialog.setConfirmButton(null, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                } else {
                    String newName = ((CloudDialog.MessageDialog) confirmDialog).getEditText().getText().toString();
                    // 进行之前判断重名
                    if (DeviceHelper.isDeviceAvailable(newName)
                            && !newName.equals(device.getName())) {
                        CommonUtils.showShortToastRes(R.string.same_name_tip);
                        confirmDialog.setDismissOnConfirm(false);
                    } else {
                        showLoading(activity.getString(R.string.operating));
                        AccountDeviceRequests.renameDevice(
                                device.getId(), newName);
                        confirmDialog.setDismissOnConfirm(true);
                    }
                }
            }
        });
    }

    /**
     * Creates and shows a new loading dialog and stores it as the tracked one.
     */
    private void showLoading(String title) {
        loadingDialog = DialogFactory.createLoadingDialog(activity);
        loadingDialog.setTitle(title);
        loadingDialog.show();
    }

    /**
     * Handles deleting as host when other users share the device. Confirming lists every user with
     * getHost() == 0, using "unknown" for an empty nickname. The arrays are sized users minus one,
     * so the list must contain exactly one host. Example: three users with one host give two
     * choices. The chosen index picks both name and uid, and a second confirm sends a HOST_UNBIND
     * request naming that uid.
     */
    private void showHostTransferDialog(final BaseDevice device, List<User> users) {
        final List<User> finalUsers = users;

        confirmDialog = DialogFactory.createDialog(activity, 1);
        confirmDialog.setTitle(R.string.menu_del);

        confirmDialog.setContent(getString(R.string.host_delete_warn));
        confirmDialog.show();
        confirmDialog.setConfirmButton(R.string.go_tranfer, new CloudDialog.ClickCallback() {
            @Override
            public void onAction() {
                final String[] names = new String[finalUsers.size() - 1];
                final String[] uids = new String[finalUsers.size() - 1];
                int i = 0;
                for (User user : finalUsers) {
                    if (user.getHost() == 0) {
                        names[i] = TextUtils.isEmpty(user.getNickname()) ? "unknown" : user.getNickname();
                        uids[i] = user.getUid();
                        i++;
                    }
                }
                final CloudDialog dialog = DialogFactory.createDialog(activity, 3);
                CommonUtils.setDialogSize(activity, dialog.getDialog());
                dialog.setTitle(R.string.title_transfer_host_to);
                dialog.setItems(names);
                dialog.show();
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> arg0, View arg1,
                            final int which, long arg3) {
                        dialog.dismiss();
                        final CloudDialog dialog2 = DialogFactory
                                .createDialog(activity, 1);
                        dialog2.setContent(getString(R.string.tip_tranfer_warn, names[which]));
                        dialog2.hideTitle();
                        dialog2.show();
                        dialog2.setConfirmButton(null, new CloudDialog.ClickCallback() {

                            @Override
                            public void onAction() {
                                if (!NetworkUtils
                                        .isNetworkAvailable(AppContext.context)) {
                                    CommonUtils
                                            .showShortToastRes(R.string.tip_network_unavailable);
                                } else {
                                    showLoading(activity.getString(R.string.operating));
                                    AccountDeviceRequests.unbindDeviceByRole(device.getId(), EnumData.UnbindType.HOST_UNBIND,
                                            uids[which]);
                                }

                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Menu for one device, and it sets pendingDeviceId so a remote removal can close it. Items
     * come from a string array, and categories whose name starts with "200" lose the last entry.
     * The tapped index selects: 0 share, 1 pin to top, 2 rename, 3 delete, 4 add guide. The menu
     * is dismissed after any choice.
     */
    private void showDeviceMenu(final BaseDevice device, final int position) {

        String[] mOperItems = getResources().getStringArray(R.array.home_device_oper_menu);

        deviceMenuDialog = DialogFactory
                .createDialog(activity, 3);
        pendingDeviceId = device.getId();
        deviceMenuDialog.setTitle(device.getName() + "");
        deviceMenuDialog.show();
        String categoryName = ProductCatalog.getInstance().getCategoryNameByCode(device.getModelId());
        if (!TextUtils.isEmpty(categoryName)) {
            // 品类以200开头时去掉最后一项菜单
            if (categoryName.startsWith("200")) {
                String[] mOperItemsSocket = new String[mOperItems.length - 1];
                System.arraycopy(mOperItems, 0, mOperItemsSocket, 0, mOperItems.length - 1);
                deviceMenuDialog.setItems(mOperItemsSocket);
            } else {
                deviceMenuDialog.setItems(mOperItems);
            }
        } else {
            deviceMenuDialog.setItems(mOperItems);
        }
        deviceMenuDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> arg0, View arg1,
                    int action, long arg3) {
                if (action == 0) {
                    openShareDevice(device.getId());
                } else if (action == 1) {
                    // 置顶操作
                    if (position == 0) {
                        CommonUtils.showShortToastRes(R.string.tip_already_in_top);
                    } else {
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                        } else {
                            ArrayList<BaseDevice> tempList = DeviceManager2.getInstance().getDevices();
                            // Maps the adapter row to its index in the manager's list before
                            // building the sort request. A loading dialog is shown only when
                            // moveItem returns a request object.
                            int fromIndex = tempList.indexOf(deviceAdapter.getData().get(position));
                            LogUtils.logError(TAG, "置顶设备的原位置：" + fromIndex);
                            JSONObject object = DeviceHelper.moveItem(fromIndex, fromIndex, tempList);
                            savedDeviceList = tempList;
                            savedPosition = position;
                            if (object != null) {
                                showLoading(activity.getString(R.string.operating));
                                AccountDeviceRequests.sortDevice2(object);
                            }
                        }
                    }
                } else if (action == 2) {
                    // 重命名操作
                    showEditNameDialog(device);
                } else if (action == 3) {
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    } else {
                        // 删除操作
                        if (device.isPidUnknown()) {
                            confirmDelete(device);
                        } else {
                            showLoading(activity.getString(R.string.operating));
                            pendingDevice = device;
                            awaitingUnbind = true;
                            AccountDeviceRequests.getDeviceUsers2(device.getId());
                        }


                    }
                } else if (action == 4) {
                    openAddGuide(device);
                }

                deviceMenuDialog.dismiss();

            }
        });
    }
}
