package com.rennoza.steward;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.data.DBUtil;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.connection.ConnectionManager;
import com.ixritec.ralvitra.manager.MsgListenerManager;
import com.ixritec.ralvitra.util.AppConfig2;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stub.cloud.CloudServer;

/**
 * What a phone does around the app, for the start command and the start's tests under Robolectric (with
 * @LazyApplication, so that the app starts when asked): a fresh process, the server addresses kept in the
 * app's own settings from an earlier run, the launcher starting activities by their intents, time passing.
 */
final class AppHost {

    /** Print each screen reached (the start command) or not (the tests). */
    static boolean print;

    private AppHost() {
    }

    /** Stores the cloud's addresses as the app's server settings (DBUtil's SERVER table), then starts the app. */
    static Application startApplication(CloudServer cloud) throws Exception {
        return startApplication(cloud, null);
    }

    /** The same, after what an earlier run of the app kept (earlierRun). */
    static Application startApplication(CloudServer cloud, TestMyApplication.BeforeStart earlierRun) throws Exception {
        freshProcess();
        // a phone's shared storage is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        TestMyApplication.beforeStart = context -> {
            new DBUtil(context) { }.saveServerAddresses(cloud.getHttpServer(), "127.0.0.1:" + cloud.getTcpPort());
            if (earlierRun != null) {
                earlierRun.run(context);
            }
        };
        Application app = RuntimeEnvironment.getApplication();
        settle(1000);
        return app;
    }

    /** A new process starts without the state that an earlier test's application left in static fields. */
    private static void freshProcess() throws Exception {
        Field db = DBUtil.class.getDeclaredField("instance");
        db.setAccessible(true);
        db.set(null, null);
        // the product catalog an earlier test's application loaded
        Field catalog = com.garrevan.base.ProductCatalog.class.getDeclaredField("instance");
        catalog.setAccessible(true);
        java.lang.reflect.Constructor<?> fresh = com.garrevan.base.ProductCatalog.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        catalog.set(null, fresh.newInstance());
        dropMessageReceivers();
        CloudWindowApp.isSdkReady = false;
        CloudWindowApp.isForeground = false;
        forgetSession();
    }

    /** The SDK's listeners and the app's screens that receive its messages live as long as the process. */
    private static void dropMessageReceivers() throws Exception {
        Field listeners = MsgListenerManager.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(MsgListenerManager.getInstance())).clear();
        Field handlers = BroadcastHandler.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        ((List<?>) handlers.get(null)).clear();
    }

    /** Ends the binding to CloudService and its connection thread, as the process's end would. */
    static void stopApplication() throws Exception {
        if (AppConfig2.serviceClient != null) {
            RuntimeEnvironment.getApplication().unbindService(AppConfig2.serviceClient.serviceConnection);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ConnectionManager.getInstance().join(5000);
        AppConfig2.serviceClient = null;
        AppConfig2.wanConnected = false;
        AppConfig2.currentUser = new User();
        dropMessageReceivers();
    }

    /** The launcher's start of the app: the activity of its MAIN/LAUNCHER intent. */
    static Activity launchApp(Application app) {
        return launch(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts the activity that the intent resolves to, as the system does. */
    static Activity launch(Application app, Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new AssertionError("no activity for " + intent);
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(1000);
        printScreen(activity);
        return activity;
    }

    /** Lets the activity's delayed work run, then starts the activity it asked for, if any. */
    static Activity follow(Activity from) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle(500);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            if (print) {
                System.out.println("(" + from.getClass().getSimpleName() + " started nothing)");
            }
            return null;
        }
        return launch(from.getApplication(), next);
    }

    /** Runs the main looper while background threads (SDK, HTTP) answer. */
    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** md5 of the plain text, as the app sends a password and the cloud keeps it. */
    static String md5(String plain) throws Exception {
        return String.format("%032x", new java.math.BigInteger(1,
                java.security.MessageDigest.getInstance("MD5").digest(plain.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
    }

    /** From the app's start (protocol agreed, guide passed) to the main screen. */
    static Activity startToMain(CloudServer cloud) throws Exception {
        Application app = startApplication(cloud);
        Activity splash = launchApp(app);
        click(shownDialog().getWindow().getDecorView(), app.getString(R.string.agree));
        Activity guide = follow(splash);
        click(guide.getWindow().getDecorView(), com.garrevan.baseapp.R.id.btn_enter);
        return follow(guide);
    }

    /** On the sign-in screen: the name and password typed, the protocol agreed, sign-in tapped. */
    static void signIn(Activity login, String name, String password) {
        ((android.widget.EditText) login.findViewById(com.garrevan.baseapp.R.id.login_name_edit)).setText(name);
        ((android.widget.EditText) login.findViewById(com.garrevan.baseapp.R.id.login_pwd_edit)).setText(password);
        click(login.getWindow().getDecorView(), com.garrevan.baseapp.R.id.has_read_protocol_layout);
        click(login.getWindow().getDecorView(), com.garrevan.baseapp.R.id.login_btn);
        settle(3000);
    }

    /** From the app's start, through the home tab's sign-in, to the main screen of a signed-in user. */
    static Activity signedIn(CloudServer cloud, String name, String password) throws Exception {
        Activity main = startToMain(cloud);
        click(main.getWindow().getDecorView(), main.getString(R.string.me_login));
        Activity login = follow(main);
        signIn(login, name, password);
        return main;
    }

    /** The dialog shown last and still showing, or null. */
    static Dialog shownDialog() {
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown = dialog;
            }
        }
        return shown;
    }

    static void printScreen(Activity activity) {
        if (!print) {
            return;
        }
        System.out.println("== screen " + activity.getClass().getName());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
        Dialog dialog = shownDialog();
        if (dialog != null) {
            printDialog(dialog);
        }
    }

    static void printDialog(Dialog dialog) {
        if (!print) {
            return;
        }
        System.out.println("== dialog");
        for (String text : visibleTexts(dialog.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }

    /** The texts a user sees: shown text views inside the window. */
    static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Clicks the shown view with this text. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        if (print) {
            System.out.println("-> click \"" + text + "\"");
        }
        view.performClick();
        settle(500);
    }

    /** Clicks the view with this id. */
    static void click(View root, int id) {
        View view = root.findViewById(id);
        if (print) {
            System.out.println("-> click " + root.getResources().getResourceEntryName(id));
        }
        view.performClick();
        settle(500);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row of a list (a ListView's item, as in a dialog's menu) that shows this text. */
    static void clickItem(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("no row shows \"" + text + "\"");
        }
        while (!(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
        int position = list.getPositionForView(view);
        if (print) {
            System.out.println("-> tap row \"" + text + "\"");
        }
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        settle(500);
    }

    /** Lets time pass frame by frame while the screen draws, so that animated views (a drawer) move. */
    static void frames(Activity activity, long ms) {
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /**
     * After stopApplication, for a test that signs in again in the same JVM: what a new process would not keep,
     * the app's and UserSession's signed-in user (UserSession takes the SDK's new one) and the main screen's shown tab.
     */
    static void forgetSession() {
        com.garrevan.base.util.AppContext.currentUser = new com.garrevan.base.domain.User();
        com.garrevan.garrevan.helper.UserSession.currentUser = AppConfig2.currentUser;
        com.garrevan.garrevan.helper.UserSession.user = AppConfig2.currentUser;
        com.garrevan.garrevan.view.MainActivity.currentTab = 0;
    }

    /** WeChat's answer (sign-in, share or pay) sent back to the app's entry activity, as the WeChat app sends it. */
    static Activity answerFromWeChat(Application app, String entry, com.tencent.mm.opensdk.modelbase.BaseResp resp) {
        com.tencent.mm.opensdk.channel.MMessageActV2.Args args = new com.tencent.mm.opensdk.channel.MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi." + entry;
        args.bundle = new android.os.Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString(com.tencent.mm.opensdk.constants.ConstantsAPI.Token.WX_TOKEN_KEY,
                com.tencent.mm.opensdk.constants.ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        com.tencent.mm.opensdk.channel.MMessageActV2.send(app, args);
        Intent answer = shadowOf(app).getNextStartedActivity();
        ResolveInfo info = app.getPackageManager().resolveActivity(answer, 0);
        // the activity-alias that WeChat names leads to the app's entry activity
        return launch(app, new Intent(answer).setClassName(app, info.activityInfo.targetActivity));
    }

    /** The screen shown again when the one above it closes: paused and resumed, as Android does. */
    static void resume(Activity activity) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        settle(500);
    }

    /** What a phone's user allowed at an earlier start: the storage and location permissions. */
    static void grantPermissions(android.content.Context context) {
        shadowOf((Application) context.getApplicationContext()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** signedIn, after what an earlier run of the app kept (earlierRun). */
    static Activity signedIn(CloudServer cloud, String name, String password, TestMyApplication.BeforeStart earlierRun)
            throws Exception {
        Application app = startApplication(cloud, earlierRun);
        Activity splash = launchApp(app);
        click(shownDialog().getWindow().getDecorView(), app.getString(R.string.agree));
        Activity guide = follow(splash);
        click(guide.getWindow().getDecorView(), com.garrevan.baseapp.R.id.btn_enter);
        Activity main = follow(guide);
        click(main.getWindow().getDecorView(), main.getString(R.string.me_login));
        signIn(follow(main), name, password);
        return main;
    }

    /** stopApplication, and what else a new process would not keep: the devices, their types and their views. */
    static void stopSignedInApplication() throws Exception {
        stopApplication();
        com.garrevan.garrevan.service.DeviceManager2.getInstance().clearDevices();
        com.garrevan.view.container.DeviceViewManager.clearAllViews();
    }

    /** Taps the list item that shows this text, as a finger on its text reaches the item. */
    static void tapItem(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle(500);
    }

    /** The phone is on the Wi-Fi network ssid (null: one whose name it can't read), at 127.0.0.1. */
    static void onWifi(Context context, String ssid) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(wifi).setSSID(ssid);
        }
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setFrequency(2412);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }
}
