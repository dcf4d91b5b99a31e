/*
 * Shows a paged list of messages of one type, taken from the intent extras "msgType" and optional
 * "deviceId", through MsgListAdapter on an InfiniteScrollListView. The msgs and selectedIds lists
 * are passed into the adapter, and notifyDataSetChanged is called after this class changes them. A
 * normal tap opens the detail screen. A long press enters select mode, where taps toggle ids, the
 * select/deselect and delete buttons act on them, and getSavedLanguage leaves the mode. handleMsg
 * reloads from page 0 on 9017/9018 and records pendingMsgId, which onResume uses to swap in a
 * fresh copy from MsgParser; 3045 marks the message at selectedPosition read, and 3046 shows an
 * error toast.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.TextView;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.widget.page.InfiniteScrollListView;
import com.garrevan.view.widget.page.InfiniteScrollListView.LoadingMode;
import com.garrevan.view.widget.page.InfiniteScrollListView.StopPosition;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.view.adapter.MsgListAdapter;
import com.garrevan.garrevan.view.adapter.MsgListAdapter.MsgViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MsgListActivity extends BaseActivity implements OnClickListener {

    private static final String TAG = MsgListActivity.class.getSimpleName();
    /**
     * Only the 3045 case reads this index into msgs; nothing in this class assigns it, so it must
     * be within range when 3045 arrives.
     */
    public static int selectedPosition;
    protected String msgType = null;
    protected TextView titleTxt;
    private TextView noMsgTxt;
    private TextView selectDeselectBtn;
    private TextView deleteBtn;
    private View topMenuContainer;
    private View bottomMenuContainer;
    private View titleContainer;
    private InfiniteScrollListView msgList;
    private List<Msg> msgs = new ArrayList<Msg>();
    private MsgListAdapter adapter;
    /**
     * Paging starts in scroll-to-bottom mode; a long press switches the adapter to SCROLL_NONE,
     * and getSavedLanguage switches it back.
     */
    private LoadingMode loadingMode = LoadingMode.SCROLL_TO_BOTTOM;
    private StopPosition stopPosition = StopPosition.REMAIN_UNCHANGED;
    /**
     * Ids of checked messages, passed into the adapter alongside msgs; processClick deletes
     * exactly these ids.
     */
    private List<String> selectedIds = new ArrayList<String>();
    private String deviceId;
    private View quitBtn;
    /**
     * Set by handleMsgReload when msg.obj is a String and never cleared here, so every later
     * onResume repeats the swap for that id.
     */
    private String pendingMsgId;   //需要更新的消息ID

    @Override
    protected void findViewById() {
        selectDeselectBtn = (TextView) findViewById(R.id.btn_select_deselect);
        titleTxt = (TextView) findViewById(R.id.title_txt);
        deleteBtn = (TextView) findViewById(R.id.btn_msg_delete);
        noMsgTxt = (TextView) findViewById(R.id.no_msg_txt);
        topMenuContainer = findViewById(R.id.top_menu_container);
        bottomMenuContainer = findViewById(R.id.bottom_menu_container);
        titleContainer = findViewById(R.id.title_container);
        msgList = (InfiniteScrollListView) findViewById(R.id.msg_list);
        msgList.setStopPosition(stopPosition);
        msgList.setLoadingMode(loadingMode);
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the list, not a layout parent, owns this loading
        // view.
        View progressView = inflater.inflate(R.layout.loading_data_progress, null);
        msgList.setLoadingView(progressView);
        quitBtn = findViewById(R.id.btn_quit);
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 9018:
                handleMsgUpdate(msg);
                break;
            case 9017:
                handleMsgReload(msg);
                break;
            case 3045:
                // Marks the message read in memory and in storage, notifies listeners for device
                // messages, cancels its notification (the id must be numeric for Integer.valueOf),
                // then lets the adapter finish the request.
                Msg msgInfo = msgs.get(selectedPosition);
                msgInfo.setIsRead("1");
                if (null != deviceId) {
                    msgInfo.setDeviceId(deviceId);
                }
                MsgParser.updateMsg(msgInfo.getId(),
                        new String[]{"ISREAD"}, new String[]{"1"});
                if ("typeDevice".equals(msgInfo.getType()) && msgInfo.getDeviceId() != null) {
                    //通知消息列表刷新
                    BroadcastHandler.sendMsg(9018, msgInfo.getId());
                }
                NotificationManager cancelNotification = (NotificationManager) RootActivity.context
                        .getSystemService(Activity.NOTIFICATION_SERVICE);
                cancelNotification.cancel(Integer.valueOf(msgInfo.getId()));
                if (adapter != null) {
                    adapter.confirmFamilyRequest();
                }
                break;
            case 3046:
                CommonUtils.showShortToast((String) msg.obj);
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_msg_list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the detail screen just redraws the rows; the tapped Msg was already set
        // read before launch.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_select_deselect) {
            // The button's current label decides the action: "select all" adds every loaded id not
            // yet present, so there are no duplicates, and any other label clears the selection.
            if (selectDeselectBtn.getText().equals(getString(R.string.txt_select_all))) {
                for (Msg myMsg : msgs) {
                    if (!selectedIds.contains(myMsg.getId())) {
                        selectedIds.add(myMsg.getId());
                    }
                }
            } else {
                selectedIds.clear();
            }
            refreshSelectionState();
            adapter.notifyDataSetChanged();
        } else if (viewId == R.id.btn_quit) {
            getSavedLanguage();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtils.logError(TAG, "OnNewIntent");
        // Reloads from the first page but keeps msgType and deviceId from the first launch,
        // because getIntent is not replaced here.
        adapter.setCurrentPage(0);
        msgs.clear();
        adapter.onScrollNext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != pendingMsgId) {
            // The fresh copy is put back at the same index so the row keeps its position; only the
            // first matching id is replaced.
            Msg tempMsg = MsgParser.parseMsg(pendingMsgId);
            for (int i = 0; i < msgs.size(); i++) {
                if (msgs.get(i).getId().equals(pendingMsgId)) {
                    msgs.remove(i);
                    msgs.add(i, tempMsg);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    public void processClick(View view) {
        if (view.getId() == R.id.btn_msg_delete) {
            // Rows are deleted from storage, skipping empty ids, before the in-memory list is
            // pruned. Then the selection is cleared, select mode is left, and for device lists
            // DeviceViewHelper.updateDeviceType is called with deviceId.
            if (selectedIds.isEmpty()) {
                CommonUtils.showShortToast(getString(R.string.tip_select));
            } else {
                for (String msgId : selectedIds) {
                    if (!TextUtils.isEmpty(msgId)) {
                        MsgParser.deleteMsg(msgId);
                    }
                }
                removeMsgs(msgs, selectedIds);
                selectedIds.clear();
                adapter.notifyDataSetChanged();
                refreshSelectionState();
                getSavedLanguage();
                if ("typeDevice".equals(msgType)) {
                    DeviceViewHelper.updateDeviceType(deviceId);
                }
            }
        }
    }

    @Override
    protected void processLogic() throws Exception {
        Intent intenter = getIntent();
        msgType = intenter.getStringExtra("msgType");
        deviceId = intenter.getStringExtra("deviceId");
        // Without a msgType, processLogic returns before the adapter is created or attached.
        if (msgType == null) {
            LogUtils.logError(TAG, "传输类型为空！");
            return;
        } else if ("typeDevice".equals(msgType)) {
            titleTxt.setText(getResources()
                    .getString(R.string.title_device_msg));
        } else {
            titleTxt.setText(getResources().getString(R.string.mine_msg));
        }
        adapter = new MsgListAdapter(msgList, RootActivity.context, msgs, selectedIds, noMsgTxt,
                deviceId, msgType);
        // The first page is requested before the adapter is attached to the list.
        adapter.onScrollNext();
        msgList.setAdapter(adapter);
        msgList.setOnItemClickListener(new MsgItemClickListener());
        msgList.setOnItemLongClickListener(new MsgLongClickListener());
    }

    @Override
    protected void setListener() {
        quitBtn.setOnClickListener(this);
        selectDeselectBtn.setOnClickListener(this);
    }

    private void removeMsgs(List<Msg> msgs, List<String> selectedIds) {
        // Matches are collected first and removed afterwards with removeAll, so msgs is never
        // changed while it is being iterated; the inner break takes only the first Msg for each
        // id.
        List<Msg> removeMsgs = new ArrayList<Msg>();
        for (String msgId : selectedIds) {
            for (Msg msg : msgs) {
                if (msgId.equals(msg.getId())) {
                    removeMsgs.add(msg);
                    break;
                }
            }
        }
        msgs.removeAll(removeMsgs);
    }

    /**
     * An update and a full reload take the same path.
     */
    protected void handleMsgUpdate(Message msg) {
        handleMsgReload(msg);
    }

    protected void handleMsgReload(Message msg) {
        adapter.setCurrentPage(0);
        msgs.clear();
        adapter.onScrollNext();
        // Despite the local name, the 9018 senders in this code pass a message id, which is kept
        // for onResume to refresh.
        Object deviceId = msg.obj;
        if (deviceId instanceof String) {
            pendingMsgId = (String) deviceId;
        }
    }

    private void refreshSelectionState() {
        // The delete label is formatted with the count, and the button is disabled at zero. The
        // select label flips to "deselect all" only when every loaded message is selected and
        // there is at least one, so 0 of 0 keeps "select all".
        String deleteText = getString(R.string.txt_btn_delete, selectedIds.size());
        deleteBtn.setText(deleteText);
        if (selectedIds.size() == 0) {
            deleteBtn.setEnabled(false);
        } else {
            deleteBtn.setEnabled(true);
        }
        if (selectedIds.size() == msgs.size() && selectedIds.size() > 0) {
            selectDeselectBtn.setText(getString(R.string.txt_deselect_all));
        } else {
            selectDeselectBtn.setText(getString(R.string.txt_select_all));
        }
    }

    /**
     * Leaves select mode: hides both menus and shows the title. It redraws the list, or reloads
     * page 0 if the list is now empty (for example after deleting every row), and restores
     * scroll-to-bottom paging.
     */
    private void getSavedLanguage() {
        adapter.setSelectMode(false);
        topMenuContainer.setVisibility(View.GONE);
        bottomMenuContainer.setVisibility(View.GONE);
        titleContainer.setVisibility(View.VISIBLE);
        if (msgs.size() > 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.setCurrentPage(0);
            adapter.onScrollNext();
        }
        adapter.setLoadingMode(LoadingMode.SCROLL_TO_BOTTOM);
    }

    class MsgItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In select mode a tap toggles the row's checkbox through its MsgViewHolder and adds
            // or removes the row's id in step with it.
            if (adapter.isSelectMode()) {
                MsgViewHolder holder = (MsgViewHolder) view.getTag();
                if (holder.selectFlag.isChecked()) {
                    holder.selectFlag.setChecked(false);
                    selectedIds.remove(msgs.get(position).getId());
                } else {
                    holder.selectFlag.setChecked(true);
                    selectedIds.add(msgs.get(position).getId());
                }
                refreshSelectionState();
            } else {
                // A position equal to adapter.getCount() lies past the last message and is
                // ignored.
                if (position == adapter.getCount()) {
                    return;
                }
                // Official messages are not opened without a network connection, because their
                // detail screen loads content from the network.
                if ("typeOfficial".equals(msgType)
                        && !NetworkUtils.isNetworkAvailable(MsgListActivity.this)) {
                    CommonUtils.showToastRes(MsgListActivity.this, R.string.tip_network_unavailable);
                    return;
                }
                Msg msg = msgs.get(position);
                // The message is marked read in memory before launch so the redraw in
                // onActivityResult shows it read; the detail screen writes the read state to
                // storage.
                msg.setIsRead("1");
                if (null != deviceId) {
                    msg.setDeviceId(deviceId);
                }
                Intent intent = AppPages.createIntent("app_msg_detail");
                intent.putExtra("msgInfo", msg);
                startActivityForResult(intent, 0);
            }
        }
    }

    class MsgLongClickListener implements OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press acts only outside select mode. It enters the mode, stops paging with
            // SCROLL_NONE and endOfList, and pre-selects the pressed row. Returning true consumes
            // the event so no click follows.
            if (!adapter.isSelectMode()) {
                adapter.setSelectMode(true);
                selectedIds.clear();
                topMenuContainer.setVisibility(View.VISIBLE);
                bottomMenuContainer.setVisibility(View.VISIBLE);
                titleContainer.setVisibility(View.GONE);
                refreshSelectionState();
                adapter.setLoadingMode(LoadingMode.SCROLL_NONE);
                msgList.endOfList();
                adapter.notifyDataSetChanged();
                ((MsgViewHolder) view.getTag()).selectFlag.setChecked(true);
                selectedIds.add(msgs.get(position).getId());
                refreshSelectionState();
            }
            return true;
        }
    }
}
