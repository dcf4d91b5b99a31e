/*
 * Implements the provisioning side of a Bluetooth LE configuration protocol. It builds frames of
 * the form head byte 0x80, command, payload length and payload, and splits any frame longer than
 * the MTU into numbered chunks. It also reassembles multi-frame replies from the device. A
 * device's connect confirm starts the handshake. Each ACK then advances the sequence: connect
 * data, SSID, password, optionally model and PIN, and finally a repeating search until the search
 * response delivers the device ID, model and key to the listener. The shared field state holds the
 * command of the last packet sent, and ACK handling depends on it.
 */
package com.ralvitra.bleconfig;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Fields carry the handshake from one received frame to the next (state, gotSsid, the two
 * reassembly buffers, searchPacket), so the public methods only work when driven in protocol
 * order.
 */
public class DeviceConfigManager {
    private static final String TAG = "O00000Oo";

    /**
     * Short 16-bit UUID strings that the public getters expand with toFullUuid.
     */
    private final String uuidA00A = "A00A";
    private final String uuidB002 = "B002";
    private final String uuidB003 = "B003";
    private final String uuidB006 = "B006";

    //未开始
    private final int STATE_NONE = -1;
    /**
     * Command codes also serve as state values. state is set to the code of the packet just sent,
     * so an incoming ACK is interpreted against it.
     */
    private final int CMD_ACK = 0;
    private final int CMD_CONNECT_DATA = 2;

    /**
     * Most call sites check for null before use, but the ACK branch of onReceiveData calls
     * getConfigType on it directly.
     */
    private DeviceConnection listener;
    private ScheduledThreadPoolExecutor searchExecutor;

    /**
     * Copied into searchPacket's mac by sendDeviceSearch when non-null; cleared when the connect
     * confirm reports a config type other than 1 or 2.
     */
    private String deviceModel;
    private String ssid;
    private String password;
    /**
     * All three values come from the connect confirm payload: configType from byte 3, encryptType
     * from byte 4, and ackFlag from the last payload byte.
     */
    private byte configType;
    private byte encryptType;
    private byte ackFlag;

    /**
     * Model text read from the connect confirm. It is passed to queryDeviceModelInfo and becomes
     * "" when absent or made only of '0' characters.
     */
    private String thirdPartyModel;
    /**
     * Reassembly for search responses and AID value replies: pendingPacket is sized from the
     * header, pendingIndex is the last accepted chunk number, and pendingPos is the next write
     * offset.
     */
    private byte[] pendingPacket;
    private int pendingIndex;
    private int pendingPos;
    /**
     * Same reassembly scheme as pendingPacket, but used only for a connect confirm that arrives in
     * several frames while state is CMD_CONNECT_CONFIRM.
     */
    private byte[] aidBuffer;
    private int expectedSeq;
    private int aidPos;

    public DeviceConfigManager(DeviceConnection listener) {
        this.listener = listener;
    }

    /**
     * Expects the whole reply: byte 2 is the payload length and the frame must hold at least that
     * plus 3 header bytes. A shorter frame is logged and dropped.
     */
    private void parseDeviceInfo(byte[] data) {
        int payloadLen = data[2] & 0xFF;
        if (data.length < payloadLen + 3) {
            BleLog.debug(TAG, "包长度错误");
            return;
        }

        // A valid reply ends the periodic search started by sendDeviceSearch.
        if (searchExecutor != null && !searchExecutor.isShutdown()) {
            searchExecutor.shutdownNow();
            searchExecutor = null;
        }

        // Payload layout from byte 3: ID length and ID bytes, model length and model bytes, three
        // bytes that are skipped, then key length and key bytes. Lengths are read as signed bytes.
        int offset = 3;
        //设备id长度
        int len = data[offset++];
        byte[] deviceIdBuff = new byte[len];
        System.arraycopy(data, offset, deviceIdBuff, 0, len);
        String deviceId = new String(deviceIdBuff);

        //设备型号长度
        offset += len;
        len = data[offset++];
        byte[] deviceModelBuff = new byte[len];
        System.arraycopy(data, offset, deviceModelBuff, 0, len);
        String deviceModel = new String(deviceModelBuff);

        //秘钥长度
        offset += len + 3;
        len = data[offset++];
        byte[] controlKeyBuff = new byte[len];
        System.arraycopy(data, offset, controlKeyBuff, 0, len);
        // Key bytes become a hex string with the spaces from bytesToHex removed.
        String controlKey = BleUtils.bytesToHex(controlKeyBuff).replaceAll(" ", "");

        DeviceSearchRspInfo deviceInfo = new DeviceSearchRspInfo();
        deviceInfo.setDeviceId(deviceId);
        deviceInfo.setDeviceModel(deviceModel);
        deviceInfo.setKey(controlKey);
        // The timestamp reported is the one placed in searchPacket when the search started, not a
        // value read from the reply.
        deviceInfo.setTimestamp(searchPacket.getState());

        // Clears reassembly so that onReceiveData stops routing frames to onChunkReceived.
        pendingPacket = null;
        pendingIndex = 0;
        pendingPos = 0;

        BleLog.debug(TAG, "接收到的设备信息 ： " + deviceInfo.toString());
        if (listener != null) {
            listener.onDeviceInfoReceived(deviceInfo);
            // After the info is delivered, the listener is asked to disconnect. This is the end of
            // a successful provisioning run.
            listener.disconnectAndRemove();
        }
    }

    /**
     * Packets up to the MTU go out in one write. Larger ones are split by splitPackets and handed
     * over as a list. A null packet, which createData returns on error, is silently skipped.
     */
    final void sendData(byte[] src) {
        if (listener != null && src != null) {
            int MTU = listener.getMtu();
            if (src.length <= MTU) {
                listener.writeData2(src);
            } else {
                listener.writeDataList(splitPackets(src, MTU));
            }
        }
    }

    private final int SEARCH_RSP_OFFSET = 19;

    public String getUuidA00A() {
        return toFullUuid(uuidA00A);
    }

