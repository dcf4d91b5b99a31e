// Stand-in for org.achartengine.renderer.SimpleSeriesRenderer (AChartEngine chart library): a series' colour
// and whether its values are written on the chart.
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

	private int color = Color.BLUE;
	private boolean displayChartValues;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isDisplayChartValues() {
		return displayChartValues;
	}

	public void setDisplayChartValues(boolean display) {
		this.displayChartValues = display;
	}
}
