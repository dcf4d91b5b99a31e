/*
 * Holds shared action strings for SDK broadcasts (kickout, notify, alarm, fault, official), intent
 * extra keys, numeric codes for the client that caused a kick-off, and a login-type enum with
 * integer codes.
 */
package com.ixritec.ralvitra.util.export;

public final class Constant {

	public static final String ACTION_MSG_KICKOUT = "com.ralvitra.sdk.msgKickout";

	public static final String ACTION_MSG_NOTIFY = "com.ralvitra.sdk.msgNotify";

	public static final String ACTION_MSG_ALARM = "com.ralvitra.sdk.msgAlarm";

	public static final String ACTION_MSG_FAULT = "com.ralvitra.sdk.msgFault";

	public static final String ACTION_MSG_OFFICIAL = "com.ralvitra.sdk.msgOfficial";

	public static final String INTENT_MSG_DETAIL_INFO = "msgDetailInfo";

	public static final String INTENT_UID = "userId";

	public static final String INTENT_IS_OFFLINE_MSG = "isOfflineMsg";

	public static final int KICKOFF_FROM_ANDROID_APP = 9991;

	public static final int KICKOFF_FROM_IOS_APP = 9992;

	public static final int KICKOFF_FROM_WINDOW = 9993;

	public static final int KICKOFF_FROM_WEB = 9994;

	public static final int KICKOFF_FROM_WEIXIN = 9995;

	public enum USER_LOGIN_TYPE {
		NORMAL(1), WEIXIN(7);

		private USER_LOGIN_TYPE(int type) {
			mType = type;
		}

		private int mType;

		public int getType() {
			return mType;
		}

		/**
		 * Overloads the enum's built-in valueOf(String). Any code other than 1 or 7 maps to
		 * NORMAL, so valueOf(5) returns NORMAL rather than throwing.
		 */
		public static USER_LOGIN_TYPE valueOf(int type) {
			switch (type) {
				case 1:
					return NORMAL;
				case 7:
					return WEIXIN;
			}
			return NORMAL;
		}
	}
}
