/*
 * Applies one configured set of property changes to a target, which is either a device data point
 * or a view in the container. A target starting with a digit is first looked up as a DvidInfo id;
 * when one is found, the evaluated value goes to the device settings and the info, and nothing
 * else runs. Otherwise the view is found by name and each non-null attribute is pushed to it:
 * generic ones first, then those only some widget subclasses take, then color, images, background
 * and position.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;

import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.widget.BaseView;
import com.garrevan.view.widget.CircleBarView;
import com.garrevan.view.widget.CircleWaveView;
import com.garrevan.view.widget.CommonDialogView;
import com.garrevan.view.widget.GradientView;
import com.garrevan.view.widget.ImageView;
import com.garrevan.view.widget.ListView;
import com.garrevan.view.widget.NumberScrollerView;
import com.garrevan.view.widget.NumberView;
import com.garrevan.view.widget.SeekbarView;
import com.garrevan.view.widget.TimeTextView;
import com.garrevan.view.widget.WaterWaveView;

import java.util.Arrays;

/**
 * 
 * 更改控件的属性，如隐藏控件，改变图片，大小，位置，颜色..
 * 
 */
public class ChangeAction extends BaseAction {
	private static final String TAG = ChangeAction.class.getSimpleName();
	
	private String target = null;
	/**
	 * Resolved from target on the first perform and then kept, so later performs reuse this view
	 * without searching the container again.
	 */
	protected BaseView targetView = null;

	private String enable = null;
	private String visiable = null;
	private String text = null;
	/**
	 * Passed unchanged, together with round, to the getRealValue calls in perform.
	 */
	protected String decimal = "0";
	protected String round = "down";
	private String mark;
	private String img = null;
	private String bkImg = null;
	protected String bkRGB = null;
	private String color = null;
	private String size = null;

	private String style = null;
	private String min = null;
	private String max = null;
	private String step = null;

	private String x = null;
	private String y = null;

	// 用于切换图片时，当前的图片和按下时的图片
	private String upImg = null;
	/**
	 * Being fields, upImg and downImg stay set once a comma pair has filled them, so later
	 * performs rebuild the pressed/normal background even when bkImg is unchanged.
	 */
	private String downImg = null;
	private String prefix;
	private String suffix;

	private String showTag = null;
	private String pointer = null;
	private String moveMax;
	private String moveMin;
	
	private String showProgress;	// 用来切换圆形进度条的进度显示
	private String reset;
	private String onColor; 
	private String isPointerVisible;
	private String isEnlarge;
	private String focusColor;

	protected String data;
	private String tag;
	private String puppleNum;
	private String pupple;
	private String speed;
	private String borderColor;
	protected String url;
	private String enableConfirm;
	private String colors;

