package com.garrevan.view.domain;

/**
 * 趋势图中一个日期的最大值、最小值及其绘制坐标
 */
public class ChartTrend {

	/** 最大值 */
	private float maxValue;
	/** 最小值 */
	private float minValue;
	/** x坐标 */
	private float coorX;
	/** 最大值的y坐标 */
	private float coorYMax;
	/** 最小值的y坐标 */
	private float coorYMin;

	public float getMaxValue() {
		return maxValue;
	}

	public float getMinValue() {
		return minValue;
	}

	public void setCoorX(float coorX) {
		this.coorX = coorX;
	}

	public void setCoorYMax(float coorYMax) {
		this.coorYMax = coorYMax;
	}

	public void setCoorYMin(float coorYMin) {
		this.coorYMin = coorYMin;
	}
}
