/*
 * Static helpers for Bluetooth LE scan records: hex formatting, big-endian int and byte
 * conversions, bit extraction and a digit check, plus two record parsers. parseDeviceName walks
 * length-type-data structures for type 0x09 and returns its UTF-8 text. parseBroadcastInfo finds
 * the device's MAC in the record, first at the data of the first 0xFF-type structure, then
 * anywhere in its hex text, forward or byte-reversed. It stores the six bytes twelve past that MAC
 * as the DeviceTag name, plus an enable flag. Both MAC searches compare against bytesToHex output
 * with its spaces removed.
 */
package com.ralvitra.bleconfig;

import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BleUtils {

    private static final String TAG = "O000O0o0";

    //字节转换为16进制字符串
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";
        StringBuilder ret = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes to two digits, so -1 gives "ff" rather than
            // "ffffffff".
            String hex = Integer.toHexString(b & 0xFF);
            if (hex.length() == 1)
                ret.append(" 0").append(hex);
            else
                ret.append(" ").append(hex);
        }
        // Every byte gets a leading space, so {0x0A, 0xFF} gives " 0A FF"; callers strip the
        // spaces before comparing.
        return ret.toString().toUpperCase();
    }

    //大端字节数组转int
    public static int bytesToInt(byte[] src) {
        int value = 0;
        // The first byte is most significant, e.g. {0x01, 0x02} gives 258; with more than four
        // bytes the earliest ones shift out of the int.
        for (int i = 0; i < src.length; i++)
            value = value + ((src[i] & 0xFF) << ((src.length - 1 - i) * 8));
        return value;
    }

    //解析设备名字
    public static String parseDeviceName(byte[] scanRecord) {
        if (scanRecord == null) return null;
        try {
            ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
            while (buffer.remaining() > 2) { //判断缓冲区剩余字节数是否大于2
                // The length byte counts the type byte plus the data; get() is signed, so a length
                // over 127 turns negative and the later position step throws, which the catch
                // turns into null.
                int length = buffer.get();
                if (length == 0) return null;
                //非0，读取type
                byte type = buffer.get();
                // Drop the type byte so dataLength covers only the data.
                length -= 1;
                byte dataLength = (byte) length;
                if (type == 0x09 && dataLength > 0) {
                    byte[] nameBytes = new byte[dataLength];
                    // If the data runs past the record end this throws, and the method returns
                    // null.
                    buffer.get(nameBytes, 0, dataLength);
                    String name = new String(nameBytes, StandardCharsets.UTF_8).trim();
                    return name;
                }
                //数组跳过length(不用管type了，就不加1读取)
                buffer.position(buffer.position() + dataLength);
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, "parseDeviceName error : " + e.getMessage());
        }
        return null;
    }


    private static String reverseMac(String macStr) {
        if (TextUtils.isEmpty(macStr)) return null;
        StringBuilder sb = new StringBuilder();
        // Walks two hex digits at a time from the end, reversing byte order while keeping each
        // pair, e.g. "A1B2C3" gives "C3B2A1".
        for (int i = macStr.length() - 1; i >= 0; i = i - 2) {
            sb.append(macStr.charAt(i - 1)).append(macStr.charAt(i));
        }
        return sb.toString();
    }

    public static byte[] intToBytes(int n) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Big-endian, e.g. 258 gives {0, 0, 1, 2}.
            b[i] = (byte) (n >> (24 - i * 8) & 0xff);
        }
        return b;
    }

    public static byte[] intToBytesOfLength(int n, int len) {
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            // Keeps the low len bytes, most significant first, e.g. (258, 2) gives {1, 2}.
            b[i] = (byte) (n >> (8 * (len - i - 1)) & 0xff);
        }
        return b;
    }


    public static boolean isNumeric(String str){
        // The star also matches the empty string, so "" counts as numeric.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if( !isNum.matches() ){
            return false;
        }
        return true;
    }

    public static DeviceTag parseBroadcastInfo(byte[] scanRecord, String macAddress) {
        BleLogger.debug(TAG, "getBroadcastInfo scanRecord : " + bytesToHex(scanRecord));
        DeviceTag broadcastInfo = new DeviceTag();
        if (scanRecord != null && macAddress != null && scanRecord.length > 0) {
            String deviceMac = macAddress.replace(":", "").replace(" ", "");
            String reverseMac = reverseMac(deviceMac);

            BleLogger.debug(TAG, "getBroadcastInfo deviceMac reverse : " + deviceMac + "," + reverseMac);

            int manufactureIndex;
            // Hops length + 1 bytes per structure; on finding type 0xFF it moves past length and
            // type to the data start, otherwise it ends at or past the array end.
            for (manufactureIndex = 0; manufactureIndex < scanRecord.length; manufactureIndex += (scanRecord[manufactureIndex] & 0xFF) + 1) {
                if (manufactureIndex + 1 < scanRecord.length && (scanRecord[manufactureIndex + 1] & 0xFF) == 0xFF) {
                    manufactureIndex += 2;
                    break;
                }
            }

            // The layout needs 18 data bytes: MAC at offsets 0 to 5, master MAC at 12 to 17; e.g.
            // a record starting 0x1A 0xFF gives index 2 and needs at least 20 bytes.
            if (manufactureIndex > 0 && manufactureIndex + 18 <= scanRecord.length) {

                byte[] manufacture = new byte[6];
                System.arraycopy(scanRecord, manufactureIndex, manufacture, 0, 6);
                String macstr = BleUtils.bytesToHex(manufacture).replaceAll(" ", "");

                //倒序 和 正序的 都来比较
                if (macstr.equalsIgnoreCase(reverseMac) || macstr.equalsIgnoreCase(deviceMac)) {
                    byte[] masterMac = new byte[6];
                    System.arraycopy(scanRecord, manufactureIndex + 12, masterMac, 0, 6);
                    String macstrMaster = BleUtils.bytesToHex(masterMac).replaceAll(" ", "");
                    broadcastInfo.setName(macstrMaster);
                    if (manufactureIndex + 18 < scanRecord.length) {
                        // The flag at offset 18 is read only when that byte exists; otherwise
                        // DeviceTag keeps its own default.
                        broadcastInfo.setEnabled(scanRecord[manufactureIndex + 18] == (byte) 1);
                    }
                    BleLogger.debug(TAG, "getBroadcastInfo 1 can control: " + macstrMaster + "," + broadcastInfo.isEnabled());
                }
            }

            if (broadcastInfo.getName() == null) {
                // Fallback: search the whole record's hex text for the MAC, byte-reversed first.
                String scanRecordStr = BleUtils.bytesToHex(scanRecord).replaceAll(" ", "");
                int indexReverse = -1;
                if (reverseMac != null && scanRecordStr.toUpperCase().contains(reverseMac.toUpperCase())) {
                    indexReverse = scanRecordStr.indexOf(reverseMac.toUpperCase());
                } else if (scanRecordStr.toUpperCase().contains(deviceMac.toUpperCase())) {
                    indexReverse = scanRecordStr.indexOf(deviceMac.toUpperCase());
                }

                // An even digit index keeps the match on a byte boundary; halving converts it to a
                // byte offset, e.g. digit 14 is byte 7 and the master MAC is bytes 19 to 24.
                if (indexReverse != -1 && indexReverse % 2 == 0 && indexReverse / 2 + 18 <= scanRecord.length) {
                    byte[] masterMac = new byte[6];
                    System.arraycopy(scanRecord, indexReverse / 2 + 12, masterMac, 0, 6);
                    String macstrMaster = BleUtils.bytesToHex(masterMac).replaceAll(" ", "");
                    broadcastInfo.setName(macstrMaster);
                    if (manufactureIndex + 18 < scanRecord.length) {
                        broadcastInfo.setEnabled(scanRecord[manufactureIndex + 18] == (byte) 1);
                    }

                    BleLogger.debug(TAG, "getBroadcastInfo 2 can control: " + macstrMaster + "," + broadcastInfo.isEnabled());
                }
            }
        }

        if (broadcastInfo.getName() == null) {
            BleLogger.debug(TAG, "getBroadcastInfo 数据错误");

        }

        // A DeviceTag is returned even on failure; a null name marks that no MAC matched.
        return broadcastInfo;
    }

    public static int extractBits(byte b, int start, int count) {
        // Shifts right by start and keeps count low bits, e.g. (0b10110100, 2, 3) gives 0b101 = 5;
        // the mask also drops sign-extended bits.
        return (b >> start) & (0xFF >> (8 - count));
    }
}