	@Override
	public boolean perform(XmlContainer container, Context context, Object ... args) {
		// 动作必须要有target,而这个target的值可能是View 的name,也可能是DvidInfo 的ID
		if(TextUtils.isEmpty(target) || container == null) {
			return false;
		}
		// A target such as "12" is tried as a DvidInfo id; if the container has no such id,
		// control falls through and "12" is looked up as a view name.
		if(Character.isDigit(target.charAt(0))) {
			DvidInfo info = container.getDvid(target);
			if(info != null) {
				BaseDevice device = container.getDevice();
				if(device != null) {
					String mValue = getRealValue(container, value, decimal, round, args);
					device.putAsSetting(target, mValue);
					info.setValue(mValue);
				}
				// True is returned whenever the id exists, even when there is no device and
				// nothing was written.
				return true;
			}
		}
		// 交给控件自己处理
		if(targetView == null) {
			targetView = container.findView(target);
		}
		if(targetView == null) {
			return false;
		}
		// 是否有效，如果没有执行此条action时，这条值不变		
		if(enable != null) {
			// Unlike visiable, min, max and step, enable is passed as written, without evaluation
			// through getRealValue.
			targetView.setEnable(enable, false);;
		}
		// 是否可见，是一个比较式，需要支持变量和表达式
		if(visiable != null) {
			String mValue = getRealValue(container, visiable, decimal, round, args);
			targetView.setVisiable(mValue, false);
		}
		if(min != null) {
			String mValue = getRealValue(container, min, decimal, round, args);
			// A null evaluation ends perform with false; attributes applied earlier in this call
			// stay applied, and later ones are skipped.
			if(mValue == null) {
				return false;
			}
			targetView.setMin(mValue, false);
		}
		if(max != null) {
			String mValue = getRealValue(container, max, decimal, round, args);
			if(mValue == null) {
				return false;
			}
			targetView.setMax(mValue, false);
		}
		if(step != null) {
			String mValue = getRealValue(container, step, decimal, round, args);
			if(mValue == null) {
				return false;
			}
			targetView.setStep(mValue, false);
		}
		if(targetView instanceof NumberView) {	// 如果属于NumberView控件，则马上刷新
			NumberView nTarget = (NumberView) targetView;
			if(max != null || min != null || step != null) {
				// Runs after all three limits are set, so the view redraws once with the final
				// min, max and step.
				nTarget.refresh();
			}
		}
		if(value != null) {
			String mValue = getRealValue(container, value, decimal, round, args);
			if(mValue == null) {
				return false;
			}
			targetView.setValue(mValue, false);
		}
		// 控件显示的值，是一个表达式
		if(text != null) {
			String mValue = getRealValue(container, text, decimal, round, args);
			if(mValue == null) {
				return false;
			}
			// Prefix and suffix are set before setText so the new text is shown with them.
			if(targetView instanceof TimeTextView) {
				if(prefix != null) {
					((TimeTextView) targetView).setPrefix(prefix);
				}
				if(suffix != null) {
					((TimeTextView) targetView).setSuffix(suffix);
				}				
			}			
			targetView.setText(mValue, false);
		}
		if(targetView instanceof SeekbarView) {		// 如果控件为SeekbarView
			SeekbarView seekbar = (SeekbarView) targetView;
			if(showTag != null) {
				seekbar.setShowTag(showTag, false);
			}
			if(pointer != null) {
				seekbar.setPointer(pointer, false);
			}
			if(tag != null) {
				String mValue = getRealValue(container, tag, decimal, round, args);
				if(mValue == null) {
					return false;
				}
				seekbar.setTag(mValue);
			}
			if(moveMax != null) {
				// Unlike tag, a null result for moveMax or moveMin is passed on without stopping
				// perform.
				seekbar.setMoveMax(getRealValue(container, moveMax, decimal, round, args));
			}
			if(moveMin != null) {
				seekbar.setMoveMin(getRealValue(container, moveMin, decimal, round, args));
			}
			if(mark != null || tag != null) {
				seekbar.refresh();
			}
		}
		// 如果控件为圆形进度条
		if(targetView instanceof CircleBarView) {
			CircleBarView circleBarView = (CircleBarView) targetView;
			if(showProgress!=null) {
				circleBarView.setShowProgress(showProgress, false);
			}
			if(onColor!=null) {
				circleBarView.setOnColor(onColor, false);
			}
		}
		// 如果控件为渐变色控件 
		if(targetView instanceof GradientView) {
			GradientView gradientView = (GradientView) targetView;
			if(colors != null) {
				// These calls pass true where the generic setters above pass false, and value is
				// given to the gradient a second time after setValue.
				gradientView.setColors(colors, true);
			}
			if(value != null) {
				gradientView.setValue(getRealValue(container, value, decimal, round, args), true);
			}
			if(reset != null) {
				gradientView.setReset(reset);
			}
		}
		// 如果控件为数字滚动选择控件 
		if(targetView instanceof NumberScrollerView) {
			NumberScrollerView nsv = (NumberScrollerView) targetView;
			if(isPointerVisible!=null) {
				nsv.setPointerVisible(isPointerVisible, false);
			}
			if(isEnlarge!=null) {
				nsv.setEnlarge(isEnlarge, false);
			}
			if(focusColor!=null) {
				nsv.setFocusColor(focusColor, false);
			}
		}
		// 如果是ListView控件
		if(targetView instanceof ListView) {
			ListView listView = (ListView) targetView;
			if(data != null) {
				listView.setData(data, false);
			}
		}
		// 如果是水波进度条控件
		if(targetView instanceof WaterWaveView) {
			WaterWaveView wwv = (WaterWaveView) targetView;
			if(puppleNum != null) {
				wwv.setPuppleNum(puppleNum, false);
			}
			if(pupple!=null) {
				wwv.setPupple(pupple, false);
			}
		}
		// 如果是圆形水波进度条控件
		if(targetView instanceof CircleWaveView) {
			CircleWaveView cwv = (CircleWaveView) targetView;
			if(speed != null) {
				cwv.setSpeed(speed, false);
			}
			if(borderColor!=null) {
				cwv.setBorderColor(borderColor, false);
			}
		}
		// 如果是公共的提示框
		if(targetView instanceof CommonDialogView) {
			CommonDialogView cdv = (CommonDialogView) targetView;
			if(enableConfirm != null) {
				// Boolean.parseBoolean yields true only for "true" in any letter case; any other
				// text, such as "yes", disables confirm.
				cdv.enableConfirm(Boolean.parseBoolean(enableConfirm));
			}
		}
		// 如果是ImageView控件
		if(targetView instanceof ImageView) {
			if(url != null) {
				((ImageView)targetView).setUrl(url);
			}
		}
		// 设置字体颜色
		if(color != null && color.startsWith("#")) {
			// Reached only for values that start with '#'; a view inside a group has its color set
			// through the group setter instead of its own.
			if(targetView.inGroup()) {
				targetView.setGroupColor(color, false);
			}else {
				targetView.setColor(color, false);
			}
		}
		if(size != null) {
			targetView.setSize(size, false);
		}
		if(style != null) {
			targetView.setStyle(style, false);
		}
		// 设置图片
		if(img != null) {
			String mValue = getRealValue(container, img, decimal, round, args);
			if(mValue == null) {
				return false;
			}
			targetView.setImg(mValue, false);
		}
		// 设置背景图片
		if(bkImg != null) {
			String mValue = getRealValue(container, bkImg, decimal, round, args);
			if(mValue == null) {
				return false;
			}
			// 用于切换图片时，当前的图片和按下时的图片
			if(mValue.indexOf(",") > 0) {
				// For "a.png,b.png", upImg becomes "a.png" and downImg "b.png". A leading comma
				// gives index 0 and goes to the else branch instead, so the whole value is used as
				// one image.
				String[] iPair = mValue.split(",");
				upImg = iPair[0];
				downImg = iPair[1];
			}else {
				// 如果是容器中的图片，就设置容器中图片的值
				if(targetView.inGroup()) {
					// Same choice as for color: a view inside a group has the image set through
					// the group.
					targetView.setGroupBkImg(mValue, false);
				}else {
					targetView.setBkImg(mValue, false);
				}
			}
		}
		// 设置按下和未按下时的背景
		if(upImg != null && downImg != null) {
			// Each part starting with '#' becomes a plain ColorDrawable via Color.parseColor; any
			// other part is loaded as an image of the container's device.
			StateListDrawable sld=new StateListDrawable();
			Drawable ud = upImg.startsWith("#") ? new ColorDrawable (Color.parseColor(upImg)) : 
				ImageStorageUtils.loadProductDrawable(container.getDevice(), upImg);
			Drawable dd = downImg.startsWith("#") ? new ColorDrawable (Color.parseColor(downImg)) : 
				ImageStorageUtils.loadProductDrawable(container.getDevice(), downImg);
			// StateListDrawable uses the first state set that matches, and the empty set matches
			// every state, so the pressed entry has to be added before it or it would never be
			// shown.
			sld.addState(new int[]{android.R.attr.state_pressed}, dd);
			sld.addState(new int[]{}, ud); 
			CommonUtils.setBackgroundCompat(targetView.getView(), sld);
		}
		if (bkRGB != null) {
			// 支持动态的改变背景 值为 r g b 变量或者常量 , 如 38 120 51 $iSeg
			String[] rgb = bkRGB.split(" ");
			// With anything other than exactly three space-separated parts, perform logs and
			// returns true, so the x and y changes below are skipped.
			if (rgb.length != 3) {
				LogUtils.logWarn(TAG, "wrong rgb color set");
				return true;
			}
			String rValue = getRealValue(container, rgb[0], decimal, round);
			String gValue = getRealValue(container, rgb[1], decimal, round);
			String bValue = getRealValue(container, rgb[2], decimal, round);
			// Each part is evaluated on its own; if any result fails the digit check, the
			// background stays unchanged and x and y are skipped as well.
			if (!CommonUtils.isDigitsOnly(rValue) || !CommonUtils.isDigitsOnly(gValue) 
					|| !CommonUtils.isDigitsOnly(bValue)) {
				LogUtils.logWarn(TAG, "wrong rgb color set:" + Arrays.toString(rgb));
				return true;
			}
			// Parsed as double and truncated toward zero, so 120.9 gives 120.
			int r = (int) Double.parseDouble(rValue);
			int g = (int) Double.parseDouble(gValue);
			int b = (int) Double.parseDouble(bValue);
			targetView.setBkRGBColor(r, g, b);
		}
		// 设置 X Y 坐标
		if(x != null) {
			// x and y are handed over raw, without evaluation.
			targetView.setX(x);
		}
		if(y != null) {
			targetView.setY(y);
		}
		return true;
	}
}
