/*
 * Stores and reads the app's local SQLite data through one shared instance that wraps a
 * CloudWindowDbHelper: users, messages, devices, device groups, daily step counts, server
 * addresses, news items and a generic COMMON_DATA table. Queries are built as SQL strings with ?
 * placeholders. Cursor rows are mapped onto domain objects by shared readers such as readMsgs and
 * readDevices. The COMMON_DATA methods instead return JSON strings whose "code" field is 0 on
 * success and 1 on failure. Message, device and group rows carry a user column (DUSER, GUSER,
 * MUSER) that callers pass in. Several writes read first and then update or insert, so the row
 * already stored decides which branch runs.
 */
package com.garrevan.base.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.garrevan.base.cache.DeviceListManager;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.DeviceGroup;
import com.garrevan.base.domain.LatestNews;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.domain.User;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance. The protected constructors let a subclass build its own instance,
 * but the no-argument one assigns no helper, so such a subclass must set dbHelper before any query
 * runs.
 */
public class DBUtil implements DatabaseConstants {

	public static final String TAG = "DBUtil";

	/**
	 * Every read and write in this class goes through this helper; it is protected so a subclass
	 * can supply its own.
	 */
	protected CloudWindowDbHelper dbHelper;

	/**
	 * An insert result equal to this counts as a failed insert in saveUser, saveDevice and
	 * saveMsg.
	 */
	private static final long INVALID_ROW_ID = -1L;

	/**
	 * Chooses the column loadUser matches: UID goes straight to the UID column, while USER_NAME
	 * picks telephone, email or username depending on the key's format.
	 */
	public enum KeyType {
		USER_NAME, UID
	}

	/**
	 * Created lazily by getInstance and then shared by every caller, together with its helper.
	 */
	private static DBUtil instance;

	protected DBUtil(Context context) {
		dbHelper = new CloudWindowDbHelper(context);
	}

	protected DBUtil() {
	}

