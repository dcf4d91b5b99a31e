/*
 * Shows a locally stored HTML control page for one Bluetooth LE device inside a WebView and passes
 * device events on to that page. processLogic reads the MAC, model and name from the launching
 * intent and registers a BleListener with BleManager. initWebView then picks a matching resource
 * zip, builds the page URL, and either loads the page or asks DeviceResourceLoader to download it.
 * Status, fault and connection events from the listener, and messages arriving in handleMsg,
 * become javascript: calls (post, fault, online, offline) on the page. The page is shown only
 * after a load of an index.html under the resource URI or the asset folder finishes, and finish
 * removes the listener and disconnects the device.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.gyf.barlibrary.ImmersionBar;
import com.ralvitra.bleconfig.FoundDevice;
import com.garrevan.base.BleJsBridge;
import com.garrevan.base.CloudWindowApp;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.WebViewHelper;
import com.garrevan.baseapp.R;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.helper.DeviceResourceLoader;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.view.widget.BaseContainer;
import com.garrevan.garrevan.adapter.ShareManager;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.ble.BleManager.BleListener;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Category;
import com.ixritec.ralvitra.bean.export.User;

import java.io.File;
import java.util.List;

/**
 * processLogic and initWebView fill in the fields; deviceOnline is the connection flag that
 * updateOnlineState copies into the page.
 */
public class BleControlDirectlyActivity extends BaseContainer {
	private static final String TAG = BleControlDirectlyActivity.class.getSimpleName();
	protected WebView webView;
	private View loadingLayout;
	private View errorLayout;
	private View errorReloadLayout;
	private View reloadButton;
	private TextView titleView;
	private String resourceVersion;
	private String resourceUri;
	private DeviceType deviceType;
	private String pageUrl;
	private String deviceMac;
	private String deviceModel;
	private boolean isFixModel;
	private String deviceName;
	private boolean deviceOnline;
	private BleListener deviceListener;
	private int pendingCount = 1;
	private boolean isResumed = false;
	private CloudDialog loadingDialog;

	/**
	 * Created while the activity is constructed, so its callbacks run on that thread's looper; it
	 * is used only to delay connection updates by 200 ms.
	 */
	private Handler handler = new Handler();
	/**
	 * Zip name in the form firm_product_model_version.zip, built in initWebView and passed to
	 * reloadDeviceResource.
	 */
	private String resourceFileName;
	/**
	 * Set when the error screen replaces the page, so onWebPageLoaded knows to restore the
	 * half_transparent status bar that showResourceError changed to bg_title.
	 */
	private boolean resourceError;

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void initWebView() {
		ProgressBar bar = new ProgressBar(RootActivity.context, null, android.R.attr.progressBarStyle);
		bar.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		bar.setIndeterminateDrawable(RootActivity.context.getResources().getDrawable(R.anim.progress));
		bar.requestLayout();

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				onWebPageLoaded(view);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps every navigation inside this WebView instead of handing it
				// to another app.
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				LogUtils.logWarn(TAG, "webDevice onReceivedError : " + failingUrl + ","
						+ errorCode + "," + description);
				showResourceError();
			}

