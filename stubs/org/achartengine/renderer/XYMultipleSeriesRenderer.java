// Stand-in for org.achartengine.renderer.XYMultipleSeriesRenderer (AChartEngine chart library): the settings of
// one chart (titles, axes ranges, labels, grid, colours); a plain holder read by GraphicalView.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private final Map<Double, String> xTextLabels = new TreeMap<Double, String>();
	private String chartTitle = "";
	private String xTitle = "";
	private String yTitle = "";
	private float chartTitleTextSize = 15;
	private float axisTitleTextSize = 12;
	private float labelsTextSize = 10;
	private int[] margins = { 20, 30, 10, 20 };
	private int marginsColor = Color.TRANSPARENT;
	private double xAxisMin = Double.MAX_VALUE;
	private double xAxisMax = -Double.MAX_VALUE;
	private double yAxisMin = Double.MAX_VALUE;
	private double yAxisMax = -Double.MAX_VALUE;
	private double barSpacing;
	private boolean panX = true, panY = true, zoomX = true, zoomY = true;
	private boolean showGridX, showGridY, showAxes = true, showLegend = true, fitLegend;
	private int gridColor = Color.LTGRAY;
	private int xLabels = 5, yLabels = 5;
	private int xLabelsColor = Color.LTGRAY, yLabelsColor = Color.LTGRAY, axesColor = Color.LTGRAY, labelsColor = Color.LTGRAY;
	private Paint.Align xLabelsAlign = Paint.Align.CENTER, yLabelsAlign = Paint.Align.CENTER;
	private double[] panLimits;
	private float zoomRate = 1.5f;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setChartTitle(String title) {
		this.chartTitle = title;
	}

	public void setChartTitleTextSize(float size) {
		this.chartTitleTextSize = size;
	}

	public float getChartTitleTextSize() {
		return chartTitleTextSize;
	}

	public void setAxisTitleTextSize(float size) {
		this.axisTitleTextSize = size;
	}

	public void setXTitle(String title) {
		this.xTitle = title;
	}

	public void setYTitle(String title) {
		this.yTitle = title;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public int getMarginsColor() {
		return marginsColor;
	}

	public void setMarginsColor(int color) {
		this.marginsColor = color;
	}

	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMin(double min) {
		this.xAxisMin = min;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setXAxisMax(double max) {
		this.xAxisMax = max;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMin(double min) {
		this.yAxisMin = min;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setYAxisMax(double max) {
		this.yAxisMax = max;
	}

	public double getBarSpacing() {
		return barSpacing;
	}

	public void setBarSpacing(double spacing) {
		this.barSpacing = spacing;
	}

	public void setPanEnabled(boolean x, boolean y) {
		this.panX = x;
		this.panY = y;
	}

	public void setZoomEnabled(boolean x, boolean y) {
		this.zoomX = x;
		this.zoomY = y;
	}

	public void setShowGrid(boolean show) {
		this.showGridX = show;
		this.showGridY = show;
	}

	public void setShowGridX(boolean show) {
		this.showGridX = show;
	}

	public void setShowGridY(boolean show) {
		this.showGridY = show;
	}

	public boolean isShowGridX() {
		return showGridX;
	}

	public boolean isShowGridY() {
		return showGridY;
	}

	public int getGridColor() {
		return gridColor;
	}

	public void setGridColor(int color) {
		this.gridColor = color;
	}

	public void setXLabels(int count) {
		this.xLabels = count;
	}

	public void setYLabels(int count) {
		this.yLabels = count;
	}

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public void clearXTextLabels() {
		xTextLabels.clear();
	}

	public Map<Double, String> getXTextLabels() {
		return xTextLabels;
	}

	public void setXLabelsColor(int color) {
		this.xLabelsColor = color;
	}

	public void setYLabelsColor(int scale, int color) {
		this.yLabelsColor = color;
	}

	public void setXLabelsAlign(Paint.Align align) {
		this.xLabelsAlign = align;
	}

	public void setYLabelsAlign(Paint.Align align) {
		this.yLabelsAlign = align;
	}

	public void setPanLimits(double[] limits) {
		this.panLimits = limits;
	}

	public void setZoomRate(float rate) {
		this.zoomRate = rate;
	}

	public boolean isShowAxes() {
		return showAxes;
	}

	public void setShowAxes(boolean show) {
		this.showAxes = show;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void setAxesColor(int color) {
		this.axesColor = color;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		this.labelsTextSize = size;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setLabelsColor(int color) {
		this.labelsColor = color;
	}

	public void setShowLegend(boolean show) {
		this.showLegend = show;
	}

	public void setFitLegend(boolean fit) {
		this.fitLegend = fit;
	}
}
