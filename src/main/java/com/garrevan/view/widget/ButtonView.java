/*
 * Button widget whose setters record each attribute through the base class and also apply it to
 * the live button, while show reapplies the stored text, size, colour, clickability and gravity.
 * Text is evaluated as an expression against the container when shown, and sizes are scaled to
 * pixels through the container.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.MyButton;
import com.garrevan.view.helper.ExpressionEvaluator;

public class ButtonView extends BaseView {

    /**
     * 是否可点击: true false
     */
    private String clickable = "true";

    public ButtonView(Context context) {
        super(context);
        view = new MyButton(context, null);
        view.setId(sViewId);
    }

    @Override
    public void setColor(String color, boolean isTemp) {
        super.setColor(color, isTemp);
        ((Button) view).setTextColor(Color.parseColor(color));
    }

    @Override
    public void setImg(String img, boolean isTemp) {
        setBkImg(img, isTemp);
    }

    @Override
    public void setSize(String size, boolean isTemp) {
        super.setSize(size, isTemp);
        ((Button) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, xmlContainer.scaleY(size));
    }

    @Override
    public void setText(String text, boolean isTemp) {

        // Text passes through resolveDuration before it is stored and displayed, so both get the
        // converted form.
        text = CommonUtils.resolveDuration(text);

        super.setText(text, isTemp);

        ((Button) view).setText(text);
    }

    @Override
    public void show() {
        super.show();
        Button button = ((Button) view);

        if (text != null) {
            button.setText(ExpressionEvaluator.evaluateExpression(xmlContainer, text, 0, null));
        }
        // A stored size of -100000 counts as unset and leaves the text size alone.
        if (size != -100000) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }

        if (color != null) {
            button.setTextColor(Color.parseColor(color));
        }

        // Clickable defaults to "true"; any other value disables clicks.
        if (clickable.equals("true")) {
            button.setClickable(true);
        } else {
            button.setClickable(false);
        }

        // Tokens are substring matches whose flags are OR'd onto the current gravity, so
        // "top|left" adds both TOP and LEFT.
        if (gravity != null) {
            if (gravity.contains("center")) {
                button.setGravity(button.getGravity() | Gravity.CENTER);
            }
            if (gravity.contains("hcenter")) {
                button.setGravity(button.getGravity() | Gravity.CENTER_HORIZONTAL);
            }
            if (gravity.contains("vcenter")) {
                button.setGravity(button.getGravity() | Gravity.CENTER_VERTICAL);
            }
            if (gravity.contains("bottom")) {
                button.setGravity(button.getGravity() | Gravity.BOTTOM);
            }
            if (gravity.contains("top")) {
                button.setGravity(button.getGravity() | Gravity.TOP);
            }
            if (gravity.contains("left")) {
                button.setGravity(button.getGravity() | Gravity.LEFT);
            }
            if (gravity.contains("right")) {
                button.setGravity(button.getGravity() | Gravity.RIGHT);
            }
        }
    }

    @Override
    public View updateView(View view) {

        // Without a view to reuse, a plain Button is created rather than the MyButton used in the
        // constructor.
        if (view == null) {
            view = new Button(context);
        }

        return super.updateView(view);
    }

}
