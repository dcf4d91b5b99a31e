/*
 * Hosts the charging center as a web page inside AgentWeb and bridges it to native code.
 * findViewById builds the AgentWeb with custom page and browser clients and exposes a
 * ChargingCenterBridge to the page as "cloud". processLogic then loads the page URL from
 * resources. Native work is driven by messages to handleMsg: opening the charging record or the
 * device picker, and passing results back to the page. callJs delivers HTTP results to the page's
 * updateHttpResult function, and card info goes to updateSelectDeviceInfo. The back key first
 * steps back through web history and finishes the activity only when there is none.
 */
package com.garrevan.garrevan.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.BaseIndicatorView;
import com.just.agentweb.DefaultWebClient;
import com.just.agentweb.IWebLayout;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.garrevan.base.ChargingCenterBridge;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.IMEICardInfo;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.widget.CustomWebLayout;

/**
 * 充值中心网页界面
 *
 */
public class ChargingCenterWebActivity extends BaseActivity {

    /**
     * Request code for the device picker; onActivityResult ignores other codes.
     */
    private static final int REQUEST_SELECT_DEVICE = 1;
    private static final String TAG = ChargingCenterWebActivity.class.getSimpleName();
    /**
     * The charging-center page URL, set in processLogic; onPageFinished compares against it to
     * decide when to clear the cache.
     */
    private String pageUrl;
    private RotateAnimation rotateAnimation;
    private BaseDevice selectedDevice;
    private boolean resumed;
    private AgentWeb.PreAgentWeb agentWeb;
    /**
     * Name of the page's JS function that receives HTTP results; callJs logs to the console if the
     * page does not define it.
     */
    private final String JS_UPDATE_HTTP_RESULT = "updateHttpResult";
    /**
     * Name of the page's JS function that receives the selected device and card data.
     */
    private final String JS_UPDATE_DEVICE_INFO = "updateSelectDeviceInfo";
    /**
     * Sends page console output to the log and turns alert() calls into toasts.
     */
    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        @Deprecated
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            super.onConsoleMessage(message, lineNumber, sourceID);

