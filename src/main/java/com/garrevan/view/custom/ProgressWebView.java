/*
 * Extends WebView with a ProgressBar child that tracks page-load progress. The bar is shown while
 * progress is below 100 and hidden at 100. It is either a default 2dp-high horizontal bar at the
 * top-left or a bar supplied by the caller. Scroll and window-focus callbacks rewrite the bar's
 * absolute layout position so it follows the visible area, and they center it on any axis whose
 * size is wrap_content. The chrome client also asks the user about geolocation through a dialog.
 */
package com.garrevan.view.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.garrevan.base.util.CommonUtils;

/**
 * 自己实现WebView的进度条显示
 *
 */
public class ProgressWebView extends WebView {

    /**
     * The single progress child. Its layout params must be AbsoluteLayout.LayoutParams, because
     * the scroll and focus handlers cast them to that type.
     */
    private ProgressBar progressbar;
    /**
     * Kept for dp-to-px conversions and as the owner of the geolocation dialog.
     */
    private Context context;

    public ProgressWebView(Context context, AttributeSet attrs) {
        this(context, attrs, null);
    }

    /**
     * A null progressBar selects the built-in horizontal bar. A non-null one is added as it is,
     * with whatever layout params it already carries.
     */
    public ProgressWebView(Context context, AttributeSet attrs, ProgressBar progressBar) {
        super(context, attrs);
        this.context = context;
        if (progressBar == null) {
            progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // Full width, 2dp high, anchored at x=0, y=0 inside the WebView's absolute coordinate
            // space.
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    CommonUtils.dpToPx(context, 2), 0, 0);
            progressbar.setLayoutParams(params);
        } else {
            progressbar = progressBar;
        }
        // The bar is added and then hidden, so it appears only once the chrome client reports
        // progress below 100.
        addView(progressbar);
        progressbar.setVisibility(View.GONE);

        setWebChromeClient(new MyWebChromeClient());
        // Returning false keeps every navigated link loading inside this WebView rather than
        // delegating it elsewhere.
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

        });
    }

    /**
     * A null argument is ignored. Otherwise the old bar is detached and the new one becomes the
     * tracked child, starting hidden.
     */
    public void setProgressView(ProgressBar progress) {
        if (progress != null) {
            removeView(progressbar);
            addView(progress);
            progressbar = progress;
            progressbar.setVisibility(View.GONE);
        }
    }

    // 滚动时
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Shifts the bar by the scroll delta so it stays at the same on-screen spot; scrolling
        // from t=0 to t=300 adds 300 to its y.
        LayoutParams params = (LayoutParams) progressbar.getLayoutParams();
        params.x += l - oldl;
        params.y += t - oldt;
        progressbar.setLayoutParams(params);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    // 窗口焦点变化时
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // 初始化参数
        LayoutParams params = (LayoutParams) progressbar.getLayoutParams();
        // Before layout the view reports 0 for its size, so fallbacks of 720dp by 1280dp are used
        // instead.
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        if (screenWidth == 0) {
            screenWidth = CommonUtils.dpToPx(context, 720);
        }
        if (screenHeight == 0) {
            screenHeight = CommonUtils.dpToPx(context, 1280);
        }
        // 如果是wrap_content，则居中
        if (params.width == LayoutParams.WRAP_CONTENT) {
            // Half the bar's size is subtracted so the bar's center lands on the view's center.
            // For example, a view 1080 wide and a bar 96 wide give x = 540 - 48 = 492.
            int progressbarWidth = progressbar.getWidth() / 2;
            if (progressbarWidth == 0) {
                // A bar that has not been measured yet is assumed to be 48dp across, so its
                // half-size is 24dp.
                progressbarWidth = CommonUtils.dpToPx(context, 24);
            }
            params.x = screenWidth / 2 - progressbarWidth;
        }
        if (params.height == LayoutParams.WRAP_CONTENT) {
            int progressbarHeight = progressbar.getHeight() / 2;
            if (progressbarHeight == 0) {
                progressbarHeight = CommonUtils.dpToPx(context, 24);
            }
            params.y = screenHeight / 2 - progressbarHeight;
        }
        // Writing the params back applies the recomputed x and y before the normal focus handling
        // runs.
        progressbar.setLayoutParams(params);
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Inner class so it can reach the outer progressbar field and context.
     */
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Reaching 100 hides the bar. Any lower value makes it visible if it was gone and sets
            // its level.
            if (newProgress == 100) {
                progressbar.setVisibility(GONE);
            } else {
                if (progressbar.getVisibility() == GONE) {
                     progressbar.setVisibility(VISIBLE);
                }
                progressbar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Copied into finals so the anonymous dialog listeners can capture them.
            final String requestOrigin = origin;
            final GeolocationPermissions.Callback requestCallback = callback;
            // Each of the three dialog outcomes (OK, Cancel, back-dismiss) invokes the callback
            // once. Only OK grants access, and the last argument false means the choice is not
            // retained.
            new AlertDialog.Builder(context)
                    .setMessage("Allow " + requestOrigin + " to access your location?")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestCallback.invoke(requestOrigin, true, false);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestCallback.invoke(requestOrigin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            requestCallback.invoke(requestOrigin, false, false);
                        }
                    })
                    .show();
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }

    }
}
