package com.rennoza.steward;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.garrevan.garrevan.service.LocalDeviceManager;
import com.garrevan.garrevan.view.VirtualActivity;
import com.rennoza.steward.view.DeviceActivity;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.cloud.CloudServer;

/** The experience devices: shipped with the app, they run without the cloud. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VirtualDeviceTest {

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
    }

    @After
    public void tearDown() throws Exception {
        LocalDeviceManager.getInstance().clearLocalDevices();
        AppHost.stopSignedInApplication();
        cloud.stop();
    }

    @Test
    public void theVirtualSocketRunsWithTheCloudStopped() throws Exception {
        Activity main = AppHost.startToMain(cloud);
        cloud.stop();
        AppHost.click(main.getWindow().getDecorView(), main.getString(com.garrevan.baseapp.R.string.experience_device));
        Activity virtual = AppHost.follow(main);
        assertTrue(virtual instanceof VirtualActivity);

        // the first experience device: the socket of the shipped SCT_007_P06 package
        virtual.findViewById(com.garrevan.baseapp.R.id.preview_layout).performClick();
        Activity panel = AppHost.follow(virtual);
        assertTrue(panel instanceof DeviceActivity);
        panel.onWindowFocusChanged(true);
        // the screen shows the device's own status a moment after it draws the panel
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.settle(500);
        // the status the experience device starts with
        assertTrue(AppHost.visibleTexts(panel.getWindow().getDecorView()).containsAll(Arrays.asList("OFF", "24")));

        AppHost.click(panel.getWindow().getDecorView(), "Switch");

        assertTrue(AppHost.visibleTexts(panel.getWindow().getDecorView()).contains("ON"));
    }
}
