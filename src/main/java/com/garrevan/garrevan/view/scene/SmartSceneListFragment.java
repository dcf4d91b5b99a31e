/*
 * Shows two lists of smart scenes, recommended and custom, inside one pull-to-refresh layout, and
 * lets the user rename, delete, open and add custom scenes. Requests go out through static
 * AccountDeviceRequests calls, and their results come back later as messages on a
 * BroadcastHandler, where handleMessage2 dispatches them by message code. Custom scenes are
 * fetched a page at a time: page moves forward after each non-empty response and goes back to 1 on
 * a refresh, and the server's total caps load-more. During a combined refresh, refreshingRecommend
 * and retryCount show the full-screen failure only when both requests fail. selectedPosition and
 * pendingName hold the target of a rename or delete until its result message arrives.
 */
package com.garrevan.garrevan.view.scene;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.CloudDialog.ClickCallback;
import com.garrevan.base.core.CloudDialog.MessageDialog;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.widget.pullablescrollview.PullToRefreshLayout;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.scene.bean.SmartScene;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for the failure and empty layouts and as the refresh listener of the
 * pull-to-refresh layout.
 */
public class SmartSceneListFragment extends Fragment implements View.OnClickListener,
        PullToRefreshLayout.OnRefreshListener {

    private static String LOG_TAG = SmartSceneListFragment.class.getSimpleName();

    /**
     * Kept across view re-creation so that onCreateView hands back the same inflated tree instead
     * of inflating a new one.
     */
    protected View rootView;

    private Activity activity;

    private PullToRefreshLayout refreshLayout;

    private ListView recommendListView;//推荐场景listview
    private ListView customListView;//自定义场景listview

    //消息代理Handler，收到的消息转到handleMessage2中处理
    private BroadcastHandler messageHandler = new BroadcastHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages can arrive while the fragment is detached, because the handler stays
            // registered from onCreate until onDestroy; they are consumed (true) without touching
            // any view.
            if (!isAdded()) {//当前窗口未被添加到 Activity 中时，不对消息进行处理
                return true;
            }
            handleMessage2(msg);
            return true;
        }
    });

    /**
     * Both lists are created in initAdapters and handed to their adapters, so each clear or addAll
     * below must be followed by notifyDataSetChanged for the rows to update.
     */
    private List<SmartScene> recommendScenes;//推荐场景数据集合
    private List<SmartScene> customScenes;//自定义场景数据集合

    private SmartSceneAdapter recommendAdapter;//推荐场景适配器
    private SmartSceneAdapter customAdapter;//自定义场景适配器

    //TextView，用于控制标题的显示
    private TextView recommendTitle;//推荐场景标题
    private TextView customTitle; //自定义场景标题

    private View failLayout;//全屏加载失败的界面
    private View recommendFailLayout;//推荐场景加载失败的界面
    private View customFailLayout;//自定义场景加载失败的界面
    private View recommendNullLayout;//推荐场景为空的界面
    private View customNullLayout;//自定义场景为空的界面

    private ImageView failImage;//全屏加载失败的图片

    private ImageView recommendFailImage;//推荐场景加载失败的图片
    private ImageView customFailImage;//自定义场景加载失败的图片
    private ImageView recommendNullImage; //推荐场景为空的图片
    private ImageView customNullImage;//自定义场景为空的图片

    private TextView recommendNullTitle; //推荐场景为空的提醒文字
    private TextView customNullTitle; //自定义场景为空的提醒文字
    private TextView recommendNullContent;//推荐场景为空的提醒文字
    private TextView customNullContent; //自定义场景为空的提醒文字

    private CloudDialog loadingDialog;//加载对话框
    /**
     * Index into customScenes for a pending rename or delete, or -1 after an item tap opened the
     * scene activity; the edit result messages use that -1 to tell the two cases apart.
     */
    private int selectedPosition; //选定项的索引值
    /**
     * Applied to the scene at selectedPosition only when the rename success message arrives, so a
     * failed rename leaves the shown name unchanged.
     */
    private String pendingName;//等待编辑中的场景名
    /**
     * Taken from the "total" entry of each custom response and decremented on delete, so that
     * onLoadMore can compare it with customScenes.size() to decide whether more pages exist.
     */
    private int totalCount;//上拉加载更多，自定义场景的总个数
    /**
     * Next page to request. Example with 23 scenes: responses of 10, 10 and 3 rows move page from
     * 1 to 4, and customScenes.size() then equals totalCount.
     */
    private int page = 1;//上拉加载更多，请求的页数
    private int pageSize = 10;//上拉加载更多，每页请求的场景个数
    private ImageView resultImage;//底部执行结果的图片
    private TextView resultText;//底部执行结果的textView,显示成功或者失败
    private View resultLayout;//底部执行结果的总布局

    //隐藏底部执行结果总布局的任务
    private Runnable hideResultRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the message handler one second after the latest execution result; each new
            // result removes the pending run before posting again, so the banner stays up a full
            // second after the last result.
            resultLayout.setVisibility(View.GONE);
        }
    };


    /**
     * Counted only while refreshingRecommend is true. Example: in a combined refresh where both
     * requests fail, the first failure makes it 1 and shows only that section's failure view, and
     * the second makes it 2 and switches to the full-screen failure.
     */
    private int retryCount = 0;//记录同时刷新时请求失败的次数，达到2次则显示全屏失败界面
    private boolean refreshingRecommend = false;//标记是否同时刷新推荐和自定义列表

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is cached for dialogs, intents and resources; addSelf registers the handler
        // for broadcasts and is paired with removeSelf in onDestroy.
        activity = getActivity();
        messageHandler.addSelf(messageHandler);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A reused rootView may still be attached to its previous container, and Android does not
        // let a view be added to a second parent, so it is detached first.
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

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews must run first because the other two methods use its fields. Listeners are set
        // before initAdapters ends with autoRefresh, and because this runs on every view creation,
        // the lists and adapters are rebuilt each time.
        bindViews(view);
        bindListeners();
        initAdapters();
    }

    /**
     * 加载自定义场景失败
     */
    private void showCustomFailState() {
        // Used when load-more cannot start; it replaces only the custom section with its failure
        // view and leaves the recommend section as it is.
        customTitle.setVisibility(View.VISIBLE);
        customFailLayout.setVisibility(View.VISIBLE);
        customNullLayout.setVisibility(View.GONE);
        customListView.setVisibility(View.GONE);
        refreshLayout.refreshFinish(1);
    }

    /**
     * 弹编辑名字对话框
     * @param position 重命名项的索引值
     * @param title 对话框标题
     */
    private void showRenameDialog(final int position, String title) {
        // The dialog is prefilled with the scene's current name and limited to 40 characters. On
        // confirm, the network is checked first, so when offline no loading dialog appears and no
        // request is sent.
        final MessageDialog dialog = (MessageDialog) DialogFactory.createDialog(activity, 6);
        dialog.setTitle(title);
        dialog.setContent(customScenes.get(position).getName());
        dialog.setMaxLength(40);
        CommonUtils.addDecimalFilter(dialog.getEditText(), 0);
        dialog.show();
        dialog.setConfirmButton(null, new ClickCallback() {
            @Override
            public void onAction() {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    return;
                }
                showLoading(activity.getString(R.string.operating));
                // The outcome comes back as the rename success or failure message, which dismisses
                // the loading dialog.
                requestRename(position, dialog.getEditText().getText().toString());
            }
        });
    }


    /**
     * 显示删除对话框
     * @param position 删除索引值
     * @param title 对话框标题
     */
    private void showDeleteDialog(final int position, String title) {
        // The row is not removed here; selectedPosition is set only on confirm, and the delete
        // success message removes that index from customScenes.
        CloudDialog dialog = DialogFactory.createDialog(activity, 1);
        dialog.setTitle(title);
        dialog.setContent(getString(R.string.tip_del, customScenes.get(position).getName()));
        dialog.show();
        dialog.setConfirmButton(null, new ClickCallback() {
            @Override
            public void onAction() {
                if (!NetworkUtils.isNetworkAvailable(activity)) {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    return;
                }
                showLoading(activity.getString(R.string.operating));
                selectedPosition = position;
                AccountDeviceRequests.deleteCustomSmartScene2(customScenes
                        .get(position).getRid());
            }
        });
    }


    /**
     * 处理广播消息
     * @param msg 消息
     */
    @SuppressLint("StringFormatMatches")
    @SuppressWarnings("unchecked")
    private void handleMessage2(Message msg) {
        // Each branch handles one request outcome named by its message code and updates only the
        // views and data of that section.
        switch (msg.what) {
            case 10042: //请求推荐场景数据失败
                // During a combined refresh, a failure counts toward the two-failure threshold; a
                // single-section retry has refreshingRecommend false and always shows the section
                // failure view.
                if (refreshingRecommend) {
                    retryCount++;
                }
                if (refreshingRecommend && retryCount == 2) {
                    showFailState();
                    refreshingRecommend = false;
                } else {
                    failLayout.setVisibility(View.GONE);
                    refreshLayout.refreshFinish(1);
                    recommendTitle.setVisibility(View.VISIBLE);
                    recommendFailLayout.setVisibility(View.VISIBLE);
                    recommendNullLayout.setVisibility(View.GONE);
                    recommendListView.setVisibility(View.GONE);
                    // Clears the old rows so that a failed reload does not leave stale scenes
                    // behind the failure view.
                    recommendScenes.clear();
                    recommendAdapter.notifyDataSetChanged();
                    ListViewHelper.setListViewHeight(recommendListView);
                }
                break;

            case 10041://请求推荐场景数据成功
                List<SmartScene> recommendList = (List<SmartScene>) msg.obj;
                failLayout.setVisibility(View.GONE);
                recommendFailLayout.setVisibility(View.GONE);
               recommendTitle.setVisibility(View.VISIBLE);
                recommendScenes.clear();
                // An empty or null list shows the empty layout and ends the refresh with the same
                // code used on failure paths, while a non-empty list ends it with 0.
                if (recommendList == null || recommendList.size() == 0) {
                    refreshLayout.refreshFinish(1);
                    recommendNullLayout.setVisibility(View.VISIBLE);
                    recommendListView.setVisibility(View.GONE);

                } else {
                    refreshLayout.refreshFinish(0);
                    recommendNullLayout.setVisibility(View.GONE);
                    recommendListView.setVisibility(View.VISIBLE);
                    recommendScenes.addAll(recommendList);
                }
                recommendAdapter.notifyDataSetChanged();
                ListViewHelper.setListViewHeight(recommendListView);
                break;

            case 10043://请求自定义场景数据成功
                // The response map must hold an Integer under "total" and a list under "result".
                // The cast to int unboxes the value, so the total must be present.
                Map<String, Object> customMap = (Map<String, Object>) msg.obj;
                totalCount = (int) customMap.get("total");
                failLayout.setVisibility(View.GONE);
                customFailLayout.setVisibility(View.GONE);
                customTitle.setVisibility(View.VISIBLE);
                customNullLayout.setVisibility(View.GONE);
                // A first-page response replaces the list, while later pages append to it.
                if (page == 1) {
                    customScenes.clear();
                }
                List<SmartScene> customList = (List<SmartScene>) customMap.get("result");
                if (customList == null || customList.size() == 0) {
                    // An empty first page shows the empty layout and turns off pull-up. An empty
                    // later page ends load-more with code 2, the same code onLoadMore uses when
                    // every scene is already loaded.
                    if (page == 1) {
                        customNullLayout.setVisibility(View.VISIBLE);
                        customListView.setVisibility(View.GONE);
                        refreshLayout.setCanPullUp(false);
                    } else {
                        refreshLayout.setCanPullUp(true);
                        refreshLayout.loadMoreFinish(2);
                    }
                } else {
                    refreshLayout.setCanPullUp(true);
                    if (page == 1) {
                        customListView.setVisibility(View.VISIBLE);
                    } else {
                        refreshLayout.loadMoreFinish(0);
                    }
                    // page is advanced only when rows arrived, so the next load-more asks for the
                    // following page.
                    page++;
                    customScenes.addAll(customList);
                }
                customAdapter.notifyDataSetChanged();
                ListViewHelper.setListViewHeight(customListView);
                break;
            case 10044://请求自定义场景数据失败
                // A failed first page is handled like the recommend failure. A failed later page
                // keeps the rows already shown and leaves pull-up on; because page was not
                // advanced, a retry asks for the same page.
                if (page == 1) {
                    if (refreshingRecommend) {
                        retryCount++;
                    }
                    if (refreshingRecommend && retryCount == 2) {
                        showFailState();
                        refreshingRecommend = false;
                    } else {
                        failLayout.setVisibility(View.GONE);
                        customNullLayout.setVisibility(View.GONE);
                        customTitle.setVisibility(View.VISIBLE);
                        customFailLayout.setVisibility(View.VISIBLE);
                        customListView.setVisibility(View.GONE);
                        customScenes.clear();
                        customAdapter.notifyDataSetChanged();
                        ListViewHelper.setListViewHeight(customListView);
                        refreshLayout.setCanPullUp(false);
                    }
                } else {
                    failLayout.setVisibility(View.GONE);
                    customNullLayout.setVisibility(View.GONE);
                    customTitle.setVisibility(View.VISIBLE);
                    refreshLayout.setCanPullUp(true);
                    refreshLayout.loadMoreFinish(1);
                }

                break;

            case 10064: //编辑自定义场景成功
                // -1 means the edit came from the scene activity opened by an item tap, so the
                // first page is reloaded. Otherwise the name from the rename dialog is written
                // into the local scene.
                if (selectedPosition == -1) {
                    page = 1;
                    loadCustomScenes();
                } else {
                    dismissLoading();
                    customScenes.get(selectedPosition).setName(pendingName);
                    customAdapter.notifyDataSetChanged();
                    ListViewHelper.setListViewHeight(customListView);
                }
                break;

            case 10065://编辑自定义场景失败
                // A failed edit from the scene activity is ignored here; the return leaves
                // handleMessage2, and the handler callback still returns true.
                if (selectedPosition == -1) {
                    return;
                }
                dismissLoading();
                if (msg.obj != null) {
                    CommonUtils.showShortToast((String) msg.obj);
                }
                break;

            case 10066: //删除自定义场景成功
                dismissLoading();
                // Keeps totalCount in step with the list. Example: with 23 of 23 loaded, a delete
                // leaves 22 and 22, so load-more still reports that nothing is left.
                customScenes.remove(selectedPosition);
                customAdapter.notifyDataSetChanged();
                ListViewHelper.setListViewHeight(customListView);
                if (customScenes.size() == 0) {
                    customNullLayout.setVisibility(View.VISIBLE);
                    customListView.setVisibility(View.GONE);
                }
                totalCount--;
                break;

            case 10067://删除自定义场景失败
                dismissLoading();
                if (msg.obj != null) {
                    CommonUtils.showShortToast((String) msg.obj);
                }
                break;

            case 10047: //执行场景成功
                // Cancels any pending hide before posting a new one, so that an earlier result's
                // timer cannot hide this banner early.
                messageHandler.removeCallbacks(hideResultRunnable);
                messageHandler.postDelayed(hideResultRunnable, 1000);
                resultImage.setImageResource(R.drawable.scene_execute_success);
                resultText.setText(getString(R.string.scene_execute_success,
                        (String) msg.obj));
                resultText.setTextColor(activity.getResources().getColor(R.color.scene_execute_success));
                resultLayout.setVisibility(View.VISIBLE);
                break;
            case 10048://执行场景失败
                // Only a Map payload is shown; its "name" entry fills the failure text and its
                // "error" entry is shown as a toast.
                if (msg.obj != null && msg.obj instanceof Map) {
                    Map<String, String> actionResults = (Map<String, String>) msg.obj;
                    if (actionResults == null) {
                        return;
                    }
                    messageHandler.removeCallbacks(hideResultRunnable);
                    messageHandler.postDelayed(hideResultRunnable, 1000);
                    resultImage.setImageResource(R.drawable.scene_execute_fail);
                    resultText.setText(getString(R.string.scene_execute_fail,
                            actionResults.get("name")));
                    resultText.setTextColor(activity.getResources().getColor(R.color.scene_execute_fail));
                    resultLayout.setVisibility(View.VISIBLE);
                    CommonUtils.showShortToast(actionResults.get("error"));
                }
                break;
            case 10045://更新场景的启用状态
                // "type" picks the list (0 recommend, 1 custom) and "position" the row; both must
                // be Integers. The scene is marked enabled, and its status is flipped, so 0
                // becomes 1 and any other value becomes 0.
                if (msg.obj instanceof Map) {
                    HashMap<String, Integer> infoMap = (HashMap) msg.obj;
                    int type = infoMap.get("type");
                    int position = infoMap.get("position");
                    if (type == 0) {
                        recommendScenes.get(position).setEnable(1);
                        if (recommendScenes.get(position).getStatus() == 0) {
                            recommendScenes.get(position).setStatus(1);
                        } else {
                            recommendScenes.get(position).setStatus(0);
                        }
                        recommendAdapter.notifyDataSetChanged();
                    } else if (type == 1) {
                        customScenes.get(position).setEnable(1);
                        if (customScenes.get(position).getStatus() == 0) {
                            customScenes.get(position).setStatus(1);
                        } else {
                            customScenes.get(position).setStatus(0);
                        }
                        customAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 10046://显示提示信息
                if (msg.obj != null) {
                    CommonUtils.showShortToast((String) msg.obj);
                }
                break;
            case 10058://重新加载自定义场景列表
                // Resetting page before the request makes the response replace the list instead of
                // appending to it.
                page = 1;
                loadCustomScenes();
                break;
            default:
                break;
        }
    }

    /**
     * 请求自定义场景数据
     */
    private void loadCustomScenes() {
        // Requests whatever page currently holds; callers set page to 1 first when they want a
        // fresh list. The result returns as the custom success or failure message.
        AccountDeviceRequests.getSmartScenes2(page, pageSize);
    }

    /**
     * 请求推荐场景数据
     */
    private void loadRecommendScenes() {
        // Recommended scenes are not paged; each call issues one request, answered by the
        // recommend success or failure message.
        AccountDeviceRequests.getRecommendSmartScenes2(10);
    }

    /**
     * 刷新
     *
     * @param pullToRefreshLayout 上下拉布局
     */
    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Offline or without a server connection, the full-screen failure is shown and no request
        // is sent.
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            showFailState();
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
            return;
        }
        if (!RalvitraSDK.getMessageManager().isServerConnected()) {
            showFailState();
            CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
            return;
        }
        // Both counters and the page are reset before both requests go out, so the two responses
        // can be counted toward the full-screen failure and the custom list starts again at page
        // 1.
        refreshingRecommend = true;
        retryCount = 0;
        page = 1;
        loadRecommendScenes();
        loadCustomScenes();
    }

    /**
     * 加载更多自定义场景数据,由于自定义场景可能为多页数据，所以用多页的方式进行的加载
     *
     * @param pullToRefreshLayout 上下拉布局
     */
    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
        if (!NetworkUtils.isNetworkAvailable(activity)) {
            showCustomFailState();
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
            return;
        }
        if (!RalvitraSDK.getMessageManager().isServerConnected()) {
            showCustomFailState();
            CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
            return;
        }
        // When every scene the server reported is already loaded, load-more ends at once with code
        // 2 and sends no request.
        if (totalCount == customScenes.size()) {
            pullToRefreshLayout.loadMoreFinish(2);
            return;
        }
        // A single-section load is not part of a combined refresh, so its failure never counts
        // toward the full-screen threshold.
        refreshingRecommend = false;
        loadCustomScenes();
    }


    /**
     * 显示编辑菜单
     * @param position 编辑的索引值
     */
    private void showEditMenu(final int position) {
        // The menu index picks the action (0 rename, 1 delete), its text becomes the title of the
        // follow-up dialog, and the menu is dismissed after any choice.
        final String[] items = this.getResources().getStringArray(R.array.smart_scene_edit_dialog_menu);
        final CloudDialog dialog = DialogFactory.createDialog(activity, 3);
        dialog.setTitle(customScenes.get(position).getName());
        dialog.setItems(items);
        dialog.show();
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                switch (index) {
                    case 0:
                        // 重命名
                        showRenameDialog(position, items[index]);
                        break;

                    case 1:
                        // 删除场景
                        showDeleteDialog(position, items[index]);
                        break;
                    default:
                        break;
                }
                dialog.dismiss();
            }
        });
    }


    /**
     * 请求重命名
     *
     * @param newName 要重命名的新名字
     */
    private void requestRename(int position, String newName) {
        // Both values are stored before the request goes out, because the success message carries
        // neither the index nor the new name.
        selectedPosition = position;
        pendingName = newName;
        AccountDeviceRequests.editCustomSmartSceneName2(customScenes.get(position).getRid(),
                newName);
    }


    /**
     * 加载等待Dialog
     * @param content 加载等待内容
     */
    private void showLoading(String content) {
        // Each call replaces the stored reference with a new dialog; dismissLoading clears it, so
        // a second dismiss does nothing.
        loadingDialog = DialogFactory.createLoadingDialog(activity);
        loadingDialog.setTitle(content);
        loadingDialog.show();
    }

    /**
     * 隐藏等待Dialog
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * 初始化View
     * @param rootView 根视图
     */
    private void bindViews(View rootView) {

        // The three failure layouts and two empty layouts contain the same inner view ids, so each
        // inner view is looked up inside its own layout rather than from the root.
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.pull_refresh_layout);
        recommendListView = (ListView) rootView.findViewById(R.id.recommend_scene_lv);
        customListView = (ListView) rootView.findViewById(R.id.custom_scene_lv);
        recommendTitle = (TextView) rootView.findViewById(R.id.recommend_scene_tv);
        customTitle = (TextView) rootView.findViewById(R.id.custom_scene_tv);
        failLayout = rootView.findViewById(R.id.fail_layout);
        recommendFailLayout = rootView.findViewById(R.id.recommend_fail_layout);
        customFailLayout = rootView.findViewById(R.id.custom_fail_layout);
        failImage = (ImageView) failLayout.findViewById(R.id.fail_img);
        recommendFailImage = (ImageView) recommendFailLayout.findViewById(R.id.fail_img);
        customFailImage = (ImageView) customFailLayout.findViewById(R.id.fail_img);
        recommendNullLayout = rootView.findViewById(R.id.recommend_null_layout);
        recommendNullImage = (ImageView) recommendNullLayout.findViewById(R.id.fail_img);
        recommendNullTitle = (TextView) recommendNullLayout.findViewById(
                R.id.tv_loading_fail_title);
        recommendNullContent = (TextView) recommendNullLayout.findViewById(
                R.id.tv_loading_fail_content);
        customNullLayout = rootView.findViewById(R.id.custom_null_layout);
        customNullImage = (ImageView) customNullLayout.findViewById(R.id.fail_img);
        customNullTitle = (TextView) customNullLayout.findViewById(R.id.tv_loading_fail_title);
        customNullContent = (TextView) customNullLayout.findViewById(R.id.tv_loading_fail_content);
        resultImage = (ImageView) rootView.findViewById(R.id.result_iv);
        resultText = (TextView) rootView.findViewById(R.id.result_tv);
        resultLayout = rootView.findViewById(R.id.result_layout);
    }

    /**
     * 创建子视图
     * @param inflater 布局加载器
     * @return 子视图对象
     */
    private View createContentView(LayoutInflater inflater) {
        // Inflated without a parent; onCreateView caches the result in rootView and handles its
        // attachment.
        View view = inflater.inflate(R.layout.fragment_smart_scene_list, null);
        return view;
    }


    /**
     * 初始化适配器
     */
    private void initAdapters() {
        // Every section title, failure view and empty view starts hidden until the first response
        // arrives. The failure and empty layouts get their images and texts here.
        recommendScenes = new ArrayList<>();
        recommendAdapter = new SmartSceneAdapter(activity, recommendScenes, true);
        recommendListView.setAdapter(recommendAdapter);
        customScenes = new ArrayList<>();
        customAdapter = new SmartSceneAdapter(activity, customScenes, false);
        customListView.setAdapter(customAdapter);
        recommendTitle.setVisibility(View.GONE);
        customTitle.setVisibility(View.GONE);
        failLayout.setVisibility(View.GONE);
        recommendFailLayout.setVisibility(View.GONE);
        customFailLayout.setVisibility(View.GONE);
        recommendNullLayout.setVisibility(View.GONE);
        customNullLayout.setVisibility(View.GONE);
        failImage.setImageResource(R.drawable.icon_face_data);
        recommendFailImage.setImageResource(R.drawable.icon_face_data);
        customFailImage.setImageResource(R.drawable.icon_face_data);
        recommendNullImage.setImageResource(R.drawable.icon_face_scene);
        recommendNullTitle.setText(R.string.no_recommend_scene);
        recommendNullContent.setVisibility(View.GONE);
        customNullImage.setImageResource(R.drawable.icon_face_scene);
        customNullTitle.setText(R.string.smart_scene_add_hint);
        customNullContent.setVisibility(View.GONE);
        // Pull-up stays off until a custom response enables it, so load-more cannot start before
        // the first page arrives.
        refreshLayout.setCanPullUp(false);
        refreshLayout.autoRefresh();
    }

    /**
     * 初始化控件点击和监听
     */
    private void bindListeners() {
        failLayout.setOnClickListener(this);
        recommendFailLayout.setOnClickListener(this);
        customFailLayout.setOnClickListener(this);
        customNullLayout.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        // Only custom scenes can be long-pressed to open the rename and delete menu.
        customListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
                    long l) {
                showEditMenu(position);
                return true;
            }
        });

        recommendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int choosePosition,
                    long l) {
                // -1 tells the edit result handlers that any following edit comes from the scene
                // activity, not from the rename dialog. The scene itself reaches the activity
                // through the static currentScene field, and the intent carries only its mode,
                // list kind and position.
                selectedPosition = -1;
                Intent intent = new Intent(activity, SmartSceneAddActivity.class);
                intent.putExtra("isAddOrLookOrEdit", 4);
                intent.putExtra("isRecommendOrCustom", true);
                intent.putExtra("position", choosePosition);
                SmartSceneAddActivity.currentScene = recommendScenes.get(choosePosition);
                startActivity(intent);
            }
        });

        customListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int choosePosition,
                    long l) {
                selectedPosition = -1;
                Intent intent = new Intent(activity, SmartSceneAddActivity.class);
                intent.putExtra("isAddOrLookOrEdit", 4);
                intent.putExtra("isRecommendOrCustom", false);
                intent.putExtra("position", choosePosition);
                SmartSceneAddActivity.currentScene = customScenes.get(choosePosition);
                startActivity(intent);
            }
        });
    }


    /**
     * 显示全屏加载失败
     */
    private void showFailState() {
        // Hides every section and list, so the full-screen failure view is the only content shown,
        // and ends the pull-down refresh with the failure code.
        failLayout.setVisibility(View.VISIBLE);
        recommendTitle.setVisibility(View.GONE);
        customTitle.setVisibility(View.GONE);
        recommendFailLayout.setVisibility(View.GONE);
        recommendNullLayout.setVisibility(View.GONE);
        customFailLayout.setVisibility(View.GONE);
        customNullLayout.setVisibility(View.GONE);
        recommendListView.setVisibility(View.GONE);
        customListView.setVisibility(View.GONE);
        refreshLayout.refreshFinish(1);
    }


    /**
     * 点击控件事件
     * @param v 当前点击的控件
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A full retry sends the same requests as onRefresh, but when offline it only shows a
        // toast instead of switching to the failure view.
        if (id == R.id.fail_layout) {
            // 加载失败，点击重试
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                return;
            }
            if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                return;
            }
            refreshingRecommend = true;
            retryCount = 0;
            page = 1;
            loadRecommendScenes();
            loadCustomScenes();
        } else if (id == R.id.recommend_fail_layout) {
            // 推荐场景加载失败，点击重试
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                return;
            }
            if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                return;
            }
            // A recommend-only retry clears refreshingRecommend, so if it fails again the section
            // failure view is shown rather than the full screen.
            refreshingRecommend = false;
            loadRecommendScenes();
        } else if (id == R.id.custom_fail_layout) {
            // 自定义场景加载失败，点击重试
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                return;
            }
            if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                return;
            }
            refreshingRecommend = false;
            // page is reset so the retried first page replaces the custom list.
            page = 1;
            loadCustomScenes();
        } else if (id == R.id.custom_null_layout) {
            // 自定义场景为空，点击跳转添加页面
            Intent intent = AppPages.createIntent("app_smart_scene_add_new");
            intent.putExtra("isAddOrLookOrEdit", 3);
            startActivity(intent);
        }

    }
}
