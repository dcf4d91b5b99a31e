/*
 * Hosts a SuperWebX5Fragment that loads the "url" extra and acts as a web control page for the
 * device in the "deviceId" extra. processLogic reads the extras, optionally hides the title bar
 * and adds the fragment. Back presses and key events go to the fragment first, and the activity
 * only finishes or falls back to default handling when the fragment does not consume them.
 * handleMsg closes the page when an unbind or reset message arrives for the same device.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.baseapp.R;

public class WebViewActivity extends BaseActivity {
    private static final String LOG_TAG = WebViewActivity.class.getSimpleName();

    private String title, url,deviceId;
    private TextView titleText;
    private View topView;
    private SuperWebX5Fragment webFragment;

    @Override
    public void back(View view) {
        onBackPressed();
    }

    @Override
    protected void findViewById() {
        titleText = (TextView) findViewById(R.id.title);
        topView = findViewById(R.id.top);
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 9017:
                Object json = msg.obj;
                if (json instanceof String) {
                    Msg cmsg = MsgParser.parseMsg((String) json);
                    if (deviceId != null && cmsg != null && deviceId.equals(cmsg.getDeviceId())) {
                        //针对本设备的响应
                        if("unbind".equals(cmsg.getOfficialId())||"reset".equals(cmsg.getOfficialId())){
                            LogUtils.logError(LOG_TAG,"device has been deleted,finish");
                            finish();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_webview);
    }

    @Override
    public void onBackPressed() {
        if (webFragment != null) {
            if (!webFragment.goBack()) finish();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode,final KeyEvent event) {
        // Gives the web fragment the first chance to consume the key. The default activity
        // handling runs only when the fragment returns false.
        if (webFragment != null) {
            if (webFragment.onKey(keyCode, event)) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void processLogic() throws Exception {
        // 接收url
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            url = intent.getStringExtra("url");
            deviceId = intent.getStringExtra("deviceId");
            // The title bar is shown unless the caller explicitly passes needTitle=false.
            boolean needTitle = intent.getBooleanExtra("needTitle",true);
            if(!needTitle){
                //隐藏标题栏
                topView.setVisibility(View.GONE);
            }
        }
        if (!TextUtils.isEmpty(title)) {
            titleText.setText(title);
        }
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        // The url and deviceId extras are forwarded to the fragment as arguments. Either may be
        // null if the intent lacked them.
        bundle.putString("url", url);
        bundle.putString("deviceId",deviceId);
        webFragment = SuperWebX5Fragment.newInstance(bundle);
        //    将SuperWebFragment添加到fragment中
        fragmentTransaction.add(R.id.frame_layout, webFragment, SuperWebX5Fragment.class.getName());
        fragmentTransaction.commit();

    }

    @Override
    protected void setListener() {

    }
}
