/*
 * Reads custom text-styling attributes for a TextView and applies them: a font loaded from the
 * assets "fonts" folder, upper or lower casing, HTML parsing and extra letter spacing. The
 * constructor calls readAttributes, which loads the typeface through a shared name-keyed LRU
 * cache, sets it on the view, then passes the view's current text through formatText and sets the
 * result back. The static globalTypeface is shared by all instances and is filled by the first
 * default-eligible font. The view is held only weakly, so every view-dependent step first checks
 * that it still exists.
 */
package com.garrevan.view.util.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.util.LruCache;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import com.garrevan.view.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The letter spacing can be set to the special value {@value #UNSET_SPACING}
 * to keep the default letter spacing for a TextView.
 */
public class TypefaceLoader {

    /**
     * Sentinel for "no spacing attribute". It is compared with exact float equality, so only this
     * exact value skips spacing.
     */
    public static final float UNSET_SPACING = -9999;

    private static Typeface globalTypeface;
    // 字体缓存
    private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(12);

    private final WeakReference<TextView> viewRef;

    private float letterSpace = UNSET_SPACING;
    private TRANSFORM transform = null;
    private boolean useHtml = false;

    /**
     * Reading attributes here may already change the view's typeface, paint flags, layer type and
     * text before the constructor returns.
     */
    public TypefaceLoader(TextView view, Context context, AttributeSet attrs) {
        viewRef = new WeakReference<TextView>(view);

        readAttributes(context, attrs);
    }

    /**
     * Create a new instance for {@code TextView}.
     */
    public static TypefaceLoader create(TextView view, Context context, AttributeSet attrs) {
        return new TypefaceLoader(view, context, attrs);
    }

    /**
     * 从assets中加载字体,并使用
     * @param context 上下文对象
     * @param fontName 字体名称,基于fonts路径
     */
    public static Typeface loadTypeface(Context context, String fontName) {
        try {
            Typeface typeface = typefaceCache.get(fontName);
            if (typeface == null) {
                // For example, "SerreriaInverse.ttf" opens "fonts/SerreriaInverse.ttf". If loading
                // throws, nothing is cached and null is returned, so a later call tries the asset
                // again.
                typeface = Typeface.createFromAsset(context.getAssets(), String.format("fonts/%s", fontName));
                typefaceCache.put(fontName, typeface);
            }
            return typeface;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 获取全局字体
     */
    public static Typeface getGlobalTypeface() {
        return globalTypeface;
    }

    /**
     * Transforms the text of a {@code TextView} (apply formating).
     */
    public static Pair<CharSequence, TextView.BufferType> transformText(TypefaceLoader helper, CharSequence text, TextView.BufferType type) {
        // With no helper, the text and buffer type pass through unchanged. With a helper whose
        // view is gone, formatText returns null instead.
        if (helper == null) {
            return new Pair<CharSequence, TextView.BufferType>(text, type);
        } else {
            return helper.formatText(text, type);
        }
    }

    /**
     * Create an instance that is not bound to a view.
     */
    public TypefaceLoader(Context context, AttributeSet attrs) {
        // With a null view, fonts are not applied and formatText returns null.
        this(null, context, attrs);
    }

    /**
     * @param fontName 字体名称，这个名称应该是基本fonts目录的一个位置(比如, fonts/SerreriaInverse.ttf, 则应该使用SerreriaInverse.ttf).
     *                 这个方法使用了loadTypeface方法，就和app中的其他地方共享字体
     * @see #loadTypeface(android.content.Context, String)
     */
    public void applyFont(String fontName) {
        applyTypeface(fontName, false);
    }

    /**
     * 为view, 获取布局属性，并且初始化view
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // The default style attribute lets the theme supply these values when the layout does not.
        // The TypedArray must be recycled, which the finally block guarantees.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Typefaceable, R.attr.font_theme_fontStyle, 0);
        try {
            useHtml = typedArray.getBoolean(R.styleable.Typefaceable_html, false);
            letterSpace = typedArray.getFloat(R.styleable.Typefaceable_letterSpace, UNSET_SPACING);
            int textTransform = typedArray.getInt(R.styleable.Typefaceable_textTransform, TRANSFORM.NONE.value);
            transform = TRANSFORM.findByValue(textTransform);

            String fontName = typedArray.getString(R.styleable.Typefaceable_typefaceable_font);

            if (globalTypeface == null) {
                // While no global typeface exists, this font may become the global one only when
                // attrs is null or no attribute is literally named "font". Once a global exists,
                // fonts never replace it.
                applyTypeface(fontName, (attrs == null ? true : !hasFontAttribute(attrs)));
            } else {
                applyTypeface(fontName, false);
            }
        } finally {
            typedArray.recycle();
        }

        // Reformats the text already on the view, so the attributes take effect on the initial
        // text too.
        TextView view = viewRef.get();
        if (view != null) {
            Pair<CharSequence, TextView.BufferType> pair = formatText(view.getText(), TextView.BufferType.NORMAL);
            view.setText(pair.first, pair.second);
        }
    }

    /**
     * @param attrs 标签属性
     * @return 如果使用了font属性，返回true，否则返回false
     */
    private boolean hasFontAttribute(AttributeSet attrs) {
        for (int attributeIndex = attrs.getAttributeCount() - 1; attributeIndex >= 0; --attributeIndex) {
            if ("font".equals(attrs.getAttributeName(attributeIndex))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the typeface (by name) and applies it to the view, if view exists.
     *
     * @param fontName     字体(基本assets/fonts目录下的位置)
     * @param useAsDefault 是否可以作为默认字体
     */
    private void applyTypeface(String fontName, boolean useAsDefault) {
        TextView view = viewRef.get();
        // A null or empty name, or a collected view, leaves the view untouched. A failed load
        // still calls setTypeface with null.
        if (fontName != null && !TextUtils.isEmpty(fontName) && view != null) {
            Typeface typeface = loadTypeface(view.getContext(), fontName);
            // Only the first default-eligible typeface is stored. No shown code resets it.
            if (useAsDefault && globalTypeface == null) {
                globalTypeface = typeface;
            }
            view.setTypeface(typeface);
            view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    /**
     * Transforms the current text (apply formating).
     */
    @SuppressLint("DefaultLocale")
    public Pair<CharSequence, TextView.BufferType> formatText(CharSequence text, TextView.BufferType type) {
        TextView view = viewRef.get();
        if (view == null) {
            return null;
        }

        // Case transformation
        switch (transform) {
            case UPPERCASE:
                text = text.toString().toUpperCase();
                break;
            case LOWERCASE:
                text = text.toString().toLowerCase();
                break;
            default:
                break;
        }

        //字母空格处理
        if (letterSpace != UNSET_SPACING && text != null) {
            if (text.length() > 1) {
                SpannableStringBuilder stringBuilder =
                        (text instanceof SpannableStringBuilder) ? (SpannableStringBuilder) text : new SpannableStringBuilder(useHtml ? Html.fromHtml(text.toString()) : text);
                for (int i = stringBuilder.length() - 1; i >= 1; --i) {
                    stringBuilder.insert(i, "\u00a0");
                    stringBuilder.setSpan(new ScaleXSpan(letterSpace), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Use SPANNABLE buffering as we are using Spans from here on
                if (Build.VERSION.SDK_INT >= 14) {
                    // Case has already been applied above, so the view's own all-caps setting is
                    // switched off on API 14 and later.
                    view.setAllCaps(false);
                }
                // Each branch that returns spanned text also sets a software layer on the view.
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                return new Pair<>((CharSequence) stringBuilder, TextView.BufferType.SPANNABLE);
            }
        } else {
            if (text != null) {
                if (useHtml) {
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    return new Pair<>((CharSequence) Html.fromHtml(text.toString()), TextView.BufferType.SPANNABLE);
                } else if (transform != null && transform != TRANSFORM.NONE) {
                    view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    return new Pair<>(text, TextView.BufferType.SPANNABLE);
                }
            }
        }
        // Reached for null text, for single-character text when spacing is set, and when neither
        // HTML nor a transform applies. The caller's buffer type is kept.
        return new Pair<>(text, type);
    }

    public enum TRANSFORM {
        /**
         * 无
         */
        NONE(0),

        /**
         * 大写
         */
        UPPERCASE(1),

        /**
         * 小写
         */
        LOWERCASE(2);

        /**
         * Maps each attribute integer to its constant. It is filled once in the static block, and
         * findByValue returns null for any integer not listed.
         */
        @SuppressLint("UseSparseArrays")
		private static Map<Integer, TRANSFORM> map = new HashMap<Integer, TRANSFORM>();

        /**
         * The integer the textTransform attribute uses to select this constant.
         */
        private final int value;

        static {
            for (TRANSFORM transform : TRANSFORM.values()) {
                map.put(transform.value, transform);
            }
        }

        private TRANSFORM(int value) {
            this.value = value;
        }

        static TRANSFORM findByValue(int value) {
            return map.get(value);
        }
    }
}
