/*
 * Drives the home screen: a RecyclerView of device cards with a weather-and-steps header and a
 * footer of up to five news cards, plus the title bar, banners and pull-to-refresh around it.
 * Broadcast messages reach handleMsg, which maps each numeric code to a handler; most handlers end
 * in refreshDeviceView, which picks the devices to show and decides the header entries before
 * rebuilding HomeAdapter. Device menu actions (share, move to top, rename, delete, rebind) open
 * dialogs, send a request and show a loading dialog that a later message closes through
 * dismissDialog2. Location fixes lead to a background weather request whose result fills the
 * header and feeds the step advice text. Shared fields such as title, reorderList, pendingDevice,
 * awaitingResult and selectedDeviceId carry state between a request and the message that answers
 * it.
 */
package com.garrevan.garrevan.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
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
import com.garrevan.base.domain.LatestNews;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.SettingsChecker;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.ConfigManager;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.custom.RoundImageView;
import com.garrevan.view.custom.RoundProgressBar;
import com.garrevan.view.domain.Config;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.helper.DeviceResourceLoader;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.adapter.DeviceStatusHelper;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.helper.WeatherApi;
import com.garrevan.garrevan.service.AppUpdateService;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.adapter.BaseRecyclerAdapter;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.manager.message.channel.UpdateProgressMessage;
import com.ixritec.ralvitra.util.EnumData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseHomeFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Payload strings passed to notifyItemChanged. The payload overload of onBindItemViewHolder
     * uses them to redraw one part of a card: the upgrade progress, the download progress or the
     * title.
     */
    private static final String TYPE_UPGRADE = "upgrade";
    private static final String TYPE_DOWNLOAD = "download";
    private static final String TYPE_EDIT_NAME = "edit_name";
    private static final String TAG = HomeFragment.class.getSimpleName();
    /**
     * Three parallel five-slot arrays for the news footer, filled in initView. Index i of the
     * title, card and image arrays belongs to the same card, and showLatestNews never fills more
     * than five.
     */
    private TextView[] newsTitleViews = new TextView[5];
    private RelativeLayout[] newsCardLayouts = new RelativeLayout[5];
    private RoundImageView[] newsCardImages = new RoundImageView[5];
    protected ImageButton addButton;
    protected ImageButton groupButton;
    protected TextView titleView;
    protected View topBar;
    protected View headerLayout;
    protected View infoView;
    protected View experienceDeviceLayout;
    protected View addDeviceLayout;
    protected View addDeviceButton;
    protected View smartSceneLayout;
    protected View extraView;
    protected View spareView;
    protected View placeholderView;
    protected View netErrorView;
    protected View notConnectView;
    protected View sportContainer;
    protected View deviceMsgDivider;
    protected View topDivider;
    /**
     * When non-null, refreshDeviceView shows only devices whose id is in filterIds, the member set
     * taken from this group in updateDeviceInfo.
     */
    protected DeviceGroup deviceFilter;
    /**
     * Scroll distance in pixels over which the title bar fades from transparent to white. It is
     * set once, after the header's first layout, in initData.
     */
    protected int scrollThreshold;
    private TextView locationText;
    private TextView tempText;
    private TextView weatherText;
    private TextView stepCountText;
    private TextView airCountText;
    private TextView airLevelText;
    private TextView sportsAdviseText;
    private View airLevelLabel;
    private RecyclerView recyclerView;
    private HomeAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout noLoginTipLayout;
    private TextView noLoginText;
    private ImageView noLoginCloseImage;
    /**
     * selectedDeviceId is the id of the device whose long-press menu was opened last.
     * handleDeviceRemoved uses it to close that device's menu or edit dialog when the device is
     * removed elsewhere.
     */
    private CloudDialog menuDialog;
    private HashSet<String> filterIds;
    private String selectedDeviceId;
    private CloudDialog editDialog;
    /**
     * Title set by onFaultChanged or onStatusChanged. When it is null, the title methods fall back
     * to the default title resource.
     */
    private String title;
    /**
     * pendingDevice is the device chosen for deletion while its user list is fetched.
     * awaitingResult stays true until one reply is handled, so onDeleteCheckResult ignores replies
     * that arrive with no request pending.
     */
    private BaseDevice pendingDevice;
    private boolean awaitingResult = false;
    private CloudDialog loadingDialog;
    private String district;
    private View failLayout;
    private boolean unusedFlag = false;
    /**
     * Set in onCreate and cleared by checkAppVersion, so the version comparison runs at most once
     * per fragment instance.
     */
    private boolean needsVersionCheck = false;
    /**
     * Suffix of the "device" drawable shown by the card animation. It cycles 2, 3 … 7 and then
     * back to 1.
     */
    private int bannerIndex = 1;
    /**
     * One running AnimatorSet per news card. startCardAnimation uses it to avoid starting a second
     * loop, and onDestroy cancels the running ones.
     */
    private Map<RelativeLayout, AnimatorSet> cardAnimators = new HashMap<>();
    private int stepCount;
    /**
     * True between onAttach and onDetach. handleMsg, onRefresh and the weather views return early
     * while false, because they touch the activity and the views.
     */
    protected boolean attached = false;
    private boolean newsLoaded = false;
    /**
     * Set by onLogoutRequest. setNotConnectVisible shows the not-connected banner only once this
     * is set.
     */
    private boolean pendingLogout = false;
    private LocationService locationManager;
    private BDAbstractLocationListener locationListener;
    /**
     * reorderList is non-null after a move-to-top request. It makes the next refreshDeviceView
     * rebuild the adapter even when the same devices are present, because the equality check there
     * ignores order.
     */
    private ArrayList<BaseDevice> reorderList;
    private int reorderFrom;

    /**
     * Holds the delayed version check. onDestroy removes the callback so the check does not run
     * after the fragment is gone.
     */
    private Handler delayHandler = new Handler();

    /**
     * Posted five seconds after the view is created. With no network it does nothing. If version
     * info is already cached it compares right away; otherwise it requests that info. Code 9000 in
     * handleMsg also runs checkAppVersion.
     */
    private Runnable versionCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                if (AppContext.appVersion != null) {
                    checkAppVersion();
                } else {
                    AccountDeviceRequests.getAppVersion(AppConfig.appCodeName);
                }
            }
        }
    };

    @Override
    protected void initImmersionBar() {
        // The status bar starts with light icons because the title bar is transparent over the
        // header. updateTitleBarColor switches to a dark font once the bar turns mostly white.
        immersionBar = ImmersionBar.with(this);
        immersionBar.statusBarDarkFont(false).keyboardEnable(true).navigationBarWithKitkatEnable(false).init();
    }

    /**
     * Clears the offline, not-connected and no-login banners. It then restores the saved title, or
     * the default title when none has been set.
     */
    protected void resetTitle(Message msg) {
        setLoadingState(false);
        setNotConnectVisible(false);
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.title_yuulink);
        }
        setNoLoginTipVisible(false);
    }

    /**
     * The flag is set before either branch so that the not-connected banner can appear. When
     * logged in, it clears the stored password, drops all connections and broadcasts code 1021,
     * the same code handleMsg routes to onLoginRequest. When logged out, it only shows the
     * not-connected banner, subject to the checks in setNotConnectVisible.
     */
    protected void onLogoutRequest(Message msg) {
        pendingLogout = true;
        if (AppContext.loggedIn) {
            UserSession.setPassword("");
            RalvitraSDK.getMessageManager().disconnectAllConnections();
            BroadcastHandler.sendMsg(1021);
        } else {
            setNotConnectVisible(true);
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Location-based weather starts here only if fine-location permission is already granted;
        // otherwise it waits for code 10037 or a pull-to-refresh.
        if (PermissionUtil.hasPermission(activity, "android.permission.ACCESS_FINE_LOCATION")) {
            loadWeatherAndLocation();
        }
        // News is fetched here only while the firstGetLatestNews flag in the cache is true (the
        // default when unset) and no news reply has arrived yet.
        if (CacheManager.getBoolean("firstGetLatestNews", true)) {
            if (NetworkUtils.isNetworkAvailable(activity) && !newsLoaded) {
                AccountDeviceRequests.getLatestNews(String.valueOf(AppConfig.appCodeName), 5);
            }
        }
        // The device list is requested only when the server connection is already up. Otherwise
        // later messages refresh the view.
        if (RalvitraSDK.getMessageManager().isServerConnected()) {
            AccountDeviceRequests.loadDeviceList();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attached = true;
    }

    @Override
    public void onClick(View v) {
        // One listener serves every clickable view wired in initData and elsewhere. Unknown ids
        // fall through with no action.
        int id = v.getId();
        if (id == R.id.btn_group) {
            ((MainActivity) activity).openGroupDrawer();
        } else if (id == R.id.visual_layout) {
            startActivity(AppPages.createIntent("app_virtual"));
        } else if (id == R.id.nologin_close_imgvw) {
            setNoLoginTipVisible(false);
        } else if (id == R.id.nologin_txt) {
            startActivity(AppPages.createIntent("app_login"));
        } else if (id == R.id.fail_layout) {
            AccountDeviceRequests.getLatestNews(String.valueOf(AppConfig.appCodeName), 5);
        } else if (id == R.id.sport_container) {
            startActivity(AppPages.createIntent("app_me_health"));
        } else if (id == R.id.btn_add || id == R.id.add_device_btn) {
            if (UserSession.isLoggedIn()) {
                startActivity(AppPages.createIntent("app_category_list2"));
            } else {
                startActivity(AppPages.createIntent("app_login"));
            }
        } else if (id == R.id.experience_device_layout) {
            startActivity(AppPages.createIntent("app_virtual"));
        } else if (id == R.id.smart_scence_layout) {
            startActivity(AppPages.createIntent("app_smart_scene_list_new"));
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Arms the one-time comparison done by checkAppVersion.
        needsVersionCheck = true;
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each looping card animation restarts itself from onAnimationEnd, so running ones are
        // cancelled when the fragment is destroyed.
        for (Map.Entry<RelativeLayout, AnimatorSet> entry : cardAnimators.entrySet()) {
            AnimatorSet animatorSet = entry.getValue();
            if (animatorSet != null&&animatorSet.isRunning()) {
                animatorSet.cancel();
            }
        }

        delayHandler.removeCallbacks(versionCheckRunnable);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    public void onRefresh() {
        // A refresh gesture after detach is ignored, because the handlers below need the activity.
        if (!attached) return;

        // With no network the spinner is stopped here. Otherwise it stays on until a later message
        // stops it: device list ready, news loaded or failed, or refresh done or failed.
        if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
            refreshLayout.setRefreshing(false);
        } else {
            if (RalvitraSDK.getMessageManager().isServerConnected()) {
                AccountDeviceRequests.loadDeviceList();
            }
            loadWeatherAndLocation();
            AccountDeviceRequests.getLatestNews(String.valueOf(AppConfig.appCodeName), 5);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewGlobal.context = activity;

        if (sportsAdviseText != null) {
            // Today's step count is re-read on every resume, so the header and the advice text
            // follow steps counted while the screen was away.
            stepCount = DBUtil.getInstance().getTodaySteps();
            sportsAdviseText.setText(getHealthAdvice(stepCount));
            sportsAdviseText.invalidate();
            stepCountText.setText(getString(R.string.step, stepCount));
            stepCountText.invalidate();
        }

        // Pull-to-refresh is allowed only when the list is at its top (it cannot scroll up).
        // Otherwise the swipe gesture would fight the list scroll. The scroll listener keeps the
        // same rule while scrolling.
        if (!recyclerView.canScrollVertically(-1)) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // Stops any spinner left running while the page was hidden, and re-applies the status bar
        // style.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        if (immersionBar != null) {
            immersionBar.init();
        }
    }

    protected void onDeviceTypeMatch(Message msg) {
        // Opens the matching page only while this fragment is resumed, so a message arriving while
        // another screen is on top is dropped. SINGLE_TOP reuses the page if it is already on top.
        if (isResumed()) {
            String device = (String) msg.obj;
            if (device != null) {
                Intent intent = AppPages.createIntent("app_device_type_match");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("deviceId", device);
                startActivity(intent);
            }
        }
    }

    protected void refreshTitle(Message msg) {
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.title_yuulink);
        }
    }

    protected void onDeviceListReady(Message msg) {
        // The spinner may not exist yet when the list arrives early, hence the null check.
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        refreshDeviceView();
    }

    protected void showLoggingIn(Message msg) {
        // Shows the logging-in title and hides all three banners. setLoadingState(false) also
        // re-evaluates the no-login tip from the stored password.
        titleView.setText(CommonUtils.getString3(R.string.tip_title_logining));
        setLoadingState(false);
        setNotConnectVisible(false);
        setNoLoginTipVisible(false);
    }

    protected void showOffline(Message msg) {
        // Passing true to setLoadingState shows the network-error banner and disables
        // pull-to-refresh. The cards are then rebuilt so their online state is redrawn.
        refreshLayout.setRefreshing(false);
        setLoadingState(true);
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.title_yuulink);
        }
        refreshDeviceView();
    }

    protected void handleDeviceRemoved(Message msg) {
        // Only string payloads are parsed. A message counts as a remote removal only when its
        // official id is "unbind" or "reset"; other messages are ignored.
        if (msg.obj instanceof String) {
            Msg deviceMsg = MsgParser.parseMsg((String) msg.obj);
            if (deviceMsg != null && ("unbind".equals(deviceMsg.getOfficialId()) || "reset".equals(deviceMsg.getOfficialId()))) {
                LogUtils.logError(TAG, "device has been deleted by host, request device list again");
                DeviceManager2.getInstance().removeDevice(deviceMsg.getDeviceId());
                refreshDeviceView();
                // Dialogs close only when they belong to the removed device, but the selection is
                // cleared after any removal while a selection is set.
                if (selectedDeviceId != null) {
                    if (selectedDeviceId.equals(deviceMsg.getDeviceId())) {
                        if (menuDialog != null && menuDialog.isShowing()) {
                            menuDialog.dismiss();
                        }
                        if (editDialog != null && editDialog.isShowing()) {
                            editDialog.dismiss();
                        }
                    }
                    selectedDeviceId = null;
                }
            }
        }
    }

    protected void updateSportsAdvise(Message msg) {
        if (sportsAdviseText != null) {
            sportsAdviseText.setText(getHealthAdvice(stepCount));
        }
    }

    protected void handleNetworkChange(Message msg) {
        // Same network test as the other handlers. The title is then reset to the default, not to
        // the saved title.
        if (NetworkUtils.isNetworkAvailable(AppContext.context)) {
            setLoadingState(false);
        } else {
            setLoadingState(true);
        }
        titleView.setText(R.string.title_yuulink);
        refreshDeviceView();
    }

    protected void onBindSuccess(Message msg) {
        LogUtils.logError(TAG, "设备绑定成功，发送设备列表查询命令");
        // A new binding changes the list, so the whole device list is fetched again rather than
        // patched.
        AccountDeviceRequests.loadDeviceList();
    }

    protected void onDeviceNameMessage(Message msg) {
        notifyDeviceNameChanged((String) msg.obj);
    }

    protected void onDeviceStatusChanged(Message msg) {
        // A lookup miss (device no longer known) leaves the card untouched. A hit rebinds the card
        // with no payload, which redraws it in full.
        if (adapter != null) {
            BaseDevice device = DeviceManager2.getInstance().findDevice((String) msg.obj);
            if (device != null) {
                adapter.updateDevice(device);
            }
        }
    }

    protected void onRefreshFailed(Message msg) {
        dismissDialog2();
        if (refreshLayout != null) {
            // The error text is shown only if the user was pulling to refresh. The cards are
            // rebuilt either way once the layout exists.
            if (refreshLayout.isRefreshing()) {
                String exception = (String) msg.obj;
                if (exception != null) {
                    CommonUtils.showShortToast(exception);
                }
                refreshLayout.setRefreshing(false);
            }
            refreshDeviceView();
        }
    }

    protected void onRefreshDone(Message msg) {
        dismissDialog2();
        setNoLoginTipVisible(false);
        // refreshLayout is null until initView runs. In that case only the dialog and tip are
        // cleared.
        if (refreshLayout == null) {
            return;
        }
        refreshLayout.setRefreshing(false);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected void onLogoutSignal(Message msg) {
        onLogoutRequest(msg);
    }

    protected void onRefreshError(Message msg) {
        onRefreshFailed(msg);
    }

    protected void onNewsLoadFailed(Message msg) {
        // The retry layout is shown only when nothing is stored under the "0" key, so stored cards
        // stay visible after a failed fetch.
        if (DBUtil.getInstance().getLatestNews("0").size() == 0) {
            failLayout.setVisibility(View.VISIBLE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    protected void onForceUpgrade(Message msg) {
        int i = AppContext.appVersion.getForce();
        // The update starts only when the cached version info marks force as 1.
        if (i == 1) {
            AppUpdateService.startUpdate(AppContext.context);
        }
    }

    protected void onNewsLoaded(Message msg) {
        newsLoaded = true;
        failLayout.setVisibility(View.GONE);
        List<LatestNews> newsList = (List<LatestNews>) msg.obj;
        // A non-empty reply replaces at most five stored items under "0". The cards are then drawn
        // from the database, so the screen matches what was stored. An empty or null reply keeps
        // the current cards.
        if (newsList != null && !newsList.isEmpty()) {
            DBUtil.getInstance().replaceLatestNews(newsList, "0", 5);
            showLatestNews(DBUtil.getInstance().getLatestNews("0"));
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    protected void onLoginRequest(Message msg) {
        refreshDeviceView();
        if (NetworkUtils.isNetworkAvailable(AppContext.context)) {
            setLoadingState(false);
        } else {
            setLoadingState(true);
        }
        // The login page is started with the action "app_login" plus the app's category, rather
        // than through AppPages.createIntent like the other pages.
        Intent i = new Intent("app_login");
        i.addCategory(AppConfig.defaultAppName);
        startActivity(i);
    }

    protected void refreshDeviceList(Message msg) {
        refreshDeviceView();
    }

    private void notifyDeviceNameChanged(String device) {
        // The parameter is compared with each device's model id. For every match, the cached
        // device view is dropped and each card of that model is redrawn. With two devices of one
        // model, the redraw runs twice.
        ArrayList<BaseDevice> dl = DeviceManager2.getInstance().getDevices();
        for (BaseDevice d : dl) {
            if (d.getModelId() != null) {
                if (d.getModelId().equals(device)) {
                    DeviceViewManager.clearDeviceView(d);
                    adapter.refreshDeviceType(device);
                }
            }
        }
    }

    protected void onDeleteCheckResult(Message msg, boolean success) {
        // A user list is used only while a delete request is pending. With a host among the users:
        // a single user leads straight to the delete dialog, and more than one user leads to the
        // host-transfer dialog. With no host in the list, the delete dialog is shown.
        if (success) {
            if (msg.obj != null && pendingDevice != null && awaitingResult) {
                dismissDialog2();
                awaitingResult = false;
                List<User> users = (List<User>) msg.obj;
                if (DeviceHelper.containsHostUser(users)) {
                    if (users.size() == 1) {
                        showDeleteDialog(pendingDevice);
                    } else if (users.size() > 1) {
                        showTransferHostDialog(pendingDevice, users);
                    }
                } else {
                    showDeleteDialog(pendingDevice);
                }
            }
        } else {
            // Failure toasts only when a request is pending, so an unrelated failure message does
            // not show a toast.
            if (msg.obj != null && awaitingResult) {
                awaitingResult = false;
                dismissDialog2();
                CommonUtils.showShortToast((String) msg.obj);
            }
        }
    }

    private void dismissDialog2() {
        // The field is nulled so that a second call does nothing. Only the dialog most recently
        // opened by showLoadingDialog is tracked.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void checkAppVersion() {
        if (AppContext.appVersion != null && needsVersionCheck) {
            // Compares the remote version code with the installed one. For example, remote 12
            // against local 10 marks a new version and starts AppUpdateService; remote 10 against
            // local 10 only clears the flag.
            int localVersion = CommonUtils.getVersionCode(activity);
            int appVersion = AppContext.appVersion.getVersionCode();
            LogUtils.logError(TAG, "APP最新版本码：" + appVersion + "\t当前版本码：" + localVersion);
            if (appVersion > localVersion) {
                AppContext.appVersion.setFindNewVersion(true);
                AppUpdateService.startUpdate(activity);
            } else {
                AppContext.appVersion.setFindNewVersion(false);
            }
            needsVersionCheck = false;
        }
    }

    protected void onUnbindResult(Message msg, boolean success) {
        if (success) {
            dismissDialog2();
            CommonUtils.showToastRes(activity, R.string.tip_unbind_device_success);
            // On success the device is hidden in the local database for the current user's uid
            // before the cards are rebuilt, so it drops out of the list without waiting for the
            // server.
            DBUtil.getInstance().hideDevice((String) msg.obj, UserSession.currentUser.getUid());
            refreshDeviceView();
        } else {
            dismissDialog2();
            CommonUtils.showShortToast((String) msg.obj);
        }
    }

    protected void updateOnlineStatus(String deviceId) {
        // Unlike onDeviceStatusChanged, this does not skip a device that the manager cannot find.
        if (adapter != null) {
            BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
            LogUtils.logError(TAG, "setOnlineStatus");
            adapter.updateDevice(device);
        }
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void onForceUpgradeCheck() {
    }

    @Override
    protected void initData() {
        // Wires the title-bar, banner and retry views to onClick. The header entries are wired
        // further down.
        addButton.setOnClickListener(this);
        groupButton.setOnClickListener(this);
        noLoginCloseImage.setOnClickListener(this);
        noLoginText.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.theme_color_blue);
        failLayout.setOnClickListener(this);

        // The listener removes itself on the first layout pass, so the threshold is computed once.
        // For example, a 72 px status bar plus 48 dp at density 3 (144 px) gives 216 px.
        headerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                scrollThreshold = ListViewHelper.getStatusBarHeight(activity) + CommonUtils.dpToPx(activity, 48);
            }
        });

        experienceDeviceLayout.setOnClickListener(this);
        smartSceneLayout.setOnClickListener(this);
        addDeviceButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
    }

    protected void onDownloadResult(Message msg, boolean success) {
        if (success) {
            // Success reloads the device list. Only failure closes the loading dialog and toasts
            // the error text when there is one.
            AccountDeviceRequests.loadDeviceList();
        } else {
            dismissDialog2();
            String exception = (String) msg.obj;
            if (exception != null) {
                CommonUtils.showShortToast(exception);
            }
        }
    }

    /**
     * 添加设备入口的显示状态，子类可覆盖
     */
    protected int getAddDeviceState() {
        // refreshDeviceView reads this value. 1 forces the add entry visible and 2 forces it
        // hidden. 3 shows it while logged out. 0 hides it while logged out; with 0 or 3, a
        // logged-in user sees the entry only when the list is empty.
        return 0;
    }

    /**
     * 体验设备入口的显示状态，子类可覆盖
     */
    protected int getHeaderState() {
        // In refreshDeviceView, 1 forces the experience entry visible and 2 forces it hidden. Any
        // other value keeps the state chosen from login and list size, and with a group filter
        // only 1 shows it.
        return 0;
    }

    /**
     * 是否控制智能场景入口的显示
     */
    protected boolean isSmartSceneEnabled() {
        // When true, refreshDeviceView manages the smart-scene entry: hidden while logged out or
        // filtered, visible when logged in. When false, updateEmptyState hides it.
        return true;
    }

    /**
     * 设备卡片标题是否展示图标
     */
    protected boolean shouldShowDeviceIcon() {
        return true;
    }

    /**
     * 设备与资讯之间的分割线是否显示
     */
    protected boolean shouldShowDivider(){
        return true;
    }

    protected void refreshDeviceView() {
        // The header views exist only after initView, so earlier calls do nothing.
        if (experienceDeviceLayout == null) {
            return;
        }
        ArrayList<BaseDevice> devices;
        if (deviceFilter == null) {
            devices = DeviceManager2.getInstance().getDevices();

            // Logged out: no cards are shown, the experience entry appears and the add entry
            // follows getAddDeviceState. State 2 leaves the add entry as it was.
            if (!UserSession.isLoggedIn()) {
                devices.clear();

                experienceDeviceLayout.setVisibility(View.VISIBLE);

                if (getAddDeviceState() == 0) {

                    addDeviceLayout.setVisibility(View.GONE);
                } else if (getAddDeviceState() == 1) {

                    addDeviceLayout.setVisibility(View.VISIBLE);
                } else if (getAddDeviceState() == 3) {

                    addDeviceLayout.setVisibility(View.VISIBLE);
                }

                if (isSmartSceneEnabled()){
                    smartSceneLayout.setVisibility(View.GONE);
                }
            } else if (devices.isEmpty()) {
                experienceDeviceLayout.setVisibility(View.VISIBLE);

                addDeviceLayout.setVisibility(View.VISIBLE);

                if (isSmartSceneEnabled()){
                    smartSceneLayout.setVisibility(View.VISIBLE);
                }

            } else {
                experienceDeviceLayout.setVisibility(View.GONE);
                addDeviceLayout.setVisibility(View.GONE);

                if (isSmartSceneEnabled()){
                    smartSceneLayout.setVisibility(View.VISIBLE);
                }

            }
            // The subclass overrides run after the branches above, so states 1 and 2 win over
            // whatever login and list size chose.
            if (getHeaderState() == 1) {
                experienceDeviceLayout.setVisibility(View.VISIBLE);

            } else if (getHeaderState() == 2) {
                experienceDeviceLayout.setVisibility(View.GONE);
            }
            if (getAddDeviceState() == 1) {
                addDeviceLayout.setVisibility(View.VISIBLE);
            } else if (getAddDeviceState() == 2) {
                addDeviceLayout.setVisibility(View.GONE);
            }
        } else {
            // Group view: only members of filterIds are kept. A null filterIds gives an empty
            // list. Each entry falls back to hidden unless its state is 1.
            devices = new ArrayList<>();
            ArrayList<BaseDevice> temp = DeviceManager2.getInstance().getDevices();

            if (filterIds != null) {
                for (BaseDevice d : temp) {
                    if (filterIds.contains(d.getId())) {
                        devices.add(d);
                    }
                }
            }

            if (getHeaderState() == 1) {
                experienceDeviceLayout.setVisibility(View.VISIBLE);
            } else {
                experienceDeviceLayout.setVisibility(View.GONE);
            }
            if (getAddDeviceState() == 1) {
                addDeviceLayout.setVisibility(View.VISIBLE);
            }else {
                addDeviceLayout.setVisibility(View.GONE);
            }

            if (isSmartSceneEnabled()){
                smartSceneLayout.setVisibility(View.GONE);
            }
        }
        // A cancelled flag on a device marks a pending title change here. The flag is reset and
        // only the title is redrawn, through the edit-name payload.
        for (BaseDevice d : devices) {
            if (d.isCancelled()) {
                if (adapter != null) {
                    LogUtils.logError(TAG, "设备名称发生改变：" + d.getId() + "," + d.getName());
                    d.setCancelled(false);
                    adapter.updateDeviceWithType(d, TYPE_EDIT_NAME);
                }
            }
        }

        // containsAll in both directions tests set equality and ignores order. A list that has
        // only been reordered therefore counts as unchanged.
        boolean sameList = false;
        if (adapter != null && devices.containsAll(adapter.getDevices()) && adapter.getDevices().containsAll(devices)) {
            sameList = true;
        }

        // An unchanged list returns early and keeps the cards, unless a move-to-top is pending. In
        // that case reorderList is consumed and the list is rebuilt to show the new order.
        if (sameList) {
            if (reorderList == null) {
                LogUtils.logError(TAG, "设备无更新，不需要刷新界面");
                updateEmptyState(devices);
                return;
            }else{
                reorderList = null;

            }
        }

        if (adapter != null) {
            // Rebuilding through addData also updates the dividers and scrolls back to the top.
            adapter.clearData();
            adapter.addData(devices);
        }
    }

    @Override
    protected void afterViewCreated() {
        // Pads the top bar for the status bar when immersive mode is on.
        if (AppContext.immersionEnabled) {
            ImmersionBar.setTitleBar(activity, topBar);
        }
        // The first card build is posted 50 ms later instead of running inline.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                refreshDeviceView();
            }
        }, 50);
        // The banners start from the current state: offline shows the network error, and no stored
        // password shows the login tip. With a password and a connection in progress, the title
        // reads logging-in.
        if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
            setLoadingState(true);
        } else {
            if (!TextUtils.isEmpty(UserSession.currentUser.getPassword())) {
                setNoLoginTipVisible(false);
                if (RalvitraSDK.getMessageManager().isConnectingServer()) {
                    titleView.setText(CommonUtils.getString3(R.string.tip_title_logining));
                }
            } else {
                setNoLoginTipVisible(true);
            }
        }

        // Version check after five seconds, through versionCheckRunnable. onDestroy cancels it if
        // the page goes first.
        delayHandler.postDelayed(versionCheckRunnable, 5000);

        SettingsChecker settingsChecker = new SettingsChecker(activity);
        // INVISIBLE, not GONE, so the sport block keeps its space in the header when the checker
        // reports it disabled.
        if (!settingsChecker.isEnabled()) {
            sportContainer.setVisibility(View.INVISIBLE);
        }
        // News stored by an earlier run shows immediately. Fresh news replaces it through
        // onNewsLoaded.
        showLatestNews(DBUtil.getInstance().getLatestNews("0"));
        updateEmptyState(DeviceManager2.getInstance().getDevices());
    }

    @Override
    protected void getLanguage() {
        // Recomputes the title-bar colours for the current scroll position.
        updateTitleBarColor(recyclerView);
    }

    private void showLoadingDialog(String msg) {
        // Each call replaces the field, so dismissDialog2 closes only the newest loading dialog.
        loadingDialog = DialogFactory.createLoadingDialog(activity);
        loadingDialog.setTitle(msg);
        loadingDialog.show();
    }

    @Override
    protected void handleMsg(Message message) {
        // Messages are dropped while detached. Each code goes to one handler. 10002 and 9010 share
        // showOffline, 2005 and 2006 share updateOnlineStatus, and unknown codes are ignored.
        if (!attached) return;
        switch (message.what) {
            case 2011:
                // Codes that come in pairs (2011/2012, 2056/2057, 3003/3004, 3028/3029) go to the
                // same handler, with true for the first code and false for the second.
                onDeviceEditResult(message, true);
                break;
            case 2012:
                onDeviceEditResult(message, false);
                break;
            case 2030:
                onDeviceNameMessage(message);
                break;
            case 2031:
                updateDownloadStatus((String) message.obj);
                break;
            case 2056:
                onDeleteCheckResult(message, true);
                break;
            case 2057:
                onDeleteCheckResult(message, false);
                break;
            case 3003:
                onUnbindResult(message, true);
                break;
            case 3004:
                onUnbindResult(message, false);
                break;
            case 3028:
                onDownloadResult(message, true);
                break;
            case 3029:
                onDownloadResult(message, false);
                break;
            case 9000:
                checkAppVersion();
                break;
            case 9001:
                onDeviceListReady(message);
                break;
            case 10034:
                onNewsLoaded(message);
                break;
            case 10035:
                onNewsLoadFailed(message);
                break;
            case 1001:
                handleNetworkChange(message);
                break;
            case 1007:
                resetTitle(message);
                break;
            case 1009:
                setLoadingState(false);
                break;
            case 1010:
                onLogoutRequest(message);
                break;
            case 1011:
                onLogoutAck(message);
                break;
            case 1012:
                onLogoutSignal(message);
                break;
            case 1021:
                onLoginRequest(message);
                break;
            case 1033:
                onForceUpgrade(message);
                break;
            case 1037:
                updateSportsAdvise(message);
                break;
            case 2003:
                onRefreshDone(message);
                break;
            case 2040:
                onRefreshFailed(message);
                break;
            case 2043:
                refreshDeviceList(message);
                break;
            case 2062:
                onDeviceTypeMatch(message);
                break;
            case 9004:
                showLoggingIn(message);
                break;
            case 9017:
                handleDeviceRemoved(message);
                break;
            case 9035:
                onDeviceStatusChanged(message);
                break;
            case 10002:
            case 9010:
                showOffline(message);
                break;
            case 10037:
                loadWeatherAndLocation();
                break;
            case 2005:
            case 2006:
                updateOnlineStatus((String) message.obj);
                break;
            case 2007:
                refreshDeviceView();
                break;
            case 2008:
                onRefreshError(message);
                break;
            case 9009:
                onUpgradeProgress((UpdateProgressMessage) message.obj);
                break;
            case 9011:
                setLoadingState(false);
                break;
            case 9012:
                refreshTitle(message);
                break;
            default:
                break;
        }
    }

    protected void onLogoutAck(Message msg) {
        onLogoutRequest(msg);
    }

    @Override
    protected void onFaultChanged(String s) {
        // A fault title is stored and also shown at once if the view exists. onStatusChanged only
        // stores it, for the next title reset.
        title = s;
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    @Override
    protected void onStatusChanged(String s) {
        title = s;
    }

    private void showEditNameDialog(final BaseDevice device) {
        // Dialog type 6 is cast to MessageDialog for its edit field. The name is capped at 40
        // characters on one line and pre-filled with the current name.
        editDialog = DialogFactory.createDialog(activity, 6);
        editDialog.setTitle(getString(R.string.menu_edit));
        editDialog.setContent(device.getName());
        ((MessageDialog) editDialog).setMaxLength(40);
        ((MessageDialog) editDialog).getEditText().setSingleLine(true);
        CommonUtils.addDecimalFilter(((MessageDialog) editDialog).getEditText(), 0);
        editDialog.show();
        editDialog.setConfirmButton(null, new ClickCallback() {
            @Override
            public void onAction() {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    return;
                }
                String msg = ((MessageDialog) editDialog).getEditText().getText().toString();
                // When DeviceHelper.isDeviceAvailable(msg) returns true and msg is not the
                // device's current name, the dialog shows the same-name toast and stays open.
                // Otherwise the rename is sent, including an unchanged name, and
                // onDeviceEditResult closes the loading dialog.
                if (DeviceHelper.isDeviceAvailable(msg) && !msg.equals(device.getName())) {
                    CommonUtils.showShortToastRes(R.string.same_name_tip);
                    editDialog.setDismissOnConfirm(false);
                } else {
                    showLoadingDialog(activity.getString(R.string.operating));
                    AccountDeviceRequests.renameDevice(device.getId(), msg);
                    editDialog.setDismissOnConfirm(true);
                }
            }
        });
    }

    private void showDeleteDialog(final BaseDevice device) {
        // Confirmation dialog for unbinding. The network is checked only when the user confirms.
        // The loading dialog it opens is closed by onUnbindResult.
        editDialog = DialogFactory.createDialog(activity, 1);
        editDialog.setTitle(R.string.menu_del);
        editDialog.setContent(getString(R.string.tip_del, device.getName()));
        editDialog.show();
        editDialog.setConfirmButton(null, new ClickCallback() {
            @Override
            public void onAction() {
                if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    return;
                }
                showLoadingDialog(activity.getString(R.string.operating));
                AccountDeviceRequests.unbindDevice2(device);
            }
        });
    }

    private void onUpgradeProgress(UpdateProgressMessage msg) {
        // Nothing is drawn without a message or for a device id that the manager does not know.
        if (msg == null) {
            LogUtils.logWarn(TAG, "设备升级进度为空");
            return;
        }
        BaseDevice device = DeviceManager2.getInstance().findDevice(msg.getFrom());
        if (device == null) {
            LogUtils.logWarn(TAG, "用户没有该设备，无法固件升级：" + "did=" + msg.getFrom());
            return;
        }
        final int status = msg.getStatus();
        // Status 4 or 8 shows the failure toast. Status 7 shows the success toast and asks again
        // for the device's version. The notification lookup cancels a notification only when the
        // id string is non-empty.
        if (status == 4 || status == 8) {
            CommonUtils.showShortToast(getString(R.string.module_upgrade_fail, device.getName()));
            NotificationManager n = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            String eid = null;
            if (!TextUtils.isEmpty(eid)) {
                n.cancel(Integer.valueOf(eid));
            }
        } else if (status == 7) {
            CommonUtils.showShortToast(getString(R.string.module_upgrade_success, device.getName()));
            NotificationManager n = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            String eid = null;
            if (!TextUtils.isEmpty(eid)) {
                n.cancel(Integer.valueOf(eid));
            }
            AccountDeviceRequests.getDeviceVersion2(device.getId());
        }
        if (adapter != null) {
            LogUtils.logError(TAG, "setUpgradingPercent");
            // Statuses 2 and 6 redraw only the progress overlay through the upgrade payload. Every
            // other status triggers a full rebind, which picks the overlay or the preview from the
            // OTA status.
            if (status == 2 || status == 6) {
                adapter.updateDeviceWithType(device, TYPE_UPGRADE);
            } else {
                adapter.updateDevice(device);
            }
        }
    }

    protected void updateDownloadStatus(String deviceType) {
        // Redraws the download progress on every card whose model id matches.
        if (adapter != null) {
            adapter.notifyDeviceTypeChanged(deviceType, TYPE_DOWNLOAD);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // Inflated with no parent, so the root's layout params from the XML are not applied.
        return inflater.inflate(R.layout.fragment_home, null);
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void initView(View view) {
        LogUtils.logDebug(TAG, "findViewById");
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.device_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        groupButton = (ImageButton) view.findViewById(R.id.btn_group);
        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setText(title);
        addButton = (ImageButton) view.findViewById(R.id.btn_add);
        topBar = view.findViewById(R.id.top);
        // Returning true lets a change with a payload rebind the same holder instead of
        // cross-fading two copies.
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
            @Override
            public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder holder) {
                return true;
            }
        };
        recyclerView.setItemAnimator(itemAnimator);
        // The adapter, header and footer are created once and survive view recreation. The
        // manager, scroll listener and adapter are attached only on this first pass.
        if (adapter == null) {
            LinearLayoutManager manager = new LinearLayoutManager(activity);
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(manager);
            adapter = new HomeAdapter();
            headerLayout = LayoutInflater.from(activity).inflate(R.layout.layout_weather_sport, recyclerView, false);
            experienceDeviceLayout = headerLayout.findViewById(R.id.experience_device_layout);
            addDeviceLayout = headerLayout.findViewById(R.id.add_device_layout);
            addDeviceButton = headerLayout.findViewById(R.id.add_device_btn);
            smartSceneLayout = headerLayout.findViewById(R.id.smart_scence_layout);
            adapter.setHeaderView(headerLayout);
            infoView = LayoutInflater.from(activity).inflate(R.layout.layout_home_info, recyclerView, false);
            adapter.setFooterView(infoView);
            recyclerView.setHasFixedSize(true);
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(adapter);
            recyclerView.setItemViewCacheSize(6);
        }
        // The header and footer views are looked up again on every call. They are the same
        // inflated views, reused across view recreation.
        netErrorView = headerLayout.findViewById(R.id.net_error_txt);
        notConnectView = headerLayout.findViewById(R.id.tv_not_connect_server);
        noLoginTipLayout = (RelativeLayout) headerLayout.findViewById(R.id.nologin_tip_layout);
        noLoginText = (TextView) headerLayout.findViewById(R.id.nologin_txt);
        noLoginCloseImage = (ImageView) headerLayout.findViewById(R.id.nologin_close_imgvw);
        locationText = (TextView) headerLayout.findViewById(R.id.txt_location);
        tempText = (TextView) headerLayout.findViewById(R.id.txt_temp);
        weatherText = (TextView) headerLayout.findViewById(R.id.txt_weather);
        airCountText = (TextView) headerLayout.findViewById(R.id.txt_air_count);
        airLevelText = (TextView) headerLayout.findViewById(R.id.txt_air_level);
        stepCountText = (TextView) headerLayout.findViewById(R.id.txt_step_count);
        sportsAdviseText = (TextView) headerLayout.findViewById(R.id.txt_sports_advise);
        airLevelLabel = headerLayout.findViewById(R.id.label_air_level);
        sportContainer = headerLayout.findViewById(R.id.sport_container);
        newsTitleViews[0] = (TextView) infoView.findViewById(R.id.msg_card_1);
        newsTitleViews[1] = (TextView) infoView.findViewById(R.id.msg_card_2);
        newsTitleViews[2] = (TextView) infoView.findViewById(R.id.msg_card_3);
        newsTitleViews[3] = (TextView) infoView.findViewById(R.id.msg_card_4);
        newsTitleViews[4] = (TextView) infoView.findViewById(R.id.msg_card_5);
        failLayout = infoView.findViewById(R.id.fail_layout);
        deviceMsgDivider = infoView.findViewById(R.id.divider_device_msg);
        topDivider = infoView.findViewById(R.id.divider_top);
        newsCardImages[0] = (RoundImageView) infoView.findViewById(R.id.img_card_1);
        newsCardImages[1] = (RoundImageView) infoView.findViewById(R.id.img_card_2);
        newsCardImages[2] = (RoundImageView) infoView.findViewById(R.id.img_card_3);
        newsCardImages[3] = (RoundImageView) infoView.findViewById(R.id.img_card_4);
        newsCardImages[4] = (RoundImageView) infoView.findViewById(R.id.img_card_5);
        newsCardLayouts[0] = (RelativeLayout) infoView.findViewById(R.id.rel_card_1);
        newsCardLayouts[1] = (RelativeLayout) infoView.findViewById(R.id.rel_card_2);
        newsCardLayouts[2] = (RelativeLayout) infoView.findViewById(R.id.rel_card_3);
        newsCardLayouts[3] = (RelativeLayout) infoView.findViewById(R.id.rel_card_4);
        newsCardLayouts[4] = (RelativeLayout) infoView.findViewById(R.id.rel_card_5);
    }

    @Override
    protected void updateDeviceInfo(DeviceGroup group, boolean refresh) {
        // A null group clears the filter, so refreshDeviceView shows every device again. The view
        // is rebuilt only when refresh is true.
        deviceFilter = group;
        if (group != null) {
            filterIds = group.getMembers();
        } else if (filterIds != null) {
            filterIds = null;
        }
        if (refresh) {
            refreshDeviceView();
        }
    }

    // Slides the image across the card in a loop, switching to the next device drawable after each pass.
    private void startCardAnimation(final RelativeLayout card, final ImageView image) {
        // One animation loop per card. A second call for the same card returns at once.
        if (cardAnimators.containsKey(card)) {
            return;
        }
        card.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Guards against a second layout pass that comes in before removal takes effect, so
            // the animators are built once with real widths.
            boolean started = false;

            @Override
            public void onGlobalLayout() {
                if (started) {
                    return;
                }
                started = true;
                card.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The image enters from the card's right edge to the centre, waits 500 ms, then
                // leaves past the left edge. For a 400 px card and a 100 px image, x goes from 400
                // to 150, then from 150 to -100.
                ObjectAnimator enterAnimator = ObjectAnimator.ofFloat(image, "x",
                        new float[]{card.getWidth(), card.getWidth() / 2 - image.getWidth() / 2});
                enterAnimator.setDuration(250L);
                ObjectAnimator exitAnimator = ObjectAnimator.ofFloat(image, "x",
                        new float[]{card.getWidth() / 2 - image.getWidth() / 2, 0 - image.getWidth()});
                exitAnimator.setDuration(250L);
                exitAnimator.setStartDelay(500L);
                final AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.setInterpolator(new LinearInterpolator());
                animatorSet.playSequentially(enterAnimator, exitAnimator);
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The drawable suffix advances 2…7 and wraps from 8 to 1. getIdentifier
                        // returns 0 for a missing drawable, and the current image is kept in that
                        // case.
                        bannerIndex++;
                        if (bannerIndex == 8) {
                            bannerIndex = 1;
                        }
                        int identifier = activity.getResources()
                                .getIdentifier("device" + bannerIndex, "drawable", activity.getPackageName());
                        if (identifier != 0) {
                            image.setImageResource(identifier);
                        }
                        // The set is restarted from its own end callback, so the loop runs until
                        // cancelled.
                        animatorSet.start();
                    }
                });
                animatorSet.start();
                cardAnimators.put(card, animatorSet);
            }
        });
    }

    /**
     * Adapter for the device cards between the header and the footer. When a header is set, card i
     * sits at adapter position i + 1, and the notify helpers below shift by one.
     */
    public class HomeAdapter extends BaseRecyclerAdapter<BaseDevice> {
        /**
         * Gap above each card, applied on every full bind because holders are reused.
         */
        private int topMargin = CommonUtils.dpToPx(activity, 7);
        private LayoutInflater inflater = LayoutInflater.from(activity);

        @Override
        public DeviceViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            DeviceViewHolder holder = new DeviceViewHolder(inflater.inflate(R.layout.device_list_item, parent, false));
            return holder;
        }

        List<BaseDevice> getDevices() {
            // Returns the adapter's backing list itself. refreshDeviceView and the move-to-top
            // option read it directly.
            return data;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position, final BaseDevice device, final List<Object> payloads) {
            if (!(holder instanceof DeviceViewHolder)) {
                return;
            }
            final DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
            // Only the first payload decides what is redrawn. An unknown payload changes nothing.
            String type = (String) payloads.get(0);
            if (TYPE_UPGRADE.equals(type)) {
                viewHolder.upgradeLayout.setVisibility(View.VISIBLE);
                viewHolder.previewMain.setVisibility(View.VISIBLE);
                viewHolder.loadLayout.setVisibility(View.GONE);
                // The OTA status array holds the step at index 1 and the percent at index 2. Step
                // 2 maps its percent onto the first half of the ring and any other step onto the
                // second half: step 2 at 60 gives 30, step 3 at 60 gives 80.
                JSONArray j = device.getOtaStatus();
                int step = j.optInt(1);
                int percent = j.optInt(2);
                if (step == 2) {
                    percent /= 2;
                } else {
                    percent /= 2;
                    percent += 50;
                }
                viewHolder.upgradeProgress.setProgress(percent);
            } else if (TYPE_DOWNLOAD.equals(type)) {
                viewHolder.loadLayout.setVisibility(View.VISIBLE);
                viewHolder.previewMain.setVisibility(View.GONE);
                viewHolder.failLayout.setVisibility(View.GONE);
                // The download percent comes from the device type, shared by every card of that
                // model.
                DeviceType dt = DeviceTypeManager.getInstance().getDeviceType(device.getModelId());
                int percent = dt.getPercent();
                viewHolder.loadingProgress.setProgress(percent);
            } else if (TYPE_EDIT_NAME.equals(type)) {
                viewHolder.titleText.setText(device.getName());
            }
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position, final BaseDevice device) {
            if (!(holder instanceof DeviceViewHolder)) {
                return;
            }
            final DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
            // Listeners are set again on every bind so that they capture the current device and
            // position.
            viewHolder.previewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Until the device type is ready, a tap only shows a toast. If no type is
                    // known at all, it starts loading the type, requests its resources and
                    // rebuilds the list to show progress.
                    if (!DeviceTypeManager.getInstance().isDeviceTypeReady(device)) {
                        CommonUtils.showLongToastRes(activity, R.string.tip_device_loading);
                        if (!DeviceTypeManager.getInstance().hasDeviceType(device)) {
                            DeviceTypeManager.getInstance().loadDeviceType(device.getModelId());
                            DeviceType t = DeviceTypeManager.getInstance().getDeviceType(device.getModelId());
                            AccountDeviceRequests.downloadDeviceResource(t);
                            refreshDeviceView();
                        }
                        return;
                    }

                    DeviceView view = DeviceViewManager.getDeviceView(device.getId());
                    if (view != null) {
                        Intent intent;
                        // The page to open depends on whether the cached device view is HTML5. No
                        // page opens when no view is cached.
                        if (view.isHTML5()) {
                            intent = AppPages.createIntent("app_web_device");
                        } else {
                            intent = AppPages.createIntent("app_xml_device");
                        }
                        intent.putExtra("deviceId", device.getId());
                        LogUtils.logError(TAG, "Current device " + device.getId());
                        startActivity(intent);
                    }
                }
            });
            viewHolder.previewLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showDeviceMenu(device, position);
                    return true;
                }
            });
            // Holders are reused, so the old preview is removed and the margin and height are
            // reset before this device is drawn.
            final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.itemRoot.getLayoutParams();
            viewHolder.previewLayout.removeAllViews();
            layoutParams.topMargin = topMargin;
            layoutParams.height = RecyclerView.LayoutParams.WRAP_CONTENT;
            if (shouldShowDeviceIcon()){
                viewHolder.titleText.setCompoundDrawables(loadDeviceIcon(device), null, null, null);
            }
            viewHolder.titleText.setText(device.getName());
            DeviceView view = DeviceViewManager.getDeviceView(device.getId());
            DeviceType type = DeviceTypeManager.getInstance().getDeviceType(device.getModelId());
            // Without a device type the card keeps only its icon and name, and the rest of the
            // bind is skipped.
            if (type == null) {
                LogUtils.logWarn(TAG, device.getId() + "设备没有配置文件，请确认是否完成接入并发布");
                return;
            }
            JSONArray j = device.getOtaStatus();
            // An empty OTA status, or step 0, 7 or 8, counts as not upgrading. The card is then
            // drawn from the device type's status: Normal shows the preview, Loading shows
            // download progress, and any other status shows the retry layout.
            if (j == null || j.length() == 0 || j.optInt(1) == 0 || j.optInt(1) == 7
                    || j.optInt(1) == 8) {
                viewHolder.upgradeLayout.setVisibility(View.GONE);
                DeviceType.Status status = type.getStatus();
                if (status == DeviceType.Status.Normal) {
                    viewHolder.previewMain.setVisibility(View.VISIBLE);
                    viewHolder.loadLayout.setVisibility(View.GONE);
                    viewHolder.failLayout.setVisibility(View.GONE);
                    // A missing preview is loaded now, so the preview block further down can
                    // attach it.
                    if (view == null || !view.hasPreview()) {
                        LogUtils.logError(TAG, "加载预览视图." + device.getId());
                        view = DeviceViewManager.loadPreviewView(device);
                    }
                } else if (status == DeviceType.Status.Loading) {
                    viewHolder.loadLayout.setVisibility(View.VISIBLE);
                    viewHolder.previewMain.setVisibility(View.GONE);
                    viewHolder.failLayout.setVisibility(View.GONE);
                    DeviceType dt = DeviceTypeManager.getInstance().getDeviceType(device.getModelId());
                    int percent = dt.getPercent();
                    viewHolder.loadingProgress.setProgress(percent);
                } else {
                    viewHolder.failLayout.setVisibility(View.VISIBLE);
                    viewHolder.loadLayout.setVisibility(View.GONE);
                    viewHolder.previewMain.setVisibility(View.GONE);
                    // Retry marks the type as Loading, redraws this card and downloads its
                    // resources again. When the type is missing, it first checks whether the type
                    // should be loaded.
                    viewHolder.failLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DeviceType dt = DeviceTypeManager.getInstance().getDeviceType(device.getModelId());
                            if (dt != null) {
                                dt.setStatus(DeviceType.Status.Loading);
                                // position + 1 assumes the header is present. This is the adapter
                                // position of data index position.
                                notifyItemChanged(position + 1);
                                DeviceResourceLoader.downloadDeviceZip(dt);
                            } else {
                                if (DeviceTypeManager.getInstance().shouldLoadDeviceType(device)) {
                                    dt = DeviceTypeManager.getInstance().getDeviceType(device.getModelId());
                                    DeviceResourceLoader.downloadDeviceZip(dt);
                                }
                            }
                        }
                    });
                    viewHolder.failLayout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            showDeviceMenu(device, position);
                            // Returns false, unlike the preview's long-click listener, so the long
                            // press is not marked as consumed.
                            return false;
                        }
                    });
                }
            } else {
                // Same step-to-ring mapping as the upgrade payload: step 2 fills the first half,
                // other steps the second half.
                int step = j.optInt(1);
                int percent = j.optInt(2);
                if (step == 2) {
                    percent /= 2;
                } else {
                    percent /= 2;
                    percent += 50;
                }
                viewHolder.upgradeLayout.setVisibility(View.VISIBLE);
                viewHolder.previewMain.setVisibility(View.GONE);
                viewHolder.loadLayout.setVisibility(View.GONE);
                viewHolder.upgradeProgress.setProgress(percent);
            }
            // With no preview, a plain card background is shown. Otherwise the preview is added,
            // and its height replaces wrap-content unless it reports -100000.
            if (view == null || !view.hasPreview()) {
                viewHolder.previewLayout.setBackgroundResource(R.drawable.device_item_bg);
            } else {
                view.initPreview();
                viewHolder.previewLayout.addView(view.getPreview());
                // The first time a preview is shown, the device's stored status is replayed into
                // it. A status query is sent once when the device is flagged for re-query.
                if (!view.hasShowPreview()) {
                    view.showPreview();
                    try {
                        if (device.getStatusJson() != null) {
                            DeviceStatusHelper.handleQueryResult(device.getId(), device.getStatusJson().toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (device.isNeedReQuery()) {
                        LogUtils.logError(TAG, "由于关闭前定时器可能变化，需要重新查询");
                        device.setNeedReQuery(false);
                        RalvitraSDK.getMessageManager().queryDeviceStatus(device.getId());
                    }
                }
                int height = view.getPreviewHeight();
                if (height != -100000) {
                    layoutParams.height = height;
                }
            }
            // A device with fault support that is online by cloud or LAN is drawn as faulted.
            // Other devices take the background colour from their model config, which is used only
            // when it starts with "#".
            boolean fault = device.isFidsSupported() && (device.isOnline() || device.isLanOnline());
            int color = 0;
            if (fault) {
                color = ContextCompat.getColor(activity, R.color.fault_bg);
            } else {
                Config c = ConfigManager.getConfig(device.getModelId());
                if (c != null) {
                    String colorStr = c.getBgColor();
                    if (colorStr != null && colorStr.startsWith("#")) {
                        color = Color.parseColor(colorStr);
                    }
                }
            }
            // Colour 0 means no colour was found (or the config colour parsed to fully transparent
            // black). The card then keeps a transparent tint, and the upgrade mask gets a
            // half-transparent tint with 8 dp side margins.
            if (color == 0) {
                ViewUtils.setViewTint(viewHolder.previewLayout, ColorStateList.valueOf(color));
                CommonUtils.setBackgroundCompat(viewHolder.upgradeLayout,
                        ContextCompat.getDrawable(activity, R.drawable.upgrade_mask_transparent_bg));
                ViewUtils.setViewTint(viewHolder.upgradeLayout,
                        ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.half_transparent)));
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewHolder.upgradeLayout.getLayoutParams();
                int padding = CommonUtils.dpToPx(activity, 8);
                lp.setMargins(padding, 0, padding, 0);
                viewHolder.upgradeLayout.setLayoutParams(lp);
            } else {
                // With a colour, the mask fills the card edge to edge. A card without a preview is
                // fixed at 157 dp, and both backgrounds are tinted with the colour.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewHolder.upgradeLayout.getLayoutParams();
                lp.setMargins(0, 0, 0, 0);
                viewHolder.upgradeLayout.setLayoutParams(lp);
                if (view == null || !view.hasPreview()) {
                    RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) viewHolder.previewLayout.getLayoutParams();
                    lp2.height = CommonUtils.dpToPx(activity, 157);
                    viewHolder.previewLayout.setLayoutParams(lp2);
                }
                CommonUtils.setBackgroundCompat(viewHolder.previewLayout, ContextCompat.getDrawable(activity, R.drawable.bg_card));
                CommonUtils.setBackgroundCompat(viewHolder.upgradeLayout, ContextCompat.getDrawable(activity, R.drawable.upgrade_mask));
                ViewUtils.setViewTint(viewHolder.previewLayout, ColorStateList.valueOf(color));
                ViewUtils.setViewTint(viewHolder.upgradeLayout, ColorStateList.valueOf(color));
            }
            // Status text priority: fault first, then offline. An offline device also loses the
            // upgrade overlay and shows its preview when the type is Normal.
            if (fault) {
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.statusText.setText(R.string.fault);
            } else if (!device.isOnline() && !device.isLanOnline()) {
                viewHolder.statusText.setVisibility(View.VISIBLE);
                viewHolder.statusText.setText(R.string.offline);
                viewHolder.upgradeLayout.setVisibility(View.GONE);
                if (type.getStatus() == DeviceType.Status.Normal) {
                    viewHolder.previewMain.setVisibility(View.VISIBLE);
                }
            } else {
                viewHolder.statusText.setVisibility(View.GONE);
            }
        }

        @Override
        public void addData(List<BaseDevice> data) {
            // Dividers are recomputed before the data is added. The list then scrolls back to the
            // first card.
            updateEmptyState(data);
            super.addData(data);
            recyclerView.smoothScrollToPosition(0);
        }

        void updateDevice(BaseDevice device) {
            updateDeviceWithType(device, null);
        }

        void updateDeviceWithType(BaseDevice device, String type) {
            // Replaces the stored instance with the given one and notifies every entry with the
            // same id. Data index 2 is notified as position 3 when a header is present.
            for (int i = 0; i < data.size(); i++) {
                BaseDevice d = data.get(i);
                if (device.getId().equals(d.getId())) {
                    data.set(i, device);
                    if (getHeaderView() != null) {
                        notifyItemChanged(i + 1, type);
                    } else {
                        notifyItemChanged(i, type);
                    }
                }
            }
        }

        void refreshDeviceType(String type) {
            notifyDeviceTypeChanged(type, null);
        }

        void notifyDeviceTypeChanged(String type, String payload) {
            // Notifies each card whose model id equals type, with the same header offset as
            // updateDeviceWithType.
            for (int i = 0; i < data.size(); i++) {
                BaseDevice d = data.get(i);
                if (type.equals(d.getModelId())) {
                    if (getHeaderView() != null) {
                        notifyItemChanged(i + 1, payload);
                    } else {
                        notifyItemChanged(i, payload);
                    }
                }
            }
        }

        /**
         * Holder for one card. The item root must be a FrameLayout, because the constructor casts
         * it and the bind code reads its RecyclerView layout params.
         */
        class DeviceViewHolder extends Holder {
            View upgradeLayout;
            RoundProgressBar upgradeProgress;
            RelativeLayout loadingLayout;
            RoundProgressBar loadingProgress;
            TextView titleText;
            ImageView deviceImage;
            RelativeLayout previewLayout;
            View previewMain;
            public FrameLayout itemRoot;
            TextView statusText;
            RelativeLayout loadLayout;
            View failLayout;


            public DeviceViewHolder(View itemView) {
                super(itemView);
                itemRoot = (FrameLayout) itemView;
                previewLayout = (RelativeLayout) itemView.findViewById(R.id.preview_layout);
                previewMain = itemView.findViewById(R.id.preview_layout_main);
                loadingLayout = (RelativeLayout) itemView.findViewById(R.id.device_loading);
                loadLayout = (RelativeLayout) itemView.findViewById(R.id.device_load_layout);
                upgradeLayout = itemView.findViewById(R.id.device_upgrade_layout);
                upgradeProgress = (RoundProgressBar) itemView.findViewById(R.id.device_upgrade_percent);
                titleText = (TextView) itemView.findViewById(R.id.title_txt);
                deviceImage = (ImageView) itemView.findViewById(R.id.device);
                loadingProgress = (RoundProgressBar) itemView.findViewById(R.id.roundProgressBar);
                failLayout = itemView.findViewById(R.id.fail_layout);
                statusText = (TextView) itemView.findViewById(R.id.device_status);
            }

        }
    }

    protected Integer updateTitleBarColor(RecyclerView recyclerView) {
        // Estimates the scroll offset as first visible index × that item's height − its top. Index
        // 0 with top -100 gives 100. The result picks one of three looks: transparent with white
        // icons, fading with white icons, or white with grey icons. It returns null when no item
        // view is laid out.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
        View view = linearLayoutManager.findViewByPosition(firstVisibleItemPosition);
        if (view == null) return null;

        int itemHeight = view.getHeight();
        int itemTop = view.getTop();
        Integer color = null;
        int position = firstVisibleItemPosition * itemHeight - itemTop;
        if (position <= 0) {
            //最顶部
            color = Color.argb((int) 0, 255, 255, 255);
            int color2 = Color.argb(0xff, 0xff, 0xff, 0xff);
            if (immersionBar != null) {
                immersionBar.statusBarDarkFont(false).init();
            }
            topBar.setBackgroundColor(color);
            groupButton.setColorFilter(color2);
            addButton.setColorFilter(color2);
            titleView.setTextColor(ColorStateList.valueOf(color2));
            return color2;
        } else if (Math.abs(position) <= scrollThreshold) {
            // Alpha grows with the offset. With a 600 px item and a 200 px threshold, an offset of
            // 100 gives 100 / 400 × 255 ≈ 63. At 150 or above, the status bar switches to dark
            // icons.
            float alpha = (float) Math.abs(position) / (itemHeight - scrollThreshold) * 255;
            color = Color.argb((int) alpha, 255, 255, 255);
            int color2 = Color.argb(0xff, 0xff, 0xff, 0xff);
            if (immersionBar != null) {
                if (alpha >= 150) {
                    immersionBar.statusBarDarkFont(true).init();
                } else {
                    immersionBar.statusBarDarkFont(false).init();
                }
            }
            topBar.setBackgroundColor(color);
            groupButton.setColorFilter(color2);
            addButton.setColorFilter(color2);
            titleView.setTextColor(ColorStateList.valueOf(color2));
            return color2;
        } else {
            // Past the threshold the bar is solid white and the icons and title turn grey, so they
            // stay readable.
            color = Color.argb((int) 255, 255, 255, 255);
            int color2 = Color.argb(255, 85, 85, 85);
            if (immersionBar != null) {
                immersionBar.statusBarDarkFont(true).init();
            }
            topBar.setBackgroundColor(color);
            groupButton.setColorFilter(color2);
            addButton.setColorFilter(color2);
            titleView.setTextColor(ColorStateList.valueOf(color2));
            return color2;
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Keeps pull-to-refresh limited to the top of the list while scrolling, then updates
            // the title-bar colours.
            if (!recyclerView.canScrollVertically(-1)) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }

            updateTitleBarColor(recyclerView);
        }
    };

    private void setLoadingState(boolean offline) {
        // true shows only the network-error banner and disables pull-to-refresh. false hides it,
        // shows the login tip when no password is stored, and re-enables refresh only at the list
        // top.
        if (offline) {
            refreshLayout.setEnabled(false);
            noLoginTipLayout.setVisibility(View.GONE);
            notConnectView.setVisibility(View.GONE);
            netErrorView.setVisibility(View.VISIBLE);
        } else {
            netErrorView.setVisibility(View.GONE);
            if (TextUtils.isEmpty(UserSession.currentUser.getPassword())) {
                notConnectView.setVisibility(View.GONE);
                setNoLoginTipVisible(true);
            }
            if (!recyclerView.canScrollVertically(-1)) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    private void setNoLoginTipVisible(boolean visible) {
        if (visible) {
            noLoginTipLayout.setVisibility(View.VISIBLE);
        } else {
            noLoginTipLayout.setVisibility(View.GONE);
        }
    }

    private void openShareDevice(String deviceId) {
        // Opens the share page for one device, keyed by its id.
        Intent intent = AppPages.createIntent("app_share_device");
        intent.putExtra("deviceId", deviceId);
        startActivity(intent);
    }

    private void setNotConnectVisible(boolean visible) {
        if (visible) {
            // The banner needs all three: network available, a logout flagged by onLogoutRequest,
            // and a stored password. Hiding it has no conditions.
            if (NetworkUtils.isNetworkAvailable(AppContext.context) && pendingLogout) {
                if (!TextUtils.isEmpty(UserSession.currentUser.getPassword())) {
                    refreshLayout.setEnabled(false);
                    noLoginTipLayout.setVisibility(View.GONE);
                    notConnectView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            notConnectView.setVisibility(View.GONE);
        }
    }

    private Drawable loadDeviceIcon(BaseDevice data) {
        // The icon comes from the model's bitmap, falling back to the device logo, and is tinted
        // white. A LAN-online device gets its icon masked onto the LAN circle and is drawn at 32
        // dp instead of 20 dp. With no bitmap at all, the default icon is used.
        Bitmap bitmap = DeviceHelper.loadBitmap(data.getModelId(), true);
        if (bitmap == null) {
            bitmap = DeviceHelper.loadLogo(data);
        }
        Drawable drawable;
        if (bitmap != null) {
            bitmap = CommonUtils.tintBitmap(bitmap, Color.WHITE);
            if (data.isLanOnline()) {
                Bitmap b1 = BitmapFactory.decodeResource(getResources(), R.drawable.lan_circle);
                bitmap = CommonUtils.maskBitmap(b1, bitmap, null);
            }
            drawable = new BitmapDrawable(activity.getResources(), bitmap);
        } else {
            if (data.isLanOnline()) {
                Bitmap b1 = BitmapFactory.decodeResource(getResources(), R.drawable.lan_circle);
                Bitmap b2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_device_default);
                b1 = CommonUtils.maskBitmap(b1, b2, null);
                drawable = new BitmapDrawable(activity.getResources(), b1);
            } else {
                drawable = getResources().getDrawable(R.drawable.ic_device_default);
            }
        }
        if (drawable != null) {
            int size;
            if (data.isLanOnline()) {
                size = CommonUtils.dpToPx(activity, 32);
            } else {
                size = CommonUtils.dpToPx(activity, 20);
            }
            drawable.setBounds(0, 0, size, size);
        }
        return drawable;
    }


    protected void loadWeatherAndLocation() {
        // Cached location text and weather are shown first, so the header is filled before any fix
        // arrives. A cached string that is not valid JSON is skipped.
        String loc = CacheManager.getString2("weather_loc", "");
        locationText.setText(loc);
        String weather = CacheManager.getString2("weather", null);
        if (!TextUtils.isEmpty(weather)) {
            try {
                JSONObject j = new JSONObject(weather);
                showWeather(j);
                LogUtils.logError(TAG, "使用本地缓存的天气信息");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The location source and listener are created once and reused on later calls.
        if (locationManager == null) {
            locationManager = ((CloudWindowApp) activity.getApplication()).appHelper;
            locationListener = new BDAbstractLocationListener() {

                @Override
                public void onReceiveLocation(BDLocation location) {
                    // Fixes with no data or a server-down type are ignored, as are all fixes while
                    // the network is down.
                    if (location == null
                            || location.getLocType() == BDLocation.TypeServerDown) {
                        return;
                    }
                    LogUtils.logError("LOC", "lat=" + location.getLatitude() + " lon=" + location.getLongitude());
                    if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
                        LogUtils.logError(TAG, "网络连接不可用");
                        return;
                    }
                    double latitude = location.getLatitude();
                    // Double.MIN_VALUE in either coordinate is treated as no fix.
                    if (latitude == Double.MIN_VALUE) return;
                    double longitude = location.getLongitude();
                    if (longitude == Double.MIN_VALUE) return;
                    district = location.getAddress().district;
                    // The first usable fix stops location updates and removes the listener. A
                    // later call to loadWeatherAndLocation registers it again.
                    locationManager.stop();
                    locationManager.unregisterListener(locationListener);
                    locationText.setText(district);
                    long last = ViewGlobal.getInstance().getWeatherReqTime();
                    String loc = CacheManager.getString2("weather_loc", "");
                    String weather = CacheManager.getString2("weather", null);
                    // Weather is requested again when nothing is cached, when the district
                    // changed, when more than 12 hours (43,200,000 ms) have passed since the last
                    // request, or when that time is not in the past. A request made 5 hours ago in
                    // the same district is kept.
                    if (TextUtils.isEmpty(weather) || !loc.equals(district)
                            || (System.currentTimeMillis() - last) > 12 * 1000 * 60 * 60
                            || (System.currentTimeMillis() - last) <= 0) {
                        LogUtils.logError(TAG, "本地缓存的天气信息已超过一小时或位置改变，重新请求天气");
                        requestWeather(location);
                    }
                }
            };
        }
        // Registration and start depend on AppConfig.soundEnabledFlag. When it is false, only the
        // cached values are shown.
        if (AppConfig.soundEnabledFlag) {
            locationManager.registerListener(locationListener);
            locationManager.start();
        }
    }

    @Override
    protected void loadIfReady() {
        // Reads today's steps into the shared field and redraws the count and the advice.
        // showAirQuality calls this after new weather arrives, because the advice depends on it.
        stepCount = DBUtil.getInstance().getTodaySteps();
        stepCountText.setText(getString(R.string.step, stepCount));
        sportsAdviseText.setText(getHealthAdvice(stepCount));
    }

    private void requestWeather(final BDLocation location) {
        // The weather request runs on a new thread. A null result changes nothing. Otherwise the
        // weather and request time go to ViewGlobal and the district to the cache, and the display
        // update is posted to the UI thread while the activity exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject j = WeatherApi.fetchWeather(String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()));
                if (j != null) {
                    ViewGlobal.getInstance().setWeather(j, System.currentTimeMillis());
                    CacheManager.putAll(new String[]{"weather_loc"}, new Object[]{district});
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showWeather(j);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    protected void showWeather(JSONObject j) {
        // Expects a "now" object with "temperature" and "weather" and an optional "aqiDetail". A
        // missing required key raises JSONException, which leaves the earlier text in place.
        if (!attached) return;
        if (j != null) {
            try {
                JSONObject now = j.getJSONObject("now");
                String temperature = now.getString("temperature");
                String weather = now.getString("weather");
                tempText.setText(String.format("%s\u00B0", temperature));
                // Weather text longer than five characters right-aligns both the temperature and
                // the weather views.
                if (weather.length() > 5) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tempText.getLayoutParams());
                    lp.gravity = Gravity.RIGHT;
                    tempText.setLayoutParams(lp);
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(weatherText.getLayoutParams());
                    lp1.gravity = Gravity.RIGHT;
                    weatherText.setLayoutParams(lp1);
                }
                weatherText.setText(weather);
                weatherText.setVisibility(View.VISIBLE);
                JSONObject aqiDetail = now.optJSONObject("aqiDetail");
                showAirQuality(aqiDetail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void showAirQuality(JSONObject j) {
        if (!attached) return;
        // A null AQI object leaves the air views and advice unchanged. Otherwise the views are
        // filled and the advice is recomputed through loadIfReady.
        if (j != null) {
            String aqi = j.optString("aqi");
            String quality = j.optString("quality");
            airCountText.setText(aqi);
            airLevelText.setText(quality);
            airLevelLabel.setVisibility(View.VISIBLE);
            loadIfReady();
        }
    }

    private String getHealthAdvice(int steps) {
        // The step target comes from the cache, with 7000 as the default. Reaching it always gives
        // the praise message, whatever the time or the weather.
        int targetSteps = Integer.valueOf(CacheManager.getString2("_targetSteps_", "7000"));
        if (steps >= targetSteps) {
            return getString(R.string.health_advise);
        } else {
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int minute = Calendar.getInstance().get(Calendar.MINUTE);
            // Specific advice is given only from 5:01 up to 19:59. For example, 05:00 and 20:15
            // both give the generic message.
            if ((hour >= 5 && minute > 0) || hour > 5) {
                if (hour < 20) {
                    String temperature = tempText.getText().toString();
                    String weather = weatherText.getText().toString();
                    String airQuality = airLevelText.getText().toString();
                    // Rain without snow wins over snow, and snow over sand, fog, haze or dust.
                    // Only when none of these appear do temperature and air quality decide.
                    if (weather.contains("雨") && !weather.contains("雪")) {
                        return getString(R.string.health_advise7);
                    } else if (weather.contains("雪")) {
                        return getString(R.string.health_advise8);
                    } else if (weather.contains("沙") || weather.contains("雾") || weather.contains("霾") || weather.contains("尘")) {
                        return getString(R.string.health_advise9);
                    } else {
                        // Drops the degree sign that showWeather appends. Temperatures of 28 and
                        // above, 5 and below, and in between each pick a message, and good or
                        // lightly polluted air chooses the milder set.
                        temperature = temperature.substring(0, temperature.length() - 1);
                        if (CommonUtils.isDigitsOnly(temperature)) {
                            int temp = Integer.parseInt(temperature);
                            if (airQuality.contains("优") || airQuality.contains("良") || airQuality.contains("轻度污染")) {
                                if (temp >= 28) {
                                    return getString(R.string.health_advise1);
                                } else if (temp <= 5) {
                                    return getString(R.string.health_advise3);
                                } else {
                                    return getString(R.string.health_advise2);
                                }
                            } else {
                                if (temp >= 28) {
                                    return getString(R.string.health_advise4);
                                } else if (temp <= 5) {
                                    return getString(R.string.health_advise6);
                                } else {
                                    return getString(R.string.health_advise5);
                                }
                            }
                        }
                    }
                } else {
                    return getString(R.string.health_declaration);
                }
            } else {
                return getString(R.string.health_declaration);
            }
        }
        // Reached only when the temperature text does not pass CommonUtils.isDigitsOnly.
        return "";
    }

    private void hideCardsFrom(int position) {
        // Hides cards from the given index to the last. A list of five or more hides none.
        for (int i = position; i < 5; i++) {
            newsCardLayouts[i].setVisibility(View.GONE);
        }
    }

    protected void showLatestNews(List<LatestNews> newsList) {
        // Fills one card per item up to five, each with its title, its image and a click that
        // opens the detail page. The cached image name is the text after the last "/" in the URL,
        // so "img/cover.png" becomes "cover.png".
        hideCardsFrom(newsList.size());
        int i = 0;
        for (final LatestNews news : newsList) {
            newsTitleViews[i].setText(news.getTitle());
            newsCardLayouts[i].setVisibility(View.VISIBLE);
            String url = news.getUrl();
            if (!TextUtils.isEmpty(url)) {
                int index = url.lastIndexOf("/");
                String name = news.getUrl().substring(index + 1);
                if (ImageStorageUtils.isCachedFileExists("information", name)) {
                    Drawable drawable = ImageStorageUtils.loadImageDrawable("information", name);
                    // A cached file that fails to load is deleted and downloaded again, with the
                    // image cleared in the meantime.
                    if (drawable != null) {
                        newsCardImages[i].setImageDrawable(drawable);
                    } else {
                        newsCardImages[i].setImageDrawable(null);
                        ImageStorageUtils.deleteCachedFile("information", name);
                        loadNewsImage(newsCardImages[i], url);
                    }
                } else {
                    newsCardImages[i].setImageDrawable(null);
                    loadNewsImage(newsCardImages[i], url);
                }
            }

            newsCardLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail page opens only with a network connection, and gets the item's
                    // id, source, time and title.
                    if (!NetworkUtils.isNetworkAvailable(activity)) {
                        CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                        return;
                    }
                    Intent intent = AppPages.createIntent("app_info_detail");
                    intent.putExtra("id", news.getId());
                    intent.putExtra("from", news.getResource());
                    intent.putExtra("time", news.getTime());
                    intent.putExtra("title", news.getTitle());
                    startActivity(intent);
                }
            });
            // The loop stops after the fifth item, because the card arrays hold five slots.
            if (++i >= 5) {
                break;
            }
        }
    }

    private void loadNewsImage(final RoundImageView image, String url) {
        // Only a reply whose what is 1 carries the file path used to load the image. Other replies
        // are ignored.
        AccountDeviceRequests.downloadFile2(url, "information", new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 1) {
                    String filePath = (String) msg.obj;
                    Drawable drawable = ImageStorageUtils.loadImageDrawable("information", filePath);
                    image.setImageDrawable(drawable);
                }
                return true;
            }
        }));
    }

    private void updateEmptyState(List<BaseDevice> list) {
        // b ends false only when the smart-scene entry is managed and actually shown. If any
        // header entry is on screen, or the list has devices, the divider between devices and news
        // shows; otherwise the top divider does. For example, a logged-in user with no devices
        // sees the add entry and gets the device/news divider.
        boolean b = true;
        if (isSmartSceneEnabled()){
            b = !smartSceneLayout.isShown();
        }else{
            smartSceneLayout.setVisibility(View.GONE);
        }

        if (experienceDeviceLayout.isShown() || addDeviceLayout.isShown() || !b) {
            topDivider.setVisibility(View.GONE);
            deviceMsgDivider.setVisibility(View.VISIBLE);
        } else {
            if (list != null && list.size() > 0) {
                topDivider.setVisibility(View.GONE);
                deviceMsgDivider.setVisibility(View.VISIBLE);

            } else {
                deviceMsgDivider.setVisibility(View.GONE);
                topDivider.setVisibility(View.VISIBLE);
            }
        }
        // The subclass switch runs last, so it can hide the divider whatever was chosen above.
        if (!shouldShowDivider()){
            deviceMsgDivider.setVisibility(View.GONE);
        }


    }

    protected void onDeviceEditResult(Message msg, boolean success) {
        // On success msg.obj must be the updated device, whose card is redrawn through the title
        // payload. On failure it is the error text, which is shown when present.
        if (success) {
            BaseDevice device = (BaseDevice) msg.obj;
            dismissDialog2();
            if (adapter != null) {
                adapter.updateDeviceWithType(device, TYPE_EDIT_NAME);
            }
            CommonUtils.showToastRes(activity, R.string.tip_device_edit_success);
        } else {
            dismissDialog2();
            String exception = (String) msg.obj;
            if (exception != null) {
                CommonUtils.showShortToast(exception);
            }
        }
    }

    private void showTransferHostDialog(final BaseDevice device, final List<User> users) {
        editDialog = DialogFactory.createDialog(activity, 1);
        editDialog.setTitle(R.string.menu_del);
        editDialog.setContent(getString(R.string.host_delete_warn));
        editDialog.show();
        editDialog.setConfirmButton(R.string.go_tranfer, new ClickCallback() {
            @Override
            public void onAction() {
                // The arrays hold users.size() - 1 slots and take only users whose host field is
                // 0. Three users with one host give two names. Missing nicknames become "unknown".
                final String[] names = new String[users.size() - 1];
                final String[] uids = new String[users.size() - 1];
                int index = 0;
                for (User u : users) {
                    if (u.getHost() == 0) {
                        String name = u.getNickname();
                        if (TextUtils.isEmpty(name)) {
                            name = "unknown";
                        }
                        names[index] = name;
                        uids[index] = u.getUid();
                        index++;
                    }
                }
                final CloudDialog dialog = DialogFactory.createDialog(activity, 3);
                CommonUtils.setDialogSize(activity, dialog.getDialog());
                dialog.setTitle(R.string.title_transfer_host_to);
                dialog.setItems(names);
                dialog.show();
                dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        dialog.dismiss();
                        // The user's choice is confirmed in a second dialog. On confirm, with a
                        // network connection, the device is unbound as host and hosting is handed
                        // to the uid at the same index.
                        final CloudDialog dialog2 = DialogFactory.createDialog(activity, 1);
                        dialog2.setContent(getString(R.string.tip_tranfer_warn, names[position]));
                        dialog2.hideTitle();
                        dialog2.show();
                        dialog2.setConfirmButton(null, new ClickCallback() {
                            @Override
                            public void onAction() {
                                if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
                                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                                    return;
                                }
                                showLoadingDialog(activity.getString(R.string.operating));
                                AccountDeviceRequests.unbindDeviceByRole(device.getId(),
                                        EnumData.UnbindType.HOST_UNBIND, uids[position]);
                            }
                        });
                    }
                });
            }
        });
    }

    public void openRebindGuide(BaseDevice device) {
        // Opens the add guide in rebind mode for this device, passing its id, model and operation
        // type 5.
        Intent intent = AppPages.createIntent("app_add_guide");
        intent.putExtra("bindDevice", "rebind");
        intent.putExtra("deviceId", device.getId());
        intent.putExtra("deviceModel", device.getModelId());
        intent.putExtra("oper_type", 5);
        startActivity(intent);
    }

    private void showDeviceMenu(final BaseDevice device, final int position) {
        // Opens the long-press menu and remembers the device for handleDeviceRemoved. When the
        // device's category name starts with "200", the last menu entry is dropped.
        String[] names = getResources().getStringArray(R.array.home_device_oper_menu);
        menuDialog = DialogFactory.createDialog(activity, 3);
        selectedDeviceId = device.getId();
        menuDialog.setTitle("" + device.getName());
        menuDialog.show();
        String gartunerId = ProductCatalog.getInstance().getCategoryNameByCode(device.getModelId());
        if(!TextUtils.isEmpty(gartunerId)){
            if(gartunerId.startsWith("200")){
                String[] newNames = new String[names.length - 1];
                System.arraycopy(names,0,newNames,0,names.length - 1);//拷贝数组
                menuDialog.setItems(newNames);
            }else{
                menuDialog.setItems(names);
            }
        }else{
            menuDialog.setItems(names);
        }
        menuDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int option, long id) {
                // Menu entries by position: 0 share, 1 move to top, 2 rename, 3 delete, 4 rebind
                // guide.
                switch (option) {
                    case 0:
                        openShareDevice(device.getId());
                        break;
                    case 1:
                        // The first card is already on top. Otherwise, with a network connection,
                        // the device's index in the manager's list goes to DeviceHelper.moveItem,
                        // which builds the sort request.
                        if (position == 0) {
                            CommonUtils.showShortToastRes(R.string.tip_already_in_top);
                        } else {
                            if (!NetworkUtils.isNetworkAvailable(activity)) {
                                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                            } else {
                                ArrayList<BaseDevice> devices = DeviceManager2.getInstance().getDevices();
                                int index = devices.indexOf(adapter.getDevices().get(position));
                                LogUtils.logError(TAG, "置顶设备的原位置：" + index);
                                JSONObject j = DeviceHelper.moveItem(index, index, devices);
                                // reorderList and reorderFrom are stored before the request is
                                // sent. The next refreshDeviceView then rebuilds the cards even
                                // though the same devices remain.
                                reorderList = devices;
                                reorderFrom = position;
                                if (j != null) {
                                    showLoadingDialog(activity.getString(R.string.operating));
                                    AccountDeviceRequests.sortDevice2(j);
                                }
                            }
                        }
                        break;
                    case 2:
                        showEditNameDialog(device);
                        break;
                    case 3:
                        if (!NetworkUtils.isNetworkAvailable(activity)) {
                            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);

                        } else {
                            // A device with an unknown pid is deleted without checking its users.
                            // Otherwise the user list is fetched first, and onDeleteCheckResult
                            // picks the delete or transfer dialog.
                            if (device.isPidUnknown()) {
                                showDeleteDialog(device);
                            } else {
                                showLoadingDialog(activity.getString(R.string.operating));
                                pendingDevice = device;
                                awaitingResult = true;
                                AccountDeviceRequests.getDeviceUsers2(device.getId());
                            }
                        }


                        break;

                    case 4:
                        openRebindGuide(device);
                        break;
                }
                // The menu closes after every choice, including those that open another dialog.
                menuDialog.dismiss();
            }
        });
    }

}
