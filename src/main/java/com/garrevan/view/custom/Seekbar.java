/*
 * A horizontal slider view that draws a rounded track, a filled progress segment, a thumb bitmap,
 * evenly spaced step marks and a floating tag label, and turns horizontal touch positions into an
 * integer progress value. onMeasure fills in default thumb and tag sizes from the track height and
 * places the track near the bottom of the view. onDraw recomputes the thumb centre from progress
 * on every frame, then draws track, fill, thumb and tag in that order. Touch moves go through
 * calcProgress, which clamps, snaps to step and applies the touch limits, then notify the listener
 * and invalidate. The larger of thumb width and tag width sets the horizontal inset that layout,
 * drawing and touch mapping all share.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Seekbar extends View {
	public OnLinearProgressChangeListener listener;
	private float max = 100;
	private float min = 0;
	/**
	 * Progress is stored as an int, already snapped and clamped when it comes from touch.
	 */
	private int progress;
	private int step = 1;
	/**
	 * Each colour array feeds a LinearGradient, so it needs at least two entries; equal colours
	 * give a flat fill.
	 */
	private int[] bottomColor = { Color.parseColor("#d8d8d8"),
			Color.parseColor("#d8d8d8") };
	private int[] progressColor = { Color.parseColor("#33b5e5"),
			Color.parseColor("#33b5e5") };

	private Paint bottomPaint;
	private Paint progressPaint;
	private Paint tagPaint;
	private RectF bottomRecf;
	private RectF progressRecf;
	private RectF thumbRecf;
	private RectF tagRecf;
	/**
	 * The track's corner radius is half this value, which makes the ends fully round.
	 */
	private float mProgressHeight = 25;
	/**
	 * Thumb and tag sizes stay zero until set or until onMeasure fills defaults.
	 */
	private float mThumbHeight;
	private float mThumbWidth;

	private Bitmap frontMark;
	private Bitmap backMark;
	private float mMarkWidth;
	private float mMarkHeight;

	private Bitmap thumbImg;
	private Bitmap tagImg;
	private float tagHeight;
	private float tagWidth;
	private float mWidth;
	private float mHeight;
	/**
	 * Horizontal pixel position of the thumb centre; the fill ends here and the tag is centred on
	 * it.
	 */
	private float progressX;
	private boolean isShowProgress = true;
	private boolean isShowTag = false;
	/**
	 * The tag is drawn only while both isShowTag and this flag are true.
	 */
	private boolean isTempShowTag = false;

	private int tagTextSize = 22;

	private float mTopY;
	private float mBottomY;
	private String tag;
	/**
	 * Unrounded progress, used only by the snapping test.
	 */
	private float progressF;
	private LinearGradient bottomGradient;
	private LinearGradient progressGradient;

	/**
	 * Under MODE1 the tag hides when the finger lifts; under MODE2 it stays visible.
	 */
	private final int MODE1 = 0;
	// 触摸结束 tag还显示
	private final int MODE2 = 1;
	// 触摸结束 tag消失
	private int tagMode = MODE1;
	private boolean touchable = true;
	/**
	 * Touch-only limits applied in calcProgress; setProgress does not check them.
	 */
	private int moveMax = 100;
	private int moveMin = 0;

	public Seekbar(Context context) {
		super(context);
		initObj();
	}

	public Seekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initObj();
	}

	public Seekbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initObj();
	}

	/**
	 * Maps a touch x to progress over the track between inset/2 and mWidth - inset/2. Example:
	 * width 550, inset 50, range 0..100, touch 300 gives (300 - 25) * 100 / 500 = 55.
	 */
	private void calcProgress(float touch) {
		if (mThumbWidth > tagWidth) {
			if (touch < mThumbWidth / 2) {
				progressX = mThumbWidth / 2;
			} else if (touch > mWidth - mThumbWidth / 2) {
				progressX = mWidth - mThumbWidth / 2;
			} else {
				progressX = touch;
			}

			progress = (int) ((progressX - mThumbWidth / 2) * (max - min)
					/ (mWidth - mThumbWidth) + min);
			progressF = (float) ((progressX - mThumbWidth / 2) * (max - min)
					/ (mWidth - mThumbWidth) + min);
		} else {
			if (touch < tagWidth / 2) {
				progressX = tagWidth / 2;
			} else if (touch > mWidth - tagWidth / 2) {
				progressX = mWidth - tagWidth / 2;
			} else {
				progressX = touch;
			}

			progress = (int) ((progressX - tagWidth / 2) * (max - min)
					/ (mWidth - tagWidth) + min);
			progressF = (float) ((progressX - tagWidth / 2) * (max - min)
					/ (mWidth - tagWidth) + min);
		}
		// snap progress to a multiple of step
		if (progress % step <= step / 2
				&& !(Math.abs(progressF - progress) > 0.9999)) {
			// Rounds down when the remainder is at most half a step, otherwise up. With step 10,
			// 55 has remainder 5 and becomes 50, while 57 becomes 60. step is a divisor here, so
			// it must be non-zero.
			progress = (progress / step) * step;
		} else {
			progress = (progress / step + 1) * step;
		}

		// Rounding up can pass max, so it is clamped afterwards. moveMin is checked last, so it
		// wins if it is set above moveMax.
		if (progress > moveMax) {
			progress = moveMax;
		}
		if (progress > max) {
			progress = (int) max;
		}
		if (progress < moveMin) {
			progress = moveMin;
		}
	}

	/**
	 * The gradient is rebuilt on each draw so it always spans the current track ends. The inset is
	 * passed on to drawMark as its second argument.
	 */
	private void drawBottom(Canvas canvas) {
		if (mThumbWidth > tagWidth) {
			
			bottomGradient = new LinearGradient(mThumbWidth / 2, mTopY,
					mWidth - mThumbWidth / 2, mBottomY, bottomColor, null,
					Shader.TileMode.MIRROR);
			bottomPaint.setShader(bottomGradient);
			bottomRecf.set(mThumbWidth / 2, mTopY, mWidth - mThumbWidth / 2,
					mBottomY);
			canvas.drawRoundRect(bottomRecf, mProgressHeight / 2,
					mProgressHeight / 2, bottomPaint);

			drawMark(canvas, mThumbWidth);
		} else {
			bottomGradient = new LinearGradient(tagWidth / 2, mTopY, mWidth
					- tagWidth / 2, mBottomY, bottomColor, null,
					Shader.TileMode.MIRROR);
			bottomPaint.setShader(bottomGradient);
			bottomRecf.set(tagWidth / 2, mTopY, mWidth - tagWidth / 2, mBottomY);
			canvas.drawRoundRect(bottomRecf, mProgressHeight / 2,
					mProgressHeight / 2, bottomPaint);

			drawMark(canvas, tagWidth);
		}
	}

	/**
	 * Draws (max - min) / step + 1 marks centred on the track. Example: range 0..100, step 10,
	 * width 550, inset 50 gives 11 marks, from x = 25 up to x = 525, at the track ends. Marks have
	 * zero size until setMarkWidth and setMarkHeight are called.
	 */
	private void drawMark(Canvas canvas, float progressX) {
		// 记录标记总份数
		int div = (int) (max - min) / step + 1;

		float left = 0;
		float Y = 0;
		float top = 0;
		float right = 0;

		// One rectangle is reused for every mark.
		RectF reftTmp = new RectF();

		for (int i = 0; i < div; i++) {

			// 计算标记左边位置
			left = (step * i / (max - min) * (mWidth - progressX) + progressX / 2)
					- (mMarkWidth / 2);

			// Y轴坐标
			Y = mTopY + (mProgressHeight / 2);

			// 获取上边界
			top = Y - (mMarkHeight / 2);

			// 获得右边界
			right = left + mMarkWidth;

			// 保存矩形形状
			reftTmp.set(left, top, right, top + mMarkHeight);

			// 画未选择标记

			if (backMark != null) {
				canvas.drawBitmap(backMark, null, reftTmp, null);
			}

			// 前景标记

			if (frontMark != null && i * step + min <= progress) {

				// The front mark is drawn over the back mark for every value up to the current
				// progress.
				canvas.drawBitmap(frontMark, null, reftTmp, null);

			}
		}

	}

	/**
	 * The fill runs from the left end of the track to progressX, and the gradient stretches over
	 * that length.
	 */
	private void drawProgress(Canvas canvas) {
		if (!isShowProgress) {
			return;
		}

		if (mThumbWidth > tagWidth) {
			// The fill is skipped while its width would be under half the track height.
			if (progressX < mThumbWidth / 2 + mProgressHeight / 2) {
				return;
			}
			progressGradient = new LinearGradient(mThumbWidth / 2, mTopY,
					progressX, mBottomY, progressColor, null,
					Shader.TileMode.MIRROR);
			progressPaint.setShader(progressGradient);
			progressRecf.set(mThumbWidth / 2, mTopY, progressX, mBottomY);
			canvas.drawRoundRect(progressRecf, mProgressHeight / 2,
					mProgressHeight / 2, progressPaint);
		} else {
			if (progressX < tagWidth / 2 + mProgressHeight / 2) {
				return;
			}
			progressGradient = new LinearGradient(tagWidth / 2, mTopY,
					progressX, mBottomY, progressColor, null,
					Shader.TileMode.MIRROR);
			progressPaint.setShader(progressGradient);
			progressRecf.set(tagWidth / 2, mTopY, progressX, mBottomY);
			canvas.drawRoundRect(progressRecf, mProgressHeight / 2,
					mProgressHeight / 2, progressPaint);
		}
	}

	/**
	 * The tag bitmap sits 5 px above the thumb's top edge. The text is centred on progressX, with
	 * its baseline a quarter of the text height below the tag's vertical middle.
	 */
	private void drawTag(Canvas canvas) {
		if (!isShowTag || !isTempShowTag) {
			return;
		}


		tagPaint.setTextSize(tagTextSize);
		if (tagImg != null) {
			tagRecf.set(progressX - tagWidth / 2, mTopY + mProgressHeight / 2
					- mThumbHeight / 2 - tagHeight - 5, progressX + tagWidth
					/ 2, mTopY + mProgressHeight / 2 - mThumbHeight / 2 - 5);
			canvas.drawBitmap(tagImg, null, tagRecf, null);
		}
		Paint.FontMetrics fontMetrics = tagPaint.getFontMetrics();
		int heightTag = (int) (Math.ceil(fontMetrics.descent
				- fontMetrics.ascent) + 2);
		if (!TextUtils.isEmpty(tag)) {
			canvas.drawText(tag, progressX, mTopY + mProgressHeight / 2
					- mThumbHeight / 2 - tagHeight / 2 - 5 + heightTag / 4,
					tagPaint);
		} else {
			// With no tag text set, the current progress number is shown instead.
			canvas.drawText(progress + "", progressX, mTopY + mProgressHeight
					/ 2 - mThumbHeight / 2 - tagHeight / 2 - 5 + heightTag / 4,
					tagPaint);
		}
	}

	/**
	 * The thumb is centred on progressX and on the track's vertical middle; without a thumb image
	 * nothing is drawn.
	 */
	private void drawThumb(Canvas canvas) {

		if (thumbImg != null) {
			thumbRecf.set(progressX - mThumbWidth / 2, mTopY + mProgressHeight
					/ 2 - mThumbHeight / 2,
					progressX + mThumbWidth / 2, mTopY + mProgressHeight / 2
							+ mThumbHeight / 2);
			canvas.drawBitmap(thumbImg, null, thumbRecf, null);
		}
	}

	/**
	 * Called from every constructor. Centre alignment makes the x passed to drawText the text's
	 * midpoint.
	 */
	private void initObj() {
		bottomPaint = new Paint();
		bottomPaint.setAntiAlias(true);
		progressPaint = new Paint();
		progressPaint.setAntiAlias(true);
		tagPaint = new Paint();
		tagPaint.setAntiAlias(true);
		tagPaint.setTextAlign(Paint.Align.CENTER);
		tagPaint.setColor(Color.WHITE);

		bottomRecf = new RectF();
		progressRecf = new RectF();
		thumbRecf = new RectF();
		tagRecf = new RectF();

	}

	public float getMoveMax() {
		return moveMax;
	}

	public float getMoveMin() {
		return moveMin;
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Deriving progressX from progress makes setProgress move the thumb and makes the thumb
		// jump to the snapped value after touch. Example: progress 55 over range 0..100, width
		// 550, inset 50 gives 55 / 100 * 500 + 25 = 300.
		if (mThumbWidth > tagWidth) {
			progressX = (progress - min) / (max - min)
					* (mWidth - mThumbWidth) + mThumbWidth / 2;
		} else {
			progressX = (progress - min) / (max - min) * (mWidth - tagWidth)
					+ tagWidth / 2;
		}
		drawBottom(canvas);
		drawProgress(canvas);
		drawThumb(canvas);
		drawTag(canvas);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mWidth = getMeasuredWidth();
		mHeight = getMeasuredHeight();
		// A zero size counts as unset. The thumb defaults to twice the track height (25 gives 50),
		// and the tag defaults to the thumb size.
		if (mThumbWidth == 0) {
			mThumbWidth = mProgressHeight * 2;
		}
		if (mThumbHeight == 0) {
			mThumbHeight = mProgressHeight * 2;
		}
		if (tagWidth == 0) {
			tagWidth = mThumbWidth;
		}
		if (tagHeight == 0) {
			tagHeight = mThumbHeight;
		}
		if (progressX == 0) {
			if (mThumbWidth > tagWidth) {
				progressX = mThumbWidth / 2;
			} else {
				progressX = tagWidth / 2;
			}
		}
		// The thumb's bottom edge lines up with the view's bottom edge. Example: height 200, thumb
		// 50, track 25 gives a track from 162.5 to 187.5 and a thumb from 150 to 200.
		mBottomY = mHeight - mThumbHeight / 2 + mProgressHeight / 2;
		mTopY = mBottomY - mProgressHeight;
	}

	/**
	 * Returning false when not touchable lets the event pass on to other views. DOWN only shows
	 * the tag; MOVE and UP recompute progress.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchable)
			return false;
		super.onTouchEvent(event);

		float x = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops a scrolling parent from taking over the drag; the hold is released on UP.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (listener != null) {
				listener.onStartTrackingTouch(this, progress);
			}
			isTempShowTag = true;
			break;

		case MotionEvent.ACTION_MOVE:
			getParent().requestDisallowInterceptTouchEvent(true);
			calcProgress(x);
			if (listener != null) {
				listener.onProgressChanged(this, progress);
						
			}

			invalidate();

			break;

		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			calcProgress(x);
			if (listener != null) {
				listener.onStopTrackingTouch(this, progress);
			}
			// Applies the tag mode so the label hides or stays once the finger lifts.
			if (tagMode == MODE1) {
				isTempShowTag = false;
			} else if (tagMode == MODE2) {
				isTempShowTag = true;
			}
			invalidate();
			break;
		}
		return true;
	}

	public void refreshView() {
		invalidate();
	}

	/**
	 * Like the other colour and size setters, this does not redraw; call refreshView afterwards.
	 */
	public void setBottomColor(int[] bottomColor) {
		this.bottomColor = bottomColor;
	}

	/**
	 * Enabling or disabling the view also switches touch handling.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			setTouchable(true);
		} else {
			setTouchable(false);
		}
	}

	/**
	 * Each drawable is cast to BitmapDrawable; a null argument keeps the earlier mark.
	 */
	public void setMark(Drawable backMarkId, Drawable foreMarkId) {

		if (backMarkId != null) {
			backMark = ((BitmapDrawable) backMarkId).getBitmap();
		}

		if (foreMarkId != null) {
			frontMark = ((BitmapDrawable) foreMarkId).getBitmap();
		}
	}

	/**
	 * Zero selects the thumb height minus 5, using the thumb size at the moment of the call.
	 */
	public void setMarkHeight(int mMarkHeight) {
		if (mMarkHeight == 0) {
			this.mMarkHeight = mThumbHeight - 5;
		} else {
			this.mMarkHeight = mMarkHeight;
		}
	}

	public void setMarkWidth(int mMarkWidth) {
		if (mMarkWidth == 0) {
			this.mMarkWidth = mThumbWidth - 5;
		} else {
			this.mMarkWidth = mMarkWidth;
		}
	}

	/**
	 * Non-positive maximums are ignored.
	 */
	public void setMaxData(float max) {
		if (max <= 0) {
			return;
		}
		this.max = max;
	}

	public void setMinData(float min) {
		this.min = min;
	}

	/**
	 * Unknown modes are ignored. Either valid mode turns tag display on, and MODE2 shows the tag
	 * at once.
	 */
	public void setMode(int mode) {
		if (mode == MODE1 || mode == MODE2) {
			if (mode == MODE1) {
				isTempShowTag = false;
			} else if (mode == MODE2) {
				isTempShowTag = true;
			}
			isShowTag = true;
			this.tagMode = mode;
		}
	}

	public void setMoveMax(int moveMax) {
		this.moveMax = moveMax;
	}

	public void setMoveMin(int moveMin) {
		this.moveMin = moveMin;
	}

	public void setOnLinearProgressChangeListener(
			OnLinearProgressChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Out-of-range values are ignored. The value is truncated to an int, is not snapped to step,
	 * is not limited by moveMin or moveMax, and does not notify the listener.
	 */
	public void setProgress(float progress) {
		if (progress < min) {
			return;
		}
		if (progress > max) {
			return;
		}
		this.progress = (int) progress;
		invalidate();
	}

	public void setProgressColor(int[] progressColor) {
		this.progressColor = progressColor;
	}

	public void setShowProgress(boolean isShowProgress) {
		this.isShowProgress = isShowProgress;
	}

	public void setShowTag(boolean isShowTag) {
		this.isShowTag = isShowTag;
	}

	/**
	 * Also sets the mark count, and serves as a divisor in calcProgress and drawMark.
	 */
	public void setStep(int step) {
		this.step = step;
	}

	/**
	 * Text shown in the tag in place of the progress number; an empty string falls back to the
	 * number.
	 */
	public void setTag(String tag) {
		this.tag = tag;

	}

	public void setTagHeight(float tagHeight) {
		this.tagHeight = tagHeight;
	}

	/**
	 * Also turns tag display on.
	 */
	public void setTagImg(Drawable tagImg) {

		this.tagImg = ((BitmapDrawable) tagImg).getBitmap();
		isShowTag = true;
	}

	public void setTagTextSize(int tagTextSize) {
		this.tagTextSize = tagTextSize;
	}

	/**
	 * Changes the shared inset whenever it exceeds the thumb width.
	 */
	public void setTagWidth(float tagWidth) {
		this.tagWidth = tagWidth;
	}

	public void setThumbImg(Drawable thumbImg) {
		if (thumbImg != null) {
			this.thumbImg = ((BitmapDrawable) thumbImg).getBitmap();
		}
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}

	public void setmProgressHeight(float mProgressHeight) {
		this.mProgressHeight = mProgressHeight;
	}

	public void setmThumbHeight(float mThumbHeight) {
		this.mThumbHeight = mThumbHeight;
	}

	public void setmThumbWidth(float mThumbWidth) {
		this.mThumbWidth = mThumbWidth;
	}

	/**
	 * Every callback receives the progress after snapping and clamping.
	 */
	public interface OnLinearProgressChangeListener {
		void onProgressChanged(Seekbar view, int progress);

		void onStartTrackingTouch(Seekbar view, int progress);

		void onStopTrackingTouch(Seekbar view, int progress);
	}
}
