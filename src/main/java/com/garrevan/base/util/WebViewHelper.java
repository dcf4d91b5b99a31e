/*
 * Pauses and resumes a WebView and pushes a device's connectivity into the loaded page as
 * JavaScript calls. One static flag gates pause and resume, so each pause takes effect only after
 * a resume.
 */
package com.garrevan.base.util;

import android.webkit.WebView;

import com.garrevan.base.domain.BaseDevice;

import java.lang.reflect.Method;

public class WebViewHelper {
    /**
     * Shared by every WebView: after pausing one, pausing another does nothing until a resume.
     */
    private static boolean paused;

    public static void pauseWebView(WebView webView) {
        if (paused || webView == null) {
            return;
        }
        invokeNoArgMethod(webView, "onPause");
        webView.pauseTimers();
        paused = true;
    }

    public static void resumeWebView(WebView webView) {
        if (!paused || webView == null) {
            return;
        }
        invokeNoArgMethod(webView, "onResume");
        webView.resumeTimers();
        paused = false;
    }

    /**
     * Any lookup or invoke failure is printed and swallowed, so the caller still updates timers
     * and the flag.
     */
    private static void invokeNoArgMethod(WebView webView, String methodName) {
        try {
            Method method = WebView.class.getMethod(methodName);
            method.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends three calls in order; for example LAN online but not online gives lanOnline(1),
     * online(), onlyLanOnline(1).
     */
    public static void syncOnlineState(BaseDevice device, WebView webview) {
        if (device.isLanOnline()) {
            webview.loadUrl("javascript:lanOnline(1)");
        } else {
            webview.loadUrl("javascript:lanOnline(0)");
        }
        if (device.isLanOnline() || device.isOnline() || device.isConnected()) {
            webview.loadUrl("javascript:online()");
        }else {
            webview.loadUrl("javascript:offline()");
        }
        if (device.isLanOnline() && !device.isOnline()) {
            webview.loadUrl("javascript:onlyLanOnline(1)");
        } else {
            webview.loadUrl("javascript:onlyLanOnline(0)");
        }
    }
}
