/*
 * Lets the user pick a product category to add a device, while a Bluetooth LE scan lists nearby
 * devices in two rows by config status (status 1 in one row, any other status in the other). Scan
 * results arrive through bleConfigListener, move to the UI thread and pass onDeviceFound's
 * filters. Devices with an unmapped third-party model wait as hidden beans until a model lookup
 * comes back as a broadcast message, and addBleDevice then ties each one to a catalog category.
 * All of this shares the raw and filtered bean lists on the main thread. onCreate must find views
 * before setListener and processLogic, and initData waits for the first layout pass.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.gyf.barlibrary.ImmersionBar;
import com.ralvitra.bleconfig.FoundDevice;
import com.ralvitra.bleconfig.SteshBleManager;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.SimpleTextWatcher;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.adapter.CategoryListAdapter2;
import com.garrevan.garrevan.view.adapter.CategoryScanBleDeviceAdapter;
import com.garrevan.garrevan.view.adapter.CategorySearchResultAdapter;
import com.garrevan.garrevan.view.adapter.CustomRecyclerLinearDecoration;
import com.garrevan.garrevan.widget.NestedScrollingParentLayout;
import com.ixritec.ralvitra.bean.export.Category;
import com.ixritec.ralvitra.bean.export.DeviceModelMapInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Clicks on the back, refresh, scan-code, rescan and help views all come to onClick, which tells
 * them apart by view id.
 */
public class CategoryListActivity2 extends FragmentActivity implements View.OnClickListener
{
    private static final String TAG = CategoryListActivity2.class.getSimpleName();
    /**
     * Same key as the literal "device_model_name" extra that onCategoryClick puts on the add-guide
     * intent.
     */
    public static final String DEVICE_MODEL_NAME_KEY = "device_model_name";
    /**
     * Request code passed to startActivityForResult in openLocationSettings and matched again in
     * onActivityResult.
     */
    public static final int REQUEST_LOCATION_SETTINGS = 100;

    private View topRootLayout;
    private View topRescanLayout;
    private View backImage, refreshImage, scanImage, searchRootLayout, bleSearchRootLayout, bleCanNotScanLayout, noDeviceReasonView, scanTipLayout;
    private NestedScrollingParentLayout rootLayout;
    private ImageView searchImage, researchImage;
    private View reBleSearchView, bleRootLayout, categoryShowLayout, bleRescanLayout, bleRescanTipLayout, researchCannotView;
    private RecyclerView categoryListView, inConfigRecyclerView, outConfigRecyclerView, searchRecyclerView;
    private RecyclerView researchRecyclerView, researchOutConfigRecyclerView;
    private ListView listView;
    private BaseAdapter listAdapter;
    private CategoryListAdapter2 categoryAdapter;
    private ClearEditText searchEditText;
    private View categorySearchLayout;
    private TextView hasInConfigTip, notInConfigTip;

    /**
     * The "2" adapters wrap the same backing lists as their partners but inflate
     * item_category_scan_ble_device2 rows; only inConfigAdapter and outConfigAdapter are attached
     * to a RecyclerView in this class.
     */
    private CategoryScanBleDeviceAdapter outConfigAdapter, outConfigAdapter2, inConfigAdapter, inConfigAdapter2;
    /**
     * Raw scan lists hold every bean, including hidden placeholders for devices whose third-party
     * model is still being looked up; duplicate checks and the scan timeout look at these lists.
     */
    private List<CategoryScanBleDeviceBean> inConfigDevices = new ArrayList<>();
    /**
     * Reused buffers that filterInConfig and filterOutConfig clear and refill; they, not the raw
     * lists, are what the adapters normally show.
     */
    private List<CategoryScanBleDeviceBean> filteredInConfigDevices = new ArrayList<>();
    private List<CategoryScanBleDeviceBean> filteredOutConfigDevices = new ArrayList<>();
    private List<CategoryScanBleDeviceBean> outConfigDevices = new ArrayList<>();
    private CategorySearchResultAdapter searchResultAdapter;

    /**
     * Filled on a background thread in processLogic and filled again in handleDataMessage if still
     * empty; while either list is empty, onDeviceFound drops every scanned device.
     */
    private List<Category> allChildrenCategories = new ArrayList<>();
    private List<Category> allPublishedChildrenCategories = new ArrayList<>();
    /**
     * Single buffer reused by the search watcher on each keystroke and handed to
     * searchResultAdapter.
     */
    private List<Category> searchMatches = new ArrayList<>();
    private Dialog bleDialog;

    private Animation refreshAnimation;
    /**
     * Created while the activity is constructed, so it posts to the main thread; it only carries
     * timeoutRunnable.
     */
    private Handler handler = new Handler();
    /**
     * Read from the "oper_type" extra (default 4) and forwarded to child pages by onCategoryClick;
     * toConfig always sends 4 instead.
     */
    protected int operType;
    protected int deviceConfigType;
    protected JSONArray categoryJsonArray = new JSONArray();
    protected String dataJsonString = null;
    /**
     * Last visibility the scroll listener chose for the refresh icon, so closing the search
     * overlay restores it rather than forcing it visible.
     */
    private int refreshVisibility;
    /**
     * toConfig clears this so that onSaveInstanceState, which runs as this page goes to the
     * background, does not call stopFindDevice2; onResume sets it back to true.
     */
    private boolean needCloseScanOnSave = true;
    protected ImmersionBar immersionBar;

    /**
     * NestedScrollingParentLayout calls onHide and onShow as the header collapses or expands; each
     * records the new visibility before applying it to the refresh icon.
     */
    private NestedScrollingParentLayout.ScrollListener scrollListener = new NestedScrollingParentLayout.ScrollListener()
    {
        @Override
        public void onHide()
        {
            refreshVisibility = View.GONE;
            refreshImage.setVisibility(refreshVisibility);
        }

        @Override
        public void onShow()
        {
            refreshVisibility = View.VISIBLE;
            refreshImage.setVisibility(refreshVisibility);
        }
    };

