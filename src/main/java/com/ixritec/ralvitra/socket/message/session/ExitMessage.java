/*
 * Builds the exit request, a one-byte body encrypted as packet type 5 with the logged-in user's
 * password. No reply is awaited, so timeout is empty.
 */
package com.ixritec.ralvitra.socket.message.session;

import com.ixritec.ralvitra.bean.Connection;
import com.ixritec.ralvitra.socket.message.SocketMessage;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.RalvitraUtils;

/**
 * 
 * <p>Title: ExitMessage</p>
 * <p>Description: 退出连接消息</p>
 *
 */
public class ExitMessage extends SocketMessage
{
    /**
     * 本类的TAG标志
     */
    private static final String TAG = "g";
    
    public ExitMessage()
    {
        // needResponse is cleared because no reply to this packet is handled.
        needResponse = false;
    }

    /**
     * 消息编码方法，自动创建消息数据对象
     * @param connection
     * @return
     */
    @Override
    public byte[] encode(Connection connection)
    {
        // The body is a single zero byte, and the packet has no header part (null).
        byte[] data = new byte[1];
        data[0] = 0x00;
        
        return RalvitraUtils.buildEncryptedPacket((byte) 5, connection.nextCounter(),
                data, null, AppConfig2.currentUser.getPassword());
    }

    /**
     * 退出消息超时处理方法
     */
    @Override
    public void timeout()
    {
    }
    
}