    /**
     * Enters the search phase: flags are cleared and the current Unix time in seconds is stored as
     * the search timestamp. Any running executor is replaced by a new single-thread one running
     * DelayedConfigTask 100 ms from now and then every 1000 ms.
     */
    private void sendDeviceSearch() {
        BleLog.debug(TAG, "sendDeviceSearch : ");
        state = CMD_SEARCH_DATA;
        searchPacket.setFlags((short) 0);
        searchPacket.setState((int) (System.currentTimeMillis() / 1000));
        if (deviceModel != null) {
            searchPacket.setMac(deviceModel);
        }
        // Shutting the old executor down first keeps only one repeating task alive when a search
        // is restarted.
        if (searchExecutor != null && !searchExecutor.isShutdown()) {
            searchExecutor.shutdownNow();
            searchExecutor = null;
        }
        if (searchExecutor == null || searchExecutor.isShutdown()) {
            searchExecutor = new ScheduledThreadPoolExecutor(1);
            searchExecutor.scheduleAtFixedRate(new DelayedConfigTask(this), 100, 1000, TimeUnit.MILLISECONDS);
        }
    }

    public String getUuidB002() {
        return toFullUuid(uuidB002);
    }

    private final int ACK_PAYLOAD_OFFSET = 17;

    public String getUuidB006() {
        return toFullUuid(uuidB006);
    }

    /**
     * Accepts a frame only if its first byte is exactly the next sequence number and its remaining
     * bytes fit in aidBuffer. The first byte is dropped and the rest appended. Repeated or
     * out-of-order frames are ignored without error.
     */
    private void appendFrame(byte[] data) {
        if (aidBuffer != null) {
            if (data != null && data.length > 1) {
                int seq = data[0];
                if (seq == expectedSeq + 1) {
                    if (aidBuffer.length >= data.length + aidPos - 1) {
                        expectedSeq = seq;
                        System.arraycopy(data, 1, aidBuffer, aidPos, data.length - 1);
                        aidPos += data.length - 1;
                    }
                }
            }
            // Once the buffer is full, the assembled frame is handled as a single-frame connect
            // confirm, which also resets aidBuffer.
            if (aidPos >= aidBuffer.length) {
                onConnectConfirm(aidBuffer);
            }
        }
    }


    /**
     * The first chunk is the first mtu bytes of the packet unchanged, header included. Each later
     * chunk is a sequence byte followed by up to mtu-1 data bytes. Example with mtu 20 and 50
     * bytes: chunks cover 0..19, then index 1 with bytes 20..38, then index 2 with bytes 39..49.
     */
    private List<byte[]> splitPackets(byte[] src, int mtu) {
        int subIndex = 1;
        List<byte[]> dst = new ArrayList<>();
        byte[] buffer = new byte[mtu];
        System.arraycopy(src, 0, buffer, 0, mtu);
        dst.add(buffer);
        int pos = mtu;
        while (pos < src.length) {
            // The index is (pos-1)/(mtu-1): pos 20 gives 19/19=1 and pos 39 gives 38/19=2,
            // numbering chunks 1, 2, 3 and so on. buildChunk returns null for indexes above 31,
            // and that null is added to the list.
            dst.add(buildChunk(src, pos, (pos - subIndex) / (mtu - 1), mtu - 1));
            pos += mtu - 1;
        }
        return dst;
    }

    public String getUuidB003() {
        return toFullUuid(uuidB003);
    }

    /**
     * Encodes one AID entry as a 4-byte header and a value. Byte 0 holds a 3-bit kind in bits 5..7
     * plus the high 5 bits of the length. Byte 1 holds the low 8 length bits. Bytes 2..3 hold the
     * AID. Any other value type gets length 0 and a bare header.
     */
    private byte[] createAidData(int aid, Object value) {
        byte lenLsb = 0;
        byte lenMsb = 0;
        byte[] aidBytes = BleUtils.intToBytesOfLength(aid, 2);
        int valueLength = 0;
        byte[] valueBytes = null;

        // Integers use kind 0 and a fixed 4-byte value.
        if (value instanceof Integer) {
            valueBytes = BleUtils.intToBytes((int) value);
            valueLength = 4;
            lenLsb = 4;
        } else if (value instanceof String) {
            try {
                valueBytes = ((String) value).getBytes("utf-8");
            } catch (Exception e) {
                valueBytes = ((String) value).getBytes();
            }
            valueLength = valueBytes.length;

            // Strings use kind 1 (0x20). Example: 300 UTF-8 bytes gives 300/256=1, so byte 0 is
            // 0x21 and byte 1 is 300%256=44. Lengths above 8191 need more than 5 high bits and
            // only produce a log entry.
            if (valueLength <= 255) {
                lenLsb = (byte) (valueLength);
                lenMsb = (byte) (1 << 5);
            } else {
                lenMsb = (byte) (valueLength / 256);
                if (lenMsb > 31) {
                    BleLog.error(TAG, "lenMsb 超出");
                }
                lenLsb = (byte) (valueLength % 256);
                lenMsb = (byte) (lenMsb | 1 << 5);
            }
        }

        byte[] aidData = new byte[valueLength + 4];
        aidData[0] = lenMsb;
        aidData[1] = lenLsb;
        System.arraycopy(aidBytes, 0, aidData, 2, 2);

        if (valueLength > 0) {
            System.arraycopy(valueBytes, 0, aidData, 4, valueLength);
        }

        BleLog.debug(TAG, "createAidData : " + BleUtils.bytesToHex(aidData));
        return aidData;
    }

    /**
     * Set to true when the connect confirm carries config type 1 or 2. It then selects the
     * model-lookup branch after connect data and the extra model packet after the password.
     */
    private boolean gotSsid = false;

