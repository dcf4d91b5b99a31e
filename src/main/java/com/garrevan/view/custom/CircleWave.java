/*
 * Draws a circular progress indicator, filled either by a stretched bitmap or by two overlapping
 * animated waves whose resting height follows the progress value. refreshView computes the fill
 * level, builds two point lists and their closed curve paths, then starts a Timer task. Every 50
 * ms that task shifts the two point sets in opposite directions, rebuilds both paths while holding
 * the lock on wavePath, and posts an invalidate. onDraw clips to the circle that only init builds,
 * so init must run before anything is visible. setProgress stops the animation and clears the
 * points, so refreshView must follow it.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class CircleWave extends View {

    private float mWidth;
    private float mHeight;

    /**
     * Used both as the border stroke width and in the border radius.
     */
    private float borderMargin = 10f;
    private String borderColor = "#3f7e96";
    private String color = "#e5c02c";
    /**
     * The progress range used by refreshView's level formula, which uses float division, so max
     * equal to min gives a non-finite level.
     */
    private int max = 100;
    private int min = 0;
    private int progress = 50;

    private Context context;

    /**
     * Pixels moved per timer tick. A value of zero or less makes drawProgress paint a flat
     * rectangle instead of the waves.
     */
    public float speed1 = 6;// 第一条水波移动速度
    public float speed2 = 6;// 第二条水波移动速度

    private float mWaveHeight = 15;// 水波的上下振幅
    /**
     * Length of one full wave cycle. onMeasure and init overwrite it with five sixths of the
     * width.
     */
    private float mWaveWidth = 350;// 水波的宽度

    /**
     * Accumulated shift, reset once it passes one wave width so the points can snap back.
     */
    private float mMoveLen1;// 第一条水波移动的距离
    private float mMoveLen2;// 第二条水波移动的距离

    private Paint paint;
    private Paint borderPaint;

    /**
     * A cancelled Timer cannot be scheduled again, so end nulls it and start creates a new one.
     */
    private Timer timer;
    private MyTimerTask task;

    private Path circlePath;
    private RectF rectF;
    private Bitmap progressBitmap;
    /**
     * 开始的偏移量
     */
    private float leftSide1, leftSide2;

    /**
     * Points are a quarter wave apart. Index i % 4 chooses the height: 0 and 2 sit on levelLine, 1
     * is levelLine plus the amplitude (lower on screen), and 3 is levelLine minus it (higher on
     * screen).
     */
    private List<Point> mPointsList, mPointsList2;
    private Path wavePath, wavePath2;
    private float levelLine;// 水波最低谷的高度


    public CircleWave(Context context) {
        this(context, null);
    }

    /**
     * 裁剪成圆形
     *
     * @param canvas
     */
    private void clipCanvas(Canvas canvas) {
        // Every later draw, including the border, is limited to circlePath, which only init fills
        // with a circle.
        canvas.clipPath(circlePath);
    }

    public CircleWave(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleWave(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initObj();
    }

    private int dipToPx(Context context, int dip) {
        float scale = getScreenDensity(context);
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dip at density 2.0
        // gives 6.5, which truncates to 6.
        return (int) (dip * scale + 0.5f);
    }

    /**
     * 1.画出外边框
     *
     * @param canvas
     */
    private void drawBorder(Canvas canvas) {
        // With width 200 and margin 10 the radius is 96, so the 10 px stroke spans 91 to 101 and
        // the clip trims it at 100.
        float radius = mWidth / 2 - (borderMargin / 2) + 1;// 获取半径
        canvas.drawCircle(mWidth / 2, mHeight / 2, radius, borderPaint);
    }

    /**
     * 2.画使用颜色或图片进度条
     *
     * @param canvas
     */
    private void drawProgress(Canvas canvas) {
        // A bitmap, when set, replaces the waves, and the progress value then has no effect on the
        // fill.
        if (progressBitmap != null) {
            drawProgressImg(canvas);
        } else if (speed1 <= 0 || speed2 <= 0) {
            canvas.drawRect(0, levelLine, mWidth, mHeight, paint);
            canvas.drawRect(0, levelLine, mWidth, mHeight, paint);
        } else {
            // At partial alpha, the area where the two wave paths overlap is painted twice and
            // looks more opaque.
            paint.setAlpha(178);
            // The timer thread rebuilds both paths under the same lock, so a path is never drawn
            // halfway through being rebuilt.
            synchronized (wavePath) {
            if (mPointsList != null && mPointsList.size() > 0) {
                canvas.drawPath(wavePath, paint);
            }
            if (mPointsList2 != null && mPointsList2.size() > 0) {
                canvas.drawPath(wavePath2, paint);
            }
            }
        }
    }

    /**
     * 画出进度图片
     *
     * @param canvas
     */
    private void drawProgressImg(Canvas canvas) {
        rectF.set(0, 0, mWidth, mHeight);
        // The bitmap is stretched over the whole view, and the circle clip then shapes it.
        canvas.drawBitmap(progressBitmap, null, rectF, paint);
    }

    /**
     * 从系统api中获取屏幕的密度
     *
     * @param context
     * @return
     */
    private float getScreenDensity(Context context) {
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager manager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(dm);
            return dm.density;
        } catch (Exception e) {
            return DisplayMetrics.DENSITY_DEFAULT;
        }
    }


    private void initObj() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, and the
        // color setters share this behavior.
        paint.setColor(Color.parseColor(color));

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderMargin);
        borderPaint.setColor(Color.parseColor(borderColor));

        rectF = new RectF();

        circlePath = new Path();
        wavePath = new Path();
        wavePath2 = new Path();

        timer = new Timer();

        mPointsList = new ArrayList<Point>();
        mPointsList2 = new ArrayList<Point>();

        // 关闭硬件加速
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * 重置水波开始的左侧的坐标点
     */
    private void resetPoints1() {
        System.gc();
        // Points go back to the positions they have after a shift of exactly one wave width. The
        // height pattern repeats every four points, which is one wave width, so the curve shows no
        // jump.
        leftSide1 = mWaveWidth;
        for (int i = 0; i < mPointsList.size(); i++) {
            mPointsList.get(i).setX((float) i * mWaveWidth / 4);
        }
    }

    /**
     * 重置起始波浪坐标
     */
    private void resetPoints2() {
        // The same x positions refreshView first gave the second wave, which has moved one wave
        // width right by the time this runs.
        leftSide2 = -mWaveWidth;
        for (int i = 0; i < mPointsList2.size(); i++) {
            Point p = mPointsList2.get(i);
            p.setX((float) i * mWaveWidth / 4 - mWaveWidth);
        }
    }

    /**
     * Returns early if a task already exists, so repeated calls never schedule a second task.
     */
    private void start() {
        if (task != null) {
            return;
        }
        task = new MyTimerTask();
        if (timer == null) {
            timer = new Timer();
        }
        // Runs immediately and then every 50 ms on the Timer's own thread.
        timer.schedule(task, 0, 50);
    }

    public void end() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public float getmWaveHeight() {
        return mWaveHeight;
    }

    public float getmWaveWidth() {
        return mWaveWidth;
    }

    /**
     * 在非OnDraw绘制中初始化宽度和高度，并重置圆形Path区域
     *
     * @param w
     * @param h
     */
    public void init(float w, float h) {
        mWidth = w;
        mHeight = h;
        // E.g. a width of 300 gives a wave width of 250.
        mWaveWidth = w * 5 / 6;
        circlePath.reset();// 先清除Path
        // The radius uses only the width, so the circle fits the view only when the height is at
        // least the width.
        circlePath.addCircle(mWidth / 2, mHeight / 2, mWidth / 2, Path.Direction.CW);
        circlePath.close();// 闭合路径
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the timer so a detached view no longer receives posted invalidates.
        end();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The clip comes first so both the fill and the border stay inside the circle.
        clipCanvas(canvas);// 裁剪画布
        drawProgress(canvas);
        drawBorder(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        // This does not rebuild circlePath; init still has to be called.
        mWaveWidth = mWidth * 5 / 6;
    }

    /**
     * 刷新view
     */
    public void refreshView() {
        end();
        try {
            // Waits one timer period before clearing the lists that the timer task reads.
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mPointsList.clear();
        mPointsList2.clear();
        // With height 300, range 0 to 100, progress 50 and amplitude 15, the level is 300 − 150 +
        // 7.5 = 157.5. At progress equal to max it is 7.5.
        levelLine = (mHeight - (mHeight * (progress - min)) / (max - min)) + (mWaveHeight / 2);
        leftSide1 = mWaveWidth;
        leftSide2 = -mWaveWidth;
        // With width 300 and wave width 250, round(1.2 + 0.5) gives 2, so the loop creates 2 × 4 +
        // 5 = 13 points per list.
        int maxRepeatTimes = (int) Math.round(mWidth / mWaveWidth + 0.5);
        float nextX, nextY, nextX2;
        for (int i = 0; i < maxRepeatTimes * 4 + 5; i++) {
            // The first list starts one wave width to the right and the second one wave width to
            // the left, because they move in opposite directions.
            nextX = (float) i * mWaveWidth / 4 + mWaveWidth;
            nextX2 = (float) i * mWaveWidth / 4 - mWaveWidth;
            nextY = 0;
            switch (i % 4) {
                case 0:
                    nextY = levelLine;
                    break;
                case 2:
                    nextY = levelLine;
                    break;
                case 1:
                    nextY = levelLine + mWaveHeight;
                    break;
                case 3:
                    nextY = levelLine - mWaveHeight;
                    break;
            }
            mPointsList.add(new Point(nextX, nextY));
            mPointsList2.add(new Point(nextX2, nextY));
        }

        if (mPointsList != null && mPointsList.size() > 0) {
            wavePath.reset();
            wavePath.moveTo(mPointsList.get(0).getX() - mWaveWidth, mPointsList.get(0).getY());
            int i = 0;
            // Odd-indexed points serve as quad control points and even-indexed points as
            // endpoints. With 13 points the loop ends with i = 12, the last point.
            while (i < mPointsList.size() - 2) {
                wavePath.quadTo(
                        mPointsList.get(i + 1).getX(),
                        mPointsList.get(i + 1).getY(),
                        mPointsList.get(i + 2).getX(),
                        mPointsList.get(i + 2).getY());
                i = i + 2;
            }
            // Drops to the bottom edge and runs back along it, so closing the path encloses the
            // area below the wave.
            wavePath.lineTo(mPointsList.get(i).getX(), mHeight);
            wavePath.lineTo(-leftSide1, mHeight);
            wavePath.close();
        }
        if (mPointsList2 != null && mPointsList2.size() > 0) {
            wavePath2.reset();
            wavePath2.moveTo(mPointsList2.get(0).getX(), mPointsList2.get(0).getY());
            int i = 0;
            while (i < mPointsList2.size() - 2) {
                wavePath2.quadTo(
                        mPointsList2.get(i + 1).getX(),
                        mPointsList2.get(i + 1).getY(),
                        mPointsList2.get(i + 2).getX(),
                        mPointsList2.get(i + 2).getY());
                i = i + 2;
            }
            wavePath2.lineTo(mPointsList2.get(i).getX(), mHeight);
            wavePath2.lineTo(leftSide2, mHeight);
            wavePath2.close();
        }
        invalidate();
        // start does nothing if a task is still scheduled, though end above has already cleared
        // it.
        start();
    }

    public void setBorderColor(String color) {
        borderColor = color;
        borderPaint.setColor(Color.parseColor(borderColor));
    }

    public void setBorderMargin(float borderMargin) {
        this.borderMargin = borderMargin;
        borderPaint.setStrokeWidth(borderMargin);
    }

    public void setColor(String color) {
        this.color = color;
        paint.setColor(Color.parseColor(color));
    }

    public void setDrawable(Drawable drawable) {
        // Drawables that are not BitmapDrawable throw ClassCastException here.
        progressBitmap = ((BitmapDrawable) drawable).getBitmap();
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    /**
     * 设置当前进度
     *
     * @param progress
     */
    public void setProgress(int progress) {
        // Both bounds are inclusive, and values outside them are silently ignored.
        if (progress > max || progress < min) {
            return;
        }
        end();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // While the lists are empty, drawProgress skips both waves until refreshView rebuilds them
        // at the new level.
        mPointsList.clear();
        mPointsList2.clear();
        this.progress = progress;
    }

    /**
     * 控制两条水波的移动速度
     * 此时两条水波都是往相对的方向移动的
     * 如果需要差异移动，需要做出修改
     */
    public void setSpeed(int centerWaveSpeed) {
        // Both speeds get the same value. The task subtracts speed1 and adds speed2, so the waves
        // move in opposite directions.
        speed1 = dipToPx(context, centerWaveSpeed);
        speed2 = dipToPx(context, centerWaveSpeed);
    }

    public void setmWaveHeight(float mWaveHeight) {
        // The task reapplies the amplitude to every point on each tick, so a new value takes
        // effect without calling refreshView.
        this.mWaveHeight = mWaveHeight;
    }

    public void setmWaveWidth(float mWaveWidth) {
        this.mWaveWidth = mWaveWidth;
    }


    /**
     * Points are mutable so the timer task can shift them in place instead of creating new ones
     * each tick.
     */
    class Point {
        private float x;
        private float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public void setX(float x) {
            this.x = x;
        }

        public void setY(float y) {
            this.y = y;
        }
    }

    class MyTimerTask extends TimerTask {

        public MyTimerTask() {
            super();
        }

        @Override
        public void run() {
            // The first wave moves left and the second moves right.
            mMoveLen1 -= speed1;
            leftSide1 -= speed1;
            mMoveLen2 += speed2;
            leftSide2 += speed2;
            // Iterating only up to the shorter list keeps both get calls in range.
            int size = Math.min(mPointsList.size(), mPointsList2.size());
            for (int i = 0; i < size; i++) {
                mPointsList.get(i).setX(mPointsList.get(i).getX() - speed1);
                mPointsList2.get(i).setX(mPointsList2.get(i).getX() + speed2);
                switch (i % 4) {
                    case 2:
                        mPointsList.get(i).setY(levelLine);
                        mPointsList2.get(i).setY(levelLine);
                        break;
                    case 0:
                        mPointsList.get(i).setY(levelLine);
                        mPointsList2.get(i).setY(levelLine);
                        break;
                    case 1:
                        mPointsList.get(i).setY(levelLine + mWaveHeight);
                        mPointsList2.get(i).setY(levelLine + mWaveHeight);
                        break;
                    case 3:
                        mPointsList.get(i).setY(levelLine - mWaveHeight);
                        mPointsList2.get(i).setY(levelLine - mWaveHeight);
                        break;
                }
            }

            // E.g. with wave width 250 and speed 6, the shift reaches −252 after 42 ticks and the
            // points snap back.
            if (mMoveLen1 < -mWaveWidth) {
                mMoveLen1 = 0;
                resetPoints1();
            }
            if (mMoveLen2 >= mWaveWidth) {
                mMoveLen2 = 0;
                resetPoints2();
            }

            // Only the path rebuild is locked; the point updates above run outside the lock.
            synchronized (wavePath) {
            if (mPointsList != null && mPointsList.size() > 0) {
                wavePath.reset();
                wavePath.moveTo(mPointsList.get(0).getX() - mWaveWidth,
                        mPointsList.get(0).getY());
                int i = 0;
                while (i < mPointsList.size() - 2) {
                    wavePath.quadTo(
                            mPointsList.get(i + 1).getX(),
                            mPointsList.get(i + 1).getY(),
                            mPointsList.get(i + 2).getX(),
                            mPointsList.get(i + 2).getY());
                    i = i + 2;
                }
                wavePath.lineTo(mPointsList.get(i).getX(), mHeight);
                wavePath.lineTo(-leftSide1, mHeight);
                wavePath.close();
            }

            if (mPointsList2 != null && mPointsList2.size() > 0) {
                wavePath2.reset();
                wavePath2.moveTo(mPointsList2.get(0).getX(),
                        mPointsList2.get(0).getY());
                int i = 0;
                while (i < mPointsList2.size() - 2) {
                    wavePath2.quadTo(
                            mPointsList2.get(i + 1).getX(),
                            mPointsList2.get(i + 1).getY(),
                            mPointsList2.get(i + 2).getX(),
                            mPointsList2.get(i + 2).getY());
                    i = i + 2;
                }
                wavePath2.lineTo(mPointsList2.get(i).getX(), mHeight);
                wavePath2.lineTo(leftSide2, mHeight);
                wavePath2.close();
            }
            }

            // postInvalidate is used because this runs on the Timer thread, not the UI thread.
            postInvalidate();
        }
    }
}
