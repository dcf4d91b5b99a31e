/*
 * Shows one message passed in the intent extra "msgInfo", choosing between a scrolling text view
 * and a WebView based on the message's type and level. processLogic relies on the views found in
 * findViewById; it fills the title, time and body, then marks the message read, sends 9018 for
 * device messages and cancels the notification whose id is the message id. For official messages
 * of normal level it calls AccountDeviceRequests.getOfficialMsgDetail, and handleMsg routes what
 * 9030 (an OfficialDetail) and 9031 (an error string) through showMessage. setListener configures
 * the WebView, and the lifecycle methods pause, resume and destroy it.
 */
package com.garrevan.garrevan.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.WebViewHelper;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.ixritec.ralvitra.bean.export.OfficialDetail;

public class MsgDetailActivity extends BaseActivity {

    public static final String TAG = MsgDetailActivity.class.getSimpleName();

    private TextView titleTxt;
    private TextView contentTxt;
    private TextView timeTxt;
    private WebView contentWeb;
    private View contentTxtLayout;

    @Override
    public void back(View view) {
        finish();
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        contentTxtLayout = findViewById(R.id.content_txt_layout);
        contentTxt = (TextView) findViewById(R.id.content_txt);
        // ScrollingMovementMethod lets long plain-text bodies scroll inside the TextView itself.
        contentTxt.setMovementMethod(new ScrollingMovementMethod());
        titleTxt = (TextView) findViewById(R.id.title_txt);
        timeTxt = (TextView) findViewById(R.id.time_txt);
        contentWeb = (WebView) findViewById(R.id.content_web);
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            // 9030 carries an OfficialDetail to render; 9031 carries an error text to toast.
            case 9030:
                showMessage(msg, true);
                break;
            case 9031:
                showMessage(msg, false);
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_msg_detail);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that happens before findViewById has assigned the
        // WebView.
        if (contentWeb != null) {
            contentWeb.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Focus is cleared before pausing so the WebView does not keep input focus while the
        // activity is in the background.
        contentWeb.clearFocus();
        WebViewHelper.pauseWebView(contentWeb);
    }

