/*
 * Forwards an alarm JSON message to the app as an explicit broadcast inside the host package. A
 * null message is logged and rejected with false. Any other message returns true, whether or not a
 * broadcast went out.
 */
package com.ixritec.ralvitra.socket.message.handler;

import android.content.ComponentName;
import android.content.Intent;

import com.ixritec.ralvitra.socket.message.JsonMessage;
import com.ixritec.ralvitra.util.SdkConfig;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmHandler extends JsonMessage {

    private static final String TAG = "a";

    private boolean enabled = false;

    public AlarmHandler(boolean enabled) {
        this.enabled = enabled;
    }

    public AlarmHandler() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean handle(JSONObject jsonMsg) throws JSONException {
        if (jsonMsg == null) {
            Logger.error(TAG, "Alarm消息返回的Json数据为空.");
            return false;
        }
        // With no application context stored in AppConfig2, nothing is sent, yet the method still
        // reports success.
        if (AppConfig2.context != null) {
            Intent intent = new Intent();
            String className = "com.garrevan.garrevan.receiver.RalvitraMsgReceiver";
            // The receiver class defaults to a fixed name. With useAppPackageReceiver set, it
            // becomes the host package name plus ".receiver.RalvitraMsgReceiver". Either way the
            // component's package is the host's own.
            if (SdkConfig.useAppPackageReceiver) {
                className = AppConfig2.context.getPackageName()
                        + ".receiver.RalvitraMsgReceiver";
            }
            intent.setComponent(new ComponentName(AppConfig2.context
                    .getPackageName(), className));
            intent.setAction("com.ralvitra.sdk.msgAlarm");
            intent.putExtra("msgDetailInfo", jsonMsg.toString());
            intent.putExtra("userId", AppConfig2.currentUser.getOpenId());
            intent.putExtra("isOfflineMsg", false);
            // When a broadcast permission is configured, only receivers holding that permission
            // get the intent.
            if (AppConfig2.broadcastPermission != null) {
                AppConfig2.context.sendBroadcast(intent, AppConfig2.broadcastPermission);
            } else {
                AppConfig2.context.sendBroadcast(intent);
            }
        }
        return true;

    }
}
