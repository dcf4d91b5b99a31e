/*
 * Opens the session on the long-connection server after login. encode sends a type-10 packet
 * encrypted with the current user's password. Its header carries the requested heartbeat interval
 * and its extra part carries the extraData text. handle checks the reply, applies the server's
 * heartbeat interval to ConnectionManager and reports a ConnectResult. setInterval must be called
 * before encode to replace the default of 40.
 */
package com.ixritec.ralvitra.socket.message.session;

import com.ixritec.ralvitra.bean.Connection;
import com.ixritec.ralvitra.connection.ConnectionManager;
import com.ixritec.ralvitra.socket.message.SocketMessage;
import com.ixritec.ralvitra.socket.result.ConnectResult;
import com.ixritec.ralvitra.socket.result.Result;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;

/**
 * 
 * <p>
 * Title: LongConnectMessage
 * </p>
 * <p>
 * Description: 长连接请求消息，登录成功后，向长连接服务器发起连接.
 * </p>
 */
public class LongConnectMessage extends SocketMessage
{
    /**
     * 本类的TAG标志
     */
    private static final String TAG = "b";
    
    /**
     * 记录建立长连接的扩展字段数据
     */
    private String extraData = null;
    
    /**
     * 云端服务器的心跳间隔时间
     */
    private int interval = 40;

    
    /**
     * 构造长连接消息对象
     * @param data 扩展字段信息
     */
    public LongConnectMessage(String data)
    {
        extraData = data;
        time = System.currentTimeMillis();
    }

    /**
     * 重写父类消息编码方法，将消息字段按一定方式进行打包
     * @param connection
     * @return
     */
    @Override
    public byte[] encode(Connection connection)
    {
        byte[] header = new byte[4];
        header[0] = 0x00;
        header[1] = 0x00;

        // The interval is written big-endian into header bytes 2–3, so 40 gives 00 28; bytes 0–1
        // stay zero.
        header[2] = (byte)(interval >> 8 & 0xFF);//对应高字节，
        header[3] = (byte)(interval >> 0 & 0xFF);//对应低字节

        //控制连接密码
        String token = AppConfig2.currentUser.getPassword();
        // A null extraData makes getBytes throw, so the constructor argument must not be null.
        return RalvitraUtils.buildEncryptedPacket((byte) 10, connection.nextCounter(), header, extraData.getBytes(), token);
    }

    /**
     * 解析长连接响应的数据消息
     * @param bytes 长连接请求回复消息头中的数据
     * @param token 长连接请求回复消息的扩展字段中的信息
     */
    @Override
    public boolean handle(byte[] bytes, byte[] token)
    {
        // The header must be exactly the two-byte code; any other length is reported as 1008
        // before the body is examined.
        if(bytes.length != 2){
            Logger.error(TAG, "无效的连接返回");
            //返回类中包含 类型 错误码
            RalvitraUtils.sendResult(new ConnectResult(ConnectionManager.loginResultCode, 1008, "error response."));
            return false;
        }
        if (token == null)
        {
            int code = RalvitraUtils.readUnsignedShort(bytes, 0);
            Logger.error(TAG, "连接长连接服务器错误：" + code);
            RalvitraUtils.sendResult(new ConnectResult(ConnectionManager.loginResultCode, 1008, code));
            return false;
        }

        int code = RalvitraUtils.readUnsignedShort(bytes, 0);
        int code2 = RalvitraUtils.readUnsignedShort(token, 0);
        if(code != code2){
            Logger.error(TAG, "非法的连接服务器返回" + code + "   " + code2);
            RalvitraUtils.sendResult(new ConnectResult(ConnectionManager.loginResultCode, 1008, "error response"));
            return false;
        }
        // Body offsets 2–3 hold the server's heartbeat interval, which is passed to
        // ConnectionManager. Byte 9 goes into the success result.
        ConnectionManager.getInstance().setHeartbeatInterval(RalvitraUtils.readUnsignedShort(token, 2));//心跳消息默认时间间隔
        RalvitraUtils.sendResult(new ConnectResult(ConnectionManager.loginResultCode, token[9]));
        Logger.info(TAG, "长连接服务器登录成功！");
        return true;
    }

    /**
     * 长连接请求回复超时处理方法，上报连接超时结果
     */
	@Override
	public void timeout() {
        Logger.error(TAG, "连接回复消息接收超时.");
        // Timeout reports a plain Result with type -1 rather than loginResultCode.
        RalvitraUtils.sendResult(new Result(-1, 1010));
	}

    public void setInterval(int interval)
    {
        this.interval = interval;
    }
}