    /**
     * Parses the connect confirm and answers it with CMD_CONNECT_DATA. Payloads under 2 bytes skip
     * parsing but still send the reply.
     */
    private void onConnectConfirm(byte[] data) {
        //回复连接确认
        BleLog.debug(TAG, "接收到 连接确认包，发送连接确认回复");
        byte payloadLength = data[2];
        if (payloadLength >= 2) {
            configType = data[3];
            encryptType = data[4];
            StringBuilder sb = new StringBuilder();

            boolean hasModel = false;

            // Type 2 layout: bytes 3 and 4 are the types, then payloadLength-3 model bytes, then
            // ackFlag. Example: payload 10 gives model bytes 5..11 and ackFlag at byte 12. A model
            // of only zero bytes is treated as absent.
            if (CONFIG_TYPE_HUM == configType) {
                //hum
                if (payloadLength >= 3) {
                    int modelLength = payloadLength - 3;
                    for (int i = 0; i < modelLength; i++) {
                        if (data[i + 5] != 0) {
                            hasModel = true;
                            break;
                        }
                    }
                    if (hasModel) {
                        for (int i = 0; i < modelLength; i++) {
                            sb.append((char) data[i + 5]);
                        }
                    }
                    ackFlag = data[payloadLength + 3 - 1];
                }
            } else {
                // Other types carry a fixed 5-byte model at bytes 5..9 when the payload is at
                // least 7. The ack flag is the last payload byte when the payload is at least 8
                // and that byte is inside the frame.
                if (payloadLength >= 7) {
                    for (int i = 0; i < 5; i++) {
                        if (data[i + 5] != 0) {
                            hasModel = true;
                            break;
                        }
                    }

                    if (hasModel) {
                        for (int i = 5; i < 10; i++) {
                            sb.append((char) data[i]);
                        }
                    }
                }
                if (payloadLength >= 8) {
                    int index = payloadLength + 3 - 1;
                    if (index < data.length) {
                        ackFlag = data[index];
                    }
                }
            }

            BleLog.debug(TAG, "配置类型，加密类型，第三方型号, mGotSsid：" + configType + "," + encryptType + "," + sb.toString() + "," + ackFlag);
            // Both branches set gotSsid. They differ only in whether the model text is kept.
            if (CONFIG_TYPE_HUM == configType || CONFIG_TYPE_NORMAL == configType) {
                if (!hasModel || isAllZero(sb.toString())) {
                    gotSsid = true;
                    thirdPartyModel = "";
                } else {
                    gotSsid = true;
                    thirdPartyModel = sb.toString();
                }
            } else {
                deviceModel = null;
            }
        }

        // Moves to CMD_CONNECT_DATA before sending, so the device's ACK is matched to this reply.
        state = CMD_CONNECT_DATA;
        byte[] connectConfirmReply = createData(CMD_CONNECT_DATA);
        sendData(connectConfirmReply);
        // Resetting here ends any multi-frame connect confirm. Later frames then go through normal
        // command dispatch.
        aidBuffer = null;
        expectedSeq = 0;
        aidPos = 0;
    }

    private final int CMD_RESERVED = 6;
    /**
     * Compares against the character '0', not the zero byte. "000" and the empty string both
     * return true, and "0A0" returns false.
     */
    private boolean isAllZero(String str) {
        for (int i = 0, length = str.length(); i < length; i++) {
            if (str.charAt(i) != '0') {
                return false;
            }
        }
        return true;
    }

    private final int CMD_CONNECT_CONFIRM = 1;

    /**
     * If the JSON cannot be encoded, the null payload makes both createControlData and sendData do
     * nothing, but state has already been set to CMD_CONTROL.
     */
    public void sendDeviceControl(String controlData) {
        if (listener != null) {
            state = CMD_CONTROL;
            sendData(createControlData(CMD_CONTROL, createDeviceControlData(controlData)));
        }
    }

    /**
     * Each JSON key must be a decimal AID. Values for which isNumeric holds become 4-byte integer
     * entries, and all others become UTF-8 string entries. Entries are concatenated in the
     * iteration order of the keys.
     */
    private byte[] createDeviceControlData(String controlJson) {
        try {
            JSONObject aidJson = new JSONObject(controlJson);
            Iterator iterator = aidJson.keys();
            List<byte[]> aidDataList = new ArrayList<>();
            int aidTotalLen = 0;
            while (iterator.hasNext()) {
                String k = iterator.next().toString();
                String v = aidJson.optString(k);
                byte[] aidValue = null;
                if (BleUtils.isNumeric(v)) {
                    aidValue = createAidData(Integer.parseInt(k), Integer.parseInt(v));
                } else {
                    aidValue = createAidData(Integer.parseInt(k), v);
                }
                aidTotalLen += aidValue.length;
                aidDataList.add(aidValue);
            }
            // Returns null for an empty object or when any key or value fails to parse, since the
            // exception skips the whole result.
            if (aidDataList.size() > 0) {
                byte[] deviceControlData = new byte[aidTotalLen];
                int offset = 0;
                for (byte[] aidData : aidDataList) {
                    System.arraycopy(aidData, 0, deviceControlData, offset, aidData.length);
                    offset += aidData.length;
                }

                BleLog.debug(TAG, "createDeviceControlData : " + BleUtils.bytesToHex(deviceControlData));
                return deviceControlData;
            }
        } catch (Exception e) {
            BleLog.error(TAG, "createDeviceControlData error : " + e.getMessage());
        }
        return null;
    }

    private final int CMD_CONTROL = 13;
    private int state;

    /**
     * Reports true while the handshake has not passed the password step (3 or below), or the model
     * step (4 or below) when gotSsid is set. STATE_NONE (-1) also counts as configuring.
     */
    public boolean isConfiguring() {
        if (gotSsid) {
            if (state < CMD_MODEL_DATA) {
                return true;
            }
        } else {
            if (state < CMD_PSW_DATA) {
                return true;
            }
        }

        return false;
    }


