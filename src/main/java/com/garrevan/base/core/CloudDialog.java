/*
 * Wraps one Android Dialog and provides nested variants: message, picture, tip-only, progress,
 * list, grid, input and two-field. Each variant's constructor inflates its own layout and binds
 * the protected view fields that the base setters then use. Callers build a variant, set text and
 * ClickCallbacks, and call show; each variant's click handler runs the stored callback and then
 * dismisses. When timerEnabled is set, a Timer ticks once a second into timeoutHandler, which
 * fires the timeout callback and dismisses once elapsedSeconds reaches timeoutSeconds. dismiss
 * nulls the dialog field, so a later show displays nothing.
 */
package com.garrevan.base.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.garrevan.base.R;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.SimpleTextWatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CloudDialog {
	protected ClickCallback cancelCallback;
	protected ClickCallback confirmCallback;
	protected TextView title;
	protected TextView content;
	protected TextView cancel;
	protected TextView confirm;
	protected TextView extraText;
	protected Context context;
	protected Dialog dialog;
	protected ImageView contentImg;
	/**
	 * The 30-second default only matters when timerEnabled is true, which among the shown variants
	 * is only ProcessDialog.
	 */
	protected int timeoutSeconds = 30;
	protected Timer timer;
	protected View holderView;
	protected LinearLayout layout_bottom;
	protected EditText content_edit;
	protected EditText content_edit2;
	/**
	 * The Handler binds to the looper of the thread that builds the instance, so timer ticks from
	 * the Timer thread are handed over to it and the callback and dismiss run there.
	 */
	public Handler timeoutHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// If the dialog was closed some other way while still referenced, such as by the back
			// key, the timer is stopped here instead of counting on.
			if (dialog != null && !dialog.isShowing()) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				return true;
			}
			// The task posts the message before it increments, so the check lags by about one
			// tick; with the default of 30 the callback fires roughly 30 seconds after show.
			if (elapsedSeconds >= timeoutSeconds) {
				if (timer != null)
					timer.cancel();
				if (timeoutCallback != null)
					timeoutCallback.onAction();
				if (dialog != null)
					dismiss();
			}
			return true;
		}
	});
	/**
	 * Incremented only by the timer task and never reset in this class.
	 */
	protected int elapsedSeconds;
	/**
	 * Set by every variant constructor; show reads it to decide whether to schedule ticks.
	 */
	protected boolean timerEnabled;
	protected ListView lv;
	protected GridView gv;
	protected ClickCallback timeoutCallback;
	/**
	 * Read by the confirm branch of MessageDialog, InputDialog and ChangeEnvDialog; TipDialog
	 * ignores it, and cancel always dismisses.
	 */
	protected boolean dismissOnConfirm = true;

	/**
	 * Leaves context and dialog null, so only the null-checked methods can be used on such an
	 * instance.
	 */
	public CloudDialog() {
	}

	/**
	 * Must run before dialog.dismiss, while the focused view still has a window token to hide the
	 * keyboard from.
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && dialog.getCurrentFocus() != null) {
			if (dialog.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(dialog.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	public void setTitle(int title) {
		setTitle(context.getResources().getString(title));
	}

	/**
	 * A null or empty title hides the view instead of showing a blank row.
	 */
	public void setTitle(String title) {
		if (TextUtils.isEmpty(title)) {
			this.title.setVisibility(View.GONE);
		} else {
			this.title.setVisibility(View.VISIBLE);
			this.title.setText(title);
		}
	}

	public void setContent(String content) {
		if (TextUtils.isEmpty(content)) {
			this.content.setVisibility(View.GONE);
		} else {
			this.content.setVisibility(View.VISIBLE);
			this.content.setText(content);
		}
	}

	/**
	 * Keeps any spans in the text, unlike the String overload.
	 */
	public void setContent(Spanned text) {
		if (TextUtils.isEmpty(text)) {
			this.content.setVisibility(View.GONE);
		} else {
			this.content.setVisibility(View.VISIBLE);
			this.content.setText(text);
		}
	}

	public EditText getContentEdit() {
		return content_edit;
	}

	public EditText getContentEdit2() {
		return content_edit2;
	}

	public TextView getContentView() {
		return content;
	}

	public ImageView getContentImage() {
		return contentImg;
	}

	public ListView getListView() {
		return lv;
	}

	public GridView getGridView() {
		return gv;
	}

	/**
	 * lv is bound only by ListDialog.
	 */
	public void setListAdapter(BaseAdapter adapter) {
		lv.setAdapter(adapter);
	}

	/**
	 * 设置内容将对话方框条目化
	 * 
	 * @data:设置内容的数目
	 * */
	public void setItems(String[] str) {
		// Each non-empty string becomes a one-key map row; null or empty entries are skipped, so
		// {"A", "", "B"} yields two rows.
		List<Map<String, String>> list_items = new ArrayList<Map<String, String>>();
		for (String item : str) {
			Map<String, String> map = new HashMap<String, String>();
			if (!TextUtils.isEmpty(item)) {
				map.put("listview_item_name", item);
				list_items.add(map);
			}

		}
		// Maps the single key to the text view inside each listview_item row.
		SimpleAdapter adapter = new SimpleAdapter(context, list_items,
				R.layout.listview_item, new String[] { "listview_item_name" },
				new int[] { R.id.listview_item_name });
		lv.setAdapter(adapter);
	}

	public void setCanceledOnTouchOutside2(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
	}

	public void setGravity2(int gravity) {
		if (dialog != null)
			dialog.getWindow().setGravity(gravity);
	}

	/**
	 * ProcessDialog already creates a timer in its constructor; other variants get one here but
	 * schedule nothing on it.
	 */
	public void show() {
		if (timer == null)
			timer = new Timer();
		if (timerEnabled)
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					timeoutHandler.sendEmptyMessage(0);
					elapsedSeconds++;
				}
			}, 0, 1000);
		// After dismiss the dialog is null, so nothing is shown.
		if (dialog != null)
			dialog.show();
	}

	public void setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
	}

	public void setDuration(long duration) {
	}

	// 关闭当前的dialog
	public void dismiss() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (dialog == null) {
			return;
		}
		// When the dialog is already hidden, the method returns before nulling it, so it can still
		// be shown again.
		if (!dialog.isShowing()) {
			return;
		}
		hideKeyboard();
		// Dismissing a dialog whose window has already left the window manager throws
		// IllegalArgumentException; here it is only logged.
		try {
			dialog.dismiss();
		} catch (IllegalArgumentException e) {
			LogUtils.logWarn("CloudDialog", "dialog dismiss error:" + e.getMessage());
		}
		dialog = null;
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		if (dialog != null)
			dialog.setOnDismissListener(listener);
	}

	public void setCancelButton(int cancelButtonText, ClickCallback callback) {
		setCancelButton(context.getResources().getString(cancelButtonText),
				callback);
	}

	/**
	 * An empty label keeps the layout's own text, but the callback is always replaced, even by
	 * null.
	 */
	public void setCancelButton(String cancelButtonText,
			final ClickCallback callback) {
		if (!TextUtils.isEmpty(cancelButtonText)) {
			cancel.setText(cancelButtonText);
		}
		this.cancelCallback = callback;
	}

	public void setConfirmButton(int confirmButtonText, ClickCallback callback) {
		setConfirmButton(context.getResources().getString(confirmButtonText),
				callback);
	}

	public void setConfirmButton(String confirmButtonText,
			final ClickCallback callback) {
		if (!TextUtils.isEmpty(confirmButtonText))
			confirm.setText(confirmButtonText);
		this.confirmCallback = callback;
	}

	public void setDismissOnConfirm(boolean dismissOnConfirm) {
		this.dismissOnConfirm = dismissOnConfirm;
	}

	/**
	 * Run by the variants' onClick before they dismiss, and by timeoutHandler on timeout.
	 */
	public static interface ClickCallback {
		public void onAction();
	}

	/**
	 * 超时时间
	 * 
	 * @param seconds
	 *            秒
	 * */
	public void setTimeoutSeconds(int seconds) {
		this.timeoutSeconds = seconds;
	}

	public void hideTitle() {
		if (title != null)
			title.setVisibility(View.GONE);
	}

	/**
	 * In test mode the spacer is hidden and the remaining buttons are stacked vertically;
	 * layout_bottom and holderView are bound only by MessageDialog.
	 */
	public void hideCancelButton() {
		if (cancel != null)
			cancel.setVisibility(View.GONE);
		// 测试模式下底部按钮纵向居中排列
		if (AppConfig.testModeFlag) {
			if (holderView != null)
				holderView.setVisibility(View.GONE);
			layout_bottom.setOrientation(LinearLayout.VERTICAL);
			layout_bottom.setGravity(Gravity.CENTER_HORIZONTAL);
		}
	}

	public void hideBottomLayout() {
		if (layout_bottom != null)
			layout_bottom.setVisibility(View.GONE);
	}

	public boolean isShowing() {
		if (dialog != null)
			return dialog.isShowing();
		return false;
	}

	/**
	 * Takes effect only for dialogs whose timer is running, so in the shown variants only for
	 * ProcessDialog.
	 */
	public void setTimeoutCallback(int timeoutSeconds,
			ClickCallback timeoutCallback) {
		this.timeoutSeconds = timeoutSeconds;
		this.timeoutCallback = timeoutCallback;
	}

	public Dialog getDialog() {
		return dialog;
	}

	/**
	 * Touches outside do not cancel by default; PicDialog, ListDialog and GridDialog turn this
	 * back on.
	 */
	public CloudDialog(Context context, int theme) {
		if (dialog != null)
			dialog.dismiss();
		this.context = context;
		dialog = new Dialog(this.context, theme);
		dialog.setCanceledOnTouchOutside(false);
	}

	public CloudDialog(Context context) {
		if (dialog != null)
			dialog.dismiss();
		this.context = context;
		dialog = new Dialog(this.context, R.style.all_dialog);
		dialog.setCanceledOnTouchOutside(false);
	}

	// 消息框
	public static class MessageDialog extends CloudDialog implements
			View.OnClickListener {

		private boolean inputMode;
		private EditText edit;
		private String selectedContent;

		public MessageDialog(Context context) {
			this(context, false);
		}

		/**
		 * In input mode the edit field replaces the text view, and confirm stays disabled until
		 * the text is non-empty and differs from the prefilled value.
		 */
		public MessageDialog(Context context, boolean inputMode) {
			super(context);
			this.inputMode = inputMode;
			timerEnabled = false;
			dialog.setContentView(R.layout.dialog);
			layout_bottom = (LinearLayout) dialog.findViewById(R.id.layout_bottom);
			title = (TextView) dialog.findViewById(R.id.title);
			content = (TextView) dialog.findViewById(R.id.content);
			edit = (EditText) dialog.findViewById(R.id.edit);
			cancel = (TextView) dialog.findViewById(R.id.cancle);
			confirm = (TextView) dialog.findViewById(R.id.confirm);
			holderView = dialog.findViewById(R.id.holder_view);
			cancel.setOnClickListener(this);
			confirm.setOnClickListener(this);

			if (inputMode) {
				content.setVisibility(View.GONE);
				edit.setVisibility(View.VISIBLE);
				confirm.setEnabled(false);
				edit.addTextChangedListener(new SimpleTextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// After setContent("abc"), typing "abcd" enables confirm, and going back
						// to "abc" or clearing the field disables it again.
						if (!s.toString().equals(selectedContent)
								&& !TextUtils.isEmpty(s.toString())) {
							confirm.setEnabled(true);
						} else {
							confirm.setEnabled(false);
						}
					}
				});
			} else {
				confirm.setEnabled(true);
			}
		}

		public void centerTitleLayout(){
			LinearLayout llLayout = (LinearLayout) dialog.findViewById(R.id.title_layout);

			llLayout.setGravity(Gravity.CENTER);
		}

		public void hideTitleLayout() {
			LinearLayout layout_title = (LinearLayout) dialog.findViewById(R.id.title_layout);
			layout_title.setVisibility(View.GONE);
		}

		/**
		 * Adds a watcher that enables confirm on any edit, including clearing the field.
		 */
		public void watchInput(boolean watchInput) {
			if (watchInput) {
				edit.addTextChangedListener(new SimpleTextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						super.afterTextChanged(s);
						confirm.setEnabled(true);
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						confirm.setEnabled(true);
					};
				});
			}
		}

		public EditText getEditText() {
			return edit;
		}

		/**
		 * Replaces all existing input filters with a single length limit.
		 */
		public void setMaxLength(int maxLength) {
			edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		}

		@Override
		public void setContent(String content) {
			// Null is ignored here, while the base setter hides the view; an empty string is set
			// as text and is not hidden.
			if(content == null) return;
			if (inputMode) {
				// Stored before setText so that the watcher fired by setText sees equal text and
				// keeps confirm disabled.
				selectedContent = content;
				edit.setText(content);
				edit.setSelection(content.length());
			} else {
				this.content.setText(content);
			}
		}

		@Override
		public void onClick(View v) {
			// Any click other than confirm counts as cancel; the callback runs before the dialog
			// is dismissed.
			if (v.getId() == R.id.confirm) {
				if (confirmCallback != null)
					confirmCallback.onAction();
				if (dialog != null && dismissOnConfirm)
					dismiss();
			} else {
				if (cancelCallback != null)
					cancelCallback.onAction();
				if (dialog != null)
					dismiss();
			}
		}

	}

	// 图片框
	public static class PicDialog extends CloudDialog {

		/**
		 * Binds no buttons, so the cancel and confirm setters have no views to work on; touching
		 * outside closes it.
		 */
		public PicDialog(Context context) {
			super(context);
			timerEnabled = false;
			dialog.setContentView(R.layout.pic_dialog);
			dialog.setCanceledOnTouchOutside(true);
			title = (TextView) dialog.findViewById(R.id.title);
			content = (TextView) dialog.findViewById(R.id.content);
			contentImg = (ImageView) dialog.findViewById(R.id.content_img);
		}
	}

	// 仅带确认按钮的消息框
	public static class TipDialog extends CloudDialog implements View.OnClickListener {

		/**
		 * Its confirm button always dismisses after the callback, whatever dismissOnConfirm says.
		 */
		public TipDialog(Context context) {
			super(context);
			timerEnabled = false;
			dialog.setContentView(R.layout.tip_dialog);
			title = (TextView) dialog.findViewById(R.id.title);
			content = (TextView) dialog.findViewById(R.id.content);
			confirm = (TextView) dialog.findViewById(R.id.confirm);
			confirm.setOnClickListener(this);
		}


		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.confirm) {
				if (confirmCallback != null)
					confirmCallback.onAction();
				if (dialog != null)
					dismiss();
			}
		}

	}

	// 处理中消息框
	public static class ProcessDialog extends CloudDialog {

		/**
		 * Turns the timer on, so show starts the once-a-second countdown that dismisses after
		 * timeoutSeconds (30 by default).
		 */
		public ProcessDialog(Context context) {
			super(context, R.style.Dialog_Half_Transparent);
			timerEnabled = true;
			timer = new Timer();
			dialog.setContentView(R.layout.dialogprocess);
			title = (TextView) dialog.findViewById(R.id.title);
			content = (TextView) dialog.findViewById(R.id.content);
		}

		/**
		 * The given layout should contain title and content ids; otherwise those fields are null
		 * and setTitle or setContent cannot use them.
		 */
		public ProcessDialog(Context context, int contentViews) {
			super(context, R.style.Dialog_Half_Transparent);
			timerEnabled = true;
			timer = new Timer();
			dialog.setContentView(contentViews);
			title = (TextView) dialog.findViewById(R.id.title);
			content = (TextView) dialog.findViewById(R.id.content);
		}

		@Override
		public void show() {
			super.show();
		}
	
		@Override
		public void dismiss() {
			super.dismiss();
		}

		/**
		 * 设置自定义layout布局上显示一个Dialog
		 * */
		public void setContentLayout(int resid) {
			dialog.setContentView(resid);
		}
	}
	public static class ListDialog extends CloudDialog {
		/**
		 * Rows come from setItems or setListAdapter.
		 */
		public ListDialog(Context context) {

			super(context);
			timerEnabled = false;
			dialog.setContentView(R.layout.listview_dialog);
			title = (TextView) dialog.findViewById(R.id.title);
			lv = (ListView) dialog.findViewById(R.id.dialog_listview);
			dialog.setCanceledOnTouchOutside(true);
		}
	}

	public static class GridDialog extends CloudDialog {
		/**
		 * The caller supplies the grid's adapter through getGridView.
		 */
		public GridDialog(Context context) {
			super(context);
			timerEnabled = false;
			dialog.setContentView(R.layout.grid_view_dialog);
			title = (TextView) dialog.findViewById(R.id.title);
			gv = (GridView) dialog.findViewById(R.id.dialog_grid_view);
			dialog.setCanceledOnTouchOutside(true);
		}

	}

	public static class InputDialog extends CloudDialog implements
			View.OnClickListener {

		/**
		 * The typed text is read through getContentEdit, for example inside the confirm callback.
		 */
		public InputDialog(Context context) {
			super(context);
			timerEnabled = false;
			dialog.setContentView(R.layout.input_dialog);
			title = (TextView) dialog.findViewById(R.id.title);
			content = (TextView) dialog.findViewById(R.id.content);
			content_edit = (EditText) dialog.findViewById(R.id.content_edit);
			cancel = (TextView) dialog.findViewById(R.id.cancle);
			confirm = (TextView) dialog.findViewById(R.id.confirm);
			cancel.setOnClickListener(this);
			confirm.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.confirm) {
				if (confirmCallback != null)
					confirmCallback.onAction();
				if (dialog != null && dismissOnConfirm)
					dismiss();
			} else {
				if (cancelCallback != null)
					cancelCallback.onAction();
				if (dialog != null)
					dismiss();
			}
		}

	}

	public static class ChangeEnvDialog extends CloudDialog implements
			View.OnClickListener {

		/**
		 * Two edit fields, read through getContentEdit and getContentEdit2.
		 */
		public ChangeEnvDialog(Context context) {
			super(context);
			timerEnabled = false;
			dialog.setContentView(R.layout.change_env_dialog);
			title = (TextView) dialog.findViewById(R.id.title);
			content_edit = (EditText) dialog.findViewById(R.id.content_edit);
			content_edit2 = (EditText) dialog.findViewById(R.id.content_edit2);
			cancel = (TextView) dialog.findViewById(R.id.cancle);
			confirm = (TextView) dialog.findViewById(R.id.confirm);
			cancel.setOnClickListener(this);
			confirm.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.confirm) {
				if (confirmCallback != null)
					confirmCallback.onAction();
				if (dialog != null && dismissOnConfirm)
					dismiss();
			} else {
				if (cancelCallback != null)
					cancelCallback.onAction();
				if (dialog != null)
					dismiss();
			}
		}

	}
}
