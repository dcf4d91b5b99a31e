/*
 * Authenticates to a LAN device named by its id. encode sends a type-8 packet encrypted with that
 * device's stored password. handle reads the two-byte reply code and reports success through a
 * LocalLoginResult. The id given to the constructor serves both to find the password and to label
 * the result.
 */
package com.ixritec.ralvitra.socket.message.session;

import com.ixritec.ralvitra.bean.Connection;
import com.ixritec.ralvitra.connection.ConnectionManager;
import com.ixritec.ralvitra.socket.message.SocketMessage;
import com.ixritec.ralvitra.socket.result.LocalLoginResult;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;

/**
 * 
 * <p>Title: LocalLoginMessage</p>
 * <p>Description: 本地登录消息</p>
 */
public class LocalLoginMessage extends SocketMessage
{
    /**
     * 本类的TAG标志
     */
    private static final String TAG = "d";

    /**
     * 命令类型
     */
    private static final int COMMAND_TYPE = 0x0a;
    
    
    public LocalLoginMessage(String did)
    {
        to = did;
        time = System.currentTimeMillis();
    }

    /**
     * 编码方法
     * @param connection
     * @return
     */
    @Override
    public byte[] encode(Connection connection)
    {
        byte[] header = new byte[2];
        // Two random bytes (0–65534) form the header and are repeated at the start of the body,
        // followed by 0x00 and the command type; random 0x1234 gives the body 12 34 00 0A.
        int random = (int)(Math.random() * 65535);
        header[0] = (byte)((random >> 8) & 0xff);
        header[1] = (byte)(random & 0xff);
        
        byte[] data = new byte[4];
        data[0] = header[0];
        data[1] = header[1];
        data[2] = 0x00;
        data[3] = COMMAND_TYPE;

        String token = ConnectionManager.devicePasswords.get(to);

        if (token == null)
        {
            Logger.error(TAG, "无效的设备");
            return null;
        }

        // The 10000 timeout is applied only after the password is found, so an unknown device
        // leaves the connection's timeout unchanged.
        connection.setTimeout(10000);
        return RalvitraUtils.buildEncryptedPacket((byte) 8, connection.nextCounter(), data,
                header, token);
    }
    

    /**
     * 消息解析调用方法
     * @param bytes
     * @param token
     * @return
     */
    @Override
    public boolean handle(byte[] bytes, byte[] token)
    {
        if (bytes == null)
        {
            Logger.error(TAG, "本地设备鉴权返回异常");
            return false;
        }

        // The first two bytes form an unsigned code. 0 means success; any other code is only
        // logged and returns false.
        int code = RalvitraUtils.readUnsignedShort(bytes, 0);
        if(0 == code){
            Logger.info(TAG, "本地设备鉴权成功，设备上线");
            RalvitraUtils.sendResult(new LocalLoginResult(to, (byte) 0));
            return true;
        }else{
            Logger.error(TAG, "本地设备登陆错误 ：" + code);
            return false;
        }
    }
    
    /**
     * 消息回复超时处理方法
     */
    @Override
    public void timeout()
    {

    }
}
