// Stand-in for org.achartengine.model.CategorySeries (AChartEngine chart library): a titled list of values,
// turned into an XY series with x = 1, 2, 3...
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {

	private final String title;
	private final List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
		this.title = title;
	}

	public void add(double value) {
		values.add(value);
	}

	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries(title);
		for (int i = 0; i < values.size(); i++) {
			series.add(i + 1, values.get(i));
		}
		return series;
	}
}
