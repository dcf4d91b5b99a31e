package com.garrevan.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrevan.view.R;
import com.garrevan.view.container.I18nResources;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ExpressionEvaluator;
import com.garrevan.view.helper.ViewGlobal;

/**
 * 公共提示框：标题、内容、确定与取消按钮；按钮执行 confirm、cancel 事件的动作
 */
public class CommonDialogView extends BaseView {

	private String title;
	private String confirmText;
	private String cancelText;

	private Dialog dialog;
	private Button confirmButton;
	private boolean confirmEnabled = true;

	public CommonDialogView(Context context) {
		super(context);
	}

	/**
	 * 确定按钮是否可用
	 */
	public void enableConfirm(boolean enable) {
		confirmEnabled = enable;
		if (confirmButton != null) {
			confirmButton.setEnabled(enable);
		}
	}

	private String localize(String label) {
		if (label != null && label.startsWith("@")) {
			String localized = I18nResources.getLocalizedString(xmlContainer.getPageInfo(), label);
			return localized == null ? label : localized;
		}
		return ExpressionEvaluator.replaceVariables(xmlContainer, label);
	}

	private void fire(String type) {
		if (listeners != null) {
			for (Listener listener : listeners) {
				if (type.equals(listener.getType())) {
					DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition(), listener.getBind());
				}
			}
		}
		close();
	}

	@Override
	public void show() {
		Context ctx = ViewGlobal.context != null ? ViewGlobal.context : context;
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		view = layout;
		if (title != null) {
			TextView titleView = new TextView(ctx);
			titleView.setText(localize(title));
			layout.addView(titleView);
		}
		if (text != null) {
			TextView contentView = new TextView(ctx);
			contentView.setText(localize(text));
			layout.addView(contentView);
		}
		LinearLayout buttons = new LinearLayout(ctx);
		layout.addView(buttons);
		if (cancelText != null) {
			Button cancelButton = new Button(ctx);
			cancelButton.setText(localize(cancelText));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fire("cancel");
				}
			});
			buttons.addView(cancelButton);
		}
		confirmButton = new Button(ctx);
		confirmButton.setText(confirmText == null ? "OK" : localize(confirmText));
		confirmButton.setEnabled(confirmEnabled);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fire("confirm");
			}
		});
		buttons.addView(confirmButton);

		dialog = new Dialog(ctx, R.style.all_dialog);
		dialog.setContentView(layout);
		dialog.show();
		isShowing = true;
		ViewGlobal.getInstance().setDialog(dialog);
	}

	@Override
	public void close() {
		isShowing = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void clear() {
		close();
	}
}
