/*
 * Draws a ring-shaped progress control and lets the user drag it. A background pie sector is drawn
 * first, then a progress sector whose sweep is proportional to where the progress sits in [mMin,
 * mMax], then a filled inner circle that hollows both sectors into a ring. An optional thumb
 * bitmap is drawn on the ring's midline at the progress end. Touch moves are turned into an angle
 * around the view center, then into progress, reported to the listener and redrawn. Geometry comes
 * from init(width, height), not from measurement, so it must be called with the view size before
 * drawing. setRadiusMargin and setmThumbSize both derive from the current radii, so the order of
 * calls matters.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 圆形进度条控件
 */
public class RoundBar extends View {

    /**
     * In every callback, the third argument is the sweep angle recomputed from progress,
     * |(progress - min) / (max - min)| × sweep.
     */
    public interface OnRoundBarChangeListener {

        /**
         * 进度条进度变化
         *
         * @param seekBar
         * @param progress
         * @param currSweepAngle
         */
        void onProgressChanged(RoundBar seekBar, float progress, float currSweepAngle);

        /**
         * 开始拖动进度条
         *
         * @param seekBar
         * @param progress
         * @param currSweepAngle
         */
        void onStartTrackingTouch(RoundBar seekBar, float progress, float currSweepAngle);

        /**
         * 停止拖动进度条
         *
         * @param seekBar
         */
        void onStopTrackingTouch(RoundBar seekBar, float progress, float currSweepAngle);
    }

    /**
     * 视图宽
     */
    private float                   mWidth;
    /**
     * 视图高
     */
    private float                   mHeight;
    /**
     * 内部小圆形画笔
     */
    private Paint                   mInPaint;
    /**
     * 内部小圆形半径
     */
    private float                   mInRadius          = 200;
    /**
     * 外部大圆形半径
     */
    private float                   mOutRadius         = 250;
    /**
     * 外部大圆形画笔
     */
    private Paint                   mOutPaint;
    /**
     * 内圆矩形对象
     */
    private RectF                   mInRectF;
    /**
     * 外圆矩形对象
     */
    private RectF                   mOutRectF;
    /**
     * 当前进度条进度
     */
    private float                   mProgress          = 0;
    /**
     * 滑块宽度
     */
    private float                   mThumbWidth        = 50;
    /**
     * 滑块高度
     */
    private float                   mThumbHeight       = 50;
    /**
     * 滑块X轴坐标
     */
    private float                   progressX;
    /**
     * 滑块Y轴坐标
     */
    private float                   progressY;
    /**
     * 背景颜色
     */
    private String                  mBgColor           = "#ffffff";
    /**
     * 底部色阶颜色
     */
    private int[]                   mBottomColor       = {Color.parseColor("#dddddd"), Color.parseColor("#dddddd")};
    /**
     * 进度条色阶颜色
     */
    private int[]                   mProgressColor     = {Color.parseColor("#e86551"), Color.parseColor("#e86551")};
    /**
     * 圆弧起始角度
     */
    private float                   mStartAngle        = -90;
    /**
     * 圆弧结束时扫过的角度
     */
    private float                   mSweepAngle        = 360;
    /**
     * 当前默认进度条的弧度
     */
    private float                   mCurrSweepAngle    = 180;
    /**
     * 进度条最大值
     */
    private float                   mMax               = 100;
    /**
     * 进度条最小值
     */
    private float                   mMin               = 0;
    /**
     * 进度画笔
     */
    private Paint                   mProgressPaint;
    /**
     * 滑块底图
     */
    private Bitmap                  thumbImg;
    /**
     * 滑块绘制区域
     */
    private RectF                   thumbRecf;
    /**
     * 设置进度条是否可以执行拖动事件
     */
    private boolean                 isTouchable        = true;
    /**
     * May be null; every notification is guarded.
     */
    private OnRoundBarChangeListener roundBarListener;

    public RoundBar(Context context) {
        this(context, null);
    }

