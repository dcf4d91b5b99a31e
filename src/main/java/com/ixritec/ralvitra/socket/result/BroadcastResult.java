/*
 * Carries a broadcast message's type, content, sender and sub-type as a Parcelable result. These
 * four strings are written after the superclass fields and read back in the same order.
 */
package com.ixritec.ralvitra.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * <p/>
 * 广播消息结果
 */
public class BroadcastResult extends Result {

    // 广播消息类型
    private String type;
    // 广播中的消息内容
    private String message;
    // 消息来源
    private String from;
    // 子类型
    private String extra;

    /**
     * Reads the superclass part first, then the four strings in the order writeToParcel wrote
     * them. Swapping any two reads would put values into the wrong fields.
     */
    @Override
    public void readFromParcel(Parcel parcel) {
        super.readFromParcel(parcel);
        type = parcel.readString();
        message = parcel.readString();
        from = parcel.readString();
        extra = parcel.readString();
    }

    public String getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public String getMessage() {
        return message;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        // The superclass data must come first here because readFromParcel consumes it first.
        super.writeToParcel(parcel, flag);
        parcel.writeString(type);
        parcel.writeString(message);
        parcel.writeString(from);
        parcel.writeString(extra);
    }

    /**
     * 构造函数
     */
    public BroadcastResult(String type, String message, String from, String extra) {
        super();
        this.type = type;
        this.message = message;
        this.from = from;
        this.extra = extra;
    }

    /**
     * Private, so it is reached through CREATOR when an instance is rebuilt from a parcel.
     */
    private BroadcastResult(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Lets the platform recreate single instances and arrays of this type when unparceling.
     */
    public static final Parcelable.Creator<BroadcastResult> CREATOR = new Parcelable.Creator<BroadcastResult>() {

        /**
         * 反序列化
         */
        @Override
        public BroadcastResult createFromParcel(Parcel parcel) {
            return new BroadcastResult(parcel);
        }

        @Override
        public BroadcastResult[] newArray(int size) {
            return new BroadcastResult[size];
        }
    };
}
