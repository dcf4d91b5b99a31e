/*
 * Shows a two-pane product category catalog with a Bluetooth LE scan header, a name search and a
 * rescan screen, and starts the add-device flow for whatever the user picks. onCreate sets up the
 * status bar, looks up the views, attaches the click and focus listeners, then runs processLogic.
 * processLogic wires the adapters, loads all categories on a background thread, registers the BLE
 * listener and broadcast holder, starts the permission → location → Bluetooth → scan chain, and
 * defers initData until the header's first layout. The two device adapters share the
 * scanBleDevices list, and rightListAdapter shares rightSections. The userTouched flag decides
 * whether scrolling the right grid moves the left tab selection, and onDestroy undoes each
 * registration made in processLogic.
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
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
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
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.base.util.SimpleTextWatcher;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.garrevan.bean.CategorySection;
import com.garrevan.view.custom.ClearEditText;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.view.adapter.CategoryRightListAdapter;
import com.garrevan.garrevan.view.adapter.CategoryScanBleDeviceAdapter;
import com.garrevan.garrevan.view.adapter.CategorySearchResultAdapter;
import com.garrevan.garrevan.view.adapter.CustomRecyclerLinearDecoration;
import com.garrevan.garrevan.widget.NestedScrollingParentLayout;
import com.ixritec.ralvitra.bean.export.Category;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import q.rorbin.verticaltablayout.VerticalTabLayout;
import q.rorbin.verticaltablayout.b.b_2;
import q.rorbin.verticaltablayout.widget.TabView;
import q.rorbin.verticaltablayout.widget.a_2;

/**
 * Click handling for the back, refresh, scan-code, rescan and help views is routed through
 * onClick, which dispatches on the view id.
 */
public class CategoryListActivityNew extends FragmentActivity implements View.OnClickListener {

	private static final String TAG = CategoryListActivityNew.class.getSimpleName();

	/**
	 * Passed to ImmersionBar.setTitleBar in processLogic so the top bar is laid out below the
	 * status bar.
	 */
	private View topRootLayout;//顶部的包裹layout

	/**
	 * 品类展示的container
	 */
	private View categoryShowRootLayout;

	/**
	 * 头部搜到的蓝牙设备
	 */
	private RecyclerView bleDeviceRecyclerView;
	/**
	 * Horizontal header list of found devices. It wraps the same scanBleDevices list as
	 * scanDeviceAdapter2, so each change to that list is pushed to both adapters through setList.
	 */
	private CategoryScanBleDeviceAdapter scanDeviceAdapter;
	/**
	 * 头部搜到的蓝牙设备集合
	 */
	private List<CategoryScanBleDeviceBean> scanBleDevices = new ArrayList<>();
	/**
	 * 所有品类集合，用于匹配搜到的蓝牙设备
	 */
	private List<Category> categories = new ArrayList<>();
	/**
	 * 用于搜索的品类集合
	 */
	private List<Category> searchableCategories = new ArrayList<>();
	/**
	 * 搜索结果集合
	 */
	private List<Category> searchResults = new ArrayList<>();

	/**
	 * 返回
	 */
	private View backImg;
	/**
	 * 蓝牙刷新按钮
	 */
	private View bleRefreshImg;
	/**
	 * 扫码
	 */
	private View scanImg;

	/**
	 * 蓝牙扫描超时的handler
	 */
	private Handler handler = new Handler();
	/**
	 * 搜索EditText
	 */
	private ClearEditText searchEditText;
	/**
	 * 输入框对应的布局
	 */
	private View searchRootLayout;
	/**
	 * 蓝牙搜索的动画View
	 */
	private View bleSearchRootLayout;
	/**
	 * 无法搜到蓝牙设备的的结果显示View
	 */
	private View bleCanNotScanLayout;
	/**
	 * 动效顶部layout
	 */
	private NestedScrollingParentLayout categoryRootLayout;
	/**
	 * 头部扫描图标
	 */
	private ImageView bleSearchImg;

	/**
	 * 左侧
	 */
	private VerticalTabLayout leftTabLayout;
	/**
	 * 右侧分类详情rv
	 */
	private RecyclerView detailRecyclerView;
	/**
	 * Backed by rightSections, which showCategory clears and refills in place before calling
	 * notifyDataSetChanged.
	 */
	private CategoryRightListAdapter rightListAdapter;
    /**
     * Assigned only in initData, and only once the cached catalog file exists.
     */
    private LeftTabAdapter leftTabAdapter;

