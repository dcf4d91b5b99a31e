/*
 * Wraps a custom Seekbar widget and feeds it string-typed configuration: colors, range, step,
 * thumb and tag images, scale marks, move limits and the current value. Most individual setters
 * push one change straight into the widget, and many call refreshView() at once. show() re-reads
 * every stored field, pushes them all in one pass and then refreshes. Touch callbacks copy the
 * widget's progress into operaValue and then run the conditions of registered listeners whose type
 * matches the gesture. As a result, getValue() reports the last progress the user produced or,
 * after show(), the configured value.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.view.custom.Seekbar;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;

/**
 * 进度条view
 */
public class SeekbarView extends BaseView {

    /**
     * Parsed as an integer in show() and passed to setMode; a non-integer string is caught there.
     */
    private String mode;
    private String tag;
    private String tagImg;
    private String markWidth;
    private String markHeight;
    private String pointerWidth;
    private String pointerHeight;
    private String tagWidth;
    private String tagHeight;
    private String progressHeight;//进度条条的高
    private String showTag;
    private String showColor;//是否显示进度颜色
    private String mark;//刻度
    private String pointer;
    /**
     * Kept as given; show() uses it when CommonUtils.isDigitsOnly accepts it and otherwise falls
     * back to max.
     */
    private String moveMax;//移动数值判断
    private String moveMin;//移动数值判断

    public SeekbarView(Context context) {
        super(context);
        view = new Seekbar(context);
        view.setId(sViewId);
        // Default step, so show() passes a step of 1 unless another step is configured.
        step ="1";
        ((Seekbar) view).refreshView();
    }

    public String getMoveMax() {
        return moveMax;
    }

    public String getMoveMin() {
        return moveMin;
    }

    @Override
    public String getValue() {
        // Not read back from the widget: this is the progress copied in by the last touch
        // callback, or the configured value set at the end of show().
        return operaValue;
    }

    public void refresh() {
        ((Seekbar) view).refreshView();
    }

    @Override
    public void setBkImg(String data, boolean fromRule) {
        if (!TextUtils.isEmpty(data)) {
            // The argument is a comma-separated list of color strings. A single color is doubled
            // into a two-element array, so "#FF0000" yields {red, red], while "#000000,#FFFFFF"
            // yields two entries in that order. Every entry goes through Color.parseColor, which
            // throws on an unrecognised color.
            String[] bkColors = data.split(",");
            int leng = bkColors.length;
            if(leng==1){
                int[] colors = {Color.parseColor(bkColors[0]), Color.parseColor(bkColors[0])};
                ((Seekbar) view).setBottomColor(colors);
            }else if(bkColors.length>=2){
                int[] colors = new int[bkColors.length];
                for (int i = 0; i < bkColors.length; i++) {
                    colors[i] = Color.parseColor(bkColors[i]);
                }
                ((Seekbar) view).setBottomColor(colors);
            }
            ((Seekbar) view).refreshView();
        }
    }

    @Override
    public void setColor(String data, boolean fromRule) {
        super.setColor(data, fromRule);
        if (!TextUtils.isEmpty(data)) {
            // Parsed the same way as setBkImg but sent to the progress part; the base class
            // receives the raw string first.
            String[] colors1 = data.split(",");
            int leng = colors1.length;
            if(leng==1){
                int[] colors = {Color.parseColor(colors1[0]), Color.parseColor(colors1[0])};
                ((Seekbar) view).setProgressColor(colors);
            }else if(colors1.length>=2){
                int[] colors = new int[colors1.length];
                for (int i = 0; i < colors1.length; i++) {
                    colors[i] = Color.parseColor(colors1[i]);
                }
                ((Seekbar) view).setProgressColor(colors);
            }
            ((Seekbar) view).refreshView();
        }
    }

    @Override
    public void setEnable(String data, boolean fromRule) {
        super.setEnable(data, fromRule);
        if (!TextUtils.isEmpty(data)) {
            // Any value other than exactly "true" or "false" leaves touchability as it was.
            if ("true".equals(data)) {
                ((Seekbar) view).setTouchable(true);
            } else if ("false".equals(data)) {
                ((Seekbar) view).setTouchable(false);
            }
        }
    }

