/*
 * Shows a dropdown list in a PopupWindow, built from this view's child items and anchored below
 * another view. The constructor nests a vertical LinearLayout inside a ScrollView. showDrop then
 * runs layout, rebuilds the rows in initDrop, attaches dismiss listeners and opens the popup below
 * the target view found by id. Each row is a TextView styled from one child item, with optional
 * dividers between rows. Tapping a row runs that item's listener conditions and then closes the
 * popup.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.view.R;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ViewUtils;

import java.util.List;

/**
 * 下拉框view
 */

public class SpinnerView extends BaseView {

    /**
     * Created once, on the first initDrop, and reused on later calls, so its width and background
     * stay as they were on the first showDrop.
     */
    private PopupWindow popupWindow = null;
    /**
     * Pixel offsets stored as strings and read with Integer.parseInt in showDrop, so a value that
     * is not an integer throws there.
     */
    private String offX = "0";
    private String offY = "0";
    /**
     * A "#" colour or an image name drawn between rows; when null, no dividers are added.
     */
    private String divider;
    private android.widget.ScrollView layout = null;
    /**
     * Either one value (a "#" colour or an image name) or two comma-separated values that are
     * passed to buildDrawable.
     */
    private String itemBkImg = null;
    /**
     * Divider thickness in pixels, read with Integer.parseInt for every divider.
     */
    private String dividerHeight = "1";

    public SpinnerView(Context context) {
        super(context);
        // The ScrollView becomes the popup's content, so long lists scroll inside the popup.
        layout = new android.widget.ScrollView(context);
        view = new LinearLayout(context);
        layout.addView(view);
        view.setId(sViewId);
    }

    /**
     * Returns null when itemBkImg is unset. It is called once per row, so each row gets its own
     * drawable from this method.
     */
    private Drawable getItemBkImg(){
        Drawable selectorBG = null;
        if(itemBkImg != null){
            // A comma after the first character means two parts; any parts after the second are
            // ignored.
            if(itemBkImg.indexOf(",") > 0){
                String[] imgs = itemBkImg.split(",");
                selectorBG = buildDrawable(imgs[0], imgs[1]);
            }else{
                if(this.itemBkImg.startsWith("#")){
                    selectorBG = new ColorDrawable(Color.parseColor(this.itemBkImg));
                }else{
                    selectorBG = loadImg(itemBkImg);
                }
            }
        }
        return selectorBG;
    }

    private void initDrop() {
        LinearLayout layout = (LinearLayout) view;
        layout.setOrientation(LinearLayout.VERTICAL);
        // The layout params exist because the constructor already added view to the ScrollView.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Rows are rebuilt on every call, so changes to children take effect each time the
        // dropdown is shown.
        if (children != null) {
            layout.removeAllViews();
            // counts is the number of children not marked "gone", and it decides where the last
            // divider is left out.
            int counts = children.size();
            for (BaseView baseView : children) {
                String visiable = baseView.getVisiable();
                if ("gone".equals(visiable)) {
                    counts--;
                }
            }
            int index = 0;
            for (final BaseView item : children) {
                // Every child must be an ItemView or this cast throws. Only items whose visibility
                // is exactly "true" get a row.
                String isVisiable = ((ItemView) item).getVisiable();
                if ("true".equals(isVisiable)) {
                    android.widget.TextView tv = new android.widget.TextView(context);
                    Drawable selectorBG = getItemBkImg();
                    if(selectorBG != null){
                        ViewUtils.setBackground(tv, selectorBG);
                    }
                    layout.addView(tv);
                    index ++;
                    // Adds a divider after each row except when index reaches counts. For example,
                    // with three children that are all "true", dividers follow rows 1 and 2 but
                    // not row 3.
                    if(index != counts && divider != null){
                        View divider1 = new View(context);
                        // The divider is added before its params are read, because adding it is
                        // what gives it layout params.
                        layout.addView(divider1);
                        ViewGroup.LayoutParams lp2 = divider1.getLayoutParams();
                        lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        lp2.height = Integer.parseInt(dividerHeight);
                        if(divider.startsWith("#")){
                            divider1.setBackgroundColor(Color.parseColor(divider));
                        }else{
                            CommonUtils.setBackgroundCompat(divider1, loadImg(divider));
                        }
                    }
                    String text = item.getText();
                    int size = item.getSize();
                    String color = item.getColor();
                    if (text != null) {
                        tv.setText(text);
                    }
                    if(color!=null){
                        tv.setTextColor(Color.parseColor(color));
                    }
                    // -100000 marks an unset value, and the size is applied in raw pixels.
                    if (size != -100000) {
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    }
                    // popupWindow is created after this loop, but a row can only be tapped once
                    // the popup is open, so it is not null here.
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            List<Listener> lists = item.listeners;
                            if(lists != null){
                                for(Listener listener : lists){
                                    DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
                                }
                            }
                            popupWindow.dismiss();
                        }
                    });
                    // The cast holds because tv was added to a LinearLayout above.
                    LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) tv.getLayoutParams();
                    if(item.getW() != -100000){
                        lp1.width = item.getW();
                    }
                    if(item.getH() != -100000){
                        lp1.height = item.getH();
                    }
                    String gravity = item.getGravity();
                    if (gravity != null) {
                        int g = 0;
                        // The "hcenter" and "vcenter" tokens are removed first so that only a bare
                        // "center" gives full centering. For example, "hcenter|top" gives
                        // CENTER_HORIZONTAL|TOP.
                        if (gravity.replace("hcenter", "").replace("vcenter", "").contains("center")) {
                            g = Gravity.CENTER;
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
                        tv.setGravity(g);
                    }
                }
            }
        }


        if (popupWindow == null) {
            popupWindow = new PopupWindow(this.layout, CommonUtils.roundToInt(w), ViewGroup.LayoutParams.WRAP_CONTENT);
            // Together with the background set below, this lets a touch outside the popup close
            // it.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.update();
            if (bkImg != null) {
                if(this.bkImg.startsWith("#")){
                    popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor(this.bkImg)));
                }else{
                    popupWindow.setBackgroundDrawable(loadImg(bkImg));
                }
            } else {
                popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable
                        .dialog_drawable));
            }
        }
    }

    @Override
    public void close() {
        if(children == null){
            return;
        }
        // Closes each child item before the base close. When children is null, nothing is closed.
        for(BaseView baseView : children){
            baseView.close();
        }
        super.close();
    }

    /**
     * 注册listener
     */
    @Override
    protected void setEventListener(final Listener listener) {
        // Only the "dismiss" type is handled. Nothing happens while popupWindow is null, which is
        // before the first initDrop.
        if(popupWindow != null && "dismiss".equals(listener.getType())){
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
                }
            });
        }
    }

    /**
     * Must run after the view has its attributes, since it calls layout before initDrop reads w,
     * children and the image fields. The target is looked up in the given container, while row
     * taps use the field xmlContainer.
     */
    public void showDrop(XmlContainer xmlContainer, String targetID) {
        layout();
        initDrop();
        setEventListener();
        int offx = Integer.parseInt(offX);
        int offy = Integer.parseInt(offY);
        // A targetID not found in the container leaves targetView null, which fails on the next
        // line.
        BaseView targetView = xmlContainer.getView(targetID);
        popupWindow.showAsDropDown(targetView.getView(),offx,offy);
    }

}