    /**
     * Stops the search task, clears searchPacket and resets the flow. The reassembly buffers and
     * the stored SSID and password are left unchanged.
     */
    public void stopConfig() {
        BleLog.debug(TAG, "stopConfig ： " + (listener != null ? listener.getMac() : ""));
        if (searchExecutor != null && !searchExecutor.isShutdown()) {
            searchExecutor.shutdownNow();
            searchExecutor = null;
        }

        if (searchPacket != null) {
            searchPacket.clear();
        }

        state = STATE_NONE;
        gotSsid = false;
        deviceModelInfo = null;
    }

    /**
     * Reassembly for pendingPacket with the same acceptance rules as appendFrame. When complete,
     * cmd selects the parser. parseDeviceInfo clears the buffer itself, while the AID branch
     * clears it here.
     */
    private void onChunkReceived(byte[] data, int cmd) {
        if (pendingPacket != null) {
            if (data != null && data.length > 1) {
                int seq = data[0];
                if (seq == pendingIndex + 1) {
                    if (pendingPacket.length >= data.length + pendingPos - 1) {
                        pendingIndex = seq;
                        System.arraycopy(data, 1, pendingPacket, pendingPos, data.length - 1);
                        pendingPos += data.length - 1;
                    }
                }
            }
            if (pendingPos >= pendingPacket.length) {
                if (cmd == CMD_SEARCH_RSP) {
                    parseDeviceInfo(pendingPacket);
                } else if (cmd == CMD_AID_VALUE) {
                    parseAidData(pendingPacket);
                    pendingPacket = null;
                    pendingIndex = 0;
                    pendingPos = 0;
                }
            }
        }
    }

    /**
     * Resumes the flow after a model lookup. The model becomes both deviceModel and the search
     * model, and the info is kept for the CMD_MODEL_DATA packet. Sending the SSID then restarts
     * the SSID, password and model ACK chain.
     */
    public void sendModelInfo(DeviceModelInfo deviceModelInfo) {
        BleLog.debug(TAG, "sendDeviceModelInfo 发送ssid");
        deviceModel = deviceModelInfo.getDeviceModel();
        searchPacket.setMac(deviceModelInfo.getDeviceModel());
        this.deviceModelInfo = deviceModelInfo;

        state = CMD_SSID_DATA;
        byte[] sendSsidData = createData(CMD_SSID_DATA);
        sendData(sendSsidData);
    }

    private final int CMD_SEARCH_RSP = 8;
    private DeviceModelInfo deviceModelInfo;

    private final int CMD_LOG = 10;
    private final int CMD_MODULE_LOG = 26;
    private final int PROTOCOL_FIELD_4 = 4;
    private int logTotalLen = 0;
    private int logReceivedLen = 0;
    private final int PAD_SIZE_8 = 8;

    /**
     * Collects a module log across frames keyed by their first byte, then writes the concatenation
     * in key order 0..n-1 once enough bytes have arrived.
     */
    public void onReceiveModelLog(byte[] data) {
        // 首包 data[0] 为 0，data[2] 为日志总长度；后续包 data[0] 为序号
        if (data == null || data.length <= 0) {
            return;
        }

        int figByte = data[0];
        if (figByte == 0) {
            if (data.length < 3) {
                BleLog.error(TAG, "接收到的模块日志数据错误");
                return;
            }
            int cmd = data[1];
            if (cmd != CMD_MODULE_LOG) {
                BleLog.error(TAG, "接收到的模块日志指令类型错误");
                return;
            }
            // In the first frame, byte 2 is the total text length and the text starts at byte 3.
            // Example: a 23-byte first frame counts 20 bytes.
            logTotalLen = data[PROTOCOL_FIELD_4 - 2];
            logReceivedLen = data.length - PROTOCOL_FIELD_4 + 1;
            logMap.clear();
            logMap.put(0, new String(data, PROTOCOL_FIELD_4 - 1, data.length - PROTOCOL_FIELD_4 + 1, Charset.forName("utf-8")));
            BleLog.debug(TAG, "接收到的模块日志总长度 ： " + logTotalLen);
        } else {
            // Continuation frames add everything after their sequence byte. With a total of 30,
            // one 11-byte continuation reaches 30 and completes the log.
            logReceivedLen += data.length - 1;
            logMap.put(figByte, new String(data, 1, data.length - 1, Charset.forName("utf-8")));
        }

        // Logging waits while no total is known or fewer bytes than the total have arrived.
        if (logTotalLen <= 0 || logTotalLen > logReceivedLen) {
            BleLog.debug(TAG, "接收到的模块日志总长度,当前长度 ： " + logTotalLen + "," + logReceivedLen);
            return;
        }

        int logSize = logMap.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < logSize; i++) {
            BleLog.debug(TAG, "mModelLogDataMap i ： " + logMap.get(i));
            sb.append(logMap.get(i));
        }
        sb.append("\r\n");
        BleLog.debug(TAG, "接收到的模块日志 ： " + sb.toString());
        ModelLogger.getInstance().writeLog(sb.toString());

