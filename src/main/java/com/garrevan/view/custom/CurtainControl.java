/*
 * Curtain control with a fixed middle child and left and right panels that slide horizontally as
 * mirror images. They are moved either by dragging through ViewDragHelper or by setPercent.
 * Children are taken by index after inflation (0 middle, 1 left, 2 right). All position math uses
 * width, which stays 0 until setWidth is called. While dragging, the callback clamps the dragged
 * panel, reports a percentage to the listener and lays out the other panel mirrored. onDraw lays
 * out both panels from process.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.customview.widget.ViewDragHelper;

import com.garrevan.base.util.CommonUtils;

/**
 * 窗帘控制控件实现
 *
 */
public class CurtainControl extends RelativeLayout{

    private static String TAG = CurtainControl.class.getSimpleName();

    private ViewDragHelper mDragger;

    private View mDragMiddle;

    private View mDragViewLeft;

    private View mDragViewRight;

    private int width;          //控制条宽度
    private int viewWidth;      //子view宽度
    /**
     * Set in onDraw as width/2 - viewWidth - viewMiddle. For example, width=1080, viewWidth=441,
     * viewMiddle=15 gives bound=84.
     */
    private float bound;        //两子view一侧需要限制的绝对值
    private int viewMiddle;     //两子view之间的间距

    private int leftIndex;      //左侧窗帘横向位置
    private int rightIndex;     //右侧窗帘横向位置
    private float process;      //拖动进度

    private Context context;
    private OnXScrollListener onXScrollListener;    //进度改变监听器

    public CurtainControl(Context context) {
        super(context);
        this.context = context;
        setWillNotDraw(false);
        init();
    }

    public CurtainControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setWillNotDraw(false);
        init();
    }

    private void init() {
        // Both sizes are given in dp and turned into pixels here, so they scale with screen
        // density.
        viewWidth = CommonUtils.dpToPx(context, 147);
        viewMiddle = CommonUtils.dpToPx(context, 5);
        // The callback calls onXScrollListener without a null check, so a listener must be set
        // before any drag.
        mDragger = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Any child except the middle one can be grabbed.
                return child != mDragMiddle;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {

                if(child == mDragViewLeft) {
                    // Since 5dp equals viewMiddle, max equals bound, so the left panel stays
                    // within [bound-viewWidth, bound], for example [-357, 84]. The percentage uses
                    // the requested left before clamping: left=-357 gives 0, and left=84 gives
                    // 441*100/441 = 100.
                    int max = width / 2 - CommonUtils.dpToPx(context, 5) - viewWidth;
                    int leftEdge = (int) Math.min(Math.max(left, bound - viewWidth), max);
                    onXScrollListener.onXScrolling(Math.abs(bound - viewWidth - left) * 100 / viewWidth);
                    return leftEdge;
                }else if(child == mDragViewRight){
                    // The right panel stays within [width/2+5dp, width-bound], for example [555,
                    // 996]. left=996 reports 0 and left=555 reports 100, the same scale as the
                    // left panel.
                    int max = (int) (width - bound);
                    int leftEdge = Math.min(Math.max(left, width / 2 + CommonUtils.dpToPx(context, 5)), max);
                    onXScrollListener.onXScrolling(Math.abs(width - bound - left) * 100 / viewWidth);
                    return leftEdge;
                }
                return left;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                // Returning 0 pins the dragged panel's top at 0.
                return 0;
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                super.onViewPositionChanged(changedView, left, top, dx, dy);
                if(changedView == mDragViewLeft){
                    // The other panel's left becomes width-viewWidth-left. For example, left=84
                    // gives 1080-441-84 = 555, the right panel's inner limit.
                    mDragViewRight.layout(width - viewWidth - left, mDragViewRight.getTop() + dy,
                            width - left, mDragViewRight.getBottom() + dy);
                }else if(changedView == mDragViewRight){
                    mDragViewLeft.layout(width - viewWidth - left, mDragViewLeft.getTop() + dy,
                            width - left, mDragViewLeft.getBottom() + dy);
                }
            }
        });
    }

    public CurtainControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setWillNotDraw(false);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the drag helper; returning true keeps the rest of the gesture coming
        // here.
        mDragger.processTouchEvent(event);
        return true;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups depend on child order in the layout; if the order changes, the wrong views
        // are moved.
        mDragMiddle = getChildAt(0);
        mDragViewLeft = getChildAt(1);
        mDragViewRight = getChildAt(2);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The helper decides when a gesture is taken from the children and handled as a drag.
        return mDragger.shouldInterceptTouchEvent(ev);
    }

    /**
     * 重绘
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both panels are laid out from process on every draw. For example, process=50 gives
        // leftIndex = (int)(84-441+220.5) = -136 and rightIndex = (int)(1080-84-220.5) = 775, and
        // 1080-441-(-136) = 775 confirms the mirror.
        bound = width / 2 - viewWidth - viewMiddle;
        leftIndex = (int) (bound - viewWidth + process / 100 * viewWidth);
        mDragViewLeft.layout(leftIndex, mDragViewLeft.getTop(), leftIndex + viewWidth, mDragViewLeft.getBottom());
        rightIndex = (int) (width - bound - process / 100 * viewWidth);
        mDragViewRight.layout(rightIndex, mDragViewRight.getTop(), rightIndex + viewWidth, mDragViewRight.getBottom());
    }

    public void refreshView(){
        invalidate();
    }

    /**
     * 设置控件进度
     *
     * @param process  0~100   0：全闭  100：全开
     */
    public void setPercent(float process){
        // process is not clamped; values outside 0..100 move panels beyond the drag limits.
        this.process = process;
        invalidate();
    }

    public void setOnXScrollListener(OnXScrollListener onXScrollListener){
        this.onXScrollListener = onXScrollListener;
    }

    /**
     * 改变子控件横坐标位置
     */
    public void setLayoutX(View view, int l){
        // Copies the current margins so the top and bottom ones survive; the left margin becomes l
        // and the right margin l+viewWidth.
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
        margin.setMargins(l, margin.topMargin, l + viewWidth, margin.bottomMargin);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
        view.setLayoutParams(layoutParams);
    }

    public void setWidth(int width){
        // Only this call sets width; it is not taken from the measured size.
        this.width = width;
    }

    public interface OnXScrollListener{

        /**
         * 进度改变时触发
         *
         * @param x  0~100   0：全闭   100：全开
         */
        public void onXScrolling(float x);
    }
}
