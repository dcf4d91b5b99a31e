/*
 * A ProgressBar that paints one line of text centred over the bar. The constructor reads text,
 * font, colour and size from XML attributes, initText builds the Paint once, onDraw draws the text
 * after the bar, and both setText overloads replace the text and request a redraw.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.garrevan.view.R;
import com.garrevan.view.util.font.TypefaceLoader;

@SuppressLint("NewApi")
public class TextProgressBar extends android.widget.ProgressBar {

	private final int DEFAULT_TEXT_COLOR = Color.rgb(255, 255, 255);
	/**
	 * Field initializers run after super() returns, so getResources() inside sp2px is already
	 * usable here.
	 */
	private final float DEFAULT_TEXT_SIZE = sp2px(15);

	private float textSize;//字体大小 默认15 sp
	private int textColor;//字体颜色 默认白色
	private String text;
	private String fontFace;
	private Paint mPaint;

	public TextProgressBar(Context context) {
		this(context, null);
	}

	public TextProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TextProgressBar, 0, 0);
		try {
			text = array.getString(R.styleable.TextProgressBar_text);
			fontFace= array.getString(R.styleable.TextProgressBar_text_progress_bar_font);
			textColor = array.getColor(R.styleable.TextProgressBar_text_color, DEFAULT_TEXT_COLOR);
			textSize = array.getDimension(R.styleable.TextProgressBar_text_size, DEFAULT_TEXT_SIZE);
		} finally {
			// Recycling in finally returns the TypedArray to its pool even if an attribute lookup
			// throws.
			array.recycle();
		}
		initText(context);
	}

	private void initText(Context context) {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(textColor);
		mPaint.setTextSize(textSize);
		// onDraw calls text.length(), so a missing attribute becomes an empty string.
		if(text == null)
			text = "";
		if (fontFace != null) {
			mPaint.setTypeface(TypefaceLoader.loadTypeface(context, fontFace));
		} else {
			Typeface typeface = TypefaceLoader.getGlobalTypeface();
			if (typeface != null)
				mPaint.setTypeface(typeface);
		}
	}

	/**
	 * Draws the text centred over the progress bar.
	 */
	@SuppressLint("DrawAllocation")
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect rect = new Rect();
		mPaint.getTextBounds(text, 0, text.length(), rect);//bounds of the text
		// Subtracting the bounds' centre offsets the text's own left bearing; width 200 with
		// centerX 40 gives x = 60.
		int x = getWidth() / 2 - rect.centerX();//get the centre point coordinates
		// Bounds are relative to the baseline, so centerY is negative; height 20 with bounds top
		// -12, bottom 0 gives y = 10 + 6 = 16.
		int y = getHeight() / 2 - rect.centerY();//get the centre point coordinates
		canvas.drawText(text, x, y, mPaint);
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void setText(int progress) {
		// The 1.0f factor forces float division; progress 37 of max 200 gives 18.5, truncated to
		// "18%".
		text = String.valueOf((int) (1.0f * progress / getMax() * 100)) + '%';
		invalidate();
	}


	public float sp2px(float sp) {
		Resources r = getResources();
		float px = sp * r.getDisplayMetrics().scaledDensity;
		return px;
	}

}
