/*
 * Lets the user pick one attribute of a device, or of a recommended device group, and a value for
 * it, then writes that choice into the static conditionList or actionList of
 * SmartSceneAddActivity. processLogic reads the intent extras, builds the adapter over an empty
 * list and requests the attribute description through loadData. When an existing entry is being
 * edited, it also restores that entry's selection. handleMsg fills the list from message 10062,
 * filtered by condition or action mode. A row tap opens the numeric page for a result, a switch
 * dialog or an enum picker. Each path stores aid, value, optTypeId and deviceTypeId, pushes them
 * to the adapter and enables confirm, which onClick turns into a list entry before broadcasting
 * 10049 and finishing.
 */
package com.garrevan.garrevan.view.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.core.RootActivity;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.custom.NumberPicker;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.view.BaseActivity;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.DeviceAid;
import com.ixritec.ralvitra.bean.export.DeviceAttributeInfo;
import com.ixritec.scene.bean.SmartSceneAction;
import com.ixritec.scene.bean.SmartSceneCondition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class SmartSceneDeviceAttributeActivity extends BaseActivity implements OnClickListener{
    private TextView titleView18;
    private TextView confirmButton;
    private ListView deviceListView;
    private View failLayout;
    private ImageView failImage;
    private View notSupportLayout;
    /**
     * 正在编辑的条件或动作在列表中的位置，-1表示新建
     */
    private int position = -1;
    /**
     * 条件和动作标示,true=条件，false=动作
     */
    private boolean conditionOrAction = true;
    /**
     * 用户自己绑定的设备或推荐设备的标示，默认true,true表示用户自己绑定的设备，false表示推荐设备
     */
    private boolean userOrRecommend = true;
    /**
     * Device id from the "did" extra; when non-null it is used for the attribute request and must
     * equal an edited entry's device id for a user-bound device.
     */
    private String deviceId;
    /**
     * Group id from the "gid" extra; it is requested only when deviceId is null, and must equal an
     * edited entry's gid for a recommended device.
     */
    private String groupId;
    //设备名称
    private String deviceName;
    //图标
    private String fileId;
    //购买链接
    private String buyAddress;
    //设备属性列表
    private ArrayList<DeviceAid> attributes;
    private DeviceAttributeAdapter adapter;
    /**
     * Attribute id of the current selection; it is -1 until a row is chosen or an edited entry is
     * restored, and the adapter marks the row whose aid equals it.
     */
    private int aid = -1;
    /**
     * Selected value as a string: "1" or "0" from the switch dialog, the enum map key from the
     * enum dialog, or whatever the numeric page returns.
     */
    private String value;
    /**
     * Name stored on the entry; both dialogs set it to the attribute's name, while the numeric
     * page returns its own "valueName".
     */
    private String valueName;
    /**
     * Display text of the chosen enum entry; only the enum dialog sets it.
     */
    private String enumValue;
    /**
     * Operator code of the selection; both dialogs reset it to 0, the numeric page returns it as
     * "opt", and in condition mode the adapter turns 3, 4 and 5 into prefix strings.
     */
    private int optTypeId;
    /**
     * Attribute type of the selection, using the same codes as DeviceAid: 1 after the numeric
     * page, 2 after the switch dialog and 5 after the enum dialog.
     */
    private int deviceTypeId;
    /**数值属性设置页面的请求码*/
    private final int requestCode = 100;

    @Override
    protected void findViewById(){
        // failImage is looked up inside failLayout, so fail_layout must exist in the layout that
        // loadViewLayout sets.
        titleView18 = (TextView) findViewById(R.id.title);
        confirmButton = (TextView) findViewById(R.id.btn_fun_text);
        deviceListView = (ListView) findViewById(R.id.device_list_view);
        failLayout = findViewById(R.id.fail_layout);
        failImage = (ImageView) failLayout.findViewById(R.id.fail_img);
        notSupportLayout = findViewById(R.id.not_support_ll);


    }


    @Override
    protected void handleMsg(Message msg) {
        // Every case ends in super.handleMsg except one: the 10049 case whose payload equals 10049
        // returns early.
        switch (msg.what) {
            // 10062 carries the attribute description. A payload of another type, or an empty
            // attrs list, leaves the current rows untouched.
            case 10062:
                failLayout.setVisibility(View.GONE);
                if (msg.obj instanceof DeviceAttributeInfo) {
                    DeviceAttributeInfo deviceAttributeInfo = (DeviceAttributeInfo) msg.obj;
                    if (deviceAttributeInfo != null && deviceAttributeInfo.getAttrs() != null
                            && deviceAttributeInfo.getAttrs().size() != 0) {
                        // Clearing first means a reload after a retry replaces the rows instead of
                        // appending to them.
                        attributes.clear();
                        for (int i = 0; i < deviceAttributeInfo.getAttrs().size(); i++) {
                            // Condition mode keeps attributes whose cond is 1 or 3, and action
                            // mode keeps cond 2 or 3 with readOnly 0. Both modes keep only types
                            // 1, 2 and 5, which are the types the row click handler acts on.
                            // Example: an attribute with cond 3, type 2 and readOnly 1 passes in
                            // condition mode but is dropped in action mode.
                            if (conditionOrAction) {
                                if ((deviceAttributeInfo.getAttrs().get(i).getCond() == 1 || deviceAttributeInfo.getAttrs().get(i).getCond() == 3)
                                        && (deviceAttributeInfo.getAttrs().get(i).getType() == 1
                                        || deviceAttributeInfo.getAttrs().get(i).getType() == 2
                                        || deviceAttributeInfo.getAttrs().get(i).getType() == 5)) {
                                    attributes.add(deviceAttributeInfo.getAttrs().get(i));
                                }
                            } else {
                                //去掉操作的属性是只读的，
                                if ((deviceAttributeInfo.getAttrs().get(i).getCond() == 2 || deviceAttributeInfo.getAttrs().get(i).getCond() == 3)
                                        && (deviceAttributeInfo.getAttrs().get(i).getType() == 1
                                        || deviceAttributeInfo.getAttrs().get(i).getType() == 2
                                        || deviceAttributeInfo.getAttrs().get(i).getType() == 5) && deviceAttributeInfo.getAttrs().get(i).getReadOnly() == 0) {
                                    attributes.add(deviceAttributeInfo.getAttrs().get(i));
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                // This check also runs when the payload was unusable, so a missing or fully
                // filtered list shows the not-supported view.
                if (attributes.size() == 0) {
                    notSupportLayout.setVisibility(View.VISIBLE);
                }
                break;
            // 10063 reports a failed request: its string payload, if any, is toasted, and the
            // retry layout is shown; tapping that layout reaches onClick.
            case 10063:
                if (msg.obj != null) {
                    CommonUtils.showShortToast((String) msg.obj);
                }
                failLayout.setVisibility(View.VISIBLE);
                break;
            // An Integer payload other than 10049, such as the 1 or 2 that onClick broadcasts,
            // finishes this activity.
            case 10049:
                if (msg.obj instanceof Integer) {
                    if ((int) msg.obj == msg.what) {
                        return;
                    } else {
                        finish();
                    }
                }
                break;
            default:
                break;
        }
        super.handleMsg(msg);
    }

    @Override
    protected void loadViewLayout() {
        // The layout must provide every id used in findViewById, including fail_layout,
        // not_support_ll and btn_fun_text.
        setContentView(R.layout.activity_smart_scene_device_attribute);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 获取设备扩展属性
        if (resultCode == Activity.RESULT_OK && requestCode == this.requestCode) {
            // The requestCode parameter shadows the field, hence this.requestCode in the check
            // above. A missing aid reads as -1 and a missing opt reads as 0.
            aid = data.getIntExtra("aid", -1);
            optTypeId = data.getIntExtra("opt", 0);
            value = data.getStringExtra("value");
            valueName = data.getStringExtra("valueName");
            // Fixed at 1 because only type-1 rows start the numeric page.
            deviceTypeId = 1;
            // The adapter now marks the returned aid, and confirm is enabled because a complete
            // selection exists.
            adapter.updateSelection(aid, deviceTypeId, value, optTypeId);
            confirmButton.setEnabled(true);
            confirmButton.setTextColor(getResources().getColor(R.color.white));
        }
        else {
            // Results that are not from the numeric page go to the base class.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 失败页重试和标题栏右侧确认按钮被点击
     */
    @Override
    public void onClick(View v) {
        // The failure layout retries only while the network is available, and otherwise the tap
        // does nothing. The confirm button commits the selection.
        int id = v.getId();
        //失败
        if (id == R.id.fail_layout) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                loadData();
            }
        } else if (id == R.id.btn_fun_text) {
            // A new SmartSceneCondition is built from the current fields each time; an existing
            // condition is never changed in place.
            if (conditionOrAction) {
                boolean isUseGroup = false;
                // When the last condition in the shared list has type 0, the whole list is
                // cleared. The device condition then becomes its only entry with orderNo 0,
                // whatever position holds.
                if (SmartSceneAddActivity.conditionList.size() != 0) {
                    //如果最后一个条件的类型为0，则清空条件列表，再将设备条件添加进去
                    if (SmartSceneAddActivity.conditionList.get(SmartSceneAddActivity.conditionList.size() - 1)
                            .getType() == 0) {
                        SmartSceneAddActivity.conditionList.clear();
                        isUseGroup = true;
                    }
                }
                SmartSceneCondition smartSceneCondition = new SmartSceneCondition();
                // Type 4 is what processLogic requires of an entry before it restores that entry's
                // selection.
                smartSceneCondition.setType(4);
                smartSceneCondition.setDeviceId(deviceId);
                smartSceneCondition.setDvid(aid);
                smartSceneCondition.setValue(value);
                smartSceneCondition.setOptTypeId(optTypeId);
                smartSceneCondition.setDeviceTypeId(deviceTypeId);
                smartSceneCondition.setGid(groupId);
                smartSceneCondition.setBuyAddress(buyAddress);
                smartSceneCondition.setDeviceName(deviceName);
                smartSceneCondition.setModelName(deviceName);
                smartSceneCondition.setDeviceValueName(valueName);
                smartSceneCondition.setFileId(fileId);
                smartSceneCondition.setEnumValue(enumValue);
                if (isUseGroup) {
                    smartSceneCondition.setOrderNo(SmartSceneAddActivity.conditionList.size());
                    SmartSceneAddActivity.conditionList.add(smartSceneCondition);
                }
                else {
                    // 如果ConditionList中不包含该属性的标识，就直接创建，否则就在集合里将他提出来，改变值
                    if (position == -1) {
                        // The order number equals the index the entry will take. Example: with 3
                        // conditions the new one gets orderNo 3 and is appended at index 3.
                        smartSceneCondition.setOrderNo(SmartSceneAddActivity.conditionList.size());
                        SmartSceneAddActivity.conditionList.add(smartSceneCondition);
                    }
                    else {
                        // When editing, the condition at position is replaced by the new one at
                        // the same index with orderNo equal to position, so the other entries keep
                        // their places.
                        SmartSceneAddActivity.conditionList.remove(position);
                        smartSceneCondition.setOrderNo(position);
                        SmartSceneAddActivity.conditionList.add(position, smartSceneCondition);
                    }
                }
                // Payload 1 marks a condition and 2 an action; handleMsg finishes on such a 10049
                // message, and this activity also finishes right away.
                BroadcastHandler.sendMsg(10049, 1);
                finish();
            }
            else {
                // Unlike a condition, an edited action is the same object taken from actionList
                // and updated in place, so no remove and insert is needed.
                SmartSceneAction smartSceneAction;
                if (position == -1) {
                    // 如果actionList中不包含该属性的标识，就直接创建，设置默认值，否则就在集合里将他提出来，改变值
                    smartSceneAction = new SmartSceneAction();
                    // For a new action, if the list is non-empty and its last action has type 0,
                    // that action's delay is copied. Example: a last entry of type 0 with delay 5
                    // gives the new action delay 5.
                    if ((SmartSceneAddActivity.actionList.size() - 1) > -1) {
                        if (SmartSceneAddActivity.actionList.get(SmartSceneAddActivity.actionList
                                .size() - 1).getType() == 0) {
                            smartSceneAction.setDelay(SmartSceneAddActivity.actionList
                                    .get(SmartSceneAddActivity.actionList.size() - 1).getDelay());
                        }
                    }
                }
                else {
                    smartSceneAction = SmartSceneAddActivity.actionList.get(position);
                }
                smartSceneAction.setType(4);
                smartSceneAction.setDeviceId(deviceId);
                smartSceneAction.setValue(value);
                smartSceneAction.setDvid(aid);
                smartSceneAction.setGid(groupId);
                smartSceneAction.setDeviceTypeId(deviceTypeId);
                smartSceneAction.setBuyAddress(buyAddress);
                smartSceneAction.setDeviceName(deviceName);
                smartSceneAction.setModelName(deviceName);
                smartSceneAction.setFileId(fileId);
                smartSceneAction.setDeviceValueName(valueName);
                smartSceneAction.setEnumValue(enumValue);
                // Only a new action is appended, because an edited one is already in the list.
                if (position == -1) {
                    SmartSceneAddActivity.actionList.add(smartSceneAction);
                }
                BroadcastHandler.sendMsg(10049, 2);
                finish();
            }
        }
    }

    @Override
    protected void processLogic() throws Exception {
        // Missing extras keep the field defaults: position -1 for a new entry, condition mode and
        // a user-bound device.
        position = getIntent().getIntExtra("position", position);
        conditionOrAction = getIntent().getBooleanExtra("isConditionOrAction", conditionOrAction);
        userOrRecommend = getIntent().getBooleanExtra("isUserOrRecommend", userOrRecommend);
        deviceId = getIntent().getStringExtra("did");
        groupId = getIntent().getStringExtra("gid");
        deviceName = getIntent().getStringExtra("name");
        fileId = getIntent().getStringExtra("fileId");
        buyAddress = getIntent().getStringExtra("address");
        titleView18.setText(deviceName);
        confirmButton.setText(R.string.confirm);
        confirmButton.setVisibility(View.VISIBLE);
        // 加载设备属性
        attributes = new ArrayList<DeviceAid>();
        adapter = new DeviceAttributeAdapter(RootActivity.context, attributes, conditionOrAction);
        deviceListView.setAdapter(adapter);
        failImage.setImageResource(R.drawable.icon_face_data);
        // Loading starts only when both the network and the SDK's server connection are up.
        // Otherwise the retry layout is shown with a toast, and tapping it calls loadData once the
        // network is available.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            failLayout.setVisibility(View.VISIBLE);
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
        }
        else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
            failLayout.setVisibility(View.VISIBLE);
            CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
        }
        else {
            loadData();
        }
        // A new entry starts with confirm disabled and dimmed until a dialog or the numeric page
        // produces a selection.
        if (position == -1) {
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
        }
        else {
            // An edited entry's selection is restored only if it has type 4 and the same source.
            // That means a non-null device id equal to deviceId for a user device, or a null
            // device id with a gid equal to groupId for a recommended one. Any mismatch disables
            // confirm, so the user must pick again.
            if (conditionOrAction) {
                if (SmartSceneAddActivity.conditionList.get(position).getType() == 4) {
                    // && binds tighter than ||, so this reads as a user device with a matching id,
                    // or a recommended device with a matching gid.
                    if (SmartSceneAddActivity.conditionList.get(position).getDeviceId() != null && userOrRecommend
                            && deviceId.equals(SmartSceneAddActivity.conditionList.get(position).getDeviceId())
                            || SmartSceneAddActivity.conditionList.get(position).getDeviceId() == null && !userOrRecommend
                            && groupId.equals(SmartSceneAddActivity.conditionList.get(position).getGid())) {
                        aid = SmartSceneAddActivity.conditionList.get(position).getDvid();
                        value = SmartSceneAddActivity.conditionList.get(position).getValue();
                        optTypeId = SmartSceneAddActivity.conditionList.get(position).getOptTypeId();
                        deviceTypeId = SmartSceneAddActivity.conditionList.get(position).getDeviceTypeId();
                        valueName = SmartSceneAddActivity.conditionList.get(position).getDeviceValueName();
                        adapter.updateSelection(aid, deviceTypeId, value, optTypeId);
                    }
                    else {
                        confirmButton.setEnabled(false);
                        confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
                    }
                }
                else {
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
                }
            }
            else {
                // Actions use the same matching rule as conditions, and restore aid, value,
                // deviceTypeId and valueName.
                if (SmartSceneAddActivity.actionList.get(position).getType() == 4) {
                    if (SmartSceneAddActivity.actionList.get(position).getType() == 4) {
                        if (SmartSceneAddActivity.actionList.get(position).getDeviceId() != null && userOrRecommend
                                && deviceId.equals(SmartSceneAddActivity.actionList.get(position).getDeviceId())
                                || SmartSceneAddActivity.actionList.get(position).getDeviceId() == null && !userOrRecommend
                                && groupId.equals(SmartSceneAddActivity.actionList.get(position).getGid())) {
                            aid = SmartSceneAddActivity.actionList.get(position).getDvid();
                            value = SmartSceneAddActivity.actionList.get(position).getValue();
                            deviceTypeId = SmartSceneAddActivity.actionList.get(position).getDeviceTypeId();
                            valueName = SmartSceneAddActivity.actionList.get(position).getDeviceValueName();
                            adapter.updateSelection(aid, deviceTypeId, value, optTypeId);
                        }
                        else {
                            confirmButton.setEnabled(false);
                            confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
                        }
                    }
                    else {
                        confirmButton.setEnabled(false);
                        confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
                    }
                }
                else {
                    confirmButton.setEnabled(false);
                    confirmButton.setTextColor(getResources().getColor(R.color.white_dim));
                }
            }
        }
    }

    @Override
    protected void setListener() {
        // Both views share onClick, which tells them apart by view id.
        failLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        deviceListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatches on attribute type: 1 opens the numeric page for a result, 2 the
                // on/off dialog and 5 the enum picker. Other types do nothing here, and handleMsg
                // has already filtered them out.
                switch (attributes.get(position).getType()) {
                    case 1:
                        // The page gets the attribute's range plus the current value and operator;
                        // isSelected is true only when this row's aid equals the current
                        // selection.
                        Intent intent = AppPages.createIntent("app_smart_scene_device_attribute_number");
                        intent.putExtra("isConditionOrAction", conditionOrAction);
                        intent.putExtra("name", deviceName);
                        intent.putExtra("aid", attributes.get(position).getAid());
                        intent.putExtra("aidName", attributes.get(position).getName());
                        intent.putExtra("max", attributes.get(position).getMax());
                        intent.putExtra("min", attributes.get(position).getMin());
                        intent.putExtra("value", value);
                        if (aid == attributes.get(position).getAid()) {
                            intent.putExtra("isSelected", true);
                        }
                        else {
                            intent.putExtra("isSelected", false);
                        }
                        intent.putExtra("opt", optTypeId);
                        startActivityForResult(intent, requestCode);
                        break;
                    case 2:
                        showSwitchDialog(position);
                        break;
                    case 5:
                        // 枚举属性
                        if (attributes.get(position).getVs() == null
                                || attributes.get(position).getVs().size() == 0) {
                            // An enum attribute without values is only logged, since the picker
                            // needs at least one entry; with none its max value would be -1.
                            LogUtils.logWarn(TAG, "======检测平台返回的数据，有误");
                        }
                        else {
                            showNumberDialog(position);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Requests by deviceId when present, otherwise by groupId; the reply comes back to handleMsg
     * as 10062 or 10063. If both are null, nothing is requested and only a warning is logged.
     */
    private void loadData() {
        //获取设备属性
        if (deviceId != null) {
            AccountDeviceRequests.getDeviceAttributeDescription2(deviceId);
        } else if (groupId != null){
            AccountDeviceRequests.getDeviceAttributeDescription2(groupId);
        } else {
            LogUtils.logWarn(TAG, "=====检测数据源,did = gid = null");
        }
    }

    /**
     * 创建枚举属性的选择对话框
     */
    private void showNumberDialog(final int position) {
        // Only the first picker is used, and the second is hidden.
        final Dialog dialog = new Dialog(this, R.style.all_dialog);
        dialog.setContentView(R.layout.dialog_scene_pm);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        TextView confirm = (TextView) dialog.findViewById(R.id.confirm);
        final NumberPicker numberPicker1 = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
        final NumberPicker numberPicker2 = (NumberPicker) dialog.findViewById(R.id.numberPicker2);
        numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        numberPicker2.setVisibility(View.GONE);
        // The map keys are the values stored on the entry and the map values are the texts shown.
        // Both arrays are filled in one keySet pass, so index i pairs key i with its text whatever
        // the map's iteration order.
        Map<String, String> vs = attributes.get(position).getVs();
        final String [] vsStrings = new String[vs.size()];
        final String [] vsValue = new String[vs.size()];
        int i = 0;
        for(Iterator<String> iter = vs.keySet().iterator(); iter.hasNext();){
            vsStrings[i] = iter.next();
            vsValue[i] = vs.get(vsStrings[i]);
        i++;
        }
        // Picker index i selects vsStrings[i] as value and vsValue[i] as enumValue. Example: a map
        // {a -> Low, b -> High} iterated in that order shows Low and High, and index 1 stores
        // value "b" with enumValue "High".
        numberPicker1.setDisplayedValues(vsValue);
        // The picker always opens at index 0, not at a previously chosen enum value.
        numberPicker1.setValue(0);
        // 设置当前滚动的范围
        numberPicker1.setMinValue(0);
        numberPicker1.setMaxValue(vs.size() - 1);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Confirm sets type 5 and operator 0. valueName becomes the attribute's name,
                // while the chosen text goes into enumValue.
                aid = attributes.get(position).getAid();
                value = vsStrings[numberPicker1.getValue()];
                valueName = attributes.get(position).getName();
                enumValue = vsValue[numberPicker1.getValue()];
                optTypeId = 0;
                deviceTypeId = 5;
                adapter.updateSelection(aid, deviceTypeId, value, optTypeId);
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(getResources().getColor(R.color.white));
            }
        });
        // 对话框显示在底部并铺满宽度
        Window dialogWindow = dialog.getWindow();
        // Bottom gravity, full width and a zero y offset dock the dialog to the bottom edge.
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams l = dialogWindow.getAttributes();
        l.width = LayoutParams.MATCH_PARENT;
        l.y = 0;
        dialogWindow.setAttributes(l);
        dialog.show();
    }

    /**
     * 创建开关属性的选择对话框
     */
    private void showSwitchDialog(final int position) {
        // Dialog kind 3 from the factory shows the switch_menu strings as a list, and the item
        // listener is attached to that list.
        final CloudDialog dialog = DialogFactory.createDialog(this, 3);
        dialog.setTitle(R.string.switch_title);
        dialog.setItems(getResources().getStringArray(R.array.switch_menu));
        dialog.show();
        dialog.getListView().setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int which, long arg3) {
                dialog.dismiss();
                aid = attributes.get(position).getAid();
                // The first menu item maps to value "1" and any other item to "0"; the adapter
                // shows these as switch_on and switch_off.
                value = which == 0? String.valueOf(1):String.valueOf(0);
                optTypeId = 0;
                deviceTypeId = 2;
                valueName = attributes.get(position).getName();
                adapter.updateSelection(aid, deviceTypeId, value, optTypeId);
                confirmButton.setEnabled(true);
                confirmButton.setTextColor(getResources().getColor(R.color.white));
            }
        });
    }

    /**
     * Keeps its own copy of the selection, pushed in through updateSelection. It marks the row
     * whose aid equals selectedAid with a check icon and a status text.
     */
    private class DeviceAttributeAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<DeviceAid> items;
        /**
         * -1 matches no row until a selection is pushed in.
         */
        private int selectedAid = -1;
        private int type;
        private int optType;
        private String value;
        private boolean conditionMode;

        public DeviceAttributeAdapter(Context context, ArrayList<DeviceAid> items, boolean conditionMode) {
            this.context = context;
            this.items = items;
            this.conditionMode = conditionMode;
        }

        /**
         * Called after every selection change; all rows are refreshed so the previous check mark
         * disappears.
         */
        public void updateSelection(int selectedAid, int type, String value, int optType) {
            this.selectedAid = selectedAid;
            this.type = type;
            this.value = value;
            this.optType = optType;
            notifyDataSetChanged();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled through a ViewHolder kept as the view's tag. Both branches
            // below reset the status and icon, because a recycled row may still show another row's
            // selection.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_scene_device_attribute, parent, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name_tv);
                holder.statusView = (TextView) convertView.findViewById(R.id.status_tv);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow_iv);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            DeviceAid deviceAid = items.get(position);
            holder.nameView.setText(deviceAid.getName());
            if (selectedAid == deviceAid.getAid()) {
                //状态需要更新
                holder.statusView.setText(getStatusText());
                holder.arrowView.setImageResource(R.drawable.icon_item_select);
            } else {
                holder.statusView.setText("");
                holder.arrowView.setImageResource(R.drawable.arrow_gray_right_small);
            }
            return convertView;
        }
        /**
         * For a numeric row in condition mode, the text is the operator string for optType 3, 4 or
         * 5 followed by the value, and empty for any other operator. A numeric row in action mode
         * shows the raw value, and a switch shows on for "1" and off for "0". Anything else,
         * including enums, gives "". Example: type 1, condition mode, optType 4 and value 30 give
         * the smart_scene_opt_4 text followed by 30.
         */
        private String getStatusText() {
            if (type == 1) {
                if (conditionMode) {
                    if (optType == 3) {
                        return context.getResources().getString(R.string.smart_scene_opt_3)	+ value;
                    }
                    else if (optType == 4) {
                        return context.getResources().getString(R.string.smart_scene_opt_4) + value;
                    }
                    else if (optType == 5) {
                        return context.getResources().getString(R.string.smart_scene_opt_5) + value;
                    }
                } else {
                    return value;
                }
            } else if (type == 2) {
                if (String.valueOf(1).equals(value)) {
                    return context.getResources().getString(R.string.switch_on);
                } else if (String.valueOf(0).equals(value)) {
                    return context.getResources().getString(R.string.switch_off);
                }
            }
            return "";
        }
        private class ViewHolder {
            private TextView nameView;
            private TextView statusView;
            private ImageView arrowView;
        }
    }
}
