/*
 * Wraps a custom ProgressBar and maps the string attributes of its base view onto it as parsed
 * integers, angles and flags. Each setter first records the value through the base class and then
 * applies it to the bar. show() pushes device, size, angles, range and progress onto the bar once
 * the base view is shown. When multi is "true", a value is split into whole circles and a
 * remainder of max, and getValue joins them back. setEventListener routes touch start, touch stop
 * and progress changes to listeners of type "down", "up" and "move".
 */
package com.garrevan.view.widget;

import android.content.Context;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.custom.ProgressBar;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;

/**
 * 进度条视图.
 * 
 * 
 */
public class ProgressView extends BaseView {

    /** 滑块 */
    private String pointer = null;

    /** 起始角度 */
    private String startAngle = null;

    /** 终点角度 */
    private String endAngle = null;

    /** 是否可操作 */
    private String opera = null;

    /** 是否显示滑块,默认显示 */
    private String showPointer = "true";
    
    /** 是否多圈计数 */
    private String multi = "false";

    /**
     * 构造器
     * 
     * @param c
     *            上下文环境
     */
    public ProgressView(Context c) {
        super(c);
        view = new ProgressBar(c);
        view.setId(sViewId);
    }

    /**
     * In multi mode the value is progress plus circles times max: progress 30, circleNum 2 and max
     * 100 give "230".
     */
    @Override
    public String getValue() {
        ProgressBar commonProgressBar = (ProgressBar) view;
        if (multi.equals("true")) {
            return commonProgressBar.getProgress() + commonProgressBar.getCircleNum() * commonProgressBar.getMax() + "";
        } else {
            return commonProgressBar.getProgress() + "";
        }
    }

    /**
     * An update leaves the stored bkImg untouched and only changes what is drawn.
     */
    @Override
    public void setBkImg(String bkImg, boolean isUpdate) {
        if (!isUpdate) {
            this.bkImg = bkImg;
        }
        // The literal text "null" clears the background, a "#" value is handed to the bar itself,
        // and anything else is loaded as an image.
        if (bkImg.equals("null")) {
            CommonUtils.setBackgroundCompat(view, null);
        } else if (bkImg.startsWith("#")) {
            ((ProgressBar) view).setBkImg(bkImg);
        } else {
            CommonUtils.setBackgroundCompat(view, loadImg(bkImg));
        }
    }

    /**
     * The bar is enabled only for the exact text "true"; any other text disables it.
     */
    @Override
    public void setEnable(String enable, boolean isUpdate) {
        super.setEnable(enable, isUpdate);
        if (enable.equals("true")) {
            ((ProgressBar) view).setEnabled(true);
        } else {
            ((ProgressBar) view).setEnabled(false);
        }
    }

    /**
     * Attaching listeners also switches the bar to operable. Each callback runs the condition of
     * every listener whose type matches, and does nothing when the list is null.
     */
    @Override
    public void setEventListener() {
        ((ProgressBar) view).setOpera(true);
        ((ProgressBar) view).setOnProgressChangeListener(new ProgressBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(ProgressBar seekBar) {
                if (listeners != null) {
                    for (Listener listener : listeners) {
                        if (listener.getType().equals("up")) {
                            DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
                        }
                    }
                }
            }
            
            @Override
            public void onStartTrackingTouch(ProgressBar seekBar) {
                if (listeners != null) {
                    for (Listener listener : listeners) {
                        if (listener.getType().equals("down")) {
                            DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
                        }
                    }
                }
            }
            
            @Override
            public void onProgressChanged(ProgressBar seekBar, int progress, boolean fromUser) {
                if (listeners != null) {
                    for (Listener listener : listeners) {
                        if (listener.getType().equals("move")) {
                            DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
                        }
                    }
                }
            }            
        });
    }

    /**
     * The stored value is applied again after the range changes, so progress is set against the
     * new max. Both texts must be integers, or Integer.parseInt throws NumberFormatException.
     */
    @Override
    public void setMax(String m, boolean isUpdate) {
        super.setMax(m, isUpdate);
        ProgressBar progressBar = ((ProgressBar) view);
        progressBar.setMax(Integer.parseInt(m));
        if (value != null) {
            progressBar.setProgress(Integer.parseInt(value));
        }
    }

    /**
     * Same as setMax: the stored value is applied again against the new minimum.
     */
    @Override
    public void setMin(String text, boolean isUpdate) {
        super.setMin(text, isUpdate);
        ProgressBar progressBar = ((ProgressBar) view);
        progressBar.setMin(Integer.parseInt(text));
        if (value != null) {
            progressBar.setProgress(Integer.parseInt(value));
        }
    }

    
    /**
     * 
     * 设置指针是否显示.
     *
     * @param isShow 是否显示
     */
    public void setShowPointer(boolean isShow) {
        ((ProgressBar) view).setShowPointer(isShow);
    }

    @Override
    public void setValue(String value, boolean isUpdate) {
        super.setValue(value, isUpdate);
        ProgressBar myProgressBar = (ProgressBar) view;
        // Parsing as a double and casting truncates toward zero, so "230.7" becomes 230.
        int progress = (int) Double.parseDouble(value);
        // With max 100, a progress of 230 becomes circleNum 2 and progress 30. Max must not be
        // zero here.
        if (multi.equals("true")) {
            myProgressBar.setCircleNum(progress / myProgressBar.getMax());
            myProgressBar.setProgress(progress % myProgressBar.getMax());
        } else {
            myProgressBar.setProgress(progress);
        }
    }

    @Override
    public void show() {
        // The base view is shown before the bar is configured.
        super.show();
        ProgressBar commonProgressBar = (ProgressBar) view;
        commonProgressBar.setDevice(xmlContainer.getDevice());
        commonProgressBar.init(CommonUtils.roundToInt(w), CommonUtils.roundToInt(height), CommonUtils
                .roundToInt(stroke), pointer, showPointer);

        // Any opera value other than null or "false" makes the bar operable.
        if (opera != null && !opera.equals("false")) {
            commonProgressBar.setOpera(true);
        }else{
            commonProgressBar.setOpera(false);
        }
        if (startAngle != null) {
            commonProgressBar.setStartAngle(Integer.parseInt(startAngle));
        }
        if (endAngle != null) {
            commonProgressBar.setEndAngle(Integer.parseInt(endAngle));
        }
        // Min and max are set before progress, so progress is applied within the final range.
        if (min != null) {
            commonProgressBar.setMin(Integer.parseInt(min));
        }
        if (max != null) {
            commonProgressBar.setMax(Integer.parseInt(max));
        }
        if (value != null) {
            commonProgressBar.setProgress(Integer.parseInt(value));
            // The value shown is kept in operaValue.
            operaValue = value;
        }
    }
}
