/*
 * Holds the shared layout, appearance and event state of one markup-described element, and applies
 * it to an Android View. Attribute strings arrive through setAttribute, which uses reflection to
 * route each name to a scaling setter or a raw field. A numeric field holding -100000 counts as
 * unset. show() runs layout() once to turn centre-based coordinates into top-left ones, attaching
 * a "back" click action on the way. It then pushes position, size, visibility, enable state and
 * background onto the view and installs listeners last. Grouped views share colours and
 * backgrounds through the XmlContainer, which must be set before any scaling setter or show runs.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.Logger;
import com.garrevan.view.action.BackAction;
import com.garrevan.view.action.BaseAction;
import com.garrevan.view.container.I18nResources;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ExpressionEvaluator;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the concrete view and override close and the single-listener hook; the
 * reflective setters look up methods and fields on the direct superclass and on the runtime class.
 */
public abstract class BaseView {

    /**
     * 视图唯一ID
     */
    protected static int sViewId = 0;
    /**
     * 视图状态
     */
    protected int status;
    /**
     * 视图编号
     */
    protected String name = null;
    /**
     * 视图X坐标
     */
    protected float x = -100000;
    /**
     * 视图Y坐标
     */
    protected float y = -100000;
    /**
     * 视图宽
     */
    protected float w = -100000;
    /**
     * 视图高
     */
    protected float height = -100000;
    /**
     * 视图大小
     */
    protected float size = -100000;
    /**
     * 黑体
     */
    protected float stroke = -100000;
    /**
     * 是否有效: true false
     */
    protected String enable = "true";
    /**
     * 是否可见: true false gone
     */
    protected String visiable = "true";
    /**
     * 内容排列方式
     */
    protected String gravity = null;
    /**
     * 控件在 LinearLayout 中占据的权重
     */
    protected String weight = "0";
    /**
     * 背景图片或颜色
     */
    protected String bkImg = null;
    /**
     * 是否渐变色 false|true
     */
    protected String isGradient = "false";
    /*
     * 渐变色方向，
     * left_right：左右，
     * tl_br：由左上到右下
     * right_left：右左，
     * top_bottom：上下，
     * tr_bl：由右上到左下
     * bottom_top：下上，
     * bl_tr：由左下到右上
     * br_tl：由右下到左上
     */
    protected String gOrientation = "bottom_top";
    /**
     * 显示内容
     */
    protected String text = null;
    /**
     * <p>下限</p>
     */
    protected String min = null;
    /**
     * <p>上限</p>
     */
    protected String max = null;
    /**
     * <p>步长</p>
     */
    protected String step = "1";
    /**
     * 字体颜色
     */
    protected String color = null;
    /**
     * 样式
     */
    protected String style = null;
    /**
     * 图片
     */
    protected String img = null;
    /**
     * <p>当前值</p>
     */
    protected String value = null;
    /**
     * 运算后的值
     */
    protected String operaValue = null;
    /**
     * 是否画过布局
     */
    protected boolean hasLayout = false;
    /**
     * 是否正在显示
     */
    protected boolean isShowing = false;
    /**
     * 动作标记
     */
    protected String flag = null;
    /**
     * 组编号
     */
    protected String group = null;
    /**
     * 组背景图片
     */
    protected String groupBkImg = null;
    /**
     * <p>组图片颜色</p>
     */
    protected String groupColor = null;
    /**
     * 按下时图片
     */
    protected String downImg = null;
    /**
     * 升起时图片
     */
    protected String upImg = null;

    /**
     * 实际视图显示对象
     */
    protected View view = null;
    /**
     * 监听器
     */
    protected List<Listener> listeners = null;
    /**
     * 页面容器
     */
    protected XmlContainer xmlContainer = null;
    /**
     * 界面上下文
     */
    protected Context context;
    /**
     * 按钮是否原地长按
     */
    protected boolean longClick = false;
    /**
     * 是否坐标做过平移
     */
    protected boolean hasFit = false;
    /**
     * 是否需要做坐标平移
     */
    protected boolean needFit = true;


    /**
     * 内部组件组成的树
     */
    protected List<BaseView> children;

