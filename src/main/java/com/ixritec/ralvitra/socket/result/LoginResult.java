/*
 * Server login result carrying user id, token, session id, name, error code, server IP, device id
 * and login type on top of the superclass fields. It is built from a code plus a superclass
 * sub-code and sub-result, then filled through setters. It crosses a parcel with its fields in one
 * fixed order that readFromParcel and writeToParcel share.
 */
package com.ixritec.ralvitra.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.export.Constant;

/**
 * 服务器登录结果
 */
public class LoginResult extends Result {

    /**
     * 用户UserId
     */
    private String userId = null;
    /**
     * Token
     */
    private String token = null;
    /**
     * SessionId
     */
    private String sessionId = null;

    private String name = null;
    /**
     * 错误码
     */
    private int code;

    /**
     * 服务器IP
     */
    private String serverIp = null;

    /**
     * 设备ID
     */
    private String deviceId = null;

    /**
     * 登录类型
     */
    private Constant.USER_LOGIN_TYPE loginType = AppConfig2.currentUser.getType();

    /**
     * Reads four strings, the int code, two more strings, then the login type as an int, exactly
     * as writeToParcel writes them. Any change on one side must be mirrored on the other.
     */
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        userId = in.readString();
        token = in.readString();
        sessionId = in.readString();
        name = in.readString();
        code = in.readInt();
        serverIp = in.readString();
        deviceId = in.readString();
        // The login type travels as the int from getType and is turned back through valueOf, so
        // those two must map each value onto the other.
        loginType = Constant.USER_LOGIN_TYPE.valueOf(in.readInt());
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Constant.USER_LOGIN_TYPE getLoginType() {
        return loginType;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * 序列化操作
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        super.writeToParcel(dest, flag);
        dest.writeString(userId);
        dest.writeString(token);
        dest.writeString(sessionId);
        dest.writeString(name);
        dest.writeInt(code);
        dest.writeString(serverIp);
        dest.writeString(deviceId);
        // Stored as the enum's int rather than the enum itself; readFromParcel converts it back.
        dest.writeInt(loginType.getType());
    }

    /**
     * 构造函数
     */
    public LoginResult(int code, int subCode, int subResult) {
        super(subCode, subResult);
        this.code = code;
    }

    public LoginResult(int code, int subCode, String subResult) {
        super(subCode, subResult);
        this.code = code;
    }

    /**
     * The loginType field initializer reads AppConfig2.currentUser before this body runs, so the
     * current user must be set even when unparceling. readFromParcel then replaces that value with
     * the parcelled one.
     */
    private LoginResult(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Set up the login server Ip
     *
     * @param serverIp The server Ip
     */
    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    /**
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * @param sessionId the sessionId to set
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Set up the user name
     *
     * @param userId The user name
     */
    public void setName(String userId) {
        // Sets name even though the parameter is called userId; the userId field is set only by
        // setUserId.
        this.name = userId;
    }


    /**
     * Set up the user loginType
     *
     * @param loginType loginType
     */
    public void setLoginType(Constant.USER_LOGIN_TYPE loginType) {
        this.loginType = loginType;
    }

    public static final Parcelable.Creator<LoginResult> CREATOR = new Parcelable.Creator<LoginResult>() {

        /**
         * 反序列化
         */
        @Override
        public LoginResult createFromParcel(Parcel in) {
            return new LoginResult(in);
        }

        @Override
        public LoginResult[] newArray(int size) {
            return new LoginResult[size];
        }
    };
}