    /**
     * Posted 60 seconds after each startBleScan. It always stops the spinner, but it swaps to the
     * "cannot scan" layout only when both raw lists are empty, so a hidden placeholder bean counts
     * as found.
     */
    private Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            searchImage.clearAnimation();
            if (inConfigDevices.isEmpty() && outConfigDevices.isEmpty())
            {
                bleSearchRootLayout.setVisibility(View.GONE);
                bleCanNotScanLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * BroadcastHandler forwards every message to handleMsg and always reports it as handled;
     * processLogic registers it with addSelf and onDestroy removes it.
     */
    private BroadcastHandler messageHandler = new BroadcastHandler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            CategoryListActivity2.this.handleMsg(msg);
            return true;
        }
    });

    /**
     * Both callbacks post to the UI thread before acting, because they change views and the bean
     * lists, which the rest of the class only touches on the main thread.
     */
    private BleManager.BleListener bleConfigListener = new BleManager.BleListener()
    {
        @Override
        public void onFoundDevice(final FoundDevice device)
        {
            LogUtils.logInfo(TAG, "onFindDevice : " + device.getDeviceName());
            CategoryListActivity2.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onDeviceFound(device);
                }
            });
        }

        @Override
        public void onConfig(String deviceMac, final SteshBleManager.ConfigMessage device)
        {
            CategoryListActivity2.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // On BLE_OFF both lists and adapters are emptied and the "cannot scan" layout
                    // replaces the scanning one; BLE_ON, which can follow openBle2 in
                    // showOpenBleDialog, starts a fresh scan. Other messages are ignored.
                    if (device == SteshBleManager.ConfigMessage.BLE_OFF)
                    {
                        inConfigDevices.clear();
                        outConfigDevices.clear();
                        inConfigAdapter.setList(filterInConfig(inConfigDevices));
                        outConfigAdapter.setList(filterOutConfig(outConfigDevices));
                        bleSearchRootLayout.setVisibility(View.GONE);
                        bleCanNotScanLayout.setVisibility(View.VISIBLE);
                        searchImage.clearAnimation();
                    } else if (device == SteshBleManager.ConfigMessage.BLE_ON)
                    {
                        startBleScan();
                    }
                }
            });
        }
    };

    /**
     * Routes broadcast codes: four codes close the page, 2018 and 2099 go to handleDataMessage as
     * failure and success, 2095 carries a DeviceModelMapInfo and 2125 a third-party model string.
     * Any other code is ignored.
     */
    private void handleMsg(Message msg)
    {
        switch (msg.what)
        {
            case 1001:
            case 1021:
                finish();
                break;
            case 2018:
                handleDataMessage(msg, false);
                break;
            case 2095:
                handleDeviceModelInfo((DeviceModelMapInfo)msg.obj);
                break;
            case 2099:
                handleDataMessage(msg, true);
                break;
            case 2125:
                removeDeviceByThirdModel((String) msg.obj);
                break;
            case 3014:
            case 3022:
                finish();
                break;
        }
    }

    /**
     * Copies only beans with isNeedShow true into filteredInConfigDevices and returns that same
     * field instance on every call. Example: two shown beans and one placeholder give a two-item
     * list.
     */
    private List<CategoryScanBleDeviceBean> filterInConfig(List<CategoryScanBleDeviceBean> data)
    {
        filteredInConfigDevices.clear();

        for (CategoryScanBleDeviceBean deviceBean : data)
        {
            if (deviceBean.isNeedShow())
            {
                filteredInConfigDevices.add(deviceBean);
            }
        }
        return filteredInConfigDevices;
    }

    /**
     * Same filtering as filterInConfig, but into filteredOutConfigDevices.
     */
    private List<CategoryScanBleDeviceBean> filterOutConfig(List<CategoryScanBleDeviceBean> data)
    {
        filteredOutConfigDevices.clear();
        for (CategoryScanBleDeviceBean deviceBean : data)
        {
            if (deviceBean.isNeedShow())
            {
                filteredOutConfigDevices.add(deviceBean);
            }
        }
        return filteredOutConfigDevices;
    }

    /**
     * No-argument overload that binds every view field through the inherited findViewById(int);
     * setListener and processLogic dereference these fields, so this must run first.
     */
    protected void findViewById()
    {
        inConfigRecyclerView = (RecyclerView) findViewById(R.id.ble_devcie_recyclerview);
        outConfigRecyclerView = (RecyclerView) findViewById(R.id.ble_out_config_recyclerview);
        topRootLayout = findViewById(R.id.top_root_layout);
        backImage = findViewById(R.id.back_img);
        refreshImage = findViewById(R.id.img_ble_reflesh);
        scanImage = findViewById(R.id.img_scan);
        searchEditText = (ClearEditText) findViewById(R.id.edit_search);
        searchRootLayout = findViewById(R.id.search_root_layout);
        bleSearchRootLayout = findViewById(R.id.ble_search_root_layout);
        bleCanNotScanLayout = findViewById(R.id.ble_can_not_scan_layout);
        noDeviceReasonView = findViewById(R.id.tv_scan_no_device_reason);
        scanTipLayout = findViewById(R.id.ble_scan_tip_layout);
        rootLayout = (NestedScrollingParentLayout) findViewById(R.id.category_root_layout);
        searchRecyclerView = (RecyclerView) findViewById(R.id.rv_search);
        searchImage = (ImageView) findViewById(R.id.img_ble_search);
        reBleSearchView = findViewById(R.id.tv_re_ble_search);
        categoryListView = (RecyclerView) findViewById(R.id.category_list_rv);
        bleRootLayout = findViewById(R.id.ble_root_layout);
        categoryShowLayout = findViewById(R.id.cateory_show_root_layout);
        bleRescanLayout = findViewById(R.id.ble_rescan_layout);
        bleRescanTipLayout = findViewById(R.id.ble_rescan_tip_layout);
        researchCannotView = findViewById(R.id.tv_ble_research_can_not);
        researchRecyclerView = (RecyclerView) findViewById(R.id.rv_research);
        researchOutConfigRecyclerView = (RecyclerView) findViewById(R.id.ble_search_out_config_rv);
        researchImage = (ImageView) findViewById(R.id.img_ble_research);
        topRescanLayout = findViewById(R.id.top_rescan_root_layout);
        categorySearchLayout = findViewById(R.id.category_search_layout);
        hasInConfigTip = (TextView) findViewById(R.id.tv_has_in_config_tip);
        notInConfigTip = (TextView) findViewById(R.id.tv_not_in_config_tip);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_list2);
        // Set before processLogic because it reads colors through AppContext.currentContext;
        // onResume sets it again when the page returns.
        AppContext.currentContext = this;

        initImmersionBar();

        findViewById();

        setListener();
        // A failure in processLogic is logged and the page stays open with whatever set-up
        // finished before the exception.
        try
        {
            processLogic();
        } catch (Exception e)
        {
            e.printStackTrace();
            LogUtils.logWarn(TAG, "processLogic()出现了异常 " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Unregistering the broadcast handler, the pending timeout and the BLE listener keeps late
        // messages, the 60-second timeout and scan callbacks from touching this destroyed page's
        // views.
        messageHandler.removeSelf(messageHandler);
        handler.removeCallbacks(timeoutRunnable);
        if (immersionBar != null)
        {
            immersionBar.destroy();
        }
        if (refreshAnimation != null)
        {
            refreshAnimation.cancel();
            searchImage.clearAnimation();
        }
        BleManager.getInstance().removeListener(bleConfigListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from location settings is handled. resultCode is not checked; location
        // is read again directly, and if it is still off the page shows a toast and finishes.
        switch (requestCode)
        {
            case REQUEST_LOCATION_SETTINGS:
                if (BleManager.getInstance().isLocationEnabled())
                {
                    if (!BleManager.getInstance().isBleEnabled())
                    {
                        showOpenBleDialog();
                    } else
                    {
                        startBleScan();
                    }
                } else
                {
                    CommonUtils.showToastRes(AppContext.currentContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppContext.currentContext = this;
        // Re-arms the scan stop in onSaveInstanceState after toConfig cleared it before leaving.
        needCloseScanOnSave = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only grantResults[0] is read. A grant continues to checkGpsAndScan, a denial does
        // nothing more, and an empty result array shows a toast and finishes.
        switch (requestCode)
        {
            case 4:
                if (grantResults.length > 0)
                {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        checkGpsAndScan();
                    }
                } else
                {
                    CommonUtils.showToastRes(AppContext.currentContext.getApplicationContext(), R.string.no_location_permission);
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState)
    {
        // This two-argument overload is the one that stops the scan, and only while
        // needCloseScanOnSave is true.
        super.onSaveInstanceState(outState, outPersistentState);
        if (needCloseScanOnSave)
        {
            BleManager.getInstance().stopFindDevice2();
        }
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.back_img)
        {
            // Back first closes the search or rescan overlay; the page finishes only when neither
            // was open.
            if (!closeOverlays())
            {
                finish();
            }
        } else if (id == R.id.img_ble_reflesh)
        {
            openBleSearch();
        } else if (id == R.id.img_scan)
        {
            startActivity(AppPages.createIntent("app_scan_code"));
        } else if (id == R.id.tv_re_ble_search)
        {
            // Below API 23 there is no runtime location permission and no location-service check;
            // the flow goes straight to the BLE state.
            if (Build.VERSION.SDK_INT >= 23)
            {
                checkLocationPermission();
            } else if (!BleManager.getInstance().isBleEnabled())
            {
                showOpenBleDialog();
            } else
            {
                startBleScan();
            }
        } else if (id == R.id.tv_scan_no_device_reason || id == R.id.tv_ble_research_can_not)
        {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", getString(R.string.url_can_not_find_ble_device_reason));
            intent.putExtra("title", getString(R.string.find_nearby_ble_device));
            startActivity(intent);
        }
    }

    @Override
    public void finish()
    {
        // Every path that closes the page, including handleMsg and the permission and location
        // failures, passes through here and stops the scan.
        BleManager.getInstance().stopFindDevice2();
        super.finish();
    }

    protected void processLogic() throws Exception
    {
        // 沉浸式状态栏
        ImmersionBar.setTitleBar(this, topRootLayout);

        // 高亮文字
        CommonUtils.highlightText(getString(R.string.scanning_nearby_ble_device), getString(R.string.has_in),
                ContextCompat.getColor(AppContext.currentContext, R.color.skip), hasInConfigTip);
        CommonUtils.highlightText(getString(R.string.ble_device_out_config), getString(R.string.not_in),
                ContextCompat.getColor(AppContext.currentContext, R.color.ble_device_bound_name_color), notInConfigTip);

        // 操作类型与配网类型
        operType = getIntent().getIntExtra("oper_type", 4);
        deviceConfigType = getIntent().getIntExtra("deviceConfigType", 1);

        // UI
        rootLayout.setHeaderView(bleRootLayout);
        rootLayout.setScrollTarget(categoryListView, categoryShowLayout, null);
        rootLayout.setScrollListener(scrollListener);
        refreshVisibility = View.GONE;
        refreshImage.setVisibility(refreshVisibility);

        // 初始化设备列表适配器
        inConfigAdapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device, inConfigDevices);
        inConfigAdapter2 = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device2, inConfigDevices);
        outConfigAdapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device, outConfigDevices);
        outConfigAdapter2 = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device2, outConfigDevices);

        // Each RecyclerView needs its own LayoutManager; both device rows scroll horizontally with
        // the same item spacing.
        LinearLayoutManager llManager = new LinearLayoutManager(this);
        llManager.setOrientation(RecyclerView.HORIZONTAL);
        inConfigRecyclerView.setLayoutManager(llManager);
        inConfigRecyclerView.setAdapter(inConfigAdapter);
        inConfigRecyclerView.addItemDecoration(new CustomRecyclerLinearDecoration(
                getResources().getDimensionPixelOffset(R.dimen.category_scan_device_item_space)));

        LinearLayoutManager llManager2 = new LinearLayoutManager(this);
        llManager2.setOrientation(RecyclerView.HORIZONTAL);
        outConfigRecyclerView.setLayoutManager(llManager2);
        outConfigRecyclerView.setAdapter(outConfigAdapter);
        outConfigRecyclerView.addItemDecoration(new CustomRecyclerLinearDecoration(
                getResources().getDimensionPixelOffset(R.dimen.category_scan_device_item_space)));

        searchResultAdapter = new CategorySearchResultAdapter(null);
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        searchRecyclerView.setAdapter(searchResultAdapter);
        // Search results carry no MAC, so toConfig is given null and modelType -1 and takes the
        // manual-add path.
        searchResultAdapter.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position)
            {
                LogUtils.logInfo(TAG, "点击搜索到的 ：" + searchResultAdapter.getItem(position).getName());
                toConfig(searchResultAdapter.getItem(position), searchResultAdapter.getItem(position).getType(), null, -1);
            }
        });

        // 初始化品类列表数据（子线程）
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                allChildrenCategories = ProductCatalog.getInstance().getAllCategories();
                allPublishedChildrenCategories = ProductCatalog.getInstance().getFlatCategories();
            }
        }).start();

        // Registered before scanning and before initData so that catalog results (2099 and 2018)
        // and model lookups (2095) started later are received.
        messageHandler.addSelf(messageHandler);

        // One full turn every 2000 ms with a linear interpolator for constant speed; startBleScan
        // starts it on searchImage.
        refreshAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
        refreshAnimation.setDuration(2000);
        refreshAnimation.setInterpolator(new LinearInterpolator());

        // 注册蓝牙扫描监听
        BleManager.getInstance().addListener(bleConfigListener);

        // 检查定位权限（用于扫描蓝牙）
        if (Build.VERSION.SDK_INT >= 23)
        {
            checkLocationPermission();
        } else if (!BleManager.getInstance().isBleEnabled())
        {
            showOpenBleDialog();
        } else
        {
            startBleScan();
        }

        // 品类列表
        categoryAdapter = new CategoryListAdapter2(null);
        categoryListView.setLayoutManager(new LinearLayoutManager(this));
        categoryListView.setAdapter(categoryAdapter);
        categoryAdapter.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position)
            {
                onCategoryClick((Category) adapter.getItem(position));
            }
        });

        // initData waits for the first global layout of the BLE header; the listener removes
        // itself first so initData runs once.
        bleRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                bleRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initData();
            }
        });
    }

    private void initData()
    {
        // Checks for products/<channel>/<channel>.json in the image cache; with channel "abc" the
        // file is products/abc/abc.json. Without it, initProduct is called and only the else
        // branch below fills the category list and sets the device click listeners.
        String cachedFileName = AppConfig.appChannel + ".json";
        String cachedSubFolder = "products" + File.separator + AppConfig.appChannel;
        if (!ImageStorageUtils.isCachedFileExists(cachedSubFolder, cachedFileName))
        {
            ProductCatalog.getInstance().initProduct(AppConfig.appChannel, true);
        } else
        {
            List<Category> categories = ProductCatalog.getInstance().getPublishedCategory().getChildren();
            // An empty published list triggers refresh, but the adapter still gets the current
            // list now; a later success message makes handleDataMessage replace it.
            if (categories == null || categories.isEmpty())
            {
                ProductCatalog.getInstance().refresh();
            }
            categoryAdapter.setList(categories);

            // Clears both lists again, discarding any device added between the start of the scan
            // and the first layout.
            inConfigDevices.clear();
            outConfigDevices.clear();
            inConfigAdapter.setList(filterInConfig(inConfigDevices));
            outConfigAdapter.setList(filterOutConfig(outConfigDevices));

            // 扫描到的设备点击后进入配网
            inConfigAdapter.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position)
                {
                    // modelType 1 by default and 2 when the bean can be controlled over BLE;
                    // toConfig sends it as the "bleWifiModelType" extra.
                    int type = 1;
                    if (inConfigAdapter.getItem(position).isCanBleControl())
                    {
                        type = 2;
                    }
                    toConfig(inConfigAdapter.getItem(position).getCategory(), inConfigAdapter.getItem(position).getTypeForConfig(), inConfigAdapter.getItem(position).getDeviceMac(),
                            type);
                }
            });
            inConfigAdapter2.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position)
                {
                    int type = 1;
                    if (inConfigAdapter2.getItem(position).isCanBleControl())
                    {
                        type = 2;
                    }
                    toConfig((inConfigAdapter2.getItem(position)).getCategory(), inConfigAdapter.getItem(position).getTypeForConfig(), inConfigAdapter.getItem(position).getDeviceMac(),
                            type);
                }
            });
        }
    }

    protected void setListener()
    {
        backImage.setOnClickListener(this);
        noDeviceReasonView.setOnClickListener(this);
        refreshImage.setOnClickListener(this);
        scanImage.setOnClickListener(this);
        reBleSearchView.setOnClickListener(this);
        researchCannotView.setOnClickListener(this);
        // Focusing the search box shows the search overlay and hides the main content and both top
        // icons; closeOverlays reverses this.
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    searchRootLayout.setVisibility(View.VISIBLE);
                    bleRescanLayout.setVisibility(View.GONE);
                    rootLayout.setVisibility(View.GONE);
                    refreshImage.setVisibility(View.GONE);
                    scanImage.setVisibility(View.GONE);
                }
            }
        });
        searchEditText.addTextChangedListener(searchTextWatcher);
    }

    /**
     * Returns true when it closed the search overlay or the rescan overlay, checked in that order.
     * Otherwise it stops the scan and returns false, so the back image or back key then leaves the
     * page.
     */
    private boolean closeOverlays()
    {
        if (searchRootLayout.isShown())
        {
            searchRootLayout.setVisibility(View.GONE);
            rootLayout.setVisibility(View.VISIBLE);
            refreshImage.setVisibility(refreshVisibility);
            scanImage.setVisibility(View.VISIBLE);
            // Clearing the text fires the search watcher, which refills searchMatches with every
            // named category; the clear on the next line then empties that buffer.
            searchEditText.getText().clear();
            hideKeyboard();
            searchEditText.clearFocus();
            searchMatches.clear();
            return true;
        } else if (bleRescanLayout.isShown())
        {
            topRescanLayout.setVisibility(View.GONE);
            // Puts the transparent status bar back after the rescan overlay is closed.
            immersionBar.statusBarColor(R.color.transparent).init();
            bleRescanLayout.setVisibility(View.GONE);
            rootLayout.setVisibility(View.VISIBLE);
            refreshImage.setVisibility(View.VISIBLE);
            scanImage.setVisibility(View.VISIBLE);
            categorySearchLayout.setVisibility(View.VISIBLE);
            researchImage.clearAnimation();
            return true;
        }
        BleManager.getInstance().stopFindDevice2();
        return false;
    }


    /**
     * Filters a scanned device step by step: no BLE MAC, catalog not loaded yet, already one of
     * the user's devices, or already listed all end the call. Then either a placeholder is queued
     * for model lookup or the device goes to addBleDevice.
     */
    protected void onDeviceFound(FoundDevice deviceInfo)
    {
        if (deviceInfo.getDeviceMac() == null)
        {
            LogUtils.logInfo(TAG, "device  getDeviceMac null");
            return;
        }

        if (allChildrenCategories == null || allChildrenCategories.isEmpty())
        {
            LogUtils.logInfo(TAG, "mAllChildrenCategoryList empty");
            return;
        }

        if (allPublishedChildrenCategories == null || allPublishedChildrenCategories.isEmpty())
        {
            LogUtils.logInfo(TAG, "mAllPublishedChildrenCategoryList empty");
            return;
        }

        // 已有设备列表中存在该mac时不再添加
        for (BaseDevice baseDevice : DeviceManager2.getInstance().getDevices())
        {
            String mac = baseDevice.getFormattedMac();
            if (mac != null)
            {
                if (mac.equalsIgnoreCase(deviceInfo.getWifiMac()) || mac.equalsIgnoreCase(deviceInfo.getDeviceMac()) ||
                        mac.equalsIgnoreCase(deviceInfo.getDeviceMac().replaceAll(":", "")) ||
                        mac.replaceAll(":", "").equalsIgnoreCase(deviceInfo.getDeviceMac()))
                {
                    return;
                }
            }
        }

        // 判断扫描列表中是否已经存在该deviceMac
        for (CategoryScanBleDeviceBean device : inConfigDevices)
        {
            if (deviceInfo.getDeviceMac().equalsIgnoreCase(device.getDeviceMac()))
            {
                return;
            }
        }
        for (CategoryScanBleDeviceBean device : outConfigDevices)
        {
            if (deviceInfo.getDeviceMac().equalsIgnoreCase(device.getDeviceMac()))
            {
                return;
            }
        }

        // 带第三方型号的设备需先查询型号映射
        if (!TextUtils.isEmpty(deviceInfo.getDeviceThirdModel()))
        {
            // A cached mapping for this third-party model skips the network lookup; otherwise a
            // hidden placeholder keeps the device's details until the 2095 reply arrives.
            DeviceModelMapInfo deviceModelMapInfo = AppContext.modelMapInfoCache.get(deviceInfo.getDeviceThirdModel());
            if (deviceModelMapInfo == null)
            {
                final CategoryScanBleDeviceBean bean = new CategoryScanBleDeviceBean(null, deviceInfo.getDeviceMac(), deviceInfo.getWifiMac());
                // needShow false keeps the placeholder out of the filtered lists, so the adapters
                // are not refreshed here.
                bean.setNeedShow(false);
                bean.setThirdModel(deviceInfo.getDeviceThirdModel());
                bean.setDeviceScanModel(deviceInfo.getDeviceModel());
                bean.setDeviceName(deviceInfo.getDeviceName());
                bean.setThirdFirmCode(deviceInfo.getThirdFirmCode());
                bean.setConfigStatus(deviceInfo.getDeviceStatus());
                bean.setCanBleControl(deviceInfo.isCanBleControl());
                if (deviceInfo.getDeviceStatus() == 1)
                {
                    inConfigDevices.add(bean);
                } else
                {
                    outConfigDevices.add(bean);
                }

                // 获取第三方定义型号
                String thirdFirmCode = bean.getThirdFirmCode();
                try
                {
                    // thirdFirmCode is parsed as an integer: 2 sends "HUM" with the request and
                    // any other number sends "". A null or non-numeric code throws inside the try,
                    // so no request is made and the placeholder stays hidden.
                    if (Integer.parseInt(thirdFirmCode) == 2)
                    {
                        AccountDeviceRequests.getModelInfoByThirdModel2(bean.getThirdModel(), "HUM");
                    } else
                    {
                        AccountDeviceRequests.getModelInfoByThirdModel2(bean.getThirdModel(), "");
                    }
                } catch (Exception e)
                {
                    LogUtils.logWarn(TAG, "thirdFirmCode error : " + e.getMessage());
                }
                return;
            } else
            {
                // Swaps the scanned model for the mapped one before category matching in
                // addBleDevice.
                deviceInfo.setDeviceModel(deviceModelMapInfo.getModel());
            }
        }

        addBleDevice(deviceInfo.getDeviceModel(), deviceInfo.getDeviceMac(), deviceInfo.getWifiMac(),
                deviceInfo.getDeviceName(), deviceInfo.getDeviceStatus(), deviceInfo.isCanBleControl());
    }

    /**
     * Handles code 2125: the first bean with this third-party model is removed and re-added under
     * the model from its own scan data. Only one bean is handled, and the loop exits right after
     * the remove, which keeps the iteration from going on over a list that just changed.
     */
    private void removeDeviceByThirdModel(String data)
    {
        if (data != null)
        {
            // 移除后按扫描型号重新添加
            for (CategoryScanBleDeviceBean deviceInfo : inConfigDevices)
            {
                if (data.equals(deviceInfo.getThirdModel()))
                {
                    inConfigDevices.remove(deviceInfo);
                    addBleDevice(deviceInfo.getDeviceScanModel(), deviceInfo.getDeviceMac(),
                            deviceInfo.getWifiMac(), deviceInfo.getDeviceName(), deviceInfo.getConfigStatus(), deviceInfo.isCanBleControl());
                    return;
                }
            }

            for (CategoryScanBleDeviceBean deviceInfo : outConfigDevices)
            {
                if (data.equals(deviceInfo.getThirdModel()))
                {
                    outConfigDevices.remove(deviceInfo);
                    addBleDevice(deviceInfo.getDeviceScanModel(), deviceInfo.getDeviceMac(),
                            deviceInfo.getWifiMac(), deviceInfo.getDeviceName(), deviceInfo.getConfigStatus(), deviceInfo.isCanBleControl());
                    break;
                }
            }
        }
    }

    /**
     * Walks allChildrenCategories in order and stops at the first match; with no match, or with no
     * parent for the "yhsqgg" case, nothing is added and the device stays out of both lists.
     */
    private void addBleDevice(String model, String mac, String wifiMac, String deviceName, int configStatus, boolean canBleControl)
    {
        Category deviceCaterory = null;
        Category parentCategory = null;
        for (Category category : allChildrenCategories)
        {
            if (category.getModelId() == null)
            {
                continue;
            }

            // Model strings longer than three characters are compared without their first three
            // characters. Example: old model "ABC123" and scan model "XYZ123" both become "123"
            // and match; "AB" stays "AB".
            String oldModel = category.getOldModel();
            if (oldModel.length() > 3)
            {
                oldModel = category.getOldModel().substring(3);
            }
            String scanModel = model;
            if (model.length() > 3)
            {
                scanModel = model.substring(3);
            }
            // && binds tighter than ||, so a category matches on its model id (case-insensitive)
            // or on the shortened old-model comparison.
            if (category.getModelId() != null && category.getModelId().equalsIgnoreCase(model) || oldModel.equalsIgnoreCase(scanModel) || oldModel.equalsIgnoreCase(scanModel))
            {
                // For "yhsqgg" the shown parent is the grandparent when one exists, else the
                // parent; any other model uses the category itself.
                if ("yhsqgg".equalsIgnoreCase(model))
                {
                    if (category.getParent() != null)
                    {
                        if (category.getParent().getParent() != null)
                        {
                            parentCategory = category.getParent().getParent();
                        } else
                        {
                            parentCategory = category.getParent();
                        }
                    }
                    deviceCaterory = category;
                } else
                {
                    deviceCaterory = category;
                    parentCategory = category;
                }
                break;
            }
        }

        if (deviceCaterory == null || parentCategory == null)
        {
            return;
        }

        final CategoryScanBleDeviceBean bean = new CategoryScanBleDeviceBean(deviceCaterory, mac, wifiMac);
        // These two device names set the config type "700"; any other name uses the matched
        // category's type.
        if ("MTLINK".equalsIgnoreCase(deviceName) || "MTLINK_yhsqgg".equalsIgnoreCase(deviceName))
        {
            bean.setTypeForConfig("700");
        } else
        {
            bean.setTypeForConfig(deviceCaterory.getType());
        }

        // Any successful add switches from the "cannot scan" layout back to the scanning layout.
        bleSearchRootLayout.setVisibility(View.VISIBLE);
        bleCanNotScanLayout.setVisibility(View.GONE);
        bean.setParentCategory(parentCategory);
        bean.setConfigStatus(configStatus);
        bean.setCanBleControl(canBleControl);
        // Config status 1 goes to the in-config list; any other value goes to the out-config list.
        if (bean.getConfigStatus() == 1)
        {
            inConfigDevices.add(bean);
        } else
        {
            outConfigDevices.add(bean);
        }

        // Both adapters are rebuilt through the filters after each add, so hidden placeholders
        // never appear.
        inConfigAdapter.setList(filterInConfig(inConfigDevices));
        outConfigAdapter.setList(filterOutConfig(outConfigDevices));

        // While the rescan overlay is open, its result lists are shown and its tip is hidden once
        // a device arrives.
        if (bleRescanLayout.isShown())
        {
            researchRecyclerView.setVisibility(View.VISIBLE);
            researchOutConfigRecyclerView.setVisibility(View.VISIBLE);
            bleRescanTipLayout.setVisibility(View.GONE);
        }

        // A saved device found by the Wi-Fi MAC gets the BLE MAC as its alias.
        BaseDevice baseDevice = DeviceManager2.getInstance().findDeviceByMac(wifiMac);
        if (baseDevice != null)
        {
            baseDevice.setAlias(mac);
        }
    }

    /**
     * Handles code 2095. In each raw list the first bean whose third-party model equals the
     * reply's is removed and re-added under the mapped model. The mapping is cached only when such
     * a bean exists, so later scans of that model go straight to addBleDevice.
     */
    private void handleDeviceModelInfo(DeviceModelMapInfo data)
    {
        if (data != null)
        {
            CategoryScanBleDeviceBean device = null;
            // 按查询到的型号重新添加设备
            for (CategoryScanBleDeviceBean deviceInfo : inConfigDevices)
            {
                if (data.getThirdModel() != null && data.getThirdModel().equals(deviceInfo.getThirdModel()))
                {
                    device = deviceInfo;
                    break;
                }
            }
            if (device != null)
            {
                inConfigDevices.remove(device);
                AppContext.modelMapInfoCache.put(data.getThirdModel(), data);
                addBleDevice(data.getModel(), device.getDeviceMac(), device.getWifiMac(), device.getDeviceName(), device.getConfigStatus(), device.isCanBleControl());
            }

            device = null;
            for (CategoryScanBleDeviceBean deviceInfo : outConfigDevices)
            {
                if (data.getThirdModel() != null && data.getThirdModel().equals(deviceInfo.getThirdModel()))
                {
                    device = deviceInfo;
                    break;
                }
            }
            if (device != null)
            {
                outConfigDevices.remove(device);
                AppContext.modelMapInfoCache.put(data.getThirdModel(), data);
                addBleDevice(data.getModel(), device.getDeviceMac(), device.getWifiMac(), device.getDeviceName(), device.getConfigStatus(), device.isCanBleControl());
            }
        }
    }

    /**
     * Case-sensitive substring match on published category names. Empty text matches every named
     * category, because contains("") is true; while the list is null the adapter keeps its old
     * results.
     */
    private SimpleTextWatcher searchTextWatcher = new SimpleTextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            searchMatches.clear();
            if (allPublishedChildrenCategories != null)
            {
                for (Category child : allPublishedChildrenCategories)
                {
                    if (child.getName() != null && child.getName().contains(s))
                    {
                        searchMatches.add(child);
                    }
                }
                searchResultAdapter.setList(searchMatches);
            }
        }
    };

    /**
     * On success the category list is reloaded from the catalog, and either flat list still empty
     * is filled, which lets onDeviceFound start accepting devices. On failure msg.obj is read as a
     * String and shown as a toast when not empty.
     */
    protected void handleDataMessage(Message msg, boolean isSuccess)
    {
        if (isSuccess)
        {
            categoryAdapter.setList(ProductCatalog.getInstance().getPublishedCategory().getChildren());
            if (allChildrenCategories == null || allChildrenCategories.isEmpty())
            {
                allChildrenCategories = ProductCatalog.getInstance().getAllCategories();
            }
            if (allPublishedChildrenCategories == null || allPublishedChildrenCategories.isEmpty())
            {
                allPublishedChildrenCategories = ProductCatalog.getInstance().getFlatCategories();
            }
        } else
        {
            String msgStr = (String) msg.obj;
            if (!TextUtils.isEmpty(msgStr))
            {
                CommonUtils.showShortToast(msgStr);
            }
        }
    }

    /**
     * Without location permission, a non-dismissable explanation dialog comes first; confirm
     * requests the permission and cancel only closes it, leaving the scan unstarted. The result
     * continues in onRequestPermissionsResult.
     */
    protected void checkLocationPermission()
    {
        if (!BleManager.getInstance().hasLocationPermission())
        {
            try
            {
                final Dialog dialog = new Dialog(this, R.style.all_dialog);
                dialog.setContentView(R.layout.location_permission_tip_dialog);
                dialog.setCanceledOnTouchOutside(false);
                dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        PermissionUtil.requestLocationPermission(CategoryListActivity2.this);
                        dialog.dismiss();
                    }
                });
                dialog.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } catch (Exception e)
            {
                LogUtils.logWarn(TAG, "checkPermission new dialog error:" + e.getMessage());
            }
        } else
        {
            checkGpsAndScan();
        }
    }

    /**
     * Scanning needs location services on. If they are off, a non-cancelable alert either finishes
     * the page with a toast or opens system settings, and the result comes back through
     * onActivityResult.
     */
    private void checkGpsAndScan()
    {
        if (BleManager.getInstance().isLocationEnabled())
        {
            if (!BleManager.getInstance().isBleEnabled())
            {
                showOpenBleDialog();
            } else
            {
                startBleScan();
            }
        } else
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notify_title)
                    .setMessage(R.string.need_open_gps_scan_ble)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            CommonUtils.showToastRes(AppContext.currentContext.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            openLocationSettings(AppContext.currentContext);
                        }
                    }).setCancelable(false)
                    .show();
        }
    }

    /**
     * The context is cast to Activity; the caller passes AppContext.currentContext, which onCreate
     * and onResume set to this page.
     */
    private void openLocationSettings(Context context)
    {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
    }

    /**
     * The refresh icon opens a separate search page with bleSearchType 1 instead of rescanning
     * here.
     */
    private void openBleSearch()
    {
        Intent intent = AppPages.createIntent("app_ble_search_activity");
        intent.putExtra("bleSearchType", 1);
        startActivity(intent);
    }

    /**
     * Without a MAC this is a manual add: types starting with "200" or "002" open the scan-code
     * page and other types open the add guide, with deviceConfigFrom 1. With a MAC, Wi-Fi setup
     * opens with deviceConfigFrom 2 and the MAC. Example: type "20012" leads to the scan-code
     * page.
     */
    private void toConfig(Category category, String type, String mac, int modelType)
    {
        LogUtils.logInfo(TAG, "toConfig");
        needCloseScanOnSave = false;
        Intent intent;
        if (mac == null)
        {
            boolean isAir = false;
            String[] airTypes = "200,002".split(",");
            for (String t : airTypes)
            {
                if (type != null && type.startsWith(t))
                {
                    isAir = true;
                    break;
                }
            }
            if (isAir)
            {
                intent = AppPages.createIntent("app_scan_code");
            } else
            {
                intent = AppPages.createIntent("app_add_guide");
            }
            intent.putExtra("deviceConfigFrom", 1);
        } else
        {
            intent = AppPages.createIntent("app_config_set_wifi");
            intent.putExtra("deviceConfigFrom", 2);
            intent.putExtra("bleDeviceMac", mac);
        }
        intent.putExtra("bleWifiModelType", modelType);
        intent.putExtra("oper_type", 4);
        intent.putExtra("deviceModel", category.getModelId());
        intent.putExtra("deviceOldModel", category.getOldModel());
        intent.putExtra("deviceAddType", type);
        startActivity(intent);
        // Leaving for configuration cancels the pending timeout and stops the scan.
        handler.removeCallbacks(timeoutRunnable);
        BleManager.getInstance().stopFindDevice2();
    }

    /**
     * Shows the "cannot scan" state and a dialog to turn on Bluetooth, dismissing any earlier one
     * so only one is open; scanning resumes when onConfig later receives BLE_ON.
     */
    private void showOpenBleDialog()
    {
        bleSearchRootLayout.setVisibility(View.GONE);
        bleCanNotScanLayout.setVisibility(View.VISIBLE);
        searchImage.clearAnimation();
        if (bleDialog != null && bleDialog.isShowing())
        {
            bleDialog.dismiss();
        }
        bleDialog = new Dialog(this, R.style.all_dialog);
        bleDialog.setCanceledOnTouchOutside(false);
        bleDialog.setContentView(R.layout.dialog_open_ble);
        bleDialog.findViewById(R.id.tv_open_ble).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                BleManager.getInstance().openBle2();
                bleDialog.dismiss();
            }
        });
        bleDialog.show();
    }

    /**
     * Clears both lists, then stops any running scan before starting one. The old timeout is
     * removed before a new 60-second one is posted, so only one is ever pending. The unfiltered
     * lists go to the adapters directly because they are empty here.
     */
    private void startBleScan()
    {
        inConfigDevices.clear();
        outConfigDevices.clear();
        inConfigAdapter.setList(inConfigDevices);
        outConfigAdapter.setList(outConfigDevices);

        BleManager.getInstance().stopFindDevice2();
        BleManager.getInstance().startFindDevice();
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 60000);
        searchImage.startAnimation(refreshAnimation);

        // 显示扫描中布局
        bleSearchRootLayout.setVisibility(View.VISIBLE);
        bleCanNotScanLayout.setVisibility(View.GONE);
        scanTipLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A category with children opens another category list with its children as JSON. Types
     * starting with "200" or "002" open the scan-code page and close this one; only "002" also
     * passes the model. Any other type opens the add guide and keeps this page.
     */
    private void onCategoryClick(Category category)
    {
        if (category.hasChildren())
        { // 有子类
            Intent intent = AppPages.createIntent("app_category_list");
            intent.putExtra("data_json", ProductCatalog.getInstance().categoryChildrenToJson(category).toString());
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType", deviceConfigType);
            startActivity(intent);
        } else if (category.getType().startsWith("200"))
        {
            Intent intent = AppPages.createIntent("app_scan_code");
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType", deviceConfigType);
            startActivity(intent);
            finish();
        } else if (category.getType().startsWith("002"))
        {
            Intent intent = AppPages.createIntent("app_scan_code");
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType", deviceConfigType);
            intent.putExtra("deviceModel", category.getModelId());
            startActivity(intent);
            finish();
        } else
        {
            Intent intent = AppPages.createIntent("app_add_guide");
            intent.putExtra("deviceModel", category.getModelId());
            intent.putExtra("device_model_name", category.getName());
            intent.putExtra("oper_type", operType);
            intent.putExtra("deviceConfigType", deviceConfigType);
            intent.putExtra("deviceConfigFrom", 1);
            startActivity(intent);
        }
    }

    /**
     * Hides the soft keyboard only when a focused view with a window token exists.
     */
    private void hideKeyboard()
    {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive() && getCurrentFocus() != null)
        {
            if (getCurrentFocus().getWindowToken() != null)
            {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Adds 30 dp, converted to pixels by CommonUtils.dpToPx, below every item of a list using this
     * decoration.
     */
    private class BottomSpaceDecoration extends RecyclerView.ItemDecoration
    {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
        {
            // 每一项底部留出间距
            outRect.bottom = CommonUtils.dpToPx(AppContext.currentContext, 30);
        }
    }

    /**
     * Same overlay-first rule as the back image: the system back action runs only when
     * closeOverlays closed nothing.
     */
    @Override
    public void onBackPressed()
    {
        if (!closeOverlays())
        {
            super.onBackPressed();
        }
    }

    /**
     * Called in onCreate before the views are bound; closeOverlays later reuses the stored
     * immersionBar to reset the status bar color. The keyboard flags keep the layout from resizing
     * and keep the keyboard hidden on entry.
     */
    protected void initImmersionBar()
    {
        immersionBar = ImmersionBar.with(this);
        immersionBar.statusBarDarkFont(true).keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN).init();
    }
}
