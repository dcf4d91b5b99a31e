/*
 * Builds a discovery broadcast from an optional device id, the creation time in seconds and the
 * shared flags, and parses a device's reply. The parser walks length-prefixed id and model fields
 * and then status bytes, checking bounds before each read. It notifies the listener only for an
 * addable device, reusing the construction timestamp as the result's random value.
 */
package com.garrevan.util;

import android.text.TextUtils;
import android.util.Log;

import com.garrevan.base.util.Base64Util;

public class DeviceSearchRequest {
    private static final String TAG = "f";

    private ConfigListener listener;


    private String pendingSsid;


    private String deviceId;

    private long timestamp;




    public DeviceSearchRequest(ConfigListener listener, String deviceId) {

        this.listener = listener;

        this.deviceId = deviceId;

        // Seconds since the epoch; it is both sent in the broadcast and reported back as the
        // result's random value.
        this.timestamp = System.currentTimeMillis() / 1000;

    }


    public byte[] encodeBroadcast() {

        byte[] data;
        int dataLength;

        // Layout: id length, id bytes, 4-byte timestamp, 2-byte flags
        int index = 0;
        if (!TextUtils.isEmpty(deviceId)) {

            int idLength = deviceId.getBytes().length;
            // One length byte, the id, four timestamp bytes and two flag bytes; for example, a
            // 5-byte id gives 12.
            dataLength = idLength + 1 + 4 + 2;
            data = new byte[dataLength];
            data[index++] = (byte) (idLength & 0xff);
            System.arraycopy(deviceId.getBytes(), 0, data, index, idLength);
            index += idLength;

        } else {

            // With no id, a single zero length byte leaves six bytes for the timestamp and flags.
            data = new byte[7];
            data[index++] = (byte) 0;
        }

        int rand = (int) timestamp;

        Log.i(TAG, "待加密随机数：" + rand);

        // The timestamp is written big-endian, most significant byte first.
        data[index++] = (byte) ((rand >> 24) & 0xff);
        data[index++] = (byte) ((rand >> 16) & 0xff);
        data[index++] = (byte) ((rand >> 8) & 0xff);
        data[index++] = (byte) ((rand) & 0xff);

        // Only the low 16 bits of the flags are sent, also big-endian.
        short flag = (short) ConfigConstants.configFlags;
        data[index++] = (byte) ((flag >> 8) & 0xff);
        data[index++] = (byte) ((flag) & 0xff);

        return ProtocolUtil.buildPacket((byte) 6, data);
    }


    public boolean parseBroadcast(byte[] random, byte[] msg) {

        if (random == null) {
            Log.e(TAG, "广播数据返回异常");
            return false;
        }
        if (random.length < 10) {
            Log.e(TAG, "广播包数据返回异常");
            return false;
        }
        int index = 0;
        String deviceId = null;

        int len = random[index++] & 0xff;
        // A zero id length leaves deviceId null, and any resulting ConfigResult carries that null.
        if (len == 0) {
            Log.i(TAG, "设备尚未授权，需要进行授权.");
        } else {
            if (!hasBytes(random, index, len)) {
                Log.e(TAG, "广播包数据返回异常");
                return false;
            }
            deviceId = new String(random, index, len);
            index += len;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("设备型号：");

        if (!hasBytes(random, index, 1)) {
            Log.e(TAG, "广播包数据返回异常");
            return false;
        }
        len = random[index++] & 0xff;
        // model bytes followed by the three status bytes
        if (!hasBytes(random, index, len + 3)) {
            Log.e(TAG, "广播包数据返回异常");
            return false;
        }
        String model = new String(random, index, len);
        index += len;
        sb.append(model);

        if (deviceId != null) {
            sb.append("  ID：");
            sb.append(deviceId);
        }

        // The description built in sb is logged only on the addable path below.
        if ((random[index++] & 0xff) == 0) {
            sb.append("  数据为JSON");
        } else {
            sb.append("  数据为二进制");
        }

        if ((random[index++] & 0xff) == 1) {
            sb.append("  支持局域网控制");
        } else {
            sb.append("  不支持局域网控制");
        }

        // Only a value of 1 here leads to a result, and it must be followed by a key length byte
        // and that many key bytes.
        if ((random[index++] & 0xff) == 1) {
            sb.append("  配网状态，可被添加");


            if (!hasBytes(random, index, 1)) {
                Log.e(TAG, "广播包数据返回异常");
                return false;
            }
            int keyLength = random[index++] & 0xff;
            if (!hasBytes(random, index, keyLength)) {
                Log.e(TAG, "广播包数据返回异常");
                return false;
            }
            final byte[] key = new byte[keyLength];
            System.arraycopy(random, index, key, 0, key.length);
            String k;
            try {
                // The raw key is Base64-encoded for the result, and an encoding failure makes the
                // whole parse fail.
                k = Base64Util.encodeBase64(key);
            } catch (Exception e) {
                return false;
            }
            ConfigResult result = new ConfigResult(deviceId, k, String.valueOf(timestamp), model);
            listener.onDeviceAdded(result);

            Log.i(TAG, sb.toString());
            return true;
        } else {
            sb.append("  工作状态，不能被添加");
        }


        // A device reporting any other status returns here without notifying the listener.
        return false;
    }

    public void setPendingSsid(String pendingSsid) {
        this.pendingSsid = pendingSsid;
    }

    private static boolean hasBytes(byte[] buffer, int index, int count) {
        // Written as a subtraction so that index + count cannot overflow; with length 10, index 8
        // and count 3, the check fails because 2 < 3.
        return index >= 0 && count >= 0 && buffer.length - index >= count;
    }


}
