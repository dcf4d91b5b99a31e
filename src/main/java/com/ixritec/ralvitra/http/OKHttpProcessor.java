/*
 * Sends HTTP requests through OkHttp for the HttpProcessor interface. get, post, put and delete
 * all go through sendRequest, which turns the parameter map into a JSON body with encodeParams,
 * builds the Request (adding signed auth headers and a locale header when the map asks for them)
 * and enqueues it. A static table keyed by URL plus parameters drops an identical request sent
 * within 15 seconds unless the map carries "can_repeat"; entries leave when the call finishes or
 * through clearUrlCache and clearUrlList. String results, including local failures written as
 * small JSON strings with negative codes, reach the ICallback through deliverResult on the
 * Handler's thread, while file downloads go to onSuccess directly on OkHttp's callback thread.
 */
package com.ixritec.ralvitra.http;

import android.os.Handler;
import android.text.TextUtils;

import com.ixritec.ralvitra.http.core.FileDownload;
import com.ixritec.ralvitra.http.core.HttpProcessor;
import com.ixritec.ralvitra.http.core.ICallback;
import com.ixritec.ralvitra.util.AppConfig;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OKHttpProcessor implements HttpProcessor {
    private static final String TAG = OKHttpProcessor.class.getSimpleName();
    /**
     * Shared client that enqueues every call made by sendRequest; uploadFile builds its own client
     * instead.
     */
    private OkHttpClient client;
    private Handler handler;
    private static final String JSON_TYPE = "application/json";

    public OKHttpProcessor() {
        super();
        client = null;
        handler = null;
        client = new OkHttpClient();
        // The no-argument Handler binds to the Looper of the constructing thread, so that thread
        // must have one; every deliverResult call posts its callback there.
        handler = new Handler();

        File cacheFile = new File(AppConfig.cachePath);
        Cache cache = new Cache(cacheFile, 1024 * 1024 * 10);//10Mb
        OkHttpClient.Builder builder = client.newBuilder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.cache(cache);
    }

    //==============================================Begin real Okhttp Class
    private class MyOkhttpCallback implements Callback {
        /**
         * Key under which sendRequest stored this call in requestTimes; both completion paths
         * remove it so the same request can go out again at once.
         */
        private String requestData;
        private String url;
        private ICallback callback;


        public MyOkhttpCallback() {
            super();
        }

        public MyOkhttpCallback(String requestData, String url, ICallback callback) {
            super();
            this.requestData = requestData;
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Removing the key before reporting means a retry started from the failure callback is
            // not treated as a duplicate.
            requestTimes.remove(requestData);
            Logger.info("http 请求失败的原因===：" + e.toString() + "," + url);
            //网络异常:-3000; 请求超时:-3003; socket 异常:-3004
            if (e instanceof SocketTimeoutException) {
                deliverResult("{\"code\":\"-3003\",\"msg\":\"http请求超时\"}", false, callback);
            } else if (e instanceof ConnectException) {
                deliverResult("{\"code\":\"-3004\",\"msg\":\"http连接异常\"}", false, callback);
            } else {
                deliverResult("{\"code\":\"-3000\",\"msg\":\"http请求失败\"}", false, callback);
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            requestTimes.remove(requestData);
            // isSuccessful covers status codes 200 to 299; any other status falls through to the
            // -3000 failure below.
            if (response.isSuccessful()) {
                if (response.body() == null) {
                    deliverResult("{\"code\":\"-3002\",\"msg\":\"http返回内容为空\"}", false, callback);
                } else if (response.body().contentType() == null) {
                    deliverResult("{\"code\":\"-3001\",\"msg\":\"http返回内容类型错误\"}", false, callback);
                    Logger.debug("Response[" + call.request().url().toString() + "]\n服务端未设置contentType，app不能解析此响应");
                } else {
                    String contentType = response.body().contentType().toString();
                    String resMsg = null;
                    Logger.debug("contentType=" + contentType);
                    // Routing is by content type: JSON or plain text is passed on as a success
                    // string, HTML is reported as the -3001 type error, and any other type is
                    // treated as a file download.
                    if (contentType.contains("/json") || contentType.contains("text/plain")) {
                        Logger.info("httpProcessor", "onResponse 1");
                        // string() reads the whole body and closes it, so the body can only be
                        // consumed once on this path.
                        resMsg = response.body().string();
                        deliverResult(resMsg, true, callback);
                    } else if (contentType.contains("text/html")) {
                        // The HTML body is read only for the log; the caller gets the fixed -3001
                        // JSON.
                        Logger.debug("返回内容为网页类型, 要求为json，请检查：" + response.body().string());
                        deliverResult("{\"code\":\"-3001\",\"msg\":\"http返回内容类型错误\"}", false, callback);
                    } else {
                        // contentLength() is -1 when the length is unknown, giving 0 here; a
                        // 2048-byte body gives 2049.
                        long fileSize = response.body().contentLength() + 1;
                        String contentDisposition = "Content-Disposition";
                        String dispositionHeader = response.header(contentDisposition);// "Content-Disposition"
                        Logger.debug("dispositionHeader=" + dispositionHeader);

                        String fileName = null;
                        if (contentType.contains("image")) {
                            if (dispositionHeader != null && dispositionHeader.toLowerCase().contains("filename="))
                                fileName = dispositionHeader.substring(dispositionHeader.lastIndexOf("filename=") + 9).trim();
                            else
                                fileName = "image" + System.currentTimeMillis();
                        } else if (dispositionHeader != null && dispositionHeader.toLowerCase().contains("filename")) {
                            fileName = dispositionHeader.substring(dispositionHeader.lastIndexOf("=") + 1).trim();
                            if (fileName.startsWith("\"") && fileName.endsWith("\""))
                                fileName = fileName.substring(1, fileName.length() - 1);
                        } else {
                            // 从路径中获取
                            fileName = url.substring(url.lastIndexOf("/") + 1);
                        }
                        // resMsg is used only for the log line after the branches.
                        resMsg = "fileName:" + fileName + " fileSize=" + fileSize;

                        // 保存文件流
                        byte[] tmpBuffer = response.body().bytes();
                        // The whole body is buffered in memory first, so the stream handed to the
                        // caller stays readable after the response is gone.
                        FileDownload fd = new FileDownload();
                        fd.setFileName(fileName);
                        fd.setFileSize(fileSize);
                        fd.setInputStream(new ByteArrayInputStream(tmpBuffer));
                        // Unlike deliverResult, this onSuccess runs on OkHttp's worker thread, not
                        // the Handler's thread.
                        if (callback != null) {
                            callback.onSuccess(fd);
                        }
                    }
                    Logger.debug("Response[" + call.request().url().toString() + "]\n" + resMsg);
                }
            } else {
                Logger.debug("Response[" + call.request().url().toString() + "]\n" + response.toString());
                // A non-2xx status is reported with the generic -3000 code; only the log keeps the
                // status details.
                deliverResult("{\"code\":\"-3000\",\"msg\":\"http请求失败\"}", false, callback);
            }
        }
    }

    //==============================================End   real Okhttp Class

    //==============================================Begin 防止重复发送方案
    private static Map<String, Long> requestTimes = new Hashtable<>();

    /**
     * Keys are url plus params.toString(), so a substring match is used; only the first match in
     * Hashtable iteration order is removed, leaving others with the same URL.
     */
    @Override
    public void clearUrlCache(String url) {

        String findkey = null;
        Set<String> set = requestTimes.keySet();
        for (String key : set) {
            if (key.contains(url)) {
                findkey = key;
                break;
            }
        }
        if (findkey != null) {
            Logger.info(TAG, "findkey : " + findkey);
            requestTimes.remove(findkey);
        }
    }

    @Override
    public void clearUrlList() {
        // requestTimes is static, so this clears the pending entries of every instance.
        requestTimes.clear();
    }
    //==============================================End   防止重复发送方案

    @Override
    public void delete(final String url, final Map<String, Object> params, final ICallback callback) {
        sendRequest(url, "DELETE", params, callback);
    }

    @Override
    public void get(final String url, final Map<String, Object> params, final ICallback callback) {
        // GET carries no body, but params still decide the auth headers, the locale header and the
        // duplicate key.
        sendRequest(url, "GET", params, callback);
    }

    @Override
    public void post(final String url, final Map<String, Object> params, final ICallback callback) {
        sendRequest(url, "POST", params, callback);
    }

    @Override
    public void put(final String url, final Map<String, Object> params, final ICallback callback) {
        sendRequest(url, "PUT", params, callback);
    }

    @Override
    public void uploadFile(final String url, File file, final ICallback callback) {
        // Uploads always require the server connection flag, whatever the parameters, and fail
        // with -3004 without sending.
        if (!AppConfig2.wanConnected) {
            Logger.info(TAG, "uploadFile 但当前与服务器连接断开");
            if (callback != null)
                deliverResult("{\"code\":\"-3004\",\"msg\":\"http连接异常\"}", false, callback);
            return;
        }

        // One form part named "file" carries the raw file under its own name.
        MultipartBody.Builder builder = new MultipartBody.Builder();

        // set type
        builder.setType(MultipartBody.FORM);

        // wrap files
        builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + file.getName() + "\""),
                RequestBody.create(MediaType.parse("multipart/form-data"), file));
        MultipartBody multipartBody = builder.build();

        Request okrequest = null;
        try {
            // set headers
            Request.Builder requestBuilder = new Request.Builder();
            // The signature uses an empty body and always includes the uid header.
            addAuthHeaders(requestBuilder, url, "POST", "", true);

            // invoke url
            requestBuilder.url(url).post(multipartBody);
            okrequest = requestBuilder.build();
        } catch (Exception e) {
            Logger.debug(TAG, "uploadFile error : " + e.getMessage());
        }
        // If building the request threw, only the log line above results and the callback gets
        // nothing.
        if (okrequest != null) {
            // A fresh client with 60-second timeouts is built per upload; builder2.build() makes
            // those settings take effect.
            OkHttpClient tempClient = new OkHttpClient();
            File cacheFile = new File(AppConfig.cachePath);
            Cache cache = new Cache(cacheFile, 1024 * 1024 * 10);//10Mb

            OkHttpClient.Builder builder2 = tempClient.newBuilder();
            builder2.connectTimeout(60, TimeUnit.SECONDS);
            builder2.readTimeout(60, TimeUnit.SECONDS);
            builder2.writeTimeout(60, TimeUnit.SECONDS);
            builder2.cache(cache);
            tempClient = builder2.build();
            // Uploads never touch requestTimes, so they are not deduplicated.
            tempClient.newCall(okrequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.info("http 请求失败的原因===：" + e.toString());
                    //网络异常:-3000; 请求超时:-3003; socket 异常:-3004
                    if (e instanceof SocketTimeoutException) {
                        deliverResult("{\"code\":\"-3003\",\"msg\":\"http请求超时\"}", false, callback);
                    } else if (e instanceof ConnectException) {
                        deliverResult("{\"code\":\"-3004\",\"msg\":\"http连接异常\"}", false, callback);
                    } else {
                        deliverResult("{\"code\":\"-3000\",\"msg\":\"http请求失败\"}", false, callback);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Logger.info(TAG, "uploadFile response : " + response.toString());
                    if (response.isSuccessful()) {
                        if (response.body() == null) {
                            deliverResult("{\"code\":\"-3002\",\"msg\":\"http返回内容为空\"}", false, callback);
                            return;
                        }
                        String resp = response.body().string();
                        Logger.verbose(TAG, "onResponse body:" + resp);
                        deliverResult(resp, true, callback);
                    } else {
                        deliverResult("{\"code\":\"-3000\",\"msg\":\"http请求失败\"}", false, callback);
                    }
                }
            });

        }
    }

    private boolean needsLogin(Map<String, Object> params) {
        // Only the presence of the key counts; need_login mapped to false still requires login.
        return params != null && params.containsKey("need_login");
    }

    private void sendRequest(final String url, final String method, final Map<String, Object> params, final ICallback callback) {
        Logger.debug(method + ":" + url);
        // A login-only request while disconnected is reported as -3004 and never enqueued or
        // recorded.
        if (needsLogin(params) && !AppConfig2.wanConnected) {
            Logger.info(TAG, "此请求需要登录，但当前与服务器连接断开");
            if (callback != null)
                deliverResult("{\"code\":\"-3004\",\"msg\":\"http连接异常\"}", false, callback);
            return;
        }
        Request okrequest = null;
        // Any exception while building, such as a non-String locale value or an unknown method
        // leaving the URL unset, is reported as -3005.
        try {
            okrequest = buildRequest(url, method, params);
        } catch (Exception e) {
            Logger.debug(TAG, "request error : " + e.getMessage());
            if (callback != null)
                deliverResult("{\"code\":\"-3005\",\"msg\":\"http请求异常\"}", false, callback);
            return;
        }
        Logger.debug("headers=" + okrequest.headers().toString());
        String requestData;
        if (params == null)
            requestData = url;
        else
            requestData = url + params.toString();
        // can_repeat skips the check but still records the time, so a later call with the same key
        // and no can_repeat is blocked.
        if (params != null && params.containsKey("can_repeat")) {
            requestTimes.put(requestData, System.currentTimeMillis());
            client.newCall(okrequest).enqueue(new MyOkhttpCallback(requestData, url, callback));
        } else {
            Long time = requestTimes.get(requestData);
            long now = System.currentTimeMillis();
            // With a 15000 ms window, a repeat 10 s after the first send is dropped with only a
            // log line and no callback; one at 16 s goes out.
            if (time != null && now - time <= 15 * 1000) {
                Logger.error(TAG, requestData + ":正在发送中，不要重复发送");
                return;
            } else {
                requestTimes.put(requestData, System.currentTimeMillis());
                client.newCall(okrequest).enqueue(new MyOkhttpCallback(requestData, url, callback));
            }
        }
    }

    private Request buildRequest(String url, String method, Map<String, Object> params) {
        Request.Builder builder = new Request.Builder();
        // The encoded body is computed once because it is both sent and fed into the signature.
        String msg = encodeParams(params);
        if ("POST".equalsIgnoreCase(method)) {
            // An empty POST sends "{}", and the signature also uses "{}".
            if (TextUtils.isEmpty(msg))
                msg = "{}";
            builder.url(url).post(toJsonBody(msg));
        } else if ("DELETE".equalsIgnoreCase(method)) {
            builder.url(url);
            // DELETE without params goes out with no body; with params, even control flags only,
            // it carries the JSON body, possibly empty.
            if (params == null)
                builder.delete();
            else
                builder.delete(toJsonBody(msg));
        } else if ("PUT".equalsIgnoreCase(method)) {
            builder.url(url).put(toJsonBody(msg));
        } else if ("GET".equalsIgnoreCase(method)) {
            builder.url(url).get();
        }
        //如果需要登录才能访问的请求，添加认证头
        if (needsLogin(params)) {
            // need_uid, like need_login, counts by presence only.
            addAuthHeaders(builder, url, method.toUpperCase(), msg, params.containsKey("need_uid"));
        }

        //添加语言头
        if (params != null && params.containsKey("locale")) {
            // The value must be a String; anything else throws here and sendRequest reports -3005.
            builder.header("locale", (String) params.get("locale"));
        }
        return builder.build();
    }

    /**
     * 给request添加认证头
     *
     * @param builder builder
     * @param requestUrl 请求url
     * @param requestMethod 请求方法
     * @param requestBody 请求参数
     * @param needUid 是否需要uid
     */
    private void addAuthHeaders(Request.Builder builder, String requestUrl, String requestMethod, String requestBody, boolean needUid) {
        // Nothing is added while disconnected, so the request goes out unsigned.
        if (AppConfig2.wanConnected) {
            //去掉url中的查询参数
            int firstQuestionIndex = requestUrl.indexOf('?');
            if (firstQuestionIndex > 0)
                requestUrl = requestUrl.substring(0, firstQuestionIndex);

            String SERVER_TIME_TS_KEY = "ts";
            String TOKEN_OPEN_ID_KEY = "openId";
            String TOKEN_UID_KEY = "uid";
            String TOKEN_SIGN_KEY = "sign";
            String openId = AppConfig2.currentUser.getOpenId();
            // The timestamp is the local clock shifted by the stored server offset, and the same
            // value goes into the signature and the ts header.
            String ts = String.valueOf(System.currentTimeMillis() + AppConfig2.serverTimeOffset);
            String fullUrl = requestUrl.substring(requestUrl.indexOf(':') + 3);
            if (fullUrl.contains("?"))
                fullUrl = fullUrl.substring(0, fullUrl.indexOf("?"));
            String relativeUrl = fullUrl.substring(fullUrl.indexOf('/'));
            // For a POST with body {} the signed text is POST/v1/items{} followed by ts and the
            // user's API key; the log below leaves the key out.
            String srcText = requestMethod + relativeUrl + requestBody + ts + AppConfig2.currentUser.getAPIkey();
            Logger.debug("srcSign:" + requestMethod + relativeUrl + requestBody + ts);
            String sign = RalvitraUtils.sha1(srcText);

            builder.header(SERVER_TIME_TS_KEY, ts)
                    .header(TOKEN_OPEN_ID_KEY, openId == null ? "" : openId)
                    .header(TOKEN_SIGN_KEY, sign);
            if (needUid)
                builder.header(TOKEN_UID_KEY, AppConfig2.currentUser.getUid());
        }
    }

    private RequestBody toJsonBody(String content) {
        Logger.debug("params:" + content);
        // OkHttp encodes the string as UTF-8 because the media type names no charset.
        return RequestBody.create(MediaType.parse(JSON_TYPE), content);
    }

    private String encodeParams(Map<String, Object> params) {
        if (params == null)
            return "";
        // A json_string value is sent verbatim and every other data key is ignored; control flags
        // still take effect elsewhere.
        if (params.containsKey("json_string")) {
            return (String) params.get("json_string");
        } else {
            JSONObject jsonObject = new JSONObject();
            for (String key : params.keySet()) {
                // Control keys are left out of the body; for {name=a, need_login=true} the result
                // is {"name":"a"}.
                if (!("locale".equals(key) || "need_login".equals(key) || "can_repeat".equals(key) || "need_uid".equals(key))) {
                    Object obj = params.get(key);
                    if (obj == null)
                        continue;
                    try {
                        jsonObject.put(key, obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // An empty object becomes "", which buildRequest turns into "{}" for POST.
            return jsonObject.length() > 0 ? jsonObject.toString() : "";
        }
    }

    private void deliverResult(final String result, final boolean success, final ICallback callback) {
        // With no callback nothing is posted at all.
        if (callback == null)
            return;
        // Posting moves onSuccess and onFailed onto the Handler's thread, away from OkHttp's
        // worker threads.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (success)
                    callback.onSuccess(result);
                else
                    callback.onFailed(result);
            }
        });
    }
}
