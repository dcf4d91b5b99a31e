/*
 * Drives a screen that scans for nearby Bluetooth LE devices and lists those not yet bound to the
 * account, grouped by whether the scan reports them configured. Scan results arrive through a
 * BleManager listener and are moved onto the UI thread. handleFoundDevice drops known or duplicate
 * MACs, holds back devices whose third-party model is not yet mapped, and passes the rest to
 * addDevice, which matches a catalog Category and files the entry into foundDevices or
 * outConfigDevices. Results posted to handleMsg re-add held devices, redraw, or continue a bind.
 * In the normal mode a tap opens Wi-Fi setup; in the BLE-control mode a tap binds the device and
 * later opens its detail page.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ralvitra.bleconfig.FoundDevice;
import com.ralvitra.bleconfig.SteshBleManager;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.ThreadPool;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.helper.DeviceResourceLoader;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.ble.DesignChecker;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.adapter.CategoryScanBleDeviceAdapter;
import com.ixritec.ralvitra.bean.export.Category;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Every list and field below is read and changed on the UI thread; scanner callbacks and the
 * catalog load hop there through runOnUiThread before touching them.
 */
public class BleSearchActivity extends BaseActivity implements View.OnClickListener {
    private static String TAG = BleSearchActivity.class.getSimpleName();
    /**
     * TYPE_NORMAL and TYPE_BLE_CONTROL are the two values expected in the "bleSearchType" extra.
     * TYPE_NORMAL shows both grids and opens Wi-Fi setup on tap. TYPE_BLE_CONTROL shows one grid
     * of BLE-controllable devices and binds on tap.
     */
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_BLE_CONTROL = 2;
    /**
     * Request code for the system location settings screen; onActivityResult matches it to
     * re-check location when the user returns.
     */
    public static final int REQUEST_CODE_LOCATION_SETTINGS = 200;

    private TextView titleView3;
    private ImageView searchImageView;

    private TextView tipView;
    private TextView cannotFindView;
    private RecyclerView scanRecyclerView;
    private CategoryScanBleDeviceAdapter foundAdapter;

    private TextView notInConfigTipView;
    private RecyclerView outConfigRecyclerView;
    private CategoryScanBleDeviceAdapter outConfigAdapter;

    private List<Category> categories;

    /**
     * Master lists of every scanned entry, including held-back ones whose isNeedShow is false;
     * each MAC appears in at most one of the two, because handleFoundDevice checks both before
     * adding.
     */
    private List<CategoryScanBleDeviceBean> foundDevices = new ArrayList<>();
    /**
     * Reused buffers: each filterNeedShow call clears and refills the same list instance, and that
     * instance is what the adapter is handed, so adapter contents always mirror the latest filter
     * pass.
     */
    private List<CategoryScanBleDeviceBean> filteredFoundDevices = new ArrayList<>();
    private List<CategoryScanBleDeviceBean> outConfigDevices = new ArrayList<>();
    private List<CategoryScanBleDeviceBean> filteredOutConfigDevices = new ArrayList<>();

    private View outConfigRootLayout;
    private View dividerView;

    private Dialog openBleDialog;
    private Handler handler = new Handler();
    /**
     * Only clears the rotating search icon; it does not stop the Bluetooth scan itself.
     */
    private Runnable stopAnimationTask = new Runnable() {
        @Override
        public void run() {
            searchImageView.clearAnimation();
        }
    };
    /**
     * Stays 0 until processLogic reads the intent extra, which falls back to TYPE_NORMAL when
     * absent.
     */
    private int searchType = 0;
    /**
     * The bound device looked up after a bind in checkSelectedDevice; refreshCurrentDevice
     * compares incoming model ids against it.
     */
    private BaseDevice currentDevice;

    /**
     * Set by connectDevice when a BLE-control entry is tapped; checkSelectedDevice needs it
     * non-null to continue after message 2003.
     */
    private CategoryScanBleDeviceBean selectedDevice;

    private Animation rotateAnimation;