    @Override
    public void onResume() {
        super.onResume();
        WebViewHelper.resumeWebView(contentWeb);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.title_msg_list_detail);
        // MsgListActivity puts the tapped Msg under this key as a Serializable extra.
        final Msg intentMsg = (Msg) getIntent().getSerializableExtra("msgInfo");
        // A missing message or missing type falls back to the no-message tip; a message with a
        // null type still reaches the read-marking steps below, and only a null message stops
        // there.
        if (null == intentMsg || intentMsg.getType() == null) {
            contentWeb.setVisibility(View.GONE);
            contentTxtLayout.setVisibility(View.VISIBLE);
            contentTxt.setText(R.string.tip_no_msg);
        } else if ("typeDevice".equals(intentMsg.getType())
                && intentMsg.getLevel() != null) {
            String recvTime = "";
            if (intentMsg.getRecvTime() != null) {
                // A value containing "T" is shown as text with the T replaced by a space; any
                // other value is parsed as a number, and a non-numeric string throws
                // NumberFormatException out of processLogic.
                if (intentMsg.getRecvTime().contains("T")) {
                    recvTime = intentMsg.getRecvTime().replace("T", " ");
                } else {
                    // 10位时间戳为秒，需转为毫秒
                    if (intentMsg.getRecvTime().length() == 10) {
                        recvTime = CommonUtils.formatTimestamp(
                                Long.parseLong(intentMsg.getRecvTime()) * 1000, "HH:mm");
                    } else {
                        // Any length other than 10 is taken as milliseconds already, e.g.
                        // 1600000000 becomes 1600000000000 in the branch above, while a 13-digit
                        // value is used as is.
                        recvTime = CommonUtils.formatTimestamp(Long.parseLong(intentMsg.getRecvTime()), "HH:mm");
                    }
                }
            }
            // Notify-type levels ("levelNotify", "5", "6") show the title and "levelFault" shows
            // the description; any other level leaves the title view unchanged.
            if ("levelNotify".equals(intentMsg.getLevel())
                    || "5".equals(intentMsg.getLevel()) ||
                    "6".equals(intentMsg.getLevel())) {
                titleTxt.setText(intentMsg.getTitle());
            } else if ("levelFault".equals(intentMsg.getLevel())) {
                titleTxt.setText(intentMsg.getDescription());
            }
            timeTxt.setText(recvTime);
            contentWeb.setVisibility(View.GONE);
            contentTxtLayout.setVisibility(View.VISIBLE);
            contentTxt.setText(intentMsg.getContent());
        } else if ("typeOfficial".equals(intentMsg.getType())
                && intentMsg.getLevel() != null) {
            titleTxt.setText(intentMsg.getTitle());
            String recvTime = "";
            if (intentMsg.getRecvTime() != null) {
                if (intentMsg.getRecvTime().contains("T")) {
                    recvTime = intentMsg.getRecvTime().replace("T", " ");
                } else {
                    // This branch has no seconds check: every numeric time is formatted as
                    // milliseconds.
                    recvTime = CommonUtils.formatTimestamp(Long.parseLong(intentMsg.getRecvTime()), "HH:mm");
                }
            }
            timeTxt.setText(recvTime);

            if ("levelOfficialNormal".equals(intentMsg.getLevel())) {
                LogUtils.logError(TAG, "----LEVEL_NORMAL----:" + intentMsg.getOfficialId());
                contentWeb.setVisibility(View.VISIBLE);
                contentTxtLayout.setVisibility(View.GONE);
                // Posting to a new Handler on the current looper runs the request after
                // processLogic returns; the result is expected back through handleMsg as 9030 or
                // 9031.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        AccountDeviceRequests.getOfficialMsgDetail(intentMsg.getOfficialId());
                    }
                });
            } else if ("levelOfficialUrl".equals(intentMsg.getLevel())) {
                final String finalUrl = intentMsg.getContent();
                LogUtils.logError(TAG, "----LEVEL_URL----" + finalUrl);
                contentTxtLayout.setVisibility(View.GONE);
                contentWeb.setVisibility(View.VISIBLE);
                // The URL load waits for the WebView's first layout pass. Removing the listener
                // inside the callback makes it load only once rather than on every later layout.
                contentWeb.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                contentWeb.loadUrl(finalUrl);
                                contentWeb.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        });
            } else if ("levelOfficialReply".equals(intentMsg.getLevel())) {
                LogUtils.logError(TAG, "----LEVEL_REPLY----" + intentMsg.getContent());
                contentTxtLayout.setVisibility(View.VISIBLE);
                contentWeb.setVisibility(View.GONE);
                contentTxt.setText(intentMsg.getContent());
            } else {
                // Unknown official levels show the content as text only when it is non-empty;
                // otherwise the view visibilities stay as laid out.
                if (!TextUtils.isEmpty(intentMsg.getContent())) {
                    contentWeb.setVisibility(View.GONE);
                    contentTxtLayout.setVisibility(View.VISIBLE);
                    contentTxt.setText(intentMsg.getContent());
                }
            }
        }
        // The no-message branch above only set the tip; with no Msg there is nothing to mark read
        // or cancel.
        if (null == intentMsg) {
            return;
        }
        //设置已读状态
        MsgParser.updateMsg(intentMsg.getId(), new String[]{"ISREAD"}, new String[]{"1"});
        if ("typeDevice".equals(intentMsg.getType()) && intentMsg.getDeviceId() != null) {
            //通知消息列表刷新
            BroadcastHandler.sendMsg(9018, intentMsg.getId());
        }
        // Integer.valueOf throws NumberFormatException if the message id is not numeric.
        NotificationManager cancelNotification = (NotificationManager) RootActivity.context
                .getSystemService(Activity.NOTIFICATION_SERVICE);
        //清除通知
        cancelNotification.cancel(Integer.valueOf(intentMsg.getId()));
    }

    @Override
    protected void setListener() {
        LogUtils.logError(TAG, "setListener 4: ");
        WebSettings webSettings = contentWeb.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setBlockNetworkImage(false);
        // JavaScript and DOM storage are enabled for the remote pages. Text zoom is fixed at 100
        // so the system font scale does not resize the page, and the transparent background lets
        // the layout show through.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);
        contentWeb.setBackgroundColor(Color.TRANSPARENT);
        contentWeb.setWebViewClient(new WebViewClient() {
            // Both overloads, the String one for older API levels and the WebResourceRequest one
            // for N and up, apply the same rule. http and https links load in this same WebView;
            // returning true for every URL means other schemes are simply dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                }
                return true;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    view.loadUrl(url);
                }
                return true;
            }
        });
    }

    /**
     * With notError, msg.obj is expected to be an OfficialDetail; otherwise it is expected to be
     * an error String. A null obj does nothing in either case.
     */
    protected void showMessage(Message msg, boolean notError) {
        if (notError) {
            Object obj = msg.obj;
            if (null != obj) {
                OfficialDetail officialView = (OfficialDetail) obj;
                showOfficialDetail(officialView);
            }
        } else {
            String errorTip = (String) msg.obj;
            if (null != errorTip) {
                CommonUtils.showShortToast(errorTip);
            }
        }
    }

    private void showOfficialDetail(OfficialDetail detail) {
        titleTxt.setText(detail.getTitle());
        String data = detail.getContent();
        // Entities are undone by literal text replacement in this order: "&amp;" is removed first,
        // so a double-encoded "&amp;lt;p&amp;gt;" becomes "lt;pgt;", and then "lt;" and "gt;" turn
        // it into "<p>". Any plain occurrence of "quot;", "lt;" or "gt;" is replaced as well.
        String decodeA = data.replaceAll("&amp;", "");
        String decode_quot = decodeA.replaceAll("quot;", "\"");
        String decode_lt = decode_quot.replaceAll("lt;", "<");
        String decode_gt = decode_lt.replaceAll("gt;", ">");
        // The charset is given inside the MIME type, and a null encoding means the data is not
        // base64.
        contentWeb.loadData(decode_gt, "text/html; charset=UTF-8", null);
    }

}