			@TargetApi(21)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				LogUtils.logWarn(TAG, "webDevice onReceivedError : " + request.getUrl() + "," + error.toString());
				// The API 21 overload receives request and error objects; both overloads log the
				// failure and end in the same error screen.
				showResourceError();
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// Reaching 100% also calls onWebPageLoaded, so it can run twice for one load; its
				// isShown check makes the second call do nothing once the page is visible.
				if (100 == newProgress) {
					onWebPageLoaded(view);
				}
			}
		});
		WebSettings settings = webView.getSettings();
		settings.setAppCacheEnabled(true);
		settings.setBlockNetworkImage(false);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(true);
		settings.setJavaScriptEnabled(true);
		// With no cache, every load reads the unpacked files again, so a newly downloaded resource
		// version appears at once.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setTextZoom(100);
		// 开启REMOTE_DEBUGGING
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging of page contents is on only when the app is built debuggable.
			WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
		// File access stays on so the local resource pages can load, while pages opened from file
		// URLs get no script access to other files or origins.
		settings.setAllowFileAccess(true);
		if (Build.VERSION.SDK_INT >= 16) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

		webView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Consuming long clicks stops the WebView's default selection and context menu.
				return true;
			}
		});

		// The bridge is added before any URL is loaded, so the page's first scripts can already
		// see the "cloud" object.
		addJsInterface();
		// A model with no catalog category cannot be shown, so the screen closes.
		Category category = ProductCatalog.getInstance().getCategoryByCode(deviceModel);
		if (category == null) {
			LogUtils.logWarn(TAG, "initWebView category null");
			finish();
			return;
		}
		File deviceBaseFolder = new File(Constant.cloudBaseDirAlt);
		File[] versionZips = deviceBaseFolder.listFiles();
		// listFiles gives null when the folder is missing or unreadable; returning here leaves the
		// loading layout on screen.
		if (versionZips == null) {
			return;
		}
		String firm = null;
		for (File file : versionZips) {
			if (!file.isDirectory() && file.getName().endsWith(".zip")) {
				// Example: "f_p_m_7.zip" splits into [f, p, m, 7.zip]; the first three parts are
				// matched case-insensitively against the category's firm, product and model, and
				// the version "7" comes from dropping ".zip". Names with any other number of
				// underscores are skipped.
				String[] arr = file.getName().split("_");
				if (arr.length == 4) {
					firm = arr[0];
					if (firm.equalsIgnoreCase(category.getFirm())
							&& arr[1].equalsIgnoreCase(category.getProduct())
							&& arr[2].equalsIgnoreCase(category.getModel())) {
						resourceVersion = arr[3].substring(0, arr[3].length() - ".zip".length());
						break;
					}
				}
			}
		}
		// When no zip matches, nothing is loaded and the loading layout stays visible.
		if (TextUtils.isEmpty(resourceVersion)) {
			LogUtils.logInfo(TAG, "initWebView deviceResVer null");
			return;
		}
		// From Android N the folder is exposed through the app's FileProvider as a content URI,
		// and older releases use a file URI; onWebPageLoaded later compares page URLs against this
		// prefix.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			resourceUri = FileProvider.getUriForFile(this, getPackageName() + ".fileProvider", new File(AppContext.cloudWindowPath)).toString();
		} else {
			resourceUri = Uri.fromFile(new File(AppContext.cloudWindowPath)).toString();
		}
		// The folder name uses deviceModel from the intent, while the zip match above used the
		// category's model.
		String resourceName = category.getFirm() + "_" + category.getProduct() + "_" + deviceModel;
		resourceFileName = category.getFirm() + "_" + category.getProduct() + "_" + deviceModel
				+ "_" + resourceVersion + ".zip";
		deviceType = new DeviceType(deviceModel, resourceVersion, resourceName, DeviceType.Status.None, false);
		// Example: resourceUri + "/f_p_m/index.html".
		pageUrl = resourceUri + File.separator + resourceName + "/index.html";
		LogUtils.logInfo(TAG, "url : " + pageUrl);
		// If the unpacked files are present the page loads now; otherwise a download starts unless
		// isFixModel is set, and message 2030 carrying this model triggers onReloadDevice.
		if (DeviceResourceLoader.checkDeviceResFiles(resourceName, resourceFileName, true)) {
			LogUtils.logInfo(TAG, "initWebView 资源正常: ");
			webView.loadUrl(pageUrl);
			errorLayout.setVisibility(View.GONE);
			errorReloadLayout.setVisibility(View.GONE);
			// When the device is already connected, scanning is stopped and started again.
			if (deviceOnline) {
				BleManager.getInstance().stopFindDevice2();
				BleManager.getInstance().startFindDevice();
			}
		} else {
			if (!isFixModel) {
				DeviceResourceLoader.downloadDeviceZip(deviceType);
			}
		}
	}

	/**
	 * Unlike showResourceError, this also shows the reload row and asks the loader to fetch the
	 * resource again.
	 */
	private void showErrorLayout() {
		loadingLayout.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		errorReloadLayout.setVisibility(View.VISIBLE);
		DeviceResourceLoader.reloadDeviceResource(deviceType, resourceFileName);
	}

	public void back(View view) {
		this.finish();
	}

	@Override
	public void exit() {
		closeDialog();
		this.finish();
	}

	@Override
	protected void findViewById() {
		this.webView = (WebView) this.findViewById(R.id.web_device);
		loadingLayout = findViewById(R.id.loading_layout);
		errorLayout = findViewById(R.id.error_layout);
		errorReloadLayout = findViewById(R.id.error_reload_layout);
		reloadButton = findViewById(R.id.reload_btn);
		titleView = (TextView) findViewById(R.id.title);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts only while the reload row is hidden, so repeated taps do not start another
				// reload.
				if (!errorReloadLayout.isShown()) {
					showErrorLayout();
				}
			}
		});
	}

	@Override
	public void finish() {
		// The listener is removed and disconnectDevice2 is called here, so every finish path,
		// including the early exits in processLogic and initWebView, runs these calls.
		super.finish();
		BleManager.getInstance().removeListener(deviceListener);
		BleManager.getInstance().disconnectDevice2(deviceMac);
	}

	@Override
	protected void handleMsg(Message msg) {
		// Without a WebView there is nowhere to deliver page updates, so every message is dropped.
		if (this.webView == null) {
			LogUtils.logWarn(TAG, "初始化webview出错，无法显示设备详情");
			return;
		}
		Object extra = msg.obj;
		// Codes are routed by value: 2061 status and 2082 fault strings go to the page, several
		// codes close the dialog or leave the screen, and 2030 reloads the resource.
		switch (msg.what) {
			case 2061:
				this.postStatusToWeb((String) extra);
				break;
			case 2082:
				String fault = (String) extra;
				LogUtils.logError(TAG, "h5 fault=" + fault);
				this.onFaultChanged(fault);
				break;
			case 9018:
				this.onDeviceMessage(msg);
				break;
			case 1007:
			case 1010:
			case 1011:
				if (AppContext.dialogEnabled) {
					this.closeDialog();
				}
				break;
			case 9032:
				this.closeDialog();
				break;
			case 1001:
			case 1021:
			case 2060:
			case 3003:
				this.exit();
				break;
			case 9017:
				this.onExtraMessage(msg);
				break;
			case 2120:
				// Queries status only when the message's id matches the device held by the base
				// class.
				if (this.device != null && this.device.getId() != null && this.device.getId().equals((String) extra)) {
					RalvitraSDK.getMessageManager().queryDeviceStatus(this.device.getId());
				}
				break;
			case 9001:
				// The page is told offline only when the device is neither LAN-online nor online.
				if (this.device != null && !this.device.isLanOnline() && !this.device.isOnline()) {
					if (this.webView != null) {
						this.webView.loadUrl("javascript:offline()");
					}
				}
				break;
			case 2030:
				onReloadDevice((String) extra);
				break;
			case 2005:
			case 2006:
				if (extra != null) {
					if (device != null && device.getId().equals(extra)) {
						WebViewHelper.syncOnlineState(device, webView);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void initImmersionBar() {
		mImmersionBar = ImmersionBar.with(this);
		mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
	}

	@Override
	protected void loadViewLayout() {
		this.setContentView(R.layout.show_device);
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page's own history first, and leaves the screen only when there
		// is none.
		if (this.webView != null && this.webView.canGoBack()) {
			webView.goBack();
		} else {
			this.exit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.clearCache(true);
			webView.clearHistory();
			// The WebView is detached from its parent before destroy is called.
			ViewGroup parent = (ViewGroup) webView.getParent();
			if (parent != null) {
				parent.removeView(webView);
			}
			webView.removeAllViews();
			webView.destroy();
		}
		AppContext.currentActivity = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		WebViewHelper.pauseWebView(webView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ViewGlobal.context = this;
		WebViewHelper.resumeWebView(webView);
		// isSdkReady is shared app state: onStop clears it when the app leaves the foreground, so
		// the first resume afterwards queries the device again and tells the SDK the app is in
		// front.
		if (!CloudWindowApp.isSdkReady) {
			CloudWindowApp.isSdkReady = true;
			if (deviceOnline) {
				BleManager.getInstance().deviceQuery2(deviceMac);
			}
			RalvitraSDK.getMessageManager().runInFront();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		boolean isRunningForeground = CommonUtils.isRunningForeground(this);
		if (!isRunningForeground) {
			CloudWindowApp.isSdkReady = false;
			RalvitraSDK.getMessageManager().recordRunningStatus(true);
		}
	}

	@Override
	protected void processLogic() throws Exception {
		Intent params = getIntent();
		deviceMac = params.getStringExtra("bleDeviceMac");
		deviceModel = params.getStringExtra("deviceModel");
		isFixModel = params.getBooleanExtra("isFixModel", false);
		deviceName = params.getStringExtra("bleDeviceName");
		// Both the MAC and the model are required; the name may be missing.
		if (TextUtils.isEmpty(deviceMac) || TextUtils.isEmpty(deviceModel)) {
			LogUtils.logWarn(TAG, "processLogic deviceMac or deviceModel null");
			finish();
			return;
		}
		// The page stays hidden behind the loading layout until onWebPageLoaded shows it.
		titleView.setText(R.string.load_error);
		webView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);

		deviceListener = new BleListener() {
			@Override
			public void onFoundDevice(FoundDevice device) {
				BleControlDirectlyActivity.this.onDeviceFound(device);
			}

			@Override
			public void onConnectionStateChange(String bleMac, boolean connected) {
				BleControlDirectlyActivity.this.onConnectionChanged(bleMac, connected);
			}

			@Override
			public void onQuery(String bleMac, String status) {
				BleControlDirectlyActivity.this.onDeviceStatusEvent(bleMac, status);
			}

			@Override
			public void onPost(String bleMac, String status) {
				BleControlDirectlyActivity.this.onDeviceStatusEvent(bleMac, status);
			}

			@Override
			public void onFault(String bleMac, String fault) {
				BleControlDirectlyActivity.this.onDeviceFault(bleMac, fault);
			}

			@Override
			public void onAlarm(String bleMac, String alarm) {  }
		};
		// Read before initWebView, which uses it to decide whether to restart scanning.
		deviceOnline = BleManager.getInstance().isDeviceConnected2(deviceMac);
		BleManager.getInstance().addListener(deviceListener);
		initWebView();
		// This dialog is closed by onConnectionChanged once connected, or by the dialog-closing
		// message codes.
		showDialog(getString(R.string.connecting_device));
	}

	private void showResourceError() {
		LogUtils.logInfo(TAG, "deviceResError 资源异常: ");
		resourceError = true;
		if (mImmersionBar != null) {
			mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.bg_title).init();
		}
		loadingLayout.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		errorReloadLayout.setVisibility(View.GONE);
	}

	private void postStatusToWeb(String status) {
		if (status != null) {
			try {
				callJsFunction("post", status);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logWarn(TAG, "DEVICE_STATUS_CHANGE error:" + e.getMessage());
			}
		}
	}

	private void onWebPageLoaded(WebView view) {
		String url = view.getUrl();
		if (url != null) {
			// Only pages from the resource URI or the bundled assets can reveal the WebView.
			if ((resourceUri != null && url.startsWith(resourceUri))
					|| url.startsWith("file:///android_asset/")) {
				// While the WebView is hidden, every matching load pushes the online state, but
				// only an index.html load reveals the page.
				if (!webView.isShown()) {
					updateOnlineState(webView);
					if (url.endsWith("index.html")) {
						loadingLayout.setVisibility(View.GONE);
						errorLayout.setVisibility(View.GONE);
						errorReloadLayout.setVisibility(View.GONE);
						webView.setVisibility(View.VISIBLE);
						LogUtils.logInfo(TAG, "setWebViewShow webDevice VISIBLE");
						if (mImmersionBar != null && resourceError) {
							mImmersionBar.fitsSystemWindows(true).statusBarColor(R.color.half_transparent).init();
						}
					}
				}
			}
		}
	}

	private void onDeviceLoaded(BaseDevice device) {
	}

	private void onDeviceStatusEvent(String bleMac, String status) {
		if (bleMac != null && bleMac.equals(deviceMac)) {
			this.postStatusToWeb(status);
		}
	}

	protected void onExtraMessage(Message msg) {
	}

	protected void callJsFunction(String function, String params) {
		// escape the argument so it stays inside the single-quoted JS string
		String safeParams = params == null ? null : params.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		// The typeof guard means a page without the function only logs to the console. Example:
		// status it's is sent as post('it\'s'); a null params becomes the literal string 'null'.
		String jsCode = "javascript:if(typeof " + function + " == 'function') { "
				+ function + "('" + safeParams + "') } else "
				+ "{ console.log('function: " + function + " not defined') }";
		if (this.webView != null) {
			this.webView.loadUrl(jsCode);
		}
	}

	protected void addJsInterface() {
		// Page scripts reach the bridge under the global name "cloud".
		this.webView.addJavascriptInterface(new BleJsBridge(deviceName, deviceMac, this), "cloud");
	}

	private void onDeviceFound(FoundDevice foundDevice) {
		String bleMac = foundDevice.getWifiMac();
		if (bleMac != null && deviceMac != null) {
			// The found device's Wi-Fi MAC is compared with deviceMac after removing colons and
			// ignoring case, so "AA:BB" matches "aabb"; the connection then uses the found
			// device's own device MAC.
			if (bleMac.replaceAll(":", "").equalsIgnoreCase(deviceMac.replaceAll(":", ""))) {
				BleManager.getInstance().stopFindDevice2();
				BleManager.getInstance().connectDevice3(foundDevice.getDeviceMac(), null, false);
			}
		}
	}

	private void onReloadDevice(String deviceModel) {
		LogUtils.logInfo(TAG, "onReloadDeviceRes : " + deviceModel);
		// Ignores reload events for other models and events that arrive before initWebView has
		// built deviceType.
		if (deviceType != null && deviceModel != null && deviceModel.equals(this.deviceModel)) {
			if (deviceType.getStatus() == DeviceType.Status.Normal) {
				//加载初始页面
				LogUtils.logInfo(TAG, "onReloadDeviceRes 正常重新加载");
				webView.loadUrl(pageUrl);
			} else {
				LogUtils.logInfo(TAG, "onReloadDeviceRes 异常");
				loadingLayout.setVisibility(View.GONE);
				webView.setVisibility(View.GONE);
				errorReloadLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	private void onConnectionChanged(String bleMac, final boolean isOnline) {
		if (bleMac != null && bleMac.equals(deviceMac)) {
			deviceOnline = isOnline;
			// The state is saved at once, but the page update runs 200 ms later using the isOnline
			// value captured at event time.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isOnline) {
						// Connecting closes the "connecting" dialog and asks the device for its
						// current status, which comes back through onQuery.
						closeDialog();
						BleManager.getInstance().deviceQuery2(deviceMac);
					}
					updateOnlineState(webView);
				}
			}, 200);
		}
	}

	private void onFaultChanged(String fault) {
		if (fault != null) {
			try {
				callJsFunction("fault", fault);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logWarn(TAG, "DEVICE_FAULT_CHANGE error:" + e.getMessage());
			}
		}
	}

	private void updateOnlineState(WebView webView) {
		// Calls the page's online() or offline() with no typeof guard, unlike callJsFunction.
		if (deviceOnline) {
			webView.loadUrl("javascript:online()");
		} else {
			webView.loadUrl("javascript:offline()");
		}
	}

	private void onDeviceFault(String bleMac, String fault) {
		if (bleMac != null && bleMac.equals(deviceMac)) {
			onFaultChanged(fault);
		}
	}

	public void setDevice(BaseDevice device) {
	}

	private void onUsersUpdated(BaseDevice device, List<User> users) {
	}

	private void onShareReady(ShareManager manager) {
	}

	private void onDeviceMessage(Message msg) {

	}

	private void onDeviceRefreshed(BaseDevice device) {

	}

	protected void refreshPage() {
	}

}
