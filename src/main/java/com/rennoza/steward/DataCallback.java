/*
 * Sends the app's backend requests through HttpProxy: binding and unbinding a device, loading
 * provinces, cities and districts, listing and adding communities, and saving user registration
 * details. Each public method builds a URL from Server.baseUrl, fills an ordered parameter map and
 * passes an anonymous HttpCallback. Results go out either as BroadcastHandler messages keyed by
 * MessageCodes or through a caller's Callback2. Every onFailed handler passes the raw error
 * through parseErrorMessage first. The three region fetches also store non-empty results in
 * RegionCache's static collections.
 */
package com.rennoza.steward;

import android.text.TextUtils;

import com.rennoza.steward.bean.CommunityInfo;
import com.rennoza.steward.bean.UserRegDetailInfo;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.error.ErrorCodes;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtils;
import com.ixritec.ralvitra.bean.export.Custom;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.HttpProxy;
import com.ixritec.ralvitra.util.Server;
import com.ixritec.scene.bean.City;
import com.ixritec.scene.bean.District;
import com.ixritec.scene.bean.Province;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口请求数据回调
 **/
public class DataCallback {

    private static String TAG = "b";
    private static final int DEFAULT_CODE = 0;

    /**
     * 绑定设备
     *
     * @param deviceId 设备ID
     */
    public static void bindDevice(String deviceId) {
        // A null or empty id returns before any request, so listeners get neither a success nor a
        // failure message.
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        HttpCallback httpCallback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer content) {
                // The Integer returned by the server is ignored; only the message code is
                // broadcast.
                BroadcastHandler.sendMsg(MessageCodes.DEVICE_BIND_SUCCESS);
                LogUtils.logInfo(TAG, "addDeviceBoundRecord onSuccess");
            }

