package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static com.rennoza.steward.AppHost.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.garrevan.baseapp.R;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import stub.cloud.AppRoutes;
import stub.cloud.CloudServer;
import stub.device.WifiDevice;

/** Adding a device through its own access point: the phone joins the device's Wi-Fi, hands it the home Wi-Fi, binds it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = ApConfigTest.JoiningWifiManager.class)
public class ApConfigTest {

    private static final String USER = "13800000003";
    private static final String MODEL = "900plugap001";
    private static final String DEVICE_AP = "GV_" + MODEL;

    private CloudServer cloud;
    private WifiDevice device;

    /** The phone's Wi-Fi: enabling a saved network joins it, on this machine (the access point's DHCP server too). */
    @Implements(WifiManager.class)
    public static class JoiningWifiManager extends ShadowWifiManager {
        @Implementation
        protected boolean enableNetwork(int networkId, boolean attemptConnect) {
            boolean enabled = super.enableNetwork(networkId, attemptConnect);
            for (WifiConfiguration network : getConfiguredNetworks()) {
                if (network.networkId == networkId) {
                    join(this, network.SSID.replace("\"", ""));
                }
            }
            return enabled;
        }
    }

    static void join(ShadowWifiManager wifi, String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        try {
            shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf(info).setFrequency(2412);
        wifi.setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.serverAddress = 0x0100007f;
        wifi.setDhcpInfo(dhcp);
    }

    private static ScanResult seen(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.frequency = 2412;
        return result;
    }

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(USER, AppHost.md5("secret12"));
        device = new WifiDevice("0000000000000077", "0123456789abcdef0123456789abcdef", MODEL);
        device.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.stopSignedInApplication();
        device.stop();
        cloud.stop();
    }

    /** Signed in at home on "HomeWifi"; the device's access point is in range; the catalog holds the AP plug as addType says. */
    private Activity signedInBesideTheDevice(String addType) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppRoutes.of(cloud).publishCatalog("1",
                "{\"name\":\"AP plug\",\"modelId\":\"" + MODEL + "\",\"addType\":\"" + addType + "\",\"publishFlag\":1}");
        return AppHost.signedIn(cloud, USER, "secret12", context -> {
            context.getSharedPreferences("device_config", Context.MODE_PRIVATE).edit()
                    .putString("broadcastAddr", "127.0.0.1").commit();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            ShadowWifiManager wifi = (ShadowWifiManager) org.robolectric.shadow.api.Shadow.extract(wm);
            wifi.setScanResults(new ArrayList<>(Arrays.asList(seen("HomeWifi", "[WPA2-PSK-CCMP][ESS]"),
                    seen(DEVICE_AP, "[ESS]"))));
            WifiConfiguration home = new WifiConfiguration();
            home.SSID = "\"HomeWifi\"";
            wm.addNetwork(home);
            join(wifi, "HomeWifi");
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        });
    }

    /** The device took the home Wi-Fi the user typed, the cloud bound it, and the home list shows it. */
    private void assertBound(Activity main, Activity config, String password) {
        assertEquals("HomeWifi", device.getSsid());
        assertEquals(password, device.getPassword());
        assertEquals(MODEL, device.getScanCode());
        assertNotNull(cloud.getDevice("0000000000000077"));
        assertTrue(config.isFinishing());
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains(MODEL));
    }

    @Test
    public void accessPointConfigHandsTheTypedWifiToTheDeviceAndBindsIt() throws Exception {
        stub.cloud.AddDeviceRoutes.serveGuide(cloud, MODEL, new byte[] {1}, "Hold the key for 5 s", "Plug it in");
        Activity main = signedInBesideTheDevice("900");
        click(main.getWindow().getDecorView(), R.id.btn_add);
        Activity categories = follow(main);
        tapItem(categories, "AP plug");
        Activity guide = follow(categories);
        AppHost.settle(2000);
        View pages = guide.getWindow().getDecorView();
        assertTrue(AppHost.visibleTexts(pages).contains("Hold the key for 5 s"));
        ((android.view.ViewGroup) guide.findViewById(R.id.ll)).getChildAt(1).performClick();
        AppHost.settle(1000);
        View pager = guide.findViewById(R.id.viewpager);
        View last = AppHost.find(pager, "Plug it in");
        while (last.getParent() != pager) {
            last = (View) last.getParent();
        }
        click(last, R.id.img_has_read);
        click(last, R.id.next_step_btn);
        Activity setWifi = follow(guide);
        ((EditText) setWifi.findViewById(R.id.bind_wifi_password)).setText("wifi-pass-2");
        click(setWifi.getWindow().getDecorView(), R.id.bind_step2_btn);
        Activity status = follow(setWifi);
        AppHost.settle(15000);
        assertBound(main, status, "wifi-pass-2");
    }

    /** "Add a device by hand" on the Me tab: the access-point bind screen, reached past the QR scan. */
    @Test
    public void theMeTabsHandAddBindsThroughTheAccessPointScreen() throws Exception {
        Activity main = signedInBesideTheDevice("002");
        click(main.getWindow().getDecorView(), R.id.indicator_me);
        click(main.getWindow().getDecorView(), R.id.me_hand_add_layout);
        Activity categories = follow(main);
        tapItem(categories, "AP plug");
        Activity scan = follow(categories);
        click(scan.getWindow().getDecorView(), R.id.btn_skip);
        Activity bind = follow(scan);
        ((EditText) bind.findViewById(R.id.bind_wifi_password)).setText("wifi-pass-3");
        click(bind.getWindow().getDecorView(), R.id.bind_step2_btn);
        AppHost.settle(15000);
        click(main.getWindow().getDecorView(), R.id.indicator_home);
        assertBound(main, bind, "wifi-pass-3");
    }

    /** Three quick taps on the config screen's title open its hidden menu, whose second item lists the module logs. */
    @Test
    public void theConfigScreensHiddenMenuListsTheModuleLogs() throws Exception {
        Activity main = signedInBesideTheDevice("900");
        click(main.getWindow().getDecorView(), R.id.btn_add);
        Activity categories = follow(main);
        tapItem(categories, "AP plug");
        Activity guide = follow(categories);
        click(guide.getWindow().getDecorView(), R.id.next_step_btn2);
        Activity setWifi = follow(guide);
        File log = new File(com.garrevan.base.define.Constant.logDir, "ModelLog/model-1.log");
        log.getParentFile().mkdirs();
        log.createNewFile();
        for (int i = 0; i < 4; i++) {
            setWifi.findViewById(R.id.top).dispatchTouchEvent(
                    android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        AppHost.settle(500);
        String[] options = setWifi.getResources().getStringArray(R.array.model_log_option);
        AppHost.clickItem(AppHost.shownDialog().getWindow().getDecorView(), options[1]);
        Activity logs = follow(setWifi);
        assertTrue(AppHost.visibleTexts(logs.getWindow().getDecorView()).contains("model-1.log"));
    }
}
