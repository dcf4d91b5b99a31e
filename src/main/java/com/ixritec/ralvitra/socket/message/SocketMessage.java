package com.ixritec.ralvitra.socket.message;

import com.ixritec.ralvitra.bean.BaseMessage;
import com.ixritec.ralvitra.bean.Connection;

/**
 * 
 * <p>Title: SocketMessage</p>
 * <p>Description: Socket消息，包含了socket消息统一编码，消息响应及超时的统一处理方法。</p>
 */
public abstract class SocketMessage extends BaseMessage
{
    /**
     * socket消息编码方法，根据不同的消息类型实现
     * @param connection 该消息对应的连接
     * @return 消息编码后的结果
     */
    public byte[] encode(Connection connection)
    {
        return null;
    }
    
   
    /**
     * socket消息响应处理方法
     * @param header 响应消息头
     * @param body 响应消息体
     * @return 是否处理成功
     */
    @Override
    public boolean handle(byte[] header, byte[] body)
    {
        return true;
    }
    
    @Override
    public abstract void timeout();
}
