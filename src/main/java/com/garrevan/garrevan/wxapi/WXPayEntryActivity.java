/*
 * Receives the WeChat SDK's payment callback, lets the SDK parse the intent, and reports the
 * outcome by broadcasting 1052 on success or 1053 on any nonzero error code. Intents from onCreate
 * and onNewIntent go through handleIntent, which calls onReq or onResp here.
 */
package com.garrevan.garrevan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.AppConfig;

/**
 * 微信支付回调
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    private final String logTag = "WXPayEntryActivity";
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.wxAppId, false);
        try {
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
        setIntent(intent);
        // Reuses wxApi from onCreate; an unhandled intent closes the activity, and unlike onCreate
        // an exception here is not caught.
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
        Log.d(logTag, "errCode = " + baseResp.errCode);
        // Responses of any other type leave the activity open, because finish is called only
        // inside this branch.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (baseResp.errCode != 0) {
                BroadcastHandler.sendMsg(1053);
            } else {
                BroadcastHandler.sendMsg(1052);
            }

            finish();
        }
    }
}
