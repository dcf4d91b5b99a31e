package com.ixritec.ralvitra.http.core;

/**
 * http请求结果回调
 */
public interface ICallback {

    /**
     * @param data 服务器返回的json
     */
    void onSuccess(String data);

    /**
     * @param fd 服务器返回的文件
     */
    void onSuccess(FileDownload fd);

    /**
     * @param error 错误json，如 {"code":"-3003","msg":"http请求超时"}
     */
    void onFailed(String error);
}
