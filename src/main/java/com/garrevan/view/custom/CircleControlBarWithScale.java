/*
 * Draws a dial of radial tick marks along an arc (270° starting at 135° by default) and lets the
 * user drag to pick an integer value between mMin and mMax. onMeasure derives the center, the
 * radius, the arc's start point and the text metrics. onDraw optionally paints a background, then
 * drawProgress paints all ticks in the off color, recolors the ticks up to the current value from
 * a gradient table built by initPaintColor, and places the value text and an optional rotated
 * thumb bitmap at the value's position. onTouchEvent turns a touch point into an angle from the
 * start point (calcAngle), then into a value (calcProgress), reports it to the listener and
 * redraws. The start point used by touch handling is computed only in onMeasure, so the view must
 * be measured before touches give useful values.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrevan.base.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class CircleControlBarWithScale extends View {
	private Paint mBackPaint;
    private Paint mOnPaint;
    private Paint mTextPaint;
    private Bitmap mThumbBitmap;
    private RectF mThumbRecF;
    Matrix mThumbMatrix;
    int textWidth;
    float textHeight;
    private Paint mOffPaint;
    private RectF mBackRecF;
    private Bitmap mBackBitmap;
    String TAG = CircleControlBarWithScale.class.getSimpleName();
    private List<Integer> blueArray;
    private List<Integer> greenArray;
    private List<Integer> redArray;
    /**
     * Comma-separated #RRGGBB entries; initPaintColor parses each one by fixed substring
     * positions, so every entry must have exactly that form.
     */
    private String mOnColor = "#ff0000,#6699ff,#00ff33";//底层数据各点颜色值
    /**
     * Relative weights of the gradient segments between consecutive mOnColor entries; used only
     * when it has exactly one entry fewer than there are colors, otherwise the segments are split
     * evenly.
     */
    private float[] colorPercent = {1};
    private String mOffColor = "#ffffff";// 底层圆环颜色值
    private int mBackColor=Color.parseColor("#ffffff");// 背景颜色值
    private Rect mRectText;
    private float mHeight;
    private float mWidth;
    private float mMargin = 80;// 内半径与view边框距离
    private String mOutArcColor = "#ffffff";// 外圆环颜色色值 16进制
    /**
     * Canvas angles: 0° points right and values grow clockwise on screen, so 135° is the lower
     * left and the default 270° sweep ends at 405°, the lower right.
     */
    private int mStartAngle = 135;
    private int mSweepAngle = 270;//角度范围
    private float mxCircle;
    private float myCircle;
    /**
     * View center; the same values as mxCircle/myCircle, used by the touch math and by text
     * placement.
     */
    float Ox;
    float Oy;
    /**
     * Radius at which the value text is anchored: the tick outer radius plus mTextMargin, set in
     * onMeasure.
     */
    float textCircleRidus;
    private float mOutRadius;
    /**
     * Radius of the ticks' outer ends (mOutRadius - mMargin); it is the length of the vector from
     * the center to A and normalises the dot product in calcAngle.
     */
    float OA;
    /**
     * Degrees between neighbouring ticks; with the start offset of 2 and the default sweep of 270
     * this gives 90 ticks (2, 5, ..., 269).
     */
    private int mPerAngle = 3;
    private String mRenderArcColor = "#86FFFFFF";// 外圆环颜色色值 16进制
    private float mProgressWidth = 50;// 进度条的宽度
    private float mOutArcWidth = 75;//灰色外圈的宽度
    private float mRenderArcWidth = 90;// 渲染弧度的宽度
    /**
     * Stroke width of each tick line.
     */
    private float mPerWidth = 8;
    private float mMax = 90;// 最大值
    private float mMin = 20;
    /**
     * setCurrData rejects values outside [mMin, mMax]; calcProgress accepts a margin of 1% of the
     * range on either side.
     */
    private int mData = 60;// 当前值
    private boolean showProgress = true;// 是否显示进度条颜色
    private boolean showBackground = false;//是否显示背景
    private String startColor = "#ffffff";
    private String endColor = "#ff0000";
    public OnCircleProgressChangeListener listener;
    private boolean touchable = true;
    private float thumbWidth = 70f;
    private float thumbHeight = 70f;
    private float mTextMargin = 40;
    private String textColor = "#000000";
    private float textSize = 40;
    /**
     * Point where the arc starts, on the tick outer radius; computed only in onMeasure and used as
     * the zero-angle reference for touches.
     */
    float Ax;
    float Ay;
    /**
     * Result of the last isUnderLine check, i.e. whether the touch lies more than a half-turn past
     * the start point.
     */
    boolean isUnderLine;
    
    /*
     * 计算当前值所对应的角度
     * */
    private double calcAngle(float x_location, float y_location) {
    	// The cross-product sign chooses between the angle and its reflex complement, because acos
    	// alone only yields 0..π.
    	isUnderLine = isUnderLine(x_location, y_location);
    	
    	// Dot product of center→A and center→touch; divided by both lengths it becomes the cosine
    	// of the angle between them.
    	float numerator = (Ax - Ox)*(x_location-Ox) + (Ay-Oy)*(y_location-Oy);
        double denominator = OA*Math.sqrt(Math.pow(x_location - Ox, 2)+Math.pow(y_location-Oy, 2));
        
        double distance = Math.sqrt(Math.pow(x_location-Ox, 2)+Math.pow(y_location-Oy, 2));
        double range = numerator/denominator;
        
        LogUtils.logError(TAG, numerator+","+OA+","+Math.pow(x_location - Ox, 2)+","+Math.pow(y_location-Oy, 2)+","+distance+","+range);
        
        // Rounding can push the cosine slightly outside [-1, 1], where Math.acos would return NaN.
        if (range > 1) {
        	range = 1;
        }
        
        if (range < -1) {
        	range = -1;
        }
        
        // π + acos(-r) equals 2π - acos(r). With the default geometry, a touch straight right of
        // center gives a cosine of -0.707 and acos 135°; because it lies past the half-turn the
        // result is 225°, the offset of screen angle 0° from a 135° start.
        if (isUnderLine) {
            return Math.PI + Math.acos(-range);
        } else {
            // With the default geometry, a touch straight left of center gives a cosine of 0.707,
            // so it lies 45° from the start point (135° + 45° = 180°).
            return Math.acos(range);
        }
    }
    
    /**
     * Maps the touch angle linearly onto the value range; angles beyond the sweep map above mMax
     * and are discarded.
     */
    private void calcProgress(float x, float y) {
    	double angle = calcAngle(x, y);
    	LogUtils.logError(TAG, "angle:"+angle);
        // angle * 180 / π is degrees, and the share of the sweep times the range gives the offset
        // above mMin. With defaults, 90° gives 70 * 90 / 270 = 23.3, so temp = 43.3 and mData
        // becomes 43.
        double angleDegree = angle * 180;
        double total = (mMax-mMin)*angleDegree/(Math.PI * mSweepAngle);
        float temp = (float)total+mMin;
        LogUtils.logError(TAG, "temp："+temp);
        
        // Accepts results up to 1% of the range outside [mMin, mMax] (19.3..90.7 by default), so
        // touches just past either end still register. Anything else, such as a touch in the gap
        // below the arc (300° gives 97.8), leaves mData unchanged. The int cast truncates toward
        // zero.
        if (temp > mMin-(mMax-mMin)*0.01 && temp < mMax+(mMax-mMin)*0.01) {
        	mData = (int) temp;
        }
        LogUtils.logError(TAG, "当前值："+mData+"，当前角度："+(angleDegree/Math.PI));
	}

    /*
     * 构造函数
     * */
    public CircleControlBarWithScale(Context context) {
        this(context, null);
    }

    public CircleControlBarWithScale(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleControlBarWithScale(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The paints and lists must exist before onMeasure or onDraw run, because those methods
        // use them without null checks.
        initPaints();
    }

    private void initPaints() {
        mBackPaint = new Paint();
        mBackPaint.setAntiAlias(true);
        mOnPaint = new Paint();
        mOnPaint.setAntiAlias(true);
        mOffPaint = new Paint();
        mOffPaint.setAntiAlias(true);
        mBackRecF = new RectF();
        redArray = new ArrayList<Integer>();
        greenArray = new ArrayList<Integer>();
        blueArray = new ArrayList<Integer>();
        mThumbRecF = new RectF();
        mTextPaint = new Paint();
        mTextPaint.setColor(Color.parseColor(textColor));
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTextSize(textSize);
        // Provisional value (the width of one digit); onMeasure replaces it with the measured text
        // height.
        textHeight = mTextPaint.measureText("0");
        mRectText = new Rect();
    }
    
    /**
     * Z-component of the cross product of center→touch and center→A. In screen coordinates (y
     * down) it is positive when the touch is more than a half-turn clockwise from the start point;
     * for a touch right of center with the default geometry it is +0.707·r².
     */
    private boolean isUnderLine(float x, float y) {
    	boolean underline = (x-Ox)*(Ay-Oy) - (Ax-Ox)*(y-Oy) > 0.0F;
    	LogUtils.logError(TAG, "isUnderLine:"+underline);
    	return underline;
    }

    /*
     * 画背景图片
     * */
    private void drawBackground(Canvas canvas) {
        // Stretches the background bitmap over the whole view; without a bitmap the view is filled
        // with mBackColor.
        mBackPaint.setStyle(Paint.Style.FILL);
        mBackRecF.set(0, 0, mWidth, mHeight);
        if(mBackBitmap!=null)
        	canvas.drawBitmap(mBackBitmap, null, mBackRecF, mBackPaint);
        else {
        	mBackPaint.setColor(mBackColor);
            canvas.drawRect(0, 0, mWidth, mHeight, mBackPaint);
		}
    }
    
  //获取当前点所在圆弧的x位置。公式：x=cx+r*cos(angle)
    private float getXOnCircle(float centerX, float centerY, float angle, float angleAdd) {
		// The third parameter is the radius and angleAdd is the angle in degrees, converted to
		// radians for Math.cos.
		return (float) (centerX + angle * Math.cos((angleAdd)*Math.PI/180));
	}
	//获取当前点所在圆弧的y位置。公式：y=cy+r*sin(angle)
	private float getYOnCircle(float centerX, float centerY, float angle, float angleAdd) {
		// Counterpart of getXOnCircle using the sine; because screen y grows downward, increasing
		// angles run clockwise.
		return (float)(centerY + angle * Math.sin((angleAdd)*Math.PI/180));
	}
    /*
     * 画进度条
     * */
    private void drawProgress(Canvas canvas) {
    	// 重新设置画笔中心点的位置
        mBackRecF.set(mOutArcWidth/2+mMargin, mOutArcWidth/2+mMargin, mWidth - mOutArcWidth/2-mMargin, mHeight - mOutArcWidth/2-mMargin);
        // 直接根据起止值来判断占比，灵活度改变的情况
        int end = (int) (Math.abs((mData-mMin) * mSweepAngle/(mMax-mMin)));
        
        // end is the part of the arc, in degrees, covered by the current value: (mData - mMin) *
        // sweep / (mMax - mMin), truncated. For the default value of 60 this is 40 * 270 / 70 =
        // 154. Ticks start 2° into the arc.
        int nextAngle = 2;
        float startX = 0, startY = 0,stopX,stopY,x,y;
        // The first pass draws every tick in the off color, from the outer radius inward by
        // mProgressWidth.
        for (; nextAngle < mSweepAngle; nextAngle += mPerAngle) {
        	startX = getXOnCircle(mxCircle, myCircle, (mOutRadius - mMargin), mStartAngle+nextAngle);
            startY = getYOnCircle(mxCircle, myCircle, (mOutRadius - mMargin), mStartAngle+nextAngle);
			stopX = getXOnCircle(mxCircle, myCircle, (mOutRadius - mMargin -mProgressWidth), mStartAngle+nextAngle);
            stopY = getYOnCircle(mxCircle, myCircle, (mOutRadius - mMargin -mProgressWidth), mStartAngle+nextAngle);
            mOffPaint.setStrokeWidth(mPerWidth);
            mOffPaint.setColor(Color.parseColor(mOffColor));
            canvas.drawLine(startX, startY, stopX, stopY, mOffPaint);
        }
        
        // At the minimum, the thumb anchor moves back to the arc's start point instead of staying
        // at the last off tick.
        if (mData == mMin) {
        	startX = getXOnCircle(mxCircle, myCircle, (mOutRadius - mMargin), mStartAngle);
            startY = getYOnCircle(mxCircle, myCircle, (mOutRadius - mMargin), mStartAngle);
		}
        
        if(showProgress){
            if (end > 2) {
                // Rebuilds one color per tick across the whole sweep (90 with defaults), so a
                // tick's color depends on its position, not on the current value. It is skipped
                // when no colored tick will be drawn, so the lists are not read in that case.
                initPaintColor(rgbArraySize(2, mSweepAngle, mPerAngle));
			}
            int count = 0;
            // The second pass repaints the ticks below end with the gradient; count indexes the
            // color tables over the same angles that rgbArraySize counted. For end = 154 it draws
            // the ticks at 2..152 using indexes 0..50.
            for (nextAngle = 2; nextAngle < end; nextAngle += mPerAngle) {
            	startX = getXOnCircle(mxCircle, myCircle, (mOutRadius - mMargin), mStartAngle+nextAngle);
                startY = getYOnCircle(mxCircle, myCircle, (mOutRadius - mMargin), mStartAngle+nextAngle);
    			stopX = getXOnCircle(mxCircle, myCircle, (mOutRadius - mMargin -mProgressWidth), mStartAngle+nextAngle);
                stopY = getYOnCircle(mxCircle, myCircle, (mOutRadius - mMargin -mProgressWidth), mStartAngle+nextAngle);
                mOnPaint.setARGB(255, redArray.get(count), greenArray.get(count), blueArray.get(count));
                mOnPaint.setStrokeWidth(mPerWidth);
                canvas.drawLine(startX, startY, stopX, stopY, mOnPaint);
                ++count;
            }
            // The text anchor lies on the text circle at the value's angle, outside the ticks.
            x = getXOnCircle(mxCircle, myCircle, textCircleRidus, mStartAngle+end);
            y = getYOnCircle(mxCircle, myCircle, textCircleRidus, mStartAngle+end);
            
            // startX is now the outer end of the last colored tick. On the right half the text
            // starts at the anchor; on the left half it is shifted left by textWidth so that it
            // ends there. Below the center the baseline is moved down.
            if (startX > Ox) {
            	if (y > Oy) {
                	canvas.drawText(mData+unit, x, y+textHeight/2, mTextPaint);
            	} else {
            		canvas.drawText(mData+unit, x, y-textHeight/2, mTextPaint);
            	}
            	if (mThumbBitmap != null) {
                	canvas.save();
                	mThumbMatrix = new Matrix();
                	// The thumb is drawn in a local frame at the last tick's outer end, rotated by
                	// (start + end - 405)° and scaled to thumbWidth × thumbHeight; save/restore
                	// keeps the translation from affecting later drawing.
                	canvas.translate(startX, startY);
                	mThumbMatrix.preRotate(mStartAngle+end-360-45);
                	float scaleWidth = ((float) thumbWidth) / mThumbBitmap.getWidth();  
                    float scaleHeight = ((float) thumbHeight) / mThumbBitmap.getHeight();  
                    // 取得想要缩放的matrix参数  
                    mThumbMatrix.postScale(scaleWidth, scaleHeight);  
                    canvas.drawBitmap(mThumbBitmap, mThumbMatrix, mOffPaint);
                    canvas.restore();
                }
    		} else {
    			if (y > Oy) {
                	canvas.drawText(mData+unit, x-textWidth, y+textHeight, mTextPaint);
            	} else {
            		canvas.drawText(mData+unit, x-textWidth, y, mTextPaint);
            	}
    			if (mThumbBitmap != null) {
                	canvas.save();
                	mThumbMatrix = new Matrix();
                	canvas.translate(startX, startY);
                	mThumbMatrix.preRotate(mStartAngle+end-360-45);
                	float scaleWidth = ((float) thumbWidth) / mThumbBitmap.getWidth();  
                    float scaleHeight = ((float) thumbHeight) / mThumbBitmap.getHeight();  
                    // 取得想要缩放的matrix参数  
                    mThumbMatrix.postScale(scaleWidth, scaleHeight);  
                    canvas.drawBitmap(mThumbBitmap, mThumbMatrix, mOffPaint);
                    canvas.restore();
                }
    		}
            mTextPaint.setColor(Color.parseColor(textColor));
        }
    }

    // 计算颜色数组的大小
    public int rgbArraySize(int start, int end, int per) {
        // Counts the steps start, start+per, ... below end, i.e. the ceiling of (end - start) /
        // per. For (2, 270, 3): 268 / 3 = 89 remainder 1, so 90. A step of zero returns 0.
        int count = 0;
        if(per!=0){
            count = (end - start) / per;
            if (((end - start) % per) != 0)
                ++count;
        }
        return count;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is drawn first so that the ticks and text are drawn over it.
        if(showBackground)
        	drawBackground(canvas);
        drawProgress(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // All geometry is derived here from the measured size; the ring's outer radius is half of
        // the smaller side.
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        mxCircle = mWidth/2;
        myCircle = mHeight/2;
        Ox = mWidth/2;
        Oy = mHeight/2;
        if (mWidth > mHeight) {
        	mOutRadius = mHeight/2;
        } else {
        	mOutRadius = mWidth/2;
        }
        // A is the arc's start on the tick outer radius. It is recomputed only here, so changes to
        // the start angle or margin reach touch handling after the next measure.
        Ax = getXOnCircle(mxCircle, myCircle, (mOutRadius - mMargin), mStartAngle);
        Ay = getYOnCircle(mxCircle, myCircle, (mOutRadius - mMargin), mStartAngle);
        OA = mOutRadius - mMargin;
        mRectText = new Rect();
        // Concatenating a null unit would render the text "null".
        if (unit == null) {
			unit = "";
		}
        // The text size is measured once here, from the value at measure time, and reused by
        // drawProgress.
        mTextPaint.getTextBounds(mData+unit, 0, (mData+unit).length(), mRectText);
        textWidth = mRectText.width();
        textHeight = mRectText.height();
        textCircleRidus = mOutRadius -mMargin +mTextMargin;
    }

     /*
     * 根据触摸位置更新当前值并通知监听器
     * */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event unconsumed; on ACTION_DOWN this means the rest of the
		// gesture is not delivered to this view.
		if (!touchable) {
			return false;
		}
		super.onTouchEvent(event);
		float fx = event.getX();
		float fy = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps the parent from intercepting the drag (for example to scroll) while it lasts;
			// released again on ACTION_UP.
			getParent().requestDisallowInterceptTouchEvent(true);
			// Down only reports the current value; the value itself changes on move and up.
			if (listener != null) {
				listener.onStartTrackingTouch(this, mData);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			getParent().requestDisallowInterceptTouchEvent(true);
			// The value may stay unchanged when the touch falls outside the accepted range, but
			// the listener is still notified.
			calcProgress(fx, fy);
			if (listener != null) {
				listener.onProgressChanged(this, mData);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			calcProgress(fx, fy);
			if (listener != null) {
				listener.onStopTrackingTouch(this, mData);
			}
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * Callbacks for drag start, each value update and drag end; each one receives the current
	 * integer value.
	 */
	public interface OnCircleProgressChangeListener {
		void onStopTrackingTouch(CircleControlBarWithScale seekBar, int progress);
		void onStartTrackingTouch(CircleControlBarWithScale seekBar, int progress);
		void onProgressChanged(CircleControlBarWithScale seekBar, int progress);
	}
	
	/**
	 * Fills the three channel lists with colorArraySize entries, one per tick, built from
	 * mOnColor.
	 */
	public void initPaintColor(int colorArraySize) throws NullPointerException, IndexOutOfBoundsException {
		String[] tempArray = mOnColor.split(",");
		redArray.clear();
		greenArray.clear();
		blueArray.clear();
		// With a single color, start equals end, so every step is zero and all entries equal that
		// color.
		if (tempArray.length <= 1) {
			startColor = mOnColor;
			endColor = mOnColor;
			int startRed = Integer.parseInt(startColor.substring(1, 3), 16);
			int startGreen = Integer.parseInt(startColor.substring(3, 5), 16);
			int startBlue = Integer.parseInt(startColor.substring(5, 7), 16);
			int endRed = Integer.parseInt(endColor.substring(1, 3), 16);
			int endGreen = Integer.parseInt(endColor.substring(3, 5), 16);
			int endBlue = Integer.parseInt(endColor.substring(5, 7), 16);
			int[] valArray = new int[3];
			int mulRed = (endRed - startRed) / colorArraySize;
			int mulGreen = (endGreen - startGreen) / colorArraySize;
			int mulBlue = (endBlue - startBlue) / colorArraySize;
			int count;
			for (count = 0; count < colorArraySize; ++count) {
				valArray[0] = startRed + (mulRed * count);
				valArray[1] = startGreen + (mulGreen * count);
				valArray[2] = startBlue + (mulBlue * count);
				// Clamping keeps each channel within 0..255 for setARGB.
				if (valArray[0] > 255) {
					valArray[0] = 255;
				}
				if (valArray[1] > 255) {
					valArray[1] = 255;
				}
				if (valArray[2] > 255) {
					valArray[2] = 255;
				}

				if (valArray[0] < 0) {
					valArray[0] = 0;
				}
				if (valArray[1] < 0) {
					valArray[1] = 0;
				}
				if (valArray[2] < 0) {
					valArray[2] = 0;
				}
				redArray.add(valArray[0]);
				greenArray.add(valArray[1]);
				blueArray.add(valArray[2]);
			}
		} else {
			String[] colorArray = mOnColor.split(",");
			startColor = colorArray[0];
			
			int percentLength = 0;
	        // Segments run between consecutive colors. If colorPercent has one entry fewer than
	        // there are colors, its values weight the segments; otherwise they are split evenly.
	        // The defaults have 3 colors and one weight, so the split is even: two segments of 45
	        // out of 90 entries.
	        if ((colorPercent.length + 1) != colorArray.length) {// 配置的颜色的不相等，表示都是均分的
	        	percentLength = colorArray.length - 1;
	        } else {
	        	percentLength = 0;
	        }
			
			float total = 0;
			// Sums the weights only in weighted mode. With weights "1,2" the total is 3, so the
			// first of two segments gets 30 of 90 entries.
			for (int i=0;percentLength == 0 &&i < colorPercent.length ;i++) {
				total += colorPercent[i];
			}
			for (int i = 1; i < colorArray.length; ++i) {
				endColor = colorArray[i];
				int arraySize;
				// The last segment takes whatever is left, making up for the truncation of the
				// earlier shares.
				if (i == colorArray.length - 1) {
					arraySize = colorArraySize - redArray.size();
				} else if (percentLength != 0) {
					arraySize = (int) (1.0F / (float) percentLength * colorArraySize);
				} else {
					arraySize = (int) (colorPercent[i-1] / total * colorArraySize);
				}
				
				int startRed = Integer.parseInt(startColor.substring(1, 3), 16);
				int startGreen = Integer.parseInt(startColor.substring(3, 5), 16);
				int startBlue = Integer.parseInt(startColor.substring(5, 7), 16);
				int endRed = Integer.parseInt(endColor.substring(1, 3), 16);
				int endGreen = Integer.parseInt(endColor.substring(3, 5), 16);
				int endBlue = Integer.parseInt(endColor.substring(5, 7), 16);
				int[] valArray = new int[3];
				// The per-step change uses integer division, truncated toward zero; for example,
				// red going from 255 to 102 over 45 steps changes by -3 per step and ends near
				// 123.
				int mulRed = (endRed - startRed) / arraySize;
				int mulGreen = (endGreen - startGreen) / arraySize;
				int mulBlue = (endBlue - startBlue) / arraySize;
				for (int j = 0; j < arraySize; ++j) {
					valArray[0] = startRed + (mulRed * j);
					valArray[1] = startGreen + (mulGreen * j);
					valArray[2] = startBlue + (mulBlue * j);
					if (valArray[0] > 255) {
						valArray[0] = 255;
					}
					if (valArray[1] > 255) {
						valArray[1] = 255;
					}
					if (valArray[2] > 255) {
						valArray[2] = 255;
					}

					if (valArray[0] < 0) {
						valArray[0] = 0;
					}
					if (valArray[1] < 0) {
						valArray[1] = 0;
					}
					if (valArray[2] < 0) {
						valArray[2] = 0;
					}
					redArray.add(valArray[0]);
					greenArray.add(valArray[1]);
					blueArray.add(valArray[2]);
				}
			}
		}
	}

    public int getCurrData() {
        return mData;
    }

    public boolean isShowBackground() {
        return showBackground;
    }

    public void refreshView() {
        invalidate();
    }

    public void setBkRGBColor(int Red, int Green, int Blue) {
        this.mBackColor = Color.rgb(Red, Green, Blue);
    }

    /**
     * Parses comma-separated segment weights such as "1,2"; a non-numeric entry throws
     * NumberFormatException. The weights are used by the next initPaintColor call, which runs on
     * the next draw.
     */
    public void setColorPercent(String percentString) {
    	String[] durArray = percentString.split(",");
		float[] durs = new float[durArray.length];
		for (int i = 0; i < durArray.length; ++i) {
			durs[i] = Float.parseFloat(durArray[i]);
		}
    	this.colorPercent = durs;
    }

    /**
     * Values outside [mMin, mMax] are ignored without notice; an accepted value triggers a redraw.
     */
    public void setCurrData(int currData) {
    	if (currData < mMin || currData > mMax) {
    		return;
    	}
        this.mData = currData;
        invalidate();
    }

    /*
   * 设置背景图片
   * */
    public void setDrawable(Drawable background) {
        // The drawable must be a BitmapDrawable, otherwise the cast throws ClassCastException; no
        // redraw is requested.
        BitmapDrawable bd = (BitmapDrawable) background;
        mBackBitmap = bd.getBitmap();
    }
    /**
     * 是否可以拖动
     * @param enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
    	super.setEnabled(enabled);
    	// Disabling also stops touch handling, because onTouchEvent checks touchable.
    	if (enabled) {
    		setTouchable(true);
		} else {
			setTouchable(false);
		}
    }

    public void setOnCircleProgressChangeListener(
    		OnCircleProgressChangeListener listener) {
    	this.listener = listener;
    }

    public void setShowBackground(boolean showBackground) {
        this.showBackground = showBackground;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }
    
    /**
     * Suffix appended to the value text; onMeasure replaces null with an empty string.
     */
    String unit;
    
    public void setTextColor(String textColor) {
		this.textColor = textColor;
		// The paint is updated at once; drawProgress also reapplies textColor after drawing the
		// text.
		mTextPaint.setColor(Color.parseColor(textColor));
	}

	public void setTextSize(float textSize) {
		// Text metrics are not remeasured here; onMeasure does that.
		this.textSize = textSize;
		mTextPaint.setTextSize(textSize);
	}

	public void setThumbHeight(float thumbHeight) {
		this.thumbHeight = thumbHeight;
	}

	public void setThumbWidth(float thumbWidth) {
		this.thumbWidth = thumbWidth;
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setmBackColor(String mBackColor) {
		this.mBackColor = Color.parseColor(mBackColor);
	}

	public void setmMargin(float mMargin) {
		this.mMargin = mMargin;
		if (mWidth > mHeight) {
        	mOutRadius = mHeight/2;
        } else {
        	mOutRadius = mWidth/2;
        }
        mOutRadius = mOutRadius - mMargin;
	}

	/**
	 * Callers must keep mMax above mMin: drawProgress and calcProgress divide by their difference,
	 * and setCurrData checks against both.
	 */
	public void setmMax(float mMax) {
		this.mMax = mMax;
	}

	public void setmMin(float mMin) {
		this.mMin = mMin;
	}

	public void setmOffColor(String mOffColor) {
		this.mOffColor = mOffColor;
	}

	public void setmOnColor(String mOnColor) {
		this.mOnColor = mOnColor;
	}

	public void setmOutArcColor(String mOutArcColor) {
		this.mOutArcColor = mOutArcColor;
	}

	public void setmOutArcWidth(float mOutArcWidth) {
		this.mOutArcWidth = mOutArcWidth;
	}

	public void setmPerAngle(int mPerAngle) {
		// Spacing between ticks in degrees; it also sets the size of the color table through
		// rgbArraySize.
		this.mPerAngle = mPerAngle;
	}

	public void setmPerWidth(float mPerWidth) {
		this.mPerWidth = mPerWidth;
	}

	public void setmProgressWidth(float mProgressWidth) {
		this.mProgressWidth = mProgressWidth;
	}

	public void setmStartAngle(int mStartAngle) {
		// Values outside -360..360 are ignored.
		if (mStartAngle <= 360 && mStartAngle >= -360) {
			this.mStartAngle = mStartAngle;
		}
	}

	public void setmSweepAngle(int mSweepAngle) {
		// Values outside 0..360 are ignored.
		if (mSweepAngle <= 360 && mSweepAngle >= 0) {
			this.mSweepAngle = mSweepAngle;
		}
	}
	
	public void setmThumbBitmap(Drawable background) {
        // As in setDrawable, the drawable must be a BitmapDrawable or the cast throws.
        BitmapDrawable bd = (BitmapDrawable) background;
        mThumbBitmap = bd.getBitmap();
    }

	public void setmTextMargin(float mTextMargin) {
		// Distance added beyond the tick outer radius to place the value text; onMeasure reads it.
		this.mTextMargin = mTextMargin;
	}
}