	/**
	 * Synchronized so that two concurrent first calls still create only one instance.
	 * AppContext.context must already be set; the application context is used so the instance does
	 * not hold on to a shorter-lived context.
	 */
	public static synchronized DBUtil getInstance() {
		if (instance == null) {
			instance = new DBUtil(AppContext.context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns false without querying when the uid is null; otherwise returns true if any USER row
	 * has that UID. saveUser uses the result to choose between updating the password and inserting
	 * a full row.
	 */
	private boolean userExists(User user) {
		if (user.getUid() == null) {
			LogUtils.logWarn(TAG, "无效的用户ID.");
			return false;
		}
		String sql = "select * from " + "USER" + " where " + "UID"
				+ "=?";
		String[] selectionArgs = { user.getUid() };
		Cursor cursor = dbHelper.rawQuery(sql, selectionArgs);
		if (cursor.moveToNext()) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the bind array for queries whose first placeholder is fixed (DUSER=? or ID=?) and is
	 * followed by a caller-supplied condition. For example, first "u1" with rest {"3"} gives
	 * {"u1","3"}, and a null rest gives just {"u1"}.
	 */
	private static String[] withLeadingArg(String first, String[] rest) {
		String[] args = new String[rest == null ? 1 : rest.length + 1];
		args[0] = first;
		if (rest != null) {
			System.arraycopy(rest, 0, args, 1, rest.length);
		}
		return args;
	}

	/**
	 * The column name is quoted as an SQL identifier and embedded quotes are doubled, so orderBy
	 * can only name a column. The direction is limited to desc or asc. For example, DATA1 with "
	 * DESC " gives order by "DATA1" desc, and any other value, such as "xyz", gives asc. The by
	 * argument must be non-null because it is trimmed, so callers default it to "asc" first.
	 */
	private static String orderClause(String orderBy, String by) {
		String direction = "desc".equalsIgnoreCase(by.trim()) ? "desc" : "asc";
		return " order by \"" + orderBy.replace("\"", "\"\"") + "\" "
				+ direction;
	}

	/**
	 * start is a page index, not a row offset. The condition text is appended straight after
	 * DUSER=?, so it must begin with a connector such as "and", and its placeholders are bound
	 * from selectionArgs after the user. A null user becomes the text "null" through
	 * String.valueOf.
	 */
	public List<Msg> getMsgsPage(int start, int size, String condition,
			String[] selectionArgs, String user) {
		List<Msg> msgs = new ArrayList<Msg>();
		String sql = "select * from " + "MSG" + " where " + "DUSER"
				+ "=?";
		if (!TextUtils.isEmpty(condition)) {
			sql += " " + condition;
		}
		sql += " order by " + "RECV_TIME" + " desc";
		// The offset is the page index times the page size. For example, start 2 and size 20 give
		// limit 40,20, which is rows 41 to 60, newest first.
		sql += " limit " + start * size + "," + size;
		Cursor cursor = dbHelper.rawQuery(sql,
				withLeadingArg(String.valueOf(user), selectionArgs));
		readMsgs(cursor, msgs);
		return msgs;
	}

	/**
	 * Uses the same user filter and appended condition as getMsgsPage, but with no ordering or
	 * limit, so rows come back in whatever order SQLite returns them.
	 */
	public List<Msg> getMsgs(String condition, String[] selectionArgs,
			String user) {
		List<Msg> msgs = new ArrayList<Msg>();
		String sql = "select * from " + "MSG" + " where " + "DUSER"
				+ "=?";
		if (!TextUtils.isEmpty(condition)) {
			sql += " " + condition;
		}
		Cursor cursor = dbHelper.rawQuery(sql,
				withLeadingArg(String.valueOf(user), selectionArgs));
		readMsgs(cursor, msgs);
		return msgs;
	}

	/**
	 * Returns the first row whose ID matches, or null when none does. Any selectionArgs are bound
	 * after the id.
	 */
	public Msg getMsgById(String msgId, String[] selectionArgs) {
		List<Msg> msgs = new ArrayList<Msg>();
		String sql = "select * from " + "MSG" + " where " + "ID" + "=?";
		Cursor cursor = dbHelper.rawQuery(sql,
				withLeadingArg(String.valueOf(msgId), selectionArgs));
		readMsgs(cursor, msgs);
		if (msgs.size() <= 0) {
			return null;
		}
		return msgs.get(0);
	}
	
	/**
	 * A null device drops the where clause entirely, so messages of every user are returned,
	 * newest first.
	 */
	public List<Msg> getMsgsByDevice(String device) {
		List<Msg> msgs = new ArrayList<Msg>();
		String sql = "select * from " + "MSG";
		String[] selectionArgs = null;
		if (device != null) {
			sql += " where " + "DEVICE" + "=?";
			selectionArgs = new String[] { device };
		}
		sql += " order by " + "RECV_TIME" + " desc";
		Cursor cursor = dbHelper.rawQuery(sql, selectionArgs);
		readMsgs(cursor, msgs);
		cursor.close();
		return msgs;
	}

	/**
	 * Reads from the cursor's current position to the end and closes the cursor in finally, so
	 * callers must not use the cursor afterwards. An exception stops reading, and the messages
	 * already read stay in the list. Columns are looked up by name, so the column order of select
	 * * does not matter. DUSER is not read, so the returned messages carry no user.
	 */
	public void readMsgs(Cursor cursor, List<Msg> msgs) {
		try {
			while (cursor.moveToNext()) {
				Msg msg = new Msg();
				msg.setId(cursor.getString(cursor.getColumnIndex("ID")));
				msg.setTitle(cursor.getString(cursor.getColumnIndex("TITLE")));
				msg.setDescription(cursor.getString(cursor.getColumnIndex("DESCRIPTION")));
				msg.setContent(cursor.getString(cursor.getColumnIndex("CONTENT")));
				msg.setDeviceId(cursor.getString(cursor.getColumnIndex("DEVICE")));
				msg.setRecvTime(cursor.getString(cursor.getColumnIndex("RECV_TIME")));
				msg.setIsRead(cursor.getString(cursor.getColumnIndex("ISREAD")));
				msg.setLevel(cursor.getString(cursor.getColumnIndex("LEVEL")));
				msg.setOfficialId(cursor.getString(cursor.getColumnIndex("OFFICIALID")));
				msg.setType(cursor.getString(cursor.getColumnIndex("TYPE")));
				msg.setImage(cursor.getString(cursor.getColumnIndex("IMAGE")));
				msgs.add(msg);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Each key of param becomes a column of the same name with its value read as a string, so
	 * every key must name a COMMON_DATA column. The code is set to 0 first and changed to 1 if the
	 * insert reports failure or a value cannot be read.
	 */
	public String insertCommonData(JSONObject param) {
		Iterator<String> iterator = param.keys();
		ContentValues values = new ContentValues();
		JSONObject result = new JSONObject();
		try {
			result.put("code", 0);
			while (iterator.hasNext()) {
				String key = iterator.next();
				values.put(key, param.getString(key));
			}
			long id = dbHelper.insert("COMMON_DATA", null, values);
			if (id == -1L) {
				LogUtils.logWarn(TAG, "配置文件添加数据失败");
				result.put("code", 1);
			}
		} catch (JSONException e) {
			LogUtils.logWarn(TAG, "配置文件添加数据失败");
			try {
				result.put("code", 1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}

		return result.toString();
	}

	/**
	 * A key equal to "ID" in any letter case selects the row to update and is kept out of the SET
	 * values; every other key becomes a column. The code is 0 when at least one row changed and 1
	 * otherwise. On a JSONException the warning is logged and the returned object has no code
	 * field.
	 */
	public String updateCommonData(JSONObject param) {
		Iterator<String> iterator = param.keys();
		ContentValues values = new ContentValues();
		JSONObject result = new JSONObject();
		try {
			String id = null;
			while (iterator.hasNext()) {
				String key = iterator.next();
				if ("ID".equalsIgnoreCase(key)) {
					id = param.getString(key);
				} else {
					values.put(key, param.getString(key));
				}
			}
			String[] condition = new String[] { id };
			int updateRow = dbHelper.update("COMMON_DATA", values,
					"ID" + "=?", condition);
			if (updateRow > 0) {
				result.put("code", 0);
			} else {
				result.put("code", 1);
			}
		} catch (JSONException e) {
			LogUtils.logWarn(TAG, "配置文件更新数据失败");
			e.printStackTrace();
		}

		return result.toString();
	}

	/**
	 * Filters by DATA_TYPE, applies optional ordering, and returns only the first row under
	 * "data", with size "1". When nothing matches it returns size "0" and no data. Here size is a
	 * string, whereas queryCommonData writes it as a number.
	 */
	public String queryFirstCommonData(String type, String orderBy, String by) {
		StringBuilder sql = new StringBuilder();
		sql.append("select");
		sql.append(" * from ");
		sql.append("COMMON_DATA");
		sql.append(" where ");
		sql.append("DATA_TYPE");
		sql.append("=?");

		// With no orderBy no ordering is added at all. A missing direction defaults to ascending
		// before orderClause trims it.
		if (orderBy != null) {
			if (by == null) {
				by = "asc";
			}
			sql.append(orderClause(orderBy, by));
		}
		Cursor cursor = dbHelper.rawQuery(sql.toString(),
				new String[] { String.valueOf(type) });
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("code", 0);
			if (cursor.moveToNext()) {
				// On Android, putting a null value into a JSONObject removes the key, so columns
				// holding NULL are simply absent from the returned object.
				JSONObject json = new JSONObject();
				json.put("ID", cursor.getString(cursor
						.getColumnIndex("ID")));
				json.put("DATA_TYPE", cursor.getString(cursor
						.getColumnIndex("DATA_TYPE")));
				json.put("DATA1", cursor.getString(cursor
						.getColumnIndex("DATA1")));
				json.put("DATA2", cursor.getString(cursor
						.getColumnIndex("DATA2")));
				json.put("DATA3", cursor.getString(cursor
						.getColumnIndex("DATA3")));
				json.put("DATA4", cursor.getString(cursor
						.getColumnIndex("DATA4")));
				json.put("DATA5", cursor.getString(cursor
						.getColumnIndex("DATA5")));
				json.put("DATA6", cursor.getString(cursor
						.getColumnIndex("DATA6")));
				json.put("DATA7", cursor.getString(cursor
						.getColumnIndex("DATA7")));
				json.put("DATA8", cursor.getString(cursor
						.getColumnIndex("DATA8")));
				json.put("DATA9", cursor.getString(cursor
						.getColumnIndex("DATA9")));
				json.put("DATA10", cursor.getString(cursor
						.getColumnIndex("DATA10")));
				json.put("DATA11", cursor.getString(cursor
						.getColumnIndex("DATA11")));
				json.put("DATA12", cursor.getString(cursor
						.getColumnIndex("DATA12")));
				json.put("DATA13", cursor.getString(cursor
						.getColumnIndex("DATA13")));
				json.put("DATA14", cursor.getString(cursor
						.getColumnIndex("DATA14")));
				json.put("DATA15", cursor.getString(cursor
						.getColumnIndex("DATA15")));
				jsonObject.put("data", json);
				jsonObject.put("size", "1");
			} else {
				jsonObject.put("size", "0");
			}
		} catch (JSONException e) {
			LogUtils.logWarn(TAG, "配置文件查询数据失败");
			try {
				jsonObject.put("code", 1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Returns every row with this DATA_TYPE as a "data" array, with "size" set to its length. If
	 * building the JSON fails, the code becomes 1 and data and size may be missing.
	 */
	public String queryCommonData(String type, String orderBy, String by) {
		StringBuilder sql = new StringBuilder();
		sql.append("select");
		sql.append(" * from ");
		sql.append("COMMON_DATA");
		sql.append(" where ");
		sql.append("DATA_TYPE");
		sql.append("=?");

		if (orderBy != null) {
			if (by == null) {
				by = "asc";
			}
			sql.append(orderClause(orderBy, by));
		}
		Cursor cursor = dbHelper.rawQuery(sql.toString(),
				new String[] { String.valueOf(type) });
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("code", 0);
			while (cursor.moveToNext()) {
				JSONObject json = new JSONObject();
				json.put("ID", cursor.getString(cursor
						.getColumnIndex("ID")));
				json.put("DATA_TYPE", cursor.getString(cursor
						.getColumnIndex("DATA_TYPE")));
				json.put("DATA1", cursor.getString(cursor
						.getColumnIndex("DATA1")));
				json.put("DATA2", cursor.getString(cursor
						.getColumnIndex("DATA2")));
				json.put("DATA3", cursor.getString(cursor
						.getColumnIndex("DATA3")));
				json.put("DATA4", cursor.getString(cursor
						.getColumnIndex("DATA4")));
				json.put("DATA5", cursor.getString(cursor
						.getColumnIndex("DATA5")));
				json.put("DATA6", cursor.getString(cursor
						.getColumnIndex("DATA6")));
				json.put("DATA7", cursor.getString(cursor
						.getColumnIndex("DATA7")));
				json.put("DATA8", cursor.getString(cursor
						.getColumnIndex("DATA8")));
				json.put("DATA9", cursor.getString(cursor
						.getColumnIndex("DATA9")));
				json.put("DATA10", cursor.getString(cursor
						.getColumnIndex("DATA10")));
				json.put("DATA11", cursor.getString(cursor
						.getColumnIndex("DATA11")));
				json.put("DATA12", cursor.getString(cursor
						.getColumnIndex("DATA12")));
				json.put("DATA13", cursor.getString(cursor
						.getColumnIndex("DATA13")));
				json.put("DATA14", cursor.getString(cursor
						.getColumnIndex("DATA14")));
				json.put("DATA15", cursor.getString(cursor
						.getColumnIndex("DATA15")));
				jsonArray.put(json);
			}
			jsonObject.put("data", jsonArray);
			jsonObject.put("size", jsonArray.length());
		} catch (JSONException e) {
			LogUtils.logWarn(TAG, "配置文件查询数据失败");
			try {
				jsonObject.put("code", 1);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}

		return jsonObject.toString();
	}

	/**
	 * The code is 0 when at least one row with this ID was deleted and 1 when none matched.
	 */
	public String deleteCommonData(String id) {
		JSONObject result = new JSONObject();
		int deleteRow = dbHelper.delete("COMMON_DATA", "ID"
				+ "=?", new String[] { id });
		try {
			if (deleteRow > 0) {
				result.put("code", 0);
			} else {
				result.put("code", 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * A password is required. For a UID that is already stored, only PASSWORD is refreshed, the
	 * other profile columns keep their stored values, and the result is true whether or not a row
	 * changed. Otherwise a full row is inserted and the result is true only if the insert
	 * succeeded. A user with a null UID always takes the insert branch, because userExists returns
	 * false for it.
	 */
	public boolean saveUser(User user) {
		boolean success = false;
		if (user == null || user.getPassword() == null) {
			return false;
		}
		ContentValues values = new ContentValues();
		if (userExists(user)) {
			values.put("PASSWORD", user.getPassword());
			updateUserByUid(user.getUid(), values);
			success = true;
		} else {
			values.put("UID", user.getUid());
			values.put("USERNAME", user.getUsername());
			values.put("NICKNAME", user.getNickname());
			values.put("TELEPHONE", user.getTelephone());
			values.put("PASSWORD", user.getPassword());
			values.put("SUBSCRIBE", user.getSubscribe());
			values.put("AVATAR", user.getAvatar());
			values.put("EMAIL", user.getEmail());
			values.put("EXTPROP", user.getExtend());
			long rowId = dbHelper.insert("USER", null, values);
			if (rowId != INVALID_ROW_ID) {
				success = true;
			}
		}
		return success;
	}

	/**
	 * Fills the given user in place from the first matching row. When nothing matches, or the
	 * cursor is null, the user is left unchanged. Any null argument returns at once without
	 * querying.
	 */
	public void loadUser(User user, KeyType type, String key) {
		String sql = "";
		if (user == null || key == null || type == null) {
			return;
		}
		switch (type) {
		case USER_NAME:
			// A key accepted by CommonUtils.isValidPattern is matched against TELEPHONE, one
			// accepted by matchesFormat against EMAIL, and anything else against USERNAME.
			// updateUser chooses its column in the same order.
			if (CommonUtils.isValidPattern(key)) {
				sql = "select * from " + "USER" + " where "
						+ "TELEPHONE" + "=?";
			} else if (CommonUtils.matchesFormat(key)) {
				sql = "select * from " + "USER" + " where " + "EMAIL"
						+ "=?";
			} else {
				sql = "select * from " + "USER" + " where " + "USERNAME"
						+ "=?";
			}
			break;
		case UID:
			sql = "select * from " + "USER" + " where " + "UID" + "=?";
			break;
		// Both constants are handled above, so this branch only mirrors the UID lookup.
		default:
			sql = "select * from " + "USER" + " where " + "UID" + "=?";
			break;
		}
		String[] selectionArgs = { key };
		Cursor cursor = dbHelper.rawQuery(sql, selectionArgs);
		if (cursor == null) {
			return;
		}
		try {
			if (cursor.moveToNext()) {
				user.setUid(cursor.getString(cursor.getColumnIndex("UID")));
				user.setUsername(cursor.getString(cursor
						.getColumnIndex("USERNAME")));
				user.setNickname(cursor.getString(cursor
						.getColumnIndex("NICKNAME")));
				user.setTelephone(cursor.getString(cursor
						.getColumnIndex("TELEPHONE")));
				user.setPassword(cursor.getString(cursor
						.getColumnIndex("PASSWORD")));
				user.setAvatar(cursor.getString(cursor
						.getColumnIndex("AVATAR")));
				user.setSubscribe(cursor.getString(cursor
						.getColumnIndex("SUBSCRIBE")));
				user.setEmail(cursor.getString(cursor
						.getColumnIndex("EMAIL")));
				user.setExtend(cursor.getString(cursor
						.getColumnIndex("EXTPROP")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Unread messages are those whose ISREAD is stored as the text '0'. Each optional filter
	 * appends its clause and its bind value in the same order. For example, deviceId "d1" with a
	 * null type gives DUSER=? and DEVICE=? bound to {user,"d1"}.
	 */
	public int countUnreadMsgs(String deviceId, String type, String user) {
		int count = 0;
		List<String> args = new ArrayList<String>();
		StringBuilder querySql = new StringBuilder();
		querySql.append("select count(*) from ");
		querySql.append("MSG");
		querySql.append(" where ");
		querySql.append("ISREAD");
		querySql.append("=");
		querySql.append("'0' and ");
		querySql.append("DUSER");
		querySql.append("=?");
		args.add(String.valueOf(user));
		if (deviceId != null) {
			querySql.append(" and ");
			querySql.append("DEVICE");
			querySql.append("=?");
			args.add(deviceId);
		}
		if (type != null) {
			querySql.append(" and ");
			querySql.append("TYPE");
			querySql.append("=?");
			args.add(type);
		}
		Cursor cursor = dbHelper.rawQuery(querySql.toString(),
				args.toArray(new String[args.size()]));
		// count(*) yields one row; these checks keep the count at 0 when the cursor is null or has
		// no row.
		if (cursor != null && cursor.getCount() != 0 && cursor.moveToNext()) {
			count = cursor.getInt(0);
			cursor.close();
		}

		return count;
	}

	/**
	 * The sql text is appended as it stands after DUSER=?, so it must start with a connector such
	 * as "and". Its placeholders are bound from selectionArgs after the user.
	 */
	public int countUnreadMsgsWithFilter(String sql, String[] selectionArgs,
			String user) {
		int count = 0;
		StringBuilder querySql = new StringBuilder();
		querySql.append("select count(*) from ");
		querySql.append("MSG");
		querySql.append(" where ");
		querySql.append("ISREAD");
		querySql.append("=");
		querySql.append("'0' and ");
		querySql.append("DUSER");
		querySql.append("=?");
		if (!TextUtils.isEmpty(sql)) {
			querySql.append(" ");
			querySql.append(sql);
		}
		Cursor cursor = dbHelper.rawQuery(querySql.toString(),
				withLeadingArg(String.valueOf(user), selectionArgs));
		if (cursor != null && cursor.getCount() != 0 && cursor.moveToNext()) {
			count = cursor.getInt(0);
			cursor.close();
		}
		return count;
	}

	/**
	 * Returns the new row id, or 0 both for a null message and for a failed insert, so a result of
	 * 0 means nothing was stored. ID is not written, so its value comes from the table definition.
	 */
	public long saveMsg(Msg msg) {
		if (msg == null) {
			return 0L;
		}
		ContentValues values = new ContentValues();
		values.put("TITLE", msg.getTitle());
		values.put("DESCRIPTION", msg.getDescription());
		values.put("CONTENT", msg.getContent());
		values.put("DEVICE", msg.getDeviceId());
		values.put("RECV_TIME", msg.getRecvTime());
		values.put("ISREAD", msg.getIsRead());
		values.put("TYPE", msg.getType());
		values.put("LEVEL", msg.getLevel());
		values.put("OFFICIALID", msg.getOfficialId());
		values.put("DUSER", msg.getUser());
		values.put("IMAGE", msg.getImage());

		long id = dbHelper.insert("MSG", null, values);
		if (id == INVALID_ROW_ID) {
			id = 0;
		}
		return id;
	}

	public void updateMsgs(ContentValues values, String whereClause,
			String[] whereArgs) {
		dbHelper.update("MSG", values, whereClause, whereArgs);
	}

	public void deleteMsg(String msgId) {
		dbHelper.delete("MSG", "ID" + "=?", new String[] { msgId });
	}

	/**
	 * Removes only this device's messages for this user whose TYPE is the text "typeDevice";
	 * messages of other types stay.
	 */
	public void deleteDeviceMsgs(String deviceId, String user) {
		dbHelper.delete("MSG", "DEVICE" + "=? and " + "TYPE" + "=? and " + "DUSER" + "=?", new String[] { deviceId, "typeDevice", user });
	}

	/**
	 * device must be non-null. An existing (DID, DUSER) row has its displayed fields refreshed and
	 * ISSHOW and NEW set to "1", which brings back a device hidden by hideDevice. PID and
	 * ISDEFAULT are left as stored, and the result is true whether or not a row changed. A new
	 * device is inserted with ISDEFAULT "0", and the result is true only if the insert succeeded.
	 */
	public boolean saveDevice(BaseDevice device, String user) {
		boolean success = false;
		if (deviceExists(device.getId(), user)) {
			ContentValues values = new ContentValues();
			values.put("ISSHOW", "1");
			values.put("NEW", "1");
			values.put("NAME", device.getName());
			values.put("ORDERNO", device.getOrder());
			values.put("LANPIN", device.getLanPin());
			values.put("MODEL", device.getModelId());
			values.put("VERSION", device.getResVer());
			values.put("MAC", device.getMac());
			values.put("CANBLECON", device.getAuthLevel());
			updateDevice(device.getId(), values, user);
			success = true;
		} else {
			ContentValues values = new ContentValues();
			values.put("DID", device.getId());
			values.put("PID", device.getPid());
			values.put("MODEL", device.getModelId());
			values.put("NAME", device.getName());
			values.put("NEW", "1");
			values.put("ISSHOW", "1");
			values.put("ISDEFAULT", "0");
			values.put("DUSER", user);
			values.put("VERSION", device.getResVer());
			values.put("ORDERNO", device.getOrder());
			values.put("LANPIN", device.getLanPin());
			values.put("MAC", device.getMac());
			values.put("CANBLECON", device.getAuthLevel());

			long rowId = dbHelper.insert("DEVICE", null, values);
			if (rowId != INVALID_ROW_ID) {
				success = true;
			}
		}
		return success;
	}

	/**
	 * The placeholders are DUSER and then DID, so the bind array lists the user before the device
	 * id.
	 */
	public void updateDevice(String deviceId, ContentValues values, String user) {
		dbHelper.update("DEVICE", values, "DUSER" + "=? and "
				+ "DID" + "=?", new String[] { user, deviceId });
	}

	public void updateSort(String deviceId, int order, String user) {
		ContentValues values = new ContentValues();
		values.put("ORDERNO", order);
		updateDevice(deviceId, values, user);
	}

	/**
	 * A soft delete: setting ISSHOW to "0" keeps the row, so getDevices and getShownDevice skip
	 * it, while getDeviceById and deviceExists still find it. Returns the number of rows changed,
	 * which is 0 when nothing matched.
	 */
	public int hideDevice(String didStr, String user) {
		ContentValues values = new ContentValues();
		values.put("ISSHOW", "0");
		int updateCount = dbHelper.update("DEVICE",
				values,
				"DUSER" + "=? and " + "DID" + "=?",
				new String[] { user, didStr });
		return updateCount;
	}

	/**
	 * With a null user no where clause is added, so the first row of the whole table is returned,
	 * whatever deviceId is.
	 */
	public BaseDevice getShownDevice(String deviceId, String user) {
		List<BaseDevice> devices = new ArrayList<BaseDevice>();
		String sql = "select * from " + "DEVICE";
		String[] selectionArgs = null;
		if (user != null) {
			sql += (" where " + "DUSER" + "=? and " + "DID"
					+ "=? and " + "ISSHOW" + "=?");
			selectionArgs = new String[] { user, deviceId, "1" };
		}

		Cursor cursor = dbHelper.rawQuery(sql, selectionArgs);
		readDevices(cursor, devices);
		if (devices.size() > 0) {
			return devices.get(0);
		}
		return null;
	}

	/**
	 * Unlike getShownDevice, this also returns hidden devices. A null user likewise drops the
	 * filter and returns the table's first row.
	 */
	public BaseDevice getDeviceById(String deviceId, String user) {
		List<BaseDevice> devices = new ArrayList<BaseDevice>();
		String sql = "select * from " + "DEVICE";
		String[] selectionArgs = null;
		if (user != null) {
			sql += " where " + "DUSER" + "=? and " + "DID" + "=?";
			selectionArgs = new String[] { user, deviceId };
		}
		Cursor cursor = dbHelper.rawQuery(sql, selectionArgs);
		readDevices(cursor, devices);
		if (devices.size() > 0) {
			return devices.get(0);
		}
		return null;
	}

	/**
	 * For a user, returns the shown devices with the highest ORDERNO first. A null user returns
	 * every row, hidden ones included, in no set order.
	 */
	public List<BaseDevice> getDevices(String user) {
		List<BaseDevice> devices = new ArrayList<BaseDevice>();
		String sql = "select * from " + "DEVICE";
		String[] selectionArgs = null;
		if (user != null) {
			sql += " where " + "DUSER" + "=? and " + "ISSHOW"
					+ "=? order by " + "ORDERNO" + " desc";
			selectionArgs = new String[] { user, "1" };
		}
		Cursor cursor = dbHelper.rawQuery(sql, selectionArgs);
		readDevices(cursor, devices);
		return devices;
	}

	/**
	 * Deletes the devices of every user, not just one.
	 */
	public void clearDevices() {
		dbHelper.delete("DEVICE", (String) null, (String[]) null);
	}

	/*
	 * Logs every row of the given table, one line per row.
	 */
	public void printTable(String table) {
		// The table name is joined into the SQL as given. Blob columns match none of the branches
		// below, so they add nothing to the logged line.
		Cursor cursor = dbHelper.rawQuery("select * from " + table, null);
		while (cursor.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				int type = cursor.getType(i);
				if (type == Cursor.FIELD_TYPE_NULL) {
					row.append("  ");
					row.append(", ");
				} else if (type == Cursor.FIELD_TYPE_INTEGER) {
					row.append(cursor.getInt(i));
					row.append(", ");
				} else if (type == Cursor.FIELD_TYPE_FLOAT) {
					row.append(cursor.getFloat(i));
					row.append(", ");
				} else if (type == Cursor.FIELD_TYPE_STRING) {
					row.append(cursor.getString(i));
					row.append(", ");
				}
			}
			// Drops the ", " separator written after the last value.
			row.delete(row.length() - 2, row.length());
			LogUtils.logError(TAG, row.toString());
		}
	}

	/**
	 * NEW and ISDEFAULT become true only for the text "1"; any other value, including null, gives
	 * false. ISSHOW and DUSER are not read. The cursor is consumed and closed in finally, as in
	 * readMsgs.
	 */
	public void readDevices(Cursor cursor, List<BaseDevice> devices) {
		try {
			while (cursor.moveToNext()) {
				BaseDevice device = new BaseDevice();
				device.setId(cursor.getString(cursor.getColumnIndex("DID")));
				device.setName(cursor.getString(cursor
						.getColumnIndex("NAME")));
				device.setModelId(cursor.getString(cursor
						.getColumnIndex("MODEL")));
				device.setFirstShow("1".equals(cursor.getString(cursor
						.getColumnIndex("NEW"))));
				device.setDefaultDevice("1".equals(cursor.getString(cursor
						.getColumnIndex("ISDEFAULT"))));
				device.setPid(cursor.getString(cursor
						.getColumnIndex("PID")));
				device.setResVer(cursor.getString(cursor
						.getColumnIndex("VERSION")));
				device.setOrder(cursor.getInt(cursor
						.getColumnIndex("ORDERNO")));
				device.setLanPin(cursor.getString(cursor
						.getColumnIndex("LANPIN")));
				device.setMac(cursor.getString(cursor
						.getColumnIndex("MAC")));
				device.setAuthLevel(cursor.getInt(cursor
						.getColumnIndex("CANBLECON")));
				devices.add(device);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
	}

	/**
	 * True for any row with this DID and DUSER, including a hidden one, which is why saveDevice
	 * updates a hidden device instead of inserting a duplicate.
	 */
	public boolean deviceExists(String deviceId, String user) {
		String sql = "select * from " + "DEVICE" + " where " + "DID"
				+ "=? and " + "DUSER" + "=?";
		Cursor cursor = dbHelper
				.rawQuery(sql, new String[] { deviceId, user });
		if (cursor.moveToNext()) {
			return true;
		}
		return false;
	}

	/**
	 * userId may be a telephone, an email or a username; the column is chosen with the same
	 * CommonUtils checks that loadUser uses for USER_NAME keys.
	 */
	public void updateUser(String userId, ContentValues values) {
		if (CommonUtils.isValidPattern(userId)) {
			updateUserByTelephone(userId, values);
		} else if (CommonUtils.matchesFormat(userId)) {
			updateUserByEmail(userId, values);
		} else {
			updateUserByUsername(userId, values);
		}
	}

	public void updateUserByUsername(String username, ContentValues values) {
		dbHelper.update("USER", values, "USERNAME" + "=?",
				new String[] { username });
	}

	private void updateUserByTelephone(String telephone, ContentValues values) {
		dbHelper.update("USER", values, "TELEPHONE" + "=?",
				new String[] { telephone });
	}

	private void updateUserByEmail(String email, ContentValues values) {
		dbHelper.update("USER", values, "EMAIL" + "=?",
				new String[] { email });
	}

	/**
	 * saveUser calls this to refresh the password of an existing user.
	 */
	public void updateUserByUid(String uid, ContentValues values) {
		dbHelper.update("USER", values, "UID" + "=?",
				new String[] { uid });
	}

	/*
	 * save step funcs
	 */
	public int getTodaySteps() {
		// STEP_DATE must have been saved by saveSteps in this same yyyy-MM-dd form for today's row
		// to be found.
		String date = CommonUtils.formatCurrentDate("yyyy-MM-dd");

		String sql = "select * from " + "STEP_COUNT" + " where "
				+ "STEP_DATE" + " = ?";
		Cursor cursor = dbHelper.rawQuery(sql, new String[] { date });
		int steps = 0;
		if (cursor.moveToNext()) {
			int stepEnd = cursor.getInt(cursor
					.getColumnIndex("STEP_END"));
			int resets = cursor.getInt(cursor
					.getColumnIndex("STEP_RESET"));
			int step = cursor.getInt(cursor.getColumnIndex("STEP"));

			// STEP_RESET counts the counter drops that saveSteps has recorded. With none, STEP
			// holds today's steps. After one, STEP is frozen at the steps taken before the drop
			// and STEP_END holds the counter since the drop. For example, STEP 500 and STEP_END 50
			// give 550.
			if (resets == 0) {
				steps = step;
			} else if (resets == 1) {
				steps = stepEnd + step;
			} else {
				sql = "select sum(" + "STEP" + ") from "
						+ "STEP_COUNT_WHEN_REBOOT" + " where "
						+ "STEP_DATE" + " = ?";
				Cursor cursor2 = dbHelper
						.rawQuery(sql, new String[] { date });
				if (cursor2.moveToNext()) {
					steps = step + stepEnd + cursor2.getInt(0);
				}
				cursor2.close();
			}
		}
		cursor.close();
		return steps;
	}

	/**
	 * step is the raw counter value and time is the date key. Only one STEP_COUNT row per date is
	 * read and updated, and getTodaySteps combines its columns.
	 */
	public void saveSteps(int step, String time) {
		String sql = "select * from " + "STEP_COUNT" + " where "
				+ "STEP_DATE" + " = ?";
		Cursor cursor = dbHelper.rawQuery(sql, new String[] { time });

		if (cursor.moveToNext()) {
			int stepBegin = cursor.getInt(cursor
					.getColumnIndex("STEP_BEGIN"));
			int stepEnd = cursor.getInt(cursor.getColumnIndex("STEP_END"));
			int stepReset = cursor.getInt(cursor
					.getColumnIndex("STEP_RESET"));
			LogUtils.logError(TAG, "step=" + step + "  stepEnd=" + stepEnd
					+ " reset=" + stepReset);
			// A rising counter always advances STEP_END. STEP is recomputed as counter minus
			// baseline only until the first drop is recorded; for example, baseline 10000 and step
			// 10500 give STEP 500. A fall of 10 or less matches neither branch and changes
			// nothing.
			if (step > stepEnd) {
				ContentValues values = new ContentValues();
				if (stepReset == 0) {
					values.put("STEP", step - stepBegin);
				}
				values.put("STEP_END", step);
				LogUtils.logError(TAG, "step>stepBegin,update value:"
						+ values.toString());
				dbHelper.update("STEP_COUNT", values, "STEP_DATE" + " = ?",
						new String[] { time });
			} else if (step < stepEnd && stepEnd - step > 10) {
				// the step counter was reset, e.g. after a device reboot
				ContentValues values = new ContentValues();
				// Records the drop: STEP_END restarts from the new counter value and STEP_RESET
				// grows by one. For example, STEP_END 10500 followed by step 50 gives STEP_END 50
				// and STEP_RESET 1.
				values.put("STEP_END", step);
				values.put("STEP_RESET", stepReset + 1);
				LogUtils.logError(TAG, "step<stepBegin,update value:"
						+ values.toString());
				int result = dbHelper.update("STEP_COUNT", values,
						"STEP_DATE" + " = ?", new String[] { time });
				// From the second drop on, the STEP_END reached before this drop is about to be
				// overwritten, so it is first archived for getTodaySteps to add back. The first
				// drop needs no archive because its steps are already frozen in STEP.
				if (stepReset > 0 && result > 0) {
					ContentValues values2 = new ContentValues();
					values2.put("STEP_DATE", time);
					values2.put("STEP", stepEnd);
					LogUtils.logError(TAG, "step>stepBegin,添加重启记录:"
							+ values2.toString());
					dbHelper.insert("STEP_COUNT_WHEN_REBOOT", null, values2);
				}
			}

		} else {
			// add the first record
			ContentValues values = new ContentValues();
			// The first record of the day keeps the current counter as STEP_BEGIN, the baseline
			// for later STEP values; STEP_END is not written here.
			values.put("STEP_DATE", time);
			values.put("STEP_BEGIN", step);
			values.put("STEP_RESET", 0);
			values.put("STEP", 1);
			dbHelper.insert("STEP_COUNT", null, values);
		}
		cursor.close();
	}

	/********************************************
	 * server addr
	 *********************************************/
	public void saveServerAddresses(String apiAddr, String loginAddr) {
		// Keeps a single row: when any row exists, every row is updated, because the where clause
		// is null; an insert happens only while the table is empty.
		String selectSql = "select * from " + "SERVER";
		Cursor cursor = dbHelper.rawQuery(selectSql, null);
		ContentValues values = new ContentValues();
		values.put("API_ADDR", apiAddr);
		values.put("LOGIN_ADDR", loginAddr);
		if (cursor.moveToNext()) {
			dbHelper.update("SERVER", values, null, null);
		} else {
			dbHelper.insert("SERVER", null, values);
		}
	}

	/**
	 * Returns null when no addresses have been saved; otherwise returns a map keyed by the column
	 * names API_ADDR and LOGIN_ADDR.
	 */
	public HashMap<String, String> getServerAddresses() {
		String selectSql = "select * from " + "SERVER";
		Cursor cursor = dbHelper.rawQuery(selectSql, null);
		HashMap<String, String> hashMap = null;
		if (cursor.moveToNext()) {
			hashMap = new HashMap<String, String>();
			hashMap.put("API_ADDR",
					cursor.getString(cursor.getColumnIndex("API_ADDR")));
			hashMap.put("LOGIN_ADDR",
					cursor.getString(cursor.getColumnIndex("LOGIN_ADDR")));
		}
		return hashMap;
	}

	/*
	 * group
	 */
	public void saveGroup(String id, String nm, String user) {
		// Deleting first means saving the same id again replaces the group row instead of adding a
		// second one.
		deleteGroup(id, user);
		ContentValues values = new ContentValues();
		values.put("GUSER", user);
		values.put("GID", id);
		values.put("NAME", nm);
		dbHelper.insert("GROUP_TABLE", null, values);
	}

	/**
	 * Replaces all of the user's group rows. Each group's getCount() value is stored as its GID,
	 * and loadGroups parses it back with Integer.valueOf, so it must stay numeric. MAP rows are
	 * left as they are.
	 */
	public void saveGroups(ArrayList<DeviceGroup> groups, String user) {
		deleteGroupsOfUser(user);
		for (DeviceGroup group : groups) {
			saveGroup(group.getCount() + "", group.getName(), user);
		}
	}

	/**
	 * Appends one membership row with no duplicate check; saveGroupMembers clears the group first
	 * to avoid repeats.
	 */
	public void saveGroupMap(int groupid, String devid, String user) {
		ContentValues values = new ContentValues();
		values.put("MUSER", user);
		values.put("GROUPID", groupid);
		values.put("DEVICEID", devid);
		dbHelper.insert("MAP", null, values);
	}

	/**
	 * Replaces a group's membership: its MAP rows are removed first, and a null set leaves the
	 * group with no members.
	 */
	public void saveGroupMembers(int groupIndex, HashSet<String> devices,
			String user) {
		deleteGroupMap(groupIndex, user);
		if (devices == null) {
			return;
		}
		for (String deviceId : devices) {
			saveGroupMap(groupIndex, deviceId, user);
		}
	}

	/**
	 * A null user returns before the DeviceListManager cache is cleared, so the cache stays as it
	 * was. Otherwise the cache is cleared and rebuilt from this user's groups, with each group's
	 * members loaded through its GID. A GID that is not numeric makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public void loadGroups(String user) {
		if (user == null) {
			return;
		}
		DeviceListManager.getInstance().clear();
		Cursor cursor = dbHelper.query("GROUP_TABLE", null, "GUSER" + "=?",
				new String[] { user }, null, null, null);
		while (cursor.moveToNext()) {
			DeviceGroup group = new DeviceGroup();
			group.setCount(Integer.valueOf(cursor.getString(cursor
					.getColumnIndex("GID"))));
			group.setName(cursor.getString(cursor.getColumnIndex("NAME")));

			HashSet<String> members = getDeviceIdsInGroup(cursor
					.getString(cursor.getColumnIndex("GID")), user);
			group.setMembers(members);
			DeviceListManager.getInstance().addItem(group);
		}
		cursor.close();
	}

	public HashSet<String> getDeviceIdsInGroup(String group, String user) {
		// Matches MAP rows by user and group id, where the group id is given as text; the returned
		// set holds each device id once.
		Cursor cursor = dbHelper.query("MAP", null, "MUSER" + "=? and "
				+ "GROUPID" + "=?", new String[] { user, group }, null, null,
				null);
		HashSet<String> deviceIds = new HashSet<String>();
		while (cursor.moveToNext()) {
			deviceIds.add(cursor
					.getString(cursor.getColumnIndex("DEVICEID")));
		}
		cursor.close();
		return deviceIds;
	}

	public void deleteGroupsOfUser(String user) {
		dbHelper.delete("GROUP_TABLE", "GUSER" + "=?", new String[] { user });
	}

	/**
	 * Changes only the name; the group's id and its MAP rows are untouched.
	 */
	public void renameGroup(String groupid, String newname, String user) {
		ContentValues values = new ContentValues();
		values.put("NAME", newname);
		dbHelper.update("GROUP_TABLE", values, "GUSER" + "=? and " + "GID"
				+ "=?", new String[] { user, groupid });
	}

	public void deleteGroup(String group, String user) {
		// Removes only the group row; its MAP membership rows remain until deleteGroupMap or
		// saveGroupMembers clears them.
		dbHelper.delete("GROUP_TABLE", "GUSER" + "=? and " + "GID" + "=?",
				new String[] { user, group });
	}

	public void deleteGroupMap(int group, String user) {
		dbHelper.delete("MAP", "MUSER" + "=? and " + "GROUPID" + "=?",
				new String[] { user, "" + group });
	}

	public void saveLatestNews(List<LatestNews> news, String source) {
		// Inserts from the last item to the first, so the first item of the list is written last.
		// Each row stores its own save time, which getLatestNews uses after ORDER_NO to order the
		// rows.
		for (int i = news.size() - 1; i >= 0; i--) {
			LatestNews tmp = news.get(i);
			ContentValues values = new ContentValues();

			values.put("INFOR_ID", tmp.getId());
			values.put("INFOR_TITLE", tmp.getTitle());
			values.put("INFOR_URL", tmp.getUrl());
			values.put("INFOR_TIME", tmp.getTime());
			values.put("INFOR_FLAG", source);
			values.put("INFOR_SAVE_TIME", String.valueOf(System
					.currentTimeMillis()));
			values.put("INFOR_RESOURCE", tmp.getResource());
			values.put("INFOR_ORDER_NO", tmp.getOrderNo());
			dbHelper.insert("INFORMATION", null, values);
		}
	}

	/**
	 * Returns the rows whose INFOR_FLAG equals resource, ordered by INFOR_ORDER_NO ascending and
	 * then newest save time first. The local source holds INFOR_RESOURCE, and both it and resource
	 * are passed to LatestNews.
	 */
	public List<LatestNews> getLatestNews(String resource) {
		List<LatestNews> list = new ArrayList<LatestNews>();
		String sql = "select * from " + "INFORMATION" + " where "
				+ "INFOR_FLAG" + " = ? order by "
				+ "INFOR_ORDER_NO" + " asc,"
				+ "INFOR_SAVE_TIME" + " desc";
		Cursor cursor = dbHelper.rawQuery(sql, new String[] { resource });
		while (cursor.moveToNext()) {
			String id = cursor.getString(cursor
					.getColumnIndex("INFOR_ID"));
			String title = cursor.getString(cursor
					.getColumnIndex("INFOR_TITLE"));
			String url = cursor.getString(cursor
					.getColumnIndex("INFOR_URL"));
			String time = cursor.getString(cursor
					.getColumnIndex("INFOR_TIME"));
			String source = cursor.getString(cursor
					.getColumnIndex("INFOR_RESOURCE"));
			int orderNo = cursor.getInt(cursor
					.getColumnIndex("INFOR_ORDER_NO"));
			LatestNews info = new LatestNews(title, time, url, id, resource,
					source, orderNo);
			list.add(info);
		}
		return list;
	}

	public void replaceLatestNews(List<LatestNews> news, String resource,
			int maxCount) {
		// Clears every stored item under this flag before saving the new list, so the flag ends up
		// holding exactly the new items.
		dbHelper.delete("INFORMATION", "INFOR_FLAG" + "=?",
				new String[] { resource });
		saveLatestNews(news, resource);
	}

}
