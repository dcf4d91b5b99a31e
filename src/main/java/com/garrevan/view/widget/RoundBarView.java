/*
 * Drives a circular progress bar from string attributes. The setters for value, max, min and
 * enable call the base setter and push a usable value to the bar at once, while show() applies the
 * full set of stored attributes and redraws. Touch callbacks from the bar store the truncated
 * progress in operaValue, which getValue() returns, and then run the condition of each matching
 * listener. show() ends by resetting operaValue to the stored value.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.RoundBar;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;

/**
 * 环形进度条.
 */
public class RoundBarView extends BaseView {

    /** 起始角度 */
    private String startAngle;

    /** 旋转角度 */
    private String sweepAngle;

    /** 滑块宽度 */
    private String pointerWidth;

    /** 滑块高度 */
    private String pointerHeight;

    /** 滑块图片 */
    private String pointer;
    
    /** 外部半径 */
    private String outRadius;
    
    /** 内部半径 */
    private String inRadius;
    
    /** 进度条底色 */
    private String bottomColor;
    
    /** 进度条是否可点击*/
    private String touchable;
    

    /**
     * 构造器
     * 
     * @param c 上下文环境
     */
    public RoundBarView(Context c) {
        super(c);
        view = new RoundBar(c);
        view.setId(sViewId);
    }

    /**
     * Returns the last progress recorded by a touch callback or by show(), not a value read back
     * from the bar.
     */
    @Override
    public String getValue() {
        return operaValue;
    }

    @Override
    public void setEnable(String enable, boolean isUpdate) {
        super.setEnable(enable, isUpdate);
        // Values other than "true" or "false" leave touchability unchanged.
        if (!TextUtils.isEmpty(enable)) {
            if ("true".equals(enable)) {
                ((RoundBar) view).setTouchable(true);
            }else if ("false".equals(enable)) {
                ((RoundBar) view).setTouchable(false);
            }
        }
    }

