/*
 * Produces the keep-alive frame: a plain "{0}" text line on WAN connections, or otherwise a fixed
 * three-byte frame returned as is, with no encryption or counter.
 */
package com.ixritec.ralvitra.socket.message.session;

import com.ixritec.ralvitra.bean.Connection;
import com.ixritec.ralvitra.socket.message.SocketMessage;

/**
 * 
 * <p>Title: HeartbeatMessage</p>
 * <p>Description: 心跳消息体</p>
 *
 */
public class HeartbeatMessage extends SocketMessage
{
    /**
     * 重写编码方法，生成心跳消息数据对象
     * @param connection
     * @return
     */
    @Override
    public byte[] encode(Connection connection)
    {
    	// WAN heartbeats use the same newline-delimited text framing as WAN JSON messages.
    	if(connection.isWan()){
    		return "{0}\n".getBytes();
    	}
    	
        byte[] data = new byte[3];
        data[0] = (byte)0xAA;
        data[1] = (byte)0xBB;
        data[2] = (byte)0x01;
    	
        return data;
    }

    /**
     * 心跳指令消息超时处理方法
     */
	@Override
	public void timeout() {
	}
}
