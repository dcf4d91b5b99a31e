/*
 * Wraps a platform TextView as a widget: each setter forwards to the base widget and then pushes
 * the value onto the TextView at once, while show() reapplies the stored text, pixel size, colour
 * and gravity in one pass. Colour strings go through Color.parseColor, so they must be a form it
 * accepts, such as "#RRGGBB" or a named colour.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;

public class HtmlView extends BaseView {
	
	private String style = null;

	public HtmlView(Context context) {
		super(context);
		view = new android.widget.TextView(context);
		view.setId(sViewId);
	}
	
	@Override
    public void setColor(String color, boolean refresh) {
        super.setColor(color, refresh);
        ((android.widget.TextView)view).setTextColor(Color.parseColor(color));
    }
	
	@Override
	public void setSize(String size, boolean refresh) {
		super.setSize(size, refresh);
		((android.widget.TextView)view).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
	}
	
	@Override
	public void setStyle(String style, boolean refresh) {
		super.setStyle(style, refresh);
		TextPaint paint = ((android.widget.TextView)view).getPaint();
		// Only "bold" touches the paint; any other value leaves the paint as it was.
		if (style.equals("bold")) {
			paint.setFakeBoldText(true);
		}
	}
	
	@Override
	public void setText(String text, boolean refresh) {
		super.setText(text, refresh);
		((android.widget.TextView)view).setText(text);
	}

	@Override
	public void show() {
		super.show();
		android.widget.TextView textView = (android.widget.TextView) view;
		// Drops the extra font padding so the line height matches the glyphs.
		textView.setIncludeFontPadding(false);
        if (null != this.text) {
            textView.setText(this.text);
        }
        // -100000 marks a size that was never set
        if (this.size != -100000.0F) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.size);
        }
        if (null != this.color) {
            textView.setTextColor(Color.parseColor(this.color));
        }
        if (null != style) {
	        TextPaint paint = textView.getPaint();
	        if (style.equals("bold")) {
	        	paint.setFakeBoldText(true);
	        }
        }
        if (null != this.gravity) {
            int g = Gravity.NO_GRAVITY;
            // Strips "hcenter" and "vcenter" first so that only a bare "center" adds full CENTER;
            // e.g. "hcenter|top" becomes "|top" here and ends as CENTER_HORIZONTAL | TOP.
            if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
                g |= Gravity.CENTER;
            }
            if (gravity.contains("hcenter")) {
                g |= Gravity.CENTER_HORIZONTAL;
            }
            if (gravity.contains("vcenter")) {
                g |= Gravity.CENTER_VERTICAL;
            }
            if (gravity.contains("bottom")) {
                g |= Gravity.BOTTOM;
            }
            if (gravity.contains("top")) {
                g |= Gravity.TOP;
            }
            if (gravity.contains("left")) {
                g |= Gravity.LEFT;
            }
            if (gravity.contains("right")) {
                g |= Gravity.RIGHT;
            }
            textView.setGravity(g);
        }
	}
}
