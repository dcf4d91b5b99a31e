package com.garrevan.view.api;

/**
 * 界面引擎向宿主（App）发送设备命令的接口，由宿主设置到 ViewGlobal.host
 */
public interface ViewAdapterApi {

	/** 发送用户交互菜单 */
	void sendActs(String deviceId, String menuId, String actsType);

	/** 发送设备状态查询 */
	void queryDeviceStatus2(String deviceId);

	/** 服务器连接是否正常 */
	boolean isServerConnected2();

	/** 操作设备，aids 与 values 为逗号分隔的对应项 */
	void operateDevice2(String deviceId, String aids, String values);

	/** 停止菜单 */
	void stopActs(String deviceId);

	/** 操作设备，aids 与 values 一一对应 */
	void operateDeviceBatch(String deviceId, String[] aids, String[] values);

	/** 开始菜单 */
	void startActs(String deviceId);

	/** 菜单步骤 */
	void stepActs(String deviceId, String step);

	/** 上报设备信息 */
	void reportDeviceInfo(String from, String product, String key, String result);

	default boolean isConnected() {
		return isServerConnected2();
	}

	default void query(String deviceId) {
		queryDeviceStatus2(deviceId);
	}

	default void sendControl(String deviceId, String dvids, String values) {
		operateDevice2(deviceId, dvids, values);
	}

	default void sendControls(String deviceId, String[] dvids, String[] values) {
		operateDeviceBatch(deviceId, dvids, values);
	}

	default void sendDeviceCommand(String deviceId, String dvid, String value) {
		operateDevice2(deviceId, dvid, value);
	}

	default void sendDeviceCommands(String deviceId, String[] dvids, String[] values) {
		operateDeviceBatch(deviceId, dvids, values);
	}

	default void sendCloudMessage(String deviceId, String product, String key, String result) {
		reportDeviceInfo(deviceId, product, key, result);
	}

	/** 菜单命令：actsStart 开始，actsStop 停止，actsStep 以 value 为步骤 */
	default void sendActsCommand(String deviceId, String cmd, String value) {
		if ("actsStart".equals(cmd)) {
			startActs(deviceId);
		} else if ("actsStop".equals(cmd)) {
			stopActs(deviceId);
		} else if ("actsStep".equals(cmd)) {
			stepActs(deviceId, value);
		}
	}
}
