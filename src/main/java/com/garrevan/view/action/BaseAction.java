/*
 * Base for view actions: holds a name and the value that perform produces and getValue reports,
 * resolves attribute strings through localization, widget data and expression evaluation, and sets
 * String fields by name through reflection. Subclasses supply perform.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.I18nResources;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.helper.ExpressionEvaluator;
import com.garrevan.view.data.DataHolder;

import java.lang.reflect.Field;

/**
 * @ClassName BaseAction
 */
public abstract class BaseAction {
    private static final String TAG = BaseAction.class.getSimpleName();
    protected String name;
    protected String value;

    public String getName() {
        return this.name;
    }

    /**
     * An @ prefix looks up a localized string; if str holds [ and ] and the first extra argument
     * names a widget in the container, that widget's data fills the placeholders in str, replacing
     * any localized result. str2 is parsed as an integer, so it must be numeric.
     */
    protected String getRealValue(XmlContainer xmlContainer, String str, String str2,
                                  String str3, Object... objArr) {
        String str4;
        if (str == null || !str.startsWith("@")) {
            str4 = str;
        } else {
            str4 = I18nResources.getLocalizedString(xmlContainer.getPageInfo(), str);
        }
        if (str != null && str.contains("[") && str.contains("]") && objArr != null && objArr.length > 0) {
            DataHolder namedWidget = xmlContainer.getNamedWidget((String) objArr[0]);
            if (namedWidget != null) {
                str4 = ExpressionEvaluator.replaceJsonPlaceholders(namedWidget.getData(), str);
            }
        }
        return ExpressionEvaluator.evaluateExpression(xmlContainer, str4, Integer.parseInt(str2), str3);
    }

    public String getValue() {
        return this.value;
    }

    public abstract boolean perform(XmlContainer xmlContainer, Context context, Object... objArr);

    /**
     * Looks for the field first among those declared by the immediate superclass, then among the
     * runtime class's own fields. Only String fields can take the value; when no field is found or
     * the assignment fails, a warning is logged and nothing is set.
     */
    public void setAttribute(String str, String str2) {
        String str3;
        try {
            Field declaredField = getClass().getSuperclass().getDeclaredField(str);
            declaredField.setAccessible(true);
            declaredField.set(this, str2);
            return;
        } catch (NoSuchFieldException unused) {
            try {
                Field declaredField2 = getClass().getDeclaredField(str);
                declaredField2.setAccessible(true);
                declaredField2.set(this, str2);
                return;
            } catch (Exception unused2) {
                str3 = "Tag name=" + str + " value=" + str2;
            }
        } catch (Exception unused3) {
            str3 = "Tag name=" + str + " value=" + str2;
        }
        LogUtils.logWarn(TAG, str3);
    }

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void clear() {
    }
}
