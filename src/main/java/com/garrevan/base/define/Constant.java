package com.garrevan.base.define;

/**
 * 常量及目录
 *
 */
public class Constant {
	// <外部存储>/garrevan
	public static String cloudBaseDir;
	// <外部存储>/garrevan/cloudWindow
	public static String cloudBaseDirAlt;
	// <外部存储>/garrevan/cloudWindow/log
	public static String logDir;
	// 当前产品目录的名称 (层级ID)
	public static String cachedLabel;

	public static final String DIR_SUFFIX = "/cloudWindow";

	/**
	 * 红外空调(IR_KTB)设备的属性ID (16 匹配状态、17 自有码库id、24 选定的码库id、25 学到的码库列表, 与配码界面所收发的一致)
	 */
	public enum IR_KTB_AID {
		SWITCH("1"),
		MODE("2"),
		CURRENT_TEMP("3"),
		CURRENT_SELF_ID("17"),
		CURRENT_THIRD_ID("5"),
		MATCH_STATUS("16"),
		CODE_LIST("25"),
		CODEID_REPORT("24"),
		SEND_THIRD_MATCH_CODE("9"),
		SEND_THIRD_OPT_CODE("10");

		private final String aid;

		IR_KTB_AID(String aid) {
			this.aid = aid;
		}

		public String getAid() {
			return aid;
		}
	}

	/**
	 * 红外空调(IR_KTB)设备属性的取值
	 */
	public enum IR_KTB_AID_VALUE {
		SWITCH_OFF("0"),
		SWITCH_ON("1"),
		MODE_AUTO("0"),
		MODE_COLD("1"),
		MODE_HOT("2"),
		MODE_BLAST("3"),
		MODE_DEHUMIDIFICATION("4"),
		CURRENT_SELF_ID_NONE("0"),
		CURRENT_THIRD_ID_NONE("0");

		private final String value;

		IR_KTB_AID_VALUE(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
