/*
 * Parcelable connection-state result holding an error code and a status byte on top of the
 * superclass fields. The parcel layout is the superclass data, then status, then code.
 */
package com.ixritec.ralvitra.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 连接状态信息
 */
public class ConnectResult extends Result {

    /**
     * 错误码
     */
    private int code;

    /**
     * 连接状态
     */
    private byte status = 0;

    /**
     * Reads status before code, matching the order writeToParcel uses. A byte read and an int read
     * cannot be swapped without corrupting both values.
     */
    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        status = in.readByte();
        code = in.readInt();
    }

    public int getCode() {
        return code;
    }

    public byte getStatus() {
        return status;
    }

    /**
     * 序列化操作
     */
    @Override
    public void writeToParcel(Parcel dest, int flag) {
        super.writeToParcel(dest, flag);
        dest.writeByte(status);
        dest.writeInt(code);
    }

    /**
     * 构造函数
     */
    public ConnectResult(int code, int subCode, int subResult) {
        super(subCode, subResult);
        this.code = code;
    }

    public ConnectResult(int code, int subCode, String subResult) {
        super(subCode, subResult);
        this.code = code;
    }

    /**
     * Here the superclass is built with its no-argument constructor, and only code and status are
     * set.
     */
    public ConnectResult(int code, byte status) {
        this.code = code;
        this.status = status;
    }

    private ConnectResult(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<ConnectResult> CREATOR = new Parcelable.Creator<ConnectResult>() {

        /**
         * 反序列化
         */
        @Override
        public ConnectResult createFromParcel(Parcel in) {
            return new ConnectResult(in);
        }

        @Override
        public ConnectResult[] newArray(int size) {
            return new ConnectResult[size];
        }
    };
}
