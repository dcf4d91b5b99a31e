package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.clickItem;
import static com.rennoza.steward.AppHost.visibleTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrevan.garrevan.adapter.AppPages;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rennoza.steward.view.DeviceUsersActivity;
import com.rennoza.steward.view.ShareDeviceActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowPopupMenu;

import stub.cloud.CloudServer;

/** A host shares a device by its code from the Me tab, sees the user who took it and removes that user. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceSharingTest {

    private static final String HOST = "13800000001";
    private static final String FRIEND = "13800000002";
    private static final String LAMP = "0000000000000001";

    private CloudServer cloud;
    private CloudServer.Account friend;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(HOST, AppHost.md5("secret12"));
        friend = cloud.addUser(FRIEND, AppHost.md5("secret34"));
        friend.nickname = "Ann";
        cloud.addDevice(HOST, LAMP, "Lamp", "plug1").online = true;
        cloud.addDevice(HOST, "0000000000000002", "Heater", "plug1");
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopApplication();
        AppHost.forgetSession();
        cloud.stop();
    }

    /** The text of the QR code the screen shows. */
    private static String decode(ImageView code) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** The friend's phone, having scanned the code, takes the device: its signed request to the cloud. */
    private void friendScans(String code) throws Exception {
        CloudServer.Account session = cloud.login(FRIEND, friend.password);
        String path = "/v1/user/device/share/bind/" + code;
        String ts = String.valueOf(System.currentTimeMillis());
        StringBuilder sign = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(
                ("POST" + path + "{}" + ts + session.apiKey).getBytes(StandardCharsets.UTF_8))) {
            sign.append(String.format("%02x", b));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(cloud.getHttpServer() + path).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("ts", ts);
        http.setRequestProperty("openId", session.uid);
        http.setRequestProperty("sign", sign.toString());
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        http.getInputStream().close();
    }

    @Test
    public void aSharedDeviceReachesTheFriendAndRemovingTheFriendTakesItAway() throws Exception {
        Activity main = AppHost.signedIn(cloud, HOST, "secret12");
        click(main.getWindow().getDecorView(), com.garrevan.baseapp.R.id.indicator_me);
        click(main.getWindow().getDecorView(), main.getString(com.garrevan.baseapp.R.string.device_share));
        Activity select = AppHost.follow(main);
        clickItem(select.getWindow().getDecorView(), "Lamp");
        Activity share = AppHost.follow(select);
        assertTrue(share instanceof ShareDeviceActivity);
        AppHost.settle(3000);
        assertTrue(visibleTexts(share.getWindow().getDecorView()).contains("Lamp"));

        friendScans(decode(share.findViewById(com.garrevan.baseapp.R.id.code)));
        assertEquals(1, cloud.devicesOf(friend).size());

        // the device screen's menu opens its users
        android.content.Intent users = AppPages.createIntent("app_device_users");
        users.putExtra("did", LAMP);
        Activity list = AppHost.launch(share.getApplication(), users);
        assertTrue(list instanceof DeviceUsersActivity);
        List<String> texts = visibleTexts(list.getWindow().getDecorView());
        assertTrue(texts.contains(HOST));
        assertTrue(texts.contains("Ann"));

        ListView rows = list.findViewById(com.garrevan.baseapp.R.id.user_list);
        rows.getChildAt(0).findViewById(com.garrevan.baseapp.R.id.oper_flag).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(com.garrevan.baseapp.R.id.cmd_unbind_user, 0);
        AppHost.settle(300);
        click(AppHost.shownDialog().getWindow().getDecorView(), com.garrevan.base.R.id.confirm);
        AppHost.settle(1500);

        assertTrue(cloud.devicesOf(friend).isEmpty());
        assertFalse(visibleTexts(list.getWindow().getDecorView()).contains("Ann"));
    }
}
