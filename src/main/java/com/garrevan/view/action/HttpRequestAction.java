/*
 * Sends an HTTP request described by configured url, method, params and values strings, then
 * reports the outcome through the inherited value and a callback condition. perform resolves the
 * URL and hands off to requestData, which checks the network and then works on a background
 * thread. That thread builds a parameter map: either plain pairs, or, for special infrared
 * devices, pairs whose dvid/value are rewritten into an infrared code payload by getOptCodeStr.
 * The response body is kept in data for getData, and clear() sets a flag that the worker checks to
 * stop reporting.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.define.Constant;
import com.garrevan.base.define.Constant.IR_KTB_AID;
import com.garrevan.base.define.Constant.IR_KTB_AID_VALUE;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.http.CustomRequest;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.HttpUtil;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.view.R;
import com.garrevan.view.data.DataHolder;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ViewUtils;
import com.ixritec.ralvitra.bean.export.Custom;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.HttpProxy;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as a runnable action and as a data source: after a request, getData exposes the
 * response and getValue exposes a status string.
 */
public class HttpRequestAction extends BaseAction implements DataHolder {
    private static final String TAG = HttpRequestAction.class.getSimpleName();
    /**
     * Resolved through getRealValue on each attempt and matched case-insensitively against POST,
     * DELETE, PUT and GET.
     */
    private String method = "post";
    /**
     * Set by clear() and reset by perform(); the worker thread reads it to skip reporting a result
     * after the action has been cleared.
     */
    private boolean clearFlag = false;
    /**
     * Written from the worker thread on the request path that uses CustomRequest; read by getData.
     */
    private JSONObject data;
    /**
     * Compared with the exact string "true"; any other value makes special devices use the plain
     * parameter builder.
     */
    private String needTransfer = "true";
    private String url;
    /**
     * Comma-separated parameter names, paired by position with the resolved values string.
     */
    private String params;
    private String values;
    /**
     * Run through DeviceViewHelper.executeCondition on every reported outcome: success, failure,
     * no network or missing params.
     */
    private Condition callbackCondition;

    @Override
    public void removeData() {

    }

    @Override
    public void clear() {
        clearFlag = true;
    }

    @Override
    public JSONObject getData() {
        // Unwraps a response shaped like {"data":{...}} only when the inner object exists and has
        // at least one key; an empty or non-object "data" falls through to the whole response.
        if (data != null && data.has("data")) {
            JSONObject sub = data.optJSONObject("data");
            if (sub != null && sub.length() > 0) {
                return sub;
            }
        }
        return data;
    }

    public String getUrl(String url0) {
        String url;
        // Any string containing a scheme is used as is; anything else is treated as a path, so
        // "device/list" becomes ServerConfig.apiV2Base + "device/list". url0 must not be null.
        if (url0.contains("http://") || url0.contains("https://")) {
            url = url0;
        } else {
            url = ServerConfig.apiV2Base + url0;
        }
        return url;
    }


