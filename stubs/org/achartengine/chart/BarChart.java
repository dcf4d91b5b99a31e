// Stand-in for org.achartengine.chart.BarChart (AChartEngine chart library): only the bar layout types.
package org.achartengine.chart;

public class BarChart {

	public enum Type {
		DEFAULT, STACKED
	}
}
