/*
 * Shows a paged, pull-to-refresh list of left messages and opens a detail screen for the tapped
 * entry. Each query sends a MsgListRequest through HttpUtil. The answer comes back to the
 * BroadcastHandler field, which is registered in the constructor and removed in close(), under a
 * msg.what code. The 10013 case parses the JSON page and merges it into dataList, and the failure
 * cases show a tap-to-retry layout. refreshWay records which gesture started the pending request.
 * The success and failure paths read it to finish the header or footer animation and then reset it
 * to null.
 */
package com.garrevan.view.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.HttpUtil;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.view.R;
import com.garrevan.view.request.ImageDownloadRequest;
import com.garrevan.view.request.MarkReadRequest;
import com.garrevan.view.request.MsgDetailRequest;
import com.garrevan.view.request.MsgListRequest;
import com.garrevan.view.custom.XListView;
import com.garrevan.view.domain.LeaveMsgInfo;
import com.garrevan.view.helper.ViewGlobal;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBoardView extends BaseView implements XListView.IXListViewListener {
	private static String TAG = "MessageBoardView";
	private CloudDialog dialog = null;// 正在加载的圆圈
	private View failLayout;// 显示点击加载的布局
	private MyAdapter myAdapter;
	private XListView listview;
	private List<LeaveMsgInfo> dataList;
	private List<LeaveMsgInfo> newDataList;
	private RelativeLayout bg;
	/**
	 * Page size passed to every MsgListRequest.
	 */
	private final int count = 5;
	/**
	 * Page index for load-more. It is raised before the request and lowered again when that page
	 * comes back empty (initPage) or fails (initFailFreshView).
	 */
	private int page = 0;
	/**
	 * Stays true until the user first refreshes, loads more or taps retry. While true, queries
	 * show no loading dialog, and an empty answer sets the empty background instead of a toast.
	 */
	private boolean isFirst = true;
	/**
	 * Cleared when a pull-down returns nothing newer than the current head, and set back to true
	 * by initFreshView once the hint has been shown.
	 */
	private boolean hasNew=true;
	private ViewHoler viewHoler = null;
	private LayoutInflater inflater;
	/**
	 * Caches one inflated row per position, so convertView is ignored and rows are never recycled.
	 * The cache grows with the number of positions shown and is never cleared.
	 */
	private HashMap<Integer, View> lmap = new HashMap<Integer, View>();

	public MessageBoardView(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.leavemsg_fail_layout, null);
		dataList = new ArrayList<LeaveMsgInfo>();
		// The handler field is already set here because instance field initializers run before the
		// rest of the constructor body.
		handler.addSelf(handler);
	}

	/**
	 * Holds null, "drop-down" or "pulling-up". It must be set before the query is sent, because
	 * the response handler branches on it.
	 */
	private String refreshWay;

	@Override
	public void close() {
		super.close();
		handler.removeSelf(handler);
	}

	@Override
	public void show() {
		super.show();
		// The views are looked up only here, so show() must run before any broadcast reaches the
		// handler cases that use listview, bg or failLayout.
		listview = (XListView) view.findViewById(R.id.xlistview);
		listview.setDivider(new ColorDrawable(Color.WHITE));
		listview.setDividerHeight(CommonUtils.dip2px(context, 4));
		bg = (RelativeLayout) view.findViewById(R.id.bg);
		failLayout = view.findViewById(R.id.fail_layout);// 上面三个控件组成xml文件
		myAdapter = new MyAdapter();
		listview.setAdapter(myAdapter);
		listview.setXListViewListener(this);
		listview.getmFooterView().setState(0);
		// isFirst is still true at this point, so the first load shows no loading dialog.
		queryDataSource(false);

		// 点击提示加载的布局 进入
		failLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A retry tap counts as a plain query: no gesture, so the dialog is shown and an
				// empty answer produces a toast.
				refreshWay = null;
				isFirst = false;
				queryDataSource(false);
			}
		});

	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view1 = null;
			if (lmap.get(position) == null) {
				viewHoler = new ViewHoler();
				view1 = inflater.inflate(R.layout.xlistview_item1, null);
				viewHoler.rel_toot = (RelativeLayout) view1.findViewById(R.id.rel_root);
				viewHoler.iv_shoucang = (ImageView) view1.findViewById(R.id.iv_shoucang);
				viewHoler.tv_time = (TextView) view1.findViewById(R.id.tv_time);
				viewHoler.tv_ttime = (TextView) view1.findViewById(R.id.tv_ttime);
				viewHoler.recv_peo = (TextView) view1.findViewById(R.id.recv_peo);
				viewHoler.rel_bg = (TextView) view1.findViewById(R.id.rel_bg);
				viewHoler.read_yn = (ImageView) view1.findViewById(R.id.read_yn);
				viewHoler.card_bg = (ImageView) view1.findViewById(R.id.card_bg);
				viewHoler.iv_content=(ImageView) view1.findViewById(R.id.iv_content);
				lmap.put(position, view1);
				view1.setTag(viewHoler);
			} else {
				view1 = lmap.get(position);
				viewHoler = (ViewHoler) view1.getTag();
			}

			// The listener is reattached on every bind so that it captures the current position.
			viewHoler.rel_toot.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LeaveMsgInfo info = dataList.get(position);
					// A read flag of "0" is flipped locally right away and a mark-read request is
					// sent. The row is redrawn without waiting for the server.
					if (info.getReadFlag().equals("0")) {
						info.setReadFlag("1");
						HttpUtil.execute(new MarkReadRequest(info.getMsgId(), "1"));
						myAdapter.notifyDataSetChanged();
					}
					// The detail request is sent only when no directory exists yet for this
					// message id under the base directory.
					String dataDir = Constant.cloudBaseDirAlt + File.separator + info.getMsgId();
					File file = new File(dataDir);
					if (!file.exists()) {
						HttpUtil.execute(new MsgDetailRequest(info.getMsgId()));
					}
					// These are kept so the 10017 and 10015 retry cases resend for the last tapped
					// message.
					selectedMsgid = info.getMsgId();
					selectedItem = position;
					String pageName = info.getImageUrl();
					if (pageName != null && !pageName.equals("")) {
						// Takes the file base name without its extension. For example,
						// "a/b/photo.jpg" has its last slash at 3 and its dot at 9, so the result
						// is substring(4,9) = "photo". If there is no dot after the last slash,
						// the rest of the string is kept.
						int dot = pageName.lastIndexOf(".");
						pageName = pageName.substring(pageName.lastIndexOf("/") + 1, dot > pageName.lastIndexOf("/") ? dot : pageName.length());

					}
					Intent intent = new Intent("action_show_msg_detail");
					// The "pageName" extra carries the message id and "msgInfo" carries the image
					// base name, as the keys stand.
					intent.putExtra("pageName", selectedMsgid);
					intent.putExtra("msgInfo", pageName);
					intent.putExtra("msg-time", info.getTime());
					AppContext.context.startActivity(intent);
				}
			});
			LeaveMsgInfo info = dataList.get(position);
			// Fields are filled with optString, so a missing image id arrives as "" and selects
			// the no-image card.
			if (info.getImageUrl().equals("")) {
				viewHoler.card_bg.setImageResource(R.drawable.liuyan_n);
			} else {
				viewHoler.card_bg.setImageResource(R.drawable.liuyan_y);
				// Unlike the click handler, this keeps the extension, so "a/b/photo.jpg" gives
				// "photo.jpg". That name is both the tag and the storage file name.
				String pageName = info.getImageUrl().substring(info.getImageUrl().lastIndexOf("/")+1);
				viewHoler.iv_content.setTag(pageName);
				// A missing image is only requested here. It is drawn on a later bind, once the
				// file exists and the adapter is notified.
				if(!ImageStorageUtils.imageFileExists(pageName)){
					HttpUtil.execute(new ImageDownloadRequest(info.getImageUrl()));
				}else {
					if(viewHoler.iv_content.getTag() != null && viewHoler.iv_content.getTag().equals(pageName)){
						viewHoler.iv_content.setImageDrawable(ImageStorageUtils.loadImageDrawable(null, pageName));
					}
				}
			}
				
			// Each recipient is followed by a space, so ["A","B"] shows as "A B ".
			String[] users = info.getUsers();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < users.length; i++) {
				String s = users[i];
				sb.append(s+" ");
			}
			if (info.getReadFlag().equals("1")) {
				viewHoler.read_yn.setVisibility(View.GONE);
			}else{
				viewHoler.read_yn.setVisibility(View.VISIBLE);
			}
			if (info.getFlag().equals("1")) {
				viewHoler.iv_shoucang.setImageResource(R.drawable.shoucang);
			}else{
				viewHoler.iv_shoucang.setImageResource(R.drawable.shoucang_n);
			}

			viewHoler.recv_peo.setText(sb.toString());
			// calTime returns either "hh:mm a" (two tokens) or "date weekday time marker" (four
			// tokens). After the Chinese AM/PM markers become "AM"/"PM", a two-token result such
			// as "03:15 PM" goes to tv_time. A four-token result containing "周" puts the date and
			// weekday in tv_time and the time and marker in tv_ttime.
			if (!info.getTime().equals("")) {
				String tt = calTime(Long.parseLong(info.getTime()));
				if(tt.contains("下午")){
					tt=tt.replace("下午", "PM");
				}else {
					tt=tt.replace("上午", "AM");
				}
				String[] as = tt.split(" ");
				if (tt.contains("周")) {
					viewHoler.tv_ttime.setVisibility(View.VISIBLE);
					viewHoler.tv_ttime.setText(as[2] + " " + as[3]);
					viewHoler.tv_time.setText(as[0] + " " + as[1]);
				} else {
					viewHoler.tv_ttime.setVisibility(View.GONE);
					viewHoler.tv_time.setText(as[0] + " " + as[1]);
				}
			}
			return view1;
		}

	}

	/**
	 * Holds one row's child views, stored as that row's tag. The outer viewHoler field is
	 * overwritten on each getView.
	 */
	private class ViewHoler {
		private RelativeLayout rel_toot;
		private ImageView iv_shoucang;
		private TextView tv_time;
		private TextView tv_ttime;
		private TextView recv_peo;
		private TextView rel_bg;
		private ImageView read_yn;
		private ImageView card_bg;
		private ImageView iv_content;
	}

	private String selectedMsgid;
	private int selectedItem;
	private int requestCount = 0;
	private int requestDetailCount = 0;
	/**
	 * Receives the request results posted for this view. Each case runs on the message's msg.what
	 * code.
	 */
	protected BroadcastHandler handler = new BroadcastHandler() {

		@Override
		public void dispatchMessage(Message msg) {

			super.dispatchMessage(msg);
			switch (msg.what) {
			case 9010: {
				// Closes the loading dialog, and shows the retry layout only if nothing has loaded
				// yet.
				showLoading(false);
				if (null != dataList && dataList.size() == 0) {
					showFail(true);
				}
			}
				break;
			case 10017: {
				// The counter is never reset, so over the view's lifetime at most two detail
				// resends are made. Case 10015 follows the same rule for mark-read.
				requestDetailCount++;
				if (requestDetailCount < 3)
					HttpUtil.execute(new MsgDetailRequest(selectedMsgid));
			}
				break;
			case 10015: {
				requestCount++;
				if (requestCount < 3)
					HttpUtil.execute(new MarkReadRequest(selectedMsgid, "1"));
			}
				break;
			case 10018: {
				myAdapter.notifyDataSetChanged();
			}
				break;
			case 10014: {
				showLoading(false);
				if (dataList.size() == 0) {
					showFail(true);
				}
				// This reads refreshWay before clearing it. For a pull-up it also rolls page back.
				initFailFreshView(refreshWay);
				if (refreshWay != null) {
					refreshWay = null;
				}
			}
				break;
			case 10013: {

				// A null payload is ignored and refreshWay is left unchanged.
				if (msg.obj == null) {
					return;
				}
				if (dataList == null) {
					dataList = new ArrayList<LeaveMsgInfo>();
				}
				JSONObject jo = (JSONObject) msg.obj;
				newDataList = new ArrayList<LeaveMsgInfo>();
				try {
					// getJSONArray throws if "data" or an item's "users" is missing. Parsing stops
					// there, but the items already added stay in newDataList.
					JSONArray arry = jo.getJSONArray("data");
					for (int i = 0; i < arry.length(); i++) {
						JSONObject joo = arry.getJSONObject(i);
						LeaveMsgInfo msgInfo = new LeaveMsgInfo();
						msgInfo.setMsgId(joo.optString("id"));
						msgInfo.setTime(joo.optString("ts"));
						msgInfo.setReadFlag(joo.optString("read"));
						msgInfo.setImageUrl(joo.optString("imgFileId"));
						msgInfo.setFlag(joo.optString("flag"));
						JSONArray arry2 = joo.getJSONArray("users");
						String[] users = new String[arry2.length()];
						for (int j = 0; j < arry2.length(); j++) {
							users[j] = arry2.getString(j);
						}
						msgInfo.setUsers(users);
						newDataList.add(msgInfo);
						// The ordering comes from LeaveMsgInfo's compareTo. Sorting inside the
						// loop reorders the partial list after each item.
						Collections.sort(newDataList);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				showLoading(false);
				showFail(false);

				// An empty page is handled by gesture. On the first load the empty background is
				// set. On a retry a toast is shown. On a pull-down the list is cleared and hidden.
				// On a pull-up page is decremented, so the same page is asked for next time.
				if (newDataList.size() == 0) {
					if (isFirst) {
						bg.setBackgroundResource(R.drawable.leavemsg_none);
					}
					if (refreshWay == null && !isFirst) {
						CommonUtils.showShortToastRes(R.string.leavemsg_none);
					}
					if (refreshWay != null && refreshWay.equals("drop-down")) {

						dataList.clear();
						myAdapter.notifyDataSetChanged();
						listview.setVisibility(View.INVISIBLE);
						bg.setBackgroundResource(R.drawable.leavemsg_none);
					}
					initPage(refreshWay);
					initFreshView(refreshWay);
					refreshWay = null;

				} else {
					listview.setVisibility(View.VISIBLE);
					// The first non-empty page is copied as is. Merging and sorting apply only
					// once data exists.
					if (dataList.size() == 0) {
						dataList.addAll(newDataList);
					} else {
						bg.setBackgroundColor(Color.parseColor("#ffffff"));
						// Compares the first entries of both lists. A current head time equal to
						// or later than the new head marks the pull-down as having nothing new.
						// Both "ts" values must parse as a long.
						LeaveMsgInfo info = dataList.get(0);
						LeaveMsgInfo info1 = newDataList.get(0);
						if (refreshWay != null && refreshWay.equals("drop-down")) {
							if ((Long.parseLong(info.getTime()) > Long.parseLong(info1.getTime()))
									|| (Long.parseLong(info.getTime()) == Long.parseLong(info1.getTime()))) {
								hasNew = false;
							}
						}

						// Entries equal under LeaveMsgInfo.equals are replaced by the fresh copy,
						// so duplicates never accumulate. The position change is undone by the
						// sort that follows.
						for (int i = 0; i < newDataList.size(); i++) {
							if (dataList.contains(newDataList.get(i))) {
								dataList.remove(newDataList.get(i));
								dataList.add(newDataList.get(i));
							} else {
								dataList.add(newDataList.get(i));
							}

						}
					}
					// Must run before refreshWay is cleared, because it picks the header or footer
					// to stop.
					initFreshView(refreshWay);
					refreshWay = null;
					Collections.sort(dataList);
					myAdapter.notifyDataSetChanged();

				}
			}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * @param b
	 * @Description 设置点击加载 显示布局
	 */
	public void showFail(boolean b) {
		// Before showing the retry layout, a toast names the cause: no network, or a network that
		// is up while ViewGlobal.host reports no connection.
		if (b) {
			if(NetworkUtils.isNetworkAvailable(context)){
				if(!ViewGlobal.host.isConnected()){
					CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
				}
			}else {
				CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
			}

			failLayout.setVisibility(View.VISIBLE);
		} else {
			failLayout.setVisibility(View.GONE);// GONE是完全不显示
		}
	}

	/**
	 * @param b
	 *            显示或关闭加载对话框
	 */
	public void showLoading(boolean b) {
		if (b) {
			showDialog(context.getResources().getString(R.string.data_loading));
		} else {
			closeDialog();
		}
	}

	/**
	 * 关闭加载对话框
	 */
	public void closeDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * 加载对话框
	 */
	public void showDialog(String smg) {
		// Each call creates a new dialog and replaces the reference, so closeDialog dismisses only
		// the latest one.
		dialog = DialogFactory.createLoadingDialog(context);
		dialog.setTitle(smg);
		dialog.show();
	}

	/**
	 * 下拉刷新 接口回调
	 */
	@Override
	public void onRefresh() {
		refreshWay = "drop-down";
		isFirst = false;
		// Passing true suppresses the loading dialog, because the pull-down header already shows
		// progress.
		queryDataSource(true);

	}

	public void queryDataSource(boolean b) {
		// The dialog appears only for queries that are neither gestures nor the first load.
		if (!b && !isFirst) {
			showLoading(true);
			showFail(false);
		}

		// Asks for page 0 whatever page holds. page is not reset here, so a later load-more
		// continues from its old value.
		HttpUtil.execute(new MsgListRequest(0, count));

	}

	@Override
	public void onLoadMore() {
		isFirst = false;
		refreshWay = "pulling-up";
		// The index is raised before the request. initPage or initFailFreshView roll it back if
		// the page is empty or fails.
		page += 1;
		queryMoreData(page);

	}

	public void queryMoreData(int i) {
		HttpUtil.execute(new MsgListRequest(i, count));

	}
	public void initPage(String fresh) {
		// A null gesture means nothing was pulled, so there is no page to roll back.
		if (null == fresh) {
			return;
		}
		if (fresh.equals("pulling-up")) {
			page -= 1;
		}
	}

	public void initFreshView(String fresh) {
		if (null == fresh) {
			return;
		}
		if (fresh.equals("drop-down")) {
			// A pull-down with results that are newer stops the header at once. Otherwise the
			// header shows "no more new messages" for one second before collapsing, and hasNew is
			// reset for the next pull.
			if (!(newDataList.size() == 0) && hasNew) {
				listview.stopRefresh();
			} else {
				listview.getXlistview_header_hint_textview().setText("没有更多新消息");
				listview.getProgressBar().setVisibility(View.GONE);
				listview.getmHeaderView().setVisiableHeight(CommonUtils.dip2px(AppContext.context, 40));
				// This separate handler is used only to post the delayed stop.
				BroadcastHandler handler = new BroadcastHandler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						listview.stopRefresh();
					}
				}, 1000);
				if (!hasNew) {
					hasNew = true;
				}

			}

		} else if (fresh.equals("pulling-up")) {
			listview.stopLoadMore();
		}

	}

	/**
	 * On failure the header or footer shows a failure text for 500 ms before stopping. A failed
	 * pull-up also undoes its page increment.
	 */
	public void initFailFreshView(String fresh) {
		if (null == fresh) {
			return;
		}
		if (fresh != null && fresh.equals("drop-down")) {
			listview.getXlistview_header_hint_textview().setText("刷新失败");
			BroadcastHandler handler = new BroadcastHandler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					listview.stopRefresh();
				}
			}, 500);

		} else if (fresh != null && fresh.equals("pulling-up")) {
			page -= 1;
			listview.getFooterTextContent().setText("加载失败");
			BroadcastHandler handler = new BroadcastHandler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					listview.stopLoadMore();
				}
			}, 500);
		}
	}

	/**
	 * Builds the display string for a millisecond timestamp. In the current year, the message's
	 * WEEK_OF_YEAR and DAY_OF_WEEK (1 = Sunday) are compared with today's. The same week and the
	 * same non-Sunday day, or a Sunday message viewed on a Sunday of the same week, give time only
	 * ("hh:mm a"). The rest of the current week, or last week viewed on a Sunday, give a 12-hour
	 * date form. Anything older, or from another year, uses the 24-hour "HH" form with the marker
	 * kept. The first msg_week text is replaced by msg_week1 in each dated form.
	 */
	private String calTime(Long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		Calendar calendar1 = Calendar.getInstance();
		Date date = new Date();
		calendar1.setTime(date);
		if (calendar.get(Calendar.YEAR) == calendar1.get(Calendar.YEAR)) {
			int week1 = calendar.get(Calendar.WEEK_OF_YEAR);
			int week2 = calendar1.get(Calendar.WEEK_OF_YEAR);
			int day1 = calendar.get(Calendar.DAY_OF_WEEK);
			int day2 = calendar1.get(Calendar.DAY_OF_WEEK);
			if (week1 == week2 && day1 != 1) {
				if (day1 == day2) {
					String time1 = null;
					time1 = CommonUtils.formatTimestamp(time, "hh:mm a");
					return time1;
				} else {
					String time2 = null;
					time2 = CommonUtils.formatTimestamp(time, "yyyy.MM.dd EEEE hh:mm a");
					if (time2.contains(CommonUtils.getString(R.string.msg_week))) {
						time2 = time2.replaceFirst(CommonUtils.getString(R.string.msg_week), CommonUtils.getString(R.string.msg_week1));
					}
					return time2;
				}
			} else if (week1 == week2 && day2 == 1) {
				String time3 = null;
				time3 = CommonUtils.formatTimestamp(time, "hh:mm a");
				return time3;
			} else if (week1 == (week2 - 1) && day2 == 1 && day1 != 1) {
				String time4 = null;
				time4 = CommonUtils.formatTimestamp(time, "yyyy.MM.dd EEEE hh:mm a");
				if (time4.contains(CommonUtils.getString(R.string.msg_week))) {
					time4 = time4.replaceFirst(CommonUtils.getString(R.string.msg_week), CommonUtils.getString(R.string.msg_week1));
				}
				return time4;
			} else {
				String time5 = null;
				time5 = CommonUtils.formatTimestamp(time, "yyyy.MM.dd EEEE HH:mm a");
				if (time5.contains(CommonUtils.getString(R.string.msg_week))) {
					time5 = time5.replaceFirst(CommonUtils.getString(R.string.msg_week), CommonUtils.getString(R.string.msg_week1));
				}
				return time5;
			}
		} else {
			String time6 = null;
			time6 = CommonUtils.formatTimestamp(time, "yyyy.MM.dd EEEE HH:mm a");
			if (time6.contains(CommonUtils.getString(R.string.msg_week))) {
				time6 = time6.replaceFirst(CommonUtils.getString(R.string.msg_week), CommonUtils.getString(R.string.msg_week1));
			}
			return time6;
		}

	}

}
