package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import com.garrevan.base.define.Constant;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.service.UpdateService;
import com.rennoza.steward.view.AboutActivity;
import com.rennoza.steward.view.Feedback;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.AppRoutes;
import stub.cloud.CloudServer;

/** The Me and Service tabs: feedback, the about screen, the app's update check and download. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MeTabTest {

    private static final String ME = "13800000001";

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(ME, AppHost.md5("secret12"));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        AppHost.forgetSession();
        cloud.stop();
    }

    private static Activity meTab(Activity main, int text) {
        click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.indicator_me);
        click(main.getWindow().getDecorView(), main.getString(text));
        return main;
    }

    /** The update service that the app asked the system to start, or null (the SDK starts its own service too). */
    private static Intent updateServiceStarted(Activity main) {
        Intent started;
        do {
            started = shadowOf(main.getApplication()).getNextStartedService();
        } while (started != null && !UpdateService.class.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    @Test
    public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
        Activity main = AppHost.signedIn(cloud, ME, "secret12");
        click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.indicator_find);
        click(main.getWindow().getDecorView(), main.getString(com.garrevan.baseapp.R.string.feedback));
        Activity feedback = follow(main);
        assertTrue(feedback instanceof Feedback);

        click(feedback.getWindow().getDecorView(), com.garrevan.baseapp.R.id.submit);
        assertEquals(feedback.getString(com.garrevan.baseapp.R.string.please_input), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(com.garrevan.baseapp.R.id.feedback_content)).setText("The plug goes offline at night");
        ((EditText) feedback.findViewById(com.garrevan.baseapp.R.id.feedback_contact)).setText("me@example.com");
        click(feedback.getWindow().getDecorView(), com.garrevan.baseapp.R.id.submit);
        AppHost.settle(1000);

        assertTrue(feedback.isFinishing());
        assertEquals(1, AppRoutes.of(cloud).feedbacks.size());
        assertEquals("The plug goes offline at night", AppRoutes.of(cloud).feedbacks.get(0).get("content").getAsString());
        assertEquals("me@example.com", AppRoutes.of(cloud).feedbacks.get(0).get("contact").getAsString());
    }

    @Test
    public void serviceTabOpensCommonProblemsAndDialsTheHotline() throws Exception {
        Activity main = AppHost.startToMain(cloud);
        click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.indicator_find);
        click(main.getWindow().getDecorView(), main.getString(com.garrevan.baseapp.R.string.common_problem));
        Intent problems = shadowOf(main).getNextStartedActivity();
        assertEquals("app_web", problems.getAction());
        assertEquals(main.getString(com.garrevan.baseapp.R.string.url_question), problems.getStringExtra("url"));

        click(main.getWindow().getDecorView(), main.getString(com.garrevan.baseapp.R.string.service_hotline));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + main.getString(com.garrevan.baseapp.R.string.service_hotline_num), dial.getDataString());
    }

    @Test
    public void healthSetsTheDailyTargetWithinItsRange() throws Exception {
        Application app = AppHost.startApplication(cloud);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        Activity health = AppHost.launch(app, AppPages.createIntent("app_me_health"));
        assertTrue(AppHost.visibleTexts(health.getWindow().getDecorView()).contains("7000 steps"));

        click(health.getWindow().getDecorView(), com.garrevan.baseapp.R.id.set_target_step);
        Dialog dialog = AppHost.shownDialog();
        EditText input = findEdit(dialog.getWindow().getDecorView());
        input.setText("0");
        click(dialog.getWindow().getDecorView(), app.getString(com.garrevan.baseapp.R.string.confirm));
        assertEquals(app.getString(com.garrevan.baseapp.R.string.step_range), ShadowToast.getTextOfLatestToast());
        input.setText("8000");
        click(dialog.getWindow().getDecorView(), app.getString(com.garrevan.baseapp.R.string.confirm));
        assertTrue(AppHost.visibleTexts(health.getWindow().getDecorView()).contains("8000 steps"));
    }

    private static EditText findEdit(android.view.View view) {
        if (view instanceof EditText && view.getVisibility() == android.view.View.VISIBLE) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void informationPageShowsItsContentOrItsFailure() throws Exception {
        AppRoutes.of(cloud).publishInfo("42", "<p>Spring sale</p>");
        Application app = AppHost.startApplication(cloud);
        // as the home screen's information card opens a page
        Intent intent = AppPages.createIntent("app_info_detail");
        intent.putExtra("id", "42");
        intent.putExtra("title", "News");
        intent.putExtra("time", "1700000000");
        Activity page = AppHost.launch(app, intent);
        assertTrue(AppHost.visibleTexts(page.getWindow().getDecorView()).contains("News"));
        assertEquals("<p>Spring sale</p>", shadowOf((android.webkit.WebView) page.findViewById(com.garrevan.baseapp.R.id.webView))
                .getLastLoadDataWithBaseURL().data);

        intent.putExtra("id", "43");
        Activity missing = AppHost.launch(app, intent);
        assertEquals(android.view.View.VISIBLE, missing.findViewById(com.garrevan.baseapp.R.id.load_fail).getVisibility());
    }

    @Test
    public void afterSalesFeedbackAsksASignedOutUserToSignIn() throws Exception {
        Activity main = meTab(AppHost.startToMain(cloud), com.garrevan.baseapp.R.string.sailed_service);
        Activity service = follow(main);
        assertTrue(service instanceof com.garrevan.garrevan.view.SailedServiceActivity);
        assertTrue(AppHost.visibleTexts(service.getWindow().getDecorView()).contains(main.getString(com.garrevan.baseapp.R.string.sailed_service)));

        click(service.getWindow().getDecorView(), main.getString(com.garrevan.baseapp.R.string.feedback));
        assertEquals("app_login", shadowOf(service).getNextStartedActivity().getAction());
    }

    @Test
    public void aboutShowsTheAppsVersion() throws Exception {
        Activity main = meTab(AppHost.startToMain(cloud), com.garrevan.baseapp.R.string.about);
        Activity about = follow(main);

        assertTrue(about instanceof AboutActivity);
        assertTrue(AppHost.visibleTexts(about.getWindow().getDecorView()).contains("Version 1.0.7.5"));
    }

    @Test
    public void newerVersionIsOfferedAndDownloaded() throws Exception {
        byte[] apk = "a newer package".getBytes("UTF-8");
        AppRoutes.of(cloud).publish("1.0.8", 11, "Faster device list", apk);
        Activity main = AppHost.startToMain(cloud);
        click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.indicator_me);
        click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.me_version_layout);
        AppHost.settle(1000);

        Dialog offer = AppHost.shownDialog();
        assertNotNull(offer);
        assertTrue(AppHost.visibleTexts(offer.getWindow().getDecorView()).contains("Faster device list"));
        click(offer.getWindow().getDecorView(), main.getString(com.garrevan.baseapp.R.string.start_update));
        // the system starts the service the dialog asked for
        Intent started = updateServiceStarted(main);
        assertNotNull(started);
        Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
        File file = new File(Constant.cloudBaseDirAlt, "app-1.0.8.apk");
        for (int i = 0; i < 50 && !file.exists(); i++) {
            AppHost.settle(100);
        }
        AppHost.settle(500);

        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // the main screen goes on to install it: it asks first to allow installing packages
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void sameVersionIsNotOffered() throws Exception {
        AppRoutes.of(cloud).publish("1.0.7.5", 10, "This version", new byte[] {1});
        Activity main = AppHost.startToMain(cloud);
        click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.indicator_me);
        click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.me_version_layout);
        AppHost.settle(1000);

        assertEquals(main.getString(com.garrevan.baseapp.R.string.no_new_version), ShadowToast.getTextOfLatestToast());
        assertNull(AppHost.shownDialog());
        assertNull(updateServiceStarted(main));
    }
}
