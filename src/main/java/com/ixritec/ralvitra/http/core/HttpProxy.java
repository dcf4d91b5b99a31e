package com.ixritec.ralvitra.http.core;

import java.io.File;
import java.util.Map;

/**
 * http请求入口，转给 {@link #init(HttpProcessor)} 设置的实现
 */
public class HttpProxy implements HttpProcessor {

    private static final HttpProxy INSTANCE = new HttpProxy();

    private static HttpProcessor processor;

    private HttpProxy() {
    }

    public static void init(HttpProcessor httpProcessor) {
        processor = httpProcessor;
    }

    public static HttpProxy instance() {
        return INSTANCE;
    }

    @Override
    public void get(String url, Map<String, Object> params, ICallback callback) {
        processor.get(url, params, callback);
    }

    @Override
    public void post(String url, Map<String, Object> params, ICallback callback) {
        processor.post(url, params, callback);
    }

    @Override
    public void put(String url, Map<String, Object> params, ICallback callback) {
        processor.put(url, params, callback);
    }

    @Override
    public void delete(String url, Map<String, Object> params, ICallback callback) {
        processor.delete(url, params, callback);
    }

    @Override
    public void uploadFile(String url, File file, ICallback callback) {
        processor.uploadFile(url, file, callback);
    }

    @Override
    public void clearUrlCache(String url) {
        processor.clearUrlCache(url);
    }

    @Override
    public void clearUrlList() {
        processor.clearUrlList();
    }
}
