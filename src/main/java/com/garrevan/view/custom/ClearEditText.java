/*
 * A text field that shows a clear icon in the right compound-drawable slot only while it has focus
 * and holds text, and empties itself when that icon area is tapped. The focus and text listeners
 * share the focus flag to decide visibility, and the touch handler checks whether the slot is
 * occupied. It also offers a horizontal shake animation and routes fonts and every setText call
 * through TypefaceLoader.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.garrevan.view.R;
import com.garrevan.view.util.font.FontMarker;
import com.garrevan.view.util.font.TypefaceLoader;

/**
 * 1.能添加删除按钮，点击删除所有文字
 * 2.提供晃动动画
 * 3.加入了TextWatcher，对输入文本进行监听，
 *   判断清空按钮是否处于显示状态。有文字则显示否则隐藏。
 */
public class ClearEditText extends EditText implements View.OnFocusChangeListener, TextWatcher, FontMarker {

    /**
     * Clear icon kept with its bounds set, so it can be put back into the right slot whenever it
     * must be shown.
     */
    private Drawable mClearDrawable;
    /**
     * Last focus state seen by onFocusChange; onTextChanged reads it so typing never shows the
     * icon on an unfocused field.
     */
    private boolean hasFoucs;
    private TypefaceLoader typefaceLoader;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        typefaceLoader = TypefaceLoader.create(this, context, attrs);
    }

    private void init() {
        // A right drawable given in the layout is used as the clear icon; only when none is given
        // does the built-in selector fill in.
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null)
            mClearDrawable = getResources().getDrawable(R.drawable.ic_delete_selector);
        // setCompoundDrawables draws with the drawable's own bounds, so they must be set here at
        // intrinsic size.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        setClearIconVisible(false);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    public static Animation shakeAnimation(int counts) {
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 0);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        // CycleInterpolator swings the 0 to 10 pixel shift back and forth counts times within the
        // duration, e.g. 5 cycles of 200 ms each.
        translateAnimation.setDuration(1000);
        return translateAnimation;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        this.hasFoucs = hasFocus;
        if (hasFocus) {
            setClearIconVisible(getText().length() > 0);
        } else {
            setClearIconVisible(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (hasFoucs) {
            setClearIconVisible(s.length() > 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (getCompoundDrawables()[2] != null) {
                // The hit area runs from the start of the right compound padding to the inner edge
                // of the right padding, e.g. width 300, total right padding 60 and padding 10 give
                // 240 < x < 290.
                boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight()) && (event.getX() < ((getWidth() - getPaddingRight())));
                if (touchable) {
                    this.setText("");
                }
            }
        }
        // The event still reaches the base class, so cursor placement and focus keep working after
        // a clear.
        return super.onTouchEvent(event);
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? mClearDrawable : null;
        // The left, top and bottom drawables are passed back unchanged, and only the right slot is
        // swapped.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
    }

    /**
     * 设置晃动动画
     */
    public void setShakeAnimation() {

        this.setAnimation(shakeAnimation(5));
    }

    public void setFont(String path) {
        typefaceLoader.applyFont(path);
    }

    public void setFont(@StringRes int pathRes) {
        typefaceLoader.applyFont(getResources().getString(pathRes));
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // The loader may change both the text and its buffer type before the base class stores
        // them.
        Pair<CharSequence, TextView.BufferType> transformation = TypefaceLoader.transformText(typefaceLoader, text, type);
        super.setText(transformation.first, transformation.second);
    }
}
