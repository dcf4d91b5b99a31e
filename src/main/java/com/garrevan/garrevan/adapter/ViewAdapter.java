/*
 * Implements ViewAdapterApi as a singleton that is created on first use and turns view-layer
 * requests into SDK messages. Menu start, stop, step and acts requests, as well as device info
 * reports, are built as message objects and sent through RalvitraSDK's message manager. Device
 * operations prefer BLE: when DeviceManager2 finds the device and it is connected, the id/value
 * pairs go to BleManager as one JSON object. Otherwise the operation goes through the SDK.
 */
package com.garrevan.garrevan.adapter;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.api.ViewAdapterApi;
import com.garrevan.garrevan.ble.BleManager;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.manager.message.device.DeviceOptMessage;
import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.manager.message.device.DeviceInfoReportMessage;
import com.ixritec.ralvitra.socket.message.MenuMessage;

import org.json.JSONObject;

public class ViewAdapter implements ViewAdapterApi {

    private static ViewAdapter instance;

    /**
     * 构造方法
     */
    private ViewAdapter() {
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ViewAdapter getInstance() {
        if (instance == null) {
            instance = new ViewAdapter();
        }
        return instance;
    }

    /**
     * 发送用户交互菜单
     * 
     * @param deviceId
     *            设备Id
     * @param menuId
     *            交互Id
     * @param actsType
     *            操作类型
     */
    @Override
    public void sendActs(String deviceId, String menuId, String actsType) {
        MenuMessage message = new MenuMessage(deviceId);
        message.setMenuId(menuId);
        message.setActsType(actsType);
        RalvitraSDK.getMessageManager().sendMsg(message);
    }

    /**
     * 发送设备状态查询
     * 
     * @param deviceId
     *            设备Id
     */
    @Override
    public void queryDeviceStatus2(String deviceId) {
        RalvitraSDK.getMessageManager().queryDeviceStatus(deviceId);
    }

    /**
     * 判断服务器socket是否连接上
     * 
     * @return true:已连接 false:未连接
     */
    @Override
    public boolean isServerConnected2() {
        return RalvitraSDK.getMessageManager().isServerConnected();
    }

    /**
     * 操作设备
     * 
     * @param deviceId
     *            设备Id
     * @param aids
     *            参数Id
     * @param values
     *            参数值
     */
    @Override
    public void operateDevice2(String deviceId, String aids, String values) {
        BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
        // The connected flag picks the BLE path. DeviceStatusHelper clears this flag when a device
        // comes online remotely or on the LAN, so those devices go through the SDK.
        if (device != null && device.isConnected()) {
            String[] idAry = aids.split(",");
            String[] valueAry = values.split(",");

            // Mismatched counts are logged and the command is dropped. For example, aids "1,2"
            // with values "on" gives 2 against 1. Only the BLE path checks this, and the SDK path
            // receives the raw strings.
            if (idAry.length != valueAry.length) {
                LogUtils.logInfo("ViewAdapter", "opt aids.length != values.length");
                return;
            }

            try {
                // Pairs are put by index into one JSON object, so a repeated id keeps its last
                // value. Errors are logged and not rethrown.
                JSONObject object = new JSONObject();
                for (int i = 0; i < idAry.length; i++) {
                    object.put(idAry[i], valueAry[i]);
                }
                BleManager.getInstance().optDevice2(device.getAlias(), object.toString());
            } catch (Exception e) {
                LogUtils.logWarn("ViewAdapter", "opt error : " + e.getMessage());
            }
        } else {
            RalvitraSDK.getMessageManager().operateDevice(deviceId, aids, values);
        }

    }

    /**
     * 发送停止菜单
     * 
     * @param deviceId
     *            设备Id
     */
    @Override
    public void stopActs(String deviceId) {
        // Stop and start both reuse MenuMessage and differ only in the command name.
        CommandMessage message = new MenuMessage(deviceId);
        message.setCmd("actsStop");
        RalvitraSDK.getMessageManager().sendMsg(message);
    }

    /**
     * 操作设备
     * 
     * @param deviceId
     *            设备Id
     * @param aids
     *            参数Id数组
     * @param values
     *            参数值数组
     */
    @Override
    public void operateDeviceBatch(String deviceId, String[] aids, String[] values) {
        BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
        if (device != null && device.isConnected()) {
            // Same count check as operateDevice2, applied to arrays that are already split.
            if (aids.length != values.length) {
                LogUtils.logInfo("ViewAdapter", "opt aids.length != values.length");
                return;
            }

            try {
                JSONObject object = new JSONObject();
                for (int i = 0; i < aids.length; i++) {
                    object.put(aids[i], values[i]);
                }
                BleManager.getInstance().optDevice2(device.getAlias(), object.toString());
            } catch (Exception e) {
                LogUtils.logWarn("ViewAdapter", "opt error : " + e.getMessage());
            }
        } else {
            // 值里可有逗号(红外码的json), 逐项交给指令, 不拼成逗号分隔的串
            DeviceOptMessage message = new DeviceOptMessage(deviceId);
            message.setKeys(aids);
            message.setValues(values);
            RalvitraSDK.getMessageManager().sendMsg(message);
        }

    }

    /**
     * 开始菜单
     * 
     * @param deviceId
     *            设备Id
     */
    @Override
    public void startActs(String deviceId) {
        CommandMessage message = new MenuMessage(deviceId);
        message.setCmd("actsStart");
        RalvitraSDK.getMessageManager().sendMsg(message);
    }

    /**
     * 菜单步骤
     * 
     * @param deviceId
     *            设备Id
     * @param step
     *            菜单步骤
     */
    @Override
    public void stepActs(String deviceId, String step) {
        MenuMessage message = new MenuMessage(deviceId);
        message.setCmd("actsStep");
        // Step sends the actsStep command together with the given step value.
        message.setStep(step);
        RalvitraSDK.getMessageManager().sendMsg(message);
    }

    /**
     * 上报设备信息
     * 
     * @param from
     *            deviceId
     * @param product
     *            产品Id :pid
     * @param key
     *            上报的key值
     * @param result
     *            results:上报的数据
     */
    @Override
    public void reportDeviceInfo(String from, String product, String key, String result) {
        // No device lookup is done here. from, product, key and result are passed through as
        // given.
        DeviceInfoReportMessage message = new DeviceInfoReportMessage();
        message.setFrom(from);
        message.setProduct(product);
        message.setKey(key);
        message.setResult(result);
        RalvitraSDK.getMessageManager().sendMsg(message);
    }

}
