/*
 * Draws a horizontal ruler of integer ticks from min to max, spaced length pixels apart, and lets
 * the user drag or fling it so that the tick under the view's horizontal centre becomes the
 * selected value. The ruler's position is the view's own scrollX: value i sits at content x =
 * mWidth/2 + (i - min) * length, so scrollX = (i - min) * length puts i under the centre. While
 * dragging, onTouchEvent moves scrollX directly; on release it starts the Scroller toward a
 * snapped tick, and computeScroll replays that animation frame by frame. onScrollChanged and the
 * touch handler report values to the listener, and onDraw renders labels, ticks and the pointer
 * from the same scroll state.
 */
package com.garrevan.view.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

@SuppressLint("Recycle")
public class NumberScroller extends View{
    private static final int VELOCITY_X_SPEED_1 = 800;
    private static final int VELOCITY_X_SPEED_2 = 1600;
    private static final int VELOCITY_X_SPEED_3 = 3200;
    private boolean touchable = true;
    private Scroller scroller;
    private Paint paint;
    private Paint focusPaint;
    private float mWidth;
    private float mHeight;
    /**
     * Last x of the touch point, so each ACTION_MOVE scrolls by the finger's change since the
     * previous event.
     */
    private PointF last=new PointF();
    private boolean isPointerVisible = true;
    /**
     * Obtained on the first touch event and fed every event after that; its velocity is read on
     * release to decide how many extra ticks a fling adds.
     */
    private VelocityTracker velocityTracker;
    private OnViewChangedListener listener;

    private int max = 100;
    private int min = 0;
    /**
     * Selected value: dragging sets it to the nearest tick, and the release handler sets it to the
     * snap target before the animation starts.
     */
    private int progress = 0;

    /**
     * With the defaults, flings of 800-1599, 1600-3199 and 3200 or more pixels per second add 3, 6
     * or 10 ticks.
     */
    private int velocityStep1=3,velocityStep2=6,velocityStep3=10;//快速滑动步长

    /**
     * Also the unit that converts scrollX to a value, so it must not be zero: scrollX is divided
     * by it and taken modulo it.
     */
    private int length = 100; //刻度间隔
    private int textSize = 35; //刻度字体大小
    private int textFocusSize  = 45;//焦点刻度字体
    private String color = "#647580";//刻度字体颜色
    private String focusColor = "#ffffff";//焦点刻度字体颜色
    private String lineColor = "#647580";//刻度线颜色
    private int lineWidth = 3; //刻度线宽度
    private int lineHeight = 25; //刻度线长度


    /**
     * Baseline y of the labels; measuring resets it to a third of the height.
     */
    private float paddingTop = 0;
    /**
     * Space kept below the tick marks, whose feet sit at mHeight - paddingBottom.
     */
    private float paddingBottom = 0;

    private Bitmap pointerImg; //指针图片
    private float pointerWidth; //指针宽度
    /**
     * Reused every frame to place the pointer bitmap, so drawing allocates no rectangle.
     */
    private RectF pointerRecf;

    /**
     * When true, the label nearest the centre grows smoothly toward textFocusSize.
     */
    private boolean isEnlarge = true;

    public NumberScroller(Context context) {
        this(context, null);
    }