    /**
     * Turns one air-conditioner attribute change into a JSON payload holding the single matching
     * infrared command from the device's code library, or null when any input, the library, the
     * current status or the matching command is missing.
     */
    private String getOptCodeStr(BaseDevice baseDevice, String aid, String value) {
        if (baseDevice == null
                || aid == null
                || value == null) {
            return null;
        }
        JSONObject codeJson = IRDeviceGlobal.getIRLib(baseDevice);
        if (codeJson == null) {
            return null;
        }

        JSONObject rcCommandJson = codeJson.optJSONObject("rc_command");
        // Both the current temperature and mode come from the device status object "as"; without
        // both, no key can be built, since most keys append a temperature.
        String currentTemp = null, currentMode = null;
        JSONObject deviceStatusJson = baseDevice.getStatusJson();
        if (deviceStatusJson != null) {
            JSONObject asJson = deviceStatusJson.optJSONObject("as");
            if (asJson != null) {
                currentTemp = asJson.optString(IR_KTB_AID.CURRENT_TEMP.getAid(), "");
                currentMode = asJson.optString(IR_KTB_AID.MODE.getAid(), "");
            }
        }
        LogUtils.logError(TAG, "getOptCodeStr currentTemp,currentMode:" + currentTemp + "," + currentMode);
        if (TextUtils.isEmpty(currentTemp) || TextUtils.isEmpty(currentMode)) {
            return null;  //没有温度值和模式，无法转换
        }
        String key = null;
        boolean needAppendTemp = false;
        // Switching on picks the key for the current mode. Cooling and heating keys carry the
        // current temperature, so cooling at "26" gives the AR key followed by "26"; auto, blast
        // and dehumidify keys have no temperature.
        if (aid.equals(IR_KTB_AID.SWITCH.getAid())) {
            if (value.equals(IR_KTB_AID_VALUE.SWITCH_ON.getValue())) {
                if (currentMode.equals(IR_KTB_AID_VALUE.MODE_COLD.getValue())) { //制冷
                    key = IR_YAOKAN_KEY_VERSION_1.AR.getKey() + currentTemp;
                } else if (currentMode.equals(IR_KTB_AID_VALUE.MODE_HOT.getValue())) { //制热
                    key = IR_YAOKAN_KEY_VERSION_1.AH.getKey() + currentTemp;
                } else if (currentMode.equals(IR_KTB_AID_VALUE.MODE_AUTO.getValue())) { //自动
                    key = IR_YAOKAN_KEY_VERSION_1.AA.getKey();
                } else if (currentMode.equals(IR_KTB_AID_VALUE.MODE_BLAST.getValue())) { //送风
                    key = IR_YAOKAN_KEY_VERSION_1.AW.getKey();
                } else if (currentMode.equals(IR_KTB_AID_VALUE.MODE_DEHUMIDIFICATION.getValue())) { //除湿
                    key = IR_YAOKAN_KEY_VERSION_1.AD.getKey();
                } else {
                    LogUtils.logWarn(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aid + "," + value);
                }
            } else if (value.equals(IR_KTB_AID_VALUE.SWITCH_OFF.getValue())) {
                key = IR_YAOKAN_KEY_VERSION_1.OFF.getKey();
            }
        } else if (aid.equals(IR_KTB_AID.MODE.getAid())) {
            if (value.equals(IR_KTB_AID_VALUE.MODE_COLD.getValue())) {  //制冷
                key = IR_YAOKAN_KEY_VERSION_1.AR.getKey();
                needAppendTemp = true;
            } else if (value.equals(IR_KTB_AID_VALUE.MODE_HOT.getValue())) {  //制热
                key = IR_YAOKAN_KEY_VERSION_1.AH.getKey();
                needAppendTemp = true;
            } else if (value.equals(IR_KTB_AID_VALUE.MODE_AUTO.getValue())) {  //自动
                key = IR_YAOKAN_KEY_VERSION_1.AA.getKey();
            } else if (value.equals(IR_KTB_AID_VALUE.MODE_BLAST.getValue())) {  //送风
                key = IR_YAOKAN_KEY_VERSION_1.AW.getKey();
            } else if (value.equals(IR_KTB_AID_VALUE.MODE_DEHUMIDIFICATION.getValue())) {  //除湿
                key = IR_YAOKAN_KEY_VERSION_1.AD.getKey();
            } else {
                LogUtils.logWarn(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aid + "," + value);
            }

            if (null != key && needAppendTemp) {
                key = key + currentTemp;
            }

        } else if (aid.equals(IR_KTB_AID.CURRENT_TEMP.getAid())) { //调整温度
            if (currentMode.equals(IR_KTB_AID_VALUE.MODE_COLD.getValue())) { //制冷
                key = IR_YAOKAN_KEY_VERSION_1.AR.getKey();
            } else if (currentMode.equals(IR_KTB_AID_VALUE.MODE_HOT.getValue())) { //制热
                key = IR_YAOKAN_KEY_VERSION_1.AH.getKey();
            } else {
                LogUtils.logWarn(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aid + "," + value);
            }
            if (key != null) {
                key = key + value;
            }
        }
        if (key == null) {
            return null;
        }

        if (rcCommandJson == null) {
            return null;
        }
        // The key must exist in the library's rc_command object; a temperature outside the
        // library's keys yields null here.
        JSONObject rcCommand = rcCommandJson.optJSONObject(key);
        if (rcCommand == null) {
            return null;
        }
        try {
            JSONObject j = new JSONObject();
            // Library fields zip and v default to 1 when absent; v is written under the name
            // "version".
            j.put("zip", codeJson.optInt("zip", 1));
            j.put("version", codeJson.optInt("v", 1));

            JSONObject rcCommandCode = new JSONObject();
            // Only the one chosen command is copied, so the payload holds a single rc_command
            // entry plus the requested aid/value under "as".
            rcCommandCode.put(key, rcCommand);
            j.put("rc_command", rcCommandCode);

            JSONObject codeKtbJson = new JSONObject();
            codeKtbJson.put(aid, value);
            j.put("as", codeKtbJson);

            return j.toString();

        } catch (JSONException e) {
            LogUtils.logWarn(TAG, "JSONException:" + e.getMessage());
        }
        return null;
    }

