package com.rennoza.steward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.domain.DeviceView;
import com.rennoza.steward.view.DeviceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;

import stub.cloud.CloudServer;

/** A device of the home list opened as the list opens it: the screen draws the device's panel from its package. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceScreenTest {

    private static final String PHONE = "13800000000";
    private static final String DID = "dev-100";

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(PHONE, "secret");
        cloud.addDevice(PHONE, DID, "Socket", "virm02").online = true;
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        cloud.stop();
    }

    /** The SCT_007_P06 package as a download leaves it: its zip in the resource dir and the model's folder unpacked. */
    private static void unpackResources(Application app) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Constant.cloudBaseDirAlt = app.getFilesDir().getPath();
        File folder = new File(Constant.cloudBaseDirAlt, "SCT_007_P06");
        folder.mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Constant.cloudBaseDirAlt, "SCT_007_P06_1.zip")));
        for (String name : app.getAssets().list("SCT_007_P06")) {
            InputStream in = app.getAssets().open("SCT_007_P06/" + name);
            Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            in.close();
            zip.putNextEntry(new ZipEntry(name));
            zip.write(Files.readAllBytes(new File(folder, name).toPath()));
            zip.closeEntry();
        }
        zip.close();
    }

    private static String text(DeviceView view, String name) {
        return ((TextView) view.getMainContainer().getView(name).getView()).getText().toString();
    }

    @Test
    public void tappedDeviceOpensItsPanel() throws Exception {
        Application app = AppHost.startApplication(cloud);
        unpackResources(app);
        // the home list's device, as the cloud's device list gives it
        BaseDevice device = new BaseDevice();
        device.setFirmware("SCT");
        device.setProduct("007");
        device.setModel("P06");
        device.setModelId("virm02");
        device.setResVer("1");
        device.setId(DID);
        device.setName("Socket");
        device.setOnline(true);
        DeviceManager2.getInstance().setDevices(new java.util.ArrayList<>(java.util.Collections.singletonList(device)));

        Intent intent = AppPages.createIntent("app_xml_device");
        intent.putExtra("deviceId", DID);
        Activity screen = AppHost.launch(app, intent);
        assertTrue(screen instanceof DeviceActivity);
        screen.onWindowFocusChanged(true);
        AppHost.settle(1000);
        DeviceView view = DeviceViewManager.getDeviceView(DID);
        assertNotNull(view.getMainContainer());
        assertEquals("Socket", text(view, "nameText"));
    }
}
