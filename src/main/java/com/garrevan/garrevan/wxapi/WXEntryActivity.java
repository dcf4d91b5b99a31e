/*
 * Receives the WeChat SDK's callback for login authorization, lets the SDK parse it, and turns the
 * result into either a login request carrying the returned code or a broadcast carrying a
 * localized message. Both onCreate and onNewIntent pass the current intent to handleIntent, which
 * calls back onReq or onResp on this activity. The activity finishes after each callback, or when
 * the SDK does not handle the intent. On Android 8.0 it first clears any fixed screen orientation
 * if its window theme is translucent or floating.
 */
package com.garrevan.garrevan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.view.BaseActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 授权回调
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    /**
     * Created in onCreate with the configured app id and reused by onNewIntent, so onNewIntent
     * depends on onCreate having run first.
     */
    private IWXAPI wxApi;

    // 通过反射清除 Activity 的固定屏幕方向
    private boolean getSavedLanguage() {
        boolean hasSavedLanguage = false;
        try {
            // Reads the activity's private ActivityInfo by reflection; the result is true only
            // when that field is found and non-null, and any reflection failure is logged and
            // returns false.
            Field declaredField = Activity.class.getDeclaredField("mActivityInfo");
            declaredField.setAccessible(true);
            ActivityInfo activityInfo = (ActivityInfo) declaredField.get(this);
            if (activityInfo != null) {
                activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                declaredField.setAccessible(false);
                hasSavedLanguage = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasSavedLanguage;
    }

    private boolean isTranslucent() {
        boolean isTranslucentOrFloating = false;
        try {
            // Resolves the platform's internal Window styleable array against this activity's
            // theme and passes it to ActivityInfo's hidden isTranslucentOrFloating check; if any
            // hidden member cannot be reached, the exception is logged and the result stays false.
            Class<?> styleableClass = Class.forName("com.android.internal.R$styleable");
            Field windowStyleable = styleableClass.getField("Window");
            int[] array = (int[]) windowStyleable.get(null);
            TypedArray typedArray = obtainStyledAttributes(array);
            Method method = ActivityInfo.class.getMethod("isTranslucentOrFloating", new Class[]{TypedArray.class});
            method.setAccessible(true);
            isTranslucentOrFloating = ((Boolean) method.invoke(null, new Object[]{typedArray})).booleanValue();
            method.setAccessible(false);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android 8.0 rejects a fixed orientation on a translucent or floating activity, so the
        // orientation is cleared before super.onCreate; the check runs only on that exact API
        // level.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucent()) {
            getSavedLanguage();
        }

        super.onCreate(savedInstanceState);

        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.wxAppId, false);
        try {
            // handleIntent returns false for an intent the SDK does not recognize, which closes
            // the activity; if it throws, the exception is only logged and the activity stays
            // open.
            if (!wxApi.handleIntent(getIntent(), this)) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest callback when the running activity is reused.
        setIntent(intent);
        if (!wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        baseReq.getType();

        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        //错误码
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Only an authorization response carries a code, which goes with the app id to
                // wxLogin; a successful response of any other type sends nothing.
                if (baseResp instanceof SendAuth.Resp) {
                    SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                    String code = resp.code;
                    AccountDeviceRequests.wxLogin(code, AppConfig.wxAppId);
                }
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                BroadcastHandler.sendMsg(1043, getString(R.string.tip_login_auth_cancel));
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                BroadcastHandler.sendMsg(1044, getString(R.string.tip_login_auth_denied));
                break;
            // Any error code besides OK, cancel or denied broadcasts the generic authorization
            // error under id 1042.
            default:
                BroadcastHandler.sendMsg(1042, getString(R.string.tip_login_auth_error));
                break;
        }

        // Runs after every branch, so no response leaves this activity open.
        finish();
    }
}
