/*
 * TextView that can change typeface at runtime from a path string or from a string resource
 * holding one; both routes, and every setText call, go through the one TypefaceLoader built in the
 * constructor.
 */
package com.garrevan.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.garrevan.view.util.font.FontMarker;
import com.garrevan.view.util.font.TypefaceLoader;

/**
 * 统一的textView 继承自TextView
 * 支持setFont
 */
public class MyTextView extends TextView implements FontMarker {

    private TypefaceLoader typefaceLoader;

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        typefaceLoader = TypefaceLoader.create(this, context, attrs);
    }

    public void setFont(String path) {
        typefaceLoader.applyFont(path);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's constructor can call setText before typefaceLoader is assigned, so the loader
        // goes to a static helper that may receive null here.
        Pair<CharSequence, BufferType> pair = TypefaceLoader.transformText(typefaceLoader, text, type);
        super.setText(pair.first, pair.second);
    }

    public void setFont(@StringRes int textId) {
        typefaceLoader.applyFont(getResources().getString(textId));
    }
}
