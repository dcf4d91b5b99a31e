/*
 * Builds the close-connection request, a one-byte body encrypted as packet type 4 with the
 * logged-in user's password. No reply is awaited, so timeout is empty.
 */
package com.ixritec.ralvitra.socket.message.session;

import com.ixritec.ralvitra.bean.Connection;
import com.ixritec.ralvitra.socket.message.SocketMessage;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.RalvitraUtils;

/**
 * 
 * <p>Title: CloseMessage</p>
 * <p>Description: 关闭连接消息</p>
 *
 */
public class CloseMessage extends SocketMessage
{
    /**
     * 本类的TAG标志
     */
    private static final String TAG = "f";
    
    public CloseMessage()
    {
        // needResponse is cleared because no reply to this packet is handled.
        needResponse = false;
    }

    /**
     * 编码方法，自动生成消息编码数据对象
     * @param connection
     * @return
     */
    @Override
    public byte[] encode(Connection connection)
    {
        // The body is a single zero byte, and the packet has no header part (null).
        byte[] data = new byte[1];
        data[0] = 0x00;
        
        return RalvitraUtils.buildEncryptedPacket((byte) 4, connection.nextCounter(),
                data, null, AppConfig2.currentUser.getPassword());
    }
    

    /**
     * 关闭长连接消息超时处理方法
     */
    @Override
    public void timeout()
    {

    }
}
