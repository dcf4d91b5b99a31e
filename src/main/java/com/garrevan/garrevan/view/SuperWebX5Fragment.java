/*
 * Hosts an AgentWeb page inside a fragment and exposes a JavaScript object that lets the page
 * load, submit, run and close a menu for one device. newInstance attaches the arguments.
 * onViewCreated loads the "url" argument, reads "deviceId" and registers the bridge, and the web
 * view's lifecycle follows the fragment's pause, resume and destroy. The bridge methods update the
 * MenuBridge singleton and report loading results back to the page by calling named JS callbacks.
 */
package com.garrevan.garrevan.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.just.agentweb.AgentWeb;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.baseapp.R;
import com.garrevan.view.container.MenuBridge;
import com.garrevan.garrevan.service.DeviceManager2;

public class SuperWebX5Fragment extends Fragment implements KeyEventHandler {
    private static final String TAG = SuperWebX5Fragment.class.getSimpleName();

    /**
     * agentWeb is created in onViewCreated. onPause, onResume, onKey and goBack use it without a
     * null check, so they rely on the view having been created first.
     */
    private AgentWeb agentWeb;
    private WebView webView;
    private String deviceId;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_superweb, container, false);
    }

    @Override
    public void onDestroyView() {

        // Loading is stopped and child views are removed before the web lifecycle is destroyed.
        // Any Throwable is printed, and super.onDestroyView still runs in finally.
        try {
            if(agentWeb !=null){
                WebView webView = agentWeb.getWebCreator().getWebView();
                if(webView!=null){
                    webView.stopLoading();
                    webView.removeAllViewsInLayout();
                    webView.removeAllViews();
                }
                agentWeb.getWebLifeCycle().onDestroy();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            super.onDestroyView();
        }
    }

    /**
     * 暂停
     */
    @Override
    public void onPause() {
        agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        agentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment needs an arguments Bundle holding "url", and its root view must be a
        // LinearLayout because it is cast to one here.
        agentWeb = AgentWeb.with(this)//传入Activity or Fragment
                .setAgentWebParent((LinearLayout)view, new LinearLayout.LayoutParams(-1, -1))//传入AgentWeb 的父控件
                .setCustomIndicator(null)
                .setWebLayout(null)
                .createAgentWeb()
                .ready()
                .go(getArguments().getString("url"));
        deviceId = getArguments().getString("deviceId");
        // The bridge is exposed to page scripts under the name "menuJs".
        agentWeb.getJsInterfaceHolder().addJavaObject("menuJs", new MenuJsInterface());
    }

    public static SuperWebX5Fragment newInstance(Bundle args) {
        SuperWebX5Fragment superWebX5Fragment = new SuperWebX5Fragment();
        if(args!=null) {
            superWebX5Fragment.setArguments(args);
        }
        return superWebX5Fragment;
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        // Keys, including back, go to AgentWeb first; the return value tells the caller whether
        // AgentWeb consumed the key.
        return agentWeb.handleKeyEvent(keyCode, event);// 优先传递按键事件给AgentWeb 进行处理
    }

    public boolean goBack(){
        return agentWeb.back();
    }

    private class MenuJsInterface {

        /**
         * 加载厂商的菜单
         * @param modelId
         * @param params1
         * @param params2
         * @return
         */
        @JavascriptInterface
        public boolean loadMenu(String modelId, String params1, String params2) {
            Log.i(TAG, "cloud menu:loadMenu" + modelId);

            // loadMenu returns false at once. 5000 ms later, on the main thread, it marks the menu
            // as loaded and calls the page's success callback.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyMenuLoaded(true);
                }
            }, 5000);
            return false;
        }

        /**
         * 退出厂商菜单
         */
        @JavascriptInterface
        public void closeMenuWeb() {
            // JavascriptInterface methods are called off the UI thread, so clearing the flag and
            // finishing the activity are posted to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MenuBridge.getInstance().setMenuLoaded(false);
                    getActivity().finish();
                }
            });
        }

        /**
         * 传递菜单命令，厂商菜单到AppActivity
         * @param cmd
         */
        @JavascriptInterface
        public void transmitMenuCmd(String cmd) {
            Log.i(TAG, "cloud menu:transmitMenuCmd");
            // The command is dropped when the fragment was given no "deviceId" argument.
            if (deviceId != null) {
                MenuBridge.getInstance().submitMenu(cmd, deviceId);
            }
        }

        /**
         * 执行菜单的命令
         * @param modelId
         * @param params1
         * @param params2
         * @param cmd
         */
        @JavascriptInterface
        public void execMenuCmd(String modelId, String params1, String params2, String cmd) {
            Log.e(TAG, "cloud menu:execMenuCmd");
            if (deviceId != null) {
                DeviceManager2 dm = DeviceManager2.getInstance();
                // The device's own id and model are looked up and sent along with the page's
                // modelId and cmd.
                BaseDevice d = dm.findDevice(deviceId);
                MenuBridge.getInstance().sendMenu(d.getId(), d.getModelId(), modelId, cmd);
            }
            // The loaded flag is cleared after every call, whether or not a command was sent.
            MenuBridge.getInstance().setMenuLoaded(false);
        }

        /**
         * The result decides both the MenuBridge flag and which JS callback the page receives.
         */
        private void notifyMenuLoaded(boolean result) {
            MenuBridge.getInstance().setMenuLoaded(result);
            if (result) {
                agentWeb.getJsAccessEntrace().quickCallJs("appLoadMenuSuccessCallback");
            } else {
                agentWeb.getJsAccessEntrace().quickCallJs("appLoadMenuFailCallback");
            }
        }

    }
}
