/*
 * Parcelable result of a LAN login, holding a token and a success byte after the superclass
 * fields.
 */
package com.ixritec.ralvitra.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p/>
 * 局域网登陆结果
 */
public class LocalLoginResult extends Result {

    /**
     * Token
     */
    private String token;

    /**
     * 是否成功.
     */
    private byte success = 0;

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        token = in.readString();
        // Token then success byte, the same order writeToParcel writes them in.
        success = in.readByte();
    }

    public String getToken() {
        return token;
    }

    /**
     * Only a byte value of exactly 1 counts as success. Zero, the default, or any other value such
     * as 2 reads as failure.
     */
    public boolean isSuccess() {
        return success == 1;
    }

    /**
     * 序列化操作
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        super.writeToParcel(dest, flag);
        dest.writeString(token);
        dest.writeByte(success);
    }

    /**
     * 构造函数
     */
    public LocalLoginResult(String token, byte success) {
        super();
        this.token = token;
        this.success = success;
    }

    /**
     * Private, so it is reached through CREATOR when unparceling.
     */
    private LocalLoginResult(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<LocalLoginResult> CREATOR = new Parcelable.Creator<LocalLoginResult>() {

        /**
         * 反序列化
         */
        @Override
        public LocalLoginResult createFromParcel(Parcel in) {
            return new LocalLoginResult(in);
        }

        @Override
        public LocalLoginResult[] newArray(int size) {
            return new LocalLoginResult[size];
        }
    };

}
