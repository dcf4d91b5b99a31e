/*
 * Connects a WebView page to the SDK's menu manager through one shared instance. loadMenu stores
 * the WebView, clears the loaded flag and requests the menu. Its callback switches to the root
 * activity's UI thread and calls a JavaScript success or failure function in the page, and it sets
 * the flag only on success. The WebView field and the flag are shared, so a second loadMenu
 * replaces the page that earlier callbacks will notify. The remaining methods hand their arguments
 * straight to the menu manager.
 */
package com.garrevan.view.container;

import android.webkit.WebView;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.util.AppContext;
import com.garrevan.view.helper.ViewGlobal;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.DeviceGuide;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.ICallback;

import org.json.JSONObject;

public class MenuBridge {
    private static final String logTag = "d";
    public static final int MENU_CODE = 1077;
    private static MenuBridge INSTANCE = new MenuBridge();
    private WebView webView;
    private boolean menuLoaded = false;

    public static MenuBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Drops the notice silently when no WebView is stored or the app context is not a
     * RootActivity.
     */
    private void notifyMenuLoaded(final boolean loaded) {
        if (webView == null) {
            return;
        }
        if (!(AppContext.context instanceof RootActivity)) {
            return;
        }
        RootActivity rootActivity = (RootActivity) AppContext.context;
        // WebView calls must run on the UI thread.
        rootActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rechecked inside the runnable because the state may change before it runs.
                if (ViewGlobal.context == null || webView == null) {
                    return;
                }
                if (loaded) {
                    menuLoaded = true;
                    webView.loadUrl("javascript: appLoadMenuSuccessCallback()");
                } else {
                    webView.loadUrl("javascript: appLoadMenuFailCallback()");
                }
            }
        });
    }

    public DeviceGuide getMenu(String menuCode) {
        return RalvitraSDK.getMenuManager().getMenu(menuCode);
    }

    /**
     *  H5 加载设备菜单
     *
     * @param deviceId 设备ID
     * @param menuCode 设备菜单
     * @param lang     语言
     */
    public void loadMenu(String deviceId, WebView webView, String menuCode, String lang) {
        // Cleared before the request, so isMenuLoaded reads false until the success callback has
        // run.
        menuLoaded = false;
        this.webView = webView;
        // The Integer result of the request is ignored; only success or failure reaches the page.
        HttpCallback callback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                notifyMenuLoaded(true);
            }

            @Override
            public void onFailed(String error) {
                notifyMenuLoaded(false);
            }
        };
        RalvitraSDK.getMenuManager().requestMenu(deviceId, menuCode, lang, callback);
    }

    /**
     * H5 请求设备菜单
     * @param menuCode 设备菜单
     * @param lang     语言
     * @param timeout  超时时间
     * @param callback 回调
     */
    public void requestMenu(String menuCode, String lang, String timeout, ICallback callback) {
        RalvitraSDK.getMenuManager().requestMenu(menuCode, lang, timeout, callback);
    }

    /**
     * H5 提交结果
     * @param menuCode 设备菜单
     * @param result   操作结果
     */
    public void submitMenu(String menuCode, String result) {
        RalvitraSDK.getMenuManager().submitMenu(menuCode, result);
    }

    /**
     * H5 传递设备数据发送到云端
     * @param deviceId 设备ID
     * @param topic 主题
     * @param msgId 消息Id
     * @param data 设备数据
     */
    public void sendMenu(String deviceId, String topic, String msgId, String data) {
        RalvitraSDK.getMenuManager().sendMenu(deviceId, topic, msgId, data);
    }

    public String getMenuJson(DeviceGuide mDeviceGuide, JSONObject object) {
        return RalvitraSDK.getMenuManager().getMenuJson(mDeviceGuide, object);
    }

    public boolean isMenuLoaded() {
        return menuLoaded;
    }

    /**
     * A later successful load sets the flag back to true.
     */
    public void setMenuLoaded(boolean menuLoaded) {
        this.menuLoaded = menuLoaded;
    }
}
