/*
 * Shows the list of smart linkage scenes loaded from the server and lets the user add, open, edit
 * or delete them. Loading, reloading and deletion are started through the SDK request manager or a
 * broadcast code. Their outcomes come back as messages to handleMsg, which replaces the shared
 * scene array, refreshes the adapter and calls updateViews. updateViews picks one of three states
 * from that array: null shows loading or a retry view, empty shows the empty view, and non-empty
 * shows the list. Opening a scene leads to the add screen only if both its first condition device
 * and first action device are known locally.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.garrevan.garrevan.helper.UserSession;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联动列表页
 */
public class SmartSceneListActivity extends BaseActivity implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static, so the last loaded list outlives this activity and is shown at once on the next
     * open. Null means no load has succeeded yet, which is what onStart and updateViews test for.
     */
    public static JSONArray sceneList;

    /**
     * Extras read by the add screen: the scene's JSON string and its list position.
     */
    public static final String EXTRA_SCENE_ITEM = "scene_item";
    public static final String EXTRA_SCENE_ITEM_POS = "scene_item_pos";

    private ListView listView;
    private View addButton;
    private View emptyView;
    private View loadFailView;
    private View loadingView;
    private View exceptionView;
    private TextView titleView;

    private SwipeRefreshLayout refreshLayout;
    private ImageButton funButton;
    private SceneAdapter sceneAdapter;
    /**
     * True while a request is in flight. updateViews shows the spinner instead of the retry view
     * only when the list is null and this flag is set.
     */
    private boolean loading = false;
    /**
     * Position of the last long-pressed row, which is passed along with the delete request.
     */
    private int selectedPos;

    @Override
    protected void findViewById() {
        listView = (ListView) findViewById(R.id.smart_scene_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull_refresh);
        emptyView = findViewById(R.id.no_smart_scene);
        loadFailView = findViewById(R.id.loading_fail);
        loadingView = findViewById(R.id.loading_progress);
        exceptionView = findViewById(R.id.exception_layout);
        funButton = (ImageButton) findViewById(R.id.btn_fun1);
        addButton = findViewById(R.id.btn_smart_add);
        titleView = (TextView) findViewById(R.id.title);
    }

    private static final int MODE_NORMAL = 0;
    private static final int MODE_EDIT = 1;

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            // Code 2023 carries the loaded list in the result object's data array. A malformed
            // result is replaced by an empty array, so the screen shows the empty state rather
            // than the retry view.
            case 2023:
                loading = false;
                refreshLayout.setRefreshing(false);
                JSONObject result = (JSONObject) msg.obj;
                try {
                    sceneList = result.getJSONArray("data");
                } catch (JSONException e) {
                    LogUtils.logWarn(TAG, "服务器联动规则列表数据异常" + e.getMessage());
                    sceneList = new JSONArray();
                }
                if (sceneList != null) {
                    if (sceneAdapter == null) {
                        sceneAdapter = new SceneAdapter(this, sceneList);
                        listView.setAdapter(sceneAdapter);
                    } else {
                        sceneAdapter.setScenes(sceneList);
                    }
                }
                updateViews(sceneList);
                break;
            // These codes end loading with an optional toast and leave the list as it was. After a
            // failed first load the list is still null, so the retry view appears.
            case 2024:
            case 2026:
            case 2028:
                loading = false;
                refreshLayout.setRefreshing(false);
                String tip = (String) msg.obj;
                if (tip != null) {
                    CommonUtils.showShortToast(tip);
                }
                updateViews(sceneList);
                break;
            // Both codes trigger a full reload. Code 2029 is also what onRefresh and the retry
            // view broadcast.
            case 2021:
            case 2029:
                loadSceneList();
                break;
            // Code 2025 carries the index of a removed scene, which is dropped from the local
            // array without a reload. If the removal throws, the array keeps its old contents and
            // the adapter is refreshed with it anyway.
            case 2025:
                int index = (Integer) msg.obj;
                try {
                    sceneList = CommonUtils.removeJsonItem(sceneList, index);
                } catch (JSONException e) {
                    LogUtils.logWarn(TAG, "删除智能场景后，刷新界面出错");
                    e.printStackTrace();
                }
                if (sceneList != null) {
                    if (sceneAdapter == null) {
                        sceneAdapter = new SceneAdapter(this, sceneList);
                        listView.setAdapter(sceneAdapter);
                    } else {
                        sceneAdapter.setScenes(sceneList);
                    }
                }
                updateViews(sceneList);
                break;
            // A non-null object triggers a reload. Either way, the adapter and views are refreshed
            // from the current array straight away.
            case 2027:
                JSONObject object = (JSONObject) msg.obj;
                if (object != null) {
                    loadSceneList();
                }
                if (sceneAdapter != null) {
                    sceneAdapter.setScenes(sceneList);
                }
                updateViews(sceneList);
                break;
            default:
                break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_list);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The title bar's button and the add button both open the add screen without a scene
        // extra, so it starts in add mode.
        if (id == R.id.btn_smart_add || id == R.id.btn_fun1) {
            startActivity(AppPages.createIntent("app_smart_scene_add"));
        } else if (id == R.id.loading_fail) {
            // Setting loading before broadcasting 2029 makes updateViews show the spinner at once
            // while the list is still null.
            loading = true;
            BroadcastHandler.sendMsg(2029);
            updateViews(sceneList);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoadingAnimator.stopLoading(loadingView);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh sends the same reload code instead of calling loadSceneList directly.
        BroadcastHandler.sendMsg(2029);
    }

    @Override
    protected void onStart() {
        super.onStart();
        //如果之前失败
        if (UserSession.isLoggedIn() && sceneList == null && RalvitraSDK.getMessageManager().isServerConnected()) {
            loadSceneList();
        }
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.service_smart_mode);
        funButton.setVisibility(View.VISIBLE);
        funButton.setImageResource(R.drawable.ic_add);

        refreshLayout.setColorSchemeResources(R.color.relation_icon);
        // Shows a list cached from an earlier load immediately. Otherwise the adapter is created
        // when code 2023 arrives.
        if (sceneList != null) {
            sceneAdapter = new SceneAdapter(this, sceneList);
            listView.setAdapter(sceneAdapter);
        }
        // A title extra overrides the default. Either way, the earlier setText call is replaced.
        String title = getIntent().getStringExtra("title");
        if (title == null) {
            titleView.setText(getString(R.string.smart_mode));
        } else {
            titleView.setText(title);
        }
        updateViews(sceneList);
    }

    @Override
    protected void setListener() {
        funButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        loadFailView.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        // A long press offers edit or delete for the row. Row positions are used directly as
        // indexes into sceneList.
        listView.setOnItemLongClickListener((adapterView, v, position, id) -> {
            try {
                selectedPos = position;
                String[] items = new String[]{getString(R.string.edit_scene), getString(R.string.del_smart_scene)};
                JSONObject item = sceneList.getJSONObject(position);
                dialog = DialogFactory.createDialog(this, 3);
                dialog.setTitle(item.getString("name"));
                dialog.setItems(items);
                dialog.getListView().setOnItemClickListener((parent, view, which, id1) -> {
                    // Item 0 is edit and item 1 is delete, matching the order of the items array.
                    // The menu is dismissed after any choice.
                    switch (which) {
                        case 0:
                            openEditor(position, item);
                            break;
                        case 1:
                            try {
                                confirmDelete(item.getString("name"), item.getString("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                });
                dialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Returning true consumes the long press, so the normal item click does not also fire.
            return true;
        });
        listView.setOnItemClickListener((adapterView, v, position, id) -> {
            try {
                JSONObject object = sceneList.getJSONObject(position);
                openEditor(position, object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Scenes that fail isEditable only get a toast. Other scenes open the add screen in edit mode
     * with the scene JSON and its position.
     */
    private void openEditor(int pos, JSONObject object) {
        if (!isEditable(object)) {
            CommonUtils.showToastRes(this, R.string.tip_smart_scene_cannot_edit);
        } else {
            Intent intent = AppPages.createIntent("app_smart_scene_add");
            intent.putExtra(EXTRA_SCENE_ITEM, object.toString());
            intent.putExtra(EXTRA_SCENE_ITEM_POS, pos);
            startActivity(intent);
        }
    }

    /**
     * Returns true only when the first condition entry's did and the first action entry's did both
     * match devices in DeviceManager2. A missing key or an empty array throws JSONException, which
     * yields false.
     */
    private boolean isEditable(JSONObject object) {
        try {
            JSONArray fromData = object.getJSONArray("fromData");
            JSONObject fromObject = fromData.getJSONObject(0);
            String did = fromObject.getString("did");
            BaseDevice device = DeviceManager2.getInstance().findDevice(did);
            if (device != null) {
                JSONArray toData = object.getJSONArray("toData");
                JSONObject toObject = toData.getJSONObject(0);
                String toDeviceId = toObject.getString("did");
                BaseDevice toDevice = DeviceManager2.getInstance().findDevice(toDeviceId);
                if (toDevice != null) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void confirmDelete(String name, String id) {
        // Only sends the request. The local list changes later, in handleMsg, when a 2025 message
        // arrives carrying an index.
        final CloudDialog dialog = DialogFactory.createDialog(this, 1);
        dialog.setTitle(R.string.del_smart_scene);
        dialog.setContent(String.format(getString(R.string.del_smart_scene_confirm), name));
        dialog.show();
        dialog.setConfirmButton(null, new CloudDialog.ClickCallback() {

            @Override
            public void onAction() {
                RalvitraSDK.getRequestManager().delSmartScene(id, selectedPos);
            }
        });
    }

    private void updateViews(JSONArray data) {
        // Stops any running spinner first, so only the null-and-loading branch starts it again.
        LoadingAnimator.stopLoading(loadingView);
        // Null list: shows the spinner while a load is running, and otherwise shows the retry
        // view.
        if (data == null) {
            exceptionView.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            if (loading) {
                LoadingAnimator.startLoading(loadingView);
                loadingView.setVisibility(View.VISIBLE);
                loadFailView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            } else {
                loadingView.setVisibility(View.GONE);
                loadFailView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }
            funButton.setVisibility(View.VISIBLE);
        } else if (data.length() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            exceptionView.setVisibility(View.GONE);
            funButton.setVisibility(View.VISIBLE);
        } else {
            exceptionView.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            loadFailView.setVisibility(View.GONE);
            funButton.setVisibility(View.GONE);
        }
    }

    /**
     * Marks loading before the request, so any updateViews call before a reply shows the spinner.
     * Replies come back through handleMsg.
     */
    private void loadSceneList() {
        loading = true;
        RalvitraSDK.getRequestManager().getSmartSceneList();
    }
}