	/**
	 * 搜索结果RecyclerView
	 */
	private RecyclerView searchRecyclerView;
	/**
	 * Created with no data. searchWatcher fills it from searchResults on every text change.
	 */
	private CategorySearchResultAdapter searchResultAdapter;
	/**
	 * 动画
	 */
	private Animation rotateAnimation;
	/**
	 * 头部搜到的蓝牙设备，用于重新进行创建“添加设备”的RecyclerView
	 */
	private RecyclerView researchRecyclerView;
	/**
	 * Three-column grid on the rescan screen, backed by the same list as scanDeviceAdapter.
	 */
	private CategoryScanBleDeviceAdapter scanDeviceAdapter2;
	private GridLayoutManager researchLayoutManager;
	/**
	 * Header view handed to categoryRootLayout. Its height also sets the bottom padding of the
	 * left tab strip in initData and in scrollListener.onHide.
	 */
	private View bleRootLayout;
	private View bleRescanLayout;
	private View bleRescanTipLayout;
	private View categorySearchLayout;
	private ImageView bleResearchImg;
	/**
	 * Shown by refreshScan and hidden again by handleBack.
	 */
	private View topRescanRootLayout;
	private View tvScanNoDeviceReason;
	/**
	 * Kept so a second call to showOpenBleDialog can dismiss the dialog that is still showing
	 * before it creates a new one.
	 */
	private Dialog bleDialog;
	private View bleScanTipLayout;
	private View tvReBleSearch;
	private View tvBleResearchCanNot;

	/**
	 * Reused by refreshScan and handleBack to switch the status bar colour, and destroyed in
	 * onDestroy.
	 */
	private ImmersionBar immersionBar;

