package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static com.rennoza.steward.AppHost.launchApp;
import static com.rennoza.steward.AppHost.printScreen;
import static com.rennoza.steward.AppHost.shownDialog;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;

import com.garrevan.base.util.CommonUtils;

import com.garrevan.garrevan.view.GuideActivity;
import com.garrevan.garrevan.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.cloud.CloudServer;

/**
 * The app's start as a phone does it, against the cloud stand-in on 127.0.0.1, printing each screen it
 * reaches with its visible text: the splash and its protocol dialog, the guide of a first start, the main
 * screen and each of its tabs, the sign-in screen that the home tab opens, a user's sign-in and the home tab
 * with the user's device. Run: mvn -B -q test -Dtest=StartApp (surefire runs it only when named).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    /** The main screen's tabs: home, mall, find, me. */
    static final int[] TABS = {com.garrevan.baseapp.R.id.indicator_home, com.garrevan.baseapp.R.id.indicator_mall,
            com.garrevan.baseapp.R.id.indicator_find, com.garrevan.baseapp.R.id.indicator_me};

    @Test
    public void start() throws Exception {
        AppHost.print = true;
        CloudServer cloud = new CloudServer();
        cloud.start();
        cloud.addUser("13800000001", CommonUtils.hashHexTrimmed("secret12", 32));
        cloud.addDevice("13800000001", "0000000000000001", "Living room plug", "plug1");
        System.out.println("cloud stand-in: " + cloud.getHttpServer() + ", login server 127.0.0.1:" + cloud.getTcpPort());
        try {
            Application app = AppHost.startApplication(cloud);
            System.out.println("application: " + MyApplication.class.getName() + " started");

            Activity splash = launchApp(app);
            Dialog protocol = shownDialog();
            if (protocol != null) {
                click(protocol.getWindow().getDecorView(), app.getString(R.string.agree));
            }
            Activity next = follow(splash);
            if (next instanceof GuideActivity) {
                click(next.getWindow().getDecorView(), com.garrevan.baseapp.R.id.btn_enter);
                next = follow(next);
            }
            if (next instanceof MainActivity) {
                for (int tab : TABS) {
                    click(next.getWindow().getDecorView(), tab);
                    printScreen(next);
                }
                // the home tab asks a user who is not signed in to sign in
                click(next.getWindow().getDecorView(), TABS[0]);
                click(next.getWindow().getDecorView(), app.getString(R.string.me_login));
                Activity login = follow(next);
                // a user of the stand-in signs in; the home tab lists the user's devices
                ((EditText) login.findViewById(com.garrevan.baseapp.R.id.login_name_edit)).setText("13800000001");
                ((EditText) login.findViewById(com.garrevan.baseapp.R.id.login_pwd_edit)).setText("secret12");
                click(login.getWindow().getDecorView(), com.garrevan.baseapp.R.id.has_read_protocol_layout);
                click(login.getWindow().getDecorView(), com.garrevan.baseapp.R.id.login_btn);
                AppHost.settle(3000);
                printScreen(next);
            }
        } finally {
            AppHost.stopApplication();
            cloud.stop();
        }
    }
}