    /**
     * Builds the grids and tap handlers for the chosen mode, starts the catalog load, registers
     * the scan listener, then goes through permission, location and Bluetooth checks; startScan
     * runs only once all pass.
     */
    @Override
    protected void processLogic() throws Exception {
        searchType = getIntent().getIntExtra("bleSearchType", TYPE_NORMAL);
        titleView3.setText(R.string.find_nearby_ble_device);
        foundAdapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device2, foundDevices);
        outConfigAdapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device2, outConfigDevices);
        // Both grids use three columns with the same 30 dp bottom spacing from BleItemDecoration.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        scanRecyclerView.setLayoutManager(gridLayoutManager);
        scanRecyclerView.addItemDecoration(new BleItemDecoration());
        scanRecyclerView.setAdapter(foundAdapter);

        if (searchType == TYPE_NORMAL) {
            GridLayoutManager gridLayoutManager1 = new GridLayoutManager(this, 3);
            outConfigRecyclerView.setLayoutManager(gridLayoutManager1);
            outConfigRecyclerView.addItemDecoration(new BleItemDecoration());
            outConfigRecyclerView.setAdapter(outConfigAdapter);
            // Out-of-config entries get an empty listener, so tapping them does nothing.
            outConfigAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int i) {
                }
            });
            foundAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int i) {
                    // A tapped entry that reports BLE control is passed on as TYPE_BLE_CONTROL, so
                    // Wi-Fi setup gets the config type of the device rather than of this screen.
                    int bleType = foundAdapter.getItem(i).isCanBleControl() ? TYPE_BLE_CONTROL : TYPE_NORMAL;
                    openConfigWifi(foundAdapter.getItem(i).getCategory(), foundAdapter.getItem(i).getTypeForConfig(),
                            foundAdapter.getItem(i).getDeviceMac(), bleType);
                }
            });
            // Colors the word given as the second argument inside each tip sentence, using a
            // different color for each of the two tips.
            CommonUtils.highlightText(getString(R.string.scanning_nearby_ble_device),
                    getString(R.string.has_in), ContextCompat.getColor(AppContext.context, R.color.skip),
                    tipView);
            CommonUtils.highlightText(getString(R.string.ble_device_out_config),
                    getString(R.string.not_in), ContextCompat.getColor(AppContext.context, R.color.ble_device_bound_name_color),
                    notInConfigTipView);
        } else {
            // BLE-control mode has no out-of-config section, so its layout and divider are hidden
            // and the help link is shown instead.
            outConfigRootLayout.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            tipView.setText(R.string.scanning_ble_device);
            cannotFindView.setVisibility(View.VISIBLE);
            foundAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> baseQuickAdapter, @NonNull View view, int i) {
                    connectDevice(foundAdapter.getItem(i));
                }
            });
        }

        // The flat catalog is read on a worker thread and assigned on the UI thread. addDevice
        // loads it synchronously if a device arrives before this assignment.
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final List<Category> loaded = ProductCatalog.getInstance().getFlatCategories();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        categories = loaded;
                    }
                });
            }
        });

        // One full turn takes 2000 ms at constant speed; the repeat setting comes from the
        // animation resource.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // Registered before any scan starts, so the BLE_ON callback from the enable dialog already
        // reaches this screen; onDestroy removes it.
        BleManager.getInstance().addListener(bleListener);

        // Above API 22 the location permission and location service checks run first; at 22 and
        // below only the Bluetooth switch is checked.
        if (Build.VERSION.SDK_INT > 22) {
            getSavedLanguage();
        } else {
            if (!BleManager.getInstance().isBleEnabled()) {
                showOpenBleDialog();
            } else {
                startScan();
            }
        }
    }

    @Override
    protected void findViewById() {
        titleView3 = (TextView) findViewById(R.id.title);
        scanRecyclerView = (RecyclerView) findViewById(R.id.rv_research);
        outConfigRecyclerView = (RecyclerView) findViewById(R.id.ble_search_out_config_rv);
        searchImageView = (ImageView) findViewById(R.id.img_ble_research);

        tipView = (TextView) findViewById(R.id.tv_ble_search_tip);
        notInConfigTipView = (TextView) findViewById(R.id.tv_not_in_config_tip);
        cannotFindView = (TextView) findViewById(R.id.tv_ble_search_can_not);
        outConfigRootLayout = findViewById(R.id.out_config_root_layout);
        dividerView = findViewById(R.id.divider_v);
    }

    /**
     * Dispatches result codes posted to this screen. Codes 2099, 2018, 2095, 2125 and 2030 update
     * the lists or the current device, 2003 continues a pending bind, and several others close the
     * screen.
     */
    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 2003:
                checkSelectedDevice();
                break;
            case 3015:
                // TextUtils.isEmpty treats a null obj as empty, so a message without text falls
                // back to the generic server tip.
                CommonUtils.showShortToast(TextUtils.isEmpty((String) msg.obj) ?
                        getString(R.string.tip_server_unconnect) : (String) msg.obj);
                break;

            // These codes always close the screen; 3014 closes it only in the normal mode, so the
            // BLE-control mode stays open.
            case 1001:
            case 1021:
                finish();
                break;
            case 3022:
                finish();
                break;
            case 3014:
                if (searchType == TYPE_NORMAL)
                    finish();
                break;

            // Only code 2099 redraws the grids; refreshAdapter does nothing when isRefresh is
            // false, so 2018 has no visible effect.
            case 2099:
                refreshAdapter(msg, true);
                break;
            case 2018:
                refreshAdapter(msg, false);
                break;
            case 2095:
                onModelMapped((DeviceModelMapInfo) msg.obj);
                break;
            case 2125:
                removeDeviceByThirdModel((String) msg.obj);
                break;
            case 2030:
                refreshCurrentDevice((String) msg.obj);
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ble_search);
    }

    @Override
    protected void setListener() {
        cannotFindView.setOnClickListener(this);
    }

    /**
     * 系统Activity返回 调用的方法
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return from location settings, location is checked again; if it is still off the
        // screen shows a toast and closes, otherwise it moves on to the Bluetooth check.
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            if (BleManager.getInstance().isLocationEnabled()) {
                if (!BleManager.getInstance().isBleEnabled()) {
                    showOpenBleDialog();
                } else {
                    startScan();
                }
            } else {
                CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the in-app web page explaining why devices may not be found; the link is made
        // visible only in the BLE-control branch of processLogic.
        if (v.getId() == R.id.tv_ble_search_can_not) {
            Intent intent = AppPages.createIntent("app_web");
            intent.putExtra("url", getString(R.string.url_can_not_find_ble_device_reason));
            intent.putExtra("title", getString(R.string.find_nearby_ble_device));
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending icon-stop task and halts the animation so neither touches views after
        // destruction.
        handler.removeCallbacks(stopAnimationTask);

        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            searchImageView.clearAnimation();
        }

        // Scanning is stopped here only in BLE-control mode; in the normal mode openConfigWifi is
        // the place that stops it.
        if (searchType == TYPE_BLE_CONTROL) {
            BleManager.getInstance().stopFindDevice2();
        }
        // Unregistering keeps later scan or Bluetooth state callbacks from reaching this destroyed
        // screen.
        BleManager.getInstance().removeListener(bleListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 4:
                // A grant on request code 4 resumes the flow through checkLocationPermission; an
                // empty result array shows a toast and closes the screen.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkLocationPermission();
                    }
                } else {
                    CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Second gate after the permission grant: with the location service on it checks Bluetooth,
     * otherwise it shows a dialog that cannot be dismissed and offers either settings or leaving.
     */
    private void checkLocationPermission() {
        if (BleManager.getInstance().isLocationEnabled()) {
            if (!BleManager.getInstance().isBleEnabled()) {
                showOpenBleDialog();
            } else {
                startScan();
            }
        } else {
            // Cancel closes the screen with a toast; Settings opens the location page, and the
            // result comes back through onActivityResult.
            new AlertDialog.Builder(this).setTitle(R.string.notify_title).setMessage(R.string.need_open_gps_scan_ble)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openLocationSettings(AppContext.context);
                }
            }).setCancelable(false).show();
        }
    }

    /**
     * Stops the spinner while Bluetooth is off and replaces any dialog still showing, so at most
     * one enable prompt is visible.
     */
    private void showOpenBleDialog() {
        searchImageView.clearAnimation();
        if (openBleDialog != null && openBleDialog.isShowing()) {
            openBleDialog.dismiss();
        }
        openBleDialog = new Dialog(this, R.style.all_dialog);
        openBleDialog.setCanceledOnTouchOutside(false);
        openBleDialog.setContentView(R.layout.dialog_open_ble);
        openBleDialog.findViewById(R.id.tv_open_ble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the manager to turn Bluetooth on; scanning resumes only when the listener
                // then receives BLE_ON.
                BleManager.getInstance().openBle2();
                openBleDialog.dismiss();
            }
        });
        openBleDialog.show();
    }

    /**
     * Clears both lists and resets the grids before restarting discovery, so entries from a
     * previous scan never mix with new ones.
     */
    private void startScan() {
        foundDevices.clear();
        outConfigDevices.clear();
        foundAdapter.setList(foundDevices);
        if (searchType == TYPE_NORMAL)
            outConfigAdapter.setList(outConfigDevices);
        // Stopping first keeps a second startScan, for example after another BLE_ON, from leaving
        // an earlier discovery running.
        BleManager.getInstance().stopFindDevice2();
        BleManager.getInstance().startFindDevice();

        handler.removeCallbacks(stopAnimationTask);
        // The icon spins for one minute (1 × 60000 ms); removing any earlier task first makes a
        // restart reset the full minute.
        handler.postDelayed(stopAnimationTask, 1 * 60000L);
        searchImageView.startAnimation(rotateAnimation);
    }

    /**
     * Bluetooth state and discovered devices arrive here off the UI thread; each callback reposts
     * its work through runOnUiThread before touching lists or views.
     */
    private BleManager.BleListener bleListener = new BleManager.BleListener() {

        @Override
        public void onConfig(String desMac, final SteshBleManager.ConfigMessage configMessage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When Bluetooth goes off, both lists are emptied and the spinner stops;
                    // BLE_ON starts a fresh scan.
                    if (configMessage == SteshBleManager.ConfigMessage.BLE_OFF) {
                        foundDevices.clear();
                        outConfigDevices.clear();
                        foundAdapter.setList(filterNeedShow(foundDevices));
                        if (searchType == TYPE_NORMAL)
                            outConfigAdapter.setList(filterNeedShowOutConfig(outConfigDevices));
                        searchImageView.clearAnimation();
                    } else if (configMessage == SteshBleManager.ConfigMessage.BLE_ON) {
                        startScan();
                    }
                }
            });
        }

        @Override
        public void onFoundDevice(final FoundDevice device) {
            // Logging runs on the callback thread; list work waits for the UI thread.
            LogUtils.debug(TAG, "onFindDevice : " + device.getDeviceName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleFoundDevice(device);
                }
            });
        }
    };

    /**
     * Continues a BLE-control bind after message 2003: finds the now-bound device by the Wi-Fi MAC
     * of the tapped entry, makes sure its resources are present, and opens its detail page. Any
     * branch that starts a download returns early.
     */
    private void checkSelectedDevice() {
        // Nothing was tapped in this session, so the message is not meant for this screen.
        if (selectedDevice == null) return;
        closeDialog();
        // A null result, meaning the device is not in the manager yet, ends the flow with the wait
        // dialog already closed.
        currentDevice = DeviceManager2.getInstance().findDeviceByMac(selectedDevice.getWifiMac());
        if (currentDevice == null) return;
        // 固件升级中 不继续处理
        if (currentDevice.isOtaAvailable()) {
            LogUtils.debug(TAG, "固件升级中");
            return;
        }
        // 需要下载资源
        DeviceType type = DeviceTypeManager.getInstance().getDeviceType(currentDevice.getModelId());
        // Model not registered yet: it is registered and its resources downloaded, and no page
        // opens now. refreshCurrentDevice can open it later when message 2030 carries the same
        // model id.
        if (type == null) {
            LogUtils.debug(TAG, "type 为空 添加");
            if (DeviceTypeManager.getInstance().addDeviceType(currentDevice)) {
                type = DeviceTypeManager.getInstance().getDeviceType(currentDevice.getModelId());
                DeviceResourceLoader.downloadResource(type);
            }
            return;
        }
        // Status None means local files were not yet checked; if they pass, localCheck updates the
        // type and the flow continues to the ready check, otherwise a download starts and the
        // method stops.
        if (type.getStatus() == DeviceType.Status.None) {
            LogUtils.debug(TAG, "type getStatus None");
            if (DeviceResourceLoader.checkLocalResource(
                    currentDevice.getFirmwareFileName(), currentDevice.getModelKey(), currentDevice.getModelId())) {
                LogUtils.debug(TAG, "localCheck done");
                type.localCheck();
            } else {
                DeviceResourceLoader.downloadResource(type);
                return;
            }
        }
        // If the resources are still not ready only a log line is written and the user stays on
        // this screen.
        if (DeviceResourceLoader.isResourceReady(
                currentDevice.getModelKey(),
                type)) {
            openDeviceDetail(currentDevice);
        } else {
            LogUtils.debug(TAG, "设备资源不存在，下载");
        }
    }

    /**
     * Same filter as filterNeedShow, writing into the buffer for the out-of-config grid.
     */
    private List<CategoryScanBleDeviceBean> filterNeedShowOutConfig(List<CategoryScanBleDeviceBean> src) {
        filteredOutConfigDevices.clear();
        for (CategoryScanBleDeviceBean scanResult : src) {
            if (scanResult.isNeedShow()) {
                filteredOutConfigDevices.add(scanResult);
            }
        }
        return filteredOutConfigDevices;
    }

    /**
     * Gatekeeper for each scan result. It drops results without a Bluetooth MAC, ones that match
     * an account device, and MACs already in either list. A third-party model missing from the
     * cache is stored hidden with a mapping request sent. Everything else goes to addDevice with
     * its model, mapped if needed.
     */
    protected void handleFoundDevice(FoundDevice device) {
        // 蓝牙mac地址 为null
        if (device.getDeviceMac() == null) {
            LogUtils.debug(TAG, "device  getDeviceMac null");
            return;
        }
        boolean isNetMatch = false;
        // 已添加的设备，直接忽略
        for (BaseDevice d : DeviceManager2.getInstance().getDevices()) {
            // Devices without a formatted MAC are skipped and can never match.
            String mac = d.getFormattedMac();
            if (mac != null) {
                // MACs are compared both as written and with colons removed, in either direction
                // and ignoring case. Example: account "AA:BB:CC:DD:EE:FF" against scanned
                // "aabbccddeeff" fails the first three tests but passes the fourth, because
                // "AABBCCDDEEFF" equals it ignoring case.
                isNetMatch = mac.equalsIgnoreCase(device.getWifiMac()) ||
                        mac.equalsIgnoreCase(device.getDeviceMac()) ||
                        mac.equalsIgnoreCase(device.getDeviceMac().replaceAll(":", "")) ||
                        mac.replaceAll(":", "").equalsIgnoreCase(device.getDeviceMac());
                if (isNetMatch) return;
            }
        }
        // 已在列表中的设备，直接忽略
        for (CategoryScanBleDeviceBean d : foundDevices) {
            // Duplicate check by Bluetooth MAC, ignoring case; repeated advertisements from one
            // device add one entry only.
            if (device.getDeviceMac().equalsIgnoreCase(d.getDeviceMac())) {
                return;
            }
        }

        for (CategoryScanBleDeviceBean d : outConfigDevices) {
            if (device.getDeviceMac().equalsIgnoreCase(d.getDeviceMac()))
                return;
        }

        // 第三方型号未映射时，先暂存设备并请求型号信息
        if (!TextUtils.isEmpty(device.getDeviceThirdModel())) {
            // A cached mapping lets the device go straight to addDevice with the mapped model; a
            // miss stores a placeholder and sends a server lookup.
            DeviceModelMapInfo deviceModelMapInfo = AppContext.modelMapInfoCache.get(device.getDeviceThirdModel());
            if (deviceModelMapInfo == null) {

                CategoryScanBleDeviceBean scanResult = new CategoryScanBleDeviceBean(
                        null, device.getDeviceMac(), device.getWifiMac());
                // The placeholder has no category and isNeedShow false, so filterNeedShow keeps it
                // out of the grid. Storing it still blocks duplicates and keeps the fields that
                // onModelMapped or removeDeviceByThirdModel later pass to addDevice.
                scanResult.setNeedShow(false);
                scanResult.setThirdModel(device.getDeviceThirdModel());
                scanResult.setDeviceScanModel(device.getDeviceModel());
                scanResult.setDeviceName(device.getDeviceName());
                scanResult.setThirdFirmCode(device.getThirdFirmCode());
                scanResult.setConfigStatus(device.getDeviceStatus());
                scanResult.setCanBleControl(device.isCanBleControl());
                // Status 1 goes to the found list; in BLE-control mode it must also support BLE
                // control or it is only logged. Any other status goes to the out-of-config list.
                if (device.getDeviceStatus() == 1) {
                    if (searchType == TYPE_BLE_CONTROL) {
                        if (device.isCanBleControl()) {
                            foundDevices.add(scanResult);
                        } else {
                            LogUtils.debug(TAG, "设备不支持蓝牙控制 ： " + device.getDeviceMac());
                        }
                    } else
                        foundDevices.add(scanResult);
                } else {
                    outConfigDevices.add(scanResult);
                }

                // thirdFirmCode 为 2 时按 HUM 查询
                String thirdFirmCode = scanResult.getThirdFirmCode();
                try {
                    // A null or non-numeric code throws NumberFormatException, which is caught and
                    // logged, so no lookup is sent and the placeholder stays hidden.
                    int intFirmCode = Integer.parseInt(thirdFirmCode);

                    if (intFirmCode == 2) {
                        AccountDeviceRequests.getModelInfoByThirdModel2(scanResult.getThirdModel(), "HUM");
                    } else {
                        AccountDeviceRequests.getModelInfoByThirdModel2(scanResult.getThirdModel(), "");
                    }
                } catch (Exception e) {
                    LogUtils.error(TAG, "thirdFirmCode error : " + e.getMessage());
                }
                return;
            }
            // The mapped model replaces the scanned one before the shared add path below.
            device.setDeviceModel(deviceModelMapInfo.getModel());
        }
        // Devices with no third-party model reach here with the model they advertise.
        addDevice(device.getDeviceModel(), device.getDeviceMac(), device.getWifiMac(),
                device.getDeviceName(), device.getDeviceStatus(), device.isCanBleControl());

    }

    /**
     * Runs on message 2125: re-adds the first placeholder with this third-party model, in either
     * list, using its own scanned model instead of a mapped one.
     */
    private void removeDeviceByThirdModel(String thirdModel) {
        if (thirdModel != null) {
            for (CategoryScanBleDeviceBean scanResult : foundDevices) {
                if (thirdModel.equals(scanResult.getThirdModel())) {
                    // Removing inside the for-each is followed straight away by return, so the
                    // loop never advances after the list changes.
                    foundDevices.remove(scanResult);
                    addDevice(scanResult.getDeviceScanModel(), scanResult.getDeviceMac(),
                            scanResult.getWifiMac(), scanResult.getDeviceName(), scanResult.getConfigStatus(),
                            scanResult.isCanBleControl());
                    return;
                }
            }

            // 判断是否是未配网设备
            for (CategoryScanBleDeviceBean outConfigScanResult : outConfigDevices) {
                if (thirdModel.equals(outConfigScanResult.getThirdModel())) {
                    outConfigDevices.remove(outConfigScanResult);
                    addDevice(outConfigScanResult.getDeviceScanModel(), outConfigScanResult.getDeviceMac(),
                            outConfigScanResult.getWifiMac(), outConfigScanResult.getDeviceName(),
                            outConfigScanResult.getConfigStatus(), outConfigScanResult.isCanBleControl());
                    return;
                }
            }
        }
    }

    /**
     * Opens the detail page only when the model id in the message matches the device chosen in
     * checkSelectedDevice.
     */
    private void refreshCurrentDevice(String modelId) {
        if (modelId != null && currentDevice != null) {
            if (modelId.equals(currentDevice.getModelId())) {
                openDeviceDetail(currentDevice);
            }
        }
    }

    /**
     * Keeps only entries with isNeedShow true, so held placeholders never reach the found grid.
     */
    private List<CategoryScanBleDeviceBean> filterNeedShow(List<CategoryScanBleDeviceBean> src) {
        filteredFoundDevices.clear();
        for (CategoryScanBleDeviceBean scanResult : src) {
            if (scanResult.isNeedShow()) {
                filteredFoundDevices.add(scanResult);
            }
        }
        return filteredFoundDevices;
    }

    /**
     * Turns a resolved model into a visible entry: finds the first catalog Category whose model id
     * or old model matches, ignoring case, files the entry by config status and mode, then redraws
     * the grids. A model with no match, or a missing catalog, adds nothing.
     */
    private void addDevice(String deviceModel, String mac, String wifiMac, String deviceName,
                           int configStatus, boolean isCanBleControl) {
        Category category = null;
        Category parentCategory = null;
        // The catalog may not have come back from the background load yet, so it is read here on
        // the UI thread; if it is still null the device is dropped.
        if (categories == null) {
            categories = ProductCatalog.getInstance().getFlatCategories();
        }
        if (categories == null) return;
        for (Category c : categories) {
            if ((c.getModelId() != null && c.getModelId().equalsIgnoreCase(deviceModel)) ||
                    c.getOldModel().equalsIgnoreCase(deviceModel)) {
                //  共享品使用上级（最多两级）父类来显示
                if ("yhsqgg".equalsIgnoreCase(deviceModel)) {
                    // For "yhsqgg" the grid shows the highest ancestor up to two levels. With
                    // parent P and grandparent G, parentCategory is G; with only P it is P; with
                    // no parent it stays null and the device is not added.
                    if (c.getParent() != null) {
                        if (c.getParent().getParent() != null) {
                            parentCategory = c.getParent().getParent();
                        } else {
                            parentCategory = c.getParent();
                        }
                    }
                    category = c;
                } else {
                    category = c;
                    parentCategory = c;
                }
                break;
            }
        }
        // Both must be set. Only the "yhsqgg" branch can leave parentCategory null.
        if (category != null && parentCategory != null) {
            CategoryScanBleDeviceBean scanResult = new CategoryScanBleDeviceBean(category, mac, wifiMac);
            // Device names "MTLINK" and "MTLINK_yhsqgg", in any case, get the fixed config type
            // "700"; all others use the type of the category.
            if (!"MTLINK".equalsIgnoreCase(deviceName) && !"MTLINK_yhsqgg".equalsIgnoreCase(deviceName)) {
                scanResult.setTypeForConfig(category.getType());
            } else {
                scanResult.setTypeForConfig("700");
            }
            scanResult.setParentCategory(parentCategory);
            scanResult.setConfigStatus(configStatus);
            scanResult.setCanBleControl(isCanBleControl);
            // Same filing rule as the placeholder path: status 1 goes to the found list, in
            // BLE-control mode only if controllable; any other status goes to the out-of-config
            // list.
            if (scanResult.getConfigStatus() == 1) {
                if (searchType == TYPE_BLE_CONTROL) {
                    if (scanResult.isCanBleControl()) {
                        foundDevices.add(scanResult);
                    } else {
                        LogUtils.debug(TAG, "设备不支持蓝牙控制 ： " + scanResult.getDeviceMac());
                    }
                } else
                    foundDevices.add(scanResult);
            } else {
                outConfigDevices.add(scanResult);
            }

            // Each add redraws from the filtered buffers, so held placeholders in the master lists
            // stay hidden.
            foundAdapter.setList(filterNeedShow(foundDevices));
            if (searchType == TYPE_NORMAL)
                outConfigAdapter.setList(filterNeedShowOutConfig(outConfigDevices));
        }
    }

    /**
     * 型号映射返回后，用映射的型号重新添加对应的设备
     */
    private void onModelMapped(DeviceModelMapInfo modelMapInfo) {
        // Both lists are searched, so a mapping can re-add one configured and one out-of-config
        // entry with the same third-party model. Only the first match in each list is handled.
        if (modelMapInfo != null) {
            CategoryScanBleDeviceBean found = null;
            for (CategoryScanBleDeviceBean d : foundDevices) {
                if (modelMapInfo.getThirdModel() != null && modelMapInfo.getThirdModel().equals(d.getThirdModel())) {
                    found = d;
                    break;
                }
            }
            if (found != null) {
                foundDevices.remove(found);
                // The mapping is cached only when a waiting entry matched, so later scans of this
                // model skip the server lookup.
                AppContext.modelMapInfoCache.put(modelMapInfo.getThirdModel(), modelMapInfo);
                addDevice(modelMapInfo.getModel(), found.getDeviceMac(), found.getWifiMac(),
                        found.getDeviceName(), found.getConfigStatus(), found.isCanBleControl());
            }

            // 匹配未配网设备
            CategoryScanBleDeviceBean outConfigfound = null;
            for (CategoryScanBleDeviceBean outConfigD : outConfigDevices) {
                if (modelMapInfo.getThirdModel() != null && modelMapInfo.getThirdModel().equals(outConfigD.getThirdModel())) {
                    outConfigfound = outConfigD;
                    break;
                }
            }
            if (outConfigfound != null) {
                outConfigDevices.remove(outConfigfound);
                AppContext.modelMapInfoCache.put(modelMapInfo.getThirdModel(), modelMapInfo);
                addDevice(modelMapInfo.getModel(), outConfigfound.getDeviceMac(), outConfigfound.getWifiMac(),
                        outConfigfound.getDeviceName(), outConfigfound.getConfigStatus(), outConfigfound.isCanBleControl());
            }
        }
    }

    /**
     * Shows an explanatory dialog before asking for location permission. Confirm starts the system
     * request, whose answer comes back in onRequestPermissionsResult. Cancel only closes the
     * dialog, and no scan starts. With the permission already held it goes straight to
     * checkLocationPermission.
     */
    protected void getSavedLanguage() {
        if (!BleManager.getInstance().hasLocationPermission()) {
            try {
                // Dialog creation is wrapped so a failure only logs an error; the screen then
                // waits without scanning.
                final Dialog tipDialog = new Dialog(this, R.style.all_dialog);
                tipDialog.setContentView(R.layout.location_permission_tip_dialog);
                tipDialog.setCanceledOnTouchOutside(false);
                tipDialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionUtil.requestLocationPermission(BleSearchActivity.this);
                        tipDialog.dismiss();
                    }
                });
                tipDialog.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        tipDialog.dismiss();
                    }
                });
                tipDialog.show();
            } catch (Exception e) {
                LogUtils.error(TAG, "checkPermission new dialog error:" + e.getMessage());
            }
        } else {
            checkLocationPermission();
        }
    }

    /**
     * The cast needs an Activity to start the settings page for a result.
     */
    private void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    /**
     * The message itself is not read; with isRefresh true both grids redraw their current data,
     * the out-of-config one only in the normal mode.
     */
    protected void refreshAdapter(Message msg, boolean isRefresh) {
        if (isRefresh) {
            foundAdapter.notifyDataSetChanged();
            if (searchType == TYPE_NORMAL)
                outConfigAdapter.notifyDataSetChanged();
        }
    }

    /**
     * @param bleConfigType 配置设备类型，分普通 和 蓝牙控制
     */
    private void openConfigWifi(Category category, String typeForConfig, String bleDeviceMac, int bleConfigType) {
        // Opens Wi-Fi setup with the Bluetooth MAC, both catalog model ids and the config type.
        // Scanning stops and the pending icon-stop task is dropped, while this screen stays open
        // behind the new page.
        Intent intent = AppPages.createIntent("app_config_set_wifi");
        intent.putExtra("deviceConfigFrom", 2);
        intent.putExtra("bleDeviceMac", bleDeviceMac);
        intent.putExtra("oper_type", 4);
        intent.putExtra("deviceModel", category.getModelId());
        intent.putExtra("deviceOldModel", category.getOldModel());
        intent.putExtra("deviceAddType", typeForConfig);
        startActivity(intent);
        handler.removeCallbacks(stopAnimationTask);
        BleManager.getInstance().stopFindDevice2();
    }

    /**
     * Shows a wait dialog, remembers the tap, and asks the server to bind using "MT-" plus the
     * lowercased Wi-Fi MAC; the answer comes back as message 2003, handled in checkSelectedDevice.
     */
    private void connectDevice(CategoryScanBleDeviceBean device) {
        showDialog(getString(R.string.tip_wait));
        selectedDevice = device;
        // Without a Wi-Fi MAC no bind request is sent.
        if (device.getWifiMac() != null) {
            AccountDeviceRequests.bindDeviceByImei2("MT-" + device.getWifiMac().toLowerCase(), selectedDevice.getCategory().getModelId());
        }
    }

    /**
     * Opens the web-based detail page when DesignChecker reports the design missing and the
     * XML-based one otherwise, then closes this screen.
     */
    private void openDeviceDetail(BaseDevice device) {
        Intent intent;
        if (DesignChecker.getInstance().isDesignMissing(device)) {
            intent = AppPages.createIntent("app_web_device");
        } else {
            intent = AppPages.createIntent("app_xml_device");
        }

        intent.putExtra("deviceId", device.getId());
        startActivity(intent);
        finish();
    }


    /**
     * Adds 30 dp below every grid cell; the other sides stay 0.
     */
    private class BleItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = CommonUtils.dip2px(AppContext.context, 30);
        }
    }
}
