/*
 * Builds the screen where a smart-scene condition or action is chosen, showing a fixed menu list,
 * the user's own devices and recommended devices in three stacked lists. The intent extras read in
 * processLogic decide whether condition or action entries are offered and which slot of the shared
 * SmartSceneAddActivity.conditionList or actionList a choice fills. Device lists are loaded
 * through AccountDeviceRequests, and the replies come back as numbered messages to handleMsg,
 * which moves each section between its loaded, empty and failed views. The air-quality and weather
 * choices chain bottom dialogs into a province and city picker. Each dialog registers its own
 * BroadcastHandler for data replies and removes it when dismissed. Finished choices are written
 * straight into the shared lists, and the 10049 message is broadcast so other pages can close.
 */
package com.garrevan.garrevan.view.scene;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.NumberPicker;
import com.garrevan.view.custom.NumberPicker.OnValueChangeFinishListener;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppConfig;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.helper.DeviceHelper;
import com.garrevan.garrevan.helper.ImageLoader;
import com.garrevan.garrevan.helper.ListViewHelper;
import com.garrevan.garrevan.view.BaseActivity;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.scene.bean.City;
import com.ixritec.scene.bean.SceneRecommendDevice;
import com.ixritec.scene.bean.SceneUserDevice;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener so the three failure layouts share one onClick that dispatches on the
 * clicked view's id.
 */
public class SmartSceneConditionOrActionActivity extends BaseActivity implements OnClickListener
{
    private TextView titleText;
    private ListView commonListView;
    private ListView userDeviceListView;
    private ListView recommendDeviceListView;
    /**
     * Whole-page failure view that replaces both device sections; tapping it retries both device
     * requests.
     */
    private View failLayout;
    private View userDeviceTv;
    private View recommendDeviceTv;

    /**
     * Shown instead of a device list when the matching request succeeds with no entries.
     */
    private View noUserDeviceTv;
    private View noRecommendDeviceTv;

    /**
     * Per-section failure views; tapping one retries only that section's request.
     */
    private View userDeviceFailLayout;
    private View recommendDeviceFailLayout;

    /**
     * Each failure layout contains a child with the same id R.id.fail_img, so these images are
     * looked up inside their own parent layout rather than on the activity.
     */
    private ImageView failImage;
    private ImageView userDeviceFailImage;
    private ImageView recommendDeviceFailImage;

    /**
     * Backing list for menuAdapter; the adapter keeps this same reference, so items are added to
     * it in place and never reassigned.
     */
    private ArrayList<MenuItem2> menuItems;
    private MenuAdapter menuAdapter;
    /**
     * Shared by reference with userDeviceAdapter; the success handler clears and refills it so the
     * adapter sees the new rows.
     */
    private ArrayList<Device> userDevices;
    private UserDeviceAdapter userDeviceAdapter;
    /**
     * Shared by reference with recommendAdapter, refilled in place by the recommend-device success
     * handler.
     */
    private ArrayList<SceneRecommendDevice> recommendDevices;
    private RecommendDeviceAdapter recommendAdapter;

    /**
     * Display arrays for the pickers, rebuilt whenever province, city or weather data arrives.
     * weatherInfos stays null until weather data has been shown at least once, and the weather
     * confirm button checks for that.
     */
    private String[] provinceNames;
    private String[] cityNames;
    private String[] weatherInfos;

    /**
     * Comes from the "position" intent extra and is passed on to every child page. When it is not
     * -1, it is used as the index of the condition or action being replaced.
     */
    private int position = -1;// -1是新增
    private boolean isConditionOrAction = true; // true为条件页面
    /**
     * Counts device-request failures while retrying is set; the whole-page failure view is shown
     * when it reaches exactly 2.
     */
    private int retryCount = 0;// 重试次数
    /**
     * Set when both device requests are sent together. While set, failures are counted toward the
     * whole-page failure; once cleared, each failure only shows its own section's failure layout.
     */
    private boolean retrying = false;// 是否在重试次数内

    @Override
    protected void findViewById()
    {
        titleText = (TextView)findViewById(R.id.title);
        commonListView = (ListView)findViewById(R.id.common_list_view);
        userDeviceListView = (ListView)findViewById(R.id.user_device_list_view);
        recommendDeviceListView = (ListView)findViewById(R.id.recommend_device_list_view);
        failLayout = findViewById(R.id.fail_layout);
        userDeviceTv = findViewById(R.id.user_device_tv);
        recommendDeviceTv = findViewById(R.id.recommend_device_tv);
        noUserDeviceTv = findViewById(R.id.no_user_device_tv);
        noRecommendDeviceTv = findViewById(R.id.no_recommend_device_tv);
        userDeviceFailLayout = findViewById(R.id.user_device_fail_layout);
        recommendDeviceFailLayout = findViewById(R.id.recommend_device_fail_layout);
        // Lookup goes through failLayout because the same child id exists in all three failure
        // layouts.
        failImage = (ImageView)failLayout.findViewById(R.id.fail_img);
        userDeviceFailImage = (ImageView)userDeviceFailLayout.findViewById(R.id.fail_img);
        recommendDeviceFailImage = (ImageView)recommendDeviceFailLayout.findViewById(R.id.fail_img);
    }

