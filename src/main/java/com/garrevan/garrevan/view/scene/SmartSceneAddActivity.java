package com.garrevan.garrevan.view.scene;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gyf.barlibrary.ImmersionBar;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.core.CloudDialog.ClickCallback;
import com.garrevan.base.core.CloudDialog.MessageDialog;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.NumberPicker;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.ActivityStyleHelper;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.helper.ImageLoader;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.service.DeviceManager2;
import com.garrevan.garrevan.view.BaseActivity;
import com.garrevan.garrevan.widget.swipemenulistview.SwipeMenu;
import com.garrevan.garrevan.widget.swipemenulistview.SwipeMenuCreator;
import com.garrevan.garrevan.widget.swipemenulistview.SwipeMenuItem;
import com.garrevan.garrevan.widget.swipemenulistview.SwipeMenuListView;
import com.ixritec.scene.bean.ExtraDevice;
import com.ixritec.scene.bean.SceneRecommendDevice;
import com.ixritec.scene.bean.SmartScene;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SmartSceneAddActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private static String logTag = SmartSceneAddActivity.class.getSimpleName();

    public static SmartScene currentScene;

    public static ArrayList<SmartSceneCondition> conditionList;

    public static ArrayList<SmartSceneAction> actionList;

    private TextView titleTv;

    private TextView functionTv;

    private TextView conditionTypeTv;

    private TextView switchTv;//开启场景

    private TextView nameTv;

    private EditText nameEdit;

    private SwipeMenuListView conditionListView;

    private SwipeMenuListView actionListView;

    private ImageView conditionAddIv;

    private ImageView actionAddIv;

    private ImageView delayAddIv;

    private View nameEditLayout;

    private View conditionAddLayout;

    private View actionAddLayout;

    private View topView;//推荐场景的 场景背景图片
    private View topRecommendLayout;

    private ScrollView scrollView;

    private ConditionAdapter conditionAdapter;

    private ActionAdapter actionAdapter;

    private CloudDialog loadingDialog;

    private boolean isRecommend = false;

    private int conditionType = 0;
    public static final int SCENE_TYPE_TIMING = 1;

    public static final int SCENE_TYPE_PM = 2;

    public static final int SCENE_TYPE_WEATHER = 3;

    public static final int SCENE_TYPE_DEVICE = 4;

    public static final int SCENE_TYPE_SCENE = 5;

    public static final int CONDITION_TYPE_ONE = 0;

    public static final int CONDITION_TYPE_ALL = 1;

    private int mode = SCENE_TYPE_WEATHER;

    private int position = -1;

    @Override
    protected void findViewById() {
        titleTv = (TextView) this.findViewById(R.id.title);
        functionTv = (TextView) this.findViewById(R.id.btn_fun_text);
        nameEdit = (EditText) this.findViewById(R.id.name_edit);
        conditionTypeTv = (TextView) this.findViewById(R.id.condition_type_tv);
        conditionListView = (SwipeMenuListView) this.findViewById(R.id.condition_list_view);
        actionListView = (SwipeMenuListView) this.findViewById(R.id.action_list_view);
        conditionAddIv = (ImageView) this.findViewById(R.id.condition_add_iv);
        actionAddIv = (ImageView) this.findViewById(R.id.action_add_iv);
        delayAddIv = (ImageView) this.findViewById(R.id.delay_add_iv);
        nameEditLayout = this.findViewById(R.id.name_edit_layout);
        conditionAddLayout = this.findViewById(R.id.condition_add_layout);
        actionAddLayout = this.findViewById(R.id.action_add_layout);
        scrollView = (ScrollView) this.findViewById(R.id.scrollView);
        switchTv = (TextView) this.findViewById(R.id.switch_tv);
        nameTv = (TextView) findViewById(R.id.name_tv);
    }

    @Override
    protected void processLogic() throws Exception {
        functionTv.setVisibility(View.VISIBLE);
        mode = getIntent().getIntExtra("isAddOrLookOrEdit", SCENE_TYPE_WEATHER);
        position = getIntent().getIntExtra("position", position);
        conditionList = new ArrayList<SmartSceneCondition>();
        actionList = new ArrayList<SmartSceneAction>();

        if (mode == SCENE_TYPE_DEVICE) {//查看模式
            functionTv.setText(R.string.edit);
            if (isRecommend) {
                functionTv.setVisibility(View.GONE);
                nameTv.setText(currentScene.getName());
                titleTv.setText(R.string.recommend_scene_name);
                currentScene.setSceneFroms(currentScene.getSceneFromVOS());
                currentScene.setSceneTos(currentScene.getSceneToVOS());
            } else {
                titleTv.setText(currentScene.getName());
            }

            nameEditLayout.setVisibility(View.GONE);
            conditionAddLayout.setVisibility(View.GONE);
            actionAddLayout.setVisibility(View.GONE);
            conditionTypeTv.setCompoundDrawables(null, null, null, null);
            conditionTypeTv.setTextColor(getResources().getColor(R.color.c9));

            initData();
            switchTv.setVisibility(View.VISIBLE);
            if (currentScene.getEnable() == 1) {
                switchTv.setBackgroundResource(R.drawable.btn_bg_login_blue);
            } else {
                updateSwitchButton();
            }
            if (currentScene.getStatus() == 0) {
                switchTv.setText(R.string.smart_scene_status_open);
            } else {
                switchTv.setText(R.string.smart_scene_status_close);
            }
        } else if (mode == SCENE_TYPE_SCENE) {//编辑模式
            functionTv.setText(R.string.save);
            titleTv.setText(currentScene.getName());
            nameEdit.setText(currentScene.getName());
            initData();
            delayAddIv.setVisibility(View.VISIBLE);
        } else {
            conditionList = new ArrayList<SmartSceneCondition>();
            actionList = new ArrayList<SmartSceneAction>();
            functionTv.setText(R.string.finish);
            titleTv.setText(R.string.smart_scene_add_title);
            functionTv.setEnabled(false);
            functionTv.setTextColor(getResources().getColor(R.color.white_dim));
            nameEdit.addTextChangedListener(this);

            conditionAdapter = new ConditionAdapter(this, conditionList, mode != SCENE_TYPE_DEVICE, isRecommend);
            conditionListView.setAdapter(conditionAdapter);
            actionAdapter = new ActionAdapter(this, actionList, mode != SCENE_TYPE_DEVICE, isRecommend);
            actionListView.setAdapter(actionAdapter);
        }

        if (mode != SCENE_TYPE_DEVICE) {
            conditionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openConditionEditor(position);
                }

            });

            actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (actionList.get(position).getType() == 0) {
                        showDelayDialog(position);
                    } else {
                        openActionEditor(position);
                    }
                }

            });
        }

        if (mode == SCENE_TYPE_SCENE) {
            SwipeMenuCreator creator = new SwipeMenuCreator() {

                @Override
                public void create(SwipeMenu menu) {
                    SwipeMenuItem item = new SwipeMenuItem(RootActivity.context);
                    item.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
                    item.setWidth(90);
                    item.setTitle(getResources().getString(R.string.delete));
                    item.setTitleSize(18);
                    item.setTitleColor(Color.WHITE);
                    menu.addMenuItem(item);
                }
            };

            conditionListView.setMenuCreator(creator);
            conditionListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                    switch (index) {
                        case 0:
                            if (conditionList.size() == 1) {
                                showAddHint();
                            } else {
                                conditionList.remove(position);
                                conditionAdapter.notifyDataSetChanged();
                                ListViewHelper.setListViewHeight(conditionListView);
                            }
                            break;
                    }
                    return false;
                }
            });

            conditionListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

                @Override
                public void onSwipeStart(int position) {
                    disallowIntercept();
                }

                @Override
                public void onSwipeEnd(int position) {
                    disallowIntercept();
                }
            });

            conditionTypeTv.setOnClickListener(this);

            actionListView.setMenuCreator(creator);
            actionListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

                @Override
                public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                    switch (index) {
                        case 0:
                            if (actionList.size() == 1) {
                                showAddHint();
                            } else {
                                removeAction(position);
                                actionAdapter.notifyDataSetChanged();
                                ListViewHelper.setListViewHeight(actionListView);
                            }
                            break;
                    }
                    return false;
                }
            });

            actionListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

                @Override
                public void onSwipeStart(int position) {
                    disallowIntercept();
                }

                @Override
                public void onSwipeEnd(int position) {
                    disallowIntercept();
                }
            });
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_add_look_edit);
        isRecommend = getIntent().getBooleanExtra("isRecommendOrCustom", isRecommend);
        if (isRecommend) {
            topView = findViewById(R.id.top);
            topView.setFitsSystemWindows(true);
            topRecommendLayout = findViewById(R.id.top_recommend_layout);
            topRecommendLayout.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) topView.getLayoutParams();
            layoutParams.height = CommonUtils.dpToPx(this, 198);
            topView.setLayoutParams(layoutParams);
            if (currentScene != null)
                ImageLoader.loadImage(topView, currentScene.getFileId(), R.color.weak_white);
            ActivityStyleHelper.applyStyle(this);
        }
    }

    @Override
    protected void initImmersionBar() {
        if (isRecommend) {
            mImmersionBar = ImmersionBar.with(this);
            mImmersionBar.init();
        } else {
            super.initImmersionBar();
        }
    }

    @Override
    protected void setListener() {
        functionTv.setOnClickListener(this);
        conditionAddIv.setOnClickListener(this);
        actionAddIv.setOnClickListener(this);
        delayAddIv.setOnClickListener(this);
        switchTv.setOnClickListener(this);
    }

    @Override
    protected void handleMsg(Message msg) {
        switch (msg.what) {
            case 10045:
                dismissLoading();
                if (msg.obj instanceof Map) {
                    int actual = (Integer) ((HashMap) msg.obj).get("status");
                    currentScene.setStatus(actual);
                    if (currentScene.getStatus() == 0) {
                        switchTv.setText(R.string.smart_scene_status_open);
                    } else {
                        switchTv.setText(R.string.smart_scene_status_close);
                    }
                }
                break;
            case 10046:
                dismissLoading();
                break;
            case 10049:
                if (msg.obj instanceof Integer) {
                    int type = (Integer) msg.obj;
                    if (type == msg.what) {
                        return;
                    } else if (mode == SCENE_TYPE_DEVICE) {
                        return;
                    }
                    if (type == 1) {
                        conditionAdapter.notifyDataSetChanged();
                        ListViewHelper.setListViewHeight(conditionListView);
                        updateFinishButton();
                    } else if (type == 2) {
                        actionAdapter.notifyDataSetChanged();
                        ListViewHelper.setListViewHeight(actionListView);
                        if (actionList.size() > 0) {
                            if (delayAddIv.getVisibility() == View.GONE) {
                                delayAddIv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (delayAddIv.getVisibility() == View.VISIBLE) {
                                delayAddIv.setVisibility(View.GONE);
                            }

                        }
                        updateFinishButton();
                    }
                }
                break;
            case 10058:
                dismissLoading();
                finish();
                break;
            case 10059:
                dismissLoading();
                if (msg.obj != null) {
                    CommonUtils.showShortToast((String) msg.obj);
                }
                break;
            case 10064:
                if (mode != SCENE_TYPE_DEVICE) {
                    dismissLoading();
                    currentScene.setConditionType(conditionType);
                    currentScene.setName(nameEdit.getText().toString());
                    currentScene.setSceneFroms(conditionList);
                    currentScene.setSceneTos(buildActionList(true));
                    BroadcastHandler.sendMsg(10068, currentScene);
                    finish();
                }
                break;
            case 10065:
                if (mode == SCENE_TYPE_SCENE) {
                    dismissLoading();
                    if (msg.obj != null) {
                        CommonUtils.showShortToast((String) msg.obj);
                    }
                }
                break;
            case 10068:
                if (msg.obj instanceof SmartScene && mode == SCENE_TYPE_DEVICE) {
                    currentScene = (SmartScene) msg.obj;
                    titleTv.setText(currentScene.getName());
                    nameEditLayout.setVisibility(View.GONE);
                    conditionAddLayout.setVisibility(View.GONE);
                    actionAddLayout.setVisibility(View.GONE);
                    conditionTypeTv.setCompoundDrawables(null, null, null, null);
                    conditionTypeTv.setTextColor(getResources().getColor(R.color.c9));
                    conditionList = new ArrayList<SmartSceneCondition>();
                    actionList = new ArrayList<SmartSceneAction>();
                    initData();
                    if (currentScene.getEnable() == 1) {
                        switchTv.setBackgroundResource(R.drawable.btn_bg_login_blue);
                    } else {
                        updateSwitchButton();
                    }
                    if (currentScene.getStatus() == 0) {
                        switchTv.setText(R.string.smart_scene_status_open);
                    } else {
                        switchTv.setText(R.string.smart_scene_status_close);
                    }
                }
                break;
            case 10069:
                if (msg.obj != null) {
                    CommonUtils.showShortToast((String) msg.obj);
                }
                break;
            case 10072:
                dismissLoading();
                ArrayList<SceneRecommendDevice> recommendDeviceArrayList = (ArrayList<SceneRecommendDevice>) msg.obj;
                if (recommendDeviceArrayList != null && recommendDeviceArrayList.size() != 0) {
                    showRecommendDeviceDialog(recommendDeviceArrayList);
                } else {
                    CommonUtils.showShortToastRes(R.string.recommend_scene_no_recommend_device);
                }
                break;
            case 10073:
                dismissLoading();
                if (msg.obj != null) {
                    CommonUtils.showShortToast((String) msg.obj);
                }
                break;
            default:
                break;
        }
        super.handleMsg(msg);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_fun_text) {
            if (mode == SCENE_TYPE_DEVICE) {
                if (currentScene.getStatus() == 1) {
                    CommonUtils.showShortToastRes(R.string.please_close_scene_before_edit);
                    return;
                }
                Intent intent = new Intent(SmartSceneAddActivity.this, SmartSceneAddActivity.class);
                intent.putExtra("isAddOrLookOrEdit", SCENE_TYPE_SCENE);
                startActivity(intent);
            } else {
                saveScene();
            }
        } else if (id == R.id.condition_add_iv) {
            if (conditionList.size() == 1 && conditionTypeTv.getVisibility() == View.GONE) {
                showConditionTypeDialog();
            } else {
                openConditionEditor(-1);
            }
        } else if (id == R.id.action_add_iv) {
            openActionEditor(-1);
        } else if (id == R.id.delay_add_iv) {
            if (actionList.size() > 0) {
                showDelayDialog(-1);
            }
        } else if (id == R.id.condition_type_tv) {
            showConditionTypeDialog();
        } else if (id == R.id.switch_tv) {
            if (!NetworkUtils.isNetworkAvailable(RootActivity.context)) {
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                return;
            }
            switchScene();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mode == SCENE_TYPE_DEVICE) {
            if (isRecommend) {
                if (currentScene != null) {
                    ImageLoader.loadImage(topView, currentScene.getFileId(), R.color.weak_white);
                }
            } else if (mImmersionBar != null) {
                mImmersionBar.statusBarDarkFont(false).init();
            }
        }
    }

    private void switchScene() {
        if (isRecommend) {//推荐场景的开启功能
            if (currentScene.getEnable() == -1) {
                CommonUtils.showShortToastRes(R.string.smart_scene_switch_scene_hint);
                return;
            }
            boolean hasSelected = true;
            if (currentScene.getStatus() == 0) {
                ArrayList<Integer> conditionOrderNo = new ArrayList<Integer>();
                ArrayList<String> conditionDeviceId = new ArrayList<String>();
                ArrayList<Integer> actionOrderNo = new ArrayList<Integer>();
                ArrayList<String> actionDeviceId = new ArrayList<String>();
                for (SmartSceneCondition smartSceneCondition : conditionList) {
                    if (smartSceneCondition.getType() == SCENE_TYPE_DEVICE) {
                        if (smartSceneCondition.getExtra() == null || smartSceneCondition.getExtra().size() == 0) {
                            hasSelected = false;
                            LogUtils.logWarn(logTag, "switchSmartScene======判断有误1");
                            break;
                        } else if (smartSceneCondition.getExtra().size() <= 1) {
                            conditionOrderNo.add(smartSceneCondition.getOrderNo());
                            conditionDeviceId.add(smartSceneCondition.getExtra().get(0).getDeviceId());
                        } else {
                            int selectedIndex = -1;
                            for (int i = 0, len = smartSceneCondition.getExtra().size(); i < len; i++) {
                                if (smartSceneCondition.getExtra().get(i).getActual() == 1) {//已选中的设备
                                    selectedIndex = i;
                                    break;
                                }
                            }
                            if (selectedIndex == -1) {
                                hasSelected = false;
                                LogUtils.logWarn(logTag, "switchSmartScene======判断有误2");
                                break;
                            } else {
                                conditionOrderNo.add(smartSceneCondition.getOrderNo());
                                conditionDeviceId.add(smartSceneCondition.getExtra().get(selectedIndex).getDeviceId());
                            }
                        }
                    }
                }
                if (hasSelected) {
                    for (SmartSceneAction smartSceneAction : actionList) {
                        if (smartSceneAction.getType() == 0) {
                            if (smartSceneAction.getExtra() == null || smartSceneAction.getExtra().size() == 0) {
                                hasSelected = false;
                                break;
                            }
                            if (smartSceneAction.getExtra().size() <= 1) {
                                actionOrderNo.add(smartSceneAction.getOrderNo());
                                actionDeviceId.add(smartSceneAction.getExtra().get(0).getDeviceId());
                            } else {
                                int selectedIndex = -1;
                                for (int i = 0, len = smartSceneAction.getExtra().size(); i < len; i++) {
                                    if (smartSceneAction.getExtra().get(i).getActual() == 1) {//已选中的设备
                                        selectedIndex = i;
                                        break;
                                    }
                                }
                                if (selectedIndex == -1) {
                                    hasSelected = false;
                                    break;
                                } else {
                                    actionOrderNo.add(smartSceneAction.getOrderNo());
                                    actionDeviceId.add(smartSceneAction.getExtra().get(selectedIndex).getDeviceId());
                                }
                            }
                        }
                    }
                }
                if (hasSelected) {
                    showLoading(getResources().getString(R.string.operating));
                    AccountDeviceRequests.switchSmartScene2(0, 1, currentScene.getId() + "", conditionOrderNo, conditionDeviceId, actionOrderNo, actionDeviceId, position);
                } else {
                    CommonUtils.showShortToastRes(R.string.smart_scene_switch_scene_hint);
                }
            } else {
                if (currentScene.getEnable() != 1) {
                    LogUtils.logWarn(logTag, "switchSmartScene======判断有误3");
                }
                showLoading(getResources().getString(R.string.operating));
                AccountDeviceRequests.switchSmartScene2(0, 0, currentScene.getId() + "", null, null, null, null, position);
            }
        } else {
            showLoading(getResources().getString(R.string.operating));
            AccountDeviceRequests.switchSmartScene2(1, currentScene.getStatus() == 0 ? 1 : 0, currentScene.getRid(), null, null, null, null, position);
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateFinishButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private void updateFinishButton() {
        if (!TextUtils.isEmpty(nameEdit.getText().toString()) && conditionList.size() > 0 && actionList.size() > 0) {
            functionTv.setEnabled(true);
            functionTv.setTextColor(getResources().getColor(R.color.white));
        } else {
            functionTv.setEnabled(false);
            functionTv.setTextColor(getResources().getColor(R.color.white_dim));
        }
    }

    private void saveScene() {
        showLoading(getResources().getString(R.string.operating));
        SmartScene smartScene = new SmartScene();
        smartScene.setName(nameEdit.getText().toString());
        smartScene.setConditionType(conditionType);
        smartScene.setSceneFroms(conditionList);
        smartScene.setSceneTos(buildActionList(false));
        if (mode == SCENE_TYPE_WEATHER) {
            AccountDeviceRequests.createCustomSmartScene2(smartScene);
        } else {
            AccountDeviceRequests.editCustomSmartScene2(currentScene.getRid(), smartScene);
        }
    }

    private void showLoading(String message) {
        loadingDialog = DialogFactory.createLoadingDialog(this);
        loadingDialog.setTitle(message);
        loadingDialog.show();
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garrevan.garrevan.view.BaseActivity#back(android.view.View)
     */
    @Override
    public void back(View view) {
        if (mode == SCENE_TYPE_SCENE) {
            showExitConfirm();
        } else {
            super.back(view);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        if (mode == SCENE_TYPE_SCENE) {
            showExitConfirm();
        } else {
            super.onBackPressed();
        }
    }

    private void showAddHint() {
        MessageDialog confirmDialog = (MessageDialog) DialogFactory.createDialog(this, 1);
        confirmDialog.hideCancelButton();
        confirmDialog.setCancelable(false);
        confirmDialog.centerTitleLayout();
        confirmDialog.setTitle(getResources().getString(R.string.hint));
        confirmDialog.setContent(getResources().getString(R.string.smart_scene_hint_add));
        confirmDialog.setConfirmButton(R.string.know, new ClickCallback() {

            @Override
            public void onAction() {
            }
        });
        confirmDialog.show();
    }

    private void showExitConfirm() {
        MessageDialog confirmDialog = (MessageDialog) DialogFactory.createDialog(this, 1);
        confirmDialog.hideTitleLayout();
        confirmDialog.setContent(getResources().getString(R.string.smart_scene_hint_edit));
        confirmDialog.setConfirmButton(R.string.confirm_back, new ClickCallback() {

            @Override
            public void onAction() {
                finish();
            }
        });
        confirmDialog.show();
    }

    private void showConditionTypeDialog() {
        final String[] items = getResources().getStringArray(R.array.smart_scene_add_condition_menu);
        final CloudDialog dialog = DialogFactory.createDialog(this, 3);
        dialog.setTitle(R.string.smart_scene_add_condition_title);
        dialog.show();
        dialog.setItems(items);
        dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                conditionType = position;
                dialog.dismiss();
                conditionTypeTv.setVisibility(View.VISIBLE);
                conditionTypeTv.setText(items[position]);
                if (mode == SCENE_TYPE_WEATHER) {
                    openConditionEditor(-1);
                }
            }
        });
    }

    private void disallowIntercept() {
        scrollView.requestDisallowInterceptTouchEvent(true);
        handler.removeCallbacks(allowInterceptRunnable);
        handler.postDelayed(allowInterceptRunnable, 100);
    }

    private Handler handler = new Handler();

    private Runnable allowInterceptRunnable = new Runnable() {

        @Override
        public void run() {
            scrollView.requestDisallowInterceptTouchEvent(false);
        }
    };

    private void openConditionEditor(int position) {
        Intent intent = AppPages.createIntent("app_smart_scene_condition_or_action");
        intent.putExtra("position", position);
        intent.putExtra("isConditionOrAction", true);
        startActivity(intent);
    }

    private void openActionEditor(int position) {
        Intent intent = AppPages.createIntent("app_smart_scene_condition_or_action");
        intent.putExtra("position", position);
        intent.putExtra("isConditionOrAction", false);
        boolean ishave = false;
        for (int i = 0; i < actionList.size(); i++) {
            if (actionList.get(i).getType() == 3) {
                ishave = true;
                break;
            }
        }
        intent.putExtra("isHaveSendNotify", ishave);

        startActivity(intent);
    }

    private void removeAction(int index) {
        if (actionList.get(index).getType() == 0) {//this is 延时
            if (index - 1 > -1) {
                if (actionList.get(index - 1).getType() == 0) {
                    LogUtils.logWarn(logTag, "error=====删除延时的时候，上一条也是延时");
                }
                if (index + 1 < actionList.size()) {
                    if (actionList.get(index + 1).getType() == 0) {
                        LogUtils.logWarn(logTag, "error=====删除延时的时候，下一条也是延时");
                        actionList.remove(index);
                    } else {
                        actionList.remove(index);
                    }
                } else {
                    actionList.remove(index);
                }
            } else {
                LogUtils.logWarn(logTag, "error=====删除的时候，第一条就是延时");
                actionList.remove(index);
            }
        } else {//this is 设备
            if (index - 1 > -1) {
                if (actionList.get(index - 1).getType() == 0) {
                    actionList.remove(index);
                    actionList.remove(index - 1);
                } else {
                    actionList.remove(index);
                }
            } else {
                if (index + 1 < actionList.size()) {
                    if (actionList.get(index + 1).getType() == 0) {
                        actionList.remove(index);
                        actionList.remove(index);
                    } else {
                        actionList.remove(index);
                    }
                } else {
                    LogUtils.logWarn(logTag, "error=====删除了最后一个数据");
                    actionList.remove(index);
                }
            }
        }
    }

    private SmartSceneAction copyAction(SmartSceneAction action) {
        SmartSceneAction newAction = new SmartSceneAction();
        newAction.setType(action.getType());
        newAction.setDelay(action.getDelay());
        newAction.setOrderNo(action.getOrderNo());
        newAction.setValue(action.getValue());
        newAction.setDeviceValueName(action.getDeviceValueName());
        newAction.setDeviceTypeId(action.getDeviceTypeId());
        newAction.setEnumValue(action.getEnumValue());
        newAction.setDeviceId(action.getDeviceId());
        newAction.setDeviceName(action.getDeviceName());
        newAction.setGid(action.getGid());
        newAction.setModelName(action.getModelName());
        newAction.setBuyAddress(action.getBuyAddress());
        newAction.setFileId(action.getFileId());
        newAction.setDvid(action.getDvid());
        newAction.setRid(action.getRid());
        newAction.setSceneName(action.getSceneName());
        newAction.setSceneStatus(action.getSceneStatus());
        newAction.setProductId(action.getProductId());
        newAction.setProductName(action.getProductName());
        newAction.setProductFileId(action.getProductFileId());
        newAction.setProductAttrId(action.getProductAttrId());
        newAction.setExtra(action.getExtra());
        return newAction;
    }

    private ArrayList<SmartSceneAction> buildActionList(boolean isEdit) {
        ArrayList<SmartSceneAction> newActionList = new ArrayList<SmartSceneAction>();
        int orderNo = -1;
        int delay = 0;

        for (final SmartSceneAction item : actionList) {
            SmartSceneAction action;
            if (isEdit) {
                action = item;
            } else {
                action = copyAction(item);
            }
            if (action.getType() == 0) {
                delay += action.getDelay();
            } else {
                orderNo++;
                action.setOrderNo(orderNo);
                action.setDelay(delay);
                newActionList.add(action);
            }
        }
        return newActionList;
    }

    private String formatDelay(int delay) {
        String text = "";
        int hours = delay / 60;
        int minutes = delay % 60;
        if (hours == 0) {
            text = "" + minutes + getResources().getString(R.string.minutes);
        } else {
            text = "" + hours + getResources().getString(R.string.hours) + minutes + getResources().getString(R.string.minutes);
        }
        return text;
    }

    private void showDelayDialog(final int actionIndex) {
        final Dialog dialog = new Dialog(SmartSceneAddActivity.this, R.style.all_dialog);
        dialog.setContentView(R.layout.dialog_scene_delay);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        TextView confirm = (TextView) dialog.findViewById(R.id.confirm);
        final NumberPicker hourNp = (NumberPicker) dialog.findViewById(R.id.hour_np);
        final NumberPicker minuteNp = (NumberPicker) dialog.findViewById(R.id.minute_np);
        hourNp.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        minuteNp.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        hourNp.setMinValue(0);
        hourNp.setMaxValue(23);
        minuteNp.setMinValue(0);
        minuteNp.setMaxValue(59);
        if (actionIndex == -1) {//新建，默认是0
            hourNp.setValue(0);
            minuteNp.setValue(0);
        } else {
            int delay = actionList.get(actionIndex).getDelay();
            int hour = delay / 60;
            int minute = delay % 60;
            hourNp.setValue(hour);
            minuteNp.setValue(minute);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hourNp.getValue() == 0 && minuteNp.getValue() == 0) {
                } else {
                    int totalDelay = 0;
                    for (SmartSceneAction smartSceneAction : actionList) {
                        if (smartSceneAction.getType() == 0) {
                            totalDelay += smartSceneAction.getDelay();
                        }
                    }
                    int newDelay = hourNp.getValue() * 60 + minuteNp.getValue();
                    totalDelay = totalDelay + newDelay;
                    if (actionIndex != -1) {
                        totalDelay = totalDelay - actionList.get(actionIndex).getDelay();
                    }
                    if (totalDelay > 1440) {
                        CommonUtils.showShortToastRes(R.string.delay_time_no_more_than_one_day);
                        return;
                    }

                    if (actionIndex == -1) {//新添加
                        if (actionList.get(actionList.size() - 1).getType() == 0) {//最后一项是延时
                            actionList.get(actionList.size() - 1).setDelay(newDelay);
                        } else {//最后一项不是延时
                            SmartSceneAction action = new SmartSceneAction();
                            action.setType(0);
                            action.setDelay(newDelay);
                            actionList.add(action);
                        }
                    } else {//点击修改
                        if (actionIndex + 1 < actionList.size() - 1) {//不是最后一个数据
                            actionList.get(actionIndex).setDelay(newDelay);
                        } else {//最后一个数据是延时
                            actionList.get(actionIndex).setDelay(newDelay);
                        }
                    }
                    actionAdapter.notifyDataSetChanged();
                    ListViewHelper.setListViewHeight(actionListView);
                }
                dialog.dismiss();
            }
        });

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.y = 0;
        window.setAttributes(params);
        dialog.show();
    }

    private class ConditionAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<SmartSceneCondition> conditions;

        private boolean showArrow;

        private boolean isAddMode;

        public ConditionAdapter(Context context, ArrayList<SmartSceneCondition> conditions, boolean isAddOrLookFlag, boolean isAddMode) {
            this.context = context;
            this.conditions = conditions;
            showArrow = isAddOrLookFlag;
            this.isAddMode = isAddMode;
        }

        @Override
        public int getCount() {
            return conditions != null ? conditions.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ConditionHolder holder;
            final SmartSceneCondition condition = conditions.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_add_condition, parent, false);
                holder = new ConditionHolder();
                holder.iconIv = (ImageView) convertView.findViewById(R.id.item_image_iv);
                holder.arrowIv = (ImageView) convertView.findViewById(R.id.item_arrow_iv);
                holder.leftTv1 = (TextView) convertView.findViewById(R.id.item_left_tv1);
                holder.leftTv2 = (TextView) convertView.findViewById(R.id.item_left_tv2);
                holder.rightTv1 = (TextView) convertView.findViewById(R.id.item_right_tv1);
                holder.rightTv2 = (TextView) convertView.findViewById(R.id.item_right_tv2);
                convertView.setTag(holder);
            } else {
                holder = (ConditionHolder) convertView.getTag();
            }
            if (isAddMode) {
                if (condition.getType() == 0) {
                    holder.iconIv.setImageResource(R.drawable.scene_manual);
                    holder.leftTv1.setText(R.string.smart_scene_condition_execute); // 手动执行条件
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText(R.string.smart_scene_condition_execute_condition);
                    holder.rightTv2.setVisibility(View.GONE);
                } else if (condition.getType() == 1) {//定时
                    holder.iconIv.setImageResource(R.drawable.scene_timing);
                    holder.leftTv1.setText(R.string.smart_scene_condition_timing);
                    holder.leftTv2.setVisibility(View.GONE);
                    try {
                        int time = Integer.valueOf(condition.getValue());
                        holder.rightTv1.setText(formatTime(time));
                    } catch (Exception e) {
                        holder.rightTv1.setText("");
                        LogUtils.logWarn(logTag, "ConditionAdapter====类型出错21");
                    }
                    holder.rightTv2.setVisibility(View.GONE);
                } else if (condition.getType() == 2) {//pm2.5
                    holder.iconIv.setImageResource(R.drawable.scene_pm);
                    holder.leftTv1.setText(context.getResources().getString(R.string.smart_scene_condition_pm));
                    holder.leftTv2.setVisibility(View.GONE);
                    if (condition.getOptTypeId() == 1) {
                        holder.rightTv1.setText(context.getResources().getString(R.string.smart_scene_opt_1) + condition.getValue() + "ug/m³");
                    } else if (condition.getOptTypeId() == 2) {
                        holder.rightTv1.setText(context.getResources().getString(R.string.smart_scene_opt_2) + condition.getValue());
                    } else {
                        holder.rightTv1.setText("");
                        LogUtils.logWarn(logTag, "ConditionAdapter====类型出错22");
                    }
                    holder.rightTv2.setVisibility(View.GONE);
                } else if (condition.getType() == 3) {//天气
                    holder.iconIv.setImageResource(R.drawable.scene_weather);
                    holder.leftTv1.setText(context.getResources().getString(R.string.smart_scene_condition_weather));
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText(condition.getValue());
                    holder.rightTv2.setVisibility(View.GONE);
                } else if (condition.getType() == 4) {//设备
                    if (condition.getProductFileId() == null) {
                        holder.iconIv.setImageResource(R.drawable.scene_device_bg);
                    } else {
                        loadConditionImage(holder.iconIv, condition.getProductFileId(), null, null);
                    }
                    holder.leftTv1.setText(condition.getProductName());
                    if (condition.getDeviceTypeId() == 1) {
                        String optString = "";
                        if (condition.getOptTypeId() == 3) {
                            optString = context.getResources().getString(R.string.smart_scene_opt_3);
                        } else if (condition.getOptTypeId() == 4) {
                            optString = context.getResources().getString(R.string.smart_scene_opt_4);
                        } else if (condition.getOptTypeId() == 5) {
                            optString = context.getResources().getString(R.string.smart_scene_opt_5);
                        } else {
                            LogUtils.logWarn(logTag, "ConditionAdapter====类型出错23");
                        }
                        holder.rightTv1.setText(condition.getDeviceValueName() + " " + optString + " " + condition.getValue());
                    } else if (condition.getDeviceTypeId() == 2) {
                        if (String.valueOf(1).equals(condition.getValue())) {
                            holder.rightTv1.setText(condition.getDeviceValueName() + " " + context.getResources().getString(R.string.switch_on));
                        } else if (String.valueOf(0).equals(condition.getValue())) {
                            holder.rightTv1.setText(condition.getDeviceValueName() + " " + context.getResources().getString(R.string.switch_off));
                        } else {
                            LogUtils.logWarn(logTag, "ConditionAdapter====类型出错24");
                            holder.rightTv1.setText("");
                        }
                    } else if (condition.getDeviceTypeId() == 5) {
                        holder.rightTv1.setText(condition.getDeviceValueName() + " " + condition.getEnumValue());
                    } else {
                        LogUtils.logWarn(logTag, "ConditionAdapter====类型出错25");
                        holder.rightTv1.setText("");
                    }
                    holder.rightTv2.setVisibility(View.GONE);
                    if (condition.getExtra() == null || condition.getExtra().size() == 0) {
                        holder.leftTv2.setText(R.string.smart_scene_lack_device);
                        holder.leftTv2.setVisibility(View.VISIBLE);
                    } else if (condition.getExtra().size() == 1) {
                        holder.leftTv2.setText(condition.getExtra().get(0).getDeviceName());
                        holder.leftTv2.setVisibility(View.GONE);
                    } else {
                        int selectedIndex = -1;
                        for (int i = 0, len = condition.getExtra().size(); i < len; i++) {
                            if (condition.getExtra().get(i).getActual() == 1) {//已选中的设备
                                selectedIndex = i;
                                break;
                            }
                        }
                        if (selectedIndex == -1) {
                            holder.leftTv2.setText(R.string.select_devices);
                        } else {
                            holder.leftTv2.setText(condition.getExtra().get(selectedIndex).getDeviceName());
                        }
                        holder.leftTv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.iconIv.setImageResource(R.drawable.scene_device_bg);
                    holder.leftTv1.setText("");
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText("");
                    holder.rightTv2.setVisibility(View.GONE);
                    LogUtils.logWarn(logTag, "ConditionAdapter====类型出错26");
                }
                holder.leftTv2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (condition.getType() == SCENE_TYPE_DEVICE) {
                            if (condition.getExtra() == null || condition.getExtra().size() == 0) {
                                requestSceneDevice(condition.getProductId(), true);
                            } else {
                                int selectedIndex = -1;
                                for (int i = 0, len = condition.getExtra().size(); i < len; i++) {
                                    if (condition.getExtra().get(i).getActual() == 1) {//已选中的设备
                                        selectedIndex = i;
                                        break;
                                    }
                                }
                                showDeviceSelectDialog(true, (ArrayList<ExtraDevice>) condition.getExtra(), selectedIndex);
                            }
                        }
                    }
                });

            } else {//自定义场景
                if (condition.getType() == 0) {
                    holder.iconIv.setImageResource(R.drawable.scene_manual);
                    holder.leftTv1.setText(R.string.smart_scene_condition_execute); // 手动执行条件
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText(R.string.smart_scene_condition_execute_condition);
                    holder.rightTv2.setVisibility(View.GONE);
                } else if (condition.getType() == 1) {//定时
                    holder.iconIv.setImageResource(R.drawable.scene_timing);
                    holder.leftTv1.setText(R.string.smart_scene_condition_timing);
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText(formatTime(condition.getTime() / 60));
                    if (condition.getTimerType() == 2) {
                        holder.rightTv2.setText(R.string.smart_scene_condition_timing_condition1);
                    } else if (condition.getTimerType() == 1) {
                        holder.rightTv2.setText(R.string.smart_scene_condition_timing_condition2);
                    } else {
                        holder.rightTv2.setText("");
                        LogUtils.logWarn(logTag, "ConditionAdapter====类型出错1");
                    }
                    holder.rightTv2.setVisibility(View.VISIBLE);
                } else if (condition.getType() == 2) {//pm2.5
                    holder.iconIv.setImageResource(R.drawable.scene_pm);
                    holder.leftTv1.setText(context.getResources().getString(R.string.smart_scene_condition_pm));
                    holder.leftTv2.setVisibility(View.GONE);
                    if (condition.getOptTypeId() == 1) {
                        holder.rightTv1.setText(context.getResources().getString(R.string.smart_scene_opt_1) + condition.getValue() + "ug/m³");
                    } else if (condition.getOptTypeId() == 2) {
                        holder.rightTv1.setText(context.getResources().getString(R.string.smart_scene_opt_2) + condition.getValue());
                    } else {
                        holder.rightTv1.setText(condition.getValue());
                        LogUtils.logWarn(logTag, "ConditionAdapter====类型出错2");
                    }
                    holder.rightTv2.setVisibility(View.GONE);
                } else if (condition.getType() == 3) {//天气
                    holder.iconIv.setImageResource(R.drawable.scene_weather);
                    holder.leftTv1.setText(context.getResources().getString(R.string.smart_scene_condition_weather));
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText(condition.getValue());
                    holder.rightTv2.setVisibility(View.GONE);
                } else if (condition.getType() == 4) {//设备
                    loadConditionImage(holder.iconIv, condition.getFileId(), condition.getGid(), condition.getDeviceId());

                    if (condition.getDeviceId() == null) {
                        holder.leftTv1.setText(condition.getModelName());
                        holder.leftTv2.setText(R.string.smart_scene_lack_device);
                        holder.leftTv2.setVisibility(View.VISIBLE);
                    } else {
                        holder.leftTv1.setText(condition.getDeviceName());
                        holder.leftTv2.setVisibility(View.GONE);
                    }
                    if (condition.getDeviceTypeId() == 1) {
                        String optString = "";
                        if (condition.getOptTypeId() == 3) {
                            optString = context.getResources().getString(R.string.smart_scene_opt_3);
                        } else if (condition.getOptTypeId() == 4) {
                            optString = context.getResources().getString(R.string.smart_scene_opt_4);
                        } else if (condition.getOptTypeId() == 5) {
                            optString = context.getResources().getString(R.string.smart_scene_opt_5);
                        } else {
                            LogUtils.logWarn(logTag, "ConditionAdapter====类型出错3");
                        }
                        holder.rightTv1.setText(condition.getDeviceValueName() + " " + optString + " " + condition.getValue());
                    } else if (condition.getDeviceTypeId() == 2) {
                        if (String.valueOf(1).equals(condition.getValue())) {
                            holder.rightTv1.setText(condition.getDeviceValueName() + " " + context.getResources().getString(R.string.switch_on));
                        } else if (String.valueOf(0).equals(condition.getValue())) {
                            holder.rightTv1.setText(condition.getDeviceValueName() + " " + context.getResources().getString(R.string.switch_off));
                        } else {
                            LogUtils.logWarn(logTag, "ConditionAdapter====类型出错4");
                            holder.rightTv1.setText("");
                        }
                    } else if (condition.getDeviceTypeId() == 5) {
                        holder.rightTv1.setText(condition.getDeviceValueName() + " " + condition.getEnumValue());
                    } else {
                        LogUtils.logWarn(logTag, "ConditionAdapter====类型出错5");
                        holder.rightTv1.setText("");
                    }
                    holder.rightTv2.setVisibility(View.GONE);
                } else {
                    holder.iconIv.setImageResource(R.drawable.scene_device_bg);
                    holder.leftTv1.setText("");
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText("");
                    holder.rightTv2.setVisibility(View.GONE);
                    LogUtils.logWarn(logTag, "ConditionAdapter====类型出错6");
                }
                holder.leftTv2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (condition.getType() == SCENE_TYPE_DEVICE) {
                            Intent intent = AppPages.createIntent("app_web");
                            intent.putExtra("title", condition.getModelName());
                            intent.putExtra("url", condition.getBuyAddress());
                            startActivity(intent);
                        }
                    }
                });
            }

            if (showArrow) {
                holder.arrowIv.setVisibility(View.VISIBLE);
            } else {
                holder.arrowIv.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ConditionHolder {

            private ImageView iconIv;

            private ImageView arrowIv;

            private TextView leftTv1;

            private TextView leftTv2;

            private TextView rightTv1;

            private TextView rightTv2;

        }

        private String twoDigit(int val) {
            return (val > 9 ? "" + val : "0" + val);
        }

        private String formatTime(int time) {
            int hour = time / 60;
            int minute = time % 60;
            return (twoDigit(hour) + ":" + twoDigit(minute));
        }

        private void loadConditionImage(ImageView iconIv, String fileId, String gid, String deviceId) {
            boolean isImageLoaded = false;
            if (fileId == null) {
                Bitmap bitmap = null;
                if (gid != null) {
                    bitmap = DeviceHelper.loadBitmap(gid, true);
                } else {
                    if (deviceId != null) {
                        BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                        if (device != null) {
                            bitmap = DeviceHelper.loadBitmap(device.getModelId(), true);
                        }
                    }
                }
                if (bitmap != null) {
                    iconIv.setImageBitmap(bitmap);
                    isImageLoaded = true;
                }
            }
            if (!isImageLoaded) {
                ImageLoader.loadImage(iconIv, fileId, R.drawable.scene_device_bg);
            }
        }
    }

    private class ActionAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<SmartSceneAction> actions;

        private boolean showArrow;

        private boolean isAddMode;

        public ActionAdapter(Context context, ArrayList<SmartSceneAction> actions, boolean isAddOrLookFlag, boolean isAddMode) {
            this.context = context;
            this.actions = actions;
            showArrow = isAddOrLookFlag;
            this.isAddMode = isAddMode;
        }

        @Override
        public int getCount() {
            return actions != null ? actions.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActionHolder holder;
            final SmartSceneAction action = actions.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_add_action, parent, false);
                holder = new ActionHolder();
                holder.iconIv = (ImageView) convertView.findViewById(R.id.item_image_iv);
                holder.arrowIv = (ImageView) convertView.findViewById(R.id.item_arrow_iv);
                holder.leftTv1 = (TextView) convertView.findViewById(R.id.item_left_tv1);
                holder.leftTv2 = (TextView) convertView.findViewById(R.id.item_left_tv2);
                holder.rightTv1 = (TextView) convertView.findViewById(R.id.item_right_tv1);
                holder.rightTv2 = (TextView) convertView.findViewById(R.id.item_right_tv2);
                convertView.setTag(holder);
            } else {
                holder = (ActionHolder) convertView.getTag();
            }
            if (isAddMode) {
                if (action.getType() == 0) {
                    //这里colud类型不一样，加载图片来源不一样
                    if (action.getProductFileId() == null) {
                        holder.iconIv.setImageResource(R.drawable.scene_device_bg);
                    } else {
                        loadActionImage(holder.iconIv, action.getProductFileId(), null, null);
                    }
                    if (action.getDeviceTypeId() == 1) {
                        holder.leftTv1.setText(action.getDeviceValueName() + " " + action.getValue());
                    } else if (action.getDeviceTypeId() == 2) {
                        if (String.valueOf(1).equals(action.getValue())) {
                            holder.leftTv1.setText(action.getDeviceValueName() + " " + context.getResources().getString(R.string.switch_on));
                        } else if (String.valueOf(0).equals(action.getValue())) {
                            holder.leftTv1.setText(action.getDeviceValueName() + " " + context.getResources().getString(R.string.switch_off));
                        } else {
                            LogUtils.logWarn(logTag, "ActionAdapter====类型出错21");
                            holder.leftTv1.setText("");
                        }
                    } else if (action.getDeviceTypeId() == 5) {
                        holder.leftTv1.setText(action.getDeviceValueName() + " " + action.getEnumValue());
                    } else {
                        LogUtils.logWarn(logTag, "ActionAdapter====类型出错22");
                        holder.leftTv1.setText("");
                    }
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText(action.getProductName());
                    if (action.getExtra() == null || action.getExtra().size() == 0) {
                        holder.rightTv2.setText(R.string.smart_scene_lack_device);
                        holder.rightTv2.setVisibility(View.VISIBLE);
                    } else if (action.getExtra().size() == 1) {
                        holder.rightTv2.setText(action.getExtra().get(0).getDeviceName());
                        holder.rightTv2.setVisibility(View.GONE);
                    } else {
                        int selectedIndex = -1;
                        for (int i = 0, len = action.getExtra().size(); i < len; i++) {
                            if (action.getExtra().get(i).getActual() == 1) {//已选中的设备
                                selectedIndex = i;
                                break;
                            }
                        }
                        if (selectedIndex == -1) {
                            holder.rightTv2.setText(R.string.select_devices);
                        } else {
                            holder.rightTv2.setText(action.getExtra().get(selectedIndex).getDeviceName());
                        }
                        holder.rightTv2.setVisibility(View.VISIBLE);
                    }
                } else if (action.getType() == 1) {
                    holder.iconIv.setImageResource(R.drawable.scene_delay);
                    holder.leftTv1.setText(R.string.smart_scene_action_delay);
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText(formatDelay(action.getDelay()));
                    holder.rightTv2.setVisibility(View.GONE);
                } else {
                    LogUtils.logWarn(logTag, "ActionAdapter====类型出错23");
                }
                holder.rightTv2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (action.getType() == 0) {
                            if (action.getExtra() == null || action.getExtra().size() == 0) {
                                requestSceneDevice(action.getProductId(), false);
                            } else {
                                int selectedIndex = -1;
                                for (int i = 0, len = action.getExtra().size(); i < len; i++) {
                                    if (action.getExtra().get(i).getActual() == 1) {//已选中的设备
                                        selectedIndex = i;
                                        break;
                                    }
                                }
                                showDeviceSelectDialog(false, (ArrayList<ExtraDevice>) action.getExtra(), selectedIndex);
                            }
                        }
                    }
                });
            } else {//自定义场景
                if (action.getType() == 1) { // 场景
                    holder.iconIv.setImageResource(R.drawable.scene_switch_linkage);
                    if (action.getSceneStatus() == 0) {
                        holder.leftTv1.setText(R.string.smart_scene_action_status_close);
                    } else if (action.getSceneStatus() == 1) {
                        holder.leftTv1.setText(R.string.smart_scene_action_status_open);
                    } else {
                        holder.leftTv1.setText("");
                        LogUtils.logWarn(logTag, "ActionAdapter====类型出错1");
                    }
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText(action.getSceneName());
                    holder.rightTv2.setVisibility(View.GONE);
                } else if (action.getType() == 2) {
                    holder.iconIv.setImageResource(R.drawable.scene_execute_linkage);
                    holder.leftTv1.setText(R.string.smart_scene_action_status_execute);
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText(action.getSceneName());
                    holder.rightTv2.setVisibility(View.GONE);
                } else if (action.getType() == 3) { // 手机推送类型
                    holder.iconIv.setImageResource(R.drawable.scene_phone);
                    holder.leftTv1.setText(R.string.smart_scene_action_send2);
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText(R.string.smart_scene_action_send1);
                    holder.rightTv2.setVisibility(View.GONE);
                } else if (action.getType() == SCENE_TYPE_DEVICE) { // 设备类型
                    // 设备图片
                    loadActionImage(holder.iconIv, action.getFileId(), action.getGid(), action.getDeviceId());

                    if (action.getDeviceTypeId() == 1) {
                        // 设置第一行显示文本
                        holder.leftTv1.setText(action.getDeviceValueName() + " " + action.getValue());
                    } else if (action.getDeviceTypeId() == 2) {
                        if (String.valueOf(1).equals(action.getValue())) {
                            holder.leftTv1.setText(action.getDeviceValueName() + " " + context.getResources().getString(R.string.switch_on));
                        } else if (String.valueOf(0).equals(action.getValue())) {
                            holder.leftTv1.setText(action.getDeviceValueName() + " " + context.getResources().getString(R.string.switch_off));
                        } else {
                            LogUtils.logWarn(logTag, "ActionAdapter====类型出错2");
                            holder.leftTv1.setText("");
                        }
                    } else if (action.getDeviceTypeId() == 5) {
                        // 枚举值类型第一行显示文本
                        holder.leftTv1.setText(action.getDeviceValueName() + " " + action.getEnumValue());
                    } else {
                        LogUtils.logWarn(logTag, "ActionAdapter====类型出错3");
                        holder.leftTv1.setText("");
                    }

                    // 设备名称
                    holder.leftTv2.setVisibility(View.GONE);
                    if (action.getDeviceId() != null) {
                        holder.rightTv1.setText(action.getDeviceName());
                        holder.rightTv2.setVisibility(View.GONE);
                    } else { // 无设备
                        holder.rightTv2.setText(R.string.smart_scene_lack_device);
                        holder.rightTv1.setText(action.getModelName());
                        holder.rightTv2.setVisibility(View.VISIBLE);
                    }

                } else if (action.getType() == 0) { // 延时
                    holder.iconIv.setImageResource(R.drawable.scene_delay);
                    holder.leftTv1.setText(R.string.smart_scene_action_delay);
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText(formatDelay(action.getDelay()));
                    holder.rightTv2.setVisibility(View.GONE);
                } else {
                    holder.iconIv.setImageResource(R.drawable.scene_device_bg);
                    holder.leftTv1.setText("");
                    holder.leftTv2.setVisibility(View.GONE);
                    holder.rightTv1.setText("");
                    holder.rightTv2.setVisibility(View.GONE);
                    LogUtils.logWarn(logTag, "====类型出错4");
                }
                holder.rightTv2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (action.getType() == SCENE_TYPE_DEVICE) {
                            Intent intent = AppPages.createIntent("app_web");
                            intent.putExtra("title", action.getModelName());
                            intent.putExtra("url", action.getBuyAddress());
                            startActivity(intent);
                        }
                    }
                });
            }
            if (showArrow) {
                holder.arrowIv.setVisibility(View.VISIBLE);
            } else {
                holder.arrowIv.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ActionHolder {

            private ImageView iconIv;

            private ImageView arrowIv;

            private TextView leftTv1;

            private TextView leftTv2;

            private TextView rightTv1;

            private TextView rightTv2;

        }

        private void loadActionImage(ImageView iconIv, String fileId, String gid, String deviceId) {
            boolean isImageLoaded = false;
            if (fileId == null) {
                Bitmap bitmap = null;
                if (gid != null) {
                    bitmap = DeviceHelper.loadBitmap(gid, true);
                } else {
                    if (deviceId != null) {
                        BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                        if (device != null) {
                            bitmap = DeviceHelper.loadBitmap(device.getModelId(), true);
                        }
                    }
                }
                if (bitmap != null) {
                    iconIv.setImageBitmap(bitmap);
                    isImageLoaded = true;
                }
            }
            if (!isImageLoaded) {
                ImageLoader.loadImage(iconIv, fileId, R.drawable.scene_device_bg);
            }
        }
    }

    private class ExtraDeviceAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<ExtraDevice> devices;

        public ExtraDeviceAdapter(Context context, ArrayList<ExtraDevice> devices) {
            this.context = context;
            this.devices = devices;
        }

        private void loadIcon(ImageView iconIv, String fileId) {
            BaseDevice device = DeviceManager2.getInstance().findDevice(fileId);
            boolean isImageLoaded = false;
            if (device != null) {
                Bitmap bitmap = DeviceHelper.loadBitmap(device.getModelId(), true);
                if (bitmap != null) {
                    isImageLoaded = true;
                    iconIv.setImageBitmap(bitmap);
                }
            }
            if (!isImageLoaded) {
                iconIv.setImageResource(R.drawable.scene_device_bg);
            }
        }

        @Override
        public int getCount() {
            return devices != null ? devices.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ExtraDeviceHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_dialog_scene_device, parent, false);
                holder = new ExtraDeviceHolder();
                holder.iconIv = (ImageView) convertView.findViewById(R.id.device_icon_iv);
                holder.nameTv = (TextView) convertView.findViewById(R.id.device_name_tv);
                holder.selectStatusIv = (ImageView) convertView.findViewById(R.id.select_status_iv);
                holder.buyTv = (TextView) convertView.findViewById(R.id.buy_device_tv);
                convertView.setTag(holder);
            } else {
                holder = (ExtraDeviceHolder) convertView.getTag();
            }
            loadIcon(holder.iconIv, devices.get(position).getDeviceId());
            holder.nameTv.setText(devices.get(position).getDeviceName());
            if (devices.get(position).getActual() == 0) {
                holder.selectStatusIv.setImageResource(R.drawable.checkbox_normal);
            } else {
                holder.selectStatusIv.setImageResource(R.drawable.checkbox_pressed);
            }
            holder.buyTv.setVisibility(View.GONE);
            return convertView;
        }

        private class ExtraDeviceHolder {

            private ImageView iconIv;

            private ImageView selectStatusIv;

            private TextView buyTv;

            private TextView nameTv;

        }
    }

    private class RecommendDeviceAdapter extends BaseAdapter {

        private Context context;

        private ArrayList<SceneRecommendDevice> devices;
        private Dialog dialog;

        public RecommendDeviceAdapter(Context context, ArrayList<SceneRecommendDevice> devices) {
            this.context = context;
            this.devices = devices;
        }

        private void loadIcon(ImageView iconIv, String fileId) {
            ImageLoader.loadImage(iconIv, fileId, R.drawable.scene_device_bg);
        }

        @Override
        public int getCount() {
            return devices != null ? devices.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RecommendDeviceHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_dialog_scene_device, parent, false);
                holder = new RecommendDeviceHolder();
                holder.iconIv = (ImageView) convertView.findViewById(R.id.device_icon_iv);
                holder.nameTv = (TextView) convertView.findViewById(R.id.device_name_tv);
                holder.selectStatusIv = (ImageView) convertView.findViewById(R.id.select_status_iv);
                holder.buyTv = (TextView) convertView.findViewById(R.id.buy_device_tv);
                convertView.setTag(holder);
            } else {
                holder = (RecommendDeviceHolder) convertView.getTag();
            }
            loadIcon(holder.iconIv, devices.get(position).getModelFileId());
            holder.nameTv.setText(devices.get(position).getModelName());
            holder.selectStatusIv.setVisibility(View.GONE);
            holder.buyTv.setVisibility(View.VISIBLE);
            holder.buyTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = AppPages.createIntent("app_web");
                    intent.putExtra("title", devices.get(position).getModelName());
                    intent.putExtra("url", devices.get(position).getBuyAddress());
                    startActivity(intent);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            return convertView;
        }

        private class RecommendDeviceHolder {

            private ImageView iconIv;

            private ImageView selectStatusIv;

            private TextView buyTv;

            private TextView nameTv;

        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }
    }

    private void showDeviceSelectDialog(final boolean isCondition, final ArrayList<ExtraDevice> smartSceneDevices, final int selectedPosition) {
        final Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setContentView(R.layout.dialog_scene_device);
        TextView titleTv = (TextView) dialog.findViewById(R.id.title);
        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        TextView cancelTv = (TextView) dialog.findViewById(R.id.cancel);
        titleTv.setText(R.string.smart_scene_recommend_select_device_title);
        final ExtraDeviceAdapter adapter = new ExtraDeviceAdapter(this, smartSceneDevices);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (smartSceneDevices.get(position).getActual() == 0) {
                    for (int i = 0, len = smartSceneDevices.size(); i < len; i++) {
                        smartSceneDevices.get(i).setActual(0);
                    }
                    smartSceneDevices.get(position).setActual(1);
                    adapter.notifyDataSetChanged();
                }
                dialog.dismiss();
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                int defaultDeviceIndex = -1;
                for (int i = 0, len = smartSceneDevices.size(); i < len; i++) {
                    if (smartSceneDevices.get(i).getActual() == 1) {
                        defaultDeviceIndex = i;
                        break;
                    }
                }
                // 选中的设备有变化时刷新列表和开关按钮
                if (defaultDeviceIndex != -1) {
                    if (selectedPosition != defaultDeviceIndex) {
                        if (isCondition) {
                            conditionAdapter.notifyDataSetChanged();
                        } else {
                            actionAdapter.notifyDataSetChanged();
                        }
                        updateSwitchButton();
                    }
                }
            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.y = 0;
        window.setAttributes(params);
        dialog.show();
    }

    private void initData() {
        conditionTypeTv.setVisibility(View.VISIBLE);
        conditionType = currentScene.getConditionType();
        conditionTypeTv.setText(conditionType == CONDITION_TYPE_ONE ? R.string.smart_scene_add_condition_content_one : R.string.smart_scene_add_condition_content_all);
        conditionList.clear();
        conditionList.addAll(currentScene.getSceneFroms());
        actionList.clear();

        if (isRecommend) {
            for (int i = 0, len = currentScene.getSceneTos().size(); i < len; i++) {
                if (currentScene.getSceneTos().get(i).getDelay() != 0) {
                    SmartSceneAction delayAction = new SmartSceneAction();
                    delayAction.setType(1);
                    delayAction.setDelay(currentScene.getSceneTos().get(i).getDelay());
                    actionList.add(delayAction);
                    if (i == 0) {
                        LogUtils.logWarn(logTag, "1=====initData 延时数据位置有问题");
                    }
                }
                actionList.add(currentScene.getSceneTos().get(i));
            }
        } else {
            int delay = 0;
            for (int i = 0, len = currentScene.getSceneTos().size(); i < len; i++) {
                if (currentScene.getSceneTos().get(i).getDelay() == delay) {
                    actionList.add(currentScene.getSceneTos().get(i));
                } else if (currentScene.getSceneTos().get(i).getDelay() > delay) {
                    SmartSceneAction delayAction = new SmartSceneAction();
                    delayAction.setType(0);
                    delayAction.setDelay(currentScene.getSceneTos().get(i).getDelay() - delay);
                    actionList.add(delayAction);
                    delay = currentScene.getSceneTos().get(i).getDelay();
                    actionList.add(currentScene.getSceneTos().get(i));
                } else {
                    LogUtils.logWarn(logTag, "=====initData 延时数据有问题，下标i:" + i);
                }
            }
        }
        conditionAdapter = new ConditionAdapter(this, conditionList, mode != SCENE_TYPE_DEVICE, isRecommend);
        conditionListView.setAdapter(conditionAdapter);
        actionAdapter = new ActionAdapter(this, actionList, mode != SCENE_TYPE_DEVICE, isRecommend);
        actionListView.setAdapter(actionAdapter);
        ListViewHelper.setListViewHeight(conditionListView);
        ListViewHelper.setListViewHeight(actionListView);
    }

    private void updateSwitchButton() {
        boolean isGone = true;
        if (isRecommend) {
            if (currentScene.getEnable() == -1) {
                isGone = false;
            }
            if (isGone) {
                for (int i = 0; i < conditionList.size(); i++) {
                    if (conditionList.get(i).getType() == SCENE_TYPE_DEVICE) {
                        int selectedIndex = -1;
                        ArrayList<ExtraDevice> smartSceneDevices = (ArrayList<ExtraDevice>) conditionList.get(i).getExtra();
                        if (smartSceneDevices == null || smartSceneDevices.size() == 0) {
                            isGone = false;
                            LogUtils.logWarn(logTag, "setSwitchButtonStatus======判断有误1");
                            break;
                            //没有设备
                        } else if (smartSceneDevices != null && smartSceneDevices.size() > 1) {
                            for (int j = 0, len = smartSceneDevices.size(); j < len; j++) {
                                if (smartSceneDevices.get(j).getActual() == 1) {
                                    selectedIndex = i;
                                    break;
                                }
                            }
                            if (selectedIndex == -1) {
                                isGone = false;
                                break;
                            }
                        }
                    }
                }
            }
            if (isGone) {
                for (int i = 0; i < actionList.size(); i++) {
                    if (actionList.get(i).getType() == 0) {
                        int selectedIndex = -1;
                        ArrayList<ExtraDevice> smartSceneDevices = (ArrayList<ExtraDevice>) actionList.get(i).getExtra();
                        if (smartSceneDevices == null || smartSceneDevices.size() == 0) {
                            isGone = false;
                            LogUtils.logWarn(logTag, "setSwitchButtonStatus======判断有误2");
                            break;
                            //没有设备
                        } else if (smartSceneDevices != null && smartSceneDevices.size() > 1) {
                            for (int j = 0, len = smartSceneDevices.size(); j < len; j++) {
                                if (smartSceneDevices.get(j).getActual() == 1) {
                                    selectedIndex = i;
                                    break;
                                }
                            }
                            if (selectedIndex == -1) {
                                isGone = false;
                                break;
                            }
                        }
                    }
                }
            }
            if (isGone) {
                switchTv.setBackgroundResource(R.drawable.btn_bg_login_blue);
            } else {
                switchTv.setBackgroundResource(R.drawable.btn_bg_login_disable);
            }
        } else {
            if (currentScene.getEnable() != 0) {
                isGone = true;
            } else {
                isGone = false;
            }
            if (isGone) {
                switchTv.setBackgroundResource(R.drawable.btn_bg_login_blue);
            } else {
                switchTv.setBackgroundResource(R.drawable.btn_bg_login_disable);
            }
        }
    }

    private void requestSceneDevice(String productId, boolean flag) {
        showLoading(getResources().getString(R.string.operating));
        AccountDeviceRequests.getRecommendSceneLockDevices2(SCENE_TYPE_SCENE, flag ? 1 : 2, productId);
    }

    private void showRecommendDeviceDialog(ArrayList<SceneRecommendDevice> recommendDeviceArrayList) {
        final Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setContentView(R.layout.dialog_scene_device);
        TextView titleTv = (TextView) dialog.findViewById(R.id.title);
        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        TextView cancelTv = (TextView) dialog.findViewById(R.id.cancel);
        titleTv.setText(R.string.smart_scene_recommend_lock_device_title);
        final RecommendDeviceAdapter adapter = new RecommendDeviceAdapter(this, recommendDeviceArrayList);
        listView.setAdapter(adapter);
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        adapter.setDialog(dialog);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.y = 0;
        window.setAttributes(params);
    }
}
