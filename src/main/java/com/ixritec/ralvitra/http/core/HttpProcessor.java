package com.ixritec.ralvitra.http.core;

import java.io.File;
import java.util.Map;

/**
 * http请求的实现
 */
public interface HttpProcessor {

    void get(String url, Map<String, Object> params, ICallback callback);

    void post(String url, Map<String, Object> params, ICallback callback);

    void put(String url, Map<String, Object> params, ICallback callback);

    void delete(String url, Map<String, Object> params, ICallback callback);

    void uploadFile(String url, File file, ICallback callback);

    /**
     * 清除url的防重复发送记录
     */
    void clearUrlCache(String url);

    /**
     * 清除所有的防重复发送记录
     */
    void clearUrlList();
}