    /**
     * Each construction bumps the static sViewId shared by all instances, so it counts views built
     * since the last destory, which resets it to 0.
     */
    public BaseView(Context context) {
        this.context = context;
        sViewId++;
    }

    /**
     * <p>将控件动作动态添加进去</p>
     */
    private void attachEvent() {
        // Runs once per layout pass; a "back" flag turns into a Condition holding a single
        // BackAction, so clicking performs the back action without any markup listener.
        if (flag != null) {
            if (flag.equals("back")) {
                Condition condition = new Condition();
                List<BaseAction> actions = new ArrayList<BaseAction>();
                actions.add(new BackAction());
                condition.setActions(actions);
                if (listeners != null) {
                    boolean isexit = false;
                    for (Listener listener : listeners) {
                        if (listener.getType().equals("click")) {
                            // The back condition is appended to the nested list of the first
                            // "click" listener only; the break stops later click listeners from
                            // receiving a second copy.
                            if (listener.getCondition().getConditions() != null) {
                                listener.getCondition().getConditions().add(condition);
                            } else {
                                List<Condition> conditions = new ArrayList<Condition>();
                                conditions.add(condition);
                                listener.getCondition().setConditions(conditions);
                            }
                            isexit = true;
                            break;
                        }
                    }
                    // No click listener exists yet, so a new one is added that carries the back
                    // condition as its top-level condition.
                    if (!isexit) {
                        Listener listener = new Listener();
                        listener.setType("click");
                        listener.setCondition(condition);
                        listeners.add(listener);
                    }
                } else {
                    // With no listener list at all, one is created holding only the back click
                    // listener.
                    listeners = new ArrayList<Listener>();
                    Listener listener = new Listener();
                    listener.setType("click");
                    listener.setCondition(condition);
                    listeners.add(listener);
                }

            }
        }
    }

    /**
     * The list is created lazily on the first child; duplicates are kept as added.
     */
    public void addChild(BaseView child) {
        if (children == null) {
            children = new ArrayList<BaseView>();
        }
        children.add(child);
    }

    /**
     * Null listeners are dropped so later loops over the list never see a null entry.
     */
    public void addListener(Listener listener) {
        if (listener == null) {
            return;
        }

        if (listeners == null) {
            listeners = new ArrayList<Listener>();
        }

        listeners.add(listener);
    }

    /**
     * Each source starting with "#" becomes a solid ColorDrawable (Color.parseColor throws
     * IllegalArgumentException on a bad colour); any other source goes through loadImg. The first
     * argument ends up as the normal-state drawable and the second as the pressed one, despite the
     * local names.
     */
    protected Drawable buildDrawable(String up_src, String down_src) {

        StateListDrawable background = new StateListDrawable();
        Drawable pressed = null;
        Drawable normal = null;

        if (up_src.startsWith("#")) {

            int color = Color.parseColor(up_src);
            pressed = new ColorDrawable(color);

        } else {

            pressed = loadImg(up_src);
        }

        if (down_src.startsWith("#")) {

            int color = Color.parseColor(down_src);
            normal = new ColorDrawable(color);

        } else {

            normal = loadImg(down_src);
        }
        // The pressed entry must be added before the empty state set: StateListDrawable uses the
        // first matching entry, and an empty set matches every state, so the reverse order would
        // never show the pressed drawable.
        background.addState(new int[]{android.R.attr.state_pressed}, normal);
        background.addState(new int[]{}, pressed);
        return background;
    }

    /**
     * <p>清除视图以及内部的子节点</p>
     * <p>具体实现在各个视图类</p>
     */
    public void clear() {
        // close() is empty here, so clearing has an effect only in subclasses that override close.
        close();
    }

    /**
     * Resets the counter shared by every view and clears hasLayout, so the next show runs layout()
     * again on the coordinates already stored.
     */
    public void destory() {
        sViewId = 0;
        hasLayout = false;
        close();
        if (children != null) {
            children.clear();
        }
    }

    public String getBkImg() {
        return bkImg;
    }

    public List<BaseView> getChildren() {
        return children;
    }

    public String getColor() {
        return color;
    }

    /**
     * Only the exact string "true" counts as enabled; "TRUE" or "1" yield false.
     */
    public boolean getEnable() {
        return enable.equals("true") ? true : false;
    }

    public String getFlag() {
        return flag;
    }

