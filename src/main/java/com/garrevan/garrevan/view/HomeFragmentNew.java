/*
 * Drives the home screen: a RecyclerView of the user's devices under a header that carries
 * weather, air quality, login and connection banners, plus add-device and smart-scene entries.
 * Broadcast messages reach handleMsg, which acts only while the fragment is attached. It routes
 * each code to a handler that toggles banners, changes the title, rebinds one adapter row through
 * a payload number, or rebuilds the whole list through refreshDeviceList. Taps on a device open
 * its page once its resources are ready; long presses and the more icon open a menu whose actions
 * send AccountDeviceRequests calls behind a loading dialog that the matching result message
 * dismisses. Weather is shown from cache first and refetched on a background thread after a
 * location result when the cache is stale or the district changed. Pull-to-refresh is stopped by
 * result messages or by a five-second timeout posted on delayHandler.
 */
package com.garrevan.garrevan.view;

import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;
import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.LocationService;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.CloudDialog.ClickCallback;
import com.garrevan.base.core.CloudDialog.MessageDialog;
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
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.Card4GInfo;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.custom.RoundImageView;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.helper.DeviceResourceLoader;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.ble.DesignChecker;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.helper.WeatherApi;
import com.garrevan.garrevan.service.AppUpdateService;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.adapter.HomeDeviceListAdapter;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.manager.message.channel.UpdateProgressMessage;
import com.ixritec.ralvitra.util.EnumData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home fragment showing the device list in a RecyclerView with a weather header.
 */
