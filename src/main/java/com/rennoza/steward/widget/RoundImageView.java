/*
 * An image view that draws its drawable clipped to rounded corners. onDraw renders the drawable
 * into an offscreen bitmap the size of the view, then paints a black rounded-rectangle mask over
 * it with DST_IN, so only pixels inside the mask survive, and draws the result. The rendered
 * bitmap is held weakly and reused across draws, while the mask is kept until invalidate recycles
 * it. The next draw then rebuilds both at the current size.
 */
package com.rennoza.steward.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import com.rennoza.steward.R;

import java.lang.ref.WeakReference;

public class RoundImageView extends AppCompatImageView {

    /**
     * Given in dp and converted to pixels in the constructor, so at density 2.0 the default
     * becomes 20 px.
     */
    private final static int DEFAULT_CORNER_RADIUS = 10;

    /**
     * DST_IN keeps the drawable's pixels only where the mask is opaque, scaling their alpha by the
     * mask's alpha.
     */
    private Xfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);//转换模式
    private int cornerRadius;

    private Paint paint;

    /**
     * Weak, so the rendered bitmap can be reclaimed under memory pressure; onDraw rebuilds it when
     * get() returns null or a recycled bitmap.
     */
    private WeakReference<Bitmap> bitmapCache;

    private Bitmap maskBitmap;

    public RoundImageView(Context context) {
        this(context, null);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public Bitmap getBitmap() {
        // Needs a laid-out view, because Bitmap.createBitmap throws for a width or height of zero.
        Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Only the mask's alpha matters under DST_IN; any opaque colour would give the same
        // result.
        paint.setColor(Color.BLACK);

        RectF rectF = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        return bitmap;
    }

    @Override
    public void invalidate() {
        bitmapCache = null;
        if (null != maskBitmap) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
        super.invalidate();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = bitmapCache == null ? null : bitmapCache.get();
        if (bitmap == null || bitmap.isRecycled()) {

            Drawable drawable = getDrawable();
            if (drawable == null) {
                return;
            }
            if (null != drawable) {
                bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                        Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(bitmap);
                drawable.setBounds(0, 0, getWidth(), getHeight());
                drawable.draw(cv);
                if (maskBitmap == null || maskBitmap.isRecycled()) {
                    maskBitmap = getBitmap();
                }
                // Clears leftover paint state before setting up the mask pass.
                paint.reset();
                paint.setFilterBitmap(false);
                paint.setXfermode(xfermode);
                cv.drawBitmap(maskBitmap, 0, 0, paint);
                // Resetting the mode stops later draws with this shared paint from being masked.
                paint.setXfermode(null);
                canvas.drawBitmap(bitmap, 0, 0, null);
                bitmapCache = new WeakReference<Bitmap>(bitmap);
            }
        }
        if (bitmap != null) {
            paint.setXfermode(null);
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        // Index 0 is the first attribute in the RoundImageView styleable; when it is absent, the
        // 10 dp default is converted to pixels.
        cornerRadius = typedArray.getDimensionPixelSize(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_CORNER_RADIUS, getResources().getDisplayMetrics()));
        typedArray.recycle();
    }
}
