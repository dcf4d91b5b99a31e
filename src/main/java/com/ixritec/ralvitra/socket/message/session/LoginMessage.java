/*
 * Performs cloud login for a User and learns the long-connection server address. encode packs the
 * login name, account type, client type, Android id and SDK version into a type-9 packet encrypted
 * with the user's password. handle validates the reply, stores the control password, session id,
 * API key and server address, updates AppConfig2.currentUser and shared preferences, and reports a
 * LoginResult. Failures report 1008 or 1009 and timeout reports 1010; only 1009 clears the
 * in-memory password. The getters hold values only after a successful handle.
 */
package com.ixritec.ralvitra.socket.message.session;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixritec.ralvitra.bean.Connection;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.connection.ConnectionManager;
import com.ixritec.ralvitra.socket.message.SocketMessage;
import com.ixritec.ralvitra.socket.result.LoginResult;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;

/**
 * 
 * <p>
 * Title: LoginMessage
 * </p>
 * <p>
 * Description: 登陆请求消息封装，登录成功后可以通过getServerIp和getServerPort方法获取长连接服务器地址参数</p>
 */
public class LoginMessage  extends SocketMessage
{
    /**
     * 本类的TAG标志
     */
    private final static String TAG = "e";
    /**
     * 用户对象
     */
    private User user;
    /**
     * 长连接服务器IP地址
     */
    private String serverIp = null;
    /**
     * 长连接服务器端口
     */
    private int serverPort;
    /**
     * 控制通道密码
     */
    private String token = null;

    /**
     * 缓存用户对象
     * @param user 用户对象
     */
    public LoginMessage(User user)
    {
        this.user = user;
        time = System.currentTimeMillis();
    }

