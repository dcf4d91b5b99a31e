/*
 * Shows an image in a platform ImageView, either from a local source through loadImg or downloaded
 * over plain http. setUrl and show() substitute variables from xmlContainer into the URL, start a
 * background thread that decodes the response into a Bitmap, and hand it to a Handler that sets it
 * on the view. show() also applies the image, the "xy" fit and a "#" tint, and startFrameAnim
 * plays frames as the background.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.helper.ExpressionEvaluator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 *
 * 图片
 *
 */
public class ImageView extends BaseView {
	
	/**
	 * Only "xy" is acted on, mapping to FIT_XY; other values leave the default scale type.
	 */
	private String fit;
    private String url;
    private String tint;
    
    private static final int SUCCESS = 1;
    
    private void getBitmapFromUrl(final String path) {
        
        // Network work runs off the calling thread and the result goes back through handler; on
        // IOException only a warning is logged and no message is sent, so the view keeps its
        // current image.
        new Thread() {
            @Override
            public void run() {
                try {
                    URL url = new URL(path);
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // decodeStream returns null when the data is not a decodable image, and that
                    // null is still posted, which clears the image.
                    Bitmap bmp = BitmapFactory.decodeStream(is);

                    Message msg = new Message();
                    msg.what = SUCCESS;
                    msg.obj = bmp;
                    handler.sendMessage(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtils.logWarn("Exception", e.getMessage());
                }

            }
        }.start();
    }
    
    /**
     * Built with the no-argument constructor while the widget is constructed, so handleMessage
     * runs on the Looper of the thread that built the widget, not on the download thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what)
            {
                case SUCCESS:
                    if(null != view)
                    {
                        ((android.widget.ImageView) view).setImageBitmap((Bitmap) msg.obj);
                    }
                    break;

                default:
                    break;
            }
        }
    };
    
	public ImageView(Context context) {
		super(context);
		view = new android.widget.ImageView(context);
		view.setId(BaseView.sViewId);
	}
	
	@Override
    public void setImg(String img, boolean refresh) {
		super.setImg(img, refresh);
        if(null == img)
        {
            return;
        }
        android.widget.ImageView imageView = ((android.widget.ImageView) view);
        // A null drawable from loadImg leaves the current image untouched.
        Drawable drawable = loadImg(img);
        if (null != drawable) {
            imageView.setImageDrawable(drawable);
        }
    }
	
	/**
     * 设置图片
     */
    public void setUrl(String url) {
        this.url = url;
        if (null != url)
        {
            String replaceUrl = ExpressionEvaluator.replaceVariables(xmlContainer, url);
            if (replaceUrl.startsWith("http://"))
            {
                getBitmapFromUrl(replaceUrl);
            }
        }    
    }
    
	@Override
	public void show() {
		super.show();
		android.widget.ImageView imageView = (android.widget.ImageView) view;
        if(null != this.img)
        {
            imageView.setImageDrawable(loadImg(ExpressionEvaluator.replaceVariables(xmlContainer, this.img)));
        }
		String scaleType = this.fit;
        if (null != scaleType)
        {
            if (scaleType.equals("xy"))
            {
                imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
            }
        }
        // Each call to show() starts a new download for the same URL.
        if(null != url)
        {
            String replaceUrl = ExpressionEvaluator.replaceVariables(xmlContainer, url);
            if (replaceUrl.startsWith("http://"))
            {
                getBitmapFromUrl(replaceUrl);
            }
        }
        
        if (null != tint && tint.startsWith("#")) {
        	imageView.setColorFilter(Color.parseColor(tint));
        }
        
	}
	
	/**
	 * Each non-null drawable becomes one frame lasting duration milliseconds; null entries are
	 * skipped, and isRepeat false makes the animation stop after one pass.
	 */
	public void startFrameAnim(int duration, boolean isRepeat, Drawable[] drawables) {
		if(null == drawables) {
			return;
		}
		AnimationDrawable rocketAnimation = new AnimationDrawable();
        for(int i = 0; i < drawables.length; i++) {
        	if(null == drawables[i]) {
        		continue;
        	}
        	rocketAnimation.addFrame(drawables[i], duration);
        }
        rocketAnimation.setOneShot(!isRepeat);
        android.widget.ImageView imageView = (android.widget.ImageView) view;
        // The animation is set as the background and the foreground image is cleared so the frames
        // are not hidden behind it.
        CommonUtils.setBackgroundCompat(imageView, rocketAnimation);
        imageView.setImageDrawable(null);
        rocketAnimation.start();
	}

	@Override
    public android.view.View updateView(android.view.View view) {
	    if(null == view)
	    {
	        view = new android.widget.ImageView(context);
	    }
        return super.updateView(view);
    }
}
