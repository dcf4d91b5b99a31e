package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static com.rennoza.steward.AppHost.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.view.AddFailReasonActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.AppRoutes;
import stub.cloud.CloudServer;
import stub.device.WifiDevice;

/** Adding a device from the app's start: its type chosen, its Wi-Fi handed over, bound and on the home list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AddDeviceTest {

    private static final String USER = "13800000002";
    private static final String PIN = "0123456789abcdef0123456789abcdef";

    private CloudServer cloud;
    private WifiDevice device;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(USER, AppHost.md5("secret12"));
        device = new WifiDevice("0000000000000042", PIN, "200kaiyuan01");
        device.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopSignedInApplication();
        device.stop();
        cloud.stop();
    }

    /** A fresh install on the home Wi-Fi, the cloud holding the product catalog. */
    private Activity signedInOnWifi(String ssid) throws Exception {
        return signedInOnWifi(ssid, context -> { });
    }

    /** The same, after what an earlier run kept (earlierRun). */
    private Activity signedInOnWifi(String ssid, TestMyApplication.BeforeStart earlierRun) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppRoutes.of(cloud).publishCatalog("1",
                "{\"name\":\"Air conditioner\",\"modelId\":\"200kaiyuan01\",\"addType\":\"200\",\"publishFlag\":1},"
                + "{\"name\":\"AP plug\",\"modelId\":\"900plug01\",\"addType\":\"900\",\"publishFlag\":1}");
        Activity main = AppHost.signedIn(cloud, USER, "secret12", context -> {
            earlierRun.run(context);
            context.getSharedPreferences("device_config", Context.MODE_PRIVATE).edit()
                    .putString("broadcastAddr", "127.0.0.1").commit();
            AppHost.onWifi(context, ssid);
            shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        });
        return main;
    }

    /** From the home tab's add button, the type chosen, the QR scan skipped: the smart config step. */
    private Activity bindStep(Activity main) {
        click(main.getWindow().getDecorView(), R.id.btn_add);
        Activity categories = follow(main);
        tapItem(categories, "Air conditioner");
        Activity scan = follow(categories);
        click(scan.getWindow().getDecorView(), R.id.btn_skip);
        return follow(scan);
    }

    @Test
    public void smartConfigBindsTheDeviceAndTheHomeListShowsIt() throws Exception {
        Activity main = signedInOnWifi("HomeWifi");
        Activity bind = bindStep(main);
        ((EditText) bind.findViewById(R.id.bind_wifi_password)).setText("wifi-pass-1");
        click(bind.getWindow().getDecorView(), R.id.bind_step2_btn);
        AppHost.settle(8000);
        assertEquals("HomeWifi", device.getSsid());
        assertEquals("wifi-pass-1", device.getPassword());
        assertNotNull(cloud.getDevice("0000000000000042"));
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("200kaiyuan01"));
    }

    @Test
    public void aCatalogKeptWithTheCloudsMd5IsNotDownloadedAgain() throws Exception {
        Activity main = signedInOnWifi("HomeWifi", context -> {
            // the catalog's zip as an earlier run downloaded it, with the storage its user allowed
            AppHost.grantPermissions(context);
            File zip = new File(ImageStorageUtils.getExternalDir(context, "").getAbsolutePath(), "garrevan/cloudWindow/1.zip");
            zip.getParentFile().mkdirs();
            try (InputStream in = new URL(cloud.getHttpServer() + "/v1/app/catalog/1/zip").openStream()) {
                Files.copy(in, zip.toPath());
            }
        });
        click(main.getWindow().getDecorView(), R.id.btn_add);
        Activity categories = follow(main);
        assertTrue(AppHost.visibleTexts(categories.getWindow().getDecorView()).contains("Air conditioner"));
        assertEquals(1, AppRoutes.of(cloud).catalogDownloads);
    }

    @Test
    public void anEmptyWifiNameIsRefusedAndNothingIsSent() throws Exception {
        Activity main = signedInOnWifi(null);
        Activity bind = bindStep(main);
        ((EditText) bind.findViewById(R.id.bind_wifi_password)).setText("");
        click(bind.getWindow().getDecorView(), R.id.bind_step2_btn);
        AppHost.settle(3000);
        assertEquals(bind.getString(R.string.tip_wifi_SSID_null), ShadowToast.getTextOfLatestToast());
        assertNull(device.getSsid());
        assertNull(cloud.getDevice("0000000000000042"));
    }

    @Test
    public void aDeviceThatNeverAnswersEndsOnTheFailReasonScreen() throws Exception {
        device.setAnswers(false);
        Activity main = signedInOnWifi("HomeWifi");
        Activity bind = bindStep(main);
        click(bind.getWindow().getDecorView(), R.id.bind_step2_btn);
        // smart config gives up after a minute without an answer
        AppHost.settle(65000);
        assertEquals("HomeWifi", device.getSsid());
        assertEquals(bind.getString(R.string.tip_add_device_fail), ShadowToast.getTextOfLatestToast());
        click(bind.getWindow().getDecorView(), bind.getString(R.string.txt_fail_reason));
        Activity reason = follow(bind);
        assertTrue(reason instanceof AddFailReasonActivity);
        assertTrue(AppHost.visibleTexts(reason.getWindow().getDecorView()).contains(reason.getString(R.string.txt_fail_reason)));
        assertNull(cloud.getDevice("0000000000000042"));
    }

    @Test
    public void aPictureOfADeviceCodeOpensItsAddPage() throws Exception {
        Activity main = signedInOnWifi("HomeWifi");
        click(main.getWindow().getDecorView(), R.id.btn_add);
        Activity categories = follow(main);
        tapItem(categories, "Air conditioner");
        Activity scan = follow(categories);
        click(scan.getWindow().getDecorView(), R.id.tv_album);
        File picture = new File(scan.getCacheDir(), "code.png");
        BitMatrix code = new QRCodeWriter().encode("200kaiyuan01", BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                image.setRGB(x, y, code.get(x, y) ? 0 : 0xffffff);
            }
        }
        ImageIO.write(image, "png", picture);
        Intent picked = shadowOf(scan).getNextStartedActivityForResult().intent;
        shadowOf(scan).receiveResult(picked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppHost.settle(3000);
        Activity guide = follow(scan);
        assertEquals("app_add_guide", guide.getIntent().getAction());
        assertEquals("200kaiyuan01", guide.getIntent().getStringExtra("deviceModel"));
    }
}
