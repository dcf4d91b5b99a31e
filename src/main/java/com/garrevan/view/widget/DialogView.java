/*
 * Shows its child views inside an Android Dialog built around an inflated LinearLayout. show()
 * inflates the layout, applies the background, moves each child view into it, sets outside-touch
 * cancel, window type and gravity from string attributes, then registers the dialog in ViewGlobal.
 * close() cancels the dialog, which runs the cancel listener set in show() and so reaches clear().
 * clear() empties the layout, dismisses the dialog, closes each child and removes the ViewGlobal
 * registration. setEventListener() dereferences dialog, so it depends on show() having created it
 * whenever a "back" listener exists.
 */
package com.garrevan.view.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.R;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ViewGlobal;

import java.util.List;

public class DialogView extends BaseView {
	
	public final static String TAG = DialogView.class.getSimpleName();
	
	/**
	 * Any value other than left, right, bottom or top falls to the final else in show() and gives
	 * centre gravity.
	 */
	private String position = "center";
	
	/**
	 * Outside-touch cancel is enabled only for the exact, case-sensitive strings "yes" or "true".
	 */
	private String allowCancle;
	
	private Dialog dialog;
	
	private String type;
	
	private LinearLayout layout;
	
	public DialogView(Context context) {
		super(context);
	}
	
	@Override
	public void clear() {
		isShowing = false;
		if (dialog != null) {
			// layout is always non-null here, because show() assigns layout before it creates the
			// dialog.
			layout.removeAllViews();
			try {
				// A failure here is logged and swallowed, so the children are still closed and the
				// ViewGlobal registration is still reset.
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
				LogUtils.logWarn(TAG, "clear dialog dismiss error：" + e.getMessage());
			}
			if (children != null) {
				for (BaseView child : children) {
					child.close();
				}
			}
			ViewGlobal.getInstance().setDialog(null);
		}
	}
	
	@Override
	public void close() {
		if (dialog != null) {
			// cancel() rather than dismiss() is used so the OnCancelListener from show() fires and
			// clear() does the teardown.
			dialog.cancel();
		}
	}
	
	
	@Override
	public void setEventListener() {
		if (listeners != null) {
			for (final Listener listener : listeners) {
				if (listener.getType().equals("back")) {
					// A Dialog holds a single OnKeyListener, so with several "back" listeners only
					// the last one registered stays active.
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Matching only ACTION_DOWN makes one back press fire the condition
							// once, not again on key up; returning false lets the dialog's default
							// back handling (cancel, then clear) still run.
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition(), listener.getBind());
							}
							return false;
						}
					});
				}
				
			}
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public void show() {
		if (ViewGlobal.context == null) {
			LogUtils.logError(TAG, "currentPage of ServiceGlobal is null");
		}
		
		hasFit = true;
		layout = (LinearLayout) LayoutInflater.from(ViewGlobal.context).inflate(R.layout.dialog_border, null);
		
		if (bkImg != null) {
			// Values starting with '#' are parsed as colours, for example "#80000000"; any other
			// string is loaded as an image.
			if (bkImg.startsWith("#")) {
				layout.setBackgroundColor(Color.parseColor(bkImg));
			} else {
				CommonUtils.setBackgroundCompat(layout, loadImg(bkImg));
			}
		}
		
		view = layout;
		
		dialog = new Dialog(ViewGlobal.context, R.style.all_dialog);
		dialog.setContentView(layout);
		super.show();
		if (children != null) {
			for (BaseView child : children) {
				// A View can have only one parent, so a child still attached from an earlier
				// show() is detached first; otherwise addView would throw IllegalStateException.
				ViewGroup group = (ViewGroup) child.view.getParent();
				if (group != null) {
					group.removeView(child.view);
				}
				layout.addView(child.view);
				child.setHasFit(true);
				child.show();
			}
		}
		if (allowCancle != null && (allowCancle.equals("yes") || allowCancle.equals("true"))) {
			dialog.setCanceledOnTouchOutside(true);
		}
		
		if ("system".equals(type)) {
			// TYPE_SYSTEM_ALERT lets the dialog window appear above other apps, which needs the
			// overlay permission.
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		
		if ("left".equals(position)) {
			dialog.getWindow().setGravity(Gravity.LEFT);
		} else if ("right".equals(position)) {
			dialog.getWindow().setGravity(Gravity.RIGHT);
		} else if ("bottom".equals(position)) {
			dialog.getWindow().setGravity(Gravity.BOTTOM);
			// A bottom-anchored dialog gets a white background unless bkImg already supplied one.
			if (bkImg == null) {
				layout.setBackgroundColor(Color.WHITE);
			}
		} else if ("top".equals(position)) {
			dialog.getWindow().setGravity(Gravity.TOP);
		} else {
			dialog.getWindow().setGravity(Gravity.CENTER);
		}
		// Back presses, outside touches and close() all end in cancel, and each one tears down
		// through clear().
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				clear();
			}
		});
		dialog.show();
		isShowing = true;
		ViewGlobal.getInstance().setDialog(dialog);
	}

}
