/*
 * Builds and sends the HTTP requests for smart scenes, region lookups and weather through the
 * HttpProxy singleton, and every reply is delivered only through the caller's ICallback. Scene
 * endpoints hang off Server.baseScene and carry a need_login parameter, while the region and
 * weather endpoints use Server.baseUrl with an empty parameter map. The class is a lazily created
 * singleton with no mutable state besides that instance. The bean-based create and update calls go
 * through sceneToJson and then share the JSON-string paths. renameScene and switchSceneWithTargets
 * likewise build a JSON body and hand it to updateScene and switchScene.
 */
package com.ixritec.scene.manager;

import android.util.Log;

import com.ixritec.ralvitra.http.core.HttpProxy;
import com.ixritec.ralvitra.http.core.ICallback;
import com.ixritec.ralvitra.util.Server;
import com.ixritec.scene.bean.SmartScene;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartSceneApi {
    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile SmartSceneApi smartSceneApi = null;

    private SmartSceneApi() {}

    /**
     * Checks once without the lock on the fast path and again inside the class lock, so concurrent
     * first calls create only one instance.
     */
    public static SmartSceneApi getInstance() {
        if (smartSceneApi == null) {
            synchronized (SmartSceneApi.class) {
                if (smartSceneApi == null) {
                    smartSceneApi = new SmartSceneApi();
                }
            }
        }
        return smartSceneApi;
    }

    /**
     * Wraps the new name in a one-key JSON object and PUTs it via updateScene. If the put throws,
     * the trace is printed and an empty object is sent instead.
     */
    public void renameScene(String id, String name, ICallback iCallback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        updateScene(id,jsonObject.toString(),iCallback);
    }

    /**
     * Region lookups put the id in the path and send no parameters; for example country 86 gives
     * baseUrl + "/provinces/86".
     */
    public void getProvinces(int country_id, ICallback iCallback) {
        String url = Server.baseUrl + "/provinces/" + country_id;

        Map<String, Object> params = new LinkedHashMap<>();
        HttpProxy.instance().get(url, params, iCallback);
    }

    public void getCities(int province_id, ICallback iCallback) {
        String url = Server.baseUrl + "/cities/" + province_id;

        Map<String, Object> params = new LinkedHashMap<>();
        HttpProxy.instance().get(url, params, iCallback);
    }

    public void getDistricts(int city_id, ICallback iCallback) {
        // Districts are fetched from the /address/ path, keyed by the city id.
        String url = Server.baseUrl + "/address/" + city_id;

        Map<String, Object> params = new LinkedHashMap<>();
        HttpProxy.instance().get(url, params, iCallback);
    }

    public void getWeathers(ICallback iCallback) {
        String url = Server.baseUrl + "/weather/app";

        Map<String, Object> params = new LinkedHashMap<>();
        HttpProxy.instance().get(url, params, iCallback);
    }

    /**
     * The scene id follows a slash after baseScene. Read, update and delete all use this same URL
     * shape and differ only in HTTP method: GET, PUT and DELETE.
     */
    public void getCustomScene(String idStr, ICallback iCallback) {
        String url = Server.baseScene + "/" + idStr;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, iCallback);
    }

    /**
     * smartScene must be non-null, since sceneToJson reads its name first.
     */
    public void createSmartScene(SmartScene smartScene, ICallback iCallback) {
        String scene=sceneToJson(smartScene);
        createSceneFromJson(scene,iCallback);
    }

    /**
     * POSTs to the bare scene base URL with the scene JSON in the json_string parameter, the same
     * parameter name that updateScene and switchScene use.
     */
    public void createSceneFromJson(String scene, ICallback iCallback) {
        String url = Server.baseScene;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("need_login", "");
        params.put("json_string", scene);
        HttpProxy.instance().post(url, params, iCallback);
    }

    public void updateSmartScene(String idStr,SmartScene smartScene, ICallback iCallback) {
        String scene=sceneToJson(smartScene);
        updateScene(idStr,scene,iCallback);
    }

    public void updateScene(String idStr,String scene, ICallback iCallback) {
        String url = Server.baseScene + "/" + idStr;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("need_login", "");
        params.put("json_string", scene);
        HttpProxy.instance().put(url, params, iCallback);
    }

    /**
     * The id, status and device id all go into the path, e.g. baseScene + "/switch/12/1/devA". The
     * optional target JSON goes in json_string.
     */
    public void switchScene(int idStr, int status, String deviceId, String scene, ICallback iCallback) {
        String url = Server.baseScene + "/switch/" + idStr + "/" + status + "/" + deviceId;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("need_login", "");
        params.put("json_string", scene);
        HttpProxy.instance().post(url, params, iCallback);
    }

    public void switchSceneWithTargets(int idStr, int status, String deviceId, ArrayList<Integer> fromLightOderNo,
                                       ArrayList<String> fromLightDv, ArrayList<Integer> toLightOderNo,
                                       ArrayList<String> toLightDv, ICallback iCallback) {
        // A pair is accepted only when both lists are null, or both are non-null with equal sizes.
        // For example, orderNos [1,2] with devices [a] fails, and so does a non-null list paired
        // with null. The empty if-branch lets valid input fall through.
        if ((null == fromLightOderNo && null == fromLightDv)
                || (null != fromLightOderNo && null != fromLightDv && fromLightOderNo.size() == fromLightDv.size())) {
        } else {
            if (null != iCallback) {
                // Failure is reported as a JSON string with code -999 and no request is made. With
                // a null callback the call just returns without any report.
                iCallback.onFailed("{\"code\":\"-999\",\"msg\":\"参数不合法\"}");
            }
            return;
        }

        if ((null == toLightOderNo && null == toLightDv)
                || (null != toLightOderNo && null != toLightDv && toLightOderNo.size() == toLightDv.size())) {
        } else {
            if (null != iCallback) {
                iCallback.onFailed("{\"code\":\"-999\",\"msg\":\"参数不合法\"}");
            }
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray sceneFroms = new JSONArray();
            if (null != fromLightOderNo && null != fromLightDv && fromLightOderNo.size() == fromLightDv.size()) {
                JSONObject scene;
                for (int i = 0; i < fromLightDv.size(); i++) {
                    scene = new JSONObject();
                    scene.put("orderNo", fromLightOderNo.get(i));
                    scene.put("deviceId", fromLightDv.get(i));
                    sceneFroms.put(scene);
                }
            }
            // An empty list leaves its key out, so with both pairs null or empty the body sent is
            // {}.
            if (sceneFroms.length() != 0) {
                jsonObject.put("sceneFroms", sceneFroms);
            }

            JSONArray sceneTos = new JSONArray();
            if (null != toLightOderNo && null != toLightDv && toLightOderNo.size() == toLightDv.size()) {
                JSONObject scene;
                for (int i = 0; i < toLightDv.size(); i++) {
                    scene = new JSONObject();
                    scene.put("orderNo", toLightOderNo.get(i));
                    scene.put("deviceId", toLightDv.get(i));
                    sceneTos.put(scene);
                }
            }
            if (sceneTos.length() != 0) {
                jsonObject.put("sceneTos", sceneTos);
            }

            // Reached only after both arrays are built. If a JSONException occurs earlier, its
            // trace is printed and neither the request nor the callback happens.
            switchScene(idStr, status, deviceId, jsonObject.toString(), iCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void getRecommendSmartScenes(int deviceType, ICallback iCallback) {
        // Listing endpoints append "s" directly to baseScene instead of a slash; e.g. deviceType 3
        // gives baseScene + "s/recommend/3".
        String url = Server.baseScene + "s/recommend/" + deviceType;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, iCallback);
    }

    /**
     * Applying a scene is a GET with both the scene id and the device id in the path, and no body
     * parameters beyond need_login.
     */
    public void applyScene(int idStr, String deviceId, ICallback iCallback) {
        String url = Server.baseScene + "/apply/" + idStr + "/" + deviceId;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, iCallback);
    }

    public void getSceneUserDevices(ICallback iCallback) {
        String url = Server.baseScene + "s/self/devices";
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, iCallback);
    }

    public void getRecommendSceneDevices(int deviceType, int status, String doorId, ICallback iCallback) {
        // When doorId is given, it goes into the URL itself as a productId query rather than into
        // params; e.g. (5, 1, "d7") gives baseScene + "s/devices/5/1?productId=d7".
        String url = Server.baseScene + "s/devices/" + deviceType + "/" + status;
        if (doorId != null) {
            url += ("?productId=" + doorId);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("need_login", "");
        HttpProxy.instance().get(url, params, iCallback);
    }

    /**
     * The paging values go as parameters of a POST, not in the URL.
     */
    public void getSmartSceneRecords(int pageNo, int pageSize, ICallback iCallback) {
        String url = Server.baseScene + "s/apply/records";
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("need_login", "");
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);
        HttpProxy.instance().post(url, params, iCallback);
    }

    public void getSmartScenes(int type, int enable, int status, int pageNo, int pageSize, ICallback iCallback) {
        String url = Server.baseScene + "s";
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("need_login", "");
        params.put("type", type);
        // -1 marks enable or status as unset and leaves that key out. For example, (1, -1, 0, 1,
        // 20) sends need_login, type=1, status=0, pageNo=1 and pageSize=20.
        if (enable != -1) {
            params.put("enable", enable);
        }
        if (status != -1) {
            params.put("status", status);
        }
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);
        HttpProxy.instance().post(url, params, iCallback);
    }

    /**
     * Serializes a scene bean into the JSON body used for create and update. name and
     * conditionType are always written, and info only when non-null. sceneFroms and sceneTos
     * always appear, as empty arrays when the bean's lists are null. If a put throws, the trace is
     * printed and the partly built object is returned.
     */
    private String sceneToJson(SmartScene smartScene){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", smartScene.getName());
            jsonObject.put("conditionType", smartScene.getConditionType());

            if (smartScene.getInfo()!=null){
                jsonObject.put("info", smartScene.getInfo());
            }

            //场景判断条件
            JSONArray sceneFroms = new JSONArray();
            if (smartScene.getSceneFroms()!=null){
                for ( SmartSceneCondition condition : smartScene.getSceneFroms()) {
                    JSONObject sceneFrom = new JSONObject();
                    sceneFrom.put("type", condition.getType());
                    sceneFrom.put("orderNo", condition.getOrderNo());
                    // Every condition keeps type and orderNo, and the switch adds the fields for
                    // each type. A type outside 1 to 4 is sent with just those two keys.
                    switch (condition.getType()) {
                        case 1:
                            sceneFrom.put("timerType", condition.getTimerType());
                            sceneFrom.put("time", condition.getTime());
                            sceneFrom.put("period", condition.getPeriod());
                            break;
                        case 3:
                            sceneFrom.put("value", condition.getValue());
                            sceneFrom.put("provinceId", condition.getProvinceId());
                            sceneFrom.put("cityId", condition.getCityId());
                            break;
                        case 2:
                            sceneFrom.put("value", condition.getValue());
                            sceneFrom.put("optTypeId", condition.getOptTypeId());
                            sceneFrom.put("provinceId", condition.getProvinceId());
                            sceneFrom.put("cityId", condition.getCityId());
                            break;

                        // Device conditions name the device by deviceId and fall back to gid. With
                        // both null, only an error is logged and neither key is written, but the
                        // entry is still sent.
                        case 4:
                            // 启动状态改变
                            if (condition.getDeviceId() != null) {
                                sceneFrom.put("deviceId", condition.getDeviceId());
                            } else if (condition.getGid() != null) {
                                sceneFrom.put("gid", condition.getGid());
                            } else {
                                Log.e("RequestManagerImpl", "sceneFrom=====deviceId 或者 gid 有问题");
                            }

                            sceneFrom.put("value", condition.getValue());
                            // optTypeId is written only when it is non-zero, unlike type 2, which
                            // always writes it.
                            if (condition.getOptTypeId() != 0) {
                                sceneFrom.put("optTypeId", condition.getOptTypeId());
                            }
                            sceneFrom.put("dvid", condition.getDvid());
                            sceneFrom.put("deviceTypeId", condition.getDeviceTypeId());
                            break;
                    }
                    sceneFroms.put(sceneFrom);
                }
            }
            jsonObject.put("sceneFroms", sceneFroms);

            //场景行为详情
            JSONArray sceneTos = new JSONArray();
            if (smartScene.getSceneTos()!=null){
                for ( SmartSceneAction action : smartScene.getSceneTos()) {
                    JSONObject sceneTo = new JSONObject();
                    // Only action types 1 to 4 are added to sceneTos; an action of any other type
                    // is skipped entirely. Each kept entry carries type and orderNo, and delay is
                    // omitted when it is 0.
                    switch (action.getType()) {
                        case 4:
                            sceneTo.put("type", action.getType());
                            sceneTo.put("orderNo", action.getOrderNo());
                            if (action.getDelay() != 0) {
                                sceneTo.put("delay", action.getDelay());
                            }
                            // deviceId wins over gid, as in the type 4 condition. With both null,
                            // the entry is still added without either key.
                            if (action.getDeviceId() != null) {
                                sceneTo.put("deviceId", action.getDeviceId());
                            } else if (action.getGid() != null) {
                                sceneTo.put("gid", action.getGid());
                            } else {
                                Log.e("RequestManagerImpl", "sceneTo=====deviceId 或者 gid 有问题");
                            }
                            sceneTo.put("dvid", action.getDvid());
                            sceneTo.put("value", action.getValue());
                            sceneTo.put("deviceTypeId", action.getDeviceTypeId());
                            sceneTos.put(sceneTo);
                            break;
                        // Type 1 sends rid plus sceneStatus, type 2 sends only rid, and type 3
                        // sends no target field at all.
                        case 1:
                            sceneTo.put("type", action.getType());
                            sceneTo.put("orderNo", action.getOrderNo());
                            if (action.getDelay() != 0) {
                                sceneTo.put("delay", action.getDelay());
                            }
                            sceneTo.put("rid", action.getRid());
                            sceneTo.put("sceneStatus", action.getSceneStatus());
                            sceneTos.put(sceneTo);
                            break;
                        case 2:
                            sceneTo.put("type", action.getType());
                            sceneTo.put("orderNo", action.getOrderNo());
                            if (action.getDelay() != 0) {
                                sceneTo.put("delay", action.getDelay());
                            }
                            sceneTo.put("rid", action.getRid());
                            sceneTos.put(sceneTo);
                            break;
                        case 3:
                            sceneTo.put("type", action.getType());
                            sceneTo.put("orderNo", action.getOrderNo());
                            if (action.getDelay() != 0) {
                                sceneTo.put("delay", action.getDelay());
                            }
                            sceneTos.put(sceneTo);
                            break;
                    }
                }
            }
            jsonObject.put("sceneTos", sceneTos);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Removes the scene by id with an HTTP DELETE, carrying need_login but no other parameters.
     */
    public void deleteScene(String idStr, ICallback iCallback) {
        String url = Server.baseScene + "/" + idStr;
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("need_login", "");
        HttpProxy.instance().delete(url, params, iCallback);
    }
}
