/*
 * Watches incoming SMS with a receiver registered at runtime and passes message bodies that look
 * like verification codes to a StringCallback. startListening registers at most once, and
 * stopListening unregisters and clears the state, so the two can be called in turn. setListener
 * must be called before a matching message arrives, because onSmsReceived calls the listener
 * without a null check. A message that arrives in several parts is joined into one body before it
 * is tested.
 */
package com.garrevan.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.garrevan.base.util.LogUtils;

import java.util.regex.Pattern;

public class SmsMonitor {
    private static final String TAG = "SmsMonitor";
    private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    public long lastSmsTime;
    public long lastRegisterTime;
    /**
     * Together with smsReceiver, this tracks registration so unregisterReceiver is only called on
     * a registered receiver; Android throws IllegalArgumentException otherwise.
     */
    boolean isRegistered = false;
    public Context context;
    StringCallback listener;
    public HFSmsReceiver smsReceiver;

    public SmsMonitor(Context context) {
        this.context = context;
    }

    public void release() {
    }

    public void stopListening() {
        LogUtils.logError(TAG, "Unregister listener ");
        if (smsReceiver != null && isRegistered) {
            context.unregisterReceiver(smsReceiver);
        }
        smsReceiver = null;
        isRegistered = false;
    }

    public void setListener(StringCallback callback) {
        listener = callback;
    }

    public void startListening() {
        // Calling this again while already registered does nothing.
        if (smsReceiver == null && !isRegistered) {
            IntentFilter filter = new IntentFilter(SMS_RECEIVED_ACTION);
            // The maximum priority places this receiver ahead of other ordered-broadcast receivers
            // for the same action.
            filter.setPriority(Integer.MAX_VALUE);
            filter.addCategory("android.intent.category.DEFAULT");
            smsReceiver = new HFSmsReceiver();
            LogUtils.logDebug(TAG, "start sms receiver ");
            context.registerReceiver(smsReceiver, filter);
            isRegistered = true;
        }
    }

    public class HFSmsReceiver extends BroadcastReceiver {

        public void abortSmsBroadcast() {
            // This only works while onReceive is handling an ordered broadcast. It stops
            // lower-priority receivers from getting the SMS.
            this.abortBroadcast();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.logError(TAG, "receive broadcast action=" + intent.getAction());
            if (SMS_RECEIVED_ACTION.equalsIgnoreCase(intent.getAction())) {
                onSmsReceived(intent);
            }
        }
    }

    private void onSmsReceived(Intent msg) {
        StringBuilder bodyBuilder = new StringBuilder();
        StringBuilder addressBuilder = new StringBuilder();
        Bundle bundle = msg.getExtras();
        if (null != bundle) {
            // The pdus extra holds one byte array for each part of the message.
            Object[] smsObj = (Object[]) bundle.get("pdus");
            SmsMessage[] messages = new SmsMessage[smsObj.length];
            for (int i = 0; i < smsObj.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) smsObj[i]);
            }

            for (SmsMessage currentMessage : messages) {
                // Parts are joined in the order received. The sender address is also appended once
                // for each part.
                bodyBuilder.append(currentMessage.getDisplayMessageBody());
                addressBuilder.append(currentMessage.getDisplayOriginatingAddress());
            }

            String body = bodyBuilder.toString();
            String address = addressBuilder.toString();
            address = normalizePhone(address);
            LogUtils.logError(TAG, "Sms message:" + address + "-" + body);
            // Only messages carrying a 【...】 signature and a verification code are passed on
            if (Pattern.compile(".*(【.+】){1}.*").matcher(body).matches()) {
                if (body.indexOf("验证码") >= 0) {
                    listener.onResult(body);
                }
            }
        }
    }

    /**
     * Returns the text between open and close. For example, "a[12]b" with "[" and "]" gives "12".
     * A null open means from the start and a null close means to the end. If a marker is not
     * found, str is returned unchanged.
     */
    public String substringBetween(String str, String open, String close) {
        if (str == null) {
            return null;
        } else {
            if (open != null && close == null) {
                int start = str.indexOf(open);
                if (start >= 0) {
                    return str.substring(start + open.length());
                }
            }
            if (open == null && close != null) {
                int end = str.indexOf(close);
                if (end >= 0) {
                    return str.substring(0, end);
                }
            }
            if (open != null && close != null) {
                int start = str.indexOf(open);
                if (start >= 0) {
                    int end = str.indexOf(close, start + open.length());
                    if (end >= 0) {
                        return str.substring(start + open.length(), end);
                    }
                }
            }
            return str;
        }
    }

    /**
     * With startWith set, each pattern is tested as a prefix of info; otherwise as any substring.
     * It returns true at the first match. For example, {"106"} matches "10690" in either mode. A
     * null info, or a null or empty array, gives false.
     */
    public boolean matchesAny(String[] patterns, String info, boolean startWith) {
        if (info != null && patterns != null && patterns.length != 0) {
            String[] candidates = patterns;
            int count = patterns.length;

            for (int index = 0; index < count; ++index) {
                String pattern = candidates[index];
                if (startWith && info.startsWith(pattern) || !startWith && info.indexOf(pattern) != -1) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    private String normalizePhone(String phone) {
        if (phone == null) {
            return phone;
        } else {
            // Strips the China country prefix by cutting after the first "86". For example,
            // "+8613800000000" and "008613800000000" both become "13800000000".
            return phone.startsWith("+86") || phone.startsWith("0086") || phone.startsWith("086") || phone.startsWith("86") ? phone.substring(phone.indexOf("86") + 2) : phone;
        }
    }

}
