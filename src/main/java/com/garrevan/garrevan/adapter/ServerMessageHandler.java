package com.garrevan.garrevan.adapter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.define.Constant;
import com.garrevan.base.error.ErrorCodes;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.garrevan.helper.AccountManager;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.manager.message.channel.UpdateProgressMessage;
import com.ixritec.ralvitra.manager.message.device.CameraMessage;
import com.ixritec.ralvitra.util.EnumData;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云平台消息的接收者(由 CloudWindowApp 注册到 SDK 的消息管理): 设备状态和上下线、账号事件先更新本地状态,
 * 再以同样的消息码转给界面(BroadcastHandler).
 */
public class ServerMessageHandler extends Handler {
	private static final String TAG = "ServerMessageHandler";

	public ServerMessageHandler() {
		super(Looper.getMainLooper());
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			case 10000: // 设备的业务消息(json)
				handleBusiness((String) msg.obj);
				break;
			case 10001: // 设备在局域网上线
				DeviceStatusHelper.setDeviceOnlineState((String) msg.obj, false, false);
				break;
			case 10002: // 与服务器的连接全部断开
				DeviceStatusHelper.setAllCloudOffline();
				break;
			case 10003: // 设备在局域网下线
				DeviceStatusHelper.setDeviceOfflineState(DeviceManager2.getInstance().findDevice((String) msg.obj), false);
				break;
			case 10004: // 被其它端踢下线
				AccountManager.handleKickout((EnumData.ClientType) msg.obj);
				break;
			case 1007: // 登录成功: 保存账号, 取设备列表
				UserSession.login(RalvitraSDK.getCurrentUser());
				AccountDeviceRequests.loadDeviceList();
				break;
			case 1008: // 登录失败/被拒绝/超时: 界面显示的是错误码对应的提示
			case 1009:
			case 1010:
				if (msg.obj instanceof Integer) {
					msg.obj = ErrorCodes.getInstance().getMessageByCode((Integer) msg.obj);
				}
				break;
			case 2074: // 下载的红外码库
				if (msg.obj instanceof JSONObject) {
					saveIRLibrary((JSONObject) msg.obj);
				}
				break;
			default:
				break;
		}
		BroadcastHandler.sendMsg(msg.what, msg.obj);
	}

	private void handleBusiness(String message) {
		try {
			JSONObject json = new JSONObject(message);
			if ("online".equals(json.optString("cmd"))) { // 云端: 设备上线/下线
				DeviceStatusHelper.setDeviceOnlineState(json.optString("from"), true, false);
			} else if ("offline".equals(json.optString("cmd"))) {
				BaseDevice device = DeviceManager2.getInstance().findDevice(json.optString("from"));
				if (device != null) {
					device.setOnline(false);
					DeviceStatusHelper.setDeviceOffline(device);
				}
			} else if ("upgrade".equals(json.optString("cmd")) && json.has("status")) { // 固件升级的进度
				onUpgradeProgress(json);
			} else if ("connectNotify".equals(json.optString("cmd"))) { // 摄像头的会话(startCamera的应答)
				onCameraSession(json);
			} else if ("resp".equals(json.optString("cmd"))) {
				onQuery(json.optString("from"), message);
			} else {
				onPost(json.optString("from"), message);
			}
		} catch (JSONException e) {
			LogUtils.logWarn(TAG, "handleBusiness: " + e.getMessage());
		}
	}

	/** 升级进度: 记入设备的 otaStatus [type, status, percent], 以 9009 转给界面 */
	private void onUpgradeProgress(JSONObject json) throws JSONException {
		UpdateProgressMessage progress = new UpdateProgressMessage();
		progress.setFrom(json.optString("from"));
		progress.setType(json.optInt("type"));
		progress.setStatus(json.optInt("status"));
		progress.setPercent(json.optInt("percent"));
		BaseDevice device = DeviceManager2.getInstance().findDevice(progress.getFrom());
		if (device != null) {
			device.setOtaStatus(new JSONArray(new int[]{progress.getType(), progress.getStatus(), progress.getPercent()}));
		}
		BroadcastHandler.sendMsg(9009, progress);
	}

	/** 码库存为 IRLibrary/<rid>.json 并载入, 遥控面板由它生成各键的码 */
	private void saveIRLibrary(JSONObject library) {
		String rid = library.optString("rid");
		try {
			ImageStorageUtils.ensureDirectory(Constant.cloudBaseDirAlt + File.separator + "IRLibrary");
			ImageStorageUtils.writeTextFile("IRLibrary", rid + ".json", library.toString());
		} catch (IOException e) {
			LogUtils.logWarn(TAG, "saveIRLibrary: " + e.getMessage());
		}
		for (int i = IRDeviceGlobal.loadedLibraries.size() - 1; i >= 0; i--) {
			if (rid.equals(IRDeviceGlobal.loadedLibraries.get(i).optString("rid"))) {
				IRDeviceGlobal.loadedLibraries.remove(i);
			}
		}
		IRDeviceGlobal.loadedLibraries.add(library);
	}

	/** 云端为摄像头(应答里的 to)开的会话: 以 2065 把 CameraMessage 转给视频界面 */
	private void onCameraSession(JSONObject json) throws JSONException {
		CameraMessage camera = new CameraMessage(json.optString("to"), 0);
		camera.setP2pSevIP(json.optString("p2pIp"));
		camera.setP2pPort(json.optInt("p2pPort"));
		camera.setRelaySevIP(json.optString("relayIp"));
		camera.setRelayPort(json.optInt("relayPort"));
		camera.setSession(json.optString("session"));
		BroadcastHandler.sendMsg(2065, camera);
	}

	/** 设备状态查询的结果(云端或蓝牙) */
	public void onQuery(String did, String message) {
		try {
			DeviceStatusHelper.handleQueryResult(did, message);
		} catch (JSONException e) {
			LogUtils.logWarn(TAG, "onQuery: " + e.getMessage());
		}
	}

	/** 设备上报的状态(云端或蓝牙) */
	public void onPost(String did, String message) {
		try {
			DeviceStatusHelper.handleDeviceStatusUpdate(did, message);
		} catch (JSONException e) {
			LogUtils.logWarn(TAG, "onPost: " + e.getMessage());
		}
	}
}
