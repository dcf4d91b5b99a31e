/*
 * Forwards each scene, region and weather request one-to-one to the shared SmartSceneApi instance
 * and keeps no state of its own. Every method passes its arguments and the caller's ICallback
 * straight through, so results and failures arrive only through that callback. The only added
 * logic is which doorId the two device-recommendation methods pass.
 */
package com.ixritec.scene.manager;

import com.ixritec.ralvitra.http.core.ICallback;
import com.ixritec.scene.bean.SmartScene;

import java.util.ArrayList;

public class RequestManager {
    public void getProvinces(int country_id, ICallback iCallback) {
        SmartSceneApi.getInstance().getProvinces(country_id, iCallback);
    }

    public void getCities(int province_id, ICallback iCallback) {
        SmartSceneApi.getInstance().getCities(province_id, iCallback);
    }

    public void getDistricts(int city_id, ICallback iCallback) {
        SmartSceneApi.getInstance().getDistricts(city_id, iCallback);
    }

    public void getWeathers(ICallback iCallback) {
        SmartSceneApi.getInstance().getWeathers(iCallback);
    }

    /**
     * Sends the caller's JSON text unchanged as the scene body. The SmartScene overload below
     * first serializes a bean into the same kind of text.
     */
    public void createCustomSmartScene(String json_string,ICallback iCallback){
        SmartSceneApi.getInstance().createSceneFromJson(json_string,iCallback);
    }


    public void createCustomSmartScene(SmartScene smartScene, ICallback iCallback){
        SmartSceneApi.getInstance().createSmartScene(smartScene,iCallback);
    }

    public void lookCustomSmartScene(String id, ICallback iCallback) {
        SmartSceneApi.getInstance().getCustomScene(id, iCallback);
    }

    public void deleteCustomSmartScene(String id,ICallback iCallback){
        SmartSceneApi.getInstance().deleteScene(id,iCallback);
    }

    public void editCustomSmartScene(String id,String json_string,ICallback iCallback){
        SmartSceneApi.getInstance().updateScene(id,json_string,iCallback);
    }

    /**
     * The bean is serialized by SmartSceneApi before the PUT, and action entries of types other
     * than 1 to 4 are left out of that JSON.
     */
    public void editCustomSmartScene(String id,SmartScene smartScene,ICallback iCallback){
        SmartSceneApi.getInstance().updateSmartScene(id,smartScene,iCallback);
    }

    /**
     * Sends a body holding only the name, through the same PUT update path as the edit methods.
     */
    public void editCustomSmartSceneName(String id, String name, ICallback iCallback) {
        SmartSceneApi.getInstance().renameScene(id, name, iCallback);
    }

    public void switchSmartScene(int id,int status,String deviceId,String json_string,ICallback iCallback){
        SmartSceneApi.getInstance().switchScene(id,status,deviceId,json_string,iCallback);
    }

    /**
     * In each from or to pair, the two lists must both be null or have equal sizes, otherwise the
     * callback gets a -999 failure and nothing is sent. Index i of an orderNo list pairs with
     * index i of its device list.
     */
    public void switchSmartScene(int id, int status, String deviceId, ArrayList<Integer> fromLightOderNo,
                                 ArrayList<String> fromLightDv, ArrayList<Integer> toLightOderNo,
                                 ArrayList<String> toLightDv, ICallback iCallback) {
        SmartSceneApi.getInstance().switchSceneWithTargets(id,status,deviceId,
                fromLightOderNo, fromLightDv, toLightOderNo, toLightDv,iCallback);
    }

    public void getRecommendSmartScenes(int deviceType, ICallback iCallback) {
        SmartSceneApi.getInstance().getRecommendSmartScenes(deviceType, iCallback);
    }

    public void applySmartScene(int id, String deviceId, ICallback iCallback) {
        SmartSceneApi.getInstance().applyScene(id, deviceId, iCallback);
    }

    public void getSceneUserDevices(ICallback iCallback) {
        SmartSceneApi.getInstance().getSceneUserDevices(iCallback);
    }

    /**
     * Passes a null doorId, so the request URL carries no productId query, unlike the lock variant
     * below.
     */
    public void getSceneRecommendDevices(int devType,int status,ICallback iCallback) {
        SmartSceneApi.getInstance().getRecommendSceneDevices(devType,status,null,iCallback);
    }

    public void getRecommendSceneLockDevices(int devType, int status, String doorId,ICallback iCallback) {
        SmartSceneApi.getInstance().getRecommendSceneDevices(devType,status,doorId, iCallback);
    }

    public void getSmartSceneRecords(int pageNo, int pageSize, ICallback iCallback) {
        SmartSceneApi.getInstance().getSmartSceneRecords(pageNo,pageSize,iCallback);
    }

    /**
     * Pass -1 for enable or status to leave that filter out of the request entirely.
     */
    public void getSmartScenes(int type, int enable, int status, int pageNo, int pageSize, ICallback iCallback) {
        SmartSceneApi.getInstance().getSmartScenes(type,enable,status,pageNo,pageSize,iCallback);
    }
}
