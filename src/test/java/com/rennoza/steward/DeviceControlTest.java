package com.rennoza.steward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.garrevan.base.util.ImageStorageUtils;
import com.rennoza.steward.view.DeviceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.cloud.CloudServer;
import stub.cloud.ControlRoutes;

/** A signed-in user opens a device from the home list and controls it through its panel. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceControlTest {

    private static final String PHONE = "13800000002";
    private static final String DID = "0000000000000012";

    private CloudServer cloud;
    private CloudServer.DeviceRecord socket;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(PHONE, AppHost.md5("secret12"));
        socket = cloud.addDevice(PHONE, DID, "Socket", "virm02");
        socket.firm = "SCT";
        socket.product = "007";
        socket.model = "P06";
        socket.resVer = "1";
        socket.online = true;
        socket.status.addProperty("1", 0);
        socket.status.addProperty("3", 24);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopSignedInApplication();
        cloud.stop();
    }

    /** The shipped SCT_007_P06 package as an earlier download left it in the app's resource folder. */
    static void keepShippedPackage(android.content.Context context) throws Exception {
        File folder = new File(ImageStorageUtils.getExternalDir(context, "").getAbsolutePath(), "garrevan/cloudWindow");
        folder.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "SCT_007_P06_1.zip")))) {
            for (String name : context.getAssets().list("SCT_007_P06")) {
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = context.getAssets().open("SCT_007_P06/" + name)) {
                    in.transferTo(zip);
                }
                zip.closeEntry();
            }
        }
    }

    /** Taps the home list's item that shows this text. */
    static void tapListItem(Activity main, String text) {
        View view = find(main.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.settle(1000);
    }

    private static View find(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the device in the home list until its screen opens: the first tap registers the device's type. */
    static Activity openFromHomeList(Activity main, String name) {
        tapListItem(main, name);
        Activity screen = AppHost.follow(main);
        if (screen == null) {
            tapListItem(main, name);
            screen = AppHost.follow(main);
        }
        screen.onWindowFocusChanged(true);
        AppHost.settle(1000);
        return screen;
    }

    @Test
    public void tapOnThePanelSwitchesTheDeviceAndShowsItsNewStatus() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret12", context -> {
            AppHost.grantPermissions(context);
            keepShippedPackage(context);
        });
        Activity panel = openFromHomeList(main, "Socket");
        assertTrue(panel instanceof DeviceActivity);
        // the status the screen queried at the stand-in
        assertTrue(AppHost.visibleTexts(panel.getWindow().getDecorView()).containsAll(Arrays.asList("OFF", "24")));

        AppHost.click(panel.getWindow().getDecorView(), "Switch");
        AppHost.settle(1000);

        assertEquals("1", cloud.getDevice(DID).status.get("1").getAsString());
        assertTrue(AppHost.visibleTexts(panel.getWindow().getDecorView()).contains("ON"));
    }

    @Test
    public void aTypeNotShippedIsDownloadedFromTheCloudAndOpens() throws Exception {
        // another model, whose package the cloud builds from the shipped one
        socket.modelId = "virm05";
        socket.product = "008";
        socket.model = "P01";
        socket.resVer = "2";
        ControlRoutes.servePackage(cloud, "virm05", "SCT_008_P01", "2", new File("src/main/assets/SCT_007_P06"));
        Activity main = AppHost.signedIn(cloud, PHONE, "secret12", AppHost::grantPermissions);

        Activity panel = openFromHomeList(main, "Socket");

        assertTrue(panel instanceof DeviceActivity);
        assertTrue(AppHost.visibleTexts(panel.getWindow().getDecorView()).containsAll(Arrays.asList("OFF", "24")));
        assertTrue(new File(ImageStorageUtils.getExternalDir(main, "").getAbsolutePath(),
                "garrevan/cloudWindow/SCT_008_P01/design.xml").exists());
    }

    @Test
    public void anOfflineDeviceShowsItIsOfflineAndSendsNothing() throws Exception {
        socket.online = false;
        Activity main = AppHost.signedIn(cloud, PHONE, "secret12", context -> {
            AppHost.grantPermissions(context);
            keepShippedPackage(context);
        });
        Activity panel = openFromHomeList(main, "Socket");

        assertEquals(View.VISIBLE, panel.findViewById(com.garrevan.baseapp.R.id.offline_status_layout).getVisibility());
        AppHost.click(panel.getWindow().getDecorView(), "Switch");
        AppHost.settle(1000);
        assertTrue(cloud.commands.isEmpty());
        assertEquals("0", cloud.getDevice(DID).status.get("1").getAsString());
    }
}
