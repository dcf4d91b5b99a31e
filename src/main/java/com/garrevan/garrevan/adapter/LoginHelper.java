package com.garrevan.garrevan.adapter;

import android.content.Context;

import com.garrevan.base.core.RootActivity;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.User;

/**
 * 登录: 显示登录中的提示, 通过长连接登录云平台; 结果由消息 1007(成功)/1008-1010(失败) 通知.
 */
public class LoginHelper {
	private static final String TAG = "LoginHelper";

	/**
	 * @param mode 10001 用户登录, 10002 自动重新登录
	 */
	public static void login2(Context context, int mode, User user) {
		LogUtils.logInfo(TAG, "login " + user.getLoginName() + " mode=" + mode);
		if (context instanceof RootActivity) {
			((RootActivity) context).showDialog(context.getString(R.string.tip_title_logining), 30, false);
		}
		RalvitraSDK.getMessageManager().login(user, mode);
	}
}