    /**
     * 重写编码方法，根据指令协议规范打包登录请求消息
     * @param connection
     * @return
     */
    @Override
    public byte[] encode(Connection connection)
    {
        byte[] header = null;
        User userTemp = user;
        // The header is the account type byte, two big-endian client-type bytes, then the login
        // name bytes; name "bob" gives a 6-byte header.
        header = new byte[3 + userTemp.getLoginName().getBytes().length];
        header[0] = (byte)userTemp.getType().getType();
        int clientType = Integer.valueOf(AppConfig2.clientType);
        header[1] = (byte) ((clientType >> 8) & 0xff);//高字节
        header[2] = (byte) (clientType & 0xff);//低字节
        System.arraycopy(userTemp.getLoginName().getBytes(), 0, header, 3, header.length - 3);

        String clientId = RalvitraUtils.getAndroidId(AppConfig2.context);
        // The body is 13 fixed bytes plus the name and Android id lengths. For a name of n bytes:
        // offset 0 holds n, the name follows, offsets n+1 to n+6 are fixed values, n+7 holds the
        // id length, then come the id, three zeros, the SDK byte and a trailing 1. With n=3 and no
        // id the body is 16 bytes, and its last index is 15.
        int len = 13 + userTemp.getLoginName().getBytes().length;
        int androididLen = 0;
        if(!TextUtils.isEmpty(clientId)){
        	androididLen = clientId.length();
        	len += androididLen;
        }
        byte[] body = new byte[len];
        //用户名长度和用户名
        body[0] = (byte)(userTemp.getLoginName().getBytes().length & 0xff);
        System.arraycopy(userTemp.getLoginName().getBytes(), 0, body, 1, userTemp.getLoginName().getBytes().length);
        body[userTemp.getLoginName().getBytes().length + 1] = 1;
        body[userTemp.getLoginName().getBytes().length + 1 + 1] = 0;
        // header.length equals n+3, so this sets body offset n+3, between the neighbouring fixed
        // bytes.
        body[header.length] = 0;
        body[userTemp.getLoginName().getBytes().length + 4] = 0;
        body[userTemp.getLoginName().getBytes().length + 5] = 1;        //用户类型
        Logger.debug(TAG, "data user type:" + body[userTemp.getLoginName().getBytes().length + 5]);
        body[userTemp.getLoginName().getBytes().length + 6] = 1;
        body[userTemp.getLoginName().getBytes().length + 7] = (byte)(androididLen & 0xff);   //设备ID长度
        if(androididLen > 0){
        	System.arraycopy(clientId.getBytes(), 0, body, userTemp.getLoginName().getBytes().length + 8, androididLen);
        }
        body[userTemp.getLoginName().getBytes().length + 8 + androididLen] = 0;
        body[userTemp.getLoginName().getBytes().length + 9 + androididLen] = 0;
        body[userTemp.getLoginName().getBytes().length + 10 + androididLen] = 0;
        // Only the low byte of the SDK version number is sent; a non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        body[userTemp.getLoginName().getBytes().length + 11 + androididLen] = (byte) (Integer.valueOf(AppConfig2.sdkVersion).intValue() & 0xFF);       //SDK版本

        body[userTemp.getLoginName().getBytes().length + 12 + androididLen] = 1;
        return RalvitraUtils.buildEncryptedPacket((byte) 9, connection.nextCounter(), body, header, userTemp.getPassword());
    }
    
    
    /**
     * 重写父类回复消息解析方法
     * bytes为登陆回复的包头中的控制通道信息(包含错误码)
     * token为登陆回复包体中的认证码信息
     */
    @Override
    public boolean handle(byte[] bytes, byte[] token)
    {

        // A missing body means rejection, and bytes carries the error code. Codes 9991–9995 also
        // trigger a logout before the 1009 result is sent.
        if (token == null)
        {

            int code = RalvitraUtils.readUnsignedShort(bytes, 0);
            // 错误处理
            switch (code)
            {
                case 9991:
                case 9992:
                case 9993:
                case 9994:
                case 9995:
                    ConnectionManager.getInstance().requestLogout();
                    break;
        
                default:
                    break;
            }
            RalvitraUtils.sendResult(new LoginResult(ConnectionManager.loginResultCode, 1009,
                    code));
            clearPasswordOnReject(1009);
            Logger.error(TAG, "登陆失败 ：" + code);
            return false;
        }

        //返回数据大小
        if(token.length < 104){
            Logger.error(TAG, "登陆返回数据有误");
            RalvitraUtils.sendResult(new LoginResult(ConnectionManager.loginResultCode, 1008,
                    "{\"code\":\"-2001\",\"msg\":\"服务器返回数据错误\"}"));
            clearPasswordOnReject(1008);
            return false;
        }

        int code = RalvitraUtils.readUnsignedShort(bytes, 0);
        int code2 = RalvitraUtils.readUnsignedShort(token, 0);
        // The code in the header must equal the one repeated at the start of the body; otherwise
        // the reply is reported as 1008.
        if(code != code2){
            Logger.error(TAG, "非法的登陆服务器返回" + code + "   " + code2);
            RalvitraUtils.sendResult(new LoginResult(ConnectionManager.loginResultCode, 1008,
                    "{\"code\":\"-2001\",\"msg\":\"服务器返回数据错误\"}"));
            clearPasswordOnReject(1008);
            return false;
        }

        this.token = new String(token, 2, 32);
        String sessionid = new String(token, 34, 32);
        String apikey = new String(token, 66, 32);
        Logger.error(TAG, "UID:" + sessionid);
        // Bytes 98–101 become a dotted address read unsigned, so C0 A8 01 02 gives 192.168.1.2.
        // The unsigned 16-bit port follows at offset 102.
        this.serverIp = (token[98] & 0xff) + "." + (token[99] & 0xff) + "." + (token[100] & 0xff) + "." + (token[101] & 0xff);
        this.serverPort = RalvitraUtils.readUnsignedShort(token, 102);
        Logger.info(TAG, "长连接服务器的IP地址：" + this.serverIp + "  端口：" + this.serverPort);
        user.setOpenId(sessionid);
        user.setAPIkey(apikey);
        // currentUser is where the close, exit, long-connect and server-side JSON messages take
        // their encryption password from.
        AppConfig2.currentUser = user;
        String userId = user.getLoginName();
        String userPwd = user.getPassword();
        LoginResult result = new LoginResult(ConnectionManager.loginResultCode, 1007, 0);
        result.setUserId(userId);
        // The result carries the user's login password as its token; the control password from the
        // reply stays only in this message.
        result.setToken(userPwd);
        SharedPreferences preferences = AppConfig2.context.getSharedPreferences("ralvitra_sp_service_file", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("username", user.getLoginName());
    	editor.putString("userId", sessionid);
    	editor.putString("userPassword", userPwd);
        editor.putInt("userType", user.getType().getType());
        // commit writes synchronously, so the credentials are saved before the success result is
        // sent.
        editor.commit();
        result.setName(apikey);
        result.setSessionId(sessionid);
        RalvitraUtils.sendResult(result);
        return true;
    }

    /**
     * 消息回复超时处理方法
     */
    @Override
    public void timeout()
    {
        RalvitraUtils.sendResult(new LoginResult(ConnectionManager.loginResultCode, 1010,
                "{\"code\":\"-2000\",\"msg\":\"登录连接失败\"}"));
        clearPasswordOnReject(1010);
    }

    /**
     * 根据错误码情况，清除掉本地存储的登录密码信息
     * @param error 错误码
     */
    private void clearPasswordOnReject(int error)
    {
        // Only a server rejection (1009) empties the password; malformed replies and timeouts
        // leave it as it was.
        if (error == 1009)
        {
        	AppConfig2.currentUser.setPassword("");
        }
    }
    
    public String getServerIp()
    {
        return this.serverIp;
    }
    
    public int getServerPort()
    {
        return this.serverPort;
    }
    
    public String getToken(){
    	return this.token;
    }
}
