/*
 * Drives a Gradient widget from string attributes. Colors and locations are pushed onto the
 * widget, and the value string has its variables resolved against xmlContainer by
 * ExpressionEvaluator before being parsed as a float. show() applies colors and locations first
 * and then goes through setValue, so every value update also reapplies the stored colors.
 */
package com.garrevan.view.widget;

import android.content.Context;

import com.garrevan.view.custom.Gradient;
import com.garrevan.view.helper.ExpressionEvaluator;

public class GradientView extends BaseView {
	
	private String locations;
	private String colors;
	private String time;
	
	public GradientView(Context context) {
		super(context);
		this.view = new Gradient(context);
		this.view.setId(BaseView.sViewId);
	}
	
    public void setColors(String colors, boolean refresh) {
		this.colors = colors;
        ((Gradient)this.view).setColors(colors);
        this.setValue(value, refresh);
    }
	
	public void setReset(String time) {
        ((Gradient)this.view).setHasDuration(time);
    }
	
	@Override
	public void setValue(String value, boolean refresh) {
		this.value = value;
        // A view marked "gone" is forced to value "0", so the gradient is set to zero instead of
        // the stored value.
        if(visiable != null && visiable.equals("gone")) {
            this.value = "0";
        }
        String evaluated = ExpressionEvaluator.replaceVariables(xmlContainer, this.value);
        ((Gradient)this.view).setColors(this.colors);
        ((Gradient)this.view).setValue(Float.parseFloat(evaluated), this.time, refresh);
	}
	
	@Override
	public void show() {
		Gradient gd = (Gradient) this.view;
		if (null != this.colors) {
		    gd.setColors(this.colors);
		}
        gd.setValues(this.locations);
		this.setValue(this.value, false);
		super.show();
	}
}