    @Override
    protected void handleMsg(android.os.Message msg)
    {
        // Receives the reply messages for the device requests and the page-close broadcast. Every
        // case falls through to super.handleMsg except the early return in the close case.
        switch (msg.what)
        {
            // 关闭页面
            case 10049: {
                // The close message carries an Integer payload; a close message with any other
                // payload is ignored here.
                if (msg.obj instanceof Integer)
                {
                    // 关闭其它页面
                    if (msg.what == (Integer)msg.obj)
                    {
                        return;
                    }
                    finish();
                }
                break;
            }
            // 推荐设备请求失败
            case 10071: {

                // A failure is counted only while the initial or full-page retry is in progress,
                // so single-section retries never advance the counter.
                if (retrying)
                {
                    retryCount++;
                }

                // When both requests fail after processLogic resets the counter to 0, the first
                // failure makes it 1 and shows only this section's failure layout. The second
                // failure makes it 2, switches to the whole-page failure view and clears retrying.
                if (retrying && retryCount == 2)
                {
                    showFailState();
                    retrying = false;
                }
                else
                {
                    // Partial failure: the section header stays visible and its own failure layout
                    // appears in place of the empty placeholder.
                    failLayout.setVisibility(View.GONE);
                    recommendDeviceTv.setVisibility(View.VISIBLE);
                    noRecommendDeviceTv.setVisibility(View.GONE);
                    recommendDeviceFailLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            // 推荐设备请求成功
            case 10070: {
                failLayout.setVisibility(View.GONE);
                recommendDeviceTv.setVisibility(View.VISIBLE);
                // Cleared before refilling so a retry does not append duplicates to rows already
                // shown.
                recommendDevices.clear();
                // The payload is assumed to be a list of recommended devices. A null payload is
                // treated the same as an empty list below.
                List<SceneRecommendDevice> sceneRecommendDevices = (List<SceneRecommendDevice>)msg.obj;
                // A null or empty reply shows the "no recommended device" placeholder and hides
                // the section failure layout, so an earlier failure view does not stay on screen.
                if (sceneRecommendDevices == null || sceneRecommendDevices.size() == 0)
                {
                    noRecommendDeviceTv.setVisibility(View.VISIBLE);
                    recommendDeviceFailLayout.setVisibility(View.GONE);
                }
                else
                {
                    noRecommendDeviceTv.setVisibility(View.GONE);
                    recommendDeviceFailLayout.setVisibility(View.GONE);
                    recommendDevices.addAll(sceneRecommendDevices);
                }
                // The adapter reads the same list object, so a notify is enough to redraw it. The
                // height helper is then called again so the list view is resized after its row
                // count changes.
                recommendAdapter.notifyDataSetChanged();
                ListViewHelper.setListViewHeight(recommendDeviceListView);
                break;
            }
            // 用户设备请求失败
            case 10057: {

                if (retrying)
                {
                    retryCount++;
                }

                if (retrying && retryCount == 2)
                {
                    showFailState();
                    retrying = false;
                }
                else
                {
                    failLayout.setVisibility(View.GONE);
                    userDeviceTv.setVisibility(View.VISIBLE);
                    noUserDeviceTv.setVisibility(View.GONE);
                    userDeviceFailLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            // 用户设备请求成功
            case 10056:
                // Only a SceneUserDevice payload updates the section; any other payload leaves the
                // views unchanged but still reaches super.handleMsg.
                if (msg.obj instanceof SceneUserDevice)
                {
                    failLayout.setVisibility(View.GONE);
                    userDeviceTv.setVisibility(View.VISIBLE);
                    userDevices.clear();
                    SceneUserDevice sceneUserDevices = (SceneUserDevice)msg.obj;
                    // getDevs() being null and being empty take the same "no user device" path.
                    if (sceneUserDevices.getDevs() == null || sceneUserDevices.getDevs().size() == 0)
                    {
                        noUserDeviceTv.setVisibility(View.VISIBLE);
                        userDeviceFailLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        noUserDeviceTv.setVisibility(View.GONE);
                        userDeviceFailLayout.setVisibility(View.GONE);
                        userDevices.addAll(sceneUserDevices.getDevs());
                    }
                    userDeviceAdapter.notifyDataSetChanged();
                    ListViewHelper.setListViewHeight(userDeviceListView);
                }
                break;
        }

        // Lets the base activity also see every message, including the ones handled above.
        super.handleMsg(msg);
    }

    @Override
    protected void loadViewLayout()
    {
        setContentView(R.layout.activity_smart_scene_condition_or_action);
    }

    @Override
    public void onClick(View v)
    {
        // All three branches check first for network availability and then for the message server
        // connection, showing a toast and sending nothing if either check fails.
        switch (v.getId())
        {
            case R.id.fail_layout: {
                if (!NetworkUtils.isNetworkAvailable(this))
                {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                }
                else if (!RalvitraSDK.getMessageManager().isServerConnected())
                {
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                }
                else
                {
                    // Re-enters counted retry mode. retryCount is incremented here rather than
                    // reset, so the whole-page failure reappears only if the counter lands on
                    // exactly 2 again.
                    retrying = true;
                    retryCount++;
                    requestUserDevices();
                    requestRecommendDevices();
                }
                break;
            }
            case R.id.user_device_fail_layout: {
                if (!NetworkUtils.isNetworkAvailable(this))
                {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                }
                else if (!RalvitraSDK.getMessageManager().isServerConnected())
                {
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                }
                else
                {
                    // With retrying off, a failure of this request goes straight to the else
                    // branch of its failure case and shows only this section's failure layout.
                    retrying = false;
                    requestUserDevices();
                }
                break;
            }
            case R.id.recommend_device_fail_layout: {
                if (!NetworkUtils.isNetworkAvailable(this))
                {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                }
                else if (!RalvitraSDK.getMessageManager().isServerConnected())
                {
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                }
                else
                {
                    // Same as the user-device retry: the counter is not touched, so a repeat
                    // failure only shows this section's failure layout.
                    retrying = false;
                    requestRecommendDevices();
                }
                break;
            }
        }
    }

    @Override
    protected void processLogic() throws Exception
    {
        // Each extra defaults to the field's initial value, so a launch without extras means a new
        // entry on the condition page.
        position = getIntent().getIntExtra("position", position);
        isConditionOrAction = getIntent().getBooleanExtra("isConditionOrAction", isConditionOrAction);
        // When true, the action menu leaves out its third entry (the message-push action).
        boolean isHaveSendNotify = getIntent().getBooleanExtra("isHaveSendNotify", false);
        menuItems = new ArrayList<>();
        menuAdapter = new MenuAdapter(RootActivity.context, menuItems);
        commonListView.setAdapter(menuAdapter);
        // Builds the fixed menu from a string array and a matching icon array, pairing them by
        // index.
        if (isConditionOrAction)
        {
            titleText.setText(R.string.smart_scene_condition_title);

            String[] commonItems = getResources().getStringArray(R.array.smart_scene_condition_common_menu);
            // Two icons, matched by index to the condition menu strings: index 0 is the manual
            // item and index 1 is the timing item, as the click handler below treats them.
            int[] commonImages = new int[] {R.drawable.scene_manual, R.drawable.scene_timing};

            for (int i = 0; i < commonItems.length; i++)
            {
                MenuItem2 item = new MenuItem2();
                item.text = commonItems[i];
                item.iconRes = commonImages[i];
                menuItems.add(item);
            }
            menuAdapter.notifyDataSetChanged();
            ListViewHelper.setListViewHeight(commonListView);
        }
        else
        {
            titleText.setText(R.string.smart_scene_action_title);

            String[] commonItems = getResources().getStringArray(R.array.smart_scene_action_common_menu);
            int[] commonImages =
                new int[] {R.drawable.scene_switch_linkage, R.drawable.scene_execute_linkage, R.drawable.scene_phone};

            // Only the first two action entries are shown when isHaveSendNotify is true. The third
            // icon and string are used only when it is false.
            int count = 2;

            if (!isHaveSendNotify)
            {
                count = 3;
            }

            for (int i = 0; i < count; i++)
            {
                MenuItem2 item = new MenuItem2();
                item.text = commonItems[i];
                item.iconRes = commonImages[i];
                menuItems.add(item);
            }
            menuAdapter.notifyDataSetChanged();
            ListViewHelper.setListViewHeight(commonListView);
        }
        // The device lists and adapters are created here, and the requests are sent at the end of
        // this method, so the reply handlers always find initialised lists.
        userDevices = new ArrayList<>();
        userDeviceAdapter = new UserDeviceAdapter(this, userDevices);
        userDeviceListView.setAdapter(userDeviceAdapter);
        recommendDevices = new ArrayList<>();
        recommendAdapter = new RecommendDeviceAdapter(this, recommendDevices);
        recommendDeviceListView.setAdapter(recommendAdapter);

        // All three failure layouts use the same image.
        failImage.setImageResource(R.drawable.icon_face_data);
        userDeviceFailImage.setImageResource(R.drawable.icon_face_data);
        recommendDeviceFailImage.setImageResource(R.drawable.icon_face_data);

        // Start with every placeholder and failure view hidden, then pick the state from the
        // connectivity checks below.
        noUserDeviceTv.setVisibility(View.GONE);
        noRecommendDeviceTv.setVisibility(View.GONE);

        failLayout.setVisibility(View.GONE);
        userDeviceFailLayout.setVisibility(View.GONE);
        recommendDeviceFailLayout.setVisibility(View.GONE);

        // Offline or disconnected: the whole-page failure view is shown straight away and no
        // request is sent, so tapping it is the only way to load devices.
        if (!NetworkUtils.isNetworkAvailable(this))
        {
            showFailState();
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
        }
        else if (!RalvitraSDK.getMessageManager().isServerConnected())
        {
            showFailState();
            CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
        }
        else
        {
            userDeviceTv.setVisibility(View.VISIBLE);
            recommendDeviceTv.setVisibility(View.VISIBLE);

            failLayout.setVisibility(View.GONE);
            userDeviceFailLayout.setVisibility(View.GONE);
            recommendDeviceFailLayout.setVisibility(View.GONE);

            // Counted retry mode with a fresh counter, so if both requests fail the second failure
            // switches to the whole-page failure view.
            retrying = true;
            retryCount = 0;
            requestUserDevices();
            requestRecommendDevices();
        }
    }

    @Override
    protected void setListener()
    {
        // All three failure layouts go to this activity's onClick, which tells them apart by view
        // id.
        failLayout.setOnClickListener(this);
        userDeviceFailLayout.setOnClickListener(this);
        recommendDeviceFailLayout.setOnClickListener(this);

        // The parameter position is the tapped row, while
        // SmartSceneConditionOrActionActivity.this.position is the slot being edited; the two are
        // qualified to keep them apart.
        commonListView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Condition page rows 0 to 3 map to manual, timing, air quality and weather. The
                // action branch further down maps rows 0 to 2 to switch linkage, execute-once
                // linkage and message push.
                if (SmartSceneConditionOrActionActivity.this.isConditionOrAction)
                {
                    // 条件界面
                    if (position == 0)
                    {
                        // 手动
                        SmartSceneAddActivity.conditionList.clear();
                        // The manual condition replaces all others: the list was just cleared, so
                        // its order number is 0 and it is the only entry.
                        SmartSceneCondition smartSceneCondition = new SmartSceneCondition();
                        smartSceneCondition.setType(0);
                        smartSceneCondition.setOrderNo(SmartSceneAddActivity.conditionList.size());
                        SmartSceneAddActivity.conditionList.add(smartSceneCondition);
                        // Broadcasts the close message with payload 1 before this page finishes
                        // itself.
                        BroadcastHandler.sendMsg(10049, 1);
                        finish();
                    }
                    else if (position == 1)
                    {
                        // 定时
                        Intent intent = AppPages.createIntent("app_smart_scene_condition_timing");
                        // Timing is configured on its own page, which receives the slot being
                        // edited.
                        intent.putExtra("position", SmartSceneConditionOrActionActivity.this.position);
                        startActivity(intent);
                    }
                    else if (position == 2)
                    {
                        // 空气质量
                        showPmDialog();
                    }
                    else if (position == 3)
                    {
                        // 天气
                        showWeatherDialog();
                    }
                }
                else if (position == 0)
                {
                    // 场景联动(开关)
                    Intent intent = AppPages.createIntent("app_smart_scene_action_scene");
                    intent.putExtra("position", SmartSceneConditionOrActionActivity.this.position);
                    // Both linkage rows open the same page; this flag is true for the switch row
                    // and false for the execute-once row.
                    intent.putExtra("isSwitchOrExecute", true);
                    startActivity(intent);
                }
                else if (position == 1)
                {
                    // 场景联动(执行一次)
                    Intent intent = AppPages.createIntent("app_smart_scene_action_scene");
                    intent.putExtra("position", SmartSceneConditionOrActionActivity.this.position);
                    intent.putExtra("isSwitchOrExecute", false);
                    startActivity(intent);
                }
                else if (position == 2)
                {
                    // 消息推送
                    if (SmartSceneConditionOrActionActivity.this.position == -1)
                    {
                        // New message-push action with type 3. If the last existing action has
                        // type 0, its delay is copied onto the new action.
                        SmartSceneAction smartSceneAction = new SmartSceneAction();
                        smartSceneAction.setType(3);

                        // Size minus one above -1 just means the list is not empty, so get() on
                        // the last index cannot throw.
                        if (SmartSceneAddActivity.actionList.size() - 1 > -1
                            && SmartSceneAddActivity.actionList.get(SmartSceneAddActivity.actionList.size() - 1).getType() == 0)
                        {
                            smartSceneAction.setDelay(SmartSceneAddActivity.actionList.get(SmartSceneAddActivity.actionList.size() - 1)
                                .getDelay());
                        }
                        SmartSceneAddActivity.actionList.add(smartSceneAction);
                    }
                    else
                    {
                        // Editing an existing slot only changes its type to 3; every other field
                        // of that action keeps its old value.
                        SmartSceneAddActivity.actionList.get(SmartSceneConditionOrActionActivity.this.position).setType(3);
                    }
                    // Unlike the manual branch, this branch does not call finish() itself; it only
                    // broadcasts the close message with payload 2.
                    BroadcastHandler.sendMsg(10049, 2);
                }
            }
        });

        userDeviceListView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Opens the attribute page for a user device, passing the editing slot, which page
                // kind this is, and the device's id and name.
                Intent intent = AppPages.createIntent("app_smart_scene_device_attribute");
                intent.putExtra("position", SmartSceneConditionOrActionActivity.this.position);
                intent.putExtra("isConditionOrAction", SmartSceneConditionOrActionActivity.this.isConditionOrAction);
                intent.putExtra("isUserOrRecommend", true);
                // The adapters return null from getItem, so the device is read from the backing
                // list by the tapped row index.
                intent.putExtra("did", userDevices.get(position).getDid());
                intent.putExtra("name", userDevices.get(position).getName());
                startActivity(intent);
            }
        });

        recommendDeviceListView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = AppPages.createIntent("app_smart_scene_device_attribute");
                intent.putExtra("position", SmartSceneConditionOrActionActivity.this.position);
                intent.putExtra("isConditionOrAction", SmartSceneConditionOrActionActivity.this.isConditionOrAction);
                intent.putExtra("isUserOrRecommend", false);
                // Recommended devices are identified by gid rather than did, and also pass the
                // model file id and purchase address.
                intent.putExtra("gid", recommendDevices.get(position).getGid());
                intent.putExtra("name", recommendDevices.get(position).getModelName());
                intent.putExtra("fileId", recommendDevices.get(position).getModelFileId());
                intent.putExtra("address", recommendDevices.get(position).getBuyAddress());
                startActivity(intent);
            }
        });
    }

    /**
     * Hides both section headers and both section failure layouts so only the whole-page failure
     * view is visible.
     */
    private void showFailState()
    {
        userDeviceTv.setVisibility(View.GONE);
        recommendDeviceTv.setVisibility(View.GONE);

        failLayout.setVisibility(View.VISIBLE);
        userDeviceFailLayout.setVisibility(View.GONE);
        recommendDeviceFailLayout.setVisibility(View.GONE);
    }

    /**
     * 请求推荐设备列表
     */
    private void requestRecommendDevices()
    {
        // Recommendations are asked for with type 1 on the condition page and type 2 on the action
        // page; the reply arrives as message 10070 or 10071.
        int type = isConditionOrAction ? 1 : 2;
        AccountDeviceRequests.getSceneRecommendDevices2(10, type);
    }

    /**
     * 请求用户设备列表
     */
    private void requestUserDevices()
    {
        // The reply arrives as message 10056 on success or 10057 on failure.
        AccountDeviceRequests.getSceneUserDevices2();
    }

    /**
     * 显示pm dialog
     */
    private void showPmDialog()
    {
        // Two pickers: the first chooses between two comparison options, the second chooses a
        // threshold. Confirm passes both to the city dialog as an air-quality condition.
        final Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setContentView(R.layout.dialog_scene_pm);

        TextView cancel = (TextView)dialog.findViewById(R.id.cancel);
        TextView confirm = (TextView)dialog.findViewById(R.id.confirm);
        final NumberPicker number1 = (NumberPicker)dialog.findViewById(R.id.numberPicker1);
        final NumberPicker number2 = (NumberPicker)dialog.findViewById(R.id.numberPicker2);
        // Keeps focus from reaching the pickers' child views.
        number1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        number2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        number1.setDisplayedValues(new String[] {getResources().getString(R.string.smart_scene_opt_1),
            getResources().getString(R.string.smart_scene_opt_2)});
        number1.setValue(0);
        number1.setMinValue(0);
        number1.setMaxValue(1);

        // Picker index i shows (i+1)*5, giving 200 steps from "5ug/m³" at index 0 to "1000ug/m³"
        // at index 199.
        String[] strings = new String[200];
        for (int i = 0; i < 200; i++)
        {
            strings[i] = ((i + 1) * 5) + "ug/m³";
        }
        number2.setDisplayedValues(strings);
        number2.setValue(0);
        number2.setMinValue(0);
        number2.setMaxValue(199);

        cancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // The option index is shifted to 1 or 2 for the opt type id. The threshold is
                // rebuilt with the same formula as the labels, so index 3 sends "20".
                showCityDialog(false, number1.getValue() + 1, ((number2.getValue() + 1) * 5) + "");
            }
        });

        // Anchors the dialog to the bottom edge at full screen width.
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.y = 0;
        dialogWindow.setAttributes(params);
        dialog.show();
    }

    /**
     * 显示天气dialog
     */
    private void showWeatherDialog()
    {
        // Reuses the air-quality layout with the second picker hidden. The single picker lists the
        // weather descriptions from AppConfig.weathers.
        final Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setContentView(R.layout.dialog_scene_pm);

        TextView cancel = (TextView)dialog.findViewById(R.id.cancel);
        TextView confirm = (TextView)dialog.findViewById(R.id.confirm);
        final NumberPicker number1 = (NumberPicker)dialog.findViewById(R.id.numberPicker1);
        final NumberPicker number2 = (NumberPicker)dialog.findViewById(R.id.numberPicker2);
        number1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        number2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        number2.setVisibility(View.GONE);

        // Placeholder shown while no weather data is cached. Confirm checks weatherInfos rather
        // than this array to decide whether anything can be submitted.
        final String[] noDatas = new String[] {"暂无数据"};

        // Nothing cached: the weather request is sent and the picker shows one placeholder row
        // until the 10054 handler below fills it.
        if (AppConfig.weathers == null || AppConfig.weathers.size() == 0)
        {
            AccountDeviceRequests.getWeathers2();
            number1.setDisplayedValues(noDatas);
            number1.setMinValue(0);
            number1.setMaxValue(0);
            number1.setValue(0);
        }
        else
        {
            // Copies each weather's info text into weatherInfos, which confirm later indexes by
            // the picker value.
            int count = AppConfig.weathers.size();
            weatherInfos = new String[count];
            for (int i = 0; i < count; i++)
            {
                weatherInfos[i] = AppConfig.weathers.get(i).getInfo();
            }
            number1.setDisplayedValues(weatherInfos);
            number1.setMinValue(0);
            number1.setMaxValue(count - 1);
            number1.setValue(0);
        }
        cancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // weatherInfos is still null if no weather list has been built yet, so confirm
                // only closes the dialog.
                if (weatherInfos == null)
                {
                    dialog.dismiss();
                    return;
                }
                dialog.dismiss();
                // The chosen weather text becomes the condition value; 0 is passed because weather
                // conditions have no option id.
                showCityDialog(true, 0, weatherInfos[number1.getValue()]);
            }
        });

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.y = 0;
        dialogWindow.setAttributes(params);
        dialog.show();

        // Listens for the weather reply for as long as this dialog is open, then rebuilds the
        // picker from the freshly cached AppConfig.weathers.
        final BroadcastHandler broadcastHandler = new BroadcastHandler(new Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // 天气数据获取成功
                if (msg.what == 10054)
                {
                    int count = AppConfig.weathers.size();
                    weatherInfos = new String[count];
                    for (int i = 0; i < count; i++)
                    {
                        weatherInfos[i] = AppConfig.weathers.get(i).getInfo();
                    }
                    number1.setDisplayedValues(weatherInfos);
                    number1.setMinValue(0);
                    number1.setMaxValue(count - 1);
                    number1.setValue(0);
                }
                return true;
            }
        });
        // Registered after show() and removed in the dismiss listener, so replies that arrive
        // after the dialog closes no longer touch its pickers.
        broadcastHandler.addSelf(broadcastHandler);
        dialog.setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                broadcastHandler.removeSelf(broadcastHandler);
            }
        });
    }

    /**
     * 显示城市dialog
     */
    private void showCityDialog(final boolean isWeather, final int i, final String value)
    {
        // isWeather selects a weather condition (type 3) or an air-quality condition (type 2); i
        // is the air-quality option id and value is the weather text or threshold. The first
        // picker lists provinces and the second lists the cities of the chosen province.
        final Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setContentView(R.layout.dialog_scene_city);

        TextView cancel = (TextView)dialog.findViewById(R.id.cancel);
        TextView confirm = (TextView)dialog.findViewById(R.id.confirm);
        final NumberPicker number1 = (NumberPicker)dialog.findViewById(R.id.numberPicker1);
        final NumberPicker number2 = (NumberPicker)dialog.findViewById(R.id.numberPicker2);
        number1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        number2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final String[] noDatas = new String[] {"暂无数据"};

        // With no provinces cached, a province request is sent if connectivity allows, and both
        // pickers show the placeholder until message 10050 arrives.
        if (AppConfig.provinces == null || AppConfig.provinces.size() == 0)
        {
            if (!NetworkUtils.isNetworkAvailable(this))
            {
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
            }
            else if (!RalvitraSDK.getMessageManager().isServerConnected())
            {
                CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
            }
            else
            {
                AccountDeviceRequests.getProvinces2(1);
            }
            number1.setDisplayedValues(noDatas);
            number1.setMinValue(0);
            number1.setMaxValue(0);
            number1.setValue(0);

            number2.setDisplayedValues(noDatas);
            number2.setMinValue(0);
            number2.setMaxValue(0);
            number2.setValue(0);
        }
        else
        {
            // Provinces are cached: fill the first picker and start it on index 0.
            int count = AppConfig.provinces.size();
            provinceNames = new String[count];
            for (int j = 0; j < count; j++)
            {
                provinceNames[j] = AppConfig.provinces.get(j).getProvinceName();
            }
            number1.setDisplayedValues(provinceNames);
            number1.setMinValue(0);
            number1.setMaxValue(count - 1);
            number1.setValue(0);

            // Cities are cached per province id in AppConfig.cityMap; only the first province's
            // cities are needed, because the picker starts at index 0.
            if (AppConfig.cityMap.containsKey(AppConfig.provinces.get(0).getProvinceId()))
            {
                List<City> cities = AppConfig.cityMap.get(AppConfig.provinces.get(0).getProvinceId());
                int cityCount = cities.size();
                cityNames = new String[cityCount];
                for (int j = 0; j < cityCount; j++)
                {
                    cityNames[j] = cities.get(j).getCityName();
                }
                number2.setDisplayedValues(cityNames);
                number2.setMinValue(0);
                number2.setMaxValue(cityCount - 1);
                number2.setValue(0);
            }
            else
            {
                number2.setDisplayedValues(noDatas);
                number2.setMinValue(0);
                number2.setMaxValue(0);
                number2.setValue(0);

                // That province's cities are not cached yet, so they are requested and the 10052
                // handler below fills the city picker.
                if (!NetworkUtils.isNetworkAvailable(this))
                {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                }
                else if (!RalvitraSDK.getMessageManager().isServerConnected())
                {
                    CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                }
                else
                {
                    AccountDeviceRequests.getCities2(AppConfig.provinces.get(0).getProvinceId());
                }
            }
        }
        cancel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Compares by reference: the city picker shows this exact placeholder array
                // whenever no city data is available, so confirm is refused.
                if (number2.getDisplayedValues() == noDatas)
                {
                    CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    return;
                }

                boolean isClearManualCondition = false;// 是否需要清除手动条件

                // If the last condition has type 0, the list is cleared so the new condition
                // replaces it instead of being added next to it; type 0 is what the manual menu
                // row creates.
                if (SmartSceneAddActivity.conditionList.size() != 0
                    && SmartSceneAddActivity.conditionList.get(SmartSceneAddActivity.conditionList.size() - 1).getType() == 0)
                {
                    SmartSceneAddActivity.conditionList.clear();
                    isClearManualCondition = true;
                }

                SmartSceneCondition smartSceneCondition = new SmartSceneCondition();

                // Weather conditions carry only the value, while air-quality conditions also carry
                // the option id.
                if (isWeather)
                {
                    smartSceneCondition.setType(3);
                    smartSceneCondition.setValue(value);
                }
                else
                {
                    smartSceneCondition.setType(2);
                    smartSceneCondition.setOptTypeId(i);
                    smartSceneCondition.setValue(value);
                }

                // Reads the cities for the province currently selected in the first picker, not
                // necessarily the one the city picker was last filled for.
                List<City> cities = AppConfig.cityMap.get(AppConfig.provinces.get(number1.getValue()).getProvinceId());

                // No cities for the selected province means the picker data is out of step with
                // the cache, so the submit is abandoned with a log warning.
                if (cities == null || cities.size() == 0)
                {
                    LogUtils.logWarn(TAG, "1=====数据出错");
                    return;
                }

                // Guards against a city index left over from a longer list for another province.
                if (number2.getValue() >= cities.size())
                {
                    LogUtils.logWarn(TAG, "2=====数据出错");
                    return;
                }

                // Province and city ids are taken from the City object, not from the province
                // list.
                City city = cities.get(number2.getValue());
                smartSceneCondition.setProvinceId(city.getProvinceId());
                smartSceneCondition.setCityId(city.getCityId());

                // After clearing the manual condition the list is empty, so the new condition is
                // appended with order number 0.
                if (isClearManualCondition)
                {
                    smartSceneCondition.setOrderNo(SmartSceneAddActivity.conditionList.size());
                    SmartSceneAddActivity.conditionList.add(smartSceneCondition);
                }
                else
                {
                    // -1 appends a new condition whose order number is the current list size, e.g.
                    // 2 when two conditions already exist.
                    if (position == -1)
                    {
                        smartSceneCondition.setOrderNo(SmartSceneAddActivity.conditionList.size());
                        SmartSceneAddActivity.conditionList.add(smartSceneCondition);
                    }
                    else
                    {
                        // Replace in place: the old entry at position is removed and the new one
                        // is inserted at the same index with the same order number.
                        SmartSceneAddActivity.conditionList.remove(position);
                        smartSceneCondition.setOrderNo(position);
                        SmartSceneAddActivity.conditionList.add(position, smartSceneCondition);
                    }
                }
                // Broadcasts the close message with payload 1, then dismisses the dialog.
                BroadcastHandler.sendMsg(10049, 1);
                dialog.dismiss();
            }
        });

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.y = 0;
        dialogWindow.setAttributes(params);
        dialog.show();

        // When the province changes, the city picker is refilled from the cache, or it shows the
        // placeholder while that province's cities are requested.
        number1.setOnValueChangedFinishListener(new OnValueChangeFinishListener()
        {
            @Override
            public void onValueChangeFinish(NumberPicker picker, int newVal)
            {
                // newVal is the province index; its id is the key into AppConfig.cityMap.
                if (AppConfig.cityMap.containsKey(AppConfig.provinces.get(newVal).getProvinceId()))
                {
                    List<City> cities = AppConfig.cityMap.get(AppConfig.provinces.get(newVal).getProvinceId());
                    int cityCount = cities.size();
                    cityNames = new String[cityCount];
                    for (int j = 0; j < cityCount; j++)
                    {
                        cityNames[j] = cities.get(j).getCityName();
                    }
                    number2.setDisplayedValues(cityNames);
                    number2.setMinValue(0);
                    number2.setMaxValue(cityCount - 1);
                    number2.setValue(0);
                }
                else
                {
                    // The placeholder stays in place until the 10052 handler sees a reply for the
                    // province that is still selected.
                    number2.setDisplayedValues(noDatas);
                    number2.setMinValue(0);
                    number2.setMaxValue(0);
                    number2.setValue(0);

                    if (!NetworkUtils.isNetworkAvailable(context))
                    {
                        CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                    }
                    else if (!RalvitraSDK.getMessageManager().isServerConnected())
                    {
                        CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                    }
                    else
                    {
                        AccountDeviceRequests.getCities2(AppConfig.provinces.get(newVal).getProvinceId());
                    }
                }
            }
        });

        // Receives the province and city replies for as long as this dialog is open. It is removed
        // on dismiss, like the weather handler.
        final BroadcastHandler broadcastHandler = new BroadcastHandler(new Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // 省份获取成功
                    case 10050: {
                        // Provinces arrived: fill the first picker at index 0, then request the
                        // cities of the first province, since they are not yet cached.
                        int provinceCount = AppConfig.provinces.size();
                        provinceNames = new String[provinceCount];
                        for (int j = 0; j < provinceCount; j++)
                        {
                            provinceNames[j] = AppConfig.provinces.get(j).getProvinceName();
                        }
                        number1.setDisplayedValues(provinceNames);
                        number1.setMinValue(0);
                        number1.setMaxValue(provinceCount - 1);
                        number1.setValue(0);

                        if (!NetworkUtils.isNetworkAvailable(context))
                        {
                            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                        }
                        else if (!RalvitraSDK.getMessageManager().isServerConnected())
                        {
                            CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                        }
                        else
                        {
                            // Sent only when connectivity allows; otherwise a toast is shown and
                            // the city picker keeps its placeholder.
                            AccountDeviceRequests.getCities2(AppConfig.provinces.get(0).getProvinceId());
                        }
                        break;
                    }

                    // 城市获取成功
                    case 10052: {
                        // The city reply carries the province id it belongs to as an Integer
                        // payload.
                        int provinceId = (Integer)msg.obj;
                        // Replies for a province that is no longer selected are ignored, so a slow
                        // reply cannot overwrite the cities of the current selection.
                        if (AppConfig.provinces.get(number1.getValue()).getProvinceId() == provinceId)
                        {
                            if (AppConfig.cityMap.containsKey(AppConfig.provinces.get(number1.getValue())
                                .getProvinceId()))
                            {
                                List<City> cities =
                                    AppConfig.cityMap.get(AppConfig.provinces.get(number1.getValue()).getProvinceId());
                                int cityCount = cities.size();
                                cityNames = new String[cityCount];
                                for (int j = 0; j < cityCount; j++)
                                {
                                    cityNames[j] = cities.get(j).getCityName();
                                }
                                number2.setDisplayedValues(cityNames);
                                number2.setMinValue(0);
                                number2.setMaxValue(cityCount - 1);
                                number2.setValue(0);
                            }
                            else
                            {
                                // The reply matched the selected province but no cities were
                                // cached for it, so the placeholder is shown.
                                number2.setDisplayedValues(noDatas);
                                number2.setMinValue(0);
                                number2.setMaxValue(0);
                                number2.setValue(0);
                            }
                        }
                        break;
                    }

                    // 城市获取失败
                    case 10053: {
                        // A failed city request always resets the city picker to the placeholder,
                        // whichever province it was for.
                        number2.setDisplayedValues(noDatas);
                        number2.setMinValue(0);
                        number2.setMaxValue(0);
                        number2.setValue(0);
                        break;
                    }
                }
                return true;
            }
        });
        // Registered after the dialog is shown and removed in the dismiss listener, so the handler
        // stays in place only while the dialog is open.
        broadcastHandler.addSelf(broadcastHandler);
        dialog.setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                broadcastHandler.removeSelf(broadcastHandler);
            }
        });
    }

    /**
     * Adapter for the fixed menu rows, each drawn from a MenuItem2 icon resource and text.
     */
    private class MenuAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<MenuItem2> items;

        public MenuAdapter(Context context, ArrayList<MenuItem2> items)
        {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount()
        {
            // A null list is treated as empty.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns no item, so click handlers index their backing lists directly.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            MenuViewHolder viewHolder;
            // A recycled row keeps its holder in the view tag, so child views are looked up only
            // when a new row is inflated.
            if (convertView == null)
            {
                convertView =
                    LayoutInflater.from(context).inflate(R.layout.item_scene_add_condition, parent, false);
                viewHolder = new MenuViewHolder();

                viewHolder.icon = (ImageView)convertView.findViewById(R.id.item_image_iv);
                viewHolder.nameText = (TextView)convertView.findViewById(R.id.item_left_tv1);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (MenuViewHolder)convertView.getTag();
            }
            // Every field is set on each call because a recycled row may still show another item's
            // data.
            MenuItem2 item = items.get(position);
            viewHolder.icon.setImageResource(item.iconRes);
            viewHolder.nameText.setText(item.text);
            return convertView;
        }

        private class MenuViewHolder
        {
            private ImageView icon;
            private TextView nameText;
        }
    }

    /**
     * Lists the user's devices, using the same row layout as the menu; the icon comes from
     * DeviceHelper by the device's model id.
     */
    private class UserDeviceAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<Device> devices;

        public UserDeviceAdapter(Context context, ArrayList<Device> devices)
        {
            this.context = context;
            this.devices = devices;
        }

        @Override
        public int getCount()
        {
            return devices != null ? devices.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            UserDeviceViewHolder viewHolder;
            if (convertView == null)
            {
                convertView =
                    LayoutInflater.from(context).inflate(R.layout.item_scene_add_condition, parent, false);
                viewHolder = new UserDeviceViewHolder();

                viewHolder.icon = (ImageView)convertView.findViewById(R.id.item_image_iv);
                viewHolder.nameText = (TextView)convertView.findViewById(R.id.item_left_tv1);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (UserDeviceViewHolder)convertView.getTag();
            }
            Device device = devices.get(position);
            // The bitmap is set directly, so whatever loadBitmap returns for this model id, null
            // included, replaces the recycled row's old icon.
            Bitmap bitmap = DeviceHelper.loadBitmap(device.getModelId(), true);
            viewHolder.icon.setImageBitmap(bitmap);
            viewHolder.nameText.setText(device.getName());
            return convertView;
        }

        private class UserDeviceViewHolder
        {
            private ImageView icon;
            private TextView nameText;
        }
    }

    /**
     * Lists recommended devices with a remote icon and a second line that opens the purchase page.
     */
    private class RecommendDeviceAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<SceneRecommendDevice> devices;

        public RecommendDeviceAdapter(Context context, ArrayList<SceneRecommendDevice> devices)
        {
            this.context = context;
            this.devices = devices;
        }

        /**
         * Loads the icon from the model file id, with scene_device_bg as the fallback image.
         */
        private void loadIcon(ImageView imageView, String picUrlTag)
        {
            ImageLoader.loadImage(imageView, picUrlTag, R.drawable.scene_device_bg);
        }

        @Override
        public int getCount()
        {
            return devices != null ? devices.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RecommendViewHolder viewHolder;
            if (convertView == null)
            {
                convertView =
                    LayoutInflater.from(context).inflate(R.layout.item_scene_add_condition, parent, false);
                viewHolder = new RecommendViewHolder();

                viewHolder.icon = (ImageView)convertView.findViewById(R.id.item_image_iv);
                viewHolder.nameText = (TextView)convertView.findViewById(R.id.item_left_tv1);
                viewHolder.tipText = (TextView)convertView.findViewById(R.id.item_left_tv2);
                convertView.setTag(viewHolder);
            }
            else
            {
                viewHolder = (RecommendViewHolder)convertView.getTag();
            }
            final SceneRecommendDevice device = devices.get(position);
            // The model file id is used as the image key, the same value passed as "fileId" when
            // the row is clicked.
            loadIcon(viewHolder.icon, device.getModelFileId());
            viewHolder.nameText.setText(device.getModelName());
            viewHolder.tipText.setText(R.string.smart_scene_lack_device);
            viewHolder.tipText.setVisibility(View.VISIBLE);

            // The listener is set again on every bind so a recycled row opens the page of the
            // device it now shows. The web page gets the model name as its title and the purchase
            // address as its url.
            viewHolder.tipText.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = AppPages.createIntent("app_web");
                    intent.putExtra("title", device.getModelName());
                    intent.putExtra("url", device.getBuyAddress());
                    startActivity(intent);
                }
            });
            return convertView;
        }

        private class RecommendViewHolder
        {
            private ImageView icon;
            private TextView nameText;
            private TextView tipText;
        }
    }

    /**
     * One menu row: display text and the drawable resource id for its icon.
     */
    private class MenuItem2
    {
        public String text;
        public int iconRes;
    }

}