    @Override
    public void setEventListener() {
        ((RoundBar) view).setOnRoundBarChangeListener(new RoundBar.OnRoundBarChangeListener() {

            @Override
            public void onStopTrackingTouch(RoundBar seekBar, float progress, float secondaryProgress) {
                if (listeners == null) {
                    return;
                }

                for (Listener listener : listeners) {
                    // Stopping a touch matches "up", "move" and "change" listeners; starting a
                    // touch matches "down", "move" and "change"; a progress change matches only
                    // "move" and "change".
                    if (listener.getType().equals("up") || listener.getType().equals("move") || listener.getType().equals("change")) {
                        // operaValue is updated before executeCondition runs, truncating the
                        // float, so a progress of 42.7 gives "42".
                        operaValue = String.valueOf((int) progress);
                        DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(RoundBar seekBar, float progress, float secondaryProgress) {
                if (listeners == null) {
                    return;
                }

                for (Listener listener : listeners) {
                    if (listener.getType().equals("down") || listener.getType().equals("move")
                            || listener.getType().equals("change")) {
                        operaValue = String.valueOf((int) progress);
                        DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
                    }
                }
            }

            @Override
            public void onProgressChanged(RoundBar seekBar, float progress, float secondaryProgress) {
                if (listeners == null) {
                    return;
                }

                for (Listener listener : listeners) {
                    if (listener.getType().equals("move") || listener.getType().equals("change")) {
                        operaValue = String.valueOf((int) progress);
                        DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
                    }
                }
            }
        });
    }

    @Override
    public void setMax(String max, boolean isUpdate) {
        super.setMax(max, isUpdate);
        // Non-numeric text is still passed to the base setter but does not reach the bar.
        if (CommonUtils.isNumeric(max)) {
            ((RoundBar) view).setmMax(Float.parseFloat(max));
        }
    }

    @Override
    public void setMin(String min, boolean isUpdate) {
        super.setMin(min, isUpdate);
        if (CommonUtils.isNumeric(min)) {
            ((RoundBar) view).setmMin(Float.parseFloat(min));
        }
    }

    @Override
    public void setValue(String value, boolean isUpdate) {
        super.setValue(value, isUpdate);
        if (CommonUtils.isNumeric(value)) {
            ((RoundBar) view).setProgress(Float.parseFloat(value));
        }
    }

    @Override
    public void show() {
        super.show();
        RoundBar round = ((RoundBar) view);
        // Sizing with the rounded width and height comes first; every later setting is applied
        // after it, and refreshView() runs once at the end.
        round.init(CommonUtils.roundToInt(w), CommonUtils.roundToInt(height));

        if (!TextUtils.isEmpty(bkImg)) {
            // The bkImg string is passed to the bar as its background color.
            round.setmBgColor(bkImg);
        }
        
        if (!TextUtils.isEmpty(bottomColor)) {
            // A single color is doubled into a two-entry array, so "#FF0000" becomes {red, red};
            // two or more colors are parsed in order. Color.parseColor throws
            // IllegalArgumentException on an unrecognized color.
            String[] colorStr = bottomColor.split(",");
            int[] colors = null;
            if (colorStr.length == 1) {
                colors = new int[] { Color.parseColor(colorStr[0]), Color.parseColor(colorStr[0]) };
            } else if (colorStr.length >= 2) {
                colors = new int[colorStr.length];
                for (int i = 0; i < colorStr.length; i++) {
                    colors[i] = Color.parseColor(colorStr[i]);
                }
            }
            round.setmBottomColor(colors);
        }

        if (!TextUtils.isEmpty(color)) {
            // Parsed the same way as bottomColor, giving the progress colors.
            String[] colorStr = color.split(",");
            int[] colors = null;
            if (colorStr.length == 1) {
                colors = new int[] { Color.parseColor(colorStr[0]), Color.parseColor(colorStr[0]) };
            } else if (colorStr.length >= 2) {
                colors = new int[colorStr.length];
                for (int i = 0; i < colorStr.length; i++) {
                    colors[i] = Color.parseColor(colorStr[i]);
                }
            }
            round.setmProgressColor(colors);
        }

        if (!TextUtils.isEmpty(max)) {
            // Unlike setMax and setMin, max and min are parsed here without an isNumeric check, so
            // a non-numeric value throws NumberFormatException.
            round.setmMax(Float.parseFloat(max));
        }

        if (!TextUtils.isEmpty(min)) {
            round.setmMin(Float.parseFloat(min));
        }
        if (!TextUtils.isEmpty(pointer)) {
            round.setThumbImg(loadImg(pointer));
        }
        if (!TextUtils.isEmpty(startAngle)) {
            round.setmStartAngle(Float.parseFloat(startAngle));
        }
        if (!TextUtils.isEmpty(sweepAngle)) {
            round.setmSweepAngle(Float.parseFloat(sweepAngle));
        }
        if (!TextUtils.isEmpty(inRadius) && !TextUtils.isEmpty(outRadius)) {
            // Only the difference of the two radii reaches the bar; outRadius 100 and inRadius 80
            // give a margin of 20, and nothing is set unless both are present.
            round.setRadiusMargin(Float.parseFloat(outRadius) - Float.parseFloat(inRadius));
        }
        if (!TextUtils.isEmpty(pointerWidth) && !TextUtils.isEmpty(pointerHeight)) {
            // The pointer size is applied only when both width and height are given.
            round.setmThumbSize(Float.parseFloat(pointerWidth), Float.parseFloat(pointerHeight));
        }
        
        if (!TextUtils.isEmpty(enable)) {
            if ("true".equals(enable)) {
                round.setTouchable(true);
            }else if ("false".equals(enable)) {
                round.setTouchable(false);
            }
        }
        
        // touchable is applied after enable, so when both are "true" or "false", touchable
        // decides.
        if (!TextUtils.isEmpty(touchable)) {
            if ("true".equals(touchable)) {
                round.setTouchable(true);
            }else if ("false".equals(touchable)) {
                round.setTouchable(false);
            }
        }

        // The progress is set only for numeric text, after max and min are in place.
        if (CommonUtils.isNumeric(value)) {
            round.setProgress(Float.parseFloat(value));
        }
        
        
        // operaValue is reset to the stored value even when it is not numeric, so getValue()
        // returns it until the next touch callback.
        operaValue = value;
        round.refreshView();
    }
}
