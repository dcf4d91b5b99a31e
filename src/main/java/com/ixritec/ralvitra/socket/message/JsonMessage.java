/*
 * Wraps a JSON command string as an outgoing socket message and feeds replies and timeouts back to
 * MessageDispatcher. The string constructor keeps the raw text and reads mid, to and cmd from it.
 * On WAN connections encode sends the text as a newline-terminated line. Otherwise it wraps the
 * text in a type-17 encrypted packet, keyed by the current user's password for server connections
 * or by the device's stored password for device connections. sendJson and timeout both pass JSON
 * text to the dispatcher under id 10000.
 */
package com.ixritec.ralvitra.socket.message;

import com.ixritec.ralvitra.bean.Connection;
import com.ixritec.ralvitra.connection.ConnectionManager;
import com.ixritec.ralvitra.service.MessageDispatcher;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * <p>Title: JsonMessage</p>
 * <p>Description: 指令操作类消息体封装，将json字符串编码成字节通过socket发送。</p>
 */
public class JsonMessage extends SocketMessage
{
    /**
     * 本类的TAG标志
     */
    private final static String TAG = "b";
    /**
     * 消息体内的json消息对象
     */
    private String json;
    /**
     * 消息体内json数据流水号
     */
    private String mid;
    /**
     * 消息体内的操作指令
     */
    private String cmd;
    
    public JsonMessage()
    {    
    }
    
    /**
     * 通过json对象创建消息体
     * @param json json对象字符串
     */
    public JsonMessage(String json)
    {
        // The raw text is kept even if parsing fails, so encode still sends it; mid, to and cmd
        // then keep their earlier values.
        this.json = json;
        try
        {
            JSONObject jsonObj = new JSONObject(json);
            mid = jsonObj.optString("mid");
            // to is inherited from SocketMessage and is taken from the JSON's to field.
            to = jsonObj.optString("to");
            cmd = jsonObj.optString("cmd");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 重写SocketMessage父类中的编码方法，将json字符串编码成字节发送到对方
     * @param connection 该消息对应的连接
     * @return 消息编码后的结果
     */
    @Override
    public byte[] encode(Connection connection)
    {
        if (connection.isWan())
        {
            // WAN frames are plain text ended by a newline, with no encryption and no counter. A
            // null json is sent as the text "null".
            return (json + "\n").getBytes();
        }

        byte[] data = json != null ? json.getBytes() : null;
        String token = null;
        if (connection.isServer())
        {
            token = AppConfig2.currentUser.getPassword();
        }
        else
        {
            // Device connections are looked up by connection name; with no stored password the
            // packet cannot be encrypted, so null is returned.
            token = ConnectionManager.devicePasswords.get(connection.getName());
            if (token == null)
            {
                Logger.error(TAG, "设备不存在" + connection.getName());
                return null;
            }
        }

        // nextCounter is reached only once a token exists, so a failed lookup never calls it.
        return RalvitraUtils.buildEncryptedPacket((byte) 17, connection.nextCounter(), data, null,
                token);
    }
    
    public boolean handle(JSONObject resp) throws JSONException
    {
        if(resp == null){
        	Logger.error(TAG,"返回的Json数据为空.");
        	return false;
        }
        return true;
    }
    
    /**
     * 将json数据交给消息分发器处理
     * @param data json格式数据字符串
     * @return 数据是否有效
     * @throws JSONException 
     */
    public boolean sendJson(String data) throws JSONException
    {
        if(data == null){
        	Logger.error(TAG,"返回的Json数据为空.");
        	return false;
        }
        MessageDispatcher.dispatchWithObject(10000, data);
        return true;
    }

    /**
     * json消息回复超时处理方法
     */
    @Override
    public void timeout()
    {
        try
        {
            JSONObject jsonObj = new JSONObject(json);
            String mid = jsonObj.optString("mid");
            if (mid != null)
            {
                // A timed-out query is reported with cmd "resp", as a normal reply would be. Other
                // commands keep their own cmd. This overwrites the field, so getCmd returns "resp"
                // afterwards.
                if ("query".equals(cmd))
                {
                    cmd = "resp";
                }
    
                JSONObject retObj = new JSONObject();
                JSONObject errorObj = new JSONObject("{\"code\":\"-1003\",\"msg\":\"操作超时\"}");
                retObj.put("cmd", cmd);
                retObj.put("mid", mid);
                retObj.put("code", errorObj.optString("code"));
                retObj.put("msg", errorObj.optString("msg"));
                // The synthetic reply carries the original cmd (or "resp") and mid, plus code
                // "-1003" and its msg. It goes through the same dispatcher id as sendJson.
                MessageDispatcher.dispatchWithObject(10000, retObj.toString());
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * 获取json字符串数据
     * @return json字符串数据
     */
    public String getJson()
    {
        return json;
    }

    /**
     * 获取消息指令
     * @return 消息指令
     */
    public String getCmd()
    {
        return cmd;
    }
    
    /**
     * 获取消息流水号
     * @return 消息流水号
     */
    public String getMid()
    {
        return mid;
    }

}
