/*
 * Activity that shows a device model's help page in a WebView. loadViewLayout looks up the
 * container for the "deviceId" intent extra and uses its model key as a folder name under
 * Constant.cloudBaseDirAlt. It then loads help/help.html from that folder as a file URL. The back
 * button and the back text both close the activity.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.garrevan.base.define.Constant;
import com.garrevan.view.R;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.XmlContainer;

/**
 * 帮助页面
 *
 */
public class HelpView extends BaseContainer implements View.OnClickListener
{
    @SuppressLint("SdCardPath")
    @Override
    protected void loadViewLayout() 
    {
        setContentView(R.layout.help_page);
        LinearLayout helpPage = (LinearLayout) findViewById(R.id.page_help);
        android.webkit.WebView webView = (android.webkit.WebView) helpPage.findViewById(R.id.help_content);
        ImageButton btnHelpBack = (ImageButton) helpPage.findViewById(R.id.btn_help_back);
        android.widget.TextView textHelpBack = (android.widget.TextView) helpPage.findViewById(R.id.text_help_back);
        btnHelpBack.setOnClickListener(this);
        textHelpBack.setOnClickListener(this);
        
        // If no container exists for this id, the method returns after the back controls are
        // wired, so the screen shows an empty WebView that can still be closed.
        String deviceId = getIntent().getStringExtra("deviceId");
        XmlContainer container = DeviceViewManager.getContainer(deviceId, true);
        if (null == container)
        {
            return;
        }
        String fileName = container.getPageInfo().getModelKey();
        WebSettings mWebSettings = webView.getSettings();
        String path = "file://" + Constant.cloudBaseDirAlt + "/" + fileName + "/help/help.html";
        mWebSettings.setDefaultTextEncodingName("utf-8");
        // A plain WebViewClient makes followed links load inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(path);
    }

    @Override
    public void onClick(View v)
    {
        this.finish();
    }
}
