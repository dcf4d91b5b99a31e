package com.garrevan.garrevan.helper;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.util.EnumData;

/**
 * 账号状态: 退出登录, 被其他客户端踢下线, 设备状态变化的通知.
 */
public class AccountManager {
	private static final String TAG = "AccountManager";

	/** 退出登录: 通知云端, 断开长连接, 清除本地的登录信息后回到未登录的首页 */
	public static void logout(String message) {
		LogUtils.logInfo(TAG, "logout");
		AccountDeviceRequests.logout2();
		UserSession.clear();
		RalvitraSDK.getMessageManager().disconnectAllConnections();
		if (message != null) {
			CommonUtils.showShortToast(message);
		}
		BroadcastHandler.sendMsg(1021);
	}

	/** 账号在其他客户端登录, 本机被踢下线 */
	public static void handleKickout(EnumData.ClientType clientType) {
		LogUtils.logWarn(TAG, "kicked out by " + clientType);
		AppContext.loginRequired = true;
		UserSession.clear();
		RalvitraSDK.getMessageManager().disconnectAllConnections();
		BroadcastHandler.sendMsg(1009, AppContext.context.getString(R.string.tip_login_auth_fail));
	}

	/** 设备(did, 为null时所有设备)的在线状态变化 */
	public static void notifyDeviceStateChanged(String did) {
		DeviceManager2.getInstance().notifyListeners();
	}
}
