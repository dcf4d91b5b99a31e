/*
 * Shows the drawable clipped to a circle or a rounded rectangle. onDraw scales the drawable into
 * an offscreen bitmap the size of the view. It then draws a black mask shape from getBitmap over
 * it with DST_IN, so only the pixels under the mask remain. The result is cached through a weak
 * reference and the mask in a field. invalidate drops both, so the next draw rebuilds them. type
 * and mBorderRadius are read from XML attributes in the two-argument constructor.
 */
package com.garrevan.view.custom;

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
import android.widget.ImageView;

import com.garrevan.view.R;

import java.lang.ref.WeakReference;

public class RoundImageView extends ImageView {

	public static final int TYPE_CIRCLE = 0;
	public static final int TYPE_ROUND  = 1;
	/**
	 * Given in dp and converted to pixels, so at density 2 it becomes 20 px.
	 */
	private static final int BODER_RADIUS_DEFAULT = 10;
	private int mBorderRadius;

	/**
	 * DST_IN keeps the image's pixels only where the mask is opaque, so transparent mask corners
	 * become transparent in the result.
	 */
	private Xfermode                     mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	private int                          type;                                                  // 0:圆，1：圆角
	private Paint                        mPaint;
	private Bitmap                       mMaskBitmap;
	/**
	 * Held weakly so the cached frame can be reclaimed; onDraw rebuilds it when it is gone or
	 * recycled.
	 */
	private WeakReference<Bitmap>        mWeakBitmap;

	public RoundImageView(Context context) {
		this(context, null);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);// 设置画笔的抗锯齿效果
	}

	/**
	 * 生成圆形或圆角的遮罩图片
	 */
	public Bitmap getBitmap() {
		// The view must already have a non-zero size, since createBitmap throws
		// IllegalArgumentException for a width or height of 0.
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint  mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.BLACK);
		// Any type other than TYPE_ROUND is drawn as a circle.
		switch (type) {
			case TYPE_ROUND:
				RectF recf = new RectF(0,0,getWidth(),getHeight());
				canvas.drawRoundRect(recf, mBorderRadius, mBorderRadius, mPaint);
				break;
			default:
				// The circle is sized from the width alone; onMeasure keeps circle views square.
				canvas.drawCircle(getWidth()/2, getWidth()/2, getWidth()/2, mPaint);
				break;
		}
		return bitmap;
	}

	@Override
	public void invalidate() {
		// Clearing both caches forces onDraw to rebuild the image and the mask, for example after
		// the drawable or size changes.
		mWeakBitmap = null;
		if (mMaskBitmap != null) {
			mMaskBitmap.recycle();
			mMaskBitmap = null;
		}
		super.invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bitmap = mWeakBitmap == null ? null : mWeakBitmap.get();
		if (bitmap == null || bitmap.isRecycled()) {
			Drawable drawable = getDrawable();
			if (drawable == null) {
				return;
			}
			int dWidth = drawable.getIntrinsicWidth();
			int dHeight = drawable.getIntrinsicHeight();
			if (drawable != null) {
				bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				Canvas drawCanvas = new Canvas(bitmap);
				float scale = 1.0f;
				switch (type) {
					case TYPE_ROUND:
						// This scales the drawable to cover the view. A 200x100 view with a 50x100
						// drawable gives ratios 4 and 1, so the scale is 4 and the drawable is
						// 200x400. It is drawn from the top-left corner, and the part outside the
						// bitmap is cut off.
						scale = Math.max(getWidth() * 1.0f / dWidth, getHeight() * 1.0f / dHeight);
						break;
					default:
						// The smaller side is scaled to the view width. A 200 px view with a
						// 100x50 drawable gives a scale of 4, or 400x200, which covers the square.
						scale = getWidth() * 1.0f / Math.min(dWidth, dHeight);
						break;
				}
				// 设置整个图片缩微比例bounds
				drawable.setBounds(0, 0, (int) (scale * dWidth), (int) (scale * dHeight));
				drawable.draw(drawCanvas);
				// 重新绘画图片并进行一次裁剪
				if (mMaskBitmap == null || mMaskBitmap.isRecycled()) {
					mMaskBitmap = getBitmap();
				}
				// reset clears state left from the previous draw. Filtering is turned off while
				// the mask is blended.
				mPaint.reset();
				mPaint.setFilterBitmap(false);
				mPaint.setXfermode(mXfermode);
				drawCanvas.drawBitmap(mMaskBitmap, 0, 0, mPaint);
				mPaint.setXfermode(null);
				canvas.drawBitmap(bitmap, 0, 0, null);
				// The masked bitmap is cached for later draws until it is reclaimed or invalidate
				// runs.
				mWeakBitmap = new WeakReference<Bitmap>(bitmap);
			}
		}
		if (bitmap != null) {
			mPaint.setXfermode(null);
			canvas.drawBitmap(bitmap, 0, 0, mPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		switch (type) {
			case TYPE_ROUND:
				break;
			default:
				// For circles a measured 300x200 becomes 200x200.
				int currSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
				setMeasuredDimension(currSize, currSize);
				break;
		}
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);

		// The attribute is read in pixels, falling back to the 10 dp default.
		mBorderRadius = a.getDimensionPixelSize(R.styleable.RoundImageView_borderRadius,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BODER_RADIUS_DEFAULT,
						getResources().getDisplayMetrics()));
		type = a.getInt(R.styleable.RoundImageView_type, TYPE_CIRCLE);
		// The TypedArray is returned once both values are read.
		a.recycle();
	}
}
