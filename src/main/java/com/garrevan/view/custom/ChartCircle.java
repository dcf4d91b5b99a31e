/*
 * Draws a ring gauge: a filled outer disc, a pie wedge that starts at 12 o'clock and sweeps
 * clockwise, and a smaller inner disc painted over the centre so that only a band of the wedge
 * shows, with the maxData value as text in the middle. onMeasure works out the centre and inner
 * radius from the measured size, and onDraw reads those fields each frame. Callers set the
 * maximum, then the current value, then call refreshChart to see the change.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.garrevan.base.util.LogUtils;

/**
 * @Description 环形圈
 */
public class ChartCircle extends View {
    /*外环画笔*/
    private Paint mOutCirclePaint;
    /*外圆环颜色*/
    private String mOutCircleColor = "#B0C4DE";
    /*扇形画笔*/
    private Paint mArcPaint;
    /*外环半径和内部圆半径的差值*/
    private float mLengthCircle = 40;
    /*扇形颜色*/
    private String mArcColor = "#CD5C5C";
    /*扇形区域*/
    private RectF arcRecf;
    /*扇形显示的角度*/
    private float mSweepAngle = 150;
    /*内部圆画笔*/
    private Paint mInCirclePaint;
    /*内部圆颜色*/
    private String mInCircleColor = "#D3D3D3";
    /*内部圆的半径*/
    private float mInCircleRadius = 300;
    /*圆心坐标*/
    private float xCircle;
    /**
     * Set in onMeasure to half the measured height, paired with xCircle as the centre point.
     */
    private float yCircle;
    /*宽度*/
    private float mWidth;
    /**
     * Kept from the last onMeasure; the smaller of width and height decides the radius.
     */
    private float mHeight;
    /*文字画笔*/
    private Paint textPaint;
    /*文字颜色*/
    private String mTextColor = "#CD5C5C";
    /*数据最大值*/
    private float maxData = 100;

    public ChartCircle(Context context) {
        this(context, null);
    }

    public ChartCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here, so the paints are built exactly once per view.
     */
    public ChartCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Only creation and anti-aliasing happen here; colours are parsed in onDraw every frame, so a
     * changed colour string takes effect on the next redraw.
     */
    private void initPaints() {
        LogUtils.logError("ccj", "initPaints");
        mOutCirclePaint = new Paint();
        mOutCirclePaint.setAntiAlias(true);
        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        arcRecf = new RectF();
        mInCirclePaint = new Paint();
        mInCirclePaint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(50);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        LogUtils.logError("ccj", "onDraw");
        mOutCirclePaint.setColor(Color.parseColor(mOutCircleColor));
        mArcPaint.setColor(Color.parseColor(mArcColor));
        mInCirclePaint.setColor(Color.parseColor(mInCircleColor));
        textPaint.setColor(Color.parseColor(mTextColor));
        // Outer disc radius is inner radius plus band width, e.g. 200 + 40 = 240.
        canvas.drawCircle(xCircle, yCircle, mInCircleRadius + mLengthCircle, mOutCirclePaint);
        // The arc bounds are the outer disc's bounding square, so the wedge reaches exactly to the
        // outer edge.
        arcRecf.set(xCircle - mInCircleRadius - mLengthCircle,
                yCircle - mInCircleRadius - mLengthCircle,
                xCircle + mInCircleRadius + mLengthCircle,
                yCircle + mInCircleRadius + mLengthCircle);
        // Start angle -90 is straight up; useCenter=true fills a pie slice back to the centre
        // rather than a thin arc.
        canvas.drawArc(arcRecf, -90, mSweepAngle, true, mArcPaint);
        // Drawn after the wedge so it hides the wedge's inner part, leaving a band mLengthCircle
        // wide.
        canvas.drawCircle(xCircle, yCircle, mInCircleRadius, mInCirclePaint);
        // yCircle is used as the text baseline, so the text sits just above the exact centre.
        canvas.drawText("" + maxData, xCircle, yCircle, textPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LogUtils.logError("ccj", "onLayout");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LogUtils.logError("ccj", "onMeasure");
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        xCircle = mWidth / 2;
        yCircle = mHeight / 2;
        // Radius is a third of the shorter side: a 600x900 view gives 200, so the outer ring (240)
        // fits with margin.
        if (mWidth > mHeight) {
            mInCircleRadius = mHeight / 3;
        } else {
            mInCircleRadius = mWidth / 3;
        }

    }

    /**
     * Setters only change fields; this schedules the onDraw that shows them.
     */
    public void refreshChart() {
        invalidate();
    }

    /**
     * Sweep = value / max * 360, e.g. 25 of 100 gives 90 degrees; maxData is read now, so set the
     * maximum before the current value.
     */
    public void setCurrData(float currData) {
        mSweepAngle = currData * 360 / maxData;
    }

    /**
     * Non-positive maximums are ignored, keeping setCurrData's divisor above zero.
     */
    public void setMaxData(float maxData) {
        if (maxData <= 0) {
            return;
        }
        this.maxData = maxData;
    }
}
