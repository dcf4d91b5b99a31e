// Stand-in for org.achartengine.chart.PointStyle (AChartEngine chart library): the point shapes a line series uses.
package org.achartengine.chart;

public enum PointStyle {
	X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
