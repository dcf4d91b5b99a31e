/*
 * Lets the user build or edit a smart linkage scene from one condition set and one action set,
 * then name it and send it through the SDK request manager. Both sets are picked on the same
 * settings page. That page is opened for a result with a "from" flag saying which side to edit.
 * The JSON it returns is stored in fromJson/fromData or toJson/toData and shown as a summary. When
 * the screen is opened with a scene item extra, processLogic preloads both sides from that JSON
 * and switches to edit mode. The action button is enabled once a condition exists, and the finish
 * button once both sides exist.
 */
package com.garrevan.garrevan.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能联动设置主页面
 *
 */

public class SmartSceneAddActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = SmartSceneAddActivity.class.getSimpleName();

    /**
     * Request codes passed to startActivityForResult. onActivityResult uses them to tell whether
     * the returned JSON belongs to the condition side or the action side.
     */
    public static final int REQUEST_CONDITION = 1000;
    public static final int REQUEST_ACTION = 1001;

    public static final String KEY_FROM = "from";
    public static final String KEY_RESULT = "result";

    /**
     * Values of the KEY_FROM extra. buildDeviceDesc also uses them to choose between the fromData
     * and toData arrays.
     */
    public static final int FROM_CONDITION = 1;
    public static final int FROM_ACTION = 2;

    /**
     * Set only in processLogic when a scene item extra is present. It pre-fills the name dialog
     * with the current name.
     */
    private boolean editMode = false;

    private View conditionBtn;
    private TextView conDevName;
    private TextView conDevDesc;
    private View actionBtnContainer;
    private View actionDescContainer;
    private TextView actionDevName;
    private TextView actionDevDesc;
    private TextView titleView;

    private View finishTxt;
    private View conditionBtnContainer;

    private View actionBtn;

    /**
     * Each side is kept twice: the raw JSON string is handed back to the settings page, and the
     * parsed array is what gets sent when the scene is saved.
     */
    private String fromJson; //条件
    private JSONArray fromData;
    private String toJson; //行为
    private JSONArray toData;
    /**
     * Filled from the edited scene's id, name and enable fields in processLogic.
     */
    private String sceneId;
    private String sceneName;
    private int enabled;
    private int scenePos;

    @Override
    protected void findViewById() {
        conditionBtn = findViewById(R.id.conditon_btn);
        actionBtn = findViewById(R.id.action_btn);
        finishTxt = findViewById(R.id.finish_txt);
        conDevName = (TextView) findViewById(R.id.con_dev_name);
        conDevDesc = (TextView) findViewById(R.id.con_dev_desc);
        actionDevName = (TextView) findViewById(R.id.action_dev_name);
        actionDevDesc = (TextView) findViewById(R.id.action_dev_desc);
        titleView = (TextView) findViewById(R.id.title);
        conditionBtnContainer = findViewById(R.id.condition_btn_container);
        actionBtnContainer = findViewById(R.id.action_btn_container);
        actionDescContainer = findViewById(R.id.action_desc_container);
    }

    @Override
    protected void handleMsg(Message msg) {
        // Codes 2021 and 2027 both close the screen. Codes 2022 and 2028 show the string in
        // msg.obj as a toast when one is present. Every code still reaches the base handler
        // afterwards.
        switch (msg.what) {
            case 2021:
                finish();
                break;
            case 2022:
            case 2028:
                String tip = (String) msg.obj;
                if (tip != null) {
                    CommonUtils.showShortToast(tip);
                }
                break;
            case 2027:
                finish();
                break;
            default:
                break;
        }
        super.handleMsg(msg);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_smart_scene_add);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning without a result intent gives null data, so nothing is parsed and the button
        // states stay as they were.
        if (data == null) {
            return;
        }
        if (resultCode != Activity.RESULT_CANCELED) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("data");
            LogUtils.logError(TAG, "联动数据：" + result);
            JSONObject resultObj = null;
            try {
                resultObj = new JSONObject(result);
                switch (requestCode) {
                    case REQUEST_CONDITION:
                        // The summary is drawn before the fields are assigned. If the result lacks
                        // dname or fromData, the JSONException skips the assignments and the
                        // previously chosen condition stays intact.
                        showConditionSummary(resultObj);
                        fromData = resultObj.getJSONArray("fromData");
                        fromJson = result;
                        break;
                    case REQUEST_ACTION:
                        showActionSummary(resultObj);
                        toData = resultObj.getJSONArray("toData");
                        toJson = result;
                        break;
                    default:
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An action can be chosen only after a condition exists. Nothing in this method
            // disables the button again once it is enabled.
            if (fromJson != null) {
                actionBtn.setEnabled(true);
            }
            // Finish is re-evaluated on every returned result, so it is enabled only while both
            // sides hold JSON.
            if (fromJson != null && toJson != null) {
                finishTxt.setEnabled(true);
            } else {
                finishTxt.setEnabled(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The summary text and the button both open the same settings page with the current JSON.
        // A null value there means nothing has been chosen yet.
        if (id == R.id.con_dev_desc || id == R.id.conditon_btn) {
            Intent intent1 = AppPages.createIntent("app_smart_con_setting");
            intent1.putExtra(KEY_RESULT, fromJson);
            intent1.putExtra(KEY_FROM, FROM_CONDITION);
            startActivityForResult(intent1, REQUEST_CONDITION);
        } else if (id == R.id.action_dev_desc || id == R.id.action_btn) {
            Intent intent = AppPages.createIntent("app_smart_con_setting");
            intent.putExtra(KEY_RESULT, toJson);
            intent.putExtra(KEY_FROM, FROM_ACTION);
            startActivityForResult(intent, REQUEST_ACTION);
        } else if (id == R.id.finish_txt) {
            // The checks run in this order, so an offline device gets the network tip before the
            // server or data checks.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
                return;
            }
            if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
                return;
            }
            if (fromData == null || toData == null) {
                CommonUtils.showShortToastRes(R.string.tip_not_set_condition);
                return;
            }
            // The created dialog is used as a MessageDialog. Its edit text takes the scene name,
            // capped at 8 characters on a single line.
            dialog = DialogFactory.createDialog(this, 6);
            dialog.setTitle(R.string.add_smart_scene_name);
            if (editMode) {
                // In edit mode the current name is pre-filled so it can be kept or changed.
                dialog.setContent(sceneName);
            }
            ((CloudDialog.MessageDialog) dialog).setMaxLength(8);
            ((CloudDialog.MessageDialog) dialog).getEditText().setSingleLine(true);
            CommonUtils.addDecimalFilter(((CloudDialog.MessageDialog) dialog).getEditText(), 0);
            dialog.setConfirmButton(null, new CloudDialog.ClickCallback() {

                @Override
                public void onAction() {

                    String name = ((CloudDialog.MessageDialog) dialog).getEditText().getText().toString();
                    // An empty name only shows a toast, and nothing is sent.
                    if (TextUtils.isEmpty(name)) {
                        CommonUtils.showShortToastRes(R.string.scene_name_not_null);
                        return;
                    }
                    if (!editMode) {
                        // Sends the typed name with both parsed arrays. The reply is not awaited
                        // here; handleMsg closes the screen on codes 2021 or 2027.
                        RalvitraSDK.getRequestManager().addSmartScene(name, fromData, toData);
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void processLogic() throws Exception {
        // The extra is the scene's JSON string from the list page. Its presence alone switches
        // this screen into edit mode.
        String editItem = getIntent().getStringExtra(SmartSceneListActivity.EXTRA_SCENE_ITEM);
        scenePos = getIntent().getIntExtra(SmartSceneListActivity.EXTRA_SCENE_ITEM_POS, 0);
        LogUtils.logError(TAG, "editJson=" + editItem);
        if (editItem != null) {
            editMode = true;
            // An edited scene already has both sides, so finish is enabled at once without waiting
            // for results.
            finishTxt.setEnabled(true);
            titleView.setText(R.string.edit_smart_scene);
            JSONObject sceneObj = new JSONObject(editItem);
            sceneId = sceneObj.getString("id");
            sceneName = sceneObj.getString("name");
            // getString, getInt and getJSONArray throw JSONException on a missing key, and
            // processLogic passes it on to its caller.
            enabled = sceneObj.getInt("enable");
            JSONObject fromObj = new JSONObject();
            fromData = sceneObj.getJSONArray("fromData");
            // Only the first entry's did is used to find the device whose name heads the summary.
            // If DeviceManager2 does not know that device, fromData is still kept. In that case no
            // JSON or summary is built, so the settings page opens with no prior choice.
            JSONObject fromObject = fromData.getJSONObject(0);
            String did = fromObject.getString("did");
            BaseDevice device = DeviceManager2.getInstance().findDevice(did);
            if (device != null) {
                fromObj.put("fromData", fromData);
                fromObj.put("dname", device.getName());
                fromObj.put("did", did);
                fromJson = fromObj.toString();
                showConditionSummary(fromObj);
            }

            // The action side is rebuilt the same way, in the same {toData, dname, did} shape that
            // the settings page returns.
            JSONObject toObj = new JSONObject();
            toData = sceneObj.getJSONArray("toData");
            JSONObject toObject = toData.getJSONObject(0);
            String did1 = toObject.getString("did");
            BaseDevice device1 = DeviceManager2.getInstance().findDevice(did1);
            if (device1 != null) {
                toObj.put("toData", toData);
                toObj.put("dname", device1.getName());
                toObj.put("did", did1);
                toJson = toObj.toString();
                showActionSummary(toObj);
            }
        }
    }

    @Override
    protected void setListener() {
        conditionBtn.setOnClickListener(this);
        actionBtn.setOnClickListener(this);
        finishTxt.setOnClickListener(this);
        conDevDesc.setOnClickListener(this);
        actionDevDesc.setOnClickListener(this);
        // Lets a long, multi-line action description scroll inside its text view.
        actionDevDesc.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Swaps the add-button container for the description container and fills in the device name
     * and one line per action.
     */
    private void showActionSummary(JSONObject resultObj) throws JSONException {
        actionBtnContainer.setVisibility(View.GONE);
        actionDescContainer.setVisibility(View.VISIBLE);
        actionDevName.setVisibility(View.VISIBLE);
        actionDevName.setText(resultObj.getString("dname"));
        actionDevDesc.setText(buildDeviceDesc(resultObj, FROM_ACTION));
    }

    /**
     * Hides the condition add button and fills in the name and description. Unlike the action
     * side, it changes no other visibility.
     */
    private void showConditionSummary(JSONObject resultObj) throws JSONException {
        conditionBtnContainer.setVisibility(View.GONE);
        conDevName.setText(resultObj.getString("dname"));
        conDevDesc.setText(buildDeviceDesc(resultObj, FROM_CONDITION));
    }

    /**
     * Joins each entry's info text with newlines and drops the trailing newline. For example,
     * entries with info "a" and "b" build "a\nb\n" and return "a\nb". An empty array returns an
     * empty string, and any entry missing info throws JSONException.
     */
    private String buildDeviceDesc(JSONObject resultObj, int from) throws JSONException {
        StringBuilder builder = new StringBuilder();
        JSONArray array = null;
        if (from == FROM_CONDITION) {
            array = resultObj.getJSONArray("fromData");
        } else {
            array = resultObj.getJSONArray("toData");
        }
        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.getJSONObject(i);
            builder.append(item.getString("info"));
            builder.append("\n");
        }
        if (builder.length() > 0) {
            builder.delete(builder.length() - 1, builder.length());
        }
        return builder.toString();
    }

}