    public RoundBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the paint and rect objects are created here; sizes keep their field defaults until init
     * is called.
     */
    public RoundBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initObj();
    }

    /**
     * 计算当前进度对应的弧度
     */
    private void calData() {
        // Maps progress to degrees. With min 0, max 100, progress 25 and sweep 360, this gives
        // 0.25 × 360 = 90. It runs on every draw, so it replaces any value set through
        // setmCurrSweepAngle.
        float currProgress = Math.abs((mProgress - mMin) / (mMax - mMin));
        mCurrSweepAngle = currProgress * mSweepAngle;
    }

    /**
     * 绘制内界圆
     *
     * @param canvas
     */
    private void drawInCircle(Canvas canvas) {
        // The inner circle is drawn after the progress sector, so it covers the middle and leaves
        // a band of width mOutRadius - mInRadius.
        mInRectF.set(mWidth / 2 - mInRadius,mHeight / 2 - mInRadius,mWidth / 2 + mInRadius,mHeight / 2 + mInRadius);
        mInPaint.setColor(Color.parseColor(mBgColor));
        canvas.drawCircle(mWidth / 2, mHeight / 2, mInRadius, mInPaint);
    }

    /**
     * 绘制外界大圆
     *
     * @param canvas
     */
    private void drawOutCircle(Canvas canvas) {
        mOutRectF.set(mWidth / 2 - mOutRadius,mHeight / 2 - mOutRadius,mWidth / 2 + mOutRadius,mHeight / 2 + mOutRadius);
        // Builds a new sweep gradient centered on the view for each draw, spanning the
        // mBottomColor entries.
        Shader mShader = new SweepGradient(mWidth / 2, mHeight / 2, mBottomColor, null);
        mOutPaint.setShader(mShader);
        // useCenter=true draws a filled pie slice, not a stroked arc.
        canvas.drawArc(mOutRectF, mStartAngle, mSweepAngle, true, mOutPaint);
    }

    /**
     * 绘制进度扇形图
     *
     * @param canvas
     */
    private void drawProgress(Canvas canvas) {
        mOutRectF.set(mWidth / 2 - mOutRadius,mHeight / 2 - mOutRadius,mWidth / 2 + mOutRadius,mHeight / 2 + mOutRadius);
        Shader mShader = new SweepGradient(mWidth / 2, mHeight / 2, mProgressColor, null);
        mProgressPaint.setShader(mShader);
        // Uses the same bounds and start angle as the background, so progress overlays it from
        // mStartAngle clockwise.
        canvas.drawArc(mOutRectF, mStartAngle, mCurrSweepAngle, true, mProgressPaint);
    }

    /**
     * 绘制滑块
     *
     * @param canvas
     */
    private void drawThumb(Canvas canvas) {
        if (thumbImg != null) {
            // The thumb sits on the ring's midline radius; with inner 200 and outer 250 that
            // radius is 225. With start -90 and sweep 90, the angle is 0, which puts the thumb
            // directly right of center.
            progressX = getXOnCircle(mWidth / 2, mHeight / 2,
                    (mOutRadius - mInRadius) / 2 + mInRadius,
                    (mStartAngle + mCurrSweepAngle) % 360);
            progressY = getYOnCircle(mWidth / 2, mHeight / 2,
                    (mOutRadius - mInRadius) / 2 + mInRadius,
                    (mStartAngle + mCurrSweepAngle) % 360);
            thumbRecf.set(progressX - mThumbWidth / 2, progressY - mThumbHeight / 2, progressX + mThumbWidth / 2,
                    progressY + mThumbHeight / 2);
            // A null source rect scales the whole bitmap into thumbRecf.
            canvas.drawBitmap(thumbImg, null, thumbRecf, null);
        }
    }

    /**
     * 获取x、y坐标的角度
     *
     * @param centerX 中心x
     * @param centerY 中心y
     * @param _x1     点x
     * @param _y1     点y
     * @return 转化过的角度，调整角度值为
     * 1、第一象限：0~90 2、第二象限：90~180 3、第三象限：180~270 4、第四象限：270~360
     */
    private float getAngleByXY(float centerX, float centerY, float _x1, float _y1) {
        // The result lies in 0..360, measured clockwise from the positive x axis because screen y
        // grows downward. This matches drawArc's convention. A point straight below the center
        // divides by zero, giving atan(+∞) = 90. A point straight above gives 360 - 90 = 270.
        if (_x1 - centerX >= 0 && _y1 - centerY >= 0) {

            return (float) (Math.atan((_y1 - centerY) / (_x1 - centerX)) * 180 / Math.PI);
        }
        if (_x1 - centerX < 0 && _y1 - centerY >= 0) {
            return (float) (180 - Math.atan((_y1 - centerY) / (centerX - _x1))
                    * 180 / Math.PI);
        }
        if (_x1 - centerX < 0 && _y1 - centerY < 0) {

            return (float) (180 + Math.atan((_y1 - centerY) / (_x1 - centerX))
                    * 180 / Math.PI);
        }
        if (_x1 -centerX >= 0 && _y1 -centerY < 0) {
            return (float) (360 - Math.atan((centerY - _y1) / (_x1 -centerX))
                    * 180 / Math.PI);
        }
        // The four branches cover every sign combination, so this is reached only when a
        // coordinate is NaN.
        return 0;
    }

    /**
     * 描述: 根据角度和半径计算在圆上的X坐标
     *
     * @param centerX
     * @param centerY
     * @param r       半径
     * @param degrees 角度
     */
    private float getXOnCircle(float centerX, float centerY, float r, float degrees) {
        // Converts degrees to radians. Since canvas y points down, increasing degrees move
        // clockwise, the same direction as drawArc.
        return (float) (centerX + r * Math.cos(degrees * Math.PI / 180));
    }

    /**
     * 描述: 根据角度和半径计算在圆上的Y坐标
     *
     * @param centerX
     * @param centerY
     * @param r       半径
     * @param degrees 度数
     */
    private float getYOnCircle(float centerX, float centerY, float r, float degrees) {
        return (float) (centerY + r * Math.sin(degrees * Math.PI / 180));
    }

    /**
     * 初始化对象
     */
    private void initObj() {
        mInPaint = new Paint();
        mInPaint.setAntiAlias(true);
        mOutPaint = new Paint();
        mOutPaint.setAntiAlias(true);
        mProgressPaint = new Paint();
        mProgressPaint.setAntiAlias(true);
        mInRectF = new RectF();
        mOutRectF = new RectF();
        thumbRecf = new RectF();
    }

    /**
     * 判断触摸点是否在圆环上 返回True表示在圆环范围内,否则在范围外
     *
     * @return
     */
    private boolean isTouchOnCircle(float centerX, float centerY, float x, float y, float minRadius, float maxRadius) {
        // Euclidean distance from the center; both radius bounds are inclusive.
        double a = Math.pow(x - centerX, 2);
        double b = Math.pow(y - centerY, 2);
        double r = Math.sqrt(a + b);
        if (r < minRadius)
            return false;
        if (r > maxRadius)
            return false;
        return true;
    }

    /**
     * 获取当前进度条进度
     *
     * @return 返回进度值
     */
    public float getProgress() {
        return mProgress;
    }

    /**
     * 初始化视图
     *
     * @param mWidth  View本身的宽
     * @param mHeight View本身的高
     */
    public void init(float mWidth, float mHeight) {
        // The outer radius becomes half the smaller side, so a 600×400 view gives 200. mInRadius
        // is left as is, so call setRadiusMargin afterwards to size the ring from this radius.
        this.mWidth = mWidth;
        this.mHeight = mHeight;
        // 取宽高中较小值的一半作为外圆半径
        if (mWidth > mHeight) {
            mOutRadius = mHeight / 2;
        } else {
            mOutRadius = mWidth / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 计算弧线角度
        calData();
        // 绘制外圆
        drawOutCircle(canvas);
        // 绘制进度
        drawProgress(canvas);
        // 绘制内圆
        drawInCircle(canvas);
        // 绘制滑块
        drawThumb(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so a disabled bar never starts tracking.
        if (!isTouchable) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // The accepted band runs from a third of the inner radius to 10px beyond the outer radius,
        // so it is wider than the drawn ring.
        boolean isTouchCircle = this.isTouchOnCircle(mWidth / 2, mHeight / 2,
                x, y, mInRadius / 3, mOutRadius + 10);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (roundBarListener != null) {
                    // A down event reports tracking start wherever it lands, even outside the
                    // band.
                    roundBarListener.onStartTrackingTouch(this, mProgress, Math.abs((mProgress - mMin) / (mMax - mMin)) * mSweepAngle);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves outside the band leave progress unchanged but still consume the event.
                if (!isTouchCircle) {
                    break;
                }
                // 获取正常的触摸坐标，正常坐标系，相对view中心点
                // 触摸点和进度条夹角
                float touchAngle = getAngleByXY(mWidth / 2,mHeight / 2,x,y);

                // 禁止进度条起始角度位置的滑动
                float minAngle = mStartAngle % 360;
                if (minAngle < 0) {
                    minAngle += 360;
                }
                float maxAngle = (minAngle + mSweepAngle) % 360;
                if (maxAngle > minAngle ? (touchAngle < minAngle || touchAngle > maxAngle)
                        : (touchAngle < minAngle && touchAngle > maxAngle)) {
                    return false;
                }
                // Negative starts are shifted by 360 so the offset from the start wraps correctly.
                // With start -90 (curr 270), sweep 360 and range 0..100, a touch at 0° gives (0 +
                // 360 - 270) % 360 = 90, which is progress 25. A touch at 180° gives 270, which is
                // progress 75.
                if (mStartAngle < 0) {
                    // 突破0度限制，为了方便计算，手动滑动进度加个360度
                    float curr = mStartAngle % 360 + 360;
                    if (curr % 360 > touchAngle - 360) {
                        this.mProgress = mMin + Math.abs(((touchAngle + 360 - curr) % 360) / mSweepAngle * (mMax - mMin));
                    } else {
                        this.mProgress = mMin + Math.abs(((touchAngle - curr) % 360) / mSweepAngle * (mMax - mMin));
                    }
                } else {
                    // A touch before the start angle is taken as having wrapped past 0°. With
                    // start 30 and a touch at 10°, the offset is (10 + 360 - 30) % 360 = 340.
                    if (mStartAngle % 360 > touchAngle) {
                        // 也是0度突破
                        this.mProgress = mMin + Math.abs(((touchAngle + 360 - mStartAngle) % 360) / mSweepAngle * (mMax - mMin));
                    } else {
                        this.mProgress = mMin + Math.abs(((touchAngle - mStartAngle) % 360) / mSweepAngle * (mMax - mMin));
                    }
                }
                if (roundBarListener != null) {
                    roundBarListener.onProgressChanged(RoundBar.this, mProgress, Math.abs((mProgress - mMin) / (mMax - mMin)) * mSweepAngle);
                }
                // onDraw recomputes the sweep from the new mProgress, so only mProgress needs
                // updating here.
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            // A cancel is reported the same way as a release.
            case MotionEvent.ACTION_UP:
                if (roundBarListener != null) {
                    roundBarListener.onStopTrackingTouch(this, mProgress, Math.abs((mProgress - mMin) / (mMax - mMin)) * mSweepAngle);
                }
                break;

        }
        // Consuming the down event is what makes later MOVE and UP events for the gesture arrive
        // here.
        return true;
    }

    /**
     * 刷新视图
     */
    public void refreshView() {
        invalidate();
    }

    public void setOnRoundBarChangeListener(OnRoundBarChangeListener listener) {
        this.roundBarListener = listener;
    }

    /**
     * 设置当前进度条进度，超出最小值到最大值范围时忽略
     *
     * @param el 进度条进度
     */
    public void setProgress(float el) {
        // Out-of-range values are dropped silently. An accepted value redraws the view but does
        // not notify the listener.
        if(el < mMin || el > mMax){
            return;
        }
        this.mProgress = el;
        invalidate();
    }

    /**
     * 设置大小圆形半径差值 内圆形半径 str = mOutRadius - str;
     *
     * @param str
     */
    public void setRadiusMargin(float str) {
        // Derived from the current outer radius, so call after init; an outer radius of 200 and a
        // margin of 40 give an inner radius of 160.
        this.mInRadius = mOutRadius - str;
    }

    /**
     * 设置滑块 drawable
     *
     * @param drawable
     */
    public void setThumbImg(Drawable drawable) {
        // A BitmapDrawable's bitmap is used directly. Other drawables are rendered into a new
        // bitmap at their intrinsic size, falling back to the thumb size, at least 1px. A null
        // argument keeps the previous thumb.
        if (drawable instanceof BitmapDrawable) {
            thumbImg = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable != null) {
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(1, (int) mThumbWidth);
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(1, (int) mThumbHeight);
            thumbImg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(thumbImg);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
        }
    }

    /**
     * 设置进度条是否可以执行拖动事件
     *
     * @param touchable 值为true，进度条可以执行拖动事件，否则不可以。默认为可以
     */
    public void setTouchable(boolean touchable) {
        this.isTouchable = touchable;
    }

    /**
     * 设置背景颜色
     *
     * @param mBgColor
     */
    public void setmBgColor(String mBgColor) {
        this.mBgColor = mBgColor;
    }

    /**
     * 设置底部色阶颜色
     *
     * @param mBottomColor
     */
    public void setmBottomColor(int[] mBottomColor) {
        this.mBottomColor = mBottomColor;
    }

    /**
     * 设置进度条弧形角度
     *
     * @param mCurrSweepAngle
     */
    public void setmCurrSweepAngle(float mCurrSweepAngle) {
        // Effective only until the next draw, because calData recomputes the value from mProgress.
        this.mCurrSweepAngle = mCurrSweepAngle;
    }

    /**
     * 设置进度条最大值
     *
     * @param mMax
     */
    public void setmMax(float mMax) {
        // Used by calData, touch mapping and setProgress range checks. Like the other setters, it
        // does not redraw; call refreshView.
        this.mMax = mMax;
    }

    /**
     * 设置进度条最小值
     *
     * @param mMin
     */
    public void setmMin(float mMin) {
        this.mMin = mMin;
    }

    /**
     * 设置进度条颜色
     *
     * @param mProgressColor
     */
    public void setmProgressColor(int[] mProgressColor) {
        this.mProgressColor = mProgressColor;
    }

    /**
     * 设置起始角度
     *
     * @param mStartAngle
     */
    public void setmStartAngle(float mStartAngle) {
        this.mStartAngle = mStartAngle;
    }

    /**
     * 设置进度条弧形角度
     *
     * @param mSweepAngle
     */
    public void setmSweepAngle(float mSweepAngle) {
        this.mSweepAngle = mSweepAngle;
    }

    /**
     * 设置滑块尺寸
     *
     * @param thumbWidth
     * @param thumbHeight
     */
    public void setmThumbSize(float thumbWidth, float thumbHeight) {
        this.mThumbWidth = thumbWidth;
        this.mThumbHeight = thumbHeight;
        // Both radii shrink by half the thumb's larger side so the thumb stays inside the view. A
        // 50×40 thumb subtracts 25 from each, and each call subtracts again.
        if (thumbWidth > thumbHeight) {
            mOutRadius -= mThumbWidth / 2;
            mInRadius -= mThumbWidth / 2;
        } else {
            mOutRadius -= mThumbHeight / 2;
            mInRadius -= mThumbHeight / 2;
        }
    }
}
