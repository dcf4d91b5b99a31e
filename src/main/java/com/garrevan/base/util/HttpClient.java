package com.garrevan.base.util;

import com.garrevan.base.http.HttpRequest;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;

/**
 * 执行HttpRequest：在调用者的线程里同步请求，再把返回的内容交给请求解析
 *
 */
public class HttpClient {
	private static final String TAG = "HttpClient";
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private static HttpClient instance;
	private final OkHttpClient client;

	private HttpClient() {
		client = new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS).build();
	}

	public static synchronized HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	public void send(HttpRequest request) {
		send(request, null);
	}

	/**
	 * @param headers 附加的请求头，可为null
	 */
	public void send(HttpRequest request, Map<String, String> headers) {
		Request.Builder builder = new Request.Builder().url(request.getUrl());
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				builder.header(e.getKey(), e.getValue());
			}
		}
		String method = request.getMethod() == null ? "GET" : request.getMethod().toUpperCase();
		if ("GET".equals(method) || "DELETE".equals(method)) {
			builder.method(method, null);
		} else {
			String data = request.getData() == null ? "" : request.getData();
			builder.method(method, RequestBody.create(JSON, data));
		}
		String body;
		try (Response response = client.newCall(builder.build()).execute()) {
			body = response.body() == null ? null : response.body().string();
		} catch (IOException e) {
			LogUtils.logWarn(TAG, request.getUrl() + " connect failed: " + e.getMessage());
			request.onConnectFailed();
			return;
		}
		try {
			request.parseResponse(body);
		} catch (JSONException e) {
			LogUtils.logWarn(TAG, request.getUrl() + " bad response: " + e.getMessage());
			request.applyMessage(e.getMessage());
		}
	}
}
