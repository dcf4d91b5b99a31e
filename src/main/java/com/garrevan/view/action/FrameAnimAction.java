/*
 * Plays a frame-by-frame animation on a named view when the action fires. perform resolves the
 * target once and caches it, loads one drawable per space-separated image name, then passes them
 * with the parsed duration and loop settings to an ImageView.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.ImageView;

public class FrameAnimAction extends BaseAction {
    private static final String TAG = ChangeAction.class.getSimpleName();
    private String target = null;
    protected BaseView targetView = null;
    private String animImgArray;
    private String loop = "false";
    /**
     * Parsed with Integer.parseInt at play time, so a non-numeric value throws rather than
     * returning false.
     */
    private String duration = "100";

    @Override
    public boolean perform(XmlContainer container, Context ctx, Object... objs) {
        if (target == null) {
            return false;
        }
        // The lookup runs only on the first successful call; later calls reuse the cached view.
        if (targetView == null) {
            targetView = container.getView(target);
        }
        if (targetView == null) {
            return false;
        }
        if (animImgArray == null) {
            LogUtils.logWarn(TAG,"frame image not set...");
            return false;
        }
        // Splits on single spaces, so "a.png b.png" gives two frames, while a double space yields
        // an empty name.
        String[] imgs  = animImgArray.split(" ");
        Drawable[] drawables = new Drawable[imgs.length];
        for(int i = 0; i< imgs.length; i++){
            // Frames are loaded through the container's page info, in the same order as the names.
            drawables[i] = ImageStorageUtils.loadProductDrawable(container.getPageInfo(),imgs[i]);
        }
        // Boolean.parseBoolean turns any loop value except "true" (any case) into false.
        if (targetView instanceof ImageView) {
            ((ImageView) targetView).startFrameAnim(Integer.parseInt(duration), Boolean.parseBoolean(loop),drawables);
        }else {
            LogUtils.logWarn(TAG, "Wrong target type. must be an ImageView");
        }
        // Returns true even when the target is not an ImageView and nothing plays.
        return true;
    }
}