public class HomeFragmentNew extends BaseHomeFragment
        implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = HomeFragmentNew.class.getSimpleName();
    private static final String KEY_UPGRADE = "upgrade";
    private static final String KEY_DOWNLOAD = "download";
    private static final String KEY_EDIT_NAME = "edit_name";
    /**
     * Positions in the long-press menu; the switch in showDeviceMenu handles the same indexes 0 to
     * 4 as literal cases.
     */
    private static final int MENU_SHARE = 0;
    private static final int MENU_TOP = 1;
    private static final int MENU_EDIT = 2;
    private static final int MENU_DELETE = 3;
    private static final int MENU_REBIND = 4;
    /**
     * Payload numbers handed to the adapter so only part of a row is rebound: this fragment passes
     * 1 after a rename, 2 for online changes, 3 for upgrade progress, 4 for faults, 5 for model or
     * resource refreshes and 6 for 4G card data.
     */
    public static final int PAYLOAD_ALL = 0;
    public static final int PAYLOAD_NAME = 1;
    public static final int PAYLOAD_ONLINE = 2;
    public static final int PAYLOAD_UPGRADE = 3;
    public static final int PAYLOAD_FAULT = 4;
    public static final int PAYLOAD_RESOURCE = 5;
    public static final int PAYLOAD_CARD = 6;

    // Device list
    private RecyclerView recyclerView;
    /**
     * Created only when null in initView, so it outlives a recreated view; the header and optional
     * footer are attached once, at that first creation.
     */
    private HomeDeviceListAdapter deviceAdapter;

    // Header views
    protected View headerView;
    /**
     * Top part of headerView; its measured height becomes headerHeight, the scroll distance over
     * which the top bar fades from clear to white.
     */
    protected View headerTopLayout;
    protected ImageButton groupButton;
    protected TextView titleView;
    protected ImageButton addButton;
    protected View addDeviceLayout;           // R.id.add_device_layout (add device card)
    protected View addDeviceButton;           // R.id.add_device_btn (button in header)
    protected View smartSceneLayout;          // R.id.smart_scence_layout (smart scene card)

    // Home info layout, added as footer when supportsHomeInfo() is true
    protected View homeInfoView;

    // Header style tracking
    protected int headerHeight;
    /**
     * Status-bar height plus 48dp, measured once in initData; updateStatusBarStyle fades the bar
     * over headerHeight minus this value.
     */
    protected int toolbarHeight;
    /**
     * Weather header views, filled from the cached weather JSON first and from a fresh fetch
     * later.
     */
    private TextView locationText;
    private TextView tempText;
    private TextView weatherText;
    private TextView airCountText;
    private TextView airLevelText;
    /**
     * Made visible only once showAirQuality receives a non-null AQI object.
     */
    private View airLevelLabel;

    // Top bar
    protected View topBar;

    // Login/connection status views
    private RelativeLayout nologinTipLayout;
    /**
     * Clicking this text opens the login page; clicking the close icon below only hides the tip.
     */
    private TextView nologinText;
    private ImageView nologinCloseButton;
    /**
     * Shown only by setOfflineMode(true); setOfflineMode(false) hides it again.
     */
    protected View netErrorText;
    /**
     * Shown only through setNotConnectVisible, which requires network, serverDisconnected and a
     * stored password.
     */
    protected View notConnectText;

    // Other UI
    protected SwipeRefreshLayout refreshLayout;
    protected View placeholderView;
    /**
     * Opens the BLE search page with bleSearchType 2.
     */
    protected View bleControlButton;
    protected View emptyStateView;

    /**
     * Set true in onCreate and cleared after checkAppUpdate completes a comparison, so the version
     * is compared at most once per creation of this fragment.
     */
    private boolean needCheckUpdate = false;
    private int viewMode = 1;
    /**
     * Any animator in this map that is still running is cancelled in onDestroy.
     */
    private Map<RelativeLayout, AnimatorSet> itemAnimators = new HashMap();

    // State flags
    protected boolean attached = false;
    /**
     * Gates the 4G card query sent after the device list loads; subclasses may turn it off.
     */
    protected boolean autoReportDevices = true;
    /**
     * Set by onDisconnect; setNotConnectVisible shows its banner only while this is true.
     */
    private boolean serverDisconnected = false;
    private boolean newsRequested = false;
    /**
     * Set when an app update is found while the foreground-service prompt is open; that prompt's
     * dismiss listener then starts the update and clears the flag.
     */
    private boolean upgradePending = false;
    /**
     * True only between the delete menu's user query and its answer, so onDeviceCheckResult
     * ignores replies that no delete request is waiting for.
     */
    private boolean awaitingDeviceResult = false;
    protected View spacerView;
    private boolean sortMode = false;

    // Foreground service prompt; an app update found meanwhile waits until it is dismissed
    private CloudDialog upgradeDialog;
    /**
     * Group currently shown; null means every device with the add-device card and smart-scene card
     * rules applied.
     */
    protected DeviceGroup deviceFilter;
    /**
     * Member ids of deviceFilter, copied from the group in updateDeviceInfo and tested per device
     * in refreshDeviceList.
     */
    private HashSet<String> filterDeviceIds;
    /**
     * Shared by the rename, delete and host-transfer dialogs, so opening one replaces the
     * reference to the previous one; onDeviceUnbound dismisses whichever is showing.
     */
    private CloudDialog actionDialog;
    /**
     * The long-press menu; onDeviceUnbound dismisses it when its device is removed remotely.
     */
    private CloudDialog operationDialog;
    /**
     * Only one reference is kept; dismissLoading closes it and resets it to null, so repeated
     * dismiss calls are harmless.
     */
    private CloudDialog loadingDialog;
    private ArrayList<BaseDevice> pendingDeviceList;
    private int movePosition;
    /**
     * District from the last usable location result; fetchWeather stores it in the cache as
     * weather_loc next to the fetched weather.
     */
    private String currentDistrict;
    private LocationService locationHelper;
    private BDAbstractLocationListener locationListener;
    /**
     * Device whose deletion waits for the list of its users; read in onDeviceCheckResult.
     */
    private BaseDevice pendingDevice;
    /**
     * Created with the fragment and used for the version check and the refresh timeout, so both
     * runnables can be removed by reference.
     */
    private Handler delayHandler = new Handler();
    /**
     * Id of the device whose menu was last opened; compared in onDeviceUnbound to close that
     * device's dialogs.
     */
    private String selectedDeviceId;
    private TextView[] itemTextViews = new TextView[5];
    private RelativeLayout[] itemLayouts = new RelativeLayout[5];
    private RoundImageView[] avatarViews = new RoundImageView[5];
    /**
     * Last title text received through onFaultChanged or onStatusChanged; several connection-state
     * handlers restore it, falling back to the title_yuulink resource when it is null.
     */
    private String savedTitle;

    /**
     * Posted five seconds after afterViewCreated: if the app version is already known it compares
     * at once, otherwise it only requests the version, and the comparison runs when handleMsg gets
     * message 9000 and calls checkAppUpdate.
     */
    private Runnable checkVersionTask = new Runnable() {
        @Override
        public void run() {
            // Without a network this run does nothing and does not repost itself.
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
     * Id of a tapped device whose resources were not ready; onDeviceReady passes it to the adapter
     * once and then clears it.
     */
    private String pendingDeviceId = null;

    /**
     * Pull-to-refresh is enabled only when the list cannot scroll further up, so a downward pull
     * in mid-list scrolls instead of refreshing; every scroll also recolours the top bar.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (!recyclerView.canScrollVertically(-1)) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
            updateStatusBarStyle(recyclerView);
        }
    };
    /**
     * Milliseconds before refreshTimeoutTask stops a spinner that no result message has stopped.
     */
    private int refreshTimeoutMs = 5000;
    /**
     * Each path that stops the spinner removes this task first, so a stale timeout cannot fire
     * during a later refresh.
     */
    private Runnable refreshTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    @Override
    protected void initImmersionBar() {
        // Starts with a light status-bar font over the header; updateStatusBarStyle switches to a
        // dark font once the bar turns mostly white.
        this.immersionBar = ImmersionBar.with(this);
        this.immersionBar.statusBarDarkFont(false).keyboardEnable(true, 16 | 32 | 3)
                .navigationBarWithKitkatEnable(false).init();
    }

    /**
     * Message 2008 is handled exactly like a refresh failure.
     */
    protected void onRequestFailed(Message msg) {
        onRefreshFailed(msg);
    }

    /**
     * Subclass hook; when it returns false the smart-scene card is hidden in both
     * updateHeaderVisibility and refreshDeviceList.
     */
    protected boolean isSmartSceneVisible() {
        return true;
    }

    /**
     * Subclass hook read only when the adapter is first created in initView, so changing its
     * answer later does not add or remove the footer.
     */
    protected boolean supportsHomeInfo() {
        return false;
    }

    /**
     * Rebuilds the list, which is emptied when nobody is logged in, sets the network banner, opens
     * the login page and drops every BLE connection.
     */
    protected void onLogout(Message msg) {
        refreshDeviceList();
        if (NetworkUtils.isNetworkAvailable(AppContext.context)) {
            setOfflineMode(false);
        } else {
            setOfflineMode(true);
        }
        // An implicit intent with the configured app-name category, so it only resolves to
        // activities that declare that category.
        Intent intent = new Intent("app_login");
        intent.addCategory(AppConfig.defaultAppName);
        startActivity(intent);
        BleManager.getInstance().disconnectAll();
    }

    /**
     * setOfflineMode(false) may show the login tip when no password is stored, but the last call
     * hides it again, so this state always ends with no banners shown.
     */
    protected void onOfflineState(Message msg) {
        setOfflineMode(false);
        setNotConnectVisible(false);
        if (this.savedTitle != null) {
            this.titleView.setText(this.savedTitle);
        } else {
            this.titleView.setText(R.string.title_yuulink);
        }
        setLoginTipVisible(false);
    }

    /**
     * With auto-login on, the stored password is cleared, all SDK connections are dropped and
     * message 1021 is broadcast, which handleMsg routes to onLogout; otherwise only the
     * not-connected banner is offered, subject to setNotConnectVisible's checks.
     */
    protected void onDisconnect(Message msg) {
        serverDisconnected = true;
        if (AppContext.autoLogin) {
            UserSession.setPassword("");
            RalvitraSDK.getMessageManager().disconnectAllConnections();
            BroadcastHandler.sendMsg(1021);
            return;
        }
        setNotConnectVisible(true);
    }

    /**
     * Weather and location are started only when fine location permission is already granted; the
     * device list is requested only when the server connection is up.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (PermissionUtil.hasPermission((Context) activity, "android.permission.ACCESS_FINE_LOCATION")) {
            refreshWeatherAndLocation();
        }
        // The firstGetLatestNews cache flag counts as true when it was never stored.
        if (CacheManager.getBoolean("firstGetLatestNews", true)
                && NetworkUtils.isNetworkAvailable(activity) && !newsRequested) {
            AccountDeviceRequests.getLatestNews(String.valueOf(AppConfig.appCodeName), 5);
        }
        if (RalvitraSDK.getMessageManager().isServerConnected()) {
            AccountDeviceRequests.loadDeviceList();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // attached gates handleMsg, onRefresh, showWeather and showAirQuality, so messages that
        // arrive after onDetach are dropped.
        attached = true;
    }

    @Override
    public void onClick(View view) {
        // Header buttons and the header card views all share this listener and are told apart by
        // view id.
        int id = view.getId();
        if (id == R.id.btn_group) {
            ((MainActivity) activity).openGroupDrawer();
        } else if (id == R.id.visual_layout) {
            startActivity(AppPages.createIntent("app_virtual"));
        } else if (id == R.id.nologin_close_imgvw) {
            setLoginTipVisible(false);
        } else if (id == R.id.nologin_txt) {
            startActivity(AppPages.createIntent("app_login"));
        } else if (id == R.id.btn_add || id == R.id.add_device_btn) {
            if (UserSession.isLoggedIn()) {
                startActivity(AppPages.createIntent("app_category_list2"));
            } else {
                startActivity(AppPages.createIntent("app_login"));
            }
        } else if (id == R.id.smart_scence_layout) {
            if (UserSession.isLoggedIn()) {
                startActivity(AppPages.createIntent("app_smart_scene_list_new"));
            } else {
                startActivity(AppPages.createIntent("app_login"));
            }
        } else if (id == R.id.btn_ble_control) {
            Intent intent = AppPages.createIntent("app_ble_search_activity");
            intent.putExtra("bleSearchType", 2);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already true during any setup the base class
        // runs there.
        needCheckUpdate = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Running item animators and the pending version check are stopped so neither acts on a
        // destroyed fragment.
        for (Map.Entry<RelativeLayout, AnimatorSet> entry : this.itemAnimators.entrySet()) {
            AnimatorSet animator = (AnimatorSet) entry.getValue();
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
        }
        delayHandler.removeCallbacks(checkVersionTask);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    public void onRefresh() {
        // Pulls that reach a detached fragment are ignored.
        if (!attached) {
            return;
        }
        // Without a network the spinner stops at once and the timeout is removed, so nothing later
        // touches it.
        if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
            delayHandler.removeCallbacks(refreshTimeoutTask);
            refreshLayout.setRefreshing(false);
            return;
        }
        // Device list, weather and news are requested in turn; the old timeout is removed before a
        // new one is posted, so repeated pulls leave only one pending timeout of refreshTimeoutMs.
        if (RalvitraSDK.getMessageManager().isServerConnected()) {
            AccountDeviceRequests.loadDeviceList();
        }
        refreshWeatherAndLocation();
        AccountDeviceRequests.getLatestNews(String.valueOf(AppConfig.appCodeName), 5);
        delayHandler.removeCallbacks(refreshTimeoutTask);
        delayHandler.postDelayed(refreshTimeoutTask, (long) refreshTimeoutMs);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Publishes the host activity through ViewGlobal.context while this screen is in front.
        ViewGlobal.context = activity;
        // The scroll position may have changed while paused, so the pull-to-refresh enable state
        // is recomputed.
        if (!recyclerView.canScrollVertically(-1)) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // A spinner left running from before is stopped when the fragment becomes visible again,
        // together with its timeout.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            delayHandler.removeCallbacks(refreshTimeoutTask);
            refreshLayout.setRefreshing(false);
        }
        if (immersionBar != null) {
            immersionBar.keyboardEnable(true, 16 | 32 | 3).init();
        }
    }

    protected void onDeviceTypeMatch(Message msg) {
        // Opens the type-match page only while resumed; msg.obj must be the device id as a String,
        // and a null id opens nothing.
        if (isResumed()) {
            String id = (String) msg.obj;
            if (id != null) {
                Intent intent = AppPages.createIntent("app_device_type_match");
                intent.setFlags(536870912);
                intent.putExtra("deviceId", id);
                startActivity(intent);
            }
        }
    }

    protected void onTitleRefresh(Message msg) {
        // Same title rule as the other state handlers: savedTitle when set, otherwise the
        // title_yuulink resource.
        if (this.savedTitle != null) {
            this.titleView.setText(this.savedTitle);
        } else {
            this.titleView.setText(R.string.title_yuulink);
        }
    }

    protected void onRefreshStopped(Message msg) {
        // Stops a running spinner and its timeout, then rebuilds the list from the device manager.
        if (refreshLayout != null) {
            delayHandler.removeCallbacks(refreshTimeoutTask);
            refreshLayout.setRefreshing(false);
        }
        refreshDeviceList();
    }

    protected void onLoggingIn(Message msg) {
        // While logging in the title shows the logging-in text and every banner is hidden.
        titleView.setText(CommonUtils.getString3(R.string.tip_title_logining));
        setOfflineMode(false);
        setNotConnectVisible(false);
        setLoginTipVisible(false);
    }

    protected void onConnectionLost(Message msg) {
        // Stops the spinner, shows the network-error banner, restores the title and rebuilds the
        // list; messages 9010 and 10002 both land here.
        delayHandler.removeCallbacks(refreshTimeoutTask);
        refreshLayout.setRefreshing(false);
        setOfflineMode(true);
        if (this.savedTitle != null) {
            this.titleView.setText(this.savedTitle);
        } else {
            this.titleView.setText(R.string.title_yuulink);
        }
        refreshDeviceList();
    }

    /**
     * Empty hook for subclasses; message 9045 calls it with msg.obj cast to a String.
     */
    protected void onDeviceListReady(String deviceId) {
    }

    protected void onDeviceUnbound(Message msg) {
        Msg message;
        // msg.obj must be a String that MsgParser can read; anything else is ignored.
        if ((msg.obj instanceof String)
                && (message = MsgParser.parseMsg((String) msg.obj)) != null) {
            String officialId = message.getOfficialId();
            // Only the official ids unbind and reset act: the BLE link is dropped if the device is
            // known, the device is removed from DeviceManager2 and the list is rebuilt.
            if ("unbind".equals(officialId)
                    || "reset".equals(officialId)) {
                LogUtils.logError(TAG, "device has been deleted by host, request device list again");
                BaseDevice device = DeviceManager2.getInstance().findDevice(message.getDeviceId());
                if (device != null) {
                    BleManager.getInstance().disconnect(device);
                }
                DeviceManager2.getInstance().removeDevice(message.getDeviceId());
                refreshDeviceList();
                // When the removed device is the one whose menu was opened, its menu and action
                // dialog are closed; selectedDeviceId is cleared whenever it was set, even when
                // another device was removed.
                if (selectedDeviceId != null) {
                    if (selectedDeviceId.equals(message.getDeviceId())) {
                        if (operationDialog != null && operationDialog.isShowing()) {
                            operationDialog.dismiss();
                        }
                        if (actionDialog != null && actionDialog.isShowing()) {
                            actionDialog.dismiss();
                        }
                    }
                    selectedDeviceId = null;
                }
            }
        }
    }

    /**
     * Unlike onConnectionLost, the title is always reset to the title_yuulink resource here, not
     * to savedTitle.
     */
    protected void onConnectionFailed(Message msg) {
        if (NetworkUtils.isNetworkAvailable(AppContext.context)) {
            setOfflineMode(false);
        } else {
            setOfflineMode(true);
        }
        titleView.setText(R.string.title_yuulink);
        refreshDeviceList();
        BleManager.getInstance().disconnectAll();
    }

    /**
     * Rebinds the model-level payload 5 with no pending device id.
     */
    protected void resetDeviceState(String deviceId) {
        if (deviceAdapter != null) {
            deviceAdapter.updateItemByModel(deviceId, Integer.valueOf(5), null);
        }
    }

    /**
     * Messages 2005 and 2006 both end here and rebind the online payload 2 for that device id.
     */
    protected void setDeviceOnline(String deviceId) {
        if (deviceAdapter != null) {
            LogUtils.logError(TAG, "setOnlineStatus deviceId : " + deviceId);
            deviceAdapter.updateItemByDid(deviceId, Integer.valueOf(2));
        }
    }

    /**
     * Empty hook for subclasses; message 10034 calls it.
     */
    protected void onNewsLoaded(Message msg) {
    }

    /**
     * Passes pendingDeviceId along with the model refresh so the adapter can act on the device
     * tapped while its resources were not ready; the id is used once and cleared.
     */
    protected void onDeviceReady(String deviceId) {
        if (deviceAdapter != null) {
            deviceAdapter.updateItemByModel(deviceId, Integer.valueOf(5), pendingDeviceId);
            pendingDeviceId = null;
        }
    }

    /**
     * msg.obj must be the device id as a String; the row is rebound with the fault payload 4.
     */
    protected void onDeviceFault(Message msg) {
        if (deviceAdapter != null) {
            String did = (String) msg.obj;
            LogUtils.logError(TAG, "onFault deviceId : " + did);
            deviceAdapter.updateItemByDid(did, Integer.valueOf(4));
        }
    }

    /**
     * The error text is toasted only when a pull-to-refresh is running, so failures of background
     * loads stay silent; the list is rebuilt whenever refreshLayout exists.
     */
    protected void onRefreshFailed(Message msg) {
        dismissLoading();
        if (refreshLayout != null) {
            if (refreshLayout.isRefreshing()) {
                String message = (String) msg.obj;
                if (message != null) {
                    CommonUtils.showShortToast(message);
                }
                delayHandler.removeCallbacks(refreshTimeoutTask);
                refreshLayout.setRefreshing(false);
            }
            refreshDeviceList();
        }
    }

    /**
     * Clears the loading dialog and spinner but does not rebuild the adapter list itself; it only
     * starts the 4G card query for the loaded devices.
     */
    protected void onDeviceListLoaded(Message msg) {
        dismissLoading();
        setLoginTipVisible(false);
        if (refreshLayout == null) {
            return;
        }
        delayHandler.removeCallbacks(refreshTimeoutTask);
        refreshLayout.setRefreshing(false);
        List<BaseDevice> devices = DeviceManager2.getInstance().getDevices();
        List<String> macList = new ArrayList();
        for (BaseDevice device : devices) {
            String mac = device.getMac();
            // Empty MACs and those starting with MT- are skipped; the rest lose their colons and
            // are lower-cased, so AA:BB:CC:00:11:22 is sent as aabbcc001122.
            if (!TextUtils.isEmpty(mac) && !mac.startsWith("MT-")) {
                macList.add(mac.replaceAll(":", "").toLowerCase());
            }
        }
        if (autoReportDevices && !macList.isEmpty()) {
            AccountDeviceRequests.getCard4GInfo(macList);
        }
    }

    /**
     * Null unless supportsHomeInfo returned true when the adapter was first created.
     */
    protected View getHomeInfoView() {
        return homeInfoView;
    }

    protected void onRefreshList(Message msg) {
        refreshDeviceList();
    }

    /**
     * Acts only when a delete is waiting; msg.obj must be a List of User on success and an error
     * String on failure.
     */
    protected void onDeviceCheckResult(Message msg, boolean hasDevice) {
        if (hasDevice) {
            if (msg.obj != null && pendingDevice != null && awaitingDeviceResult) {
                dismissLoading();
                awaitingDeviceResult = false;
                List<User> users = (List) msg.obj;
                // If the host is among the users, one user means the host alone and the delete is
                // confirmed directly, while more users, such as host plus two members, open the
                // host-transfer dialog; without a host user the delete is confirmed directly.
                if (DeviceHelper.containsHostUser(users)) {
                    if (users.size() == 1) {
                        confirmDelete(pendingDevice);
                    } else if (users.size() > 1) {
                        showTransferHostDialog(pendingDevice, users);
                    }
                } else {
                    confirmDelete(pendingDevice);
                }
            }
        } else if (msg.obj != null && awaitingDeviceResult) {
            awaitingDeviceResult = false;
            dismissLoading();
            CommonUtils.showShortToast((String) msg.obj);
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Message 1011 is handled exactly like a disconnect.
     */
    protected void onDisconnectAction(Message msg) {
        onDisconnect(msg);
    }

    /**
     * On success msg.obj is the device id: the device is hidden in the local database for the
     * current user before the list is rebuilt; on failure msg.obj is the error text.
     */
    protected void onUnbindResult(Message msg, boolean success) {
        if (success) {
            dismissLoading();
            CommonUtils.showToastRes(activity, R.string.tip_unbind_device_success);
            DBUtil.getInstance().hideDevice((String) msg.obj, UserSession.currentUser.getUid());
            refreshDeviceList();
        } else {
            dismissLoading();
            CommonUtils.showShortToast((String) msg.obj);
        }
    }

    private void checkAppUpdate() {
        // Does nothing until the version is known; because needCheckUpdate stays true in that
        // case, a later 9000 message can still run the comparison.
        if (AppContext.appVersion != null && needCheckUpdate) {
            int currentVersion = CommonUtils.getVersionCode(activity);
            int latestVersion = AppContext.appVersion.getVersionCode();
            LogUtils.logError(TAG, "APP最新版本码：" + latestVersion
                    + "\t当前版本码：" + currentVersion);
            // For example latest 42 against current 40 marks a new version; if the
            // foreground-service prompt is open the update waits in upgradePending until that
            // prompt is dismissed, otherwise it starts now.
            if (latestVersion > currentVersion) {
                AppContext.appVersion.setFindNewVersion(true);
                if (upgradeDialog != null && upgradeDialog.isShowing()) {
                    upgradePending = true;
                } else {
                    upgradePending = false;
                    AppUpdateService.startUpdate(activity);
                }
            } else {
                AppContext.appVersion.setFindNewVersion(false);
            }
            needCheckUpdate = false;
        }
    }

    /**
     * Message 2017; the adapter redraws every device icon.
     */
    private void onCategoryDownloaded() {
        LogUtils.logInfo(TAG, "onCategoryDownloadSuccess");
        deviceAdapter.updateItemsIcon();
    }

    /**
     * Requires AppContext.appVersion to be set; the update starts only when its force value is
     * exactly 1, using the application context rather than the activity.
     */
    protected void onForceUpdate(Message msg) {
        if (AppContext.appVersion.getForce() == 1) {
            AppUpdateService.startUpdate(AppContext.context);
        }
    }

    /**
     * Message 1012 is also handled exactly like a disconnect.
     */
    protected void onDeviceCheckResultUnused(Message msg) {
        onDisconnect(msg);
    }

    /**
     * Empty hook for subclasses; message 3014 calls it.
     */
    protected void onDeviceRemoved(Message msg) {
    }

    /**
     * Messages 2030 and 2098 both rebind payload 5 for the id in msg.obj.
     */
    protected void onDeviceRefresh(Message msg) {
        if (deviceAdapter != null) {
            deviceAdapter.updateItemByModel((String) msg.obj, Integer.valueOf(5), null);
        }
    }

    /**
     * On success msg.obj is the edited device and its row is rebound with the name payload 1; on
     * failure msg.obj is an optional error text.
     */
    protected void onDeviceEditResult(Message msg, boolean success) {
        if (success) {
            BaseDevice device = (BaseDevice) msg.obj;
            dismissLoading();
            if (deviceAdapter != null && device != null) {
                deviceAdapter.updateItemByDid(device.getId(), Integer.valueOf(1));
            }
            CommonUtils.showToastRes(activity, R.string.tip_device_edit_success);
        } else {
            dismissLoading();
            String message = (String) msg.obj;
            if (message != null) {
                CommonUtils.showShortToast(message);
            }
        }
    }

    /**
     * On success the list is requested again and the loading dialog stays open; onDeviceListLoaded
     * is where it is dismissed.
     */
    protected void onOperationResult(Message msg, boolean success) {
        if (success) {
            AccountDeviceRequests.loadDeviceList();
        } else {
            dismissLoading();
            String message = (String) msg.obj;
            if (message != null) {
                CommonUtils.showShortToast(message);
            }
        }
    }

    /**
     * Empty hook for subclasses; message 10035 calls it.
     */
    protected void onNewsLoadFailed(Message msg) {
    }

    private void onUpgradeProgress(UpdateProgressMessage progressMsg) {
        if (progressMsg == null) {
            LogUtils.logWarn(TAG, "设备升级进度为空");
        } else {
            // Progress for devices the user does not own is only logged.
            BaseDevice device = DeviceManager2.getInstance().findDevice(progressMsg.getFrom());
            if (device == null) {
                LogUtils.logWarn(TAG, "用户没有该设备，无法固件升级：did=" + progressMsg.getFrom());
            } else {
                int status = progressMsg.getStatus();
                // Statuses 4 and 8 toast the failure string and 7 toasts the success string and
                // asks for the device's new version; every status for a known device rebinds the
                // upgrade payload 3.
                if (status == 4 || status == 8) {
                    CommonUtils.showShortToast(getString(R.string.module_upgrade_fail, device.getName()));
                } else if (status == 7) {
                    CommonUtils.showShortToast(getString(R.string.module_upgrade_success, device.getName()));
                    AccountDeviceRequests.getDeviceVersion2(device.getId());
                }
                if (deviceAdapter != null) {
                    LogUtils.logError(TAG, "setUpgradingPercent");
                    deviceAdapter.updateItemByDid(device.getId(), Integer.valueOf(3));
                }
            }
        }
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // Inflated with no parent, so the root's layout params from the XML apply only once the
        // base class attaches the view.
        return inflater.inflate(R.layout.fragment_home_new, null);
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void initView(View root) {
        LogUtils.logInfo(TAG, "findViewById");
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.device_refresh);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        groupButton = (ImageButton) root.findViewById(R.id.btn_group);
        titleView = (TextView) root.findViewById(R.id.title);
        // savedTitle may already be set by onStatusChanged before the view exists; a null value
        // leaves the title empty.
        titleView.setText(savedTitle);
        addButton = (ImageButton) root.findViewById(R.id.btn_add);
        bleControlButton = (ImageButton) root.findViewById(R.id.btn_ble_control);
        topBar = root.findViewById(R.id.top);

        // Set up RecyclerView
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
            // Returning true lets payload updates rebind the same view holder in place instead of
            // animating a replacement copy.
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
                return true;
            }
        };
        recyclerView.setItemAnimator(itemAnimator);

        // On the first call the custom animator set above is replaced with null further down, so
        // item changes are not animated; later calls, with the adapter already present, keep the
        // custom animator.
        if (deviceAdapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            // Vertical list; rows come later from refreshDeviceList through setList.
            layoutManager.setOrientation(1);
            recyclerView.setLayoutManager(layoutManager);
            deviceAdapter = new HomeDeviceListAdapter(null);

            // Inflate weather layout as header
            headerView = LayoutInflater.from(activity)
                    .inflate(R.layout.layout_weather_sport_new, recyclerView, false);
            addDeviceLayout = headerView.findViewById(R.id.add_device_layout);
            addDeviceButton = headerView.findViewById(R.id.add_device_btn);
            headerTopLayout = headerView.findViewById(R.id.header_top_layout);
            smartSceneLayout = headerView.findViewById(R.id.smart_scence_layout);
            deviceAdapter.addHeaderView(headerView);

            // The footer is added after the header, so it follows the device rows.
            if (supportsHomeInfo()) {
                homeInfoView = LayoutInflater.from(activity)
                        .inflate(R.layout.layout_home_info, recyclerView, false);
                deviceAdapter.addFooterView(homeInfoView);
            }

            recyclerView.setHasFixedSize(true);
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(deviceAdapter);
            recyclerView.setItemViewCacheSize(6);
        }

        // Wire up header status views
        netErrorText = headerView.findViewById(R.id.net_error_txt);
        notConnectText = headerView.findViewById(R.id.tv_not_connect_server);
        nologinTipLayout = (RelativeLayout) headerView.findViewById(R.id.nologin_tip_layout);
        nologinText = (TextView) headerView.findViewById(R.id.nologin_txt);
        nologinCloseButton = (ImageView) headerView.findViewById(R.id.nologin_close_imgvw);
        locationText = (TextView) headerView.findViewById(R.id.txt_location);
        tempText = (TextView) headerView.findViewById(R.id.txt_temp);
        weatherText = (TextView) headerView.findViewById(R.id.txt_weather);
        airCountText = (TextView) headerView.findViewById(R.id.txt_air_count);
        airLevelText = (TextView) headerView.findViewById(R.id.txt_air_level);
        airLevelLabel = headerView.findViewById(R.id.label_air_level);
    }

    protected boolean isSwipeEnabled() {
        return true;
    }

    /**
     * A null filter also clears the member ids; with forceRefresh false the new filter only takes
     * effect on the next refreshDeviceList.
     */
    @Override
    protected void updateDeviceInfo(DeviceGroup filter, boolean forceRefresh) {
        deviceFilter = filter;
        if (filter != null) {
            filterDeviceIds = filter.getMembers();
        } else if (filterDeviceIds != null) {
            filterDeviceIds = null;
        }
        if (forceRefresh) {
            refreshDeviceList();
        }
    }

    @Override
    protected void initData() {
        // Needs initView to have run, since every view and the adapter used here are set there.
        titleView.setOnClickListener(this);
        addButton.setOnClickListener(this);
        bleControlButton.setOnClickListener(this);
        groupButton.setOnClickListener(this);
        nologinCloseButton.setOnClickListener(this);
        nologinText.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.theme_color_blue);

        // Measure header heights for scroll-based status bar adjustment
        headerView.getViewTreeObserver()
            .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so heights are measured once, after the first
                    // layout; until then headerHeight and toolbarHeight are 0.
                    headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    headerHeight = headerTopLayout.getHeight();
                    toolbarHeight = ListViewHelper.getStatusBarHeight(activity) + CommonUtils.dpToPx(activity, 48);
                }
            });

        smartSceneLayout.setOnClickListener(this);
        addDeviceButton.setOnClickListener(this);

        // Device card click handler
        deviceAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // Checks run in order and the first one that fails ends the tap: expired card, OTA
                // available, unknown device type, resources loading, resources not prepared
                // locally, zip not downloaded; only then is a device page opened.
                BaseDevice device = (BaseDevice) adapter.getItem(position);
                if (device != null) {
                    if (device.isCardExpired()) {
                        return;
                    }
                    if (device.isOtaAvailable()) {
                        LogUtils.logInfo(HomeFragmentNew.TAG, "固件升级中");
                        return;
                    }
                    final DeviceType type = DeviceTypeManager.getInstance().getDeviceType(device.getModelId());
                    // With no device type known, a download is started only when the type manager
                    // reports the device's resources as absent.
                    if (type == null) {
                        LogUtils.logInfo(HomeFragmentNew.TAG, "type 为空 添加");
                        if (DeviceTypeManager.getInstance().isResourceMissing(device)) {
                            DeviceResourceLoader.downloadDeviceZip(
                                    DeviceTypeManager.getInstance().getDeviceType(device.getModelId()));
                        }
                        return;
                    }
                    if (type.getStatus() == DeviceType.Status.Loading) {
                        LogUtils.logInfo(HomeFragmentNew.TAG, "设备资源加载中");
                        return;
                    }
                    // For status None the resources are prepared locally if possible; otherwise
                    // the zip download starts and the id is remembered for onDeviceReady.
                    if (type.getStatus() == DeviceType.Status.None) {
                        LogUtils.logInfo(HomeFragmentNew.TAG, "type getStatus None");
                        if (DeviceResourceLoader.prepareDeviceRes(
                                device.getFirmwareFileName(), device.getModelKey(), device.getModelId())) {
                            LogUtils.logInfo(HomeFragmentNew.TAG, "localCheck done");
                            type.localCheck();
                        } else {
                            pendingDeviceId = device.getId();
                            DeviceResourceLoader.downloadDeviceZip(type);
                            return;
                        }
                    }
                    // When the zip for the model key is not downloaded yet, only the id is
                    // remembered and no page opens.
                    if (!DeviceResourceLoader.isZipDownloaded(device.getModelKey(), type)) {
                        LogUtils.logInfo(HomeFragmentNew.TAG, "设备资源不存在，下载");
                        pendingDeviceId = device.getId();
                        return;
                    }
                    Intent intent;
                    // Devices the DesignChecker reports as lacking a design open the web device
                    // page; all others open the XML device page.
                    if (DesignChecker.getInstance().isDesignMissing(device)) {
                        intent = AppPages.createIntent("app_web_device");
                    } else {
                        intent = AppPages.createIntent("app_xml_device");
                    }
                    intent.putExtra("deviceId", device.getId());
                    startActivity(intent);
                }
            }
        });

        // Long click opens the device menu
        deviceAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                BaseDevice device = (BaseDevice) adapter.getItem(position);
                showDeviceMenu(device, position);
                return true;
            }
        });

        // More button click
        deviceAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                // Only the more icon inside a row opens the menu; other child views do nothing
                // here.
                if (view.getId() == R.id.img_more) {
                    BaseDevice device = (BaseDevice) adapter.getItem(position);
                    showDeviceMenu(device, position);
                }
            }
        });
    }

    private void shareDevice(String deviceId) {
        // Opens the share page for the given device id.
        Intent intent = AppPages.createIntent("app_share_device");
        intent.putExtra("deviceId", deviceId);
        startActivity(intent);
    }

    @Override
    protected void handleMsg(Message msg) {
        // Messages arriving while detached are dropped whole; codes not listed fall through to the
        // empty default.
        if (attached) {
            switch (msg.what) {
                case 1001:
                    onConnectionFailed(msg);
                    break;
                case 1007:
                    onOfflineState(msg);
                    break;
                case 1008:
                    setLoginTipVisible(true);
                    break;
                case 1009:
                    setOfflineMode(false);
                    break;
                case 1010:
                    onDisconnect(msg);
                    break;
                case 1011:
                    onDisconnectAction(msg);
                    break;
                case 1012:
                    onDeviceCheckResultUnused(msg);
                    break;
                case 1021:
                    onLogout(msg);
                    break;
                case 1033:
                    onForceUpdate(msg);
                    break;
                case 2003:
                    onDeviceListLoaded(msg);
                    break;
                case 2005:
                case 2006:
                    setDeviceOnline((String) msg.obj);
                    break;
                case 2007:
                    refreshDeviceList();
                    break;
                case 2008:
                    onRequestFailed(msg);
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
                case 2030:
                case 2098:
                    onDeviceRefresh(msg);
                    break;
                case 2040:
                    onRefreshFailed(msg);
                    break;
                case 2043:
                    onRefreshList(msg);
                    break;
                case 2056:
                    onDeviceCheckResult(msg, true);
                    break;
                case 2057:
                    onDeviceCheckResult(msg, false);
                    break;
                case 2062:
                    onDeviceTypeMatch(msg);
                    break;
                case 2097:
                    onDeviceReady((String) msg.obj);
                    break;
                case 3003:
                    onUnbindResult(msg, true);
                    break;
                case 3004:
                    onUnbindResult(msg, false);
                    break;
                case 3014:
                    onDeviceRemoved(msg);
                    break;
                case 3028:
                    onOperationResult(msg, true);
                    break;
                case 3029:
                    onOperationResult(msg, false);
                    break;
                case 9000:
                    checkAppUpdate();
                    break;
                case 9001:
                    onRefreshStopped(msg);
                    break;
                case 9004:
                    onLoggingIn(msg);
                    break;
                case 9009:
                    onUpgradeProgress((UpdateProgressMessage) msg.obj);
                    break;
                case 9010:
                case 10002:
                    onConnectionLost(msg);
                    break;
                case 9011:
                    setOfflineMode(false);
                    break;
                case 9012:
                    onTitleRefresh(msg);
                    break;
                case 9017:
                    onDeviceUnbound(msg);
                    break;
                case 9035:
                    onDeviceFault(msg);
                    break;
                case 9044:
                    // msg.obj must be a List of Card4GInfo; a null list is ignored by
                    // updateCard4GInfo.
                    List<Card4GInfo> card4GList = (List) msg.obj;
                    updateCard4GInfo(card4GList);
                    break;
                case 9045:
                    onDeviceListReady((String) msg.obj);
                    break;
                case 10034:
                    onNewsLoaded(msg);
                    break;
                case 10035:
                    onNewsLoadFailed(msg);
                    break;
                case 10037:
                    refreshWeatherAndLocation();
                    break;
                default:
                    break;
            }
        }
    }

    private void setLoginTipVisible(boolean show) {
        // Visibility 0 shows the tip and 8 hides it, per the Android View constants.
        if (show) {
            nologinTipLayout.setVisibility(0);
        } else {
            nologinTipLayout.setVisibility(8);
        }
    }

    private void setNotConnectVisible(boolean show) {
        if (show) {
            // All three must hold: network available, server marked disconnected and a non-empty
            // stored password; for example with the password cleared by auto-login nothing is
            // shown. When shown, pull-to-refresh is disabled and the login tip hidden.
            if (NetworkUtils.isNetworkAvailable(AppContext.context)
                    && serverDisconnected
                    && !TextUtils.isEmpty(UserSession.currentUser.getPassword())) {
                refreshLayout.setEnabled(false);
                nologinTipLayout.setVisibility(8);
                notConnectText.setVisibility(0);
            }
        } else {
            notConnectText.setVisibility(8);
        }
    }

    private void showRenameDialog(final BaseDevice device) {
        // The dialog starts with the current name, accepts at most 40 characters on one line and
        // is shown before its confirm callback is set.
        final String deviceId = device.getId();
        actionDialog = DialogFactory.createDialog(activity, 6);
        actionDialog.setTitle(getString(R.string.menu_edit));
        actionDialog.setContent(device.getName());
        ((MessageDialog) actionDialog).setMaxLength(40);
        ((MessageDialog) actionDialog).getEditText().setSingleLine(true);
        CommonUtils.addDecimalFilter(((MessageDialog) actionDialog).getEditText(), 0);
        actionDialog.show();
        actionDialog.setConfirmButton(null, new ClickCallback() {
            @Override
            public void onAction() {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    return;
                }
                String newName = ((MessageDialog) actionDialog).getEditText().getText().toString();
                // When DeviceHelper reports the name available and it differs from the current
                // name, a toast is shown and the dialog is told not to dismiss on confirm; keeping
                // the unchanged name passes and is sent as a rename.
                if (DeviceHelper.isDeviceAvailable(newName) && !newName.equals(device.getName())) {
                    CommonUtils.showShortToastRes(R.string.same_name_tip);
                    actionDialog.setDismissOnConfirm(false);
                    return;
                }
                // The request's reply arrives as message 2011 or 2012, where onDeviceEditResult
                // closes this loading dialog.
                showLoading(activity.getString(R.string.operating));
                AccountDeviceRequests.renameDevice(deviceId, newName);
                actionDialog.setDismissOnConfirm(true);
            }
        });
    }

    @Override
    protected void afterViewCreated() {
        // Adds status-bar padding to the top bar only when immersion is enabled app-wide.
        if (AppContext.immersionEnabled) {
            ImmersionBar.setTitleBar(activity, topBar);
        }
        // The first list build is delayed 50 ms through a new Handler rather than run during view
        // creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshDeviceList();
            }
        }, 50);
        // Banner choice: no network shows the error banner, no stored password shows the login
        // tip, otherwise the tip is hidden and the title shows logging-in while the SDK is still
        // connecting.
        if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
            setOfflineMode(true);
        } else if (TextUtils.isEmpty(UserSession.currentUser.getPassword())) {
            setLoginTipVisible(true);
        } else {
            setLoginTipVisible(false);
            if (RalvitraSDK.getMessageManager().isConnectingServer()) {
                titleView.setText(CommonUtils.getString3(R.string.tip_title_logining));
            }
        }
        delayHandler.postDelayed(checkVersionTask, 5000);
        List<BaseDevice> devices = DeviceManager2.getInstance().getDevices();
        updateHeaderVisibility(devices);
        // The foreground-service answer is cached: -1 means never asked and shows the prompt, 1
        // starts the service at once, and 0 does nothing.
        if (AppContext.foregroundServiceEnabled) {
            int askResult = CacheManager.getInt("foregroundServiceAskResult", -1);
            if (askResult == -1) {
                showForegroundServiceDialog();
            } else if (askResult == 1) {
                RalvitraSDK.getMessageManager().startForegroundService();
            }
        }
    }

    private void updateHeaderVisibility(List<BaseDevice> devices) {
        // Only hides the smart-scene card when a subclass opts out; the device list passed in is
        // not read.
        if (!isSmartSceneVisible()) {
            smartSceneLayout.setVisibility(8);
        } else {
            smartSceneLayout.isShown();
        }
    }

    protected void refreshDeviceList() {
        ArrayList<BaseDevice> filteredDevices;
        // Does nothing before initView has found both header cards.
        if (addDeviceLayout == null || smartSceneLayout == null) {
            return;
        }
        if (deviceFilter == null) {
            filteredDevices = DeviceManager2.getInstance().getDevices();
            // Logged out, the list is emptied and the add card follows the page state: 0 hides it
            // and 1 or 3 shows it. Guest or host roles hide it; otherwise it shows only for an
            // empty list.
            if (!UserSession.isLoggedIn()) {
                filteredDevices.clear();
                if (getPageState() == 0) {
                    addDeviceLayout.setVisibility(8);
                } else if (getPageState() == 1 || getPageState() == 3) {
                    addDeviceLayout.setVisibility(0);
                }
            } else if (AppContext.currentRole == AppContext.ROLE_GUEST
                    || AppContext.currentRole == AppContext.ROLE_HOST) {
                addDeviceLayout.setVisibility(8);
            } else if (filteredDevices.isEmpty()) {
                addDeviceLayout.setVisibility(0);
            } else {
                addDeviceLayout.setVisibility(8);
            }
            // Page state 1 forces the add card visible and 2 hides it, overriding the rules above;
            // the default state 3 changes nothing here.
            if (getPageState() == 1) {
                addDeviceLayout.setVisibility(0);
            } else if (getPageState() == 2) {
                addDeviceLayout.setVisibility(8);
            }
            if (isSmartSceneVisible()) {
                smartSceneLayout.setVisibility(0);
            } else {
                smartSceneLayout.setVisibility(8);
            }
        } else {
            // With a group filter, devices keep DeviceManager2's order and only members pass; for
            // example members a and c over devices a, b, c give a then c. A null member set gives
            // an empty list, and the smart-scene card is always hidden.
            filteredDevices = new ArrayList();
            ArrayList<BaseDevice> allDevices = DeviceManager2.getInstance().getDevices();
            if (filterDeviceIds != null) {
                for (BaseDevice device : allDevices) {
                    if (filterDeviceIds.contains(device.getId())) {
                        filteredDevices.add(device);
                    }
                }
            }
            if (getPageState() == 1) {
                addDeviceLayout.setVisibility(0);
            } else {
                addDeviceLayout.setVisibility(8);
            }
            smartSceneLayout.setVisibility(8);
        }
        if (deviceAdapter != null) {
            // The adapter gets the whole new list; rows outside this method are rebound one by one
            // through payload numbers.
            deviceAdapter.setList(filteredDevices);
        }
    }

    /**
     * Subclass hook; the default 3 shows the add card to logged-out users and leaves the logged-in
     * rules unchanged.
     */
    protected int getPageState() {
        return 3;
    }

    protected void refreshWeatherAndLocation() {
        // Cached district and weather are shown at once; malformed cached JSON is only printed and
        // the location request still proceeds.
        locationText.setText(CacheManager.getString2("weather_loc", ""));
        String weatherJson = CacheManager.getString2("weather", null);
        if (!TextUtils.isEmpty(weatherJson)) {
            try {
                showWeather(new JSONObject(weatherJson));
                LogUtils.logError(TAG, "使用本地缓存的天气信息");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The location helper and its listener are created once per fragment and reused on every
        // later call.
        if (locationHelper == null) {
            locationHelper = ((CloudWindowApp) activity.getApplication()).appHelper;
            locationListener = new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    // Results of type 167, results while offline, and results whose latitude or
                    // longitude equals Double.MIN_VALUE return early and keep listening.
                    if (location != null && location.getLocType() != 167) {
                        LogUtils.logError("LOC", "lat=" + location.getLatitude() + " lon=" + location.getLongitude());
                        if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
                            LogUtils.logError(HomeFragmentNew.TAG, "网络连接不可用");
                            return;
                        }
                        if (location.getLatitude() == Double.MIN_VALUE) {
                            return;
                        }
                        if (location.getLongitude() == Double.MIN_VALUE) {
                            return;
                        }
                        // The first usable result stops location updates and unregisters the
                        // listener, so later weather refreshes need another call to this method.
                        currentDistrict = location.getAddress().district;
                        locationHelper.stop();
                        locationHelper.unregisterListener(locationListener);
                        locationText.setText(currentDistrict);
                        long lastWeatherTime = ViewGlobal.getInstance().getWeatherReqTime();
                        String cachedDistrict = CacheManager.getString2("weather_loc", "");
                        // Weather is refetched when none is cached, the district changed, the last
                        // fetch is over 43,200,000 ms (twelve hours) old, or its time is not in
                        // the past; for example a fetch thirteen hours ago triggers a request.
                        if (TextUtils.isEmpty(CacheManager.getString2("weather", null))
                                || !cachedDistrict.equals(currentDistrict)
                                || System.currentTimeMillis() - lastWeatherTime > 43200000
                                || System.currentTimeMillis() - lastWeatherTime <= 0) {
                            LogUtils.logError(HomeFragmentNew.TAG, "本地缓存的天气信息已超过一小时或位置改变，重新请求天气");
                            HomeFragmentNew.this.fetchWeather(location);
                        }
                    }
                }
            };
        }
        // Listening starts only when AppConfig.soundEnabledFlag is set; otherwise only the cached
        // values are shown.
        if (AppConfig.soundEnabledFlag) {
            locationHelper.registerListener(locationListener);
            locationHelper.start();
        }
    }

    private void showForegroundServiceDialog() {
        // Kept in upgradeDialog so checkAppUpdate can tell the prompt is still open and defer an
        // app update.
        upgradeDialog = DialogFactory.createDialog(activity, 1);
        upgradeDialog.setTitle(R.string.notify_title);
        upgradeDialog.setContent(getString(R.string.tip_foreground_service));
        upgradeDialog.setConfirmButton(getString(R.string.confirm), new ClickCallback() {
            @Override
            public void onAction() {
                // Accepting stores 1 and starts the SDK foreground service; the next launch then
                // starts it without asking.
                CacheManager.putAll(new String[]{"foregroundServiceAskResult"}, new Integer[]{Integer.valueOf(1)});
                RalvitraSDK.getMessageManager().startForegroundService();
            }
        });
        upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal without an answer stores 0, so the prompt is not shown again; a
                // stored 1 is left alone.
                if (CacheManager.getInt("foregroundServiceAskResult", -1) == -1) {
                    CacheManager.putAll(new String[]{"foregroundServiceAskResult"}, new Integer[]{Integer.valueOf(0)});
                }
                upgradeDialog = null;
                // An update found while the prompt was open starts only now.
                if (upgradePending) {
                    upgradePending = false;
                    AppUpdateService.startUpdate(activity);
                }
            }
        });
        upgradeDialog.show();
    }

    @Override
    public void loadIfReady() {
    }

    protected void showWeather(final JSONObject weather) {
        if (attached) {
            if (weather != null) {
                try {
                    // Expects the now object with temperature and weather strings; a missing key
                    // throws JSONException, which is printed and leaves the remaining views
                    // unchanged.
                    JSONObject nowObj = weather.getJSONObject("now");
                    final String tmpWT = nowObj.getString("temperature");
                    final String wt = nowObj.getString("weather");
                    tempText.setText(String.format("%s°", new Object[]{tmpWT}));
                    // Weather text longer than five characters switches both temperature and
                    // weather views to gravity 5.
                    if (wt.length() > 5) {
                        LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(tempText.getLayoutParams());
                        tempParams.gravity = 5;
                        tempText.setLayoutParams(tempParams);
                        LinearLayout.LayoutParams weatherParams =
                                new LinearLayout.LayoutParams(weatherText.getLayoutParams());
                        weatherParams.gravity = 5;
                        weatherText.setLayoutParams(weatherParams);
                    }
                    weatherText.setText(wt);
                    weatherText.setVisibility(0);
                    // aqiDetail is optional; optJSONObject yields null when absent and
                    // showAirQuality then does nothing.
                    showAirQuality(nowObj.optJSONObject("aqiDetail"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void fetchWeather(final BDLocation location) {
        // The fetch runs on a new background thread; views are touched only through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject w = WeatherApi.fetchWeather(String.valueOf(location.getLatitude()),
                        String.valueOf(location.getLongitude()));
                // A failed fetch leaves the cached weather and its time unchanged, so the next
                // location result will try again.
                if (w != null) {
                    ViewGlobal.getInstance().setWeather(w, System.currentTimeMillis());
                    CacheManager.putAll(new String[]{"weather_loc"}, new Object[]{currentDistrict});
                    // If the activity is gone the result stays cached but is not shown.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showWeather(w);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    protected void showAirQuality(JSONObject aqiObj) {
        if (attached) {
            if (aqiObj != null) {
                // optString yields an empty string for missing keys, so those views are cleared
                // rather than failing.
                String aqiValue = aqiObj.optString("aqi");
                String qualityValue = aqiObj.optString("quality");
                airCountText.setText(aqiValue);
                airLevelText.setText(qualityValue);
                airLevelLabel.setVisibility(0);
                loadIfReady();
            }
        }
    }

    private void showDeviceMenu(BaseDevice device, int index) {
        final BaseDevice baseDevice = device;
        final int i = index;
        String[] menuItems = getResources().getStringArray(R.array.home_device_oper_menu);
        operationDialog = DialogFactory.createDialog(activity, 3);
        // Recorded before the dialog shows so a remote unbind of this device can close the menu.
        selectedDeviceId = baseDevice.getId();
        operationDialog.setTitle("" + baseDevice.getName());
        operationDialog.show();
        String catalogEntry = ProductCatalog.getInstance().getCategoryNameByCode(baseDevice.getModelId());
        // When the catalog category name for the model starts with 200, the last menu entry is
        // left out.
        if (TextUtils.isEmpty(catalogEntry)) {
            operationDialog.setItems(menuItems);
        } else if (catalogEntry.startsWith("200")) {
            String[] reducedMenu = new String[(menuItems.length - 1)];
            System.arraycopy(menuItems, 0, reducedMenu, 0, menuItems.length - 1);
            operationDialog.setItems(reducedMenu);
        } else {
            operationDialog.setItems(menuItems);
        }
        operationDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long id) {
                // Each pick maps by position: 0 share, 1 pin to top, 2 rename, 3 delete, 4 rebind;
                // the menu always closes after any pick.
                switch (itemIndex) {
                    case 0:
                        shareDevice(baseDevice.getId());
                        break;
                    case 1:
                        // The first row is already on top; otherwise, with a network, the device's
                        // index in DeviceManager2's list is used to build sort parameters, and a
                        // request is sent only when those parameters are non-null.
                        if (i == 0) {
                            CommonUtils.showShortToastRes(R.string.tip_already_in_top);
                        } else if (!NetworkUtils.isNetworkAvailable(activity)) {
                            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                        } else {
                            ArrayList<BaseDevice> currentDevices = DeviceManager2.getInstance().getDevices();
                            int startIndex = currentDevices.indexOf(deviceAdapter.getData().get(i));
                            LogUtils.logError(HomeFragmentNew.TAG, "置顶设备的原位置：" + startIndex);
                            JSONObject sortParams = DeviceHelper.moveItem(startIndex, startIndex, currentDevices);
                            pendingDeviceList = currentDevices;
                            movePosition = i;
                            if (sortParams != null) {
                                showLoading(activity.getString(R.string.operating));
                                AccountDeviceRequests.sortDevice2(sortParams);
                            }
                        }
                        break;
                    case 2:
                        showRenameDialog(baseDevice);
                        break;
                    case 3:
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                        } else {
                            showLoading(activity.getString(R.string.operating));
                            // Devices with an unknown product id skip the user check and go
                            // straight to the delete confirmation.
                            if (baseDevice.isPidUnknown()) {
                                dismissLoading();
                                confirmDelete(baseDevice);
                            } else {
                                // Otherwise the users are fetched and onDeviceCheckResult decides
                                // between a plain delete and a host transfer.
                                pendingDevice = baseDevice;
                                awaitingDeviceResult = true;
                                AccountDeviceRequests.getDeviceUsers2(baseDevice.getId());
                            }
                        }
                        break;
                    case 4:
                        // startRebindGuide is public, so it can also be called from outside this
                        // fragment.
                        startRebindGuide(baseDevice);
                        break;
                    default:
                        break;
                }
                operationDialog.dismiss();
            }
        });
    }

    @Override
    protected void onFaultChanged(String message) {
        // Stores the text so later state changes restore it, and shows it now when the view
        // exists.
        savedTitle = message;
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    @Override
    protected void onStatusChanged(String message) {
        // Only stores the text; it appears on the next title restore.
        savedTitle = message;
    }

    @Override
    protected void getLanguage() {
        // Re-applies the top-bar colours after a language change, once the list exists.
        if (recyclerView != null) {
            updateStatusBarStyle(recyclerView);
        }
    }

    private void confirmDelete(final BaseDevice device) {
        // Confirming checks the network and then sends the unbind with the loading dialog shown;
        // onUnbindResult reports the result.
        actionDialog = DialogFactory.createDialog(activity, 1);
        actionDialog.setTitle(R.string.menu_del);
        actionDialog.setContent(getString(R.string.tip_del, device.getName()));
        actionDialog.show();
        actionDialog.setConfirmButton(null, new ClickCallback() {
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

    // The host asks to hand the device over to another user before it is removed
    private void showTransferHostDialog(final BaseDevice device, final List<User> users) {
        // The warning dialog's confirm button opens a picker of the other users before anything is
        // unbound.
        actionDialog = DialogFactory.createDialog(activity, 1);
        actionDialog.setTitle(R.string.menu_del);
        actionDialog.setContent(getString(R.string.host_delete_warn));
        actionDialog.show();
        actionDialog.setConfirmButton(R.string.go_tranfer, new ClickCallback() {
            @Override
            public void onAction() {
                // Arrays are sized users.size() - 1 on the premise of exactly one host; only users
                // whose host field is 0 are listed, so users host, A and B give the two entries A
                // and B.
                int count = users.size() - 1;
                final String[] nicknames = new String[count];
                final String[] uids = new String[count];
                int index = 0;
                for (User user : users) {
                    if (user.getHost() == 0) {
                        // Users with an empty nickname appear as unknown.
                        nicknames[index] = TextUtils.isEmpty(user.getNickname()) ? "unknown" : user.getNickname();
                        uids[index] = user.getUid();
                        index++;
                    }
                }
                final CloudDialog transferDialog = DialogFactory.createDialog(activity, 3);
                CommonUtils.setDialogSize(activity, transferDialog.getDialog());
                transferDialog.setTitle(R.string.title_transfer_host_to);
                transferDialog.setItems(nicknames);
                transferDialog.show();
                transferDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                        transferDialog.dismiss();
                        CloudDialog confirmDialog = DialogFactory.createDialog(activity, 1);
                        // The picked position indexes nicknames and uids together, since both
                        // arrays were filled in the same loop.
                        confirmDialog.setContent(getString(R.string.tip_tranfer_warn, nicknames[position]));
                        confirmDialog.hideTitle();
                        confirmDialog.show();
                        confirmDialog.setConfirmButton(null, new ClickCallback() {
                            @Override
                            public void onAction() {
                                if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
                                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                                } else {
                                    showLoading(activity.getString(R.string.operating));
                                    // Unbinds as host, handing the device to the chosen uid.
                                    AccountDeviceRequests.unbindDeviceByRole(device.getId(),
                                            EnumData.UnbindType.HOST_UNBIND, uids[position]);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void showLoading(String message) {
        // Replaces the loadingDialog reference; dismissLoading closes only the latest one.
        loadingDialog = DialogFactory.createLoadingDialog(activity);
        loadingDialog.setTitle(message);
        loadingDialog.show();
    }

    protected Integer updateStatusBarStyle(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int scrollDistance = 0;
        if (layoutManager != null) {
            // Past the header the full headerHeight counts as scrolled; at position 0 the header's
            // top offset, which is negative when scrolled, is used.
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            if (firstVisibleItem > 0) {
                scrollDistance = headerHeight;
            } else {
                View firstChild = layoutManager.findViewByPosition(firstVisibleItem);
                if (firstChild != null) {
                    scrollDistance = firstChild.getTop();
                }
            }
        }
        // For example headerHeight 600 and toolbarHeight 200 give a 400 threshold: a header top of
        // -100 gives alpha 63.75 with a light font and white icons, -300 gives 191.25 with a dark
        // font and grey icons, and beyond 400 the bar is opaque white.
        int scrollThreshold = headerHeight - toolbarHeight;
        int statusBarColor;
        int titleColor;
        if (Math.abs(scrollDistance) <= scrollThreshold) {
            // Before measurement both heights are 0, so 0/0 gives NaN, the int cast gives alpha 0,
            // and NaN >= 160 is false, leaving the light style.
            float scrollAlpha = (float) Math.abs(scrollDistance) / scrollThreshold * 255.0f;
            statusBarColor = Color.argb((int) scrollAlpha, 255, 255, 255);
            if (immersionBar != null) {
                if (scrollAlpha >= 160.0f) {
                    immersionBar.statusBarDarkFont(true).init();
                } else {
                    immersionBar.statusBarDarkFont(false).init();
                }
            }
            if (scrollAlpha >= 160.0f) {
                titleColor = Color.argb(255, 85, 85, 85);
            } else {
                titleColor = Color.argb(255, 255, 255, 255);
            }
        } else {
            statusBarColor = Color.argb(255, 255, 255, 255);
            titleColor = Color.argb(255, 85, 85, 85);
            if (immersionBar != null) {
                immersionBar.statusBarDarkFont(true).init();
            }
        }
        topBar.setBackgroundColor(statusBarColor);
        groupButton.setColorFilter(titleColor);
        addButton.setColorFilter(titleColor);
        titleView.setTextColor(ColorStateList.valueOf(titleColor));
        // Returns the colour applied to the title and buttons, boxed.
        return Integer.valueOf(titleColor);
    }

    private void setOfflineMode(boolean offline) {
        if (offline) {
            // Offline hides the login tip and not-connected text, shows the network error, and
            // disables pull-to-refresh.
            refreshLayout.setEnabled(false);
            nologinTipLayout.setVisibility(8);
            notConnectText.setVisibility(8);
            netErrorText.setVisibility(0);
            return;
        }
        netErrorText.setVisibility(8);
        // Back online with no stored password, the login tip is shown; pull-to-refresh then
        // follows the scroll position.
        if (TextUtils.isEmpty(UserSession.currentUser.getPassword())) {
            notConnectText.setVisibility(8);
            setLoginTipVisible(true);
        }
        if (!recyclerView.canScrollVertically(-1)) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    protected void updateCard4GInfo(List<Card4GInfo> cardInfoList) {
        // For each card the first device whose lower-cased MAC equals the IMEI, with or without
        // colons, is updated and the search stops for that card.
        if (cardInfoList != null) {
            List<BaseDevice> devices = DeviceManager2.getInstance().getDevices();
            for (Card4GInfo cardInfo : cardInfoList) {
                for (BaseDevice device : devices) {
                    String mac = device.getMac();
                    if (mac != null) {
                        String lowerMac = mac.toLowerCase();
                        if (lowerMac.equals(cardInfo.getImei())
                                || lowerMac.replaceAll(":", "").equals(cardInfo.getImei())) {
                            // The device's hidden flag follows the card's cancelled state on every
                            // match, but the row is rebound with payload 6 only when the
                            // remaining-time text changed.
                            device.setHidden(cardInfo.isCancelled());
                            if (device.getCardRemain() == null || !device.getCardRemain().equals(cardInfo.getShowTime())) {
                                device.setCardRemain(cardInfo.getShowTime());
                                deviceAdapter.updateItemByDid(device.getId(), Integer.valueOf(6));
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    public void startRebindGuide(BaseDevice device) {
        // Admin devices pass 2 as bleWifiModelType and others pass 1; the guide opens with
        // oper_type 5 and the rebind marker.
        int modelType = device.isAdmin() ? 2 : 1;
        Intent intent = AppPages.createIntent("app_add_guide");
        intent.putExtra("bindDevice", "rebind");
        intent.putExtra("deviceId", device.getId());
        intent.putExtra("deviceModel", device.getModelId());
        intent.putExtra("bleWifiModelType", modelType);
        intent.putExtra("oper_type", 5);
        startActivity(intent);
    }
}
