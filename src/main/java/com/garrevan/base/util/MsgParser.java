/*
 * Thin layer over the DBUtil singleton for stored messages and devices. Most queries append a SQL
 * filter fragment with positional arguments and pass the uid of AppContext.currentUser. Results
 * are therefore scoped to the logged-in user and depend on that user being set. Message types are
 * the strings typeDevice, typeOfficial and typePush.
 */
package com.garrevan.base.util;

import android.content.ContentValues;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;

import java.util.List;

public class MsgParser {

	public static long saveMsg(Msg msg) {
		long rs = DBUtil.getInstance().saveMsg(msg);

		return rs;
	}

	public static void deleteMsg(String id) {
		DBUtil.getInstance().deleteMsg(id);
	}

	/**
	 * Arguments bind in order: TYPE to typeOfficial, DEVICE to "0", and OFFICIALID to the deviceId
	 * parameter.
	 */
	public static List<Msg> getMsgsByUid(String deviceId) {
		return DBUtil.getInstance().getMsgs(
				" and TYPE = ? and DEVICE = ? and OFFICIALID = ?",
				new String[] { "typeOfficial", "0", deviceId },
				AppContext.currentUser.getUid());
	}

	public static Msg parseMsg(String msgId) {
		return DBUtil.getInstance().getMsgById(msgId, null);
	}

	public static int getUnreadCount(String type) {
		return DBUtil.getInstance().countUnreadMsgsWithFilter(" and TYPE = ?",
				new String[] { type }, AppContext.currentUser.getUid());
	}

	public static void markMsgRead(String id) {

		ContentValues values = new ContentValues();
		// The read state is written as the string "1".
		values.put("ISREAD", "1");

		DBUtil.getInstance().updateMsgs(values, "ID=?", new String[] { id });
	}

	public static void updateMsg(String id, String[] key, Object[] value) {
		// Null arrays or unequal lengths make this return without touching the database.
		if (key == null || value == null || key.length != value.length) {
			return;
		}
		ContentValues values = new ContentValues();
		// Only String, Boolean and Integer values are copied. Any other value, such as a Long or
		// null, is dropped without error.
		for (int i = 0; i < key.length; i++) {
			if (value[i] instanceof String) {
				values.put(key[i], (String) value[i]);
			} else if (value[i] instanceof Boolean) {
				values.put(key[i], (Boolean) value[i]);
			} else if (value[i] instanceof Integer) {
				values.put(key[i], (Integer) value[i]);
			}
		}

		DBUtil.getInstance().updateMsgs(values, "ID=?", new String[] { id });
	}

	public static BaseDevice findDeviceToRemove(String did, String uid) {
		return DBUtil.getInstance().getShownDevice(did, uid);
	}

	/**
	 * 将当前登陆用户写入DB
	 */
	public static void reset() {
		// Passes currentUser to loadUser, with the UID key type and currentUser's own uid.
		DBUtil.getInstance().loadUser(AppContext.currentUser, DBUtil.KeyType.UID, AppContext.currentUser.getUid());
	}

	/**
	 * 删除当前用户下该设备的消息
	 * @param deviceno
	 */
	public static void clearDeviceMsgs(String deviceno) {
		DBUtil.getInstance()
				.deleteDeviceMsgs(deviceno, AppContext.currentUser.getUid());
	}

	public static List<Msg> getMsgList(String deviceNo, int startId, int count,
			String type) {
		// Exact type matches are tried first, so "typeOfficial" alone takes its own branch. Only
		// the typeDevice branch filters by deviceNo.
		if ("typeDevice".equals(type)) {
			return DBUtil.getInstance().getMsgsPage(
					startId,
					count,
					" and TYPE = ? and DEVICE = ?",
					new String[] { "typeDevice", deviceNo },
					AppContext.currentUser.getUid());
		} else if ("typeOfficial".equals(type)) {
			return DBUtil.getInstance().getMsgsPage(startId, count,
					" and TYPE = ?", new String[] { "typeOfficial" },
					AppContext.currentUser.getUid());
		} else if ("typePush".equals(type)) {
			return DBUtil.getInstance().getMsgsPage(startId, count,
					" and TYPE = ?", new String[] { "typePush" },
					AppContext.currentUser.getUid());
		}
		else if(type != null && type.contains("typeOfficial") && type.contains("typeDevice")) {
			return DBUtil.getInstance().getMsgsPage(startId, count,
					" and ( TYPE = ? or TYPE = ? )", new String[] { "typeOfficial", "typeDevice" },
					AppContext.currentUser.getUid());
		}
		return null;
	}

	public static BaseDevice findDevice(String did, String uid) {
		return DBUtil.getInstance().getDeviceById(did, uid);
	}

	/**
	 * Counts unread official and device messages together; typePush messages are not included.
	 */
	public static int getUnreadCount() {
		return DBUtil.getInstance().countUnreadMsgsWithFilter(
				" and ( TYPE = ? or TYPE = ? )",
				new String[] { "typeOfficial",
						"typeDevice" },
				AppContext.currentUser.getUid());
	}

}
