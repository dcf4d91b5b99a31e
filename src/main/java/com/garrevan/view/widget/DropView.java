/*
 * Shows a drop-down menu in a PopupWindow anchored to another view in an XmlContainer. Its
 * ItemView children fill a ListView through ItemListAdapter. The popup, its divider, its item
 * selector and its margins are built once, on the first showDrop(), and reused afterwards. A click
 * dispatches on the item's type: "define" runs the item's own listeners, and the other types open
 * an activity or send a BroadcastHandler message carrying the device data.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.R;
import com.garrevan.view.container.ConfigManager;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Listener;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ExpressionEvaluator;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.view.view.ItemListAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class DropView extends BaseView implements AdapterView.OnItemClickListener {
	private final static String TAG = DropView.class.getSimpleName();
	/**
	 * The divider is applied only when dividerColor is set; dividerHeight is then read as whole
	 * pixels and defaults to 1.
	 */
	private String dividerColor = null;
	private String dividerHeight = null;

	private PopupWindow popupWindow = null;
	/**
	 * x偏移值
	 */
	private String offX = "0";
	/**
	 * y偏移值
	 */
	private String offY = "0";

	/**
	 * These values are compared with ItemView.getType() in onItemClick to choose what a click
	 * does.
	 */
	public final static String DELETEDEVICE = "deleteDevice";
	public final static String SHAREDEVICE = "shareDevice";
	public final static String SHAREDFRIEND = "shareFriend";
	public final static String DEVICEMESSAGE = "deviceMessage";
	public final static String UPDATENAME = "updateName";
	public final static String UPDATEWIFI = "updateWifi";
	public final static String HISTORY = "history";
	public final static String DEVICEUSERS = "deviceUsers";
	public final static String FEEDBACK = "feedback";
	//自定义选项
	public final static String DEFINE = "define";
	public final static String HELP = "help";
	public final static String UPGRADE = "upgrade";
	public final static String ABOUT = "about";
	public final static String MATCHDEVICETYPE = "matchDeviceType";

	private LinearLayout layout = null;

	/**
	 * Holds either a single colour or image, or a "normal,pressed" pair separated by a comma.
	 */
	private String itemBkImg = null;

	public DropView(Context context) {
		super(context);
		// The popup shows this wrapper, while view points at the ListView inside it. Because it is
		// added to a LinearLayout, the list gets LinearLayout.LayoutParams, a MarginLayoutParams
		// subclass, which initDrop relies on when it casts.
		layout = new LinearLayout(context);
		ListView listView = new ListView(context);
		layout.addView(listView);
		this.view = listView;
		view.setId(sViewId);
	}

	private void initDrop() {
		ListView listView = (ListView) view;
		listView.setOnItemClickListener(this);
		if (dividerColor != null) {
			listView.setDivider(new ColorDrawable(Color.parseColor(dividerColor)));
			if (dividerHeight != null) {
				listView.setDividerHeight(Integer.parseInt(dividerHeight));
			} else {
				listView.setDividerHeight(1);
			}
		} else {
			listView.setDivider(null);
		}
		// The adapter is built from the same children list that onItemClick indexes by position.
		ItemListAdapter ada = new ItemListAdapter(context, children, xmlContainer);
		listView.setAdapter(ada);
		if (itemBkImg != null) {
			// indexOf > 0 means a string that starts with a comma is treated as a single value.
			// For example, "#FFFFFF,#DDDDDD" gives white for the normal state and grey for the
			// pressed state; parts after the second are ignored.
			if (itemBkImg.indexOf(",") > 0) {
				String[] img = itemBkImg.split(",");
				String norImg = img[0];
				String preImg = img[1];
				StateListDrawable drawable = new StateListDrawable();
				Drawable n = null;
				if (norImg.startsWith("#")) {
					n = new ColorDrawable(Color.parseColor(norImg));
				} else {
					n = loadImg(img[0]);
				}
				Drawable p = null;
				if (preImg.startsWith("#")) {
					p = new ColorDrawable(Color.parseColor(preImg));
				} else {
					p = loadImg(img[1]);
				}
				// StateListDrawable uses the first state set that matches. The first four sets
				// require not-pressed: unfocused shows n and focused shows p. Any pressed state
				// falls through to the last two entries and shows p.
				drawable.addState(new int[] { -android.R.attr.state_focused, -android.R.attr.state_selected,
						-android.R.attr.state_pressed }, n);
				drawable.addState(new int[] { -android.R.attr.state_focused, android.R.attr.state_selected,
						-android.R.attr.state_pressed }, n);
				drawable.addState(new int[] { android.R.attr.state_focused, -android.R.attr.state_selected,
						-android.R.attr.state_pressed }, p);
				drawable.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_selected,
						-android.R.attr.state_pressed }, p);
				drawable.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_pressed }, p);
				drawable.addState(new int[] { android.R.attr.state_pressed

				}, p);
				listView.setSelector(drawable);
			} else {
				Drawable d = null;
				if (itemBkImg.startsWith("#")) {
					d = new ColorDrawable(Color.parseColor(itemBkImg));
				} else {
					d = loadImg(itemBkImg);
				}
				listView.setSelector(d);
			}
		}

		ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// This cast succeeds only because the list was added to a LinearLayout in the constructor.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) layoutParams;
		// Scaled margins are rounded to ints: 7 for left and top, 13 for bottom.
		int f = CommonUtils.roundToInt(xmlContainer.scaleFont("7"));
		lp.leftMargin = f;
		lp.topMargin = f;
		lp.bottomMargin = CommonUtils.roundToInt(xmlContainer.scaleFont("13"));
		// The width comes from the rounded w, and the height wraps the list.
		popupWindow = new PopupWindow(layout, CommonUtils.roundToInt(w), ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable plus outside-touchable lets outside touches and back presses dismiss the
		// popup; a background drawable is set on every branch below.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		if (bkImg != null) {
			if (bkImg.startsWith("#")) {
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor(bkImg)));
			} else {
				popupWindow.setBackgroundDrawable(loadImg(bkImg));
			}
		} else {
			popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.dialog_drawable));
		}
	}

	@Override
	public void close() {
		if (children != null) {
			for (BaseView child : children) {
				child.close();
			}
		}
		super.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemview, int position, long id) {
		// The position maps directly into children because the adapter was built from that list;
		// every child is assumed to be an ItemView.
		ItemView itemView = (ItemView) children.get(position);
		if (itemView != null) {
			String type = itemView.getType();
			if (type.equals(DEFINE)) {
				popupWindow.dismiss();
				// The popup closes first. The listeners run only when enable parses as true
				// (case-insensitive); otherwise the warning, if any, is shown with its variables
				// replaced.
				if (itemView.listeners != null && Boolean.parseBoolean(itemView.enable)) {
					for (Listener listener : itemView.listeners) {
						DeviceViewHelper.executeCondition(xmlContainer, listener.getCondition());
					}
				} else {
					String warning = itemView.getWarn();
					if (warning != null) {
						ViewUtils.showToastText(ExpressionEvaluator.replaceVariables(xmlContainer, warning));
					}
				}
				return;
			} else if (xmlContainer.getDevice().isVirtual()) {
				ViewUtils.showToastRes(R.string.virtual_device_no_opera);
				return;
			}
			if (type.equals(HELP)) {
				// The help screen opens only when help info exists for the device model; otherwise
				// the popup stays open.
				if (ConfigManager.getHelpInfo(xmlContainer.getDevice().getModel()) != null) {
					popupWindow.dismiss();
					Intent intent = new Intent(context, HelpView.class);
					intent.putExtra("deviceId", xmlContainer.getDevice().getDeviceId());
					context.startActivity(intent);
				}
				return;
			} else if (type.equals(HISTORY)) {
				popupWindow.dismiss();
				Intent intent = new Intent(context, HistoryView.class);
				context.startActivity(intent);
				return;
			} else if (type.equals(FEEDBACK)) {
				// "feedback" returns without dismissing the popup or sending anything.
				return;
			} else if (type.equals(DEVICEMESSAGE)) {
				popupWindow.dismiss();
				BroadcastHandler.sendMsg(2033, xmlContainer.getDevice().getDeviceId());
				return;
			} else if (type.equals(SHAREDFRIEND)) {
				popupWindow.dismiss();
				BroadcastHandler.sendMsg(2034, xmlContainer.getDevice().getDeviceId());
			}

			if (type.equals(SHAREDEVICE)) {
				popupWindow.dismiss();
				BroadcastHandler.sendMsg(2032, xmlContainer.getDevice().getDeviceId());
				return;
			} else if (type.equals(UPDATENAME)) {
				popupWindow.dismiss();
				BroadcastHandler.sendMsg(2035);
				return;
			} else if (type.equals(DELETEDEVICE)) {
				popupWindow.dismiss();
				BroadcastHandler.sendMsg(2036);
				return;
			} else if (type.equals(UPDATEWIFI)) {
				popupWindow.dismiss();
				BroadcastHandler.sendMsg(2037);
				return;
			} else if (type.equals(DEVICEUSERS)) {
				popupWindow.dismiss();
				BroadcastHandler.sendMsg(2055);
				return;
			} else if (type.equals(UPGRADE)) {
				popupWindow.dismiss();
				BroadcastHandler.sendMsg(2038);
				return;
			} else if (type.equals(ABOUT)) {
				String helpUrl = itemView.getHelpUrl();
				String questionUrl = itemView.getQuestionUrl();
				String showReset = itemView.getShowReset();
				String showUpgrade = itemView.getShowUpgrade();
				// Only non-null fields are put into attr. attr is created before the puts, so a
				// JSONException leaves it partly filled, and it is still sent.
				JSONObject attr = null;
				try {
					attr = new JSONObject();
					if (helpUrl != null) {
						attr.put("helpUrl", helpUrl);
					}
					if (questionUrl != null) {
						attr.put("questionUrl", questionUrl);
					}
					if (showReset != null) {
						attr.put("showReset", showReset);
					}
					if (showUpgrade != null) {
						attr.put("showUpgrade", showUpgrade);
					}
					LogUtils.logError(TAG, "attr =" + attr.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				popupWindow.dismiss();
				BroadcastHandler.sendMsg(2039, attr);
			}
			if (type.equals(MATCHDEVICETYPE)) {
				popupWindow.dismiss();
				BroadcastHandler.sendMsg(2062);
				return;
			}
		}
	}

	public void showDrop(XmlContainer container, String attachId) {
		// layout() runs on every showDrop(), before initDrop() reads w.
		this.layout();
		// The popup is built once, so later changes to the divider, background or selector fields
		// are not reapplied.
		if (popupWindow == null) {
			initDrop();
		}
		// The offsets are parsed on every call; a non-numeric offX or offY throws
		// NumberFormatException.
		int xOff = Integer.parseInt(offX);
		int yOff = Integer.parseInt(offY);

		// The anchor is looked up by attachId in the container passed in, not in xmlContainer.
		popupWindow.showAsDropDown(container.getView(attachId).getView(), xOff, yOff);

	}

}