    /**
     * Returns a JSONArray or JSONObject depending on the first character, or null when the string
     * is null, starts with anything else, or fails to parse.
     */
    private Object isJson(String content) {
        if (content != null) {
            try {
                if (content.startsWith("[")) {
                    return new JSONArray(content);
                } else if (content.startsWith("{")) {
                    return new JSONObject(content);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds request parameters for special devices. When conversion applies, the dvid and value
     * pairs are held back and replaced by the send-code attribute id and the escaped payload from
     * getOptCodeStr.
     */
    private Map<String, Object> makeIRJsonParam(XmlContainer container, Object... objs) {
        Map<String, Object> extra = new HashMap<>();
        if (params != null) {//有参数
            if (values != null) {//有值
                String valueStr = this.getRealValue(container, values, "0", "down", objs);
                String[] paramArray = params.split(",");
                String[] valueArray = valueStr.split(",");
                //检查参数与值是否一一对应
                if (paramArray.length >= valueArray.length) {
                    boolean flag = needConvertCode(container.getPageInfo());
                    String tmp_dvid = null, tmp_value = null;
                    for (int i = 0; i < valueArray.length; i++) {
                        // Without conversion, dvid and value are copied like any other pair.
                        if (flag && ("dvid".equals(paramArray[i]) || "value".equals(paramArray[i]))) {
                            if ("dvid".equals(paramArray[i])) {
                                tmp_dvid = valueArray[i];
                            } else if ("value".equals(paramArray[i])) {
                                tmp_value = valueArray[i];
                            }
                        } else {
                            extra.put(paramArray[i], valueArray[i]);
                        }
                    }
                    // Both pairs must be present to convert; if only one was given, neither is
                    // sent.
                    if (tmp_dvid != null && tmp_value != null) {
                        String content = getOptCodeStr(container.getPageInfo(), tmp_dvid, tmp_value);
                        if (content == null) {
                            // A null map tells requestData to report failure with value "0"
                            // instead of sending.
                            return null;
                        }
                        extra.put("dvid", Constant.IR_KTB_AID.SEND_THIRD_OPT_CODE.getAid());
                        extra.put("value", CommonUtils.escapeQuotes(content));
                    }
                    //参数与值，不完全一致，多余的参数放空
                    if (paramArray.length > valueArray.length) {
                        // Only the first name past the last value gets an empty string; with names
                        // "a,b,c" and value "1", a=1 and b="" are sent and c is not.
                        extra.put(paramArray[valueArray.length], "");
                    }
                }
            }
        }
        // Present in every map from both builders; the request path that uses CustomRequest
        // removes it before sending.
        extra.put("need_login", "");
        return extra;
    }

    /**
     * Builds request parameters from the configured names and resolved values, with one special
     * case for inline JSON.
     */
    private Map<String, Object> makeJsonParam(XmlContainer container, Object... objs) {
        Map<String, Object> extra = new HashMap<>();
        if (params != null) {//有参数
            if (values != null) {//有值
                String valueStr = this.getRealValue(container, values, "0", "down", objs);
                String[] paramArray = params.split(",");

                //优先判断，value字符串，有无json格式
                if (valueStr.contains("#")) {
                    String dataStr = valueStr.replace("#", "{").replace("$", "}");
                    Object obj = isJson(dataStr);
                    if (obj == null) {
                        extra.put(paramArray[0], dataStr);
                    } else {
                        extra.put(paramArray[0], obj);
                    }
                } else {//不是json格式，则按参数与值，一一对应进行处理
                    String[] valueArray = valueStr.split(",");
                    //检查参数与值是否一一对应
                    if (paramArray.length >= valueArray.length) {
                        for (int i = 0; i < valueArray.length; i++) {
                            extra.put(paramArray[i], valueArray[i]);
                        }
                        //参数与值，不完全一致，多余的参数放空
                        if (paramArray.length > valueArray.length) {
                            extra.put(paramArray[valueArray.length], "");
                        }
                    }
                }
            }
        }
        extra.put("need_login", "");
        return extra;
    }


    /**
     * True only for a special device whose status "as" has its self-id equal to the NONE value and
     * its third-party id different from the NONE value. Only then are commands rewritten into
     * library codes.
     */
    private boolean needConvertCode(BaseDevice childDevice) {
        if (ViewUtils.isSpecialDevice(childDevice)) {
            JSONObject deviceStatusJson = childDevice.getStatusJson();
            if (null != deviceStatusJson) {
                JSONObject jsonObject = deviceStatusJson.optJSONObject("as");
                if (null != jsonObject) {
                    //红外自Id为空并且第三方id存在
                    if (jsonObject.optString(IR_KTB_AID.CURRENT_SELF_ID.getAid(), "")
                            .equals(IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE.getValue())
                        && !jsonObject.optString(IR_KTB_AID.CURRENT_THIRD_ID.getAid(), "")
                            .equals(IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void requestData(final XmlContainer container, final Context ctx, final String url, final Object... objs) {
        // Without a network the failure is reported at once on the calling thread, before any
        // worker is started.
        if (!NetworkUtils.isNetworkAvailable(ctx)) {
            value = CommonUtils.getString3(R.string.tip_network_unavailable);
            LogUtils.logError(TAG, "Request data fail:" + value);
            DeviceViewHelper.executeCondition(container, callbackCondition, name);
        } else {
            new Thread() {
                // One attempt; count starts at 1 and each failure that qualifies for a retry calls
                // request again with count + 1. The limit i <= 3 allows three attempts in all:
                // after the third failure i is 4 and the failure is reported.
                private void request(final int count) {
                    String action = getRealValue(container, method, "0", "down", objs);
                    LogUtils.logError(TAG, "url： " + url + " method: " + action);
                    Map<String, Object> paramMap;
                    // The IR builder is chosen only for special devices with needTransfer set to
                    // "true"; other requests use makeJsonParam.
                    if (ViewUtils.isSpecialDevice(container.getPageInfo()) && needTransfer.equals("true")) {
                        paramMap = makeIRJsonParam(container, objs);
                    } else {
                        paramMap = makeJsonParam(container, objs);
                    }
                    if (paramMap == null) {
                        value = "0";
                        LogUtils.logError(TAG, "Request data fail: no params");
                        DeviceViewHelper.executeCondition(container, callbackCondition, name);
                        return;
                    }

                    // Requests to this host are sent as a JSON body through CustomRequest and
                    // HttpUtil.execute, and the result is read right after execute returns. Other
                    // URLs go through HttpProxy callbacks.
                    if (url.contains("newapi.ralvitra.net")) {
                        paramMap.remove("need_login");
                        JSONObject paramJson = new JSONObject(paramMap);
                        CustomRequest request = new CustomRequest(url, action, paramJson.toString());
                        HttpUtil.execute(request);
                        // Checked after the request so a clear() during the network call
                        // suppresses both the stored data and the condition.
                        if (clearFlag) {
                            return;
                        }
                        data = request.getResult();
                        // Finished means success ("1"); failed triggers a retry; any other state
                        // reports the request's own message as the value.
                        if (request.isFinished()) {
                            value = "1";
                            LogUtils.logError(TAG, "Request data ok");
                            DeviceViewHelper.executeCondition(container, callbackCondition, name);
                        } else if (request.isFailed()) {
                            LogUtils.logWarn(TAG, "Request data error, try again:" + count);
                            int i = count + 1;
                            if (i <= 3) { //继续尝试
                                request(i);
                            } else {
                                value = CommonUtils.getString3(R.string.tip_server_unconnect);
                                LogUtils.logError(TAG, "Request data fail:" + value);
                                DeviceViewHelper.executeCondition(container, callbackCondition, name);
                            }
                        } else {
                            value = request.getMessage();
                            LogUtils.logError(TAG, "Request data fail:" + value);
                            DeviceViewHelper.executeCondition(container, callbackCondition, name);
                        }
                    } else {
                        HttpCallback<Custom> callback = new HttpCallback<Custom>() {
                            @Override
                            public void onFailed(String msg) {
                                // Once cleared, failures are dropped silently, including any
                                // retry.
                                if (clearFlag) {
                                    return;
                                }

                                // Only this exact timeout message is retried; any other failure is
                                // reported right away.
                                if ("{\"code\":\"-3003\",\"msg\":\"http请求超时\"}".equals(msg)) {
                                    LogUtils.logWarn(TAG, "Request data error, try again:" + count);
                                    int i = count + 1;
                                    if (i <= 3) { //继续尝试
                                        request(i);
                                    } else {
                                        value = CommonUtils.getString3(R.string.tip_server_unconnect);
                                        LogUtils.logError(TAG, "Request data fail:" + value);
                                        DeviceViewHelper.executeCondition(container, callbackCondition, name);
                                    }
                                } else {
                                    try {
                                        // A JSON failure body supplies its "msg" as the value; a
                                        // body without "msg", or one that is not JSON, falls back
                                        // to the server-unreachable text.
                                        JSONObject jsonObject = new JSONObject(msg);
                                        if (jsonObject.has("msg")) {
                                            value = jsonObject.getString("msg");
                                        } else {
                                            value = AppContext.context.getString(R.string.tip_server_unconnect);
                                        }
                                    } catch (JSONException e) {
                                        LogUtils.logWarn(TAG, "服务器返回数据异常");
                                        value = AppContext.context.getString(R.string.tip_server_unconnect);
                                    }
                                    LogUtils.logError(TAG, "Request data fail:" + value);
                                    DeviceViewHelper.executeCondition(container, callbackCondition, name);
                                }
                            }

                            @Override
                            public void onSuccess(Custom data) {
                                LogUtils.logError(TAG, "Request data ok");
                                value = "1";
                                DeviceViewHelper.executeCondition(container, callbackCondition, name);
                            }
                        };
                        // An action that matches none of the four names sends nothing, so no
                        // condition is fired for it.
                        if ("POST".equalsIgnoreCase(action)) {
                            HttpProxy.instance().post(url, paramMap, callback);
                        } else if ("DELETE".equalsIgnoreCase(action)) {
                            HttpProxy.instance().delete(url, paramMap, callback);
                        } else if ("PUT".equalsIgnoreCase(action)) {
                            HttpProxy.instance().put(url, paramMap, callback);
                        } else if ("GET".equalsIgnoreCase(action)) {
                            HttpProxy.instance().get(url, paramMap, callback);
                        }
                    }
                }

                @Override
                public void run() {
                    // Lets a clear() that arrives before the thread starts cancel the request
                    // before anything is sent.
                    if (clearFlag) {
                        return;
                    }
                    int count = 1;
                    request(count);
                }
            }.start();
        }
    }

    @Override
    public boolean perform(XmlContainer container, Context ctx, Object... objs) {
        // Reset so a clear() from an earlier run does not suppress this request.
        clearFlag = false;
        // The URL is resolved once per perform and reused by every retry, while method and
        // parameters are resolved again on each attempt.
        final String url = getUrl(getRealValue(container, this.url, "0", "down", objs));
        requestData(container, ctx, url, objs);
        return true;
    }

    @Override
    public String getValue() {
        // Reports "0" until an outcome has been recorded.
        return value == null ? "0" : value;
    }

    public void setCallbackCondition(Condition callbackCondition) {
        this.callbackCondition = callbackCondition;
    }
}
