/*
 * Draws a vertical A to Z plus "#" index and reports which letter the finger is over while it
 * slides. The touch y position is mapped to an equal-height slot. That slot's letter goes to the
 * listener and to an optional hint text view, and the slot is stored in lastIndex so onDraw can
 * highlight it. Lifting the finger clears the highlight and hides the hint.
 */
package com.garrevan.garrevan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class SortListViewSideBar extends View {

    public static String[] LETTERS = {"A", "B", "C", "D", "E", "F",
            "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    /**
     * -1 means no letter is selected. It also makes the first touch on any slot count as a change.
     */
    private int lastIndex = -1;
    private OnLetterChangedListener letterListener;
    private Paint paint = new Paint();

    private TextView hintView;

    public SortListViewSideBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y = event.getY();
        final int oldIndex = lastIndex;
        final OnLetterChangedListener listener = letterListener;
        // Maps the touch height to a slot. For example, with a height of 540 and 27 letters, y =
        // 110 gives 110/540*27 = 5.5, which truncates to 5, the letter "F". A touch below the bar
        // gives 27 or more, which the range check ignores.
        final int index = (int) (y / getHeight() * LETTERS.length);

        if (action == MotionEvent.ACTION_UP) {
            setBackgroundDrawable(new ColorDrawable(0x00000000));
            lastIndex = -1;
            invalidate();
            if (hintView != null) {
                hintView.setVisibility(View.INVISIBLE);
            }
        } else {
            setBackgroundDrawable(new ColorDrawable(0x00000000));
            // The listener and the hint fire only when the finger enters a new slot, not on every
            // move event.
            if (oldIndex != index) {
                if (index >= 0 && index < LETTERS.length) {
                    if (listener != null) {
                        listener.onLetterChanged(LETTERS[index]);
                    }

                    if (hintView != null) {
                        hintView.setText(LETTERS[index]);
                        hintView.setVisibility(View.VISIBLE);
                    }
                    lastIndex = index;
                    invalidate();
                }
            }
        }
        // Every event is consumed, so the bar keeps receiving the moves and the up event.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();
        // The slot height uses integer division: 540/27 = 20, so letter i has its baseline at
        // 20*(i+1), with "A" at 20 and "#" at 540.
        int singleHeight = height / LETTERS.length;

        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(Color.rgb(33, 65, 98));
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setAntiAlias(true);
            paint.setTextSize(20);
            if (i == lastIndex) {
                paint.setColor(Color.parseColor("#3399ff"));
                paint.setFakeBoldText(true);
            }
            float xPos = width / 2 - paint.measureText(LETTERS[i]) / 2;
            float yPos = singleHeight * i + singleHeight;
            canvas.drawText(LETTERS[i], xPos, yPos, paint);
            // The reset clears the highlight colour and fake bold so they apply only to the
            // selected letter. This is why every paint setting is applied again on each pass.
            paint.reset();
        }
    }

    public void setOnTouchingLetterChangedListener(OnLetterChangedListener listener) {
        this.letterListener = listener;
    }

    public interface OnLetterChangedListener {
        public void onLetterChanged(String letter);
    }

    public SortListViewSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SortListViewSideBar(Context context) {
        super(context);
    }

    public void setTextView(TextView hintView) {
        this.hintView = hintView;
    }
}
