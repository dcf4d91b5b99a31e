package com.ixritec.ralvitra.socket.result;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 服务进程发给UI进程的结果(随消息10001传递)
 */
public class Result implements Parcelable {

    /**
     * 消息码，如 1007 登录成功，1008 登录失败，1009 登录被拒绝，1010 超时
     */
    private int msgCode;

    /**
     * 结果码，0为成功
     */
    private int resultCode;

    /**
     * 失败时的错误信息(json)
     */
    private String content;

    public Result() {
    }

    /**
     * @param msgCode    消息码
     * @param resultCode 结果码，0为成功
     */
    public Result(int msgCode, int resultCode) {
        this.msgCode = msgCode;
        this.resultCode = resultCode;
    }

    /**
     * 带错误信息的失败结果
     *
     * @param msgCode 消息码
     * @param content 错误信息
     */
    public Result(int msgCode, String content) {
        this.msgCode = msgCode;
        this.resultCode = -1;
        this.content = content;
    }

    public int getMsgCode() {
        return msgCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getContent() {
        return content;
    }

    public void readFromParcel(Parcel in) {
        msgCode = in.readInt();
        resultCode = in.readInt();
        content = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeInt(msgCode);
        dest.writeInt(resultCode);
        dest.writeString(content);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {

        @Override
        public Result createFromParcel(Parcel in) {
            Result result = new Result();
            result.readFromParcel(in);
            return result;
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
}
