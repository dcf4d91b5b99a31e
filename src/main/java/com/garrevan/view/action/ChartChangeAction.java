/*
 * Applies attribute changes to the ChartView found by ChangeAction: update mode, Y-axis maximum, X
 * labels, line or bar data, data URL and reset, each only when its string field is set. The steps
 * run in that order, so a new URL triggers a refresh before the reset runs. Nothing is changed
 * unless the parent's perform succeeds, yet the method still returns true in that case.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.ChartView;

/**
 * {@link ChartView}属性更改动作
 */
public class ChartChangeAction extends ChangeAction {
    /**
     * String flags are parsed with Boolean.parseBoolean at perform time, so any text other than
     * "true" (ignoring case) counts as false.
     */
    private String updating = "false";
    private String yAxisMax;
    private String xTextLabels;
    private String xValues;
    private String yValues;
    private String reset = "false";
    private String values;
    private String updateOld = "false";

    @Override
    public boolean perform(XmlContainer container, Context context, Object ... args) {
        if(super.perform(container, context, args)) {
            ChartView chartView = (ChartView) targetView;
            if(chartView.getmRenderer() == null) {
                return false;
            }
            if(updating != null) {
                chartView.setUpdating(Boolean.parseBoolean(updating));
            }
            if(yAxisMax != null) {
                double mValue = Double.parseDouble(getRealValue(container, yAxisMax, decimal, round));
                // Example: while updating, an old max of 50 and a new value of 40 keep 50, while a
                // new value of 60 raises it to 60.
                if(Boolean.parseBoolean(updating)) {
                    // 在更新中，需要另外的处理，不能将以前的数值全部更新
                    double oldMax = chartView.getYAxisMax();
                    if(mValue > oldMax) {
                        chartView.setYAxisMax(mValue);
                    }
                } else {
                    chartView.setYAxisMax(mValue);
                }
            }
            if(xTextLabels != null) {
                chartView.setXtextLabels(getRealValue(container, xTextLabels, decimal, round));
            }
            // Line data needs both xValues and yValues; bar values are passed as written, without
            // getRealValue.
            if("line".equals(chartView.getType()) && xValues != null && yValues != null) {
                String x = getRealValue(container, xValues, decimal, round);
                String y = getRealValue(container, yValues, decimal, round);
                boolean update = Boolean.parseBoolean(updateOld);
                chartView.updateLineChart(x, y, update);
            }else if("bar".equals(chartView.getType())) {
                if(values != null) {
                    chartView.updateBarChart(values);
                }
            }
            if(url != null) {
                chartView.setUrl(url);
                chartView.refresh();
            }
            if(Boolean.parseBoolean(reset)) {
                chartView.reset();
            }
        }
        return true;
    }
}
