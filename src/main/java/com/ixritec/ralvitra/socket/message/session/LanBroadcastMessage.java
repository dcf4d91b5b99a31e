/*
 * Drives LAN discovery. encode builds an unencrypted type-6 broadcast stamped with the current
 * Unix time, and both handle methods react to device answers by opening a LAN connection through
 * ConnectionManager. Either path connects only to a device whose password is known and that has no
 * connection yet. Each passes the deviceKey from setDeviceKey, which must be set beforehand, and
 * AppConfig.lanPort. The JSON path flags the connection true and the byte path flags it false.
 * buildLanSearch separately produces a JSON search request.
 */
package com.ixritec.ralvitra.socket.message.session;

import com.ixritec.ralvitra.bean.Connection;
import com.ixritec.ralvitra.connection.ConnectionManager;
import com.ixritec.ralvitra.socket.message.SocketMessage;
import com.ixritec.ralvitra.util.AppConfig;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>Title: LanBroadcastMessage</p>
 * <p>Description: 局域网广播消息</p>
 */
public class LanBroadcastMessage extends SocketMessage
{
    /**
     * 本类的TAG标志
     */
    private static final String TAG = "a";
    
    /**
     * 设备秘钥，用于创建局域网连接
     */
    private String deviceKey;
    
    /**
     * 时间戳
     */
    private String timestamp;

    /**
     * 重写消息编码方法，将信息编码成数据包
     * @param connection
     * @return
     */
    @Override
    public byte[] encode(Connection connection)
    {
        byte[] packetBody = new byte[7];
        // The value is in seconds since the epoch, truncated to int. It is kept as text in the
        // timestamp field and written big-endian into bytes 1–4, so 0x5F000000 gives 5F 00 00 00.
        // Bytes 0, 5 and 6 stay zero.
        int timestamp = (int)(System.currentTimeMillis() / 1000);
        this.timestamp = String.valueOf(timestamp);

        packetBody[5] = 0x00;
        packetBody[6] = 0x00;
        packetBody[0] = 0x00;
        packetBody[1] = (byte)(timestamp >> 24 & 0xFF);
        packetBody[2] = (byte)(timestamp >> 16 & 0xFF);
        packetBody[3] = (byte)(timestamp >> 8 & 0xFF);
        packetBody[4] = (byte)(timestamp >> 0 & 0xFF);
        return RalvitraUtils.buildPacket((byte) 6, packetBody);
    }
    
    
    /**
     * 消息解析调用方法
     * json为对应的设备消息封装成json格式的字符串消息
     * @param json
     * @return
     */
    public boolean handle(JSONObject json) throws JSONException
    {
        if (json.has("cmd") && json.has("did"))
        {
            String cmd = json.getString("cmd");
            String did = json.getString("did");
            if ("lanDevInfo".equals(cmd))
            {
                // Both an unknown device and an already connected one return false; true is
                // returned only when a new connection is attempted.
                if (ConnectionManager.devicePasswords.containsKey(did)
                    && null == ConnectionManager.getInstance().getConnection(did))
                {
                    Logger.log("发现局域网1.0设备，尝试建立局域网连接，id=" + did);
                    ConnectionManager.getInstance().addConnection(did, deviceKey, AppConfig.lanPort, true);
                }
                else
                {
                    return false;
                }
                
                return true;
            }
        }
    
        return false;
    }
    

    /**
     * 解析局域网广播回复的方法
     * data为回复封包类的基本数据部分（包头,包体）的字节流数据
     */
    @Override
    public boolean handle(byte[] data, byte[] authenticator)
    {
        if (data == null)
        {
            Logger.error(TAG, "广播数据返回异常");
            return false;
        }
        // Replies shorter than 10 bytes are rejected before any field is read.
        if (data.length < 10)
        {
            Logger.error(TAG, "广播包数据返回异常");
            return false;
        }
        
        // Response字段长度
        int dataLength = 0xFF & data[0];
        // Byte 0 is the id length read unsigned (0–255). Zero is logged as an unauthorised device,
        // yet the reply still counts as handled.
        if (0 == dataLength)
        {
            Logger.info(TAG, "设备尚未授权，需要进行授权.");
        }
        else
        {
            // The id starts at offset 1 and is decoded with the platform charset; for example,
            // data[0]=8 takes bytes 1–8.
            String did = new String(data, 1, dataLength);
            if (null == ConnectionManager.getInstance().getConnection(did)
                && ConnectionManager.devicePasswords.containsKey(did))
            {
                Logger.log("发现局域网2.0设备，尝试建立局域网连接，id=" + did);
                ConnectionManager.getInstance().addConnection(did, deviceKey, AppConfig.lanPort, false);
            }
        }
        return true;
    }

    /**
     * 消息回复超时处理方法
     */
    @Override
    public void timeout()
    {

    }

    public byte[] buildLanSearch()
    {
        // Returns the bytes of the JSON text built from cmd=getLanDev, or null when the helper
        // yields null.
        String data = RalvitraUtils.buildJsonObject(new String[] {"cmd"}, new Object[] {"getLanDev"});
        if (data != null)
        {
            return data.getBytes();
        }
        return null;
    }
    
    /**
     * 设置deviceKey
     * @param deviceKey
     */
    public void setDeviceKey(String deviceKey)
    {
        this.deviceKey = deviceKey;
    }

}