    public String getGravity() {
        return gravity;
    }

    public String getGroupBkImg() {
        return groupBkImg;
    }

    public String getGroupColor() {
        return groupColor;
    }

    /**
     * The unset marker -100000 is also passed through the rounding, so callers must check for it
     * themselves.
     */
    public int getH() {
        return CommonUtils.roundToInt(height);
    }


    public String getImg() {
        return img;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return CommonUtils.roundToInt(size);
    }

    public int getStatus() {
        return status;
    }

    public String getStyle() {
        return style;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns operaValue, which is the variable-replaced result from show or the latest setValue,
     * not the raw value field.
     */
    public String getValue() {
        return operaValue;
    }

    public View getView() {
        return (View) view;
    }

    public String getVisiable() {
        return visiable;
    }

    public int getW() {
        return CommonUtils.roundToInt(w);
    }

    public XmlContainer getXmlContainer() {
        return xmlContainer;
    }

    public int getY() {
        return CommonUtils.roundToInt(y);
    }

    /**
     * Registers this view under the group name in the container, which setGroupColor and
     * setGroupBkImg later read back.
     */
    public void group(String group) {
        this.group = group;
        xmlContainer.addToGroup(group, this);
    }

    public void h(String height) {

        if (height.startsWith("@")) {

            this.height = xmlContainer.scaleY(height.substring(1));

        } else {

            this.height = xmlContainer.scaleFont(height);
        }
    }

    public boolean hasLayout() {
        return hasLayout;
    }

    public void img(String img) {
        this.img = img;
    }

    public boolean inGroup() {
        return group != null;
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Coordinates are stored as the element's centre and converted here to the top-left corner,
     * for example x=200, w=100 gives 150. The hasLayout guard keeps repeated show calls from
     * shifting the values again.
     */
    public void layout() {

        if (!hasLayout) {

            hasLayout = true;

            // Outside main and scrolling containers, x is also shifted and expanded once. With
            // offsetY=10, expendScale=0.5 and expendOffset=30, x=150 becomes 160, then 240, then
            // 210, and hasFit blocks a second pass.
            if (!xmlContainer.isMain() && !xmlContainer.isScrolling()) {
                if (x != -100000 && y != -100000) {
                    if (w != -100000) {
                        x = x - w / 2;
                        if (!hasFit && needFit) {
                            x += xmlContainer.getOffsetY();
                            x *= (xmlContainer.getExpendScale() + 1);
                            x -= xmlContainer.getExpendOffset();
                            hasFit = true;
                        }
                    }

                    if (height != -100000) {
                        y -= height / 2;
                    }
                }
                // y and height are multiplied by (expendScale+1) after centring. For y=100 and
                // height=40 with scale 0.5, y becomes 80 and then 120, and height becomes 60.
                if (y != -100000) {
                    y *= (xmlContainer.getExpendScale() + 1);
                }
                if (height != -100000) {
                    height *= (xmlContainer.getExpendScale() + 1);
                }
                // A width given with "@" cleared needFit in w(), so it keeps its container-scaled
                // value and is not expanded again.
                if (w != -100000 && needFit) {
                    w *= (xmlContainer.getExpendScale() + 1);
                }
            } else {
                // Main and scrolling containers only get the centre-to-corner shift, without
                // offsets or expansion.
                if (x != -100000 && w != -100000) {
                    x = x - w / 2;
                }

                if (height != -100000) {
                    y -= height / 2;
                }
            }

            // Attached after the geometry step and before show's setEventListener, so the
            // generated back listener is installed with the others.
            attachEvent();
        }
    }

    /**
     * Empty or null sources return null; otherwise the image is resolved against the container's
     * page info.
     */
    protected Drawable loadImg(String src) {

        Drawable image = null;

        if (!TextUtils.isEmpty(src)) {

            image = ImageStorageUtils.loadProductDrawable(xmlContainer.getPageInfo(), src);
        }

        return image;
    }

    /**
     * 重新给基类属性赋值
     */
    public void setAttribute(String attr, String attrValue) {
        // The dispatch order is: skip the design-size keys, then call a one-String-argument method
        // for the single-letter names and size, stroke, group or text, and otherwise write a
        // String field directly. Lookups use the runtime class's direct superclass, so they find
        // BaseView members only when the concrete class extends BaseView directly.
        try {

            // 跳过设计宽高属性
            if ("designWidth".equals(attr)
                    || "designHeight".equals(attr)) {

                return;
            }

            // 继承类属性
            if (attr.length() == 1
                    || attr.equals("size")
                    || attr.equals("stroke")
                    || attr.equals("group")) {

                // 基类set属性方法
                Method method = getClass().getSuperclass().getDeclaredMethod(attr, new Class[]{String.class});
                // Single-letter names such as x, y, w and h reach the scaling methods of the same
                // name rather than the float fields, which could not take a String.
                method.invoke(this, new Object[]{attrValue});

            } else if (attr.equals("text")) {

                Method setText = getClass().getSuperclass().getDeclaredMethod(attr, new Class[]{String.class});
                setText.invoke(this, new Object[]{attrValue});
            } else {

                // 基类属性
                Field field = this.getClass().getSuperclass().getDeclaredField(attr);
                field.setAccessible(true);
                field.set(this, attrValue);
            }


        } catch (NoSuchFieldException e) {

            // The name is not a field of the superclass, so a field declared on the runtime class
            // itself is tried; failure there is only logged.
            try {
                // 继承类私有属性
                Field field = this.getClass().getDeclaredField(attr);
                field.setAccessible(true);
                field.set(this, attrValue);
            } catch (Exception e1) {

                Logger.logWarn(TAG, name + "   " + attr + "没有找到对应的字段信息。");
            }

        } catch (NoSuchMethodException e) {

            // No superclass method matched, so a same-named one-String method on the runtime class
            // is tried; failure is only logged.
            try {
                // 继承类方法
                Method method = getClass().getDeclaredMethod(attr, new Class[]{String.class});
                method.invoke(this, new Object[]{attrValue});
            } catch (Exception e1) {

                Logger.logWarn(TAG, name + "   " + attr + "没有找到对应的方法。");
            }

        } catch (Exception e) {

            // Access, invocation and argument errors, such as a String written into a non-String
            // field, are logged rather than thrown, so one bad attribute never stops the others.
            Logger.logWarn(TAG, name + "   " + attr + "反射的字段无法访问。" + e.getMessage());
        }
    }

    /**
     * With isTemp true, the drawable is applied to the view but bkImg keeps its previous text;
     * show relies on this to keep the unreplaced expression for the next pass.
     */
    public void setBkImg(String bkImg, boolean isTemp) {

        if (!isTemp) {
            this.bkImg = bkImg;
        }

        // indexOf > 0 treats only a comma after the first character as a list separator, so ",x"
        // takes the single-value branches instead.
        if (bkImg.indexOf(",") > 0) {

            String[] imgs = bkImg.split(",");

            if (Boolean.parseBoolean(isGradient)) {

                int[] imgColor = new int[imgs.length];

                // When gradient is on, every entry must be a "#" colour; the first entry that is
                // not a colour is logged and stops the parse.
                for (int i = 0; i < imgs.length; i++) {

                    if (imgs[i].startsWith("#")) {

                        imgColor[i] = Color.parseColor(imgs[i]);

                    } else {

                        Logger.logWarn(TAG, imgs[i] + " can not parse, should set color string when isGradient is true for bkImg");
                        break;
                    }
                }

                // Any orientation string not listed below keeps the BOTTOM_TOP default.
                Orientation gOrientationResult = Orientation.BOTTOM_TOP;

                if ("top_bottom".equals(gOrientation)) {
                    gOrientationResult = Orientation.TOP_BOTTOM;
                } else if ("right_left".equals(gOrientation)) {
                    gOrientationResult = Orientation.RIGHT_LEFT;
                } else if ("left_right".equals(gOrientation)) {
                    gOrientationResult = Orientation.LEFT_RIGHT;
                } else if ("bottom_top".equals(gOrientation)) {
                    gOrientationResult = Orientation.BOTTOM_TOP;
                } else if ("tr_bl".equals(gOrientation)) {
                    gOrientationResult = Orientation.TR_BL;
                } else if ("br_tl".equals(gOrientation)) {
                    gOrientationResult = Orientation.BR_TL;
                } else if ("bl_tr".equals(gOrientation)) {
                    gOrientationResult = Orientation.BL_TR;
                } else if ("tl_br".equals(gOrientation)) {
                    gOrientationResult = Orientation.TL_BR;
                }

                GradientDrawable mask = new GradientDrawable(gOrientationResult, imgColor);
                CommonUtils.setBackgroundCompat(view, mask);

                return;
            }
            // Without a gradient, the first two entries become the normal and pressed backgrounds,
            // and any further entries are ignored. They are also kept in upImg and downImg for the
            // state drawable in show.
            upImg = imgs[0];
            downImg = imgs[1];
            Drawable drawable = buildDrawable(upImg, downImg);
            // 重新设置背景
            CommonUtils.setBackgroundCompat(view, drawable);

            return;

        } else if (bkImg.startsWith("#")) {

            // An invalid colour is only logged, so the current background stays.
            try {
                view.setBackgroundColor(Color.parseColor(bkImg));
            } catch (IllegalArgumentException e) {

                Logger.logWarn(TAG, "无效的颜色值" + bkImg);
            }
        } else {
            // The literal text "null" clears the background; any other non-colour text is loaded
            // as an image.
            if (bkImg.equals("null"))
                CommonUtils.setBackgroundCompat(view, null);
            else
                CommonUtils.setBackgroundCompat(view, loadImg(bkImg));
        }
    }

    /**
     * Writes straight to the view without recording anything in bkImg, so a later show or setBkImg
     * replaces it.
     */
    public void setBkRGBColor(int r, int g, int b) {
        view.setBackgroundColor(Color.rgb(r, g, b));
    }

    public void setColor(String color, boolean isTemp) {
        if (!isTemp) {
            this.color = color;
        }
    }

    /**
     * The stored value is kept unless isTemp is set, but the view always reflects the passed
     * value, and only "true" enables it.
     */
    public void setEnable(String enable, boolean isTemp) {

        if (!isTemp) {
            this.enable = enable;
        }

        if (enable.equals("true")) {

            view.setEnabled(true);

        } else {

            view.setEnabled(false);
        }
    }

    /**
     * A View keeps one click and one long-click listener, so a later listener of the same type
     * replaces an earlier one. Other types go to the overridable single-listener hook.
     */
    public void setEventListener() {

        if (listeners != null) {

            for (final Listener listener : listeners) {
                if (listener.getType().equals("click")) {

                    view.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            // Returning false from onLongClick lets Android still deliver a click
                            // when the finger lifts; the longClick flag swallows exactly that one
                            // click.
                            if (longClick) {
                                longClick = false;
                            } else {
                                DeviceViewHelper.executeCondition(xmlContainer,
                                        listener.getCondition(), listener.getBind());
                            }
                        }
                    });
                } else if (listener.getType().equals("longClick")) {

                    view.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(final View v) {
                            longClick = true;
                            DeviceViewHelper.executeCondition(xmlContainer,
                                    listener.getCondition(), listener.getBind());

                            return false;
                        }
                    });
                } else {
                    // Types other than click and longClick are left to subclasses; the default
                    // hook does nothing.
                    setEventListener(listener);
                }
            }
        }
    }

    /**
     * 设置事件监听
     */
    protected void setEventListener(Listener listener) {

    }

    public void setGravity(String gravity) {
        this.gravity = gravity;
    }

    /**
     * Lets group members apply their own stored group background when another member triggers a
     * group change.
     */
    public void setGroupBkImg(boolean isTemp) {
        if (this.groupBkImg != null) {
            setBkImg(this.groupBkImg, isTemp);
        }
    }

    /**
     * Sets this view's colour to groupColor. Each other member of the group then gets its own
     * stored groupColor, not this one.
     */
    public void setGroupColor(String groupColor, boolean isTemp) {

        if (groupColor == null) {
            return;
        } else {

            setColor(groupColor, isTemp);

            if (group != null) {

                List<BaseView> views = xmlContainer.getViewGroup(group);

                // 修改同组的其他元素
                if (views == null || views.size() == 0) {

                } else {

                    for (BaseView view : views) {

                        // 不改自己
                        if (view != this) {
                            view.setColor(view.getGroupColor(), isTemp);
                        }
                    }
                }
            }
        }
    }

    public void setHasFit(boolean hasFit) {
        this.hasFit = hasFit;
    }

    public void setImg(String img, boolean isTemp) {
        if (!isTemp) {
            this.img = img;
        }
    }

    public void setListeners(List<Listener> listeners) {
        this.listeners = listeners;
    }

    public void setMax(String max, boolean isTemp) {
        if (!isTemp) {
            this.max = max;
        }
    }

    public void setMin(String min, boolean isTemp) {
        if (!isTemp) {
            this.min = min;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A temporary size changes nothing, because no view property is touched here.
     */
    public void setSize(String size, boolean isTemp) {
        if (!isTemp) {
            this.size = xmlContainer.scaleFont(size);
        }
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStep(String step, boolean isTemp) {
        if (!isTemp) {
            this.step = step;
        }
    }

    public void setStyle(String style, boolean isTemp) {
        if (!isTemp) {
            this.style = style;
        }
    }

    public void setText(String text, boolean isTemp) {
        if (!isTemp) {
            this.text = text;
        }
    }

    /**
     * <p>设置当前值</p>
     */
    public void setValue(String value, boolean isTemp) {
        // operaValue is always updated, so getValue reflects even temporary values, while value
        // keeps the last non-temporary one for show to re-evaluate.
        if (!isTemp) {
            this.value = value;
        }
        operaValue = value;
    }

    /**
     * Strings other than "true", "false" and "gone" leave the view's visibility unchanged.
     */
    public void setVisiable(String visiable, boolean isTemp) {

        if (!isTemp) {
            this.visiable = visiable;
        }

        if (visiable.equals("true")) {

            view.setVisibility(View.VISIBLE);
        } else if (visiable.equals("false")) {

            view.setVisibility(View.INVISIBLE);
        } else if (visiable.equals("gone")) {

            view.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the view at once and skips layout's centre conversion, so the string is treated as the
     * top-left position.
     */
    public void setX(String x) {
        this.x = xmlContainer.scaleFont(x);
        view.setX(this.x);
    }

    public void setXmlContainer(XmlContainer container) {
        this.xmlContainer = container;
    }

    public void setY(String y) {
        this.y = xmlContainer.scaleFont(y);
        view.setY(this.y);
    }

    /**
     * layout() runs first so the coordinates are final; a bare View stands in when none was
     * supplied. Only a negative x is clamped to 0, and the position is applied only when both x
     * and y are set.
     */
    public void show() {
        layout();

        if (view == null) {

            view = new View(context);
        }

        // 负坐标校正为0
        if (x < 0 && x != -100000) {
            x = 0;
        }
        if (x != -100000 && y != -100000) {
            view.setX(x);
            view.setY(y);
        }

        // 过小的宽高校正为2
        if (w > 0 && w <= 1) {
            w = 2;
        }
        if (height > 0 && height <= 1) {
            height = 2;
        }

        // 生效
        if (enable != null) {

            if (enable.equals("true")) {

                view.setEnabled(true);
            } else {

                view.setEnabled(false);
            }
        }

        // 可见
        if (visiable != null) {
            // Visibility may hold an expression, so container variables are replaced before it is
            // compared with "true", "false" or "gone".
            String visiableCal = ExpressionEvaluator.replaceVariables(xmlContainer, visiable);

            if (visiableCal.equals("true")) {

                view.setVisibility(View.VISIBLE);
            } else if (visiableCal.equals("false")) {

                view.setVisibility(View.INVISIBLE);
            } else if (visiableCal.equals("gone")) {

                view.setVisibility(View.GONE);
            }
        }

        // 背景图片

        if (bkImg != null) {
            // Passing isTemp true applies the replaced result while bkImg keeps the expression for
            // the next show.
            String replaceResult = ExpressionEvaluator.replaceVariables(xmlContainer, bkImg);
            setBkImg(replaceResult, true);
        }

        // 按下时背景图片
        if (upImg != null && downImg != null) {

            // When bkImg is set, setBkImg above has already built any pressed-state drawable, so
            // this branch covers only stored up and down images.
            if (bkImg == null) {
                Drawable drawable = buildDrawable(upImg, downImg);
                CommonUtils.setBackgroundCompat(view, drawable);
            }
        }

        // 宽高
        ViewGroup.LayoutParams param = view.getLayoutParams();
        // Layout params exist only once the view sits in a parent; an unset width or height falls
        // back to MATCH_PARENT.
        if (param != null) {
            if (w != -100000) {
                param.width = CommonUtils.roundToInt(w);
            } else {
                param.width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            if (height != -100000) {
                param.height = CommonUtils.roundToInt(height);
            } else {
                param.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            // The class is compared exactly, so subclasses of LinearLayout.LayoutParams get no
            // weight; a non-numeric weight makes parseFloat throw.
            if (param.getClass() == LinearLayout.LayoutParams.class) {

                ((LinearLayout.LayoutParams) param).weight = Float.parseFloat(weight);
            }
        }

        if (value != null) {
            // operaValue is recomputed from the raw value on every show, replacing any temporary
            // setValue result.
            operaValue = ExpressionEvaluator.replaceVariables(xmlContainer, value);
        }

        // Listeners go on last, after layout() may have added the back listener.
        setEventListener();
    }

    public void size(String size) {
        this.size = xmlContainer.scaleFont(size);
    }


    public void stroke(String stroke) {
        this.stroke = xmlContainer.scaleFont(stroke);
    }

    public void text(String text) {

        // The resolved text starting with "@" is looked up as a localized string, and the key
        // itself, "@" included, is kept when no translation is found.
        String duration = CommonUtils.resolveDuration(text);

        if (duration.startsWith("@")) {

            String _i18n = I18nResources.getLocalizedString(xmlContainer.getPageInfo(), duration);

            this.text = (_i18n == null ? duration : _i18n);

        } else {

            this.text = duration;
            // 添加到容器，将通过设备事件刷新
            if ("{_DNAME_}".equals(duration)) {

                xmlContainer.addView(this);
            }
        }
    }

    /**
     * Only the first listener whose type matches runs, and it runs without the listener's bind
     * value, unlike the click handlers.
     */
    public void trigger(String eventType) {

        if (listeners != null) {

            for (Listener listener : listeners) {

                if (listener.getType().equals(eventType)) {

                    // 执行动作
                    DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
                    break;
                }
            }
        }
    }

    /**
     * Swaps in a new view and re-applies all state; layout() does not run again while hasLayout
     * stays true.
     */
    public View updateView(View view) {
        this.view = view;
        show();
        return this.view;
    }

    public void w(String width) {

        // An "@" width is scaled with scaleX and clears needFit, which later stops layout() from
        // shifting x and expanding w.
        if (width.startsWith("@")) {
            needFit = false;
            this.w = xmlContainer.scaleX(width.substring(1));
        } else {
            this.w = xmlContainer.scaleFont(width);
        }
    }

    public void x(String x) {

        // An "@" x also clears needFit, so the offset-and-expand step in layout() is skipped for
        // this view.
        if (x.startsWith("@")) {
            needFit = false;
            this.x = xmlContainer.scaleX(x.substring(1));
        } else {
            this.x = xmlContainer.scaleFont(x);
        }
    }


    public void y(String y) {

        // Unlike x and w, an "@" y leaves needFit alone; y is still expanded in layout().
        if (y.startsWith("@")) {

            this.y = xmlContainer.scaleY(y.substring(1));

        } else {

            this.y = xmlContainer.scaleFont(y);
        }
    }

    public void setGroupBkImg(String groupBkImg, boolean isTemp) {
        // Applies the background to this view, then asks every other member of the group to
        // re-apply its own stored groupBkImg; members whose groupBkImg is null are left unchanged.
        if (groupBkImg == null) {
            return;
        } else {
            setBkImg(groupBkImg, isTemp);

            if (group != null) {
                List<BaseView> views = xmlContainer.getViewGroup(group);

                // 修改同组的其他元素
                if (views == null || views.size() == 0) {

                } else {

                    for (BaseView view : views) {

                        // 不改自己
                        if (view != this) {
                            view.setGroupBkImg(isTemp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty hook that clear and destory call; subclasses release their own resources here.
     */
    public void close() {

    }

    /**
     * Tag used for every warning logged by this class.
     */
    private static final String TAG = BaseView.class.getSimpleName();
}
