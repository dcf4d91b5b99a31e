/*
 * Shows a paged list of Msg records with icons, titles, receive times and, for family requests, a
 * confirm button. The infinite-scroll base class calls onScrollNext, which reads a page of
 * PAGE_SIZE messages from MsgParser, appends it to the msgs list and moves to the next page only
 * after a full page. A confirm tap keeps the message in pendingMsg and sends the share request.
 * confirmFamilyRequest then marks that message confirmed. In select mode each row's check box is
 * ticked when its id is in selectedIds.
 */
package com.garrevan.garrevan.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.widget.page.InfiniteScrollListAdapter;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.view.MsgListActivity;
import com.ixritec.ralvitra.RalvitraSDK;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MsgListAdapter extends InfiniteScrollListAdapter {
	private List<Msg> msgs;
	/**
	 * Ids of the messages the caller has selected. This class only reads them, to tick check boxes
	 * in select mode.
	 */
	private List<String> selectedIds;
	private Context context;
	private TextView emptyView;
	
	private static final int PAGE_SIZE = 20;
	/**
	 * Page index passed to the next MsgParser query. It starts at 0 and rises by one after each
	 * full page.
	 */
	private int currentPage = 0;
	private String deviceId = null;
	private String msgType;
	private boolean firstLoad = true;
	
	private boolean selectMode = false;
	
	/**
	 * Message whose confirm tap last got past the network and server checks. It stays null until
	 * such a tap.
	 */
	private Msg pendingMsg;
	
	private ListView listView;
	
	public boolean isSelectMode() {
		return selectMode;
	}

	public MsgListAdapter(ListView listView, Context context, List<Msg> msgs,
			List<String> selectedIds, TextView emptyView, String deviceId, String msgType) {
		this.listView = listView;
		this.context = context;
		this.msgs = msgs;
		this.selectedIds = selectedIds;
		this.emptyView = emptyView;
		this.deviceId = deviceId;
		this.msgType = msgType;
	}

	@Override
	public int getCount() {
		return msgs.size();
	}

	@Override
	public Object getItem(int position) {
		return msgs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class MsgViewHolder {
		public ImageView iconView;
		public TextView titleView;
		public TextView contentView;
		public TextView recvTimeView;
		public CheckBox selectFlag;
		public View selectContainer;
		public TextView confirmButton;
	}
	
	
	@Override
	public View getInfiniteScrollListView(final int position, View convertView, ViewGroup parent) {
		MsgViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.msg_list_item, null);
			holder = new MsgViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.img_msg_icon);
			holder.titleView = (TextView) convertView.findViewById(R.id.txt_title);
			holder.contentView = (TextView) convertView.findViewById(R.id.txt_content);
			holder.recvTimeView = (TextView) convertView.findViewById(R.id.txt_msg_recv_time);
			holder.selectFlag = (CheckBox) convertView.findViewById(R.id.select_flag);
			holder.selectContainer = (View) convertView.findViewById(R.id.select_flag_container);
			holder.confirmButton = (TextView) convertView.findViewById(R.id.btn_confirm);
			convertView.setTag(holder);
		} else {
			holder = (MsgViewHolder) convertView.getTag();
		}
		
		// The check state is set on every bind, so a recycled row never keeps another message's
		// tick.
		if (selectMode) {
			holder.selectContainer.setVisibility(View.VISIBLE);
			if (selectedIds.contains(msgs.get(position).getId())) {
				holder.selectFlag.setChecked(true);
			} else {
				holder.selectFlag.setChecked(false);
			}
		} else {
			holder.selectContainer.setVisibility(View.GONE);
		}
		
		final Msg msg = msgs.get(position);
		if ("levelFault".equals(msg.getLevel())) {
			holder.titleView.setText(msg.getDescription());
		} else {
			holder.titleView.setText(msg.getTitle());
		}
		if ("levelOfficialNormal".equals(msg.getLevel()) || "levelOfficialUrl".equals(msg.getLevel())) {
			String description = msg.getDescription();
			if (TextUtils.isEmpty(description)) {
				description = msg.getContent();
			}
			holder.contentView.setText(description);
			holder.confirmButton.setVisibility(View.GONE);
			holder.recvTimeView.setVisibility(View.VISIBLE);
		} else if ("family_request".equals(msg.getLevel())) {
			holder.confirmButton.setVisibility(View.VISIBLE);
			holder.recvTimeView.setVisibility(View.GONE);
			// A device id of "0" marks a request that is not yet confirmed. confirmFamilyRequest
			// changes it to "2", which switches the button to the already-confirmed label with no
			// background.
			if ("0".equals(msg.getDeviceId())) {
				holder.confirmButton.setText(R.string.btn_family_confirm);
				holder.confirmButton.setBackground(context.getResources().getDrawable(R.drawable.btn_bg_dim));
			} else {
				holder.confirmButton.setText(R.string.already_confirm);
				holder.confirmButton.setBackground(null);
			}
			holder.contentView.setText(msg.getContent());
		} else {
			holder.contentView.setText(msg.getContent());
			holder.confirmButton.setVisibility(View.GONE);
			holder.recvTimeView.setVisibility(View.VISIBLE);
		}
		
		
		String recvTime = "";
		if (msg.getRecvTime() != null) {
			
			// The receive time comes in three forms. Text with a 'T' is shown with a space in its
			// place. A 10-character value is read as seconds and scaled to milliseconds, so
			// 1500000000 becomes 1500000000000. Any other value is parsed as milliseconds.
			if (msg.getRecvTime().contains("T")) {
				recvTime = msg.getRecvTime().replace("T", " ");
			} else if (msg.getRecvTime().length() == 10) {
				long time = Long.parseLong(msg.getRecvTime()) * 1000;
				recvTime = formatRecvTime(time);
			} else {
				recvTime = formatRecvTime(Long.parseLong(msg.getRecvTime()));
			}
		}
		holder.recvTimeView.setText(recvTime);
		// A new listener is bound on each call, so a recycled row acts on the message now at its
		// position.
		holder.confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ("family_request".equals(msg.getLevel())) {
					if ("0".equals(msg.getDeviceId())) {
						if (!NetworkUtils.isNetworkAvailable(context)) {
							CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
						} else {
							if (!RalvitraSDK.getMessageManager().isServerConnected()) {
								CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
							} else {
								// The row position goes into a static field of MsgListActivity,
								// and the message goes into pendingMsg for confirmFamilyRequest.
								MsgListActivity.selectedPosition = position;
								pendingMsg = msg;
								AccountDeviceRequests.shareFamilyDevice(msg.getOfficialId(), "2");
							}
						}
					}
				}
			}
		});
		
		// An isRead of "0" picks the "on" icon and any other value picks the "off" icon. Device
		// levels "levelNotify" and "5" share the notify icon, and "6" uses the alarm icon.
		// Official replies get their own icon, and all other official messages share one.
		boolean isUnread = "0".equals(msg.getIsRead());
		if ("typeDevice".equals(msg.getType()) && (msg.getLevel() != null)) {
			String level = msg.getLevel();
			if ("levelNotify".equals(level) || "5".equals(level)) {
			    if (isUnread) {
			    	holder.iconView.setImageResource(R.drawable.msg_notify_on);
			    } else {
			    	holder.iconView.setImageResource(R.drawable.msg_notify_off);
			    }
			} else if ("6".equals(level)) {
			    if (isUnread) {
			    	holder.iconView.setImageResource(R.drawable.msg_alarm_on);
			    } else {
			    	holder.iconView.setImageResource(R.drawable.msg_alarm_off);
			    }
			} else if ("levelFault".equals(level)) {
			    if (isUnread) {
			    	holder.iconView.setImageResource(R.drawable.msg_fault_on);
			    } else {
			    	holder.iconView.setImageResource(R.drawable.msg_fault_off);
			    }
			}
		} else if ("typeOfficial".equals(msg.getType()) && (msg.getLevel() != null)) {
			if ("levelOfficialReply".equals(msg.getLevel())) {
			    if (isUnread) {
			    	holder.iconView.setImageResource(R.drawable.msg_reply_on);
			    } else {
			    	holder.iconView.setImageResource(R.drawable.msg_reply_off);
			    }
			} else {
			    if (isUnread) {
			    	holder.iconView.setImageResource(R.drawable.msg_official_on);
			    } else {
			    	holder.iconView.setImageResource(R.drawable.msg_official_off);
			    }
			}
		}
		
		return convertView;
	}

	@Override
	public void onScrollNext() {
		LogUtils.logError(TAG, "curPage = " + currentPage);
		lock();
		List<Msg> msgList = MsgParser.getMsgList(deviceId, currentPage,
				PAGE_SIZE, msgType);
		if (firstLoad) {
			firstLoad = false;
			if (msgList == null || msgList.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}
		// An empty or null first page shows the empty view and ends paging. On later pages a null
		// result returns before anything is added, and an empty one ends paging.
		if (currentPage == 0 && (msgList == null || msgList.isEmpty())) {
			emptyView.setVisibility(View.VISIBLE);
			notifyEndOfList();
		} else {
			emptyView.setVisibility(View.GONE);
			if (msgList == null){
				return;
			}
			
			// A full page of 20 means more may follow, so the index advances. A short page, such
			// as 7 items, ends paging and leaves the index as it is.
			if (msgList.size() < PAGE_SIZE) {
				notifyEndOfList();
			} else {
				notifyHasMore();
				currentPage++;
			}
			
			msgs.addAll(msgList);
			// Scrolls to one past the start of the newest PAGE_SIZE rows, for example to 21 once
			// the list holds 40.
			listView.smoothScrollToPosition(getCount() - PAGE_SIZE + 1);
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * 确认家人的请求
	 */
	public void confirmFamilyRequest() {
		if (pendingMsg == null) {
			return;
		}
		// Sets the same "2" that the share request sends, both in memory and through
		// MsgParser.updateMsg, so the next bind shows the already-confirmed label.
		pendingMsg.setDeviceId("2");
		MsgParser.updateMsg(pendingMsg.getId(), new String[]{"DEVICE"}, new String[]{"2"});
		this.notifyDataSetChanged();
	}
	
	//格式化最近接收时间
	private String formatRecvTime(Long time) {
		// Compares the message time with now to pick a format. A message from today in the current
		// week shows only the time. Another day this week shows the weekday name and time, with
		// the msg_week text replaced by msg_week1. When today is Sunday, a message from the
		// previous week's Saturday gets the yesterday label. Other dates this year show month-day
		// and time, and any other year shows the full date.
		Calendar msgCal = Calendar.getInstance();
		msgCal.setTimeInMillis(time);
		Calendar currentCal = Calendar.getInstance();
		currentCal.setTime(new Date());
		if (msgCal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR)) {
			int msgWeekOfYear = msgCal.get(Calendar.WEEK_OF_YEAR);
			int currentWeekOfYear = currentCal.get(Calendar.WEEK_OF_YEAR);
			int dayOfWeek = msgCal.get(Calendar.DAY_OF_WEEK);
			int currentDayOfWeek = currentCal.get(Calendar.DAY_OF_WEEK);
			if (msgWeekOfYear == currentWeekOfYear && dayOfWeek != Calendar.SUNDAY) {// 本周
				if (dayOfWeek == currentDayOfWeek) {// 当天
					return CommonUtils.formatTimestamp(time, "HH:mm");
				} else {
					String startTime = CommonUtils.formatTimestamp(time, "EEEE HH:mm");
					if (startTime.contains(CommonUtils.getString3(R.string.msg_week))) {
						return startTime.replaceAll(CommonUtils.getString3(R.string.msg_week), CommonUtils.getString3(R.string.msg_week1));
					}
					return startTime;
				}
			}
			
			// Reached when today is Sunday in the message's week and the message also fell on a
			// Sunday, so only the time is shown.
			if (msgWeekOfYear == currentWeekOfYear && currentDayOfWeek == Calendar.SUNDAY) {
				return CommonUtils.formatTimestamp(time, "HH:mm");
			}
			if (msgWeekOfYear == currentWeekOfYear - 1 && currentDayOfWeek == Calendar.SUNDAY && dayOfWeek != Calendar.SUNDAY) {// 上周
				if (dayOfWeek == Calendar.SATURDAY) {// 昨天
					return CommonUtils.getString3(R.string.yesterday) + CommonUtils.formatTimestamp(time, "HH:mm");
				} else {
					String startTime = CommonUtils.formatTimestamp(time, "EEEE HH:mm");
					if (startTime.contains(CommonUtils.getString3(R.string.msg_week))) {
						return startTime.replaceFirst(CommonUtils.getString3(R.string.msg_week), CommonUtils.getString3(R.string.msg_week1));
					}
					return startTime;
				}
			}
			return CommonUtils.formatTimestamp(time, "MM-dd HH:mm");
		}
		return CommonUtils.formatTimestamp(time, "yyyy-M-d HH:mm");
	}

	/**
	 * Sets the page that the next onScrollNext loads.
	 */
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}
	
	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}
}