            LogUtils.logInfo(TAG, "onConsoleMessage : " + message);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            LogUtils.logInfo(TAG, "onJsAlert : " + message);
            // Posted to the UI thread so the toast is shown there.
            ChargingCenterWebActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(message);
                }
            });
            // The alert is completed here because returning true means this client handles it; an
            // uncompleted JsResult would leave the page waiting on the alert.
            result.cancel();
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

            LogUtils.logInfo(TAG, "onConsoleMessage : " + consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    };

    private void showToast(String message) {
        CommonUtils.showShortToast(message);
    }

    private void openChargingRecord() {
        startActivity(AppPages.createIntent("app_device_charging_record"));
    }

    private void openDeviceSelection() {
        Intent intent = AppPages.createIntent("app_device_charging_sel_device");
        if (selectedDevice != null) {
            intent.putExtra("deviceId", selectedDevice.getId());
        }
        startActivityForResult(intent, REQUEST_SELECT_DEVICE);
    }

    /**
     * Toolbar back action: it finishes the activity only when the web view has no earlier page to
     * go back to.
     */
    @Override
    public void back(View view) {
        if ((agentWeb != null) && (agentWeb.get() != null) && !agentWeb.get().back()) {
            finish();
        }
    }


    /**
     * Page-load client: it clears the cache after the main page loads and filters intent links
     * while the activity is not resumed.
     */
    protected WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtils.logError(TAG, "OnPageFinished url: " + url);
            // Clears the web cache only when the finished URL equals pageUrl exactly; a redirect
            // to a different URL does not trigger it.
            if ((pageUrl != null) && pageUrl.equals(url) && (agentWeb != null)) {
                agentWeb.get().clearWebCache();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int i, String s, String s1) {

            super.onReceivedError(view, i, s, s1);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError
                error) {

            super.onReceivedError(view, request, error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (resumed) {
                return super.shouldOverrideUrlLoading(view, url);
            }


            if (url.startsWith("intent://") && url.contains("com.youku.phone")) {
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {

            if (resumed) {
                return super.shouldOverrideUrlLoading(webView, request);
            }
            // Same rule for the request-based callback, with a guard for a request that has no
            // URL.
            if (request.getUrl() != null) {
                if (request.getUrl().toString().startsWith("intent://") && request
                        .getUrl()
                        .toString()
                        .contains("com.youku.phone")) {
                    return true;
                }
            }

            return super.shouldOverrideUrlLoading(webView, request);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // default handling cancels the load on certificate errors
            super.onReceivedSslError(view, handler, error);
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest
                request) {


            return super.shouldInterceptRequest(view, request);
        }
    };


    @Override
    protected void findViewById() {
        // Builds the AgentWeb inside fragment_root_layout. It uses strict security checks, the
        // agentweb_error_page layout for main-frame errors, and no opening of other pages, and it
        // intercepts schemes that have no matching page.
        super.findViewById();
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent((FrameLayout) findViewById(R.id.fragment_root_layout), -1, new
                        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
                        .LayoutParams.MATCH_PARENT))
                .setCustomIndicator(getSavedLanguage())
                .setWebLayout(createWebLayout())
                .setWebViewClient(webViewClient)
                .setWebChromeClient(chromeClient)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setMainFrameErrorView(R.layout.agentweb_error_page, -1)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.DISALLOW)
                .interceptUnkownUrl() //拦截找不到相关页面的Scheme
                .createAgentWeb()
                .ready();

        // After ready(), the key listener and the "cloud" JS object are attached, so page scripts
        // can reach ChargingCenterBridge as window.cloud.
        if (agentWeb != null) {
            agentWeb.get().getWebCreator().getWebView().setOnKeyListener(new BackKeyListener());
            agentWeb.get().getJsInterfaceHolder().addJavaObject("cloud", new ChargingCenterBridge());
        }
    }

    /**
     * Override point for the layout that wraps the web view.
     */
    @Nullable
    protected IWebLayout createWebLayout() {
        return new CustomWebLayout(this);
    }

    /**
     * Returns null; subclasses may supply a progress indicator.
     */
    protected BaseIndicatorView getSavedLanguage() {
        return null;
    }

    @Override
    protected void setListener() {
    }

    /**
     * Dispatches messages by msg.what; codes not listed go to BaseActivity.
     */
    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            case 2060: {
                finish();
                break;
            }
            case 9051: {
                openChargingRecord();
                break;
            }
            case 9050: {
                openDeviceSelection();
                break;
            }
            // The result JSON is passed unchanged to the page's updateHttpResult.
            case 9049: { // send http result to js
                sendHttpResult((String)msg.obj);

                break;
            }
            case 2104: {
                IMEICardInfo cardInfo = (IMEICardInfo)msg.obj;
                onImeiCardInfo(cardInfo);
                break;
            }

            // Same target as 9049, but handleAsyncResult first strips every backslash from the
            // JSON.
            case 9048: {
                handleAsyncResult((String)msg.obj);

                break;
            }
            // Here msg.obj is a String message shown as a toast, unlike ChargingCenterActivity,
            // where 2105 carries no payload.
            case 2105: {
                showToast((String)msg.obj);
                break;
            }
            default: {
                super.handleMsg(msg);
                break;
            }
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_charging_certer_web);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.logInfo(TAG, "onActivityResult : " + requestCode + "," + resultCode + "," + data);
        // Unlike the native screen, no device name is shown here; the page receives device data
        // only after card info arrives as message 2104.
        if ((requestCode == REQUEST_SELECT_DEVICE) && (resultCode == RESULT_OK) && (data != null)) {
            String deviceId = data.getStringExtra("deviceId");
            selectedDevice = DeviceManager2.getInstance().findDevice(deviceId);
            LogUtils.logInfo(TAG, "onActivityResult : selectedDevice" + selectedDevice);
            if (selectedDevice != null) {
                AccountDeviceRequests.getImeiCardInfo(selectedDevice.getMac());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The system back button also steps back through web history first; the activity closes
        // only when there is no earlier page.
        if ((agentWeb != null) && (agentWeb.get() != null) && !agentWeb.get().back()) {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Tears down the web view before super.onDestroy. The finally block makes sure super runs
        // even if teardown throws, and agentWeb is set to null so that callJs and
        // handleAsyncResult skip their work afterwards.
        try {
            if ((agentWeb != null) && (agentWeb.get() != null)) {

                WebView webView = agentWeb.get().getWebCreator().getWebView();
                agentWeb.get().clearWebCache();

                if (webView != null) {
                    webView.stopLoading();
                    webView.removeAllViewsInLayout();
                    webView.removeAllViews();
                }

                agentWeb.get().getWebLifeCycle().onDestroy();
                agentWeb = null;
            }
        } catch (Throwable x) {
            x.printStackTrace();
        } finally {
            super.onDestroy();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the activity as resumed, which switches the URL-loading overrides to default
        // handling.
        resumed = true;
    }

    @Override
    public void onStop() {

        super.onStop();
        // Marks the activity as not resumed, so the URL-loading overrides start blocking the
        // intent links they check for.
        resumed = false;
    }

    @Override
    protected void processLogic() {
        // Posted rather than loaded directly, so the load runs on a later main-loop pass; agentWeb
        // must already have been built in findViewById.
        pageUrl = getResources().getString(R.string.charging_center_web);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                goUrl(pageUrl);
            }
        });


    }

    private void sendHttpResult(String resultJson) {
        // Used by message 9049 to pass result JSON to the page without changing it.
        callJs(JS_UPDATE_HTTP_RESULT, resultJson);
    }


    private void initRotateAnimation() {
        // One full turn around the view's centre over 1000 ms, played once, with the view returned
        // to its start angle when the animation ends.
        rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setFillAfter(false);
        rotateAnimation.setRepeatCount(0);
    }

    private void goUrl(String url) {
        // agentWeb must not be null here; this method does not check it.
        agentWeb.go(url);
    }

    /**
     * Calls updateSelectDeviceInfo with six arguments in this order: device name, IMEI, expiry
     * date, device id, IMEI again, and ccid. The page function must read them in that order.
     * Nothing is sent when no device is selected.
     */
    private void sendDeviceInfoToJs(IMEICardInfo cardInfo) {
        // send device info to js
        if (selectedDevice != null) {
            agentWeb.get()
                    .getJsAccessEntrace()
                    .quickCallJs(JS_UPDATE_DEVICE_INFO, selectedDevice.getName(), cardInfo
                            .getImei(), cardInfo.getExpireDate(), selectedDevice.getId(), cardInfo
                            .getImei(), cardInfo.getCcid());
        }
    }


    private void handleAsyncResult(String resultJson) {
        if (resultJson != null) {
            // Removes every backslash. For example, {\"a\":1} becomes {"a":1}, but a backslash
            // that is meant to stay inside a value is lost as well.
            resultJson = resultJson.replaceAll("\\\\", "");
            LogUtils.logInfo(TAG, "onAsyncReqSuccess 2: " + resultJson);
            if (agentWeb != null) {
                callJs(JS_UPDATE_HTTP_RESULT, resultJson);
            }
        }

    }

    /**
     * js调用
     *
     * @param funcName js方法名<br/>
     * @param args     js方法参数<br/>
     */
    protected void callJs(final String funcName, String args) {
        // Builds a javascript: URL that calls funcName with args as one single-quoted string only
        // if the function exists, and logs to the console otherwise. For example, f with it's
        // gives f('it\'s'). Backslashes are escaped first so the escapes added afterwards are not
        // doubled. A null args is appended as the text null, so the page gets the string 'null'.
        final StringBuilder call = new StringBuilder();
        call.append("javascript:if(typeof ")
                .append(funcName)
                .append(" == \'function\') { ")
                .append(funcName)
                .append("('")
                .append(args == null ? null : args.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r")
                        .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")) // 参数用单引号包括
                .append("') } else { console.log('function: ")
                .append(funcName)
                .append(" not defined') }") // js中没有定义要调用的方法，则通过console输出提示
        ;

        // Skipped after onDestroy has set agentWeb to null.
        if (agentWeb != null) {
            agentWeb.go(call.toString());
        }
    }


    private void onImeiCardInfo(IMEICardInfo cardInfo) {
        // When the card info is null, the page is not updated; a warning is logged only if a
        // device is selected.
        if (cardInfo != null) {
            sendDeviceInfoToJs(cardInfo);
        } else if (selectedDevice != null) {
            LogUtils.logWarn(TAG, "onGetIMEICardInfoSuccess cardInfo null");
        }
    }

    /**
     * Key listener on the web view: it consumes a back-key press only when the web view actually
     * went back. Otherwise it returns false, and the activity's onBackPressed handles the key.
     */
    class BackKeyListener implements View.OnKeyListener {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && (agentWeb != null) && (agentWeb.get() != null)) {

                return agentWeb.get().back(); // true代之自己处理了回退事件，web不处理
            }
            return false;
        }
    }

}
