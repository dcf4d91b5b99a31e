package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garrevan.garrevan.view.LoginActivity;
import com.garrevan.garrevan.view.MainActivity;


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
        cloud.addUser("13800000001", AppHost.md5("secret12"));
        cloud.addDevice("13800000001", "0000000000000001", "Living room plug", "plug1");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        cloud.stop();
    }

    /** From the app's start to the sign-in screen, the name and password typed and the protocol agreed. */
    private Activity signIn(String name, String password) throws Exception {
        main = AppHost.startToMain(cloud);
        click(main.getWindow().getDecorView(), main.getString(R.string.me_login));
        Activity login = follow(main);
        assertTrue(login instanceof LoginActivity);
        AppHost.signIn(login, name, password);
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

    /** A refused sign-in shows the cloud's reason from the error-code file that the app fetched from it. */
    @Test
    public void refusedSignInShowsTheCloudsReason() throws Exception {
        Activity login = signIn("13800000001", "wrong123");

        assertFalse(login.isFinishing());
        assertEquals(0, cloud.connectionsOf("13800000001"));
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());

        AppHost.signIn(login, "13800000009", "secret12");
        assertFalse(login.isFinishing());
        assertEquals("This account does not exist", ShadowToast.getTextOfLatestToast());
    }
}
