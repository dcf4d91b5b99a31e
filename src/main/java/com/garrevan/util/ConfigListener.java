/*
 * Callback contract for configuration progress: status codes from the nested enum, each device
 * found ready to add, and completion.
 */
package com.garrevan.util;

public interface ConfigListener {

    void onStatusChanged(ApConfigCodeMessage codeMessage);

    void onDeviceAdded(ConfigResult result);

    void onFinish();


    enum ApConfigCodeMessage {

        PARAM_ERROR,

        ROUTE_WIFI_NOT_OPEN,


        CONNECT_DEVICE_WIFI_FAILED,

        DEVICE_WIFI_CONFIG_MODEL_NOT_MATCH,










        RESTORE_WIFI_SUCCESS,

        RESTORE_WIFI_FAIL,

        AUTO_CHANGE_WIFI,



    }
}
