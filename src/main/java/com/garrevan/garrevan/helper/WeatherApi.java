package com.garrevan.garrevan.helper;

import android.text.TextUtils;

import com.garrevan.base.define.AppConfig;
import com.garrevan.base.http.CustomRequest;
import com.garrevan.base.util.HttpUtil;
import com.garrevan.base.util.LogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WeatherApi {
    private static String TAG = "";

    public static JSONObject fetchWeather(String lat, String lng) {
        if (AppConfig.lastNewsToken == null) {
            LogUtils.logWarn(TAG, "阿里天气APPCODE未配置，天气无法使用！");
            return null;
        }
        Map<String, String> header = new HashMap<String, String>();
        header.put("Authorization", "APPCODE " + AppConfig.lastNewsToken);
        JSONObject result = null;
        Map<String, String> params = new HashMap<>();
        params.put("from", "5");
        params.put("lat", lat);
        params.put("lng", lng);
        try {
            String url = buildRequestUrl("http://ali-weather.showapi.com", "/gps-to-weather", params);
            CustomRequest request = new CustomRequest(url, "GET");
            request.setNeedAuth(false);
            HttpUtil.sendRequestWithParams(request, header);
            JSONObject jsonObject = request.getResult();
            if (jsonObject != null && jsonObject.optString("showapi_res_code").equals("0")) {
                if (jsonObject.has("showapi_res_body"))
                    result = jsonObject.optJSONObject("showapi_res_body");
            } else {
                LogUtils.logWarn(TAG, "天气接口异常");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static String buildRequestUrl(String host, String path, Map<String, String> querys) throws UnsupportedEncodingException {
        StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(host);
        if (!TextUtils.isEmpty(path)) {
            sbUrl.append(path);
        }
        if (null != querys) {
            StringBuilder sbQuery = new StringBuilder();
            for (Map.Entry<String, String> query : querys.entrySet()) {
                if (0 < sbQuery.length()) {
                    sbQuery.append("&");
                }
                if (TextUtils.isEmpty(query.getKey()) && !TextUtils.isEmpty(query.getValue())) {
                    sbQuery.append(query.getValue());
                }
                if (!TextUtils.isEmpty(query.getKey())) {
                    sbQuery.append(query.getKey());
                    if (!TextUtils.isEmpty(query.getValue())) {
                        sbQuery.append("=");
                        sbQuery.append(URLEncoder.encode(query.getValue(), "utf-8"));
                    }
                }
            }

            if (0 < sbQuery.length()) {
                sbUrl.append("?").append(sbQuery);
            }
        }

        return sbUrl.toString();
    }
}