        logMap.clear();
        logTotalLen = 0;
        // The value -1 and the zero total keep later stray continuation frames from completing a
        // log until a new first frame arrives.
        logReceivedLen = -1;
    }

    private HashMap<Integer, String> logMap = new HashMap<>();

    /**
     * The request is built with createData(CMD_MODULE_LOG) but goes out with command byte CMD_LOG
     * and an empty payload. It is sent through sendModelLogData, not sendData.
     */
    private boolean sendModuleLogRequest() {
        if (listener != null) {
            byte[] moduleLogReq = createData(CMD_MODULE_LOG);
            return listener.sendModelLogData(moduleLogReq);
        }
        return false;
    }

    private final int CMD_FAULT = 14;
    /**
     * Everything from byte 2 to the end of the frame is decoded with the platform charset and
     * passed on as the fault text.
     */
    private void onReceiveDeviceFault(byte[] data) {
        if (data.length > 2) {
            byte[] faultData = new byte[data.length - 2];
            System.arraycopy(data, 2, faultData, 0, data.length - 2);
            BleLog.debug(TAG, "onReceiveDeviceFault : " + BleUtils.bytesToHex(faultData));

            if (listener != null) {
                String fault = new String(faultData);
                BleLog.debug(TAG, "onReceiveDeviceFault fault string: " + fault);
                listener.onDeviceFault(fault);
            }
        }
    }

    /**
     * Routing order matters: first an in-progress pendingPacket, then a fragmented connect
     * confirm, then ordinary frames dispatched on byte 1. A frame shorter than 3 bytes reaching
     * the dispatch step reports CONFIG_FAIL.
     */
    public void onReceiveData(String mac, byte[] data) {
        if (data == null) {
            BleLog.debug(TAG, "onReceiveData 数据为空");
            return;
        }
        BleLog.debug(TAG, "parseData data : " + BleUtils.bytesToHex(data));
        int cmd;
        // While a reply is being reassembled, every frame longer than one byte is consumed here,
        // even when it is not forwarded.
        if (data.length > 1 && pendingPacket != null) {
            cmd = pendingPacket[1];
            if (state == CMD_SEARCH_DATA || cmd == CMD_AID_VALUE) {
                onChunkReceived(data, cmd);
            }
            return;
        }
        //连接确认包分包接收中
        if (state == CMD_CONNECT_CONFIRM && aidBuffer != null) {
            appendFrame(data);
            return;
        }
        if (data.length < 3) {
            BleLog.debug(TAG, "onReceiveData 数据长度错误 : " + data.length);
            if (listener != null) {
                listener.sendConfigStatus2(SteshBleManager.ConfigMessage.CONFIG_FAIL);
            }
            return;
        }
        int head = data[0];
        cmd = data[1];
        switch (cmd) {
            case CMD_CONNECT_CONFIRM:
                // A short connect confirm opens aidBuffer with room for 3 header bytes plus the
                // announced payload and copies what has arrived. Later frames then take the
                // appendFrame path.
                int aidLength = data[2];
                if (data.length < 2 + 1 + aidLength) {
                    state = CMD_CONNECT_CONFIRM;
                    int packetLength = 3 + aidLength;
                    aidBuffer = new byte[packetLength];
                    expectedSeq = 0;
                    aidPos = data.length;
                    System.arraycopy(data, 0, aidBuffer, 0, data.length);
                } else {
                    onConnectConfirm(data);
                }
                break;
            case CMD_ACK:
                BleLog.debug(TAG, "接收到 ack");
                // Meaning of an ACK depends on state. After connect data, config type 1 runs the
                // provisioning sequence and any other type only signals the connection.
                if (state == CMD_CONNECT_DATA) {
                    if (listener.getConfigType() == 1) {
                        //发配网log指令
                        sendModuleLogRequest();
                        // With ackFlag 1, the SSID, password and model steps are skipped and the
                        // search starts straight away.
                        if (ackFlag == 1) {
                            if (listener.isInConfig()) {
                                BleConnectManager.instance().sendConfigStatus(mac, SteshBleManager.ConfigMessage.CONFIG_STATUS_TRANSPORT_SUCCESS);
                            }
                            sendDeviceSearch();
                        } else {
                            // With gotSsid set, the flow pauses for a model lookup. Without it,
                            // the SSID is sent now.
                            if (gotSsid) {
                                BleLog.debug(TAG, "调用getDeviceModelInfoByThirdModel");
                                if (listener != null) {
                                    if (CONFIG_TYPE_HUM == configType) {
                                        listener.queryDeviceModelInfo(thirdPartyModel, "HUM");
                                    } else {
                                        listener.queryDeviceModelInfo(thirdPartyModel, null);
                                    }
                                }
                            } else {
                                BleLog.debug(TAG, "发送ssid");
                                state = CMD_SSID_DATA;
                                byte[] sendSsidData = createData(CMD_SSID_DATA);
                                sendData(sendSsidData);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.notifyConnectionState(true);
                        }
                    }
                } else if (state == CMD_SSID_DATA) {
                    BleLog.debug(TAG, "发送pwd");
                    state = CMD_PSW_DATA;
                    byte[] pwdData = createData(CMD_PSW_DATA);
                    sendData(pwdData);
                } else if (state == CMD_PSW_DATA) {
                    //发送设备信息
                    if (gotSsid) {
                        BleLog.debug(TAG, "发送设备信息包");
                        state = CMD_MODEL_DATA;
                        byte[] modelData = createData(CMD_MODEL_DATA);
                        sendData(modelData);
                    } else {
                        BleLog.debug(TAG, "发送数据完成");
                        BleConnectManager.instance().sendConfigStatus(mac, SteshBleManager.ConfigMessage.CONFIG_STATUS_TRANSPORT_SUCCESS);
                        sendDeviceSearch();
                    }
                } else if (state == CMD_MODEL_DATA) {
                    //发送完模块信息，开始搜索
                    BleLog.debug(TAG, "发送数据完成");
                    BleConnectManager.instance().sendConfigStatus(mac, SteshBleManager.ConfigMessage.CONFIG_STATUS_TRANSPORT_SUCCESS);
                    sendDeviceSearch();
                }
                break;
            case CMD_AID_VALUE:
                onReceivePacket(data);
                break;
            case CMD_SEARCH_RSP:
                BleLog.debug(TAG, "接收到 设备发现回复");
                // Search replies are accepted only in the search state. A reply longer than the
                // frame starts reassembly in pendingPacket, and a complete one is parsed at once.
                if (state == CMD_SEARCH_DATA) {
                    int payLength = data[2] & 0xFF;
                    if (data.length < payLength + 3) {
                        pendingPacket = new byte[payLength + 3];
                        pendingIndex = 0;
                        pendingPos = data.length;
                        System.arraycopy(data, 0, pendingPacket, 0, data.length);
                    } else {
                        parseDeviceInfo(data);
                    }
                }
                break;
            case CMD_CONN_STATUS:
                // The status byte is read only when the payload length is at least 1. It is
                // reported only after the password step (state above 4). isInConfig selects which
                // mapping of status codes applies.
                if (data[2] >= 1) {
                    int status = data[3];
                    BleLog.debug(TAG, "接收到 设备连接状态 : " + status);
                    if (state > CMD_PSW_DATA && listener != null) {
                        if (listener.isInConfig()) {
                            //旧模块
                            if (status == 0) {
                                listener.sendConfigStatus2(SteshBleManager.ConfigMessage.DEVICE_CONNING_WIFI_OLD);
                            } else if (status == 1) {
                                listener.sendConfigStatus2(SteshBleManager.ConfigMessage.DEVICE_CONNING_SERVER_OLD);
                            } else if (status == 2) {
                                listener.sendConfigStatus2(SteshBleManager.ConfigMessage.DEVICE_CONN_SERVER_SUCCESS_OLD);
                            }
                        } else {
                            //新模块，状态 0 不上报
                            if (status == 0) {
                            } else if (status == 1) {
                                listener.sendConfigStatus2(SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_NET_SUCCESS);
                            } else if (status == 2) {
                                listener.sendConfigStatus2(SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_SERVER_SUCCESS);
                            } else if (status == 3) {
                                listener.sendConfigStatus2(SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_WIFI_FAIL);
                            } else if (status == 6) {
                                listener.sendConfigStatus2(SteshBleManager.ConfigMessage.CONFIG_STATUS_CONNECT_WIFI_SUCCESS);
                            }
                        }
                    }
                }
                break;
            case CMD_LOG:
                BleLog.debug(TAG, "模块已接收到传输日志的指令");
                break;
            case CMD_FAULT:
                //收到设备故障，解析具体的故障内容
                BleLog.debug(TAG, "模块已接收到设备故障");
                onReceiveDeviceFault(data);
                break;
        }
    }

    /**
     * Handles an AID value reply. It either starts reassembly when byte 2 announces more bytes
     * than this frame holds, or parses the whole frame immediately.
     */
    public void onReceivePacket(byte[] data) {
        int payloadLength = data[2] & 0xFF;
        if (data.length < payloadLength + 3) {
            pendingPacket = new byte[payloadLength + 3];
            pendingIndex = 0;
            pendingPos = data.length;
            System.arraycopy(data, 0, pendingPacket, 0, data.length);
        } else {
            parseAidData(data);
        }
    }

    private final int CMD_SEND_SIZE = 12;
    private final int CMD_MODEL_DATA = 5;
    private final int CMD_PSW_DATA = 4;
    private final int CMD_SSID_DATA = 3;
    private final int CMD_AID_VALUE = 12;

    /**
     * Walks AID entries from byte 3 and ignores the header length byte. Each entry is a flag byte,
     * a low length byte, 2 AID bytes and the value. The results become a JSON object keyed by AID.
     */
    public void parseAidData(byte[] data) {
        if (data == null) {
            return;
        }

        if (data.length < 4) {
            BleLog.debug(TAG, "parseDeviceAidValue data length less 4");
            return;
        }

        int offset = 3;
        JSONObject aidJson = new JSONObject();
        while (data.length - offset >= 4) {
            String type;
            int aid;

            // The extractBits calls split the flag byte into a 5-bit field at bit 0, used as the
            // length's high byte, and a 3-bit field at bit 5, used as the kind. Example: 0x21
            // followed by 44 gives 300 bytes of kind 1.
            byte flags = data[offset];
            int valueType = BleUtils.extractBits(flags, 0, 5);
            int totalStatus = BleUtils.extractBits(flags, 5, 3);
            int byteCount = valueType * 256 + (data[offset + 1] & 0xFF);

            int aidStartIndex = offset + 2;
            byte[] aidBytes = new byte[2];
            aidBytes[0] = data[aidStartIndex];
            aidBytes[1] = data[aidStartIndex + 1];

            type = String.valueOf(BleUtils.bytesToInt(aidBytes));
            // A truncated entry aborts the whole parse, so no status is delivered for this reply.
            if (data.length - offset < byteCount + 4) {
                BleLog.error(TAG, "parseDeviceAidValue data length error");
                return;
            }

            byte[] valueBytes = new byte[byteCount];
            System.arraycopy(data, offset + 4, valueBytes, 0, byteCount);
            String value = null;
            // Kind 0 is decoded as an integer and kind 1 as UTF-8 text. Other kinds are logged and
            // left out, but their bytes are still skipped.
            if (totalStatus == 0) {
                value = String.valueOf(BleUtils.bytesToInt(valueBytes));
            } else if (totalStatus == 1) {
                value = new String(valueBytes, StandardCharsets.UTF_8);
            } else {
                BleLog.error(TAG, "parseDeviceAidValue value type error : " + totalStatus);
            }

            if (value != null) {
                try {
                    aidJson.put(type, value);
                } catch (Exception e) {
                    BleLog.error(TAG, "parseDeviceAidValue error : " + e.getMessage());
                }
            }

            offset += byteCount + 4;
        }

        BleLog.debug(TAG, "parseDeviceAidValue aidJson : " + aidJson.toString());
        if (listener != null) {
            // The flag tells the listener whether this reply answers sendConfigEnd. state is reset
            // to STATE_NONE only when a listener is set.
            listener.onDeviceStatus(aidJson.toString(), state == CMD_COMPLETE_DATA);
            state = STATE_NONE;
        }
    }

    private final int CMD_CONN_STATUS = 9;
    private final int CMD_COMPLETE_DATA = 11;

    private final int CMD_SEARCH_DATA = 7;
    private DeviceConfig searchPacket = new DeviceConfig();

    /**
     * Builds one chunk as a sequence byte followed by up to mtu data bytes, with the last chunk
     * shorter. Chunk numbers above 31 produce null.
     */
    private byte[] buildChunk(byte[] src, int pos, int index, int mtu) {
        if (index > 31) {
            BleLog.debug(TAG, "子包序号超出 ：" + index);
            return null;
        }
        int length = src.length - pos < mtu ? src.length - pos : mtu;
        byte[] dst = new byte[length + 1];
        dst[0] = (byte) index;
        System.arraycopy(src, pos, dst, 1, dst.length - 1);
        return dst;
    }

    /**
     * Only CMD_CONTROL is framed. Any other cmd returns null. The length byte keeps only the low 8
     * bits of data.length.
     */
    public byte[] createControlData(int cmd, byte[] data) {
        if (data == null) {
            return null;
        }

        byte[] retData = null;
        if (cmd == CMD_CONTROL) {
            retData = new byte[data.length + 3];
            retData[0] = -128;
            retData[1] = CMD_CONTROL;
            retData[2] = (byte) data.length;
            System.arraycopy(data, 0, retData, 3, data.length);
        }
        return retData;
    }

    /**
     * Sends a single search frame for the given config, which replaces searchPacket. Unlike
     * sendDeviceSearch, it does not schedule repeats.
     */
    public void sendSearchRequest(DeviceConfig config) {
        BleLog.debug(TAG, "发送设备搜索 : " + config.getMac() + "," + config.getState());
        searchPacket = config;
        state = CMD_SEARCH_DATA;

        byte[] searchData = createData(CMD_SEARCH_DATA);
        sendData(searchData);
    }

    /**
     * Builds the frame for one command. Steps with missing data either return null after reporting
     * CONFIG_FAIL, or return null silently for a null searchPacket or an unknown command.
     */
    public byte[] createData(int cmd) {
        byte[] data = null;
        switch (cmd) {
            case CMD_CONNECT_DATA:
                // 24 bytes: the header, the MTU byte at 3, a 4-byte timestamp at 4..7 and a
                // 16-byte key at 8..23. The payload length is 1+4+16=21, which the expression
                // 4+16+1 produces.
                data = new byte[24];
                data[0] = (byte) 0x80;
                data[1] = CMD_CONNECT_DATA;
                int deviceKeyLength = 16;
                data[2] = (byte) (4 + deviceKeyLength + 1);
                if (listener != null) {
                    data[3] = (byte) listener.getMtu();
                } else {
                    data[3] = (byte) 20;
                }

                int timeStamp = 0;
                // The timestamp is filled only for config type 2. Otherwise it stays 0.
                if (listener != null && listener.getConfigType() == 2) {
                    timeStamp = (int) (System.currentTimeMillis() / 1000);
                }

                byte[] timestampBytes = BleUtils.intToBytes(timeStamp);
                System.arraycopy(timestampBytes, 0, data, 4, timestampBytes.length);
                int keyOffset = 8;
                byte[] encryptedKey = null;
                // The key field is the AES encryption of the timestamp's decimal text, using
                // characters 16..31 of the device key as UTF-8 bytes passed as both key arguments.
                // It needs a device key of at least 32 characters.
                if (listener != null && listener.getConfigType() == 2 && listener.getDeviceKey() != null && listener.getDeviceKey().length() >= 32) {
                    try {
                        byte[] aesKey = listener.getDeviceKey().substring(16, 32).getBytes(StandardCharsets.UTF_8);
                        encryptedKey = AesEncryptor.encrypt(String.valueOf(timeStamp).getBytes(StandardCharsets.UTF_8), aesKey, aesKey);
                    } catch (Exception e) {
                        BleLog.error(TAG, "createData aes error : " + e.getMessage());
                    }
                }
                BleLog.debug(TAG, "createData timestamp,timestampBytes,controlKeyBytes : " + timeStamp + "," + BleUtils.bytesToHex(timestampBytes) + "," + BleUtils.bytesToHex(encryptedKey));

                // A failed or wrongly sized encryption result is replaced by 16 zero bytes, so the
                // frame is always 24 bytes long.
                if (encryptedKey == null || encryptedKey.length != 16) {
                    if (null == encryptedKey) {
                        BleLog.debug(TAG, "createData controlKeyBytes null");
                    } else {
                        BleLog.debug(TAG, "createData controlKeyBytes length error : " + encryptedKey.length);
                    }
                    encryptedKey = new byte[16];
                }

                System.arraycopy(encryptedKey, 0, data, keyOffset, encryptedKey.length);
                break;
            case CMD_SEARCH_DATA:
                if (searchPacket != null) {
                    String deviceModel = searchPacket.getMac();
                    int timestamp = searchPacket.getState();
                    short deviceFlags = searchPacket.getFlags();

                    // The payload is a model-length byte, the model, a 4-byte timestamp and 2 flag
                    // bytes, high byte first. Example: model "AB12" gives j=11, a 14-byte frame,
                    // the model at 4..7, the timestamp at 8..11 and the flags at 12..13. Without a
                    // model, j is 7 and byte 3 is 0.
                    int j = 7;
                    if (!TextUtils.isEmpty(deviceModel)) {
                        j = 1 + deviceModel.length() + 4 + 2;
                    }

                    data = new byte[j + 3];
                    data[0] = -128;
                    data[1] = CMD_SEARCH_DATA;
                    data[2] = (byte) j;
                    BleLog.debug(TAG, "发送搜索 deviceModel: " + deviceModel);
                    if (!TextUtils.isEmpty(deviceModel)) {
                        data[3] = (byte) deviceModel.length();
                        System.arraycopy(deviceModel.getBytes(), 0, data, 4, deviceModel.length());
                        System.arraycopy(BleUtils.intToBytes(timestamp), 0, data, 4 + deviceModel.length(), 4);

                        data[4 + deviceModel.length() + 4] = (byte) ((deviceFlags >> 8) & 0xFF);
                        data[4 + deviceModel.length() + 5] = (byte) (deviceFlags & 0xFF);
                    } else {
                        data[3] = 0;
                        System.arraycopy(BleUtils.intToBytes(timestamp), 0, data, 4, 4);
                        data[8] = (byte) ((deviceFlags >> 8) & 0xFF);
                        data[9] = (byte) (deviceFlags & 0xFF);
                    }
                }
                break;
            // An empty SSID returns null and reports CONFIG_FAIL. The length byte is the UTF-8
            // byte count truncated to 8 bits.
            case CMD_SSID_DATA:
                if (!TextUtils.isEmpty(ssid)) {
                    byte[] sBytes;
                    try {
                        BleLog.debug(TAG, "createData mSSID  : " + ssid);
                        sBytes = ssid.getBytes("utf-8");
                    } catch (Exception e) {
                        BleLog.error(TAG, "createData PT_SSID_DATA error : " + e.getMessage());
                        sBytes = ssid.getBytes();
                    }

                    byte[] retData = new byte[3 + sBytes.length];
                    retData[0] = -128;
                    retData[1] = CMD_SSID_DATA;
                    retData[2] = (byte) (sBytes.length);
                    System.arraycopy(sBytes, 0, retData, 3, sBytes.length);
                    BleLog.debug(TAG, "createData mSSID retData : " + BleUtils.bytesToHex(retData));
                    data = retData;
                } else {
                    BleLog.debug(TAG, "createData ssid 为空");
                    if (listener != null) {
                        listener.sendConfigStatus2(SteshBleManager.ConfigMessage.CONFIG_FAIL);
                    }
                }
                break;
            // An empty password is still sent, as a frame with a zero payload length, so the ACK
            // chain continues.
            case CMD_PSW_DATA:
                if (!TextUtils.isEmpty(password)) {
                    byte[] pBytes;
                    try {
                        pBytes = password.getBytes("utf-8");
                    } catch (Exception e) {
                        BleLog.error(TAG, "createData PT_PSW_DATA error : " + e.getMessage());
                        pBytes = password.getBytes();
                    }

                    byte[] retData = new byte[3 + pBytes.length];
                    retData[0] = -128;
                    retData[1] = CMD_PSW_DATA;
                    retData[2] = (byte) (pBytes.length);
                    System.arraycopy(pBytes, 0, retData, 3, pBytes.length);
                    BleLog.debug(TAG, "createData pd retData length : " + retData.length);
                    data = retData;
                } else {
                    data = new byte[3];
                    data[0] = -128;
                    data[1] = CMD_PSW_DATA;
                    data[2] = 0;
                }
                break;
            // The payload is the model text followed directly by the PIN, with no separator. The
            // length byte is the sum of their character counts.
            case CMD_MODEL_DATA:
                if (deviceModelInfo != null) {
                    String thirdModel = deviceModelInfo.getDeviceModel();
                    String devicePin = deviceModelInfo.getDevicePin();
                    if (!TextUtils.isEmpty(thirdModel) && !TextUtils.isEmpty(devicePin)) {
                        data = new byte[3 + thirdModel.length() + devicePin.length()];
                        data[0] = -128;
                        data[1] = CMD_MODEL_DATA;
                        data[2] = (byte) (thirdModel.length() + devicePin.length());
                        System.arraycopy(thirdModel.getBytes(), 0, data, 3, thirdModel.length());
                        System.arraycopy(devicePin.getBytes(), 0, data, 3 + thirdModel.length(), devicePin.length());
                    } else {
                        BleLog.debug(TAG, "deviceModel 或者 devicePin为空");
                        if (listener != null) {
                            listener.sendConfigStatus2(SteshBleManager.ConfigMessage.CONFIG_FAIL);
                        }
                    }
                } else {
                    BleLog.debug(TAG, "mDeviceModelInfo为空");
                    if (listener != null) {
                        listener.sendConfigStatus2(SteshBleManager.ConfigMessage.CONFIG_FAIL);
                    }
                }
                break;
            case CMD_COMPLETE_DATA:
                data = new byte[3];
                data[0] = -128;
                data[1] = CMD_COMPLETE_DATA;
                data[2] = 0;
                break;
            case CMD_RESERVED:
                data = new byte[3];
                data[0] = -128;
                data[1] = CMD_RESERVED;
                data[2] = 0;
                break;
            // The log request uses command byte CMD_LOG. The module's reply frames carry
            // CMD_MODULE_LOG, which onReceiveModelLog checks.
            case CMD_MODULE_LOG:
                // 模块日志请求的包指令为 CMD_LOG
                data = new byte[3];
                data[0] = -128;
                data[1] = CMD_LOG;
                data[2] = 0;
                break;
        }
        return data;
    }

    /**
     * Expands 16-bit and 32-bit short forms into the standard Bluetooth base UUID. For example,
     * "A00A" becomes "0000A00A-0000-1000-8000-00805f9b34fb". Any other length or null gives "".
     */
    public String toFullUuid(String shortUuid) {
        if (shortUuid == null) {
            return "";
        } else if (shortUuid.length() == 4) {
            return "0000" + shortUuid + "-0000-1000-8000-00805f9b34fb";
        } else if (shortUuid.length() == 8) {
            return shortUuid + "-0000-1000-8000-00805f9b34fb";
        } else {
            return "";
        }
    }

    /**
     * Writes with writeData2 without MTU splitting; the frame is 3 bytes. Setting
     * CMD_COMPLETE_DATA makes the next parsed AID reply report completion.
     */
    public void sendConfigEnd() {
        if (listener != null) {
            state = CMD_COMPLETE_DATA;
            byte[] data = createData(CMD_COMPLETE_DATA);
            listener.writeData2(data);
        }
    }

    /**
     * The model goes only into searchPacket, not into the deviceModel field. The SSID and password
     * are read later when CMD_SSID_DATA and CMD_PSW_DATA frames are built.
     */
    public void setConfigInfo(String ssid, String password, String deviceModel) {
        BleLog.debug(TAG, "ssid, setConfigInfo deviceModel: " + ssid + "," + deviceModel);
        this.ssid = ssid;
        this.password = password;
        searchPacket.setMac(deviceModel);
    }

    private final String UUID_PREFIX = "0000";
    private final String UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";
    private final int CONFIG_TYPE_NORMAL = 1;
    private final int CONFIG_TYPE_HUM = 2;
    private final int PROTOCOL_FIELD_18 = 18;

}
