/*
 * Receives a broadcast intent and writes its "data" string extra to the debug log under the
 * "wxpay" tag.
 */
package com.garrevan.garrevan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WXPayBroadCast extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        // getStringExtra returns null when the intent carries no "data" extra.
        String data = intent.getStringExtra("data");
        Log.d("wxpay",data);
    }
}
