package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garrevan.garrevan.adapter.AppPages;
import com.ixritec.ralvitra.bean.export.DeviceUpgrade;
import com.ixritec.ralvitra.manager.MessageManager2;
import com.rennoza.steward.view.DeviceAboutActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;

/** A device's about screen shows the firmware the cloud offers; an upgrade reports its progress to the screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceAboutTest {

    private static final String ME = "13800000001";
    private static final String LAMP = "0000000000000001";

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(ME, AppHost.md5("secret12"));
        CloudServer.DeviceRecord lamp = cloud.addDevice(ME, LAMP, "Lamp", "plug1");
        lamp.online = true;
        lamp.newVersion = "2.0";
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        AppHost.forgetSession();
        cloud.stop();
    }

    private static View upgrading(Activity main) {
        View name = AppHost.find(main.findViewById(com.garrevan.baseapp.R.id.recycler_view), "Lamp");
        while (!(name.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            name = (View) name.getParent();
        }
        return name.findViewById(com.garrevan.baseapp.R.id.device_upgrade_layout);
    }

    @Test
    public void theOfferedFirmwareIsShownAndTheUpgradeReportsItsProgress() throws Exception {
        Activity main = AppHost.signedIn(cloud, ME, "secret12");
        // the device screen's menu opens its about screen
        Intent intent = AppPages.createIntent("app_device_about");
        intent.putExtra("deviceId", LAMP);
        Activity about = AppHost.launch(main.getApplication(), intent);
        assertTrue(about instanceof DeviceAboutActivity);
        List<String> texts = AppHost.visibleTexts(about.getWindow().getDecorView());
        assertTrue(texts.contains("Firmware: 2.0"));
        assertEquals(View.VISIBLE, about.findViewById(com.garrevan.baseapp.R.id.version_img).getVisibility());

        // opened without the device's attributes, help and problems have no pages yet
        for (int row : new int[] {com.garrevan.baseapp.R.id.help_layout, com.garrevan.baseapp.R.id.problem_layout}) {
            ShadowToast.reset();
            click(about.getWindow().getDecorView(), row);
            assertEquals("No develop", ShadowToast.getTextOfLatestToast());
        }

        click(about.getWindow().getDecorView(), com.garrevan.baseapp.R.id.version_layout);
        Intent update = shadowOf(about).getNextStartedActivity();
        assertEquals("app_module_update", update.getAction());
        assertEquals(LAMP, update.getSerializableExtra("moduleInfo"));

        // what the module update screen sends
        DeviceUpgrade upgrade = new DeviceUpgrade();
        upgrade.setDeviceId(LAMP);
        upgrade.setOtaType(1);
        MessageManager2.getInstance().sendUpgrade(upgrade);
        for (int i = 0; i < 20 && upgrading(main).getVisibility() != View.VISIBLE; i++) {
            AppHost.settle(50);
        }
        assertEquals(View.VISIBLE, upgrading(main).getVisibility());

        AppHost.settle(3000);
        assertEquals("Module upgrade success: Lamp", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, upgrading(main).getVisibility());
        assertEquals("2.0", cloud.getDevice(LAMP).version);
        assertTrue(AppHost.visibleTexts(about.getWindow().getDecorView()).contains("Firmware: Latest version"));
        assertEquals(View.GONE, about.findViewById(com.garrevan.baseapp.R.id.version_img).getVisibility());
    }
}
