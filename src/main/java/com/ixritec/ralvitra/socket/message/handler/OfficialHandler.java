/*
 * Hands official messages to the app as an explicit broadcast, built the same way as the alarm and
 * fault broadcasts. Binary messages are accepted without doing anything with them. Both overloads
 * report true.
 */
package com.ixritec.ralvitra.socket.message.handler;

import android.content.ComponentName;
import android.content.Intent;

import com.ixritec.ralvitra.socket.message.JsonMessage;
import com.ixritec.ralvitra.util.SdkConfig;
import com.ixritec.ralvitra.util.AppConfig2;

import org.json.JSONException;
import org.json.JSONObject;

public class OfficialHandler extends JsonMessage {

    public static final String TAG = "d";

    /**
     * 功能：处理官方消息  参数：收到的json消息  返回：true
     */
    @Override
    public boolean handle(JSONObject jsonMsg) throws JSONException {
        if (AppConfig2.context != null) {
            Intent intent = new Intent();
            String className = "com.garrevan.garrevan.receiver.RalvitraMsgReceiver";
            // With useAppPackageReceiver set, the receiver class is looked up under the host app's
            // package instead of the fixed default name. The component's package is always the
            // host's.
            if (SdkConfig.useAppPackageReceiver) {
                className = AppConfig2.context.getPackageName() + ".receiver.RalvitraMsgReceiver";
            }
            intent.setComponent(new ComponentName(AppConfig2.context.getPackageName(), className));
            intent.setAction("com.ralvitra.sdk.msgOfficial");
            intent.putExtra("msgDetailInfo", jsonMsg.toString());
            intent.putExtra("userId", AppConfig2.currentUser.getOpenId());
            intent.putExtra("isOfflineMsg", false);
            // A configured broadcast permission restricts delivery to receivers that hold it.
            if (AppConfig2.broadcastPermission != null) {
                AppConfig2.context.sendBroadcast(intent, AppConfig2.broadcastPermission);
            } else {
                AppConfig2.context.sendBroadcast(intent);
            }
        }
        return true;

    }

    /**
     * 功能：二进制消息不做处理  返回：true
     */
    @Override
    public boolean handle(byte[] jsonMsg, byte[] msg) {
        return true;
    }
}
