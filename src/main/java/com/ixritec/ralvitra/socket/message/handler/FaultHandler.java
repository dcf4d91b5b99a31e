/*
 * Forwards fault JSON messages to the app as an explicit broadcast after checking the sender's
 * connection, which is looked up by the message's "from" field. If that connection is
 * authenticated and the inherited isWan flag is set, the message is dropped. If instead the
 * connection itself is a WAN one, the comma-separated "fids" text is replaced by a JSON array.
 * Unknown or unauthenticated senders are broadcast unchanged.
 */
package com.ixritec.ralvitra.socket.message.handler;

import android.content.ComponentName;
import android.content.Intent;

import com.ixritec.ralvitra.bean.Connection;
import com.ixritec.ralvitra.connection.ConnectionManager;
import com.ixritec.ralvitra.socket.message.JsonMessage;
import com.ixritec.ralvitra.util.SdkConfig;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 故障消息
 */
public class FaultHandler extends JsonMessage {

    public static final String TAG = "b";

    @Override
    public boolean handle(JSONObject jsonMsg) throws JSONException {
        if (jsonMsg == null) {
            Logger.error(TAG, "Fault消息返回的Json数据为空.");
            return false;
        }
        String from = jsonMsg.optString("from");
        Connection conn = ConnectionManager.getInstance().getConnection(from);
        if (null != conn && conn.isAuthenticated()) {
            // Returning true here skips the broadcast entirely while still reporting the message
            // as handled.
            if (isWan) {
                Logger.info(TAG, "消息来自服务器，但是当前设备在局域网上线，忽略该消息！");
                return true;
            } else if (conn.isWan()) {
                Logger.info(TAG, "消息来自设备，处理该消息！");
                // 把逗号分隔的fids字符串转为JSON数组
                String fids = jsonMsg.optString("fids");
                if (fids != null) {
                    // Wrapping the split items in brackets turns "3,7,12" into the array [3,7,12].
                    // An absent or empty "fids" splits into one empty item and gives "[]", an
                    // empty array. Text that is not valid JSON once wrapped makes the JSONArray
                    // constructor throw JSONException, which handle passes to its caller.
                    String[] faults = fids.split(",");
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (int i = 0; i < faults.length; i++) {
                        sb.append(faults[i]);
                        if (i < faults.length - 1) {
                            sb.append(",");
                        }
                    }
                    sb.append("]");
                    jsonMsg.put("fids", new JSONArray(sb.toString()));
                }
            }
        }
        // Without a stored context nothing is sent, but true is still returned.
        if (AppConfig2.context != null) {
            Intent intent = new Intent();
            String className = "com.garrevan.garrevan.receiver.RalvitraMsgReceiver";
            if (SdkConfig.useAppPackageReceiver) {
                className = AppConfig2.context.getPackageName()
                        + ".receiver.RalvitraMsgReceiver";
            }
            intent.setComponent(new ComponentName(AppConfig2.context
                    .getPackageName(), className));
            intent.setAction("com.ralvitra.sdk.msgFault");
            intent.putExtra("msgDetailInfo", jsonMsg.toString());
            intent.putExtra("userId", AppConfig2.currentUser.getOpenId());
            intent.putExtra("isOfflineMsg", false);
            if (AppConfig2.broadcastPermission != null) {
                AppConfig2.context.sendBroadcast(intent, AppConfig2.broadcastPermission);
            } else {
                AppConfig2.context.sendBroadcast(intent);
            }
        }
        return true;

    }
}
