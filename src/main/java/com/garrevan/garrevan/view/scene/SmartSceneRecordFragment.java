/*
 * Shows a paged history of smart-scene executions as an expandable list, where each group is a
 * scene record and its children are that record's detail steps. When nothing can be shown, a
 * failure or empty panel takes the list's place. onViewCreated binds the views and starts loading.
 * Pull-to-refresh, pull-up load-more and taps on the failure panel each check the network and
 * server connection first, then request page pageIndex from AccountDeviceRequests. Replies arrive
 * as messages on a BroadcastHandler registered in onCreate and removed in onDestroy, and
 * handleMessage3 merges them into the records list the adapter reads by reference.
 */
package com.garrevan.garrevan.view.scene;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.widget.pullablescrollview.PullToRefreshLayout;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.scene.bean.SceneRecord;
import com.ixritec.scene.bean.SceneRecord.SceneRecordDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmartSceneRecordFragment extends Fragment implements View.OnClickListener, PullToRefreshLayout.OnRefreshListener {
	/**
	 * Kept across view recreation: onCreateView hands back this same inflated tree instead of
	 * inflating again.
	 */
	protected View rootView;
	private Activity activity;
	private PullToRefreshLayout refreshLayout;
	private ExpandableListView listView;
	private SceneRecordAdapter adapter;
	private View failLayout;
	private ImageView failImage;
	private TextView failTitle;
	private TextView failContent;
	/**
	 * The adapter is given this same list instance, so handleMessage3 changes it in place and then
	 * calls notifyDataSetChanged.
	 */
	private ArrayList<SceneRecord> records;
	/**
	 * Overwritten from the "total" entry of every page reply; onLoadMore compares it with
	 * records.size() to decide whether another page exists.
	 */
	private int total;
	/**
	 * Page numbers start at 1; a reply that arrives while this is 1 replaces the list instead of
	 * extending it.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;

	/**
	 * Only sends the request; the list changes only when handleMessage3 later processes a reply
	 * message.
	 */
	private void loadScenes() {
		AccountDeviceRequests.getSmartSceneRecords2(pageIndex, pageSize);
	}

	/**
	 * Starts from a fresh empty list and adapter and disables pull-up until a page with data
	 * arrives. It then either shows the failure panel with a toast or requests page 1.
	 */
	private void initData() {
		records = new ArrayList<>();
		adapter = new SceneRecordAdapter(activity, records);
		listView.setAdapter(adapter);
		// Removes the expand arrow; groups are kept open by the expandGroup loop in handleMessage3
		// instead.
		listView.setGroupIndicator(null);
		failLayout.setVisibility(View.GONE);
		refreshLayout.setCanPullUp(false);
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			showFailView();
			CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
		} else if(!RalvitraSDK.getMessageManager().isServerConnected()) {
			showFailView();
			CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
		}else {
			pageIndex = 1;
			loadScenes();
		}

	}

	/**
	 * Identical to showLoadFailed except that it does not end a refresh, because it runs at
	 * startup when no pull is in progress.
	 */
	private void showFailView() {
		failLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		failImage.setImageResource(R.drawable.icon_face_data);
		failTitle.setText(R.string.load_data_fail);
		failContent.setVisibility(View.VISIBLE);
	}

	/**
	 * Ends a pull-up with code 1; used when a load-more cannot even be sent.
	 */
	private void finishRefreshing() {
		refreshLayout.loadMoreFinish(1);
	}


	private void showLoadFailed() {
		failLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		failImage.setImageResource(R.drawable.icon_face_data);
		failTitle.setText(R.string.load_data_fail);
		failContent.setVisibility(View.VISIBLE);
		refreshLayout.refreshFinish(1);
	}

	private void bindListeners() {
		refreshLayout.setOnRefreshListener(this);
		failLayout.setOnClickListener(this);
		// Returning true consumes the group click, so the user cannot collapse groups that
		// handleMessage3 expanded.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				v.setClickable(true);
				return true;
			}
		});

	}

	/**
	 * pageIndex goes back to 1 only when the request can actually be sent; otherwise the refresh
	 * is ended and the failure panel replaces the list.
	 */
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			showLoadFailed();
			CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
		}else if(!RalvitraSDK.getMessageManager().isServerConnected()) {
			showLoadFailed();
			CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
		} else {
			pageIndex = 1;
			loadScenes();
		}
	}

	/**
	 * Keeps the current pageIndex, so the next page is asked for. For example, with total 23 and
	 * pages of 10, 10 and 3, records.size() reaches 23 and the next pull ends with code 2 and
	 * sends no request.
	 */
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		if (!NetworkUtils.isNetworkAvailable(activity)) {
			finishRefreshing();
			CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
		} else if(!RalvitraSDK.getMessageManager().isServerConnected()) {
			finishRefreshing();
			CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
		} else if (total == records.size()) {
			pullToRefreshLayout.loadMoreFinish(2);
		} else {
			loadScenes();
		}
	}

	/**
	 * Only fail_layout registers this listener. It retries with pageIndex as it stands, whose
	 * value was set by the earlier loads.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fail_layout) {
			if (!NetworkUtils.isNetworkAvailable(activity)) {
				CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
			} else if(!RalvitraSDK.getMessageManager().isServerConnected()) {
				CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
			} else {
				loadScenes();
			}
		}
	}

    private View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_smart_scene_record, null);
    }

    private void bindViews(View contentView) {
        refreshLayout = (PullToRefreshLayout) contentView.findViewById(R.id.pull_refresh_layout);
        listView = (ExpandableListView) contentView.findViewById(R.id.listView);
        failLayout = contentView.findViewById(R.id.fail_layout);
        failImage = failLayout.findViewById(R.id.fail_img);
        failTitle = failLayout.findViewById(R.id.tv_loading_fail_title);
        failContent = failLayout.findViewById(R.id.tv_loading_fail_content);
    }

	/**
	 * activity is captured here, before any view exists, and bindViews, initData and the network
	 * checks all read it later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		activity = getActivity();
		// Registration lives for the whole fragment, not the view, which is why onDestroy rather
		// than onDestroyView removes it.
		messageHandler.addSelf(messageHandler);
		super.onCreate(savedInstanceState);
	}

	/**
	 * A view may have only one parent, so the kept rootView is detached from its old container
	 * before being returned again.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView != null) {
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		} else {
			rootView = createContentView(inflater);
		}

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		messageHandler.removeSelf(messageHandler);
	}

	/**
	 * Order matters: listeners and initData use the fields bindViews sets. Each view recreation
	 * re-runs initData, which replaces records and the adapter and reloads page 1.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindViews(view);
		bindListeners();
		initData();
	}


	/**
	 * Created during construction, before onCreate registers it. Messages are dropped while the
	 * fragment is not added, and the callback always reports them as handled.
	 */
	private BroadcastHandler messageHandler = new BroadcastHandler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(SmartSceneRecordFragment.this.isAdded()){
				handleMessage3(msg);
			}
			return true;
		}
	});

	/**
	 * Dispatches on msg.what; any code not listed below is ignored.
	 */
	private void handleMessage3(Message msg){
		switch (msg.what){
			// scene record page loaded
			case 10074:{
				// The reply payload must be a Map whose "total" is an Integer, because the cast to
				// int unboxes it, and whose "result" is a List of SceneRecord.
				Map<String, Object> data = (Map<String, Object>) msg.obj;
				total = (int) data.get("total");
				List<SceneRecord> sceneRecords = (List<SceneRecord>) data.get("result");
				// Clearing before the empty check means a refresh that returns nothing also
				// empties the list.
				if (pageIndex == 1) {
					records.clear();
				}

				// An empty first page shows the "no scene report" panel without the detail text.
				// An empty later page ends load-more with code 2, the same code onLoadMore uses
				// once total is reached, and leaves pageIndex unchanged.
				if (sceneRecords == null || sceneRecords.size() == 0) {
					if (pageIndex == 1) {
						failLayout.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						failImage.setImageResource(R.drawable.icon_face_scene);
						failTitle.setText(R.string.no_scene_report);
						failContent.setVisibility(View.GONE);
						refreshLayout.refreshFinish(1);
						refreshLayout.setCanPullUp(false);
					} else {
						refreshLayout.setCanPullUp(true);
						refreshLayout.loadMoreFinish(2);
					}

				} else {
					refreshLayout.setCanPullUp(true);
					failLayout.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// Page 1 replies end the pull-down animation and later pages end the pull-up,
					// so the page number tells which gesture is waiting.
					if (pageIndex == 1) {
						refreshLayout.refreshFinish(0);
					} else {
						refreshLayout.loadMoreFinish(0);
					}
					// Advances only after a non-empty page. For example, the first reply arrives
					// with pageIndex 1, calls refreshFinish(0) and sets pageIndex to 2, so the
					// next load-more requests page 2.
					pageIndex++;
					records.addAll(sceneRecords);
				}
				adapter.notifyDataSetChanged();
				// Every group is expanded after each update so all detail rows stay visible; group
				// clicks are consumed, so they stay open.
				for (int i = 0; i < records.size(); i++) {
					listView.expandGroup(i);
				}
				// Re-run after every change to the rows so the list's measured height follows its
				// content.
				ListViewHelper.setListViewHeight(listView);
				break;
			}
			// scene record request failed
			case 10075:{
				// A failed first page clears the list and shows the failure panel. A failed later
				// page keeps the loaded rows and ends load-more with code 1, and because pageIndex
				// is unchanged, a retry asks for the same page.
				if (pageIndex == 1) {
					refreshLayout.refreshFinish(1);
					failLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					records.clear();
					adapter.notifyDataSetChanged();
					ListViewHelper.setListViewHeight(listView);
					failImage.setImageResource(R.drawable.icon_face_data);
					failTitle.setText(R.string.load_data_fail);
					failContent.setVisibility(View.VISIBLE);
					refreshLayout.setCanPullUp(false);
				} else {
					refreshLayout.setCanPullUp(true);
					refreshLayout.loadMoreFinish(1);
				}

				// The payload is optional; when present it is taken as a message String and
				// toasted.
				if (msg.obj != null) {
					String error = (String) msg.obj;
					CommonUtils.showShortToast(error);
				}
				break;
			}
			// Stops the refresh only when the Integer payload equals this message's own what
			// value.
			case 10049:{
				if (msg.obj instanceof Integer) {
					int eventId = (Integer) msg.obj;
					if (eventId == msg.what) {
						refreshLayout.stopRefresh();
					}
				}
				break;
			}
		}
	}

	/**
	 * Groups map to entries of records and children map to each record's getDetails() entries; the
	 * list is shared with the fragment, not copied.
	 */
	private class SceneRecordAdapter extends BaseExpandableListAdapter {
		private Context context;
		private ArrayList<SceneRecord> records;

		public SceneRecordAdapter(Context context, ArrayList<SceneRecord> records) {
			this.context = context;
			this.records = records;
		}

		/**
		 * Returns "" when parsing yields 0, so two unparseable times compare as the same day in
		 * the date-header checks.
		 */
		private String formatDate(String time) {
			Long millis = parseCreateTime(time);
			if(millis == 0){
				return "";
			}
			return CommonUtils.formatTimestamp(millis, context.getResources().getString(R.string.format_time_mmdd));
		}

		private String formatTime(String time) {
			Long millis = parseCreateTime(time);
			if(millis == 0){
				return "";
			}
			return CommonUtils.formatTimestamp(millis, "HH:mm");
		}

		/**
		 * Input must match the pattern "yyyy-MM-dd HH:mm:ss"; formatDate and formatTime treat a
		 * result of 0 as unparseable.
		 */
		private Long parseCreateTime(String time) {
			return CommonUtils.parseDateToMillis(time, "yyyy-MM-dd HH:mm:ss");
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if(records.get(groupPosition) == null || records.get(groupPosition).getDetails() == null){
				return null;
			}
			return records.get(groupPosition).getDetails().get(childPosition);
		}

		/**
		 * Ids are plain positions: a child's index within its group here, and a group's index in
		 * getGroupId.
		 */
		@Override
		public long getChildId(int i, int i1) {
			return i1;
		}

		/**
		 * Recycled rows keep their old contents, so every branch below sets each text and
		 * visibility again.
		 */
		@Override
		public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
			ChildViewHolder holder = null;
			if(view == null){
				view = LayoutInflater.from(context).inflate(R.layout.item_scene_record_child, viewGroup, false);
				holder = new ChildViewHolder();
				holder.timeView = view.findViewById(R.id.time_tv);
				holder.nameView = view.findViewById(R.id.name_tv);
				holder.statusIconView = view.findViewById(R.id.status_iv);
				holder.statusView = view.findViewById(R.id.status_tv);
				holder.deviceView = view.findViewById(R.id.device_tv);
				holder.bottomLineView = view.findViewById(R.id.line_bottom_v);
				view.setTag(holder);
			}else{
				holder = (ChildViewHolder) view.getTag();
			}
			// Null or empty details blank the row and hide the time while keeping its space
			// (INVISIBLE).
			if(records.get(i) == null || records.get(i).getDetails() == null){
				holder.timeView.setText("00:00");
				holder.timeView.setVisibility(View.INVISIBLE);
				holder.nameView.setText("");
				holder.statusView.setText("");
				holder.deviceView.setText("");
				holder.bottomLineView.setVisibility(View.INVISIBLE);
			}else if(records.get(i).getDetails().size() == 0){
				holder.timeView.setText("00:00");
				holder.timeView.setVisibility(View.INVISIBLE);
				holder.nameView.setText("");
				holder.statusView.setText("");
				holder.deviceView.setText("");
				holder.bottomLineView.setVisibility(View.INVISIBLE);
			}else{
				// Type 0 names the device and formats its value by deviceTypeId: 1 shows the raw
				// value, 2 shows on when the value is "1" and off otherwise, and 5 shows the enum
				// value. Types 1 and 2 name the scene, and type 3 uses fixed text.
				SceneRecordDetail detail = (SceneRecordDetail) records.get(i).getDetails().get(i1);
				holder.timeView.setText(formatTime(detail.getCreateTime()));
				if(detail.getType() == 0){
					holder.nameView.setText(detail.getDeviceName());
					if(detail.getDeviceTypeId() == 1){
						holder.deviceView.setText(detail.getDeviceValueName() + " " + detail.getValue());
					}else if(detail.getDeviceTypeId() == 2){
						holder.deviceView.setText(detail.getDeviceValueName() + " " + (String.valueOf(1).equals(detail.getValue()) ? context.getResources().getString(R.string.switch_on) : context.getResources().getString(R.string.switch_off)));
					}else if(detail.getDeviceTypeId() == 5){
						holder.deviceView.setText(detail.getDeviceValueName() + " " + detail.getEnumValue());
					}else{
						holder.deviceView.setText("");
					}
				}else if(detail.getType() == 1){
					holder.nameView.setText(detail.getSceneName());
					holder.deviceView.setText(String.valueOf(1).equals(detail.getValue()) ? context.getResources().getString(R.string.switch_on) : context.getResources().getString(R.string.switch_off));
				}else if(detail.getType() == 2){
					holder.nameView.setText(detail.getSceneName());
					holder.deviceView.setText(context.getResources().getString(R.string.smart_scene_action_status_execute));
				}else if(detail.getType() == 3){
					holder.nameView.setText(context.getResources().getString(R.string.smart_scene_action_send1));
					holder.deviceView.setText("");
				}else{
					holder.nameView.setText("");
					holder.deviceView.setText("");
				}
				// Status 0 shows the time and the success text. Any other status hides the time;
				// status 2 also shows the status icon with the offline text, and the rest get the
				// not-executed text.
				if(detail.getStatus() == 0){
					holder.timeView.setVisibility(View.VISIBLE);
					holder.statusIconView.setVisibility(View.GONE);
					holder.statusView.setText(context.getResources().getString(R.string.execute_succeed));
				}else{
					holder.timeView.setVisibility(View.INVISIBLE);
					if(detail.getStatus() == 2){
						holder.statusIconView.setVisibility(View.VISIBLE);
						holder.statusView.setText(context.getResources().getString(R.string.execute_fail_offline));
					}else{
						holder.statusIconView.setVisibility(View.GONE);
						holder.statusView.setText(context.getResources().getString(R.string.execute_fail_no_execute));
					}
				}
				// The bottom line joins children inside a group. On a group's last child it stays
				// only when the next group's record falls on the same formatted day as this
				// detail, so the timeline runs on under one date header.
				if (i1 != records.get(i).getDetails().size() - 1) {
					holder.bottomLineView.setVisibility(View.VISIBLE);
				} else {
					holder.bottomLineView.setVisibility(View.INVISIBLE);
					// keep the line when the next group falls on the same day
					if(i != records.size() - 1){
						SceneRecord record = records.get(i + 1);
						String date1 = formatDate(detail.getCreateTime());
						String date2 = formatDate(record.getCreateTime());
						if(date1.equals(date2)){
							holder.bottomLineView.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			return view;
		}

		/**
		 * A null record or a null detail list counts as zero children, matching the guards in
		 * getChild and getChildView.
		 */
		@Override
		public int getChildrenCount(int i) {
			if(records.get(i) == null || records.get(i).getDetails() == null){
				return 0;
			}
			return records.get(i).getDetails().size();
		}

		@Override
		public Object getGroup(int i) {
			return records.get(i);
		}

		@Override
		public int getGroupCount() {
			return records != null ? records.size() : 0;
		}

		@Override
		public long getGroupId(int i) {
			return i;
		}

		/**
		 * Visibilities are reset to their defaults on every bind because the row may be recycled.
		 * Only a same-day match with the previous group switches the header to divider mode.
		 */
		@Override
		public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
			GroupViewHolder holder = null;
			if(view == null){
				view = LayoutInflater.from(context).inflate(R.layout.item_scene_record_parent, viewGroup, false);
				holder = new GroupViewHolder();
				holder.dateView = view.findViewById(R.id.date_tv);
				holder.timeView = view.findViewById(R.id.time_tv);
				holder.nameView = view.findViewById(R.id.name_tv);
				holder.statusView = view.findViewById(R.id.status_tv);
				holder.dividerLayout = view.findViewById(R.id.divider_layout);
				holder.topLineView = view.findViewById(R.id.line_top_v);
				view.setTag(holder);
			}else{
				holder = (GroupViewHolder) view.getTag();
			}
			SceneRecord record = records.get(i);
			holder.dateView.setVisibility(View.VISIBLE);
			holder.dividerLayout.setVisibility(View.GONE);
			holder.topLineView.setVisibility(View.GONE);
			// The first group has no predecessor, so it always shows its date.
			if(i == 0){
				holder.dateView.setText(formatDate(record.getCreateTime()));
			}else{
				// hide the date header when the previous group has the same day
				SceneRecord record2 = records.get(i - 1);
				String date1 = formatDate(record.getCreateTime());
				String date2 = formatDate(record2.getCreateTime());
				if(date1.equals(date2)){
					holder.dateView.setVisibility(View.GONE);
					holder.dividerLayout.setVisibility(View.VISIBLE);
					holder.topLineView.setVisibility(View.VISIBLE);
				}
				// The text is set even when the header is hidden, so a recycled row never keeps a
				// stale date.
				holder.dateView.setText(date1);
			}
			holder.timeView.setText(formatTime(record.getCreateTime()));
			holder.nameView.setText(record.getSceneName());
			// Any status other than 0 shows the generic failure text on the group row.
			if(record.getStatus() == 0){
				holder.statusView.setText(context.getResources().getString(R.string.execute_succeed));
			}else{
				holder.statusView.setText(context.getResources().getString(R.string.execute_fail));
			}

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int i, int i1) {
			return true;
		}

		/**
		 * Views shared by both row kinds; each holder is stored in its row's tag so findViewById
		 * runs only when a row is inflated.
		 */
		private class ViewHolder{
			protected TextView timeView;
			protected TextView nameView;
			protected TextView statusView;
			protected ImageView iconView;
			protected ImageView statusIconView;
			protected View topLineView;
			protected View bottomLineView;
		}

		private class GroupViewHolder extends ViewHolder{
			private TextView dateView;
			private View dividerLayout;
		}

		private class ChildViewHolder extends ViewHolder{
			private TextView deviceView;
		}
	}
}
