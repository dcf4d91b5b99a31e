/*
 * Provides static UI helpers for the view layer: toasts, string and date formatting, background
 * and tint setting across API levels, image-name trimming and dvid lookup. Toasts go through one
 * shared Toast instance, and the overloads without a context use the global AppContext.context.
 * findDvidInfo looks in an XmlContainer first and falls back to the device's Config from
 * ConfigManager.
 */
package com.garrevan.view.helper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.view.container.ConfigManager;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Config;
import com.garrevan.view.domain.DvidInfo;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewUtils {
    private final static String TAG = "e";

    /**
     * The one shared Toast, created on first use with that call's context. Later calls only change
     * its text and duration, so a new message replaces the one showing instead of queuing behind
     * it.
     */
    private static Toast toast = null;

    /**
     * 提示信息
     */
    public static void showToast(Context context, String data, int duration) {
        if (toast == null) {
            toast = Toast.makeText(context, data, duration);
        } else {
            toast.setText(data);
            toast.setDuration(duration);
        }
        toast.show();
    }

    /**
     * 提示信息
     */
    public static void showToastRes(int strId) {
        showToastRes(AppContext.context, strId, Toast.LENGTH_SHORT);
    }

    /**
     * 提示信息
     */
    public static void showToastText(String data) {
        showToast(AppContext.context, data, Toast.LENGTH_SHORT);
    }

    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        // Accepts an optional minus sign, then at least one digit, then any number of dots and
        // digits. For example, "-3", "12.5" and "12." match, while ".5", "+3" and "1e5" do not.
        Pattern pattern = Pattern.compile("-?[0-9]+\\.*[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    public static void showToastRes(Context context, int strId, int duration) {
        showToast(context, context.getResources().getString(strId), duration);
    }

    public static void showToastText(Context context, String data) {
        showToast(context, data, Toast.LENGTH_SHORT);
    }

    /**
     * 从strings.xml获取内容的短方法
     */
    public static String getString(int resId) {
        return AppContext.context.getString(resId);
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        return AppContext.context.getString(resId, formatArgs);
    }

    public static String formatDate(long timestamp, String format) {
        // A new formatter is built on each call with the default locale and time zone. The
        // timestamp is in epoch milliseconds.
        return (new SimpleDateFormat(format)).format(new Date(timestamp));
    }

    /**
     * @desc 设置背景, 这里做兼容处理
     */
    public static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    public static String stripImageExtension(String image) {
        if (image == null) {
            return null;
        }
        // Stripping happens only when a dot appears after the first character. The name is cut at
        // the first ".png", or else at the first ".jpg". For example, "icon.png" becomes "icon",
        // ".png" is left unchanged, and "photo.gif" is left unchanged.
        if (image.indexOf(".") > 0) {
            if (image.contains(".png")) {
                image = image.substring(0, image.indexOf(".png"));
            } else if (image.contains(".jpg")) {
                image = image.substring(0, image.indexOf(".jpg"));
            }
        }
        return image;
    }

    /**
     * An entry defined in the container wins. Otherwise the Config for the container's device
     * model id is searched. Returns null when there is no container, no device, no config or no
     * matching entry.
     */
    public static DvidInfo findDvidInfo(XmlContainer xmlContainer, String name) {
        if (xmlContainer != null) {
            DvidInfo dvidInfo = xmlContainer.getDvid(name);
            if (dvidInfo != null) {
                return dvidInfo;
            }
        }
        DvidInfo dvidInfo = null;
        if (xmlContainer != null && xmlContainer.getDevice() != null) {
            Config config = ConfigManager.getConfig(xmlContainer.getDevice().getModelId());
            if (config == null) {
                return null;
            } else {
                dvidInfo = config.getDvid(name);
            }
        }
        return dvidInfo;
    }


    public static boolean isSpecialDevice(BaseDevice baseDevice) {
        if (baseDevice == null) {
            return false;
        }
        String model = baseDevice.getModel();
        String sn8 = baseDevice.getModelId();
        String list = "ttuzor,hajkbn,yzpvhl";//限制sn8
        String list2 = "040";//限制model
        // Returns true when the model id is one of the comma-separated entries, or when the model
        // string is exactly "040".
        return Arrays.asList(list.split(",")).contains(sn8) || list2.equals(model);
    }

    public static boolean isInfraredDevice(BaseDevice baseDevice) {
        return isSpecialDevice(baseDevice);
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList tint) {
        // The wrapped drawable may be a different object from the input, so callers must use the
        // return value.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, tint);
        return drawable;
    }


    public static void setImageTint(ImageView view, ColorStateList tint) {
        Drawable originalDrawable = view.getDrawable();
        if (originalDrawable != null) {
            Drawable drawable = tintDrawable(originalDrawable, tint);
            view.setImageDrawable(drawable);
        }
    }

    public static void setViewTint(View view, ColorStateList tint) {
        // Before API 21 the background drawable itself is wrapped and tinted. From API 21 onward
        // the view's own background tint list is used instead.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable originalDrawable = view.getBackground();
            if (originalDrawable != null) {
                Drawable drawable = tintDrawable(originalDrawable, tint);
                setBackground(view, drawable);
            }
        } else {
            view.setBackgroundTintList(tint);
        }
    }
}
