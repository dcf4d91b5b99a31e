/*
 * Shows one information item. It reads the id, title, time and source from the launching Intent,
 * fills the header, and requests the item's detail by id. The result reaches handleMsg, where code
 * 10032 makes showContent render the returned HTML in the WebView and code 10033 makes it show the
 * failure view instead. Tapping the failure view repeats the request. The back key and onClick
 * step back through the WebView's page history before leaving the activity.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.InformationDetail;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.helper.ListViewHelper;

public class InformationDetailActivity extends BaseActivity implements View.OnClickListener {
	private String logTag = InformationDetailActivity.class.getSimpleName();
	
	private TextView titleView,timeView;
	private WebView webView;
	private LinearLayout titleLayout;
	private String infoId,title,time,from;
	private ScrollView scrollView;
	private View failView;

	@Override
	protected void loadViewLayout() {
		ListViewHelper.setTransparentStatusBar(this);
		
		setContentView(R.layout.activity_infor_detail);
	}

	@Override
	protected void findViewById() {
		failView = findViewById(R.id.load_fail);
		titleView = (TextView) findViewById(R.id.info_title);
		timeView = (TextView) findViewById(R.id.time);
		webView = (WebView) findViewById(R.id.webView);
		titleLayout = (LinearLayout) findViewById(R.id.ll_title);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
	}

	@Override
	protected void processLogic() throws Exception {
		Intent intent = getIntent();
		infoId =intent.getStringExtra("id");
		time =intent.getStringExtra("time");
		from = intent.getStringExtra("from");
		title = intent.getStringExtra("title");
		// The result of this request is delivered to handleMsg, not returned here.
		AccountDeviceRequests.getInformationDetail(infoId);
		titleView.setText(title);
		// The time extra is multiplied by 1000 to turn seconds into milliseconds, so "1500000000"
		// becomes 1500000000000 before formatting.
		time = CommonUtils.formatTimestamp(Long.parseLong(time)*1000L,"yyyy-MM-dd HH:mm");
		StringBuffer buffer = new StringBuffer();
		buffer.append(time);
		// The source is appended after five spaces only when it is non-null and non-empty; with
		// time T and source X the header reads "T     X".
		if(from!=null && !from.equals("")){
			buffer.append("     " + from);
		}
		timeView.setText(buffer.toString());
		// 设置WebView属性，能够执行Javascript脚本
		webView.getSettings().setDefaultTextEncodingName("UTF -8");
		// Once a page finishes loading, the images are constrained to the view width. Links are
		// loaded in this same WebView, and returning true marks the navigation as handled here.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				scaleImagesToWidth();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocus();
	
	}

	@Override
	protected void setListener() {
		failView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The failure view is hidden before retrying; showContent makes it visible again
				// if the retry fails too.
				failView.setVisibility(View.GONE);
				AccountDeviceRequests.getInformationDetail(infoId);
			}
		});
		webView.setOnKeyListener(new BackKeyListener());
	}
	
	/**
	 * A null base URL means the content is loaded as a plain HTML string with no page address.
	 */
	private  void  loadHtml(String content){
		webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);  
	 }
	
	  /**
	   * The listener consumes only a back key-down, and only while the WebView has history.
	   * Otherwise it returns false so the key reaches the activity.
	   */
	  class BackKeyListener implements View.OnKeyListener {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                if (keyCode == KeyEvent.KEYCODE_BACK) {
	                    if (webView.canGoBack() == true) {
	                    	webView.goBack();
	                        return true;
	                    }
	                }
	            }
	            return false;
	        }
	    }
	@Override
	protected void handleMsg(Message msg) {
		super.handleMsg(msg);
		switch (msg.what) {
		case 10032:
			showContent(msg, true);
			break;
		case 10033:
			showContent(msg, false);
			break;
		default:
			break;
		}
	}
	
	protected void showContent(Message msg, boolean flag) {

		if (flag) {
			failView.setVisibility(View.GONE);
			titleLayout.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.VISIBLE);
			InformationDetail info = (InformationDetail)msg.obj; 
			String content  = info.getContent();
			// The replacement inserts a full width before every "height:auto;", so
			// style="height:auto;" becomes style="width:100%;height:auto;".
			if (content.contains("height:auto")) {
				content=content.replaceAll("height:auto;", "width:100%;height:auto;");
			}
			loadHtml(content);
		} else {
			// On failure, msg.obj is shown as text in a toast.
			CommonUtils.showToast(this, msg.obj.toString());
			failView.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.GONE);
			scrollView.setVisibility(View.GONE);
		}

	}

    //按键监控
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The activity-level back handling repeats the listener's rule: it goes back in the page
        // history first and falls through to the default behaviour when there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
        	webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
	private void scaleImagesToWidth() {
		
		// The script sets max-width 100% on every img element, so wide images fit the view. It
		// depends on JavaScript having been enabled in processLogic.
		webView.loadUrl("javascript:(function(){"
				+ "var objs = document.getElementsByTagName('img'); "
				+ "for(var i=0;i<objs.length;i++)  " + "{"
				+ "var img = objs[i];       img.style.maxWidth = '100%';   }"
				+ "})()");
	}
	@Override
	public void onClick(View v) {
		// Steps back one page if possible; otherwise the activity closes.
		if (webView.canGoBack()) {
          webView.goBack();
		}else{
			finish();
		}
		
	}

}
