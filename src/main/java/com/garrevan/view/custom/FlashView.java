/*
 * Draws a filled circle centred in the view that flashes outward through a list of colours.
 * refreshView starts a background thread that, for each colour, sets the radius and paint colour
 * and sends a message to the Handler. The Handler calls invalidate so onDraw paints that step, and
 * the thread sleeps mPerTime between steps. isShow gates drawing, so with it false refreshView
 * just redraws an empty view.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

//闪烁效果
public class FlashView extends View {
	
	private float mRadius;
	private float mYCircle;
	private float mXCircle;
	private float mHeight;
	private float mWidth;
	private float mMaxRadius;
	
	//刷新消息
	private static final int COUNT = 1;
	private int mPerTime = 200;
	//闪烁颜色
	private String[] mColorArray = {"#008000","#00CED1","#A52A2A"};
	private Paint mPaint;
	private boolean isShow = false;
	//透明度
	private int mAlph = 50;
	
	/**
	 * Created on the constructing thread, so invalidate runs on that thread's looper rather than
	 * on the worker thread.
	 */
	Handler handler = new Handler() {

		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			
			case COUNT:
				invalidate();
				break;
			}
		}
	};

	public FlashView(Context context) {
		this(context, null);
	}

	public FlashView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlashView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	//初始化画笔
	private void initPaints() {  
		mPaint = new Paint();
		mPaint.setAntiAlias(true);   //设置画笔的锯齿效果  
	}  

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		drawCircle(canvas);
	}
	
	private void drawCircle(Canvas canvas){
		if(!isShow)	return;
		
		// Applied after the step's setColor, since setColor also replaces the alpha with the
		// colour's own, which is opaque for #RRGGBB.
		mPaint.setAlpha(mAlph);
		canvas.drawCircle(mXCircle, mYCircle, mRadius, mPaint);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		mHeight = MeasureSpec.getSize(heightMeasureSpec);
		mXCircle = mWidth /2;
		mYCircle = mHeight / 2;
		//设置圆心为View的中心点
		mMaxRadius = (float) Math.sqrt(Math.pow(mWidth / 2, 2) + Math.pow(mHeight / 2, 2));
	}
	
	/**
	 * 刷新View
	 */
	public void refreshView(){
		if(isShow){
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					for (int i = 0; i < mColorArray.length; i++) {
						// With three colours the radius steps through 1/3, 2/3 and all of
						// mMaxRadius.
						mRadius = mMaxRadius * (i+1) / mColorArray.length;
						mPaint.setColor(Color.parseColor(mColorArray[i]));
						handler.sendEmptyMessage(COUNT);
						try {
							Thread.sleep(mPerTime);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}else{
			invalidate();
		}
	}
	
	/** 设置FlashView的显示 */
	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}
	
	/** 设置每次闪烁颜色持续时间，单位ms */
	public void setmPerTime(int mPerTime) {
		this.mPerTime = mPerTime;
	}
	
	/** 设置闪烁颜色数组 */
	public void setmColorArray(String[] mColorArray) {
		// Needs at least one colour; a null or empty array keeps the current list.
		if(mColorArray != null && mColorArray.length >= COUNT){
			this.mColorArray = mColorArray; 
		}
	}
	
	/** 设置透明度(0~100) */
	public void setmAlph(int mAlph) {
		if(0<=mAlph && mAlph<=100){
			this.mAlph = mAlph;
		}
	}
}
