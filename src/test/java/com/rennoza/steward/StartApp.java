package com.rennoza.steward;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrevan.base.data.DBUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import stub.cloud.CloudServer;

/**
 * The app's start as a phone does it, against the cloud stand-in on 127.0.0.1, printing each screen it
 * reaches with its visible text. Run: mvn -B -q test -Dtest=StartApp
 * (not one of the tests: surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    /** The main screen's tabs: home, mall, find, me. */
    static final int[] TABS = {com.garrevan.baseapp.R.id.indicator_home, com.garrevan.baseapp.R.id.indicator_mall,
            com.garrevan.baseapp.R.id.indicator_find, com.garrevan.baseapp.R.id.indicator_me};

    @Test
    public void start() throws Exception {
        CloudServer cloud = new CloudServer();
        cloud.start();
        System.out.println("cloud stand-in: " + cloud.getHttpServer() + ", login server 127.0.0.1:" + cloud.getTcpPort());
        try {
            Application app = startApplication(cloud);
            System.out.println("application: " + app.getClass().getSuperclass().getName() + " started");

            Activity splash = launch(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            Dialog protocol = shownDialog();
            printDialog(protocol);
            click(protocol.getWindow().getDecorView(), app.getString(R.string.agree));

            Activity next = follow(splash);
            if (next instanceof com.garrevan.garrevan.view.GuideActivity) {
                click(next.getWindow().getDecorView(), com.garrevan.baseapp.R.id.btn_enter);
                next = follow(next);
            }
            if (next instanceof com.garrevan.garrevan.view.MainActivity) {
                for (int tab : TABS) {
                    click(next.getWindow().getDecorView(), tab);
                    printScreen(next);
                }
            }
        } finally {
            cloud.stop();
        }
    }

    /** Stores the server addresses as the app's own settings (DBUtil's SERVER table), then starts the app. */
    static Application startApplication(CloudServer cloud) {
        TestMyApplication.beforeStart = context -> new DBUtil(context) { }
                .saveServerAddresses(cloud.getHttpServer(), "127.0.0.1:" + cloud.getTcpPort());
        Application app = RuntimeEnvironment.getApplication();
        settle(1000);
        return app;
    }

    /** Starts the activity that the intent resolves to, as the system does, and prints it. */
    static Activity launch(Application app, Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        Class<? extends Activity> type;
        try {
            type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle(1000);
        Activity activity = controller.get();
        printScreen(activity);
        return activity;
    }

    /** Lets the activity's delayed work run, then starts the activity it asked for, if any. */
    static Activity follow(Activity from) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle(500);
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            System.out.println("(" + from.getClass().getSimpleName() + " started nothing)");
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

    static Dialog shownDialog() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    static void printScreen(Activity activity) {
        System.out.println("== screen " + activity.getClass().getName());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
        Dialog dialog = shownDialog();
        if (dialog != null && dialog.getOwnerActivity() == activity) {
            printDialog(dialog);
        }
    }

    static void printDialog(Dialog dialog) {
        System.out.println("== dialog");
        for (String text : visibleTexts(dialog.getWindow().getDecorView())) {
            System.out.println("   " + text);
        }
    }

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

    /** Clicks the visible view showing this text. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        System.out.println("-> click \"" + text + "\"");
        view.performClick();
        settle(500);
    }

    static void click(View root, int id) {
        View view = root.findViewById(id);
        System.out.println("-> click " + root.getResources().getResourceEntryName(id));
        view.performClick();
        settle(500);
    }

    private static View find(View view, String text) {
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
}
