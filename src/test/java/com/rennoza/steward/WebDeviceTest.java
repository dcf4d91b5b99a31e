package com.rennoza.steward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.garrevan.base.DeviceJsBridge;
import com.garrevan.base.util.ImageStorageUtils;
import com.google.gson.JsonObject;
import com.rennoza.steward.view.ShowDevice;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import stub.cloud.CloudServer;
import stub.cloud.ControlRoutes;

/** A device whose package is a web page: the page talks to the device through the "cloud" bridge. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebDeviceTest {

    private static final String PHONE = "13800000003";
    private static final String DID = "0000000000000013";

    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(PHONE, AppHost.md5("secret12"));
        CloudServer.DeviceRecord lamp = cloud.addDevice(PHONE, DID, "Lamp", "virm09");
        lamp.firm = "SCT";
        lamp.product = "009";
        lamp.model = "W01";
        lamp.resVer = "1";
        lamp.online = true;
        lamp.status.addProperty("1", 0);
        ControlRoutes.servePackage(cloud, "virm09", "SCT_009_W01", "1", new File("src/test/resources/webdevice"));
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopSignedInApplication();
        cloud.stop();
    }

    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void thePageReadsTheDeviceAndItsStatusReachesThePage() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret12", AppHost::grantPermissions);
        Activity page = DeviceControlTest.openFromHomeList(main, "Lamp");
        assertTrue(page instanceof ShowDevice);
        WebView web = findWebView(page.getWindow().getDecorView());
        // the page of the device's package, downloaded and unpacked, with the bridge its script calls
        assertTrue(new File(ImageStorageUtils.getExternalDir(main, "").getAbsolutePath(),
                "garrevan/cloudWindow/SCT_009_W01/index.html").exists());
        DeviceJsBridge bridge = (DeviceJsBridge) shadowOf(web).getJavascriptInterface("cloud");
        // the page's script reads the device's status as the stand-in answered it
        assertEquals("0", new JSONObject(bridge.query()).getJSONObject("as").getString("1"));

        JsonObject on = new JsonObject();
        on.addProperty("1", 1);
        cloud.pushStatus(DID, on);
        AppHost.settle(1000);

        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:") && url.contains("post('{") && url.contains("\"1\":1"));

        // a menu call of the page goes to the device
        bridge.menuStart();
        AppHost.settle(1000);
        JsonObject sent = cloud.commands.get(cloud.commands.size() - 1);
        assertEquals("actsStart", sent.get("cmd").getAsString());
        assertEquals(DID, sent.get("to").getAsString());
    }

    @Test
    public void thePagesControlReachesTheCloudAndItsAnswerThePage() throws Exception {
        Activity main = AppHost.signedIn(cloud, PHONE, "secret12", AppHost::grantPermissions);
        WebView web = findWebView(DeviceControlTest.openFromHomeList(main, "Lamp").getWindow().getDecorView());
        // the page's "On" button: cloud.opt('1', '1')
        ((DeviceJsBridge) shadowOf(web).getJavascriptInterface("cloud")).opt("1", "1");
        AppHost.settle(1000);
        assertEquals(1, cloud.getDevice(DID).status.get("1").getAsInt());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:") && url.contains("post('{") && url.contains("\"as\":{\"1\":\"1\"}"));
    }
}
