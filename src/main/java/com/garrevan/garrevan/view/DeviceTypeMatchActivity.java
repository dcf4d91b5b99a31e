/*
 * Shows the infrared code matches cached for one device and lets the user switch the device to a
 * different match, or go on to a smart match or to another code list. processLogic reads the
 * device id and launch origin from the intent, loads the cached match list for the current locale,
 * and checks the row whose code id equals the device's current self id. Tapping another row sends
 * an operate request after confirmation, sets pendingOperate and shows a progress dialog.
 * handleDeviceReply then clears the flag and either commits the new row or restores the old one.
 * Messages routed through handleMsg close the screen when the device is unbound or reset, and on
 * some other message codes.
 */
package com.garrevan.garrevan.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.garrevan.adapter.AppPages;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.MatchedResultDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * device type select view
 */

public class DeviceTypeMatchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Looked up from DeviceManager2 in processLogic; when it is null the screen finishes there,
     * and the other methods then use it without a null check.
     */
    private BaseDevice device;

    /**
     * Row index of the device's current code in matchedResults, or -1 when no row matches. A tap
     * sets it before the device replies, and a failed reply restores it from the adapter.
     */
    private int selectedIndex = -1;

    /**
     * Code id of the row last confirmed by the user; a successful reply writes it into the cached
     * status entry.
     */
    private String selectedCodeId;

    private String deviceId;

    private TextView deviceNameView;

    private View descriptionLayout;

    private ListView resultList;

    private MatchResultAdapter resultAdapter;

    /**
     * When this is "addDevice", the screen shows only the description and the not-match button.
     * The value is also passed on to the smart match page.
     */
    private String launchFrom;

    /**
     * Parsed from the cache by loadMatchedResults; null when nothing is cached.
     */
    private List<MatchedResultDeviceInfo> matchedResults;

    private Button notMatchButton;

    private View bottomLayout;

    private View matchResultLayout;

    private TextView otherSelectView;

    /**
     * Locale string taken in processLogic; loadMatchedResults uses it to choose the cache key.
     */
    private String language;

    /**
     * True from the moment an operate request is sent until a reply with aid "16" and value "3" or
     * "4" arrives; handleDeviceReply ignores replies while it is false.
     */
    private boolean pendingOperate = false;
    @Override
    protected void findViewById() {
        super.findViewById();
        descriptionLayout = findViewById(R.id.description_layout);
        deviceNameView = (TextView) this.findViewById(R.id.tv_device_name);
        resultList = (ListView) this.findViewById(R.id.match_result_list);
        matchResultLayout = this.findViewById(R.id.match_result_layout);
        notMatchButton = (Button) this.findViewById(R.id.btn_not_match);
        bottomLayout = this.findViewById(R.id.bottom_layout);
        otherSelectView = (TextView) this.findViewById(R.id.tv_sel_other);
    }

    @Override
    protected void handleMsg(Message msg) {
        // Dispatches on the message code; codes not listed are ignored.
        switch (msg.what) {
        case 2063:
            handleDeviceReply(msg);
            break;
        case 9017:
            handleDeviceDeleted(msg);
            break;
        case 1034:
            finishOnMessageFlagged(msg, true);
            break;
        case 2068:
            finishOnMessage(msg, true);
            break;
        case 2069:
            finishOnMessage(msg, false);
            break;
        default:
            break;
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_device_type_match);
    }

    public void notMatchNow(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_sel_other) {
            showSelectOtherDialog(v);
        }
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.match_aircondition_type);
        language = AppContext.getLocale().toString();
        // The device id must name a device known to DeviceManager2, otherwise the activity closes
        // before any view is filled.
        deviceId = this.getIntent().getStringExtra("deviceId");
        device = DeviceManager2.getInstance().findDevice(deviceId);
        if(device == null) {
            finish();
            return;
        }
        this.deviceNameView.setText(device.getName());
        this.launchFrom = this.getIntent().getStringExtra("launchFrom");

        // The add-device path hides the match list and bottom bar, shows the not-match button, and
        // returns without reading the cache.
        if (launchFrom != null && "addDevice".equals(launchFrom)) {
            descriptionLayout.setBackgroundResource(R.color.f2);
            this.matchResultLayout.setVisibility(View.GONE);
            notMatchButton.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            return;
        }
        notMatchButton.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
        matchedResults = loadMatchedResults(deviceId);
        descriptionLayout.setBackgroundResource(R.color.white);
        JSONObject statusJsonObject = device.getStatusJson();
        JSONObject aidValueObject = null;
        if (statusJsonObject != null) {
            // The "as" object maps aid keys to values; the loop below takes the value stored under
            // the CURRENT_SELF_ID aid as the device's current code id.
            aidValueObject = device.getStatusJson().optJSONObject("as");
        }
        String selectedId = null;
        if (aidValueObject != null) {
            Iterator<String> iterator = aidValueObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (Constant.IR_KTB_AID.CURRENT_SELF_ID.getAid().equals(key)) {
                    selectedId = aidValueObject.optString(key);
                    break;
                }
            }
        }

        // The link to choose another list is shown only when getSavedLanguage reports that a self
        // id or third id is set.
        boolean otherSelectflag = getSavedLanguage();
        if(!otherSelectflag){
            otherSelectView.setVisibility(View.GONE);
        }
        // device matched list
        if (matchedResults != null && matchedResults.size() > 1) {
            // The list is shown only when there are at least two results and one of them matches
            // the current code. For example, with codeIds A, B and C and a self id of B,
            // selectedIndex becomes 1 and B's row is checked. With a self id of D, selectedIndex
            // stays -1 and the list is hidden.
            matchResultLayout.setVisibility(View.VISIBLE);
            if (selectedId != null) {
                for (int i = 0; i < matchedResults.size(); i++) {
                    if (selectedId.equals(matchedResults.get(i).getCodeId())) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            if (selectedIndex == -1) {
                matchResultLayout.setVisibility(View.GONE);
            } else {
                // The adapter and the item click listener are only attached here, so taps can only
                // occur when a current row exists.
                resultAdapter = new MatchResultAdapter(this, matchedResults);
                resultAdapter.setSelectedPosition(selectedIndex);
                resultList.setAdapter(resultAdapter);
                resultList.setOnItemClickListener(itemClickListener);
            }
        } else {
            matchResultLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setListener() {
        otherSelectView.setOnClickListener(this);
    }

    /**
     * Checks run in order: network, then server connection, then whether the device is online
     * locally or remotely. The first failed check shows its toast and stops.
     */
    public void smartMatch(View view) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
        } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
            CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
        } else if (!device.isLanOnline() && !device.isOnline()) {
            CommonUtils.showShortToastRes(R.string.tip_device_offline);
        } else {
            boolean otherSelectflag = getSavedLanguage();
            // When a self id or third id is already set, the confirmation dialog handles
            // navigation instead. For this button it opens DeviceTypeSmartMatchActivity directly.
            if(otherSelectflag) {
                showSelectOtherDialog(view);
                return;
            }
            Intent intent = AppPages.createIntent("app_device_type_smart_match");
            intent.putExtra("deviceId", deviceId);
            intent.putExtra("launchFrom", launchFrom);
            startActivity(intent);
        }
    }

    protected void handleDeviceReply(Message msg) {
        // Only JSONObject replies that carry both "aid" and "value" are considered.
        if (msg.obj == null || !(msg.obj instanceof JSONObject)) {
            return;
        }
        JSONObject jsonObject = (JSONObject) msg.obj;
        if (!jsonObject.has("aid") || !jsonObject.has("value")) {
            return;
        }
        try {
            // The reply is acted on only for a special device, while a change is pending, for aid
            // "16", and once the adapter exists. Any other reply leaves the pending state and the
            // progress dialog as they are.
            if(device != null && ViewUtils.isSpecialDevice(device)){
                if(pendingOperate) {
                    if("16".equals(jsonObject.getString("aid") )) {
                        if(resultAdapter != null) {
                            // Value "3" commits the change: the adapter's check mark moves to
                            // selectedIndex and the list redraws.
                            if("3".equals(jsonObject.getString("value"))) {
                                pendingOperate = false;
                                closeDialog();
                                resultAdapter.setSelectedPosition(selectedIndex);
                                resultAdapter.updateItems(matchedResults);
                                // Before asking the server for fresh status, the cached status
                                // entry with aid "17" is set to the new code id, so local reads
                                // see the new value right away.
                                JSONObject statusJsonObject = device.getStatusJson();
                                if (statusJsonObject != null && statusJsonObject.has("values")) {
                                    JSONArray values = statusJsonObject.getJSONArray("values");
                                    for (int i = 0; i < values.length(); i++) {
                                        JSONObject aidObject = (JSONObject) values.get(i);
                                        if (aidObject.getString("aid").equals("17")) {
                                            if (selectedCodeId != null) {
                                                aidObject.put("value",selectedCodeId );
                                                break;
                                            }
                                        }
                                    }
                                }
                                // update Form Server
                                RalvitraSDK.getMessageManager().queryDeviceStatus(deviceId);
                            }else if("4".equals(jsonObject.getString("value"))){
                                pendingOperate = false;
                                closeDialog();
                                selectedIndex = resultAdapter.getSelectedPosition();
                                CommonUtils.showShortToastRes(R.string.modify_match_result_fail);
                            }
                        }

                    }
                }
            }

        } catch (JSONException e1) {
            // A JSON error is printed and the rest of the handling is skipped. If the error occurs
            // while patching the status, pendingOperate has already been cleared.
            e1.printStackTrace();
        }

    }

    protected void handleDeviceDeleted(Message msg) {
        // The payload must be a String that MsgParser can parse. The screen closes only when the
        // message names this device and its official id is "unbind" or "reset".
        if (msg.obj instanceof String) {
            Msg mm = MsgParser.parseMsg((String) msg.obj);
            if (mm != null) {
                if (deviceId.equals(mm.getDeviceId()) && ("unbind".equals(mm.getOfficialId()) || "reset".equals(mm.getOfficialId()))) {
                    LogUtils.logError(TAG, "device has been deleted by host, request device list again");
                    finish();
                }
            }
        }
    }

    /**
     * Closes the screen whatever the result flag says.
     */
    protected void finishOnMessage(Message msg, boolean result) {
        finish();
    }

    /**
     * The confirm action branches on the id of the view that opened the dialog. btn_smart_match
     * opens the smart match activity with the device id and launch origin. tv_sel_other opens the
     * code list page with only the device id. Any other view does nothing.
     */
    private void showSelectOtherDialog(final View view){
        CloudDialog dialog = DialogFactory.create(this, 1);
        dialog.setTitle(null);
        dialog.setContent(getString(R.string.ir_tip_maybe_remove_timer_tasks));
        dialog.show();
        dialog.setConfirmButton(R.string.confirm, new CloudDialog.ClickCallback() {

            @Override
            public void onAction() {
                int viewId = view.getId();
                if (viewId == R.id.btn_smart_match) {
                    Intent intent = new Intent(DeviceTypeMatchActivity.this, DeviceTypeSmartMatchActivity.class);
                    intent.putExtra("deviceId", deviceId);
                    intent.putExtra("launchFrom", launchFrom);
                    startActivity(intent);
                } else if (viewId == R.id.tv_sel_other) {
                    Intent intent = AppPages.createIntent("app_yaokan_device_type_list");
                    intent.putExtra("deviceId", deviceId);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Returns true when either the self id or the third id stored in "as" differs from its NONE
     * value. Both start as NONE, so missing status, a missing "as" object or missing keys all give
     * false. For example, a self id equal to NONE and a third id different from NONE gives true.
     */
    private boolean getSavedLanguage() {
        JSONObject statusJsonObject = device.getStatusJson();
        String currentSelfId = Constant.IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE.getValue();
        String currentThirdId = Constant.IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue();
        JSONObject aidValueObject = null;
        if (statusJsonObject != null) {
            aidValueObject = device.getStatusJson().optJSONObject("as");
        }
        if (aidValueObject != null) {
            Iterator<String> iterator = aidValueObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (Constant.IR_KTB_AID.CURRENT_SELF_ID.getAid().equals(key)) {
                    currentSelfId = aidValueObject.optString(key, Constant.IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE.getValue());
                } else if (Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid().equals(key)) {
                    currentThirdId = aidValueObject.optString(key, Constant.IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue());
                }
            }
        }
        if (!Constant.IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE.getValue().equals(currentSelfId) || !Constant.IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue().equals(currentThirdId)) {
            return true;
        }
        return false;
    }

    /**
     * Also closes the screen whatever the result flag says.
     */
    protected void finishOnMessageFlagged(Message msg, boolean result) {
        finish();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> items, View item, int position, long id) {

            // The same network, server and online checks as smartMatch, run in the same order.
            if (!NetworkUtils.isNetworkAvailable(DeviceTypeMatchActivity.this)) {
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
            }else if(!RalvitraSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
            }else if (!device.isLanOnline() && !device.isOnline()) {
                CommonUtils.showShortToastRes(R.string.tip_device_offline);
            } else {
                dialog = DialogFactory.create(DeviceTypeMatchActivity.this, 1);
                dialog.hideTitle();
                dialog.setContent(getString(R.string.dialog_change_result_content));
                dialog.setConfirmButton(null, new CloudDialog.ClickCallback() {

                    @Override
                    public void onAction() {
                        // Confirming the row that is already checked sends nothing and shows a
                        // no-change toast.
                        if (resultAdapter.getSelectedPosition() == position) {
                            CommonUtils.showShortToastRes(R.string.tip_result_no_change);
                        } else {
                            // selectedIndex moves at once, while the adapter keeps the old check
                            // mark until the device confirms with value "3".
                            selectedIndex = position;
                            MatchedResultDeviceInfo resultDeviceInfo = resultAdapter.getItem(position);
                            if (resultDeviceInfo != null) {
                                selectedCodeId = resultDeviceInfo.getCodeId();
                            }
                            pendingOperate = true;
                            // The pending code id is also stored in IRDeviceGlobal so that it can
                            // be read outside this screen.
                            IRDeviceGlobal.pendingRid=selectedCodeId;
                            // Sends the chosen code id to the device under aid "24". The reply
                            // comes back through handleMsg to handleDeviceReply.
                            RalvitraSDK.getMessageManager().operateDevice(deviceId, "24",selectedCodeId);
                            showDialog(getResources().getString(R.string.operating));
                        }
                    }
                });
                dialog.show();
            }
        }
    };

    /**
     * Renders the match rows and checks the one at selectedPosition. The list passed in is copied,
     * so later changes to the caller's list show only after updateItems.
     */
    public class MatchResultAdapter extends BaseAdapter {

        private List<MatchedResultDeviceInfo> items;

        private Context context;

        /**
         * Holds 0 until setSelectedPosition is called; it moves only when the activity sets it,
         * either during setup or after a confirmed change.
         */
        private int selectedPosition;

        public MatchResultAdapter(Context context, List<MatchedResultDeviceInfo> list) {
            this.context = context;
            if (list != null) {
                items = new ArrayList<MatchedResultDeviceInfo>(list);
            } else {
                items = new ArrayList<MatchedResultDeviceInfo>();
            }
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getCount() {
            return items.size();
        }

        public MatchedResultDeviceInfo getItem(int position) {
            return this.items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.device_type_match_result_list_item, null);
                int stroke=Color.parseColor("#FFFFFF");
                int cor=Color.parseColor("#FFFFFF");
                GradientDrawable background= new GradientDrawable();
                background.setColor(cor);
                background.setCornerRadius(5);
                background.setStroke(5, stroke);
                convertView.setBackground(background);
                holder = new ViewHolder();
                holder.firmName = (TextView) convertView.findViewById(R.id.tv_firm_name);
                holder.modelView = (TextView) convertView.findViewById(R.id.tv_device_model);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.tv_description);
                holder.supportModelView = (TextView) convertView.findViewById(R.id.tv_support_model);
                holder.supportWindView = (TextView) convertView.findViewById(R.id.tv_support_wind);
                holder.selectedIcon = (ImageView) convertView.findViewById(R.id.img_selected);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (getItem(position) != null) {
                holder.firmName.setText(getItem(position).getFirm());
                holder.modelView.setText(getItem(position).getCodeId());
                holder.descriptionView.setText(formatDescription(getItem(position).getDescription()));
                holder.supportModelView.setText(getItem(position).getMode());
                holder.supportWindView.setText(getItem(position).getWindSpeed());
            }
            // Rows that are not selected hide the check icon with INVISIBLE rather than GONE, so
            // every row keeps the same layout.
            if (position == this.selectedPosition) {
                holder.selectedIcon.setVisibility(View.VISIBLE);
            } else {
                holder.selectedIcon.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        class ViewHolder {
            public TextView firmName;

            public TextView modelView;

            public TextView descriptionView;

            public TextView supportModelView;

            public TextView supportWindView;

            public ImageView selectedIcon;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * Replaces the rows with a copy of the given list and invalidates the ListView so that
         * every row, including its check mark, is redrawn.
         */
        public void updateItems(List<MatchedResultDeviceInfo> items) {
            this.items = new ArrayList<MatchedResultDeviceInfo>(items);
            notifyDataSetInvalidated();
        }

        /**
         * Splits the text on ";" and each part at its first ":". Parts without a colon are
         * dropped. The on/off key maps ON or OFF, in any case, to localized text and drops any
         * other value. The temperature key gets the temperature unit appended. Any other key keeps
         * its value unchanged. Values are joined with "|", added before every part except index 0.
         * For example, "a:1;b:2", with neither key special, gives "1|2". A null description gives
         * null.
         */
        private String formatDescription(String description) {
            if (description != null) {
                StringBuffer buffer = new StringBuffer();
                String[] descriptions = description.split(";");
                if (descriptions != null && context != null) {
                    for (int index = 0; index < descriptions.length; index++) {
                        int firstIndex = descriptions[index].indexOf(":");
                        if (firstIndex >= 0) {
                            String key = descriptions[index].substring(0, firstIndex);
                            String value = descriptions[index].substring(firstIndex + 1, descriptions[index].length());
                            if (context.getString(R.string.desc_on_off).equals(key)) {
                                if ("ON".equalsIgnoreCase(value)) {
                                    value = context.getString(R.string.desc_on);
                                } else if ("OFF".equalsIgnoreCase(value)) {
                                    value = context.getString(R.string.desc_off);
                                } else {
                                    value = null;
                                }
                            } else if (context.getString(R.string.desc_temp).equals(key)) {
                                value += context.getString(R.string.temperature);
                            }
                            if (value != null) {
                                if (index != 0) {
                                    buffer.append("|");
                                }
                                buffer.append(value);
                            }
                        }
                    }
                }
                return buffer.toString();
            }
            return null;
        }
    }

    private List<MatchedResultDeviceInfo> loadMatchedResults(String deviceId) {
        List<MatchedResultDeviceInfo> resultList = null;
        String matchedResultJson;
        // The cache key is "infraredCodeList_" plus the device id, with "EN" appended when the
        // locale is en_US. Each locale therefore reads a separate cached list.
        if(language.equals("en_US")){
            matchedResultJson = CacheManager.getString2("infraredCodeList_" + deviceId +"EN", null);
        }else {
            matchedResultJson = CacheManager.getString2("infraredCodeList_" + deviceId, null);
        }
        LogUtils.logError("getMatchedResultList", "matchedResultJson=" + matchedResultJson);
        // With nothing cached the method returns null, so processLogic hides the list.
        if (matchedResultJson != null) {
            try {
                JSONArray jsonArray = new JSONArray(matchedResultJson);
                resultList = new ArrayList<MatchedResultDeviceInfo>();
                for (int index = 0; index < jsonArray.length(); index++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(index);
                    if (jsonObject != null) {
                        MatchedResultDeviceInfo resultInfo = new MatchedResultDeviceInfo();
                        // Each field is copied only when its key is present, so absent fields stay
                        // at the bean's defaults.
                        if (jsonObject.has("firm")) {
                            resultInfo.setFirm(jsonObject.getString("firm"));
                        }
                        if (jsonObject.has("codeId")) {
                            resultInfo.setCodeId(jsonObject.getString("codeId"));
                        }
                        if (jsonObject.has("desc")) {
                            resultInfo.setDescription(jsonObject.getString("desc"));
                        }
                        if (jsonObject.has("mode")) {
                            resultInfo.setMode(jsonObject.getString("mode"));
                        }
                        if (jsonObject.has("windSpeed")) {
                            resultInfo.setWindSpeed(jsonObject.getString("windSpeed"));
                        }
                        resultList.add(resultInfo);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return resultList;
    }

}