    public NumberScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * The other constructors end here, so the paints and the Scroller exist before any measure,
     * draw or touch.
     */
    public NumberScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initObj(context);
    }

    /**
     * One vertical tick per value, rising lineHeight from the bottom edge less paddingBottom; x
     * uses the same formula as the labels, so ticks and numbers line up.
     */
    private void drawLine(Canvas canvas){
        paint.setColor(Color.parseColor(lineColor));
        paint.setStrokeWidth(lineWidth);

        for(int i=min;i<=max;i++) {
            canvas.drawLine(mWidth / 2 + (i - min) * length, mHeight - paddingBottom,
                    mWidth / 2 + (i - min) * length, mHeight - paddingBottom - lineHeight, paint);
        }
    }

    private void drawText(Canvas canvas) {
        paint.setColor(Color.parseColor(color));
        paint.setTextSize(textSize);

        focusPaint.setColor(Color.parseColor(focusColor));

        for(int i=min;i<=max;i++) {
            float num  = mWidth / 2 + (i - min) * length;
            // A label is in focus while its x is within half an interval of the visible centre,
            // measured in content coordinates as num - scrollX.
            if(Math.abs(num - getScrollX() - mWidth /2) < length / 2){
                float start = textSize;
                // ratio falls from 1 at the centre to 0 at the edge of the focus zone. With length
                // 100, textSize 35 and textFocusSize 45, a label 25 px from centre gives (50 - 25)
                // * 2 / 100 = 0.5 and size 40.
                float ratio = (float)(length / 2 - Math.abs(num - getScrollX() - mWidth /2)) * 2 / length;
                int textSizeAll =(int) (start + ratio * (textFocusSize - textSize));
                if(isEnlarge){
                    focusPaint.setTextSize(textSizeAll);
                }
                else {
                    focusPaint.setTextSize(textSize);
                }
                // paddingTop is the text baseline; the CENTER alignment set in initObj centres
                // each number on its tick's x.
                canvas.drawText("" + i, num, paddingTop, focusPaint);
            }
            else {
                focusPaint.setTextSize(textFocusSize);
                paint.setTextSize(textSize);
                canvas.drawText("" + i, num, paddingTop, paint);
            }
        }
    }
    /**
     * focusPaint is separate, so resizing the focus label leaves the size that paint uses for the
     * other labels unchanged.
     */
    private void initObj(Context context){
        paint=new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);

        focusPaint=new Paint();
        focusPaint.setAntiAlias(true);
        focusPaint.setTextAlign(Paint.Align.CENTER);
        focusPaint.setColor(Color.WHITE);

        scroller = new Scroller(context);
        pointerRecf = new RectF();
    }

    /**
     * Sets the size and label baseline by hand; onMeasure overwrites all three values whenever the
     * view is measured.
     */
    public void init(float width,float height){
        mWidth = width;
        mHeight = height;
        paddingTop = height / 3; //上下间隔三分之一
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The measured size replaces any values given to init.
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

        paddingTop = mHeight / 3; //上下间隔三分之一
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw order sets stacking: labels, then ticks, then the pointer on top.
        drawText(canvas);
        drawLine(canvas);
        drawTargetImg(canvas);
    }

    private void drawTargetImg(Canvas canvas){
        if(pointerImg != null && isPointerVisible){
            // Offset by scrollX so the pointer stays at the visible centre while the content
            // scrolls; it spans the full height and is pointerWidth wide.
            pointerRecf.set(getScrollX() + mWidth / 2 - pointerWidth / 2, 0, getScrollX() + mWidth/2 + pointerWidth / 2 , mHeight);
            canvas.drawBitmap(pointerImg, null,pointerRecf,paint);
        }
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, each frame moves the view to the animated position and requests
        // another frame, until computeScrollOffset returns false.
        if(scroller.computeScrollOffset()){
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // 按滚动位置取最近的刻度
        float remainder = getScrollX() % length;
        // Ties go up. With length 100, min 0 and scrollX 250: 250 / 100 = 2, and the remainder 50
        // reaches the half, so 3 is reported. This runs on every scroll change, including each
        // animation frame and setProgress.
        int current = getScrollX() / length + min;
        if(remainder >= length / 2){
            current = current + 1;
        }
        if(listener != null){
            listener.onProgressTrackingTouch(current);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // When disabled, events are still consumed, so views underneath do not get them, but
        // nothing scrolls.
        if(!touchable){
            return true;
        }
        if(velocityTracker == null){
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        int x=(int)event.getX(); //当前触摸点的x坐标


        switch(event.getAction()){ //通过一个switch来对事件进行区分
            case MotionEvent.ACTION_DOWN:
                last.x = event.getX();
                // Touching during a snap or fling stops it in place, so the drag continues from
                // the current position.
                if(!scroller.isFinished()){
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_CANCEL:

                // ACTION_UP falls through, so a cancel settles the same way; the release work is
                // posted to run after this event returns.
                new Handler().post(new Runnable(){
                    public void run(){

                        int dis = 0;
                        // dis starts as the shortest move to the nearest tick: forward by length -
                        // remainder when past halfway, otherwise back by remainder.
                        float remainder = getScrollX() % length;


                        if(remainder >= length / 2){
                            dis = (int)(length - remainder);
                        }
                        else{
                            dis = (int)(-remainder);
                        }

                        // Example with length 100, min 0 and scrollX 430: the remainder 30 gives
                        // dis -30 and progress (430 - 30) / 100 = 4.
                        progress = min + (getScrollX() + dis ) / length;

                        // 1000 gives pixels per second. A negative velocity means the finger moved
                        // left, which advances to higher values, so progress and dis grow; a
                        // positive one moves them back.
                        velocityTracker.computeCurrentVelocity(1000);
                        int velocityX = (int) velocityTracker.getXVelocity(); // 水平方向上的速度
                        if (velocityX < 0) {
                            //向左滑动
                            if(Math.abs(velocityX) >= 800){
                                if (Math.abs(velocityX) >= 800 && Math.abs(velocityX) < 1600) {
                                    //慢速滑动
                                    progress += velocityStep1;
                                    dis += velocityStep1 * length;
                                }
                                else if (Math.abs(velocityX) >= 1600 && Math.abs(velocityX) < 3200) {
                                    //中速滑动
                                    progress += velocityStep2;
                                    // Continuing the example, a velocity of -2000 is in the middle
                                    // band, so progress becomes 4 + 6 = 10 and dis becomes -30 +
                                    // 600 = 570.
                                    dis += velocityStep2 * length;
                                }
                                else if (Math.abs(velocityX) >= 3200) {
                                    //快速滑动
                                    progress += velocityStep3;
                                    dis += velocityStep3 * length;
                                }
                            }

                        } else if (velocityX > 0) {
                            //向右滑动
                            if(Math.abs(velocityX) >= 800){
                                if (Math.abs(velocityX) >= 800 && Math.abs(velocityX) < 1600) {
                                    //慢速滑动
                                    progress -= velocityStep1;
                                    dis -= velocityStep1 * length;
                                }
                                else if (Math.abs(velocityX) >= 1600 && Math.abs(velocityX) < 3200) {
                                    //中速滑动
                                    progress -= velocityStep2;
                                    dis -= velocityStep2 * length;
                                }
                                else if (Math.abs(velocityX) >= 3200) {
                                    //快速滑动
                                    progress -= velocityStep3;
                                    dis -= velocityStep3 * length;
                                }
                            }

                        }

                        // A target past either end snaps to that end instead: max sits at scrollX
                        // (max - min) * length and min at scrollX 0.
                        if(progress > max){

                            int disMax = (max - min) * length - getScrollX(); //最大滑动距离
                            progress = max;
                            // Duration is 3 ms per pixel moved, so the 570 px move above takes
                            // 1710 ms.
                            scroller.startScroll(getScrollX(),0 ,disMax,0,Math.abs(disMax) * 3);
                        }
                        else if(progress < min){
                            int disMin = 0 - getScrollX(); //最小滑动距离
                            progress = min;
                            scroller.startScroll(getScrollX(),0 ,disMin,0,Math.abs(disMin) * 3);
                        }
                        else {
                            scroller.startScroll(getScrollX(),0 , dis,0,Math.abs(dis) * 3);//使View移动
                        }

                        // Reports the target value at once, before the animation reaches it;
                        // onScrollChanged keeps reporting intermediate values while it runs.
                        listener.onStopTrackingTouch(progress);
                        invalidate();
                    }
                });
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves left, which scrolls toward higher values.
                int distance = (int) (last.x-x);
                last.x = x;
                float remainder = getScrollX() % length;


                //划到首尾不可再滑动
                int dis = getScrollX() / length + min;

                if(remainder >= length / 2){
                    progress = dis + 1;
                }
                else{
                    progress = dis ;
                }
                // Dragging toward higher values stops once the rounded value reaches max.
                if(progress >= max && distance > 0){
                    progress = max;
                    scrollBy(0,0);
                }
                else {
                    // Leftward scrolling is limited so that scrollX never drops below 0. For
                    // example, at scrollX 20 a 50 px rightward drag gives max(-20, -50) = -20 and
                    // lands exactly on min.
                    distance = Math.max(0 - getScrollX(),distance);
                    scrollBy(distance,0);
                }

                listener.onProgressTrackingTouch(progress);
                invalidate();
                // Returns early, skipping the final invalidate, since a redraw was already
                // requested above.
                return true;
        }
        invalidate(); //不断重绘一份
        return true;
    }

    /**
     * 刷新view
     */
    public void refreshView(){
        invalidate();
    }

    public boolean isTouchable() {
        return touchable;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public int getLength() {
        return length;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTextFocusSize() {
        return textFocusSize;
    }

    public String getColor() {
        return color;
    }

    public String getFocusColor() {
        return focusColor;
    }

    public String getLineColor() {
        return lineColor;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    public int getProgress() {
        return progress;
    }


    public int getVelocityStep1() {
        return velocityStep1;
    }

    public int getVelocityStep2() {
        return velocityStep2;
    }

    public int getVelocityStep3() {
        return velocityStep3;
    }

    /**
     * 设置速度
     * @param velocityStep1 慢速滑动步长
     */
    public void setVelocityStep1(int velocityStep1) {
        this.velocityStep1 = velocityStep1;
    }

    public void setVelocityStep2(int velocityStep2) {
        this.velocityStep2 = velocityStep2;
    }

    public void setVelocityStep3(int velocityStep3) {
        this.velocityStep3 = velocityStep3;
    }
    /**
     * 设置是否可以滑动
     * @param touchable true 可滑动 false 不可滑动
     */
    public void setTouchable(boolean touchable) {
        // Disabling touch also hides the pointer, and enabling it shows the pointer;
        // setPointerVisible can change this afterward.
        this.touchable = touchable;
        isPointerVisible = touchable;
    }

    /**
     * 设置从哪一个数字开始
     * @param min ，初始值
     */
    public void setMin(int min) {
        // Like the other setters, this only stores the value; nothing redraws until refreshView, a
        // touch or another invalidate. scrollX is not changed, so the same position now maps to a
        // different value.
        this.min = min;
    }

    /**
     * 设置结束的刻度数字
     * @param max ，结束值
     */
    public void setMax(int max) {
        this.max = max;
    }

    /**
     * 设置每个刻度的间隔
     * @param length 间隔距离
     */
    public void setLength(int length) {
        // scrollX is kept as it is, so after this change the centre shows a different value.
        this.length = length;
    }

    /**
     * 设置字体大小
     * @param textSize 字体大小
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * 设置当前焦点的字体大小
     * @param textFocusSize 焦点字体大小
     */
    public void setTextFocusSize(int textFocusSize) {
        this.textFocusSize = textFocusSize;
    }

    /**
     * 设置字体颜色
     * @param color 字体颜色
     */
    public void setColor(String color) {
        // Parsed with Color.parseColor on every draw, so a string that method rejects throws
        // during onDraw, not here.
        this.color = color;
    }

    /**
     * 设置当前焦点的字体颜色
     * @param focusColor 当前焦点的字体颜色
     */
    public void setFocusColor(String focusColor) {
        this.focusColor = focusColor;
    }

    /**
     * 设置间隔底线的颜色
     * @param lineColor 间隔底线的颜色
     */
    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * 设置间隔底线的宽度
     * @param lineWidth 间隔底线的宽度
     */
    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * 设置间隔底线的高度
     * @param lineHeight 间隔底线的高度
     */
    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    /**
     * 设置底部padding
     * @param bottom padding值
     */
    public void setPaddingBottom(float bottom){
        paddingBottom = bottom;
    }

    /**
     * 设置是否焦点的字体放大
     * @param isEnlarge true 放大 false 不放大
     */
    public void setEnlarge(boolean isEnlarge) {
        this.isEnlarge = isEnlarge;
    }

    /**
     * 设置滑动的指针图片，传入null时不做改变
     * @param drawable 指针图片
     */
    public void setPointerImg(Drawable drawable){
        if(drawable != null){
            // Only a BitmapDrawable works here; any other Drawable fails this cast. The bitmap is
            // scaled into the pointer rectangle when drawn.
            pointerImg = ((BitmapDrawable)drawable ).getBitmap();
        }
    }

    /**
     * 设置指针的宽度
     * @param width 宽度
     */
    public void setPointerWidth(float width){
        pointerWidth = width;
    }

    /**
     * 设置指针是否可见
     * @param visible true 可见 false 不可见
     */
    public void setPointerVisible(boolean visible){
        isPointerVisible = visible;
    }
    /**
     * 设置当前刻度，仅在min和max之间有效
     * @param progress 当前刻度
     */
    public void setProgress(int progress) {

        // Values outside min..max, and the current value, are ignored.
        if(progress < min || progress > max || this.progress == progress){
            return;
        }

        // Stops any running snap so that it cannot pull the view away from the jump below.
        scroller.abortAnimation();
        this.progress = progress;
        // Jumps without animation to the position that puts progress under the centre; the
        // resulting onScrollChanged reports it through onProgressTrackingTouch, never
        // onStopTrackingTouch.
        scrollTo(length * (progress - min),0);

        invalidate();
    }

    /**
     * 设置滑动监听器
     * @param listener onProgressTrackingTouch 滑动 onStopTrackingTouch 停止滑动
     */
    public void setOnViewChangedListener(OnViewChangedListener listener){
        this.listener = listener;
    }

    /**
     * onProgressTrackingTouch fires on every drag step and scroll change with the nearest value;
     * onStopTrackingTouch fires once per release with the settled target.
     */
    public interface OnViewChangedListener{
        void onProgressTrackingTouch(int progress);

        void onStopTrackingTouch(int progress);
    }
}
