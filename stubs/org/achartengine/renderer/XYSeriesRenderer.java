// Stand-in for org.achartengine.renderer.XYSeriesRenderer (AChartEngine chart library): how a line series is drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

	private PointStyle pointStyle = PointStyle.POINT;
	private boolean fillPoints;
	private boolean fillBelowLine;
	private int fillBelowLineColor;
	private float lineWidth = 1;

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setPointStyle(PointStyle style) {
		this.pointStyle = style;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setFillPoints(boolean fill) {
		this.fillPoints = fill;
	}

	public boolean isFillBelowLine() {
		return fillBelowLine;
	}

	public void setFillBelowLine(boolean fill) {
		this.fillBelowLine = fill;
	}

	public int getFillBelowLineColor() {
		return fillBelowLineColor;
	}

	public void setFillBelowLineColor(int color) {
		this.fillBelowLineColor = color;
	}

	public float getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}
}
