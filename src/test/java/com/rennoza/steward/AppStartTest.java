package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static com.rennoza.steward.AppHost.launchApp;
import static com.rennoza.steward.AppHost.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;

import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.garrevan.view.GuideActivity;
import com.garrevan.garrevan.view.MainActivity;
import com.google.gson.JsonObject;
import com.ixritec.ralvitra.util.Server;
import com.rennoza.steward.view.FindFragment;
import com.rennoza.steward.view.HomeFragment;
import com.rennoza.steward.view.SplashActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.cloud.CloudServer;

/** The app's start: MyApplication, the splash with its protocol dialog, the guide and the main screen. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {

    private CloudServer cloud;
    private final AtomicInteger timestamps = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        // the SDK asks the time as soon as CloudService is bound
        cloud.route("GET", "/v1/system/timestamp", false, call -> {
            timestamps.incrementAndGet();
            JsonObject data = new JsonObject();
            data.addProperty("ts", System.currentTimeMillis());
            return data;
        });
        cloud.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        cloud.stop();
    }

    private static String agree(Application app) {
        return app.getString(R.string.agree);
    }

    @Test
    public void startReachesTheMainScreenWithTheSdkOnTheStandIn() throws Exception {
        Application app = AppHost.startApplication(cloud);
        assertTrue(app instanceof MyApplication);
        assertEquals(cloud.getHttpServer(), ServerConfig.apiBase);
        assertEquals(cloud.getHttpServer() + "/v1", Server.baseUrl);
        assertEquals("127.0.0.1", Server.loginAddr);
        assertTrue("CloudService bound and the SDK asked the stand-in", timestamps.get() > 0);

        Activity splash = launchApp(app);
        assertTrue(splash instanceof SplashActivity);
        click(shownDialog().getWindow().getDecorView(), agree(app));
        Activity guide = follow(splash);
        assertTrue(guide instanceof GuideActivity);
        click(guide.getWindow().getDecorView(), com.garrevan.baseapp.R.id.btn_enter);
        Activity main = follow(guide);

        assertTrue(main instanceof MainActivity);
        assertTrue(((MainActivity) main).getHomeFragment() instanceof HomeFragment);
        for (int tab : StartApp.TABS) {
            assertNotNull(main.findViewById(tab));
        }
        click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.indicator_find);
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains(app.getString(R.string.tab_service)));
        assertTrue(((MainActivity) main).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof FindFragment));
    }

    @Test
    public void firstStartAsksForTheProtocolBeforeInitSdks() throws Exception {
        CloudWindowApp app = (CloudWindowApp) AppHost.startApplication(cloud);
        Activity splash = launchApp(app);
        Dialog protocol = shownDialog();

        assertNotNull("protocol dialog", protocol);
        assertNull("initSdks not called yet", app.appHelper);
        assertNull(follow(splash));

        click(protocol.getWindow().getDecorView(), agree(app));
        assertNotNull("initSdks called", app.appHelper);
        assertTrue(follow(splash) instanceof GuideActivity);
    }

    @Test
    public void rejectingTheProtocolEndsTheSplash() throws Exception {
        CloudWindowApp app = (CloudWindowApp) AppHost.startApplication(cloud);
        Activity splash = launchApp(app);

        click(shownDialog().getWindow().getDecorView(), app.getString(R.string.reject));

        assertNull(follow(splash));
        assertTrue(splash.isFinishing());
        assertNull(app.appHelper);
    }

    @Test
    public void protocolAgreedOnAnEarlierStartIsNotAskedAgain() throws Exception {
        TestMyApplication.BeforeStart earlierRun = context -> context.getSharedPreferences("cloudwindow", Context.MODE_PRIVATE)
                .edit().putBoolean("read_and_agree_protocol", true).putBoolean("firstUse", false).commit();
        CloudWindowApp app = (CloudWindowApp) AppHost.startApplication(cloud, earlierRun);

        assertNotNull("initSdks at the application's start", app.appHelper);
        Activity splash = launchApp(app);
        assertNull(shownDialog());
        assertTrue(follow(splash) instanceof MainActivity);
    }
}
