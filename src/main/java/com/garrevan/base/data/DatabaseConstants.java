package com.garrevan.base.data;

/**
 * 本地数据库的库名、版本及表结构
 *
 */
public interface DatabaseConstants {

	String DB_NAME = "cloudwindow.db";

	int DB_VERSION = 1;

	String[] CREATE_TABLES = {
			"create table if not exists USER (UID text primary key, USERNAME text, NICKNAME text, TELEPHONE text,"
					+ " PASSWORD text, SUBSCRIBE text, AVATAR text, EMAIL text, EXTPROP text)",
			"create table if not exists MSG (ID integer primary key autoincrement, TITLE text, DESCRIPTION text,"
					+ " CONTENT text, DEVICE text, RECV_TIME text, ISREAD text, TYPE text, LEVEL text,"
					+ " OFFICIALID text, DUSER text, IMAGE text)",
			"create table if not exists COMMON_DATA (ID integer primary key autoincrement, DATA_TYPE text,"
					+ " DATA1 text, DATA2 text, DATA3 text, DATA4 text, DATA5 text, DATA6 text, DATA7 text,"
					+ " DATA8 text, DATA9 text, DATA10 text, DATA11 text, DATA12 text, DATA13 text, DATA14 text,"
					+ " DATA15 text)",
			"create table if not exists DEVICE (DID text, PID text, MODEL text, NAME text, NEW text, ISSHOW text,"
					+ " ISDEFAULT text, DUSER text, VERSION text, ORDERNO integer, LANPIN text, MAC text,"
					+ " CANBLECON integer)",
			"create table if not exists STEP_COUNT (STEP_DATE text primary key, STEP_BEGIN integer,"
					+ " STEP_END integer, STEP_RESET integer, STEP integer)",
			"create table if not exists STEP_COUNT_WHEN_REBOOT (STEP_DATE text, STEP integer)",
			"create table if not exists SERVER (API_ADDR text, LOGIN_ADDR text)",
			"create table if not exists GROUP_TABLE (GUSER text, GID text, NAME text)",
			"create table if not exists MAP (MUSER text, GROUPID text, DEVICEID text)",
			"create table if not exists INFORMATION (INFOR_ID text, INFOR_TITLE text, INFOR_URL text,"
					+ " INFOR_TIME text, INFOR_FLAG text, INFOR_SAVE_TIME text, INFOR_RESOURCE text,"
					+ " INFOR_ORDER_NO integer)" };
}
