/*
 * Wraps a ChartCircle drawing as a widget. setValue parses the text as a float and redraws at
 * once, while show applies maxData and value only when each is non-empty, then refreshes once.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.view.custom.ChartCircle;

public class ChartCircleView extends BaseView {
    private String maxData;   //圆弧的最大值
	
	public ChartCircleView(Context context) {
		super(context);
		view = new ChartCircle(context);
        view.setId(sViewId);
	}
	
	@Override
	public void setValue(String value, boolean isbak) {
        super.setValue(value, isbak);
        ChartCircle chartCircle = (ChartCircle) view;
        // A non-numeric value throws NumberFormatException after super.setValue has already stored
        // it.
        float f = Float.parseFloat(value);
        chartCircle.setCurrData(f);
        chartCircle.refreshChart();
    }
	
	@Override
	public void show() {
        super.show();
        ChartCircle chartCircle = (ChartCircle) view;
        if (!TextUtils.isEmpty(maxData)) {
        	chartCircle.setMaxData(Float.parseFloat(maxData));
        }
        if (!TextUtils.isEmpty(value)) {
            chartCircle.setCurrData(Float.parseFloat(value));
        }
        chartCircle.refreshChart();
    }
}