            @Override
            public void onFailed(String msg) {
                // The failure broadcast carries the readable text from parseErrorMessage, not the
                // raw response body.
                BroadcastHandler.sendMsg(MessageCodes.DEVICE_BIND_FAILED, parseErrorMessage(msg));
                LogUtils.logInfo(TAG, "addDeviceBoundRecord onFailed : " + msg);
            }
        };
        String url = Server.baseUrl + "/yr/userInfo/installation";
        // LinkedHashMap keeps the parameters in the order they are put.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("deviceId", deviceId);
        params.put("need_login", "");

        HttpProxy.instance().post(url, params, httpCallback);
    }

    /**
     * Turns a failure body into display text. For {"code":"1001"} it returns ErrorCodes' message
     * for "1001". A JSON object without "code" is returned unchanged. Text that does not parse as
     * a JSON object gives the tip_server_unconnect string.
     */
    private static String parseErrorMessage(String msg) {
        LogUtils.logWarn(TAG, "parseErrorInfo=======" + msg);
        try {
            JSONObject json = new JSONObject(msg);
            if (json.has("code")) {
                String erroCode = json.getString("code");
                return ErrorCodes.getInstance().getMessage(erroCode);
            }
            return msg;
        } catch (JSONException e) {
            return AppContext.context.getString(R.string.tip_server_unconnect);
        }
    }

    /**
     * 解绑设备
     *
     * @param deviceId 设备ID
     */
    public static void unbindDevice(String deviceId) {
        // Same guard as bindDevice: an empty id sends nothing and broadcasts nothing.
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }
        HttpCallback httpCallback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer content) {
                BroadcastHandler.sendMsg(MessageCodes.DEVICE_UNBIND_SUCCESS);
                LogUtils.logInfo(TAG, "removeDeviceBoundRecord onSuccess");
            }

            @Override
            public void onFailed(String msg) {
                BroadcastHandler.sendMsg(MessageCodes.DEVICE_UNBIND_FAILED, parseErrorMessage(msg));
                LogUtils.logInfo(TAG, "removeDeviceBoundRecord onFailed : " + msg);
            }
        };
        String url = Server.baseUrl + "/yr/userInfo/yrUnBind";
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("deviceId", deviceId);
        params.put("need_login", "");

        HttpProxy.instance().post(url, params, httpCallback);
    }

    /**
     * 回调
     **/
    public interface Callback2 {
        /**
         * The region fetches pass their list here typed as Object, so callers must cast it to the
         * list type of the fetch they made. The value may be null if the server returned none.
         */
        void onSuccess(Object content);

        void onFailed(String msg);
    }

    /** 选择器的数据回调 */
    public interface ResultCallback extends Callback2 {
    }

    /**
     * A non-empty response replaces the cached provinces. A null or empty response leaves the old
     * cache as it is but is still handed to the callback. callback2 may be null.
     */
    public static void fetchProvinces(Callback2 callback2) {
        HttpCallback httpCallback = new HttpCallback<List<Province>>() {
            @Override
            public void onSuccess(List<Province> content) {
                if (null != content && content.size() != 0) {
                    // Clearing before addAll keeps the list equal to the latest response, with no
                    // duplicates from earlier loads.
                    RegionCache.provinces.clear();
                    RegionCache.provinces.addAll(content);
                }
                if (null != callback2) {
                    callback2.onSuccess(content);
                }
            }

            @Override
            public void onFailed(String msg) {
                if (null != callback2) {
                    callback2.onFailed(parseErrorMessage(msg));
                }
            }
        };
        String url = Server.baseUrl + "/address/1";

        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        // This request takes no query parameters, so an empty map is passed.
        HttpProxy.instance().get(url, params, httpCallback);
    }

    /**
     * For provinceId 5 this requests baseUrl/address/1/5 and stores a non-empty result at
     * citiesByProvince[5], overwriting any earlier entry for that key.
     */
    public static void fetchCities(int provinceId, Callback2 callback2) {
        HttpCallback httpCallback = new HttpCallback<List<City>>() {
            @Override
            public void onSuccess(List<City> content) {
                if (null != content && content.size() != 0) {
                    RegionCache.citiesByProvince.put(provinceId, content);
                }
                if (null != callback2) {
                    callback2.onSuccess(content);
                }
            }

            @Override
            public void onFailed(String msg) {
                if (null != callback2) {
                    callback2.onFailed(parseErrorMessage(msg));
                }
            }
        };

        String url = Server.baseUrl + "/address/1/" + provinceId;
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        HttpProxy.instance().get(url, params, httpCallback);
    }

    /**
     * The URL uses both ids, but the cache key is cityId alone. provinceId 5 and cityId 12 request
     * /address/1/5/12 and store the result at districtsByCity[12].
     */
    public static void fetchDistricts(int provinceId, int cityId, Callback2 callback2) {
        HttpCallback httpCallback = new HttpCallback<List<District>>() {
            @Override
            public void onSuccess(List<District> content) {
                if (null != content && content.size() != 0) {
                    RegionCache.districtsByCity.put(cityId, content);
                }

                if (null != callback2) {
                    callback2.onSuccess(content);
                }
            }

            @Override
            public void onFailed(String msg) {
                if (null != callback2) {
                    callback2.onFailed(parseErrorMessage(msg));
                }
            }
        };
        String url = Server.baseUrl + "/address/1/" + provinceId + "/" + cityId;
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        HttpProxy.instance().get(url, params, httpCallback);
    }

    /**
     * Community lists are only broadcast, never cached. The list payload may be null or empty.
     */
    public static void getCommunityList(int provinceId, int cityId, int districtId) {
        HttpCallback httpCallback = new HttpCallback<List<CommunityInfo>>() {
            @Override
            public void onSuccess(List<CommunityInfo> content) {
                BroadcastHandler.sendMsg(MessageCodes.VILLAGE_LIST_SUCCESS, content);
            }

            @Override
            public void onFailed(String msg) {
                BroadcastHandler.sendMsg(MessageCodes.VILLAGE_LIST_FAILED, parseErrorMessage(msg));
            }
        };
        String url = Server.baseUrl + "/yr/userInfo/getVillageList/" + provinceId + "/" + cityId + "/" + districtId;
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        HttpProxy.instance().get(url, params, httpCallback);
    }

    /**
     * The server answers with a Custom whose content is a JSON string, and the new community's id
     * is read from it.
     */
    public static void addCommunity(String villageName, int provinceId, int cityId, int districtId) {
        HttpCallback httpCallback = new HttpCallback<Custom>() {
            @Override
            public void onFailed(String msg) {
                BroadcastHandler.sendMsg(MessageCodes.VILLAGE_ADD_FAILED, parseErrorMessage(msg));
            }

            @Override
            public void onSuccess(Custom content) {
                // -1 marks "no id". If the content is not JSON or lacks "id", getInt throws, the
                // exception is caught and id stays -1, which leads to the tip_add_community_fail
                // broadcast. For {"id":42}, VILLAGE_ADD_SUCCESS is sent with 42. A server id of -1
                // is also treated as failure.
                int id = -1;
                try {
                    JSONObject jsonContent = new JSONObject(content.getContent());
                    id = jsonContent.getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (id != -1) {
                    BroadcastHandler.sendMsg(MessageCodes.VILLAGE_ADD_SUCCESS, id);
                } else {
                    BroadcastHandler.sendMsg(MessageCodes.VILLAGE_ADD_FAILED, AppContext.context.getString(R.string.tip_add_community_fail));
                }
            }
        };
        String url = Server.baseUrl + "/yr/userInfo/village/add";
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", villageName);
        params.put("provinceId", provinceId);
        params.put("cityId", cityId);
        params.put("districtId", districtId);
        HttpProxy.instance().post(url, params, httpCallback);
    }

    public static void saveUserRegDetail(UserRegDetailInfo userInfo) {

        // A null userInfo returns silently, with no broadcast.
        if (userInfo == null) {
            return;
        }
        HttpCallback httpCallback = new HttpCallback<Integer>() {
            @Override
            public void onSuccess(Integer content) {
                BroadcastHandler.sendMsg(MessageCodes.USER_INFO_SAVE_SUCCESS);
            }

            @Override
            public void onFailed(String msg) {
                BroadcastHandler.sendMsg(MessageCodes.USER_INFO_SAVE_FAILED, parseErrorMessage(msg));
            }
        };
        String url = Server.baseUrl + "/yr/userInfo/save";
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("provinceId", userInfo.getProvinceId());
        params.put("cityId", userInfo.getCityId());
        params.put("districtId", userInfo.getDistrictId());
        params.put("villageId", userInfo.getVillageId());
        // address and orderNo are sent only when non-empty. The other fields are always put, even
        // if their getters return null.
        if (!TextUtils.isEmpty(userInfo.getAddress())) {
            params.put("address", userInfo.getAddress());
        }
        // The server keys differ from the bean: username is sent as realName and orderForm as
        // orderNo.
        params.put("realName", userInfo.getUsername());
        params.put("telephone", userInfo.getTelephone());
        params.put("buyChannel", userInfo.getBuyChannel());
        if (!TextUtils.isEmpty(userInfo.getOrderForm())) {
            params.put("orderNo", userInfo.getOrderForm());
        }
        params.put("need_login", "");
        HttpProxy.instance().post(url, params, httpCallback);
    }
}
