/*
 * Lists nearby Bluetooth LE devices that can be set up, each matched to a product category, and
 * opens Wi-Fi configuration for the one the user taps. processLogic builds a three-column grid,
 * registers bleListener with the BleManager singleton and loads the flat category list on a
 * background thread. On Android M and later it then checks location permission, location services
 * and Bluetooth in turn, through dialogs, the permission result and the settings result, before
 * startScan runs. Each scan clears the list, restarts discovery and schedules stopScanTask for 60
 * seconds later. Found devices are matched to categories by model id on the UI thread and
 * de-duplicated by MAC, and discovery is stopped in onStop, in stopScanTask and when configuration
 * starts.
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
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ralvitra.bleconfig.FoundDevice;
import com.ralvitra.bleconfig.SteshBleManager;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.view.adapter.CategoryScanBleDeviceAdapter;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 附近可配网的蓝牙设备
 */
public class BleDeviceSearchActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * Kept so that showOpenBleDialog can dismiss a dialog that is still showing before it creates
     * another, which stops dialogs from stacking.
     */
    private Dialog openBleDialog;
    /**
     * Request code sent with the location settings intent and matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_LOCATION_SETTINGS = 100;
    private View tipLayout, cannotFindView;
    private RecyclerView recyclerView;
    /**
     * Backing list shared with the adapter. Listener callbacks change it only on the UI thread and
     * pass it to setList again after each change.
     */
    private List<CategoryScanBleDeviceBean> devices = new ArrayList<>();
    private CategoryScanBleDeviceAdapter adapter;
    /**
     * Volatile because the loader thread in processLogic writes it and onFoundDevice reads it on
     * the UI thread. It stays null until that load finishes.
     */
    private volatile List<Category> categories;
    /**
     * Created on the main thread, so stopScanTask also runs there.
     */
    private Handler handler = new Handler();
    private Animation rotateAnimation;
    private ImageView searchImage;
    
    @Override
    protected void findViewById() {
        super.findViewById();
        tipLayout = findViewById(R.id.ble_scan_tip_layout);
        recyclerView = findViewById(R.id.rv_search);
        titleView.setText(R.string.find_nearby_ble_device);
        searchImage = findViewById(R.id.img_ble_search);
        cannotFindView = findViewById(R.id.tv_ble_search_can_not);
    }
    
    @Override
    protected void handleMsg(Message msg) {
        // Message codes 3014 and 3022 both close the screen, and any other code is ignored.
        switch (msg.what) {
            case 3014:
            case 3022:
                finish();
                break;
        }
    }
    
    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ble_device_search);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On return from the location settings screen, location services are checked again. If
            // they are still off, a toast is shown and the screen closes; otherwise the Bluetooth
            // check follows, the same as in checkGpsAndStart.
            case REQUEST_CODE_LOCATION_SETTINGS:
                if (BleManager.getInstance().isLocationEnabled()) {
                    if (!BleManager.getInstance().isBleEnabled()) {
                        showOpenBleDialog();
                    } else {
                        startScan();
                    }
                } else {
                    CommonUtils.showToastRes(AppContext.context, R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_ble_search_can_not) {
            Intent intent = new Intent(BleDeviceSearchActivity.this, WebViewActivity.class);
            intent.putExtra("url", getString(R.string.url_can_not_find_ble_device_reason));
            intent.putExtra("title", getString(R.string.find_nearby_ble_device));
            startActivity(intent);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending 60-second timeout so stopScanTask cannot run after destruction. The
        // listener removal pairs with the addListener call in processLogic.
        handler.removeCallbacks(stopScanTask);
        if (rotateAnimation != null) {
            rotateAnimation.cancel();
            searchImage.clearAnimation();
        }
        BleManager.getInstance().removeListener(bleListener);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // For request code 4, a granted first result moves on to checkGpsAndStart. An empty
            // result array, which Android delivers when the request is interrupted, shows a toast
            // and closes the screen.
            case 4:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        checkGpsAndStart();
                    }
                } else {
                    CommonUtils.showToastRes(AppContext.context, R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // Discovery stops whenever the activity leaves the foreground.
        BleManager.getInstance().stopFindDevice2();
    }
    
    @Override
    protected void processLogic() throws Exception {
        // The adapter wraps this same devices list instance.
        adapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device, devices);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.addItemDecoration(new BottomSpaceDecoration());
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // Reads the tapped bean and passes on its category and config type. The config
                // type is either the "700" override or the category type, as set in onFoundDevice.
                startDeviceConfig(((CategoryScanBleDeviceBean) BleDeviceSearchActivity.this.adapter.getItem(position)).getCategory(), ((CategoryScanBleDeviceBean) BleDeviceSearchActivity.this.adapter.getItem(position)).getTypeForConfig());
            }
        });
        // The search icon turns once every 2000 ms, and the linear interpolator keeps the speed
        // constant. startScan starts the animation, and it is cleared when a scan window ends or
        // Bluetooth goes off.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        rotateAnimation.setDuration(2000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        // Registered before any scan starts, so no early callback is missed.
        BleManager.getInstance().addListener(bleListener);
        // Loads the categories off the main thread. If a device arrives before this finishes,
        // onFoundDevice loads them synchronously itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                categories = ProductCatalog.getInstance().getFlatCategories();
            }
        }).start();
        // Below API 23 the runtime location permission is not checked, so the flow goes straight
        // to the Bluetooth check. From M on, getSavedLanguage handles the permission first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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
    protected void setListener() {
        cannotFindView.setOnClickListener(this);
    }
    
    /**
     * The chain runs location services on, then Bluetooth on, then scan. If services are off, a
     * non-cancelable dialog either opens settings, with the result handled in onActivityResult, or
     * shows a toast and closes the screen.
     */
    private void checkGpsAndStart() {
        if (BleManager.getInstance().isLocationEnabled()) {
            if (!BleManager.getInstance().isBleEnabled()) {
                showOpenBleDialog();
            } else {
                startScan();
            }
        } else {
            //定位权限已经打开但定位服务没有打开
            new AlertDialog.Builder(this).setTitle(R.string.notify_title).setMessage(R.string.need_open_gps_notify)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CommonUtils.showToastRes(AppContext.context, R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    }).setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openLocationSettings(BleDeviceSearchActivity.this);
                }
            }).setCancelable(false).show();
        }
    }
    
    private void showOpenBleDialog() {
        // The search animation stops because no scan runs while Bluetooth is off.
        searchImage.clearAnimation();
        if (openBleDialog != null && openBleDialog.isShowing()) {
            openBleDialog.dismiss();
        }
        openBleDialog = new Dialog(this, R.style.all_dialog);
        openBleDialog.setCanceledOnTouchOutside(false);
        openBleDialog.setContentView(R.layout.dialog_open_ble);
        openBleDialog.findViewById(R.id.tv_open_ble).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No scan is started here. startScan is reached only from the listener when a
                // BLE_ON message arrives.
                BleManager.getInstance().openBle2();
                openBleDialog.dismiss();
            }
        });
        openBleDialog.show();
    }
    
    private void startScan() {
        // The tip layout shows until the first matched device is added in onFoundDevice.
        recyclerView.setVisibility(View.GONE);
        tipLayout.setVisibility(View.VISIBLE);
        devices.clear();
        adapter.setList(devices);
        // Any running discovery is stopped before a new one starts. Any pending timeout is also
        // replaced, so the 60 * 1000 ms window always counts from the latest start.
        BleManager.getInstance().stopFindDevice2();
        BleManager.getInstance().startFindDevice();
        handler.removeCallbacks(stopScanTask);
        handler.postDelayed(stopScanTask, 60 * 1000);
        searchImage.startAnimation(rotateAnimation);
    }
    
    /**
     * Without location permission, shows an explanatory dialog. Its confirm button requests the
     * permission, with the result arriving in onRequestPermissionsResult, and its cancel button
     * only dismisses the dialog. With permission, goes on to checkGpsAndStart.
     */
    protected void getSavedLanguage() {
        if (!BleManager.getInstance().hasLocationPermission()) {
            try {
                Dialog dialog = new Dialog(this, R.style.all_dialog);
                dialog.setContentView(R.layout.location_permission_tip_dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PermissionUtil.requestLocationPermission(BleDeviceSearchActivity.this);
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                
                dialog.show();
            } catch (Exception e) {
                // If the dialog cannot be created, the error is only logged and the flow goes no
                // further.
                LogUtils.logWarn(TAG, "checkPermission new dialog error:" + e.getMessage());
            }
        } else {
            checkGpsAndStart();
        }
    }
    
    /**
     * The context is cast to Activity, and its caller passes this activity. startActivityForResult
     * is used so that onActivityResult re-checks the location state on return.
     */
    private void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS);
    }
    
    private void startDeviceConfig(Category category, String deviceAddType) {
        // The timeout is cancelled here and discovery is stopped once the configuration page has
        // been launched.
        handler.removeCallbacks(stopScanTask);
        Intent configIntent = AppPages.createIntent("app_config_set_wifi");
        // Extras read by the configuration page: fixed oper_type and deviceConfigFrom values, the
        // category model id, and the config type chosen in onFoundDevice.
        int operType = 4;
        configIntent.putExtra("oper_type", operType);
        configIntent.putExtra("deviceModel", category.getModelId());
        configIntent.putExtra("deviceAddType", deviceAddType);
        configIntent.putExtra("deviceConfigFrom", 2);
        startActivity(configIntent);
        BleManager.getInstance().stopFindDevice2();
    }
    
    private BleManager.BleListener bleListener = new BleManager.BleListener() {
        @Override
        public void onConfig(String address, SteshBleManager.ConfigMessage msg) {
            // Posted to the UI thread so that devices, the adapter and views are only touched
            // there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // BLE_OFF empties the list and stops the animation, and BLE_ON starts a fresh
                    // scan.
                    if (msg == SteshBleManager.ConfigMessage.BLE_OFF) {
                        devices.clear();
                        adapter.setList((Collection<CategoryScanBleDeviceBean>) devices);
                        searchImage.clearAnimation();
                    } else if (msg == SteshBleManager.ConfigMessage.BLE_ON) {
                        startScan();
                    }
                }
            });
        }
        
        @Override
        public void onFoundDevice(final FoundDevice device) {
            LogUtils.logInfo("BleDeviceSearchActivity", "onFindDevice : " + device.getDeviceName());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Repeated reports for a MAC already in the list (compared case-insensitively)
                    // are ignored.
                    for (CategoryScanBleDeviceBean bean : devices) {
                        if (device.getDeviceMac().equalsIgnoreCase(bean.getDeviceMac())) {
                            return;
                        }
                    }
                    // Copied to a local variable so the volatile field is read only once.
                    List<Category> loadedCategories = categories;
                    if (loadedCategories == null) {
                        loadedCategories = ProductCatalog.getInstance().getFlatCategories();
                        categories = loadedCategories;
                    }
                    Category category = null;
                    Category parentCategory = null;
                    // The first category whose model id equals the device model, ignoring case,
                    // wins. For model "yhsqgg", item C with parent B and grandparent A gives
                    // parentCategory A, and with parent B alone it gives B. With no parent it
                    // stays null, so the device is skipped. For any other model, the item serves
                    // as its own parent.
                    for (Category item : loadedCategories) {
                        if (item.getModelId() != null && item.getModelId().equalsIgnoreCase(device.getDeviceModel())) {
                            if ("yhsqgg".equalsIgnoreCase(device.getDeviceModel())) {
                                if (item.getParent() != null) {
                                    if (item.getParent().getParent() != null) {
                                        parentCategory = item.getParent().getParent();
                                    } else {
                                        parentCategory = item.getParent();
                                    }
                                }
                                category = item;
                            } else {
                                category = item;
                                parentCategory = item;
                            }
                            break;
                        }
                    }
                    
                    // Devices with no matching category, or no parent category, are never shown.
                    if (category != null && parentCategory != null) {
                        CategoryScanBleDeviceBean bean = new CategoryScanBleDeviceBean(category, device.getDeviceMac(), device.getWifiMac());
                        // Device names "MTLINK" or "MTLINK_yhsqgg" force config type "700", and
                        // all other names use the category type.
                        if ("MTLINK".equalsIgnoreCase(device.getDeviceName()) || "MTLINK_yhsqgg".equalsIgnoreCase(device.getDeviceName())) {
                            bean.setTypeForConfig("700");
                        } else {
                            bean.setTypeForConfig(category.getType());
                        }
                        bean.setParentCategory(parentCategory);
                        devices.add(bean);
                        adapter.setList((Collection<CategoryScanBleDeviceBean>) devices);
                        // The first shown device replaces the tip layout with the grid.
                        recyclerView.setVisibility(View.VISIBLE);
                        tipLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    };
    
    /**
     * Ends a scan window by stopping the animation and discovery. Devices already listed are kept.
     */
    private Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            searchImage.clearAnimation();
            BleManager.getInstance().stopFindDevice2();
        }
    };
    
    /**
     * Adds 30 dp of space below every grid item.
     */
    private class BottomSpaceDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = CommonUtils.dpToPx(AppContext.context, 30);
        }
    }
}