	//重新扫描后这个值会改变，用于点返回键显示隐藏的蓝牙刷新按钮
    private int reflashVisibility;
    /**
     * onHide runs when the header scrolls away. It hides the refresh button and pads the tab strip
     * by the header height. onShow reverses both. The stored reflashVisibility lets handleBack
     * restore the right button state after the search overlay closes.
     */
    private NestedScrollingParentLayout.ScrollListener scrollListener = new NestedScrollingParentLayout.ScrollListener() {
        @Override
        public void onHide() {//滑动后去掉蓝牙刷新
            reflashVisibility = View.GONE;
            bleRefreshImg.setVisibility(View.GONE);
            leftTabLayout.setTabStriBottomPadding(bleRootLayout.getHeight());
        }

        @Override
        public void onShow() {//重新显示蓝牙刷新
            reflashVisibility = View.VISIBLE;
            bleRefreshImg.setVisibility(View.VISIBLE);
            leftTabLayout.setTabStriBottomPadding(0);
        }
    };
    /**
     * Posted for 60 seconds after each startBleScan. It always stops scanning, but switches to the
     * "cannot find" state only when no device was matched. If devices were found, the header is
     * left as it is.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            BleManager.getInstance().stopFindDevice2();
            if (scanBleDevices.isEmpty()) {
                bleSearchRootLayout.setVisibility(View.GONE);
                bleCanNotScanLayout.setVisibility(View.VISIBLE);
                bleSearchImg.clearAnimation();
            }
        }
    };

    /**
     * The order is required: the views must be looked up before setListener and processLogic
     * dereference them. An exception from processLogic is logged rather than crashing the
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_category_list_new);
	    // Set again in onResume so the shared context points at this activity whenever it is in
	    // front.
	    AppContext.currentContext = this;
        initImmersionBar();
        findViewById();
	    setListener();
	    try {
		    processLogic();
	    } catch (Exception e) {
		    e.printStackTrace();
		    LogUtils.logWarn(TAG, "processLogic()出现了异常 " + e.getMessage());
	    }
    }

	/**
	 * Handles only the return from openLocationSettings. If location is now on, the Bluetooth
	 * check or the scan follows. If it is still off, a toast is shown and the page closes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOCATION) {
			if (BleManager.getInstance().isLocationEnabled()) {
				if (!BleManager.getInstance().isBleEnabled()) {
					showOpenBleDialog();
				}else {
					startBleScan();
				}
			} else {
                CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                finish();
			}
		}
	}

    /**
     * handleBack first closes the search or rescan overlay. Only when neither is showing does the
     * default back behaviour run.
     */
    @Override
    public void onBackPressed() {
		if (!handleBack()) {
			super.onBackPressed();
		}
	}

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Behaves like the system back, but calls finish directly when no overlay is open.
        if (id == R.id.back_img) {
            if (!handleBack()) {
                finish();
            }
        } else if (id == R.id.img_ble_reflesh) {
            refreshScan();
        } else if (id == R.id.tv_re_ble_search) {//重新搜索
            // From API 23 on, the runtime-permission chain runs first. Older versions go straight
            // to the Bluetooth check.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                checkPermission();
            } else {
                if (!BleManager.getInstance().isBleEnabled()) {
                    showOpenBleDialog();
                }else {
                    startBleScan();
                }
            }
        } else if (id == R.id.img_scan) {
            startActivity(AppPages.createIntent("app_scan_code"));
        } else if (id == R.id.tv_scan_no_device_reason || id == R.id.tv_ble_research_can_not) {
            Intent intent = AppPages.createIntent("app_web");
            intent.putExtra("url", getString(R.string.url_can_not_find_ble_device_reason));
            intent.putExtra("title", getString(R.string.find_nearby_ble_device));
            startActivity(intent);
        }
    }

	/**
	 * Undoes each registration from processLogic: the broadcast holder, the pending scan timeout,
	 * the spinner animation, and the listener on the singleton BleManager. This stops the
	 * singleton from calling back into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handlerHolder.removeSelf(handlerHolder);
		handler.removeCallbacks(timeoutRunnable);
		if (immersionBar != null) {
            immersionBar.destroy();
        }
		if (rotateAnimation != null) {
			rotateAnimation.cancel();
            bleSearchImg.clearAnimation();
        }
		BleManager.getInstance().removeListener(bleListener);
	}

	/**
	 * Request code 4 is handled here. An empty result array shows a toast and closes the page. A
	 * granted result continues with the location-service check. A non-empty result that is not
	 * granted takes neither branch.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 4://定位权限请求
				if (grantResults.length > 0) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						checkLocationPermission();
					}
				} else {
                    CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.no_location_permission);
                    finish();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppContext.currentContext = this;
	}

	/**
	 * 处理数据
	 */
	protected void processLogic() throws Exception {
        // Applies the status-bar padding to the top bar, using the ImmersionBar set up in
        // initImmersionBar.
        ImmersionBar.setTitleBar(this, topRootLayout);

        // Makes the BLE header collapsible. The three views passed as scroll targets drive the
        // nested scroll that fires scrollListener.
        categoryRootLayout.setHeaderView(bleRootLayout);
        categoryRootLayout.setScrollTarget(detailRecyclerView, categoryShowRootLayout, leftTabLayout);
        categoryRootLayout.setScrollListener(scrollListener);
        //根view动画只有这3个view滑动(出现)时才显示蓝牙刷新图标
        reflashVisibility = View.GONE;//这的值改变在handleBack有用
        // The refresh button starts hidden. It appears only through scrollListener.onShow or when
        // handleBack leaves the rescan screen.
        bleRefreshImg.setVisibility(View.GONE);
		// Two layouts over one list: the horizontal header row and the rescan grid always show the
		// same devices.
		scanDeviceAdapter = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device, scanBleDevices);
        scanDeviceAdapter2 = new CategoryScanBleDeviceAdapter(R.layout.item_category_scan_ble_device2, scanBleDevices);
		LinearLayoutManager deviceLayoutManager = new LinearLayoutManager(this);
		deviceLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		bleDeviceRecyclerView.setLayoutManager(deviceLayoutManager);
		bleDeviceRecyclerView.setAdapter(scanDeviceAdapter);
		CustomRecyclerLinearDecoration deviceDecoration = new CustomRecyclerLinearDecoration(getResources().getDimensionPixelOffset(R.dimen.category_scan_device_item_space));
		bleDeviceRecyclerView.addItemDecoration(deviceDecoration);

		searchResultAdapter = new CategorySearchResultAdapter(null);
		searchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		searchRecyclerView.setAdapter(searchResultAdapter);
		searchResultAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
				LogUtils.logInfo(TAG, "点击搜索到的 ：" + searchResultAdapter.getItem(position).getName());
				// Passes false, so startDeviceAdd chooses the target page from the category's type
				// prefix rather than the BLE config page.
				startDeviceAdd(searchResultAdapter.getItem(position), searchResultAdapter.getItem(position).getType(), false);
			}
		});

		/**
		 * 重新进行创建“添加设备”:蓝牙
		 */
		researchLayoutManager = new GridLayoutManager(this, 3);
		// The grid gets a 30 dp bottom gap per item from SpaceItemDecoration.
		researchRecyclerView.setLayoutManager(researchLayoutManager);
		SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration();
		researchRecyclerView.addItemDecoration(spaceItemDecoration);
		researchRecyclerView.setAdapter(scanDeviceAdapter2);

		// Loads the catalog off the main thread and replaces both fields when done. Until then
		// they hold the initial empty lists, so a device found or text typed before loading
		// finishes matches no category.
		new Thread(new Runnable() {
			@Override
			public void run() {
				/*
                 * 获取所有的品类数据
                 * 用于匹配蓝牙搜到的设备
                 * */
				categories = ProductCatalog.getInstance().getAllCategories();
				/*
                 * 获取所有的品类数据
                 * 用于品类名称搜索
                 * */
				searchableCategories = ProductCatalog.getInstance().getAllCategories();
			}
		}).start();

		// Registers for the broadcast messages handled in handleMsg. It is paired with removeSelf
		// in onDestroy.
		handlerHolder.addSelf(handlerHolder);
		// One shared animation runs at constant speed over a 2000 ms cycle. It is used by both the
		// header and rescan scan icons.
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate_repeat);
		rotateAnimation.setDuration(2000);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		// Registered before any scan starts, so the first results reach onFoundDevice.
		BleManager.getInstance().addListener(bleListener);
		// The same entry chain is used by refreshScan and the rescan button in onClick.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermission();
		}else {
			if (!BleManager.getInstance().isBleEnabled()) {
				showOpenBleDialog();
			}else {
				startBleScan();
			}
		}

		// Three-column grid. RightScrollListener and scrollRightTo both use this manager to read
		// and set positions.
		detailLayoutManager = new GridLayoutManager(this, 3);
		LogUtils.logWarn(TAG, "processLogic mRightDetailRv : " + detailRecyclerView);
		detailRecyclerView.setLayoutManager(detailLayoutManager);
		rightListAdapter = new CategoryRightListAdapter(rightSections);
		detailRecyclerView.setAdapter(rightListAdapter);
	    detailRecyclerView.addOnScrollListener(new RightScrollListener());//品类关联关系（联动）
		// Any touch marks the scroll as user-driven. Returning false leaves the touch for the
		// RecyclerView to handle normally.
		detailRecyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				userTouched = true;
				return false;
			}
		});
		// Header rows are ignored. Only leaf rows, whose object is a Category, start the add flow.
		rightListAdapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
				CategorySection item = rightListAdapter.getItem(position);
				if (!item.isHeader()) {
 					LogUtils.logInfo(TAG, "onItemClick name,modelId:" + ((Category) item.getObject()).getName() + "," + ((Category) item.getObject()).getModelId());
					startDeviceAdd((Category) item.getObject(), ((Category) item.getObject()).getType(), false);
				}
			}
		});
		// initData reads bleRootLayout.getHeight(), which is 0 before layout, so it waits for the
		// first global layout. The listener removes itself, so it fires once.
		bleRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				bleRootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				initData();
			}
		});
	}

	/**
	 * 设置监听
	 */
	protected void setListener() {
		// Every click listener here is this activity, so each click lands in onClick.
		backImg.setOnClickListener(this);
		tvScanNoDeviceReason.setOnClickListener(this);
		bleRefreshImg.setOnClickListener(this);
		scanImg.setOnClickListener(this);
		tvReBleSearch.setOnClickListener(this);
		tvBleResearchCanNot.setOnClickListener(this);
		// Only gaining focus is handled. It swaps the catalog and rescan views for the search
		// overlay. Closing the overlay and clearing focus is done in handleBack.
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					searchRootLayout.setVisibility(View.VISIBLE);
					bleRescanLayout.setVisibility(View.GONE);
					//隐藏顶部蓝牙搜索
					categoryRootLayout.setVisibility(View.GONE);
					bleRefreshImg.setVisibility(View.GONE);
					scanImg.setVisibility(View.GONE);
				}
			}
		});
		searchEditText.addTextChangedListener(searchWatcher);
	}

	/**
	 * 初始化沉浸式状态栏
	 */
	private void initImmersionBar() {
		// Dark status-bar icons. The keyboard mode keeps the window from resizing and keeps the
		// soft keyboard hidden when the page opens.
		immersionBar = ImmersionBar.with(this);
		immersionBar.statusBarDarkFont(true).keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN).init();
	}

	/**
	 * 初始化
	 */
	protected void findViewById() {
		// Must run before setListener and processLogic, since both dereference these fields
		// without null checks.
		bleDeviceRecyclerView = (RecyclerView) findViewById(R.id.ble_devcie_recyclerview);
		topRootLayout = findViewById(R.id.top_root_layout);
		backImg = findViewById(R.id.back_img);
		bleRefreshImg = findViewById(R.id.img_ble_reflesh);
		scanImg = findViewById(R.id.img_scan);
		searchEditText = (ClearEditText) findViewById(R.id.edit_search);
		searchRootLayout = findViewById(R.id.search_root_layout);
		bleSearchRootLayout = findViewById(R.id.ble_search_root_layout);
		bleCanNotScanLayout = findViewById(R.id.ble_can_not_scan_layout);
		tvScanNoDeviceReason = findViewById(R.id.tv_scan_no_device_reason);
		bleScanTipLayout = findViewById(R.id.ble_scan_tip_layout);
		categoryRootLayout = (NestedScrollingParentLayout) findViewById(R.id.category_root_layout);
		searchRecyclerView = (RecyclerView) findViewById(R.id.rv_search);
		bleSearchImg = (ImageView) findViewById(R.id.img_ble_search);
		tvReBleSearch = findViewById(R.id.tv_re_ble_search);

		detailRecyclerView = (RecyclerView) findViewById(R.id.detail_rv);
		leftTabLayout = (VerticalTabLayout) findViewById(R.id.left_category_tablayout);
		bleRootLayout = findViewById(R.id.ble_root_layout);
		categoryShowRootLayout = findViewById(R.id.cateory_show_root_layout);

		bleRescanLayout = findViewById(R.id.ble_rescan_layout);
		bleRescanTipLayout = findViewById(R.id.ble_rescan_tip_layout);
		tvBleResearchCanNot = findViewById(R.id.tv_ble_research_can_not);
		researchRecyclerView = (RecyclerView) findViewById(R.id.rv_research);
		bleResearchImg = (ImageView) findViewById(R.id.img_ble_research);
		topRescanRootLayout = findViewById(R.id.top_rescan_root_layout);
		categorySearchLayout = findViewById(R.id.category_search_layout);

	}

	/**
	 * Without location permission, an explanatory dialog is shown first. Confirm requests the
	 * permission, and the answer arrives in onRequestPermissionsResult. Cancel only dismisses, so
	 * no scan starts. A failure while building the dialog is logged.
	 */
	protected void checkPermission() {
		if (!BleManager.getInstance().hasLocationPermission()) {
			//没有定位权限时，弹出说明
			try {
				final Dialog dialog = new Dialog(this, R.style.all_dialog);
				dialog.setContentView(R.layout.location_permission_tip_dialog);
				dialog.setCanceledOnTouchOutside(false);
				dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PermissionUtil.requestLocationPermission(CategoryListActivityNew.this);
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
				LogUtils.logWarn(TAG, "checkPermission new dialog error:" + e.getMessage());
			}
		} else {
			checkLocationPermission();
		}
	}

    /**
     * Gates scanning on the location service being on. If it is off, a non-cancelable dialog
     * offers two choices: cancel shows a toast and closes the page, and settings opens the system
     * screen, whose return is handled in onActivityResult.
     */
    private void checkLocationPermission() {
        if(BleManager.getInstance().isLocationEnabled()) {
			if (!BleManager.getInstance().isBleEnabled()) {
				showOpenBleDialog();
			}else {
				startBleScan();
			}
        }else{
            new AlertDialog.Builder(this)
		            .setTitle(R.string.notify_title)
		            .setMessage(R.string.need_open_gps_notify)
		            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {

                            CommonUtils.showToastRes(AppContext.context.getApplicationContext(), R.string.tip_location_permission_not_allowed);
                            finish();
                        }
                    })
		            .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
				            openLocationSettings(AppContext.context);
                        }
                    })
		            .setCancelable(false)
					.show();
        }
    }

	/**
	 * Switches the header to the "cannot scan" state and stops the spinner before asking. When
	 * BleManager later reports BLE_ON, onConfig starts the scan.
	 */
	private void showOpenBleDialog() {
		bleSearchRootLayout.setVisibility(View.GONE);
		bleCanNotScanLayout.setVisibility(View.VISIBLE);
		bleSearchImg.clearAnimation();

		if (bleDialog != null && bleDialog.isShowing()) {
			bleDialog.dismiss();
		}
		bleDialog = new Dialog(this, R.style.all_dialog);
		bleDialog.setCanceledOnTouchOutside(false);
		bleDialog.setContentView(R.layout.dialog_open_ble);
		bleDialog.findViewById(R.id.tv_open_ble).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BleManager.getInstance().openBle2();
				bleDialog.dismiss();
			}
		});
		bleDialog.show();
	}

    /**
     * Clears the shared device list and refreshes both adapters, so results from a previous scan
     * disappear. A running scan is stopped before a new one is started.
     */
    private void startBleScan() {
        scanBleDevices.clear();
        scanDeviceAdapter.setList(scanBleDevices);
        scanDeviceAdapter2.setList(scanBleDevices);
        bleSearchImg.startAnimation(rotateAnimation);

		BleManager.getInstance().stopFindDevice2();
        BleManager.getInstance().startFindDevice();

		// 1000 * 60 = 60000 ms, so the timeout fires one minute after the scan starts.
		handler.postDelayed(timeoutRunnable, 1000 * 60);
        //感觉重复了 上面有一个startAnimation
        bleSearchImg.startAnimation(rotateAnimation);
        bleSearchRootLayout.setVisibility(View.VISIBLE);
        bleCanNotScanLayout.setVisibility(View.GONE);
        bleScanTipLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 重新进行扫描
     */
    private void refreshScan() {
		// Shows the rescan screen. The result grid stays hidden behind the tip until onFoundDevice
		// matches a device while this layout is shown.
		topRescanRootLayout.setVisibility(View.VISIBLE);
		bleRescanLayout.setVisibility(View.VISIBLE);
		searchRootLayout.setVisibility(View.GONE);
        //隐藏顶部蓝牙搜索区域
		categoryRootLayout.setVisibility(View.GONE);
		researchRecyclerView.setVisibility(View.GONE);

		bleRescanTipLayout.setVisibility(View.VISIBLE);
		categorySearchLayout.setVisibility(View.GONE);

		bleResearchImg.startAnimation(rotateAnimation);

		// The status bar is coloured for the rescan screen. handleBack sets it back to
		// transparent.
		immersionBar.statusBarColor(R.color.status_bar_color).init();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkPermission();
		}else {
			if (!BleManager.getInstance().isBleEnabled()) {
				showOpenBleDialog();
			}else {
				startBleScan();
			}
		}
    }

    /**
     * 右侧列表滚动时，左侧选中对应的品类
     */
	private void scrollLeftToCategory(Category category) {
		// Searches the left tabs in order for the first whose id equals the category's own id or
		// its parent's id. For example, if an item's parent has the id of tab 2,
		// leftTabLayout.a(2, false) is called. When nothing matches, the selection stays
		// unchanged.
		if (category != null) {
			int count = leftTabAdapter.getCount();
			int position = -1;
			for (int i = 0; i < count; i++) {
				Category category1 = leftTabAdapter.getCategoryAt(i);
				if (category1.getId().equals(category.getParent().getId()) || category1.getId().equals(category.getId())) {
					position = i;
					break;
				}
			}
			if (position != -1) {
				leftTabLayout.a(position, false);
			}
		}
	}

	/**
	 * Rebuilds the whole right list from the given node. Its name is stored as rootPreName on
	 * every leaf row.
	 */
	public void showCategory(Category category) {
		rightSections.clear();
		addSections(category, category.getName());
	    rightListAdapter.notifyDataSetChanged();
    }

    /**
     * 返回按钮响应事件的处理
     */
	private boolean handleBack() {
    	// The search overlay is checked before the rescan screen. The refresh button is restored
    	// to the state last stored by scrollListener, and the query and results are cleared.
    	if (searchRootLayout.isShown()) {//如果显示的是搜索栏
            searchRootLayout.setVisibility(View.GONE);
            categoryRootLayout.setVisibility(View.VISIBLE);
			bleRefreshImg.setVisibility(reflashVisibility);
            scanImg.setVisibility(View.VISIBLE);
            searchEditText.getText().clear();
            hideKeyboard();
            searchEditText.clearFocus();
            searchResults.clear();
			return true;
	    }
	    // Leaving the rescan screen always shows the refresh button and restores the transparent
	    // status bar.
	    if (bleRescanLayout.isShown()) {//如果显示的是重新搜索提示
            topRescanRootLayout.setVisibility(View.GONE);
            immersionBar.statusBarColor(R.color.transparent).init();
            bleRescanLayout.setVisibility(View.GONE);
            categoryRootLayout.setVisibility(View.VISIBLE);
            bleRefreshImg.setVisibility(View.VISIBLE);
            scanImg.setVisibility(View.VISIBLE);
            categorySearchLayout.setVisibility(View.VISIBLE);
            bleResearchImg.clearAnimation();
			return true;
	    }
	    // False tells the caller that no overlay was closed, so it performs the normal back
	    // action.
	    return false;
    }

	private void hideKeyboard() {
		//获取InputMethodManager，隐藏软键盘
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when an input method is active and a focused view with a
		// window token exists.
		if (manager.isActive() && getCurrentFocus() != null) {
			if (getCurrentFocus().getWindowToken() != null) {
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Every broadcast message is passed to handleMsg and reported as handled.
	 */
	private BroadcastHandler handlerHolder = new BroadcastHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			handleMsg(msg);
			return true;
		}
	});

	/**
	 * Codes 1001, 1021, 3014 and 3022 close the page. Code 2017 runs initData again. All other
	 * codes are ignored.
	 */
	private void handleMsg(Message msg) {
		//收到这些消息时关闭页面
		switch (msg.what) {
			case 1001:
			case 1021:
			case 3014:
			case 3022:
				finish();
				break;
			case 2017:
				initData();
				break;
		}
	}

    private List<CategorySection> rightSections = new ArrayList<>();

	/**
	 * Depth-first walk. A node whose first child has no children adds a header row, then each
	 * child is visited. A leaf adds a normal row. For root→A→{a1,a2}, the rows are header A, a1,
	 * a2. The root adds no header because its first child, A, has children.
	 */
	public void addSections(Category category, String rootPreName) {
		List<Category> children = category.getChildren();
		if (children != null) {
			if (children.get(0).getChildren() == null) {
				CategorySection section = new CategorySection(true, category);
				rightSections.add(section);
			}
			for (Category parent : children) {
				addSections(parent, rootPreName);
			}
		} else {
			CategorySection section = new CategorySection(false, category);
			section.setRootPreName(rootPreName);
			rightSections.add(section);
		}


	}

    private GridLayoutManager detailLayoutManager;

    /**
     * Adds 30 dp below every item of the rescan device grid.
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = CommonUtils.dpToPx(AppContext.context, 30);
        }
    }


    private int scrollTarget = 0;
    /**
     * True after the user touches the right list. changeItem sets it back to false before a
     * programmatic scroll.
     */
    private boolean userTouched;
    private class RightScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Scrolls caused by changeItem are skipped, so jumping the right list never re-selects
            // a left tab.
            if (!userTouched) return;
            int firstVisibleItem = detailLayoutManager.findFirstVisibleItemPosition();
            if (firstVisibleItem != RecyclerView.NO_POSITION) {
                // Header rows also hold a Category, so the cast works for whichever row is first
                // visible.
                scrollLeftToCategory((Category) rightListAdapter.getItem(firstVisibleItem).getObject());
            }
        }
    }

    /**
     * Supplies the left tab strip with the top-level categories passed in from initData.
     */
    private class LeftTabAdapter implements b_2 {
        private List<Category> categories;

        public void setCategories(List<Category> categories) {
            this.categories = categories;
        }

        /**
         * Builds the object for a position from the category's name, the c3 and c6 colours, and
         * the value 11.
         */
        @Override
        public a_2.d b(int position) {
            Category category = categories.get(position);
            a_2.d tabTitle = new a_2.d.a_3()
                    .a(category.getName())
                    .a(ContextCompat.getColor(AppContext.context, R.color.c3),
                            ContextCompat.getColor(AppContext.context, R.color.c6))
                    .a(11).a();
            return tabTitle;
        }

        /**
         * Returns the same configuration for every position: two drawables, Gravity.START, and 5
         * dp.
         */
        @Override
        public a_2.c c(int position) {
            a_2.c tabIcon = new a_2.c.a_3()
                    .a(R.drawable.icon_catalog_item_title_pre, R.drawable.icon_catalog_item_title_pre_nor)
                    .a(Gravity.START)
                    .b(CommonUtils.dpToPx(AppContext.context, 5)).a();
            return tabIcon;
        }

        /**
         * Returns null when the list is unset or the position is past its end.
         */
        public Category getCategoryAt(int position) {
            return categories != null && position < categories.size() ? categories.get(position) : null;
        }

        @Override
        public int getCount() {
            if (categories != null) {
                return categories.size();
            }
            return 0;
        }

        /**
         * Both of these overrides return fixed values: null here and -1 below, whatever the
         * position.
         */
        @Override
        public a_2.b_2 d(int position) {
            return null;
        }

		@Override
		public int a(int position) {
			return -1;
		}

	}

    /**
     * Clears userTouched before stopping any fling and jumping, so the resulting onScrolled calls
     * do not move the left selection. The target row is placed at the top with offset 0.
     */
    public void changeItem(int position) {
        Log.d(TAG, "changeItem index : " + position);
        userTouched = false;
        scrollTarget = position;
        detailRecyclerView.stopScroll();
        scrollRightTo(position);
    }

    private void scrollRightTo(int pos) {
        detailLayoutManager.scrollToPositionWithOffset(pos, 0);
    }

	/**
	 * Each callback is posted to the UI thread, because it touches views and the shared device
	 * list.
	 */
	private BleManager.BleListener bleListener = new BleManager.BleListener() {
		@Override
		public void onFoundDevice(FoundDevice device) {//mac
			LogUtils.logInfo(TAG, "onFindDevice : " + device.getDeviceName());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Duplicates are dropped by comparing device MACs without regard to case.
					for (CategoryScanBleDeviceBean item : scanBleDevices) {
						if (device.getDeviceMac().equalsIgnoreCase(item.getDeviceMac())) {//对比mac
							return;
						}
					}

					Category category = null;
					Category parent = null;
					// The first category whose modelId equals the device model, ignoring case, is
					// taken.
					for (Category item : categories) {
						if (item.getModelId().equalsIgnoreCase(device.getDeviceModel())) {//对比modelId
							category = item;//产品
							break;
						}
					}
					if (category != null) {
						// For this model, the parent is the grandparent if there is one, otherwise
						// the parent. If the category has no parent, parent stays null and the
						// device is not added. Every other model uses the category itself as
						// parent.
						if ("yhsqgg".equalsIgnoreCase(device.getDeviceModel())) {
							if (category.getParent() != null) {
	                            if (category.getParent().getParent() != null){
	                                parent = category.getParent().getParent();
	                            }else{
	                                parent = category.getParent();
	                            }
	                        }
						}else {
	                        parent = category;
	                    }
					}
					// Devices whose model matches no loaded category are ignored.
					if (category != null && parent != null) {
						CategoryScanBleDeviceBean scanBleDeviceBean = new CategoryScanBleDeviceBean(category, device.getDeviceMac(), device.getWifiMac());

						// These two device names get the config type "700". Every other device
						// gets its category's type. This value later becomes deviceAddType in
						// startDeviceAdd.
						if ("MTLINK".equalsIgnoreCase(device.getDeviceName()) || "MTLINK_yhsqgg".equalsIgnoreCase(device.getDeviceName())) {
							scanBleDeviceBean.setTypeForConfig("700");
						}else {
							scanBleDeviceBean.setTypeForConfig(category.getType());
						}

						bleSearchRootLayout.setVisibility(View.VISIBLE);
						bleCanNotScanLayout.setVisibility(View.GONE);//搜到设备，隐藏无法搜到设备的提示
						scanBleDeviceBean.setParentCategory(parent);
						scanBleDevices.add(scanBleDeviceBean);
						scanDeviceAdapter.setList(scanBleDevices);
                        scanDeviceAdapter2.setList(scanBleDevices);
                        // On the rescan screen, the first match replaces the tip with the result
                        // grid.
                        if (bleRescanLayout.isShown()) {//如果是刷新页面扫出新设备
                            researchRecyclerView.setVisibility(View.VISIBLE);
                            bleRescanTipLayout.setVisibility(View.GONE);
                        }
                    }
				}
			});
		}

		@Override
		public void onConfig(String mac, SteshBleManager.ConfigMessage msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// BLE_OFF empties the device list and shows the "cannot scan" state. BLE_ON
					// restarts the scan. Any other message is ignored.
					if (msg == SteshBleManager.ConfigMessage.BLE_OFF) {//关闭蓝牙
						scanBleDevices.clear();
                        scanDeviceAdapter.setList(scanBleDevices);
                        scanDeviceAdapter2.setList(scanBleDevices);
                        bleSearchRootLayout.setVisibility(View.GONE);
						bleCanNotScanLayout.setVisibility(View.VISIBLE);
						bleSearchImg.clearAnimation();

					}else if (msg == SteshBleManager.ConfigMessage.BLE_ON) {//打开蓝牙
						startBleScan();
					}
				}
			});
		}
	};

	/**
	 * Each text change rebuilds the results with a case-sensitive substring test on the name. For
	 * example, "Lamp" matches "Desk Lamp" but "lamp" does not. Empty text matches every category
	 * that has a name, because contains("") is true.
	 */
	private SimpleTextWatcher searchWatcher = new SimpleTextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			searchResults.clear();
			if (searchableCategories != null) {
				for (Category category : searchableCategories) {
					if (category.getName() != null && category.getName().contains(s)) {
						searchResults.add(category);
					}
				}
				searchResultAdapter.setList(searchResults);
			}
		}

	};

	private boolean rescanPending = false;

    /**
     * Counts the rows addSections would add for a node: one per header and one per leaf. For A
     * with leaves a1 and a2, the result is 1 + 1 + 1 = 3, matching header A, a1, a2.
     */
    public int countCategories(Category category) {
		int result = 0;
		List<Category> childrens = category.getChildren();
		if (childrens != null) {
			result = childrens.get(0).getChildren() == null ? 1 : 0;
			for (Category children : childrens) {
				result += countCategories(children);
			}
		} else {
			result = 1;
		}
		return result;
    }

    public static final int REQUEST_LOCATION = 100;


    /**
     * The system settings screen returns with REQUEST_LOCATION, which onActivityResult handles.
     */
    private void openLocationSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ((Activity) context).startActivityForResult(intent, REQUEST_LOCATION);
    }

	/**
	 * A non-BLE pick whose type starts with "200" or "002" opens the scan-code page. A null or
	 * other type, for example "0101", opens the add guide. A BLE pick opens the config page with
	 * deviceConfigFrom 2. Every intent carries oper_type 4, the model id and the type. Scanning is
	 * then stopped and its timeout cancelled.
	 */
	private void startDeviceAdd(Category category, String typeStr, boolean isFromBle) {
		Intent intent;
		if (!isFromBle) {
			String[] types = "200,002".split(",");
			boolean isWifi = false;
			for (String type : types) {
				if (typeStr != null && typeStr.startsWith(type)) {
					isWifi = true;
					break;
				}
			}

			if (isWifi) {
				intent = AppPages.createIntent("app_scan_code");
			}else {
				intent = AppPages.createIntent("app_add_guide");
			}
		}else {
			intent = AppPages.createIntent("app_config_set_wifi");
			intent.putExtra("deviceConfigFrom", 2);
		}
		intent.putExtra("oper_type", 4);
		intent.putExtra("deviceModel", category.getModelId());
		intent.putExtra("deviceAddType", typeStr);
		startActivity(intent);

		handler.removeCallbacks(timeoutRunnable);
		BleManager.getInstance().stopFindDevice2();
	}

    private void initData() {
	    // The catalog counts as present only when products/<appChannel>/<appChannel>.json is
	    // cached. Otherwise a download is started and nothing is built. Message 2017 runs this
	    // method again.
	    String cacheProductRootDir = "products" + File.separator + AppConfig.appChannel;
	    String categoryPackageName = AppConfig.appChannel + ".json";
	    if (!ImageStorageUtils.isCachedFileExists(cacheProductRootDir, categoryPackageName)) {
		    ProductCatalog.getInstance().downloadCategoryZip();
	    } else {
            Category root = ProductCatalog.getInstance().getPublishedCategory();
            List<Category> cs = root.getChildren();
            leftTabAdapter = new LeftTabAdapter();
            leftTabAdapter.setCategories(cs);
            // Requires bleRootLayout to be laid out, which is why processLogic calls this from a
            // global-layout listener.
            leftTabLayout.setTabStriBottomPadding(bleRootLayout.getHeight());
            leftTabLayout.setTabAdapter(leftTabAdapter);
            // When the boolean is true, the counts of all earlier top-level categories are summed
            // to get that tab's first row. For example, if A has 3 rows and B has 5, tab 2 maps to
            // row 8. This holds while the root adds no header row.
            leftTabLayout.a(new VerticalTabLayout.i() {

                @Override
                public void a(TabView verticalTabLayout, int position, boolean isTabReselect) {
                    if (isTabReselect) {
                        int count = 0;
                        // 右侧列表滚动到所选一级品类之前所有条目之后的位置
                        for (int i = 0; i < position; i++) {
                            count += countCategories(leftTabAdapter.getCategoryAt(i));
                        }
                        changeItem(count);
                    }
                }

                // This callback is left empty, so nothing extra happens for it.
                @Override
                public void a(TabView tabView, int i) {

                }
            });
            showCategory(root);
            // Any devices already found are dropped from both adapters when the catalog is built.
            scanBleDevices.clear();
            scanDeviceAdapter.setList(scanBleDevices);
            // BLE picks pass true, so startDeviceAdd opens the config page with the device's
            // config type.
            scanDeviceAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                    startDeviceAdd(scanDeviceAdapter.getItem(position).getCategory(), scanDeviceAdapter.getItem(position).getTypeForConfig(), true);
                }
            });
            scanDeviceAdapter2.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                    startDeviceAdd(scanDeviceAdapter2.getItem(position).getCategory(), scanDeviceAdapter.getItem(position).getTypeForConfig(), true);
                }
            });
	    }
    }



}
