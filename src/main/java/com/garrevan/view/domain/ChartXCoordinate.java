package com.garrevan.view.domain;

/**
 * 趋势图x轴上的一个坐标点
 */
public class ChartXCoordinate {

	/** 日期，作为趋势数据的key */
	private String date;
	/** 坐标上显示的日期文字 */
	private String labelDate;
	/** 日期类型（日、月、年） */
	private int dateType;
	/** 是否显示坐标文字 */
	private boolean showFlag;

	public String getDate() {
		return date;
	}

	public String getLabelDate() {
		return labelDate;
	}

	public int getDateType() {
		return dateType;
	}

	public boolean isShowFlag() {
		return showFlag;
	}
}
