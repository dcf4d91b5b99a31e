package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static com.rennoza.steward.AppHost.launchApp;
import static com.rennoza.steward.AppHost.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.garrevan.base.error.ErrorCodes;
import com.garrevan.garrevan.view.LoginActivity;
import com.garrevan.garrevan.view.MainActivity;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;

/** A user signs in from the main screen's home tab: the SDK logs in at the stand-in and the home tab lists the user's devices. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignInTest {

    private CloudServer cloud;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        // the cloud keeps the password as the app sends it: md5 of the plain text
        cloud.addUser("13800000001", String.format("%032x",
                new BigInteger(1, MessageDigest.getInstance("MD5").digest("secret12".getBytes(StandardCharsets.UTF_8)))));
        cloud.addDevice("13800000001", "0000000000000001", "Living room plug", "plug1");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        cloud.stop();
    }

    /** From the app's start to the sign-in screen, the name and password typed and the protocol agreed. */
    private Activity signIn(String name, String password) throws Exception {
        Application app = AppHost.startApplication(cloud);
        Activity splash = launchApp(app);
        click(shownDialog().getWindow().getDecorView(), app.getString(R.string.agree));
        Activity guide = follow(splash);
        click(guide.getWindow().getDecorView(), com.garrevan.baseapp.R.id.btn_enter);
        main = follow(guide);
        click(main.getWindow().getDecorView(), app.getString(R.string.me_login));
        Activity login = follow(main);
        assertTrue(login instanceof LoginActivity);
        ((EditText) login.findViewById(com.garrevan.baseapp.R.id.login_name_edit)).setText(name);
        ((EditText) login.findViewById(com.garrevan.baseapp.R.id.login_pwd_edit)).setText(password);
        click(login.getWindow().getDecorView(), com.garrevan.baseapp.R.id.has_read_protocol_layout);
        click(login.getWindow().getDecorView(), com.garrevan.baseapp.R.id.login_btn);
        AppHost.settle(3000);
        return login;
    }

    @Test
    public void signInReachesTheHomeListWithTheUsersDevice() throws Exception {
        Activity login = signIn("13800000001", "secret12");

        assertTrue(login.isFinishing());
        assertEquals(1, cloud.connectionsOf("13800000001"));
        AppHost.printScreen(main);
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Living room plug"));
    }

    @Test
    public void wrongPasswordStaysOnTheSignInScreenWithTheFailure() throws Exception {
        Activity login = signIn("13800000001", "wrong123");

        assertFalse(login.isFinishing());
        assertEquals(0, cloud.connectionsOf("13800000001"));
        assertEquals(ErrorCodes.getInstance().getMessageByCode(CloudServer.CODE_AUTH), ShadowToast.getTextOfLatestToast());
    }
}