    @Override
    public void setEventListener() {
        ((Seekbar) view).setOnLinearProgressChangeListener(new Seekbar.OnLinearProgressChangeListener() {

            @Override
            public void onProgressChanged(Seekbar seekBar, int progress) {
                // With no listeners registered, progress changes update nothing here, not even
                // operaValue.
                if (listeners == null) {
                    return;
                }
                for (Listener rule : listeners) {
                    // Both "move" and "change" rules react to every progress change. operaValue is
                    // set before the condition runs, so getValue() during that condition returns
                    // the new progress.
                    if(rule.getType().equals("move")||rule.getType().equals("change")){
                        operaValue = String.valueOf(seekBar.getProgress());
                        DeviceViewHelper.executeCondition(xmlContainer, rule.getCondition());
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(Seekbar seekBar, int progress) {
                if (listeners == null) {
                    return;
                }
                for (Listener rule : listeners) {
                    // Only "move" rules also fire when a drag starts.
                    if(rule.getType().equals("move")){
                        operaValue = String.valueOf(seekBar.getProgress());
                        DeviceViewHelper.executeCondition(xmlContainer, rule.getCondition());
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(Seekbar seekBar, int progress) {
                if (listeners == null) {
                    return;
                }
                for (Listener rule : listeners) {
                    // Release runs only "up" rules.
                    if(rule.getType().equals("up")){
                        operaValue = String.valueOf(seekBar.getProgress());
                        DeviceViewHelper.executeCondition(xmlContainer, rule.getCondition());
                    }
                }
            }

        });
    }

    @Override
    public void setMax(String data, boolean fromRule) {
        // A non-numeric max is caught and printed. Because the parse comes first, super.setMax is
        // then not called either.
        try {
            if (!TextUtils.isEmpty(data)) {
                //进度条最大值
                ((Seekbar) view).setMaxData(Float.parseFloat(data));
            }
            super.setMax(data, fromRule);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setMin(String data, boolean fromRule) {
        // Same order as setMax: a non-numeric min skips both the widget and super.setMin.
        try {
            if (!TextUtils.isEmpty(data)) {
                //进度条最小值
                ((Seekbar) view).setMinData(Float.parseFloat(data));
            }
            super.setMin(data, fromRule);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void setMoveMax(String moveMax) {
        this.moveMax = moveMax;
        // The raw string is stored either way; the widget gets the integer only when
        // CommonUtils.isDigitsOnly accepts it.
        if(CommonUtils.isDigitsOnly(moveMax)){
            ((Seekbar) view).setMoveMax(Integer.parseInt(moveMax));
        }
    }

    public void setMoveMin(String moveMin) {
        this.moveMin = moveMin;
        if(CommonUtils.isDigitsOnly(moveMin)){
            ((Seekbar) view).setMoveMin(Integer.parseInt(moveMin));
        }
    }

    public void setPointer(String data, boolean fromRule) {
        // A rule-driven image is applied to the widget but not stored, so a later show() restores
        // the configured pointer.
        if (!fromRule) {
            this.pointer = data;
        }
        if (!TextUtils.isEmpty(data)) {
            ((Seekbar) view).setThumbImg(loadImg(data));
            ((Seekbar) view).refreshView();
        }
    }

    public void setShowTag(String data, boolean fromRule) {
        // As with setPointer, rule-driven values are not stored. Strings other than "true" or
        // "false" still trigger a refresh but change nothing.
        if (!fromRule) {
            this.showTag = data;
        }
        if (!TextUtils.isEmpty(data)) {
            if ("true".equals(data)) {
                ((Seekbar) view).setShowTag(true);
            } else if ("false".equals(data)) {
                ((Seekbar) view).setShowTag(false);
            }
            ((Seekbar) view).refreshView();
        }
    }

    @Override
    public void setStep(String data, boolean fromRule) {
        super.setStep(data, fromRule);
        // A non-empty step must be an integer string; it is parsed only after the base class has
        // received it.
        if (!TextUtils.isEmpty(data)) {
            ((Seekbar) view).setStep(Integer.parseInt(data));
        }
    }

    public void setTag(String data) {
        // Stored so that show() reapplies it whenever it is non-null.
        this.tag = data;
        ((Seekbar) view).setTag(data);
        ((Seekbar) view).refreshView();
    }

    @Override
    public void setValue(String data, boolean fromRule) {
        // Non-numeric input returns before the base class sees it, so neither the stored value nor
        // the widget progress changes.
        if(!CommonUtils.isNumeric(data))
            return;
        super.setValue(data, fromRule);
        if (CommonUtils.isNumeric(data)) {
            ((Seekbar) view).setProgress(Float.parseFloat(data));
        }
    }

    @Override
    public void show() {
        // bkImg is null while the base show() runs and is restored afterwards, so here it is
        // applied only as comma-separated track colors, parsed as in setBkImg.
        String orgBkColor = bkImg;
        bkImg = null;
        super.show();
        bkImg = orgBkColor;
        Seekbar seekbar = (Seekbar) view;
        if(!TextUtils.isEmpty(bkImg)){
            String[] bkColors = bkImg.split(",");
            if(bkColors.length==1){
                int[] colors = {Color.parseColor(bkColors[0]), Color.parseColor(bkColors[0])};
                seekbar.setBottomColor(colors);
            }else if(bkColors.length>=2){
                int[] colors = new int[bkColors.length];
                for (int i = 0; i < bkColors.length; i++) {
                    colors[i] = Color.parseColor(bkColors[i]);
                }
                seekbar.setBottomColor(colors);
            }
        }
        if(!TextUtils.isEmpty(this.color)){
            String[] colors1 = this.color.split(",");
            if(colors1.length==1){
                int[] colors = {Color.parseColor(colors1[0]), Color.parseColor(colors1[0])};
                seekbar.setProgressColor(colors);
            }else if(colors1.length>=2){
                int[] colors = new int[colors1.length];
                for (int i = 0; i < colors1.length; i++) {
                    colors[i] = Color.parseColor(colors1[i]);
                }
                seekbar.setProgressColor(colors);
            }
        }
        if(!TextUtils.isEmpty(showColor)){
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other
            // non-empty string turns the progress display off.
            seekbar.setShowProgress(Boolean.parseBoolean(showColor));
        }
        // Range and step share one try block, so a bad max also stops min and step from being
        // applied in this pass.
        try {
            if(!TextUtils.isEmpty(max)){
                //进度条最大值
                seekbar.setMaxData(Float.parseFloat(this.max));
            }
            if(!TextUtils.isEmpty(min)){
                //进度条最小值
                seekbar.setMinData(Float.parseFloat(this.min));
            }
            if(!TextUtils.isEmpty(step)){
                seekbar.setStep(Integer.parseInt(this.step));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(pointer)) {
            seekbar.setThumbImg(loadImg(pointer));
        }
        if (!TextUtils.isEmpty(pointerWidth)) {
            // Thumb and tag sizes pass through xmlContainer.scaleFont before they reach the
            // widget.
            seekbar.setmThumbWidth(xmlContainer.scaleFont(pointerWidth));
        }
        if (!TextUtils.isEmpty(pointerHeight)) {
            seekbar.setmThumbHeight(xmlContainer.scaleFont(pointerHeight));
        }
        if(!TextUtils.isEmpty(tagImg)){
            seekbar.setTagImg(loadImg(tagImg));
        }
        if(!TextUtils.isEmpty(tagWidth)){
            seekbar.setTagWidth(xmlContainer.scaleFont(tagWidth));
        }
        if(!TextUtils.isEmpty(tagHeight)){
            seekbar.setTagHeight(xmlContainer.scaleFont(tagHeight));
        }
        if(mark!=null){
            // One name loads a single mark drawable with null as the second. Two or more names use
            // only the first two, so "a,b,c" passes a and b.
            String[] drawables = mark.split(",");
            if(drawables.length==1){
                seekbar.setMark(ImageStorageUtils.loadProductDrawable(xmlContainer.getPageInfo(), mark), null);
            }else if(drawables.length>=2) {
                Drawable bkDrawable1 = ImageStorageUtils.loadProductDrawable(xmlContainer.getPageInfo(), drawables[0]);
                Drawable bkDrawable2 = ImageStorageUtils.loadProductDrawable(xmlContainer.getPageInfo(), drawables[1]);
                seekbar.setMark(bkDrawable1, bkDrawable2);
            }
        }
        //刻度长度
        if(markWidth==null){
            // Without a configured size, mark width and height are reset to 0 on each show().
            seekbar.setMarkWidth(0);
        }else{
            seekbar.setMarkWidth((int) xmlContainer.scaleFont(markWidth));
        }

        //刻度高
        if(markHeight==null){
            seekbar.setMarkHeight(0);
        }else{
            int height = (int) xmlContainer.scaleFont(markHeight);
            seekbar.setMarkHeight(height);
        }
        if(!TextUtils.isEmpty(progressHeight)){
            seekbar.setmProgressHeight(xmlContainer.scaleFont(progressHeight));
        }

        try {
            // A non-integer mode also skips applying the value, since both share one try block.
            // The range is already set by this point when the progress is applied.
            if(!TextUtils.isEmpty(mode))
                seekbar.setMode(Integer.parseInt(this.mode));
            if(!TextUtils.isEmpty(this.value))
                seekbar.setProgress(Float.parseFloat(this.value));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if(!TextUtils.isEmpty(showTag)){
            if("true".equals(showTag)){
                seekbar.setShowTag(true);
            }else if("false".equals(showTag)){
                seekbar.setShowTag(false);
            }
        }
        if (size != -100000.0F){
            seekbar.setTagTextSize(CommonUtils.roundToInt(size));
        }
        if(!TextUtils.isEmpty(enable)){
            if ("true".equals(enable)) {
                seekbar.setTouchable(true);
            } else if ("false".equals(enable)) {
                seekbar.setTouchable(false);
            }
        }
        if(this.tag!=null)
            seekbar.setTag(tag);
        // Move limits prefer moveMax and moveMin and fall back to max and min. For example, if
        // moveMax is not accepted by isDigitsOnly and max is "100", the widget gets a move max of
        // 100.
        if(CommonUtils.isDigitsOnly(moveMax)){
            seekbar.setMoveMax(Integer.parseInt(moveMax));
        }else if(CommonUtils.isDigitsOnly(max)){
            seekbar.setMoveMax(Integer.parseInt(max));
        }
        if(CommonUtils.isDigitsOnly(moveMin)){
            seekbar.setMoveMin(Integer.parseInt(moveMin));
        }else if(CommonUtils.isDigitsOnly(min)){
            seekbar.setMoveMin(Integer.parseInt(min));
        }
        // getValue() reports the configured value until a touch callback overwrites it.
        operaValue = value;
        seekbar.refreshView();
    }

}
