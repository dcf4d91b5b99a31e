package com.rennoza.steward;

import static com.rennoza.steward.AppHost.click;
import static com.rennoza.steward.AppHost.follow;
import static com.rennoza.steward.AppHost.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.garrevan.baseapp.R;
import com.garrevan.garrevan.ble.BleManager;
import com.ralvitra.bleconfig.BleConnectManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import stub.cloud.CloudServer;
import stub.device.BleDevice;

/** A Bluetooth LE device from the app's start: found by a scan, given the home Wi-Fi, bound and on the home list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BleDeviceTest {

    private static final String USER = "13800000014";
    private static final String DID = "0000000000000314";
    private static final String MODEL = "300blelamp01";

    private CloudServer cloud;
    private BleDevice device;
    private final Handler air = new Handler(Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        cloud = new CloudServer();
        cloud.start();
        cloud.addUser(USER, AppHost.md5("secret12"));
        device = new BleDevice("12:34:56:78:9A:BC", "A1B2C3D4E5F6", DID, MODEL,
                "0123456789abcdef".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() throws Exception {
        air.removeCallbacksAndMessages(null);
        AppHost.stopSignedInApplication();
        cloud.stop();
    }

    /** A phone with Bluetooth and location on, on the home Wi-Fi, the cloud holding the product catalog. */
    private Activity signedIn() throws Exception {
        return signedIn(context -> { });
    }

    /** The same, after what else an earlier run left (earlierRun). */
    private Activity signedIn(TestMyApplication.BeforeStart earlierRun) throws Exception {
        return AppHost.signedIn(cloud, USER, "secret12", context -> {
            earlierRun.run(context);
            stub.cloud.AppRoutes.of(cloud).publishCatalog("1", "{\"name\":\"Lighting\",\"publishFlag\":1,\"children\":["
                    + "{\"name\":\"Bedside lamp\",\"modelId\":\"" + MODEL + "\",\"addType\":\"300\",\"publishFlag\":1}]}");
            AppHost.onWifi(context, "HomeWifi");
            shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT);
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            freshBluetooth(context);
        });
    }

    /** A new process: the app's Bluetooth managers (static) made again on this phone's adapter. */
    private static void freshBluetooth(Context context) throws Exception {
        com.garrevan.base.util.AppContext.context = context;
        com.ralvitra.bleconfig.AppContext.context = context;
        Constructor<BleConnectManager> connect = BleConnectManager.class.getDeclaredConstructor();
        connect.setAccessible(true);
        Field manager = Class.forName("com.ralvitra.bleconfig.BleConnectManager$SingleDeviceManager").getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, connect.newInstance());
        Constructor<BleManager> ble = BleManager.class.getDeclaredConstructor();
        ble.setAccessible(true);
        Field instance = Class.forName("com.garrevan.garrevan.ble.BleManager$InstanceHolder").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, ble.newInstance());
    }

    /**
     * The device in range: it advertises every second to whatever scan is running, and a GATT connection to it
     * reaches its service (Robolectric's Bluetooth shadows as the radio).
     */
    private void inRange(BleDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice remote = adapter.getRemoteDevice(device.getMac());
        shadowOf(remote).setName(device.getName());
        shadowOf(remote).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt radio = shadowOf(gatt);
            radio.addDiscoverableService(device.getService());
            for (BluetoothGattCharacteristic c : device.getService().getCharacteristics()) {
                radio.allowCharacteristicNotification(c);
            }
            radio.setGattCallback(device.attach(gatt, radio.getGattCallback()));
        });
        ScanResult result = new ScanResult(remote, ScanRecord.parseFromBytes(device.getScanRecord()), -50, 0);
        air.post(new Runnable() {
            @Override
            public void run() {
                for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                    scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
                air.postDelayed(this, 1000);
            }
        });
    }

    /** The device as the cloud knows it (the user's): its Wi-Fi MAC, the shipped panel package. */
    private CloudServer.DeviceRecord knownLamp() {
        CloudServer.DeviceRecord lamp = cloud.addDevice(USER, DID, "Lamp", MODEL);
        lamp.mac = "MT-a1b2c3d4e5f6";
        lamp.firm = "SCT";
        lamp.product = "007";
        lamp.model = "P06";
        lamp.resVer = "1";
        return lamp;
    }

    /** From the home tab's add button to the Bluetooth search of the category list. */
    private Activity bleSearch(Activity main) {
        click(main.getWindow().getDecorView(), R.id.btn_add);
        Activity categories = follow(main);
        click(categories.getWindow().getDecorView(), R.id.img_ble_reflesh);
        Activity search = follow(categories);
        AppHost.settle(2000);
        return search;
    }

    /** The found device tapped, the home Wi-Fi's password typed: the configuration screen. */
    private Activity configure(Activity search, String password) {
        tapItem(search, "Bedside lamp");
        Activity wifi = follow(search);
        ((EditText) wifi.findViewById(R.id.bind_wifi_password)).setText(password);
        click(wifi.getWindow().getDecorView(), R.id.bind_step2_btn);
        return follow(wifi);
    }

    @Test
    public void aScanListsTheDeviceInRange() throws Exception {
        Activity main = signedIn();
        inRange(device);
        Activity search = bleSearch(main);
        assertTrue(search instanceof com.rennoza.steward.view.BleSearchActivity);
        assertTrue(AppHost.visibleTexts(search.getWindow().getDecorView()).contains("Bedside lamp"));
    }

    @Test
    public void aCategorysSearchListsTheDeviceInRange() throws Exception {
        Activity main = signedIn();
        inRange(device);
        click(main.getWindow().getDecorView(), R.id.btn_add);
        Activity categories = follow(main);
        tapItem(categories, "Lighting");
        Activity lighting = follow(categories);
        click(lighting.getWindow().getDecorView(), R.id.img_ble_reflesh);
        Activity search = follow(lighting);
        AppHost.settle(2000);
        assertTrue(search instanceof com.garrevan.garrevan.view.BleDeviceSearchActivity);
        assertTrue(AppHost.visibleTexts(search.getWindow().getDecorView()).contains("Bedside lamp"));
    }

    @Test
    public void configuringHandsOverTheWifiAndBindsTheDevice() throws Exception {
        Activity main = signedIn();
        inRange(device);
        Activity status = configure(bleSearch(main), "wifi-pass-1");
        assertTrue(status instanceof com.rennoza.steward.view.BleConfigStatusActivity);
        AppHost.settle(6000);
        assertEquals("HomeWifi", device.getSsid());
        assertEquals("wifi-pass-1", device.getPassword());
        assertNotNull(cloud.getDevice(DID));
        assertTrue(status.isFinishing());
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains(MODEL));
    }

    @Test
    public void aPasswordTheHomeWifiRefusesEndsInTheFailure() throws Exception {
        device.setRouterPassword("wifi-pass-1");
        Activity main = signedIn();
        inRange(device);
        Activity status = configure(bleSearch(main), "wrong-pass");
        AppHost.settle(4000);
        assertEquals("wrong-pass", device.getPassword());
        assertEquals(status.getString(R.string.tip_add_device_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.visibleTexts(status.getWindow().getDecorView()).contains(status.getString(R.string.config_err_phone_net_err)));
        assertFalse(status.isFinishing());
        assertNull(cloud.getDevice(DID));
    }

    @Test
    public void aDeviceThatNeverAnswersEndsInTheFailure() throws Exception {
        device.setAnswers(false);
        Activity main = signedIn();
        inRange(device);
        Activity status = configure(bleSearch(main), "wifi-pass-1");
        AppHost.settle(2000);
        // the screen gives up after two minutes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        AppHost.settle(500);
        assertNull(device.getSsid());
        assertEquals(status.getString(R.string.tip_add_device_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.visibleTexts(status.getWindow().getDecorView()).contains(status.getString(R.string.config_err_phone_net_err)));
        assertNull(cloud.getDevice(DID));
    }

    @Test
    public void theHomesBluetoothButtonAddsADeviceByItsMacAndOpensIt() throws Exception {
        // a device the cloud knows from an earlier connection, held by nobody, with the shipped panel package
        CloudServer.DeviceRecord known = knownLamp();
        known.hostUid = null;
        Activity main = signedIn(DeviceControlTest::keepShippedPackage);
        inRange(device);
        click(main.getWindow().getDecorView(), R.id.btn_ble_control);
        Activity search = follow(main);
        AppHost.settle(2000);
        tapItem(search, "Bedside lamp");
        AppHost.settle(3000);
        assertEquals(cloud.getAccount(USER).uid, known.hostUid);
        Activity panel = follow(search);
        assertTrue(panel instanceof com.rennoza.steward.view.DeviceActivity);
        assertEquals(DID, panel.getIntent().getStringExtra("deviceId"));
    }

    @Test
    public void anOfflineBluetoothDeviceIsConnectedFromItsScreenAndControlledOverBluetooth() throws Exception {
        // the cloud marks the device Bluetooth-controllable, knows its key, and reports it offline
        CloudServer.DeviceRecord lamp = knownLamp();
        lamp.bluetooth = true;
        lamp.lanPin = "0123456789abcdef";
        device.setAttr(1, 0);
        device.setAttr(3, 24);
        Activity main = signedIn(context -> {
            AppHost.grantPermissions(context);
            DeviceControlTest.keepShippedPackage(context);
        });
        inRange(device);
        Activity panel = DeviceControlTest.openFromHomeList(main, "Lamp");
        // the screen searches a second after it shows that it is connecting
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AppHost.settle(2000);
        // found, connected with its key, and its status queried over Bluetooth
        assertEquals(View.GONE, panel.findViewById(R.id.offline_status_layout).getVisibility());
        assertTrue(AppHost.visibleTexts(panel.getWindow().getDecorView()).containsAll(Arrays.asList("OFF", "24")));

        click(panel.getWindow().getDecorView(), "Switch");
        AppHost.settle(1000);

        assertEquals(1, device.getAttr(1));
        assertTrue(AppHost.visibleTexts(panel.getWindow().getDecorView()).contains("ON"));
        assertTrue(cloud.commands.isEmpty());
    }
}
