/*
 * Walks the user through matching an infrared code set for an air conditioner: it fetches
 * candidate codes for a brand, sends the code at the 1-based currentIndex to the device and asks
 * whether the unit reacted. Replies from SDK requests and device events arrive asynchronously
 * through handleMsg, which routes each message number to a handler. A send sets isSending and arms
 * a 5 s timeout. Confirming with matched sets IRDeviceGlobal.isMatching, makes sure the detail
 * library is present (cached file or download), then pushes the code id to the device under a 15 s
 * timeout. When the device echoes that id, a later match-finished message saves it and closes the
 * screen, and isMatching is reset on timeout, download failure and save.
 */
package com.garrevan.garrevan.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrevan.base.cache.CacheManager;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.domain.Msg;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.MsgParser;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.view.helper.ViewUtils;
import com.garrevan.garrevan.helper.LoadingAnimator;
import com.garrevan.garrevan.service.DeviceManager2;
import com.ixritec.ralvitra.RalvitraSDK;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送匹配码
 */
public class IRSendMatchCodeActivity extends BaseActivity implements
        View.OnClickListener {
    private static String TAG = IRSendMatchCodeActivity.class.getSimpleName();
    private View queryLayout, btLayout, sendMatchCodeLayout, mainLayout, loadingFailView, exceptionLayout;
    private View loadingProgressView;
    private ImageButton preButton, nextButton;
    private TextView tipText, sendMatchCodeText, noMoreSwitchText;
    private ImageView sendMatchCodeButton, sendingAnimView;// 发送匹配码按钮
    private RotateAnimation rotateAnimation;
    private CloudDialog progressDialog;
    private Button reportDeviceTypeButton;
    private String deviceId, currentRid;
    private JSONArray matchCodes;
    /**
     * suppressErrorToast hides the toast of only the first failed list query, the one started from
     * processLogic; handleQueryResponse then clears it so retries do show errors.
     */
    private boolean isSending, suppressErrorToast;// 是否正在发送配码
    /**
     * Index n sends element n-1 of matchCodes.
     */
    private int currentIndex = 1;// 当前下标index
    /**
     * Highest index unlocked through notMatch, clamped to the number of codes; the next and
     * previous buttons only move within 1..maxIndex.
     */
    private int maxIndex = 1;// 最大下标
    /**
     * Milliseconds, passed to postDelayed.
     */
    private final int sendTimeout = 5000;// 5s超时时间
    /**
     * Created without a looper argument, so it uses the looper of the thread building the
     * activity; its timeout runnables run there and can touch views.
     */
    private Handler handler = new Handler();

    /**
     * Runs if no SEND_THIRD_MATCH_CODE result reaches handleAidEvent within sendTimeout;
     * updateSendResult removes it when a result does arrive.
     */
    private Runnable sendTimeoutTask = new Runnable() {

        @Override
        public void run() {
            updateSendResult(false);
            tipText.setText(getString(R.string.ir_tip_send_fail));
            btLayout.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Set only when the device reports CURRENT_THIRD_ID during matching; handleMatchFinished
     * ignores match-finished messages until it is true.
     */
    private boolean awaitingDeviceAck = false;
    /**
     * Self id read from the device's "as" status when matching starts; saveMatchedCode uses it to
     * tell whether the device already had a code.
     */
    private String currentSelfId = null;
    /**
     * True when the activity is recreated from saved state while ViewGlobal.host is null;
     * processLogic then finishes at once instead of sending commands through the host.
     */
    private boolean restoredFromSavedState = false;

    /**
     * 保存匹配成功的码,并清除缓存的红外数据
     */
    private void saveMatchedCode() {
        // Rid saved for this device by an earlier match; null if none was saved.
        String oldRid = CacheManager.getString("ir_rcid_" + deviceId, null);
        // Timer tasks are removed only when the rid changed and the device already had a code,
        // shown by a cached rid or a self id other than the NONE value. With oldRid null and self
        // id NONE the timers stay; with oldRid "A" and currentRid "B" they are removed. equals on
        // a null oldRid is false, so a first match passes the first test.
        if (!currentRid.equals(oldRid) && (oldRid != null || (currentSelfId != null && !currentSelfId.equals(Constant.IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE.getValue())))) {
            // 配了一个新的码，清除定时器任务
            RalvitraSDK.getRequestManager().removeDeviceTimerTasks(deviceId);
        }

        // Clearing isMatching stops handleAidEvent and handleLibraryDownload from acting for this
        // match afterwards.
        IRDeviceGlobal.isMatching = false;
        CacheManager.putAll(new String[]{"ir_rcid_" + deviceId}, new String[]{currentRid});
        IRDeviceGlobal.deviceRidMap.put(deviceId, currentRid);

        // Sent after the rid is cached and mapped, so any handler of 2068 that reads them sees the
        // new value.
        BroadcastHandler.sendMsg(2068);

        // 清除缓存的IR数据
        CacheManager.remove("infraredCodeList_" + deviceId);
        // Both the plain key and the "EN"-suffixed key are removed, so code lists cached before
        // this match are not reused.
        CacheManager.remove("infraredCodeList_" + deviceId + "EN");
    }

    /**
     * 获取配码列表
     */
    private void requestMatchCodeList() {
        // Switches to the loading state: exceptionLayout holds the spinner and the retry view, and
        // the main layout stays hidden until handleMatchCodeResult.
        LoadingAnimator.startLoading(loadingProgressView);
        loadingFailView.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
        exceptionLayout.setVisibility(View.VISIBLE);
        loadingProgressView.setVisibility(View.VISIBLE);
        // 未传品牌id时为-1
        int brandId = getIntent().getIntExtra("airConditionBrandId", -1);
        // The brand id goes as "-1" when the extra is missing; the reply arrives later as message
        // 2072 or 2073.
        RalvitraSDK.getRequestManager().getIRMatchCodeList("7", String.valueOf(brandId), "1", "1", IRDeviceGlobal.libraryRequestParam);
    }

    /**
     * 显示发送数据的中间动画,并展示动画
     */
    private void showSendingAnimation() {
        // Setting isSending lets handleAidEvent accept the send result; the send button stays
        // disabled until updateSendResult, so a second send cannot overlap the pending timeout.
        isSending = true;
        nextButton.setVisibility(View.INVISIBLE);
        preButton.setVisibility(View.INVISIBLE);
        sendMatchCodeButton.setEnabled(false);
        sendingAnimView.setVisibility(View.VISIBLE);
        sendingAnimView.setAnimation(rotateAnimation);
        rotateAnimation.startNow();
        btLayout.setVisibility(View.INVISIBLE);
        tipText.setVisibility(View.INVISIBLE);
    }

    /**
     * Request code 0; onActivityResult closes this screen too when the report screen returns
     * RESULT_OK.
     */
    public void commitDeviceType(View v) {
        startActivityForResult(new Intent(this,
                CommitDeviceTypeActivity.class), 0);
    }

    @Override
    protected void findViewById() {
        super.findViewById();
        queryLayout = findViewById(R.id.query_layout);
        btLayout = findViewById(R.id.bt_layout);
        sendMatchCodeLayout = findViewById(R.id.send_match_code_layout);
        tipText = findViewById(R.id.tv_tip);
        sendMatchCodeButton = findViewById(R.id.img_bt_send_match_code);
        sendingAnimView = findViewById(R.id.img_sending_anim);
        sendMatchCodeText = findViewById(R.id.tv_send_match_code);
        noMoreSwitchText = findViewById(R.id.tv_no_more_switch);
        reportDeviceTypeButton = findViewById(R.id.bt_report_device_type);
        preButton = findViewById(R.id.img_bt_pre);
        nextButton = findViewById(R.id.img_bt_next);
        mainLayout = findViewById(R.id.main_layout);
        loadingFailView = findViewById(R.id.loading_fail);
        loadingProgressView = findViewById(R.id.loading_progress);
        exceptionLayout = findViewById(R.id.exception_layout);
    }

    /**
     * Message numbers: 9017 device removal, 2072/2073 list query success/failure, 2074/2075
     * library download success/failure, 2063 device attribute event, 2004/2009/2010 match
     * finished; other numbers are ignored.
     */
    @Override
    protected void handleMsg(final Message msg) {
        switch (msg.what) {
            case 9017:
                handleDeviceDeleted(msg);
                break;
            case 2072:// 查询码
                handleQueryResponse(msg, true);
                break;
            case 2073:
                handleQueryResponse(msg, false);
                break;
            case 2074:// 下载码库
                handleLibraryDownload(msg, true);
                break;
            case 2075:
                handleLibraryDownload(msg, false);
                break;
            case 2063:
                handleAidEvent(msg);
                break;
            case 2009:
            case 2010:
                handleMatchFinished(msg, false);
                break;
            case 2004:
                handleMatchFinished(msg, true);
                break;
        }
    }

    /**
     * Called when the user confirms the unit reacted. With the library file cached, the rid is
     * sent to the device at once; otherwise the library is downloaded first and
     * handleLibraryDownload sends it. Both paths set isMatching and a 15 s matchTimeoutTask.
     */
    public void matched(View v) {
        boolean isNetworkOpen = NetworkUtils.isNetworkAvailable(this);
        boolean isServerConnected = RalvitraSDK.getMessageManager()
                .isServerConnected();
        // The library for a rid is cached as "<rid>.json" in the "IRLibrary" folder.
        String fileName = currentRid + ".json";
        if (!isNetworkOpen) {
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
        } else if (!isServerConnected) {
            CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
        } else {
            if (ImageStorageUtils
                    .isCachedFileExists("IRLibrary", fileName)) {
                // Adds the cached file to loadedLibraries only if no entry has the same rid, so
                // repeated confirms do not add duplicates; a parse error is only logged and
                // matching still goes on.
                boolean find = false;
                for (JSONObject object : IRDeviceGlobal.loadedLibraries) {
                    if (object.optString("rid", "").equals(currentRid)) {
                        find = true;
                        break;
                    }
                }

                if (!find) {
                    String text = ImageStorageUtils.readCachedText(
                            "IRLibrary", fileName);
                    try {
                        IRDeviceGlobal.loadedLibraries.add(new JSONObject(text));
                    } catch (JSONException e) {
                        LogUtils.logWarn(TAG, "matched load library error:" + e.getMessage());
                    }
                }

                showLoadingDialog(getString(R.string.operating));
                // The device's CURRENT_SELF_ID is captured from its "as" status before the rid is
                // sent, for saveMatchedCode.
                BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                JSONObject status = device.getStatusJson();
                if (null != status) {
                    JSONObject as = status.optJSONObject("as");
                    if (null != as) {
                        currentSelfId = as
                                .optString(Constant.IR_KTB_AID.CURRENT_SELF_ID
                                        .getAid(), "");
                    }
                }
                IRDeviceGlobal.isMatching = true;
                // The device's echo of CURRENT_THIRD_ID in handleAidEvent leads to the save;
                // matchTimeoutTask cancels the attempt if that never completes.
                ViewGlobal.host.sendDeviceCommand(deviceId,
                        Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid(),
                        currentRid);
                handler.postDelayed(matchTimeoutTask, 15000);
            } else {
                BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                JSONObject status = device.getStatusJson();
                if (null != status) {
                    JSONObject as = status.optJSONObject("as");
                    if (null != as) {
                        currentSelfId = as
                                .optString(Constant.IR_KTB_AID.CURRENT_SELF_ID
                                        .getAid(), "");
                    }
                }
                showLoadingDialog(getString(R.string.operating));

                IRDeviceGlobal.isMatching = true;
                handler.postDelayed(matchTimeoutTask, 15000);
                // isMatching is set before this request so that the 2074/2075 reply is acted on by
                // handleLibraryDownload.
                RalvitraSDK.getRequestManager().getIRDetailLibrary(deviceId, currentRid, "1", IRDeviceGlobal.libraryRequestParam);
            }
        }
    }

    /**
     * Bounds rely on updateSwitchButtons hiding the next button once currentIndex reaches
     * maxIndex; btLayout is hidden so the newly selected code must be sent before confirming.
     */
    public void nextMatchCode(View v) {
        currentIndex++;
        updateSwitchButtons();
        sendMatchCodeText.setText(getString(R.string.ir_switch,
                String.valueOf(currentIndex)));
        btLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Advances to the next code after a failed try, unlocking one more index when the user is at
     * the frontier. With 5 codes, currentIndex 1 and maxIndex 1: maxIndex becomes 2, currentIndex
     * 2, and the tip shows 2. With 3 codes at index 3: maxIndex 4 clamps to 3, currentIndex 4
     * exceeds 3, so the no-more view appears and currentIndex returns to 3.
     */
    public void notMatch(View v) {
        int size = matchCodes.length();
        if (currentIndex == maxIndex) {
            maxIndex++;
            // index大于最大值,则重置回最大
            if (maxIndex > size) {
                maxIndex = size;
            }
        }
        currentIndex++;
        if (currentIndex > size) {
            // index超过最大,显示没有更多可切换的提示
            sendMatchCodeLayout.setVisibility(View.GONE);
            queryLayout.setVisibility(View.GONE);
            noMoreSwitchText.setVisibility(View.VISIBLE);
            reportDeviceTypeButton.setVisibility(View.VISIBLE);
            // Brings the index back into range so the switch buttons and a later send use a valid
            // code.
            currentIndex = maxIndex;
        } else {
            tipText.setText(getString(R.string.ir_try_next,
                    String.valueOf(maxIndex)));
            sendMatchCodeText.setText(getString(R.string.ir_switch,
                    String.valueOf(currentIndex)));
            btLayout.setVisibility(View.INVISIBLE);
        }
        updateSwitchButtons();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only commitDeviceType starts an activity for a result here, so RESULT_OK from the report
        // screen is passed up and this screen closes.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // 发送匹配码
        if (id == R.id.img_bt_send_match_code) {
            sendMatchedCode();
        } else if (id == R.id.loading_fail) {
            // The retry view rechecks network and server first, so a tap while offline only shows
            // a toast.
            if (!NetworkUtils.isNetworkAvailable(this)) {
                CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
            } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
                CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
            } else {
                requestMatchCodeList();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only a restore with a null host is marked; a restore with the host present runs
        // normally.
        if (savedInstanceState != null) {
            if (ViewGlobal.host == null) {
                restoredFromSavedState = true;
            }
        }

        super.onCreate(savedInstanceState);
    }

    public void preMatchCode(View v) {
        currentIndex--;
        updateSwitchButtons();
        sendMatchCodeText.setText(getString(R.string.ir_switch,
                String.valueOf(currentIndex)));
        btLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void processLogic() throws Exception {
        titleView.setText(R.string.match_aircondition_type);
        if (restoredFromSavedState) {
            finish();
        } else {
            // Full turn every 2 s around the view's centre, repeating, at constant speed because
            // of the linear interpolator.
            rotateAnimation = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF,
                    0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(2000);
            rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            tipText.setText(getString(R.string.ir_tip_open, getIntent().getStringExtra("airConditionBrandName")));
            btLayout.setVisibility(View.INVISIBLE);
            sendingAnimView.setVisibility(View.INVISIBLE);
            sendMatchCodeText.setText(getString(R.string.ir_switch,
                    String.valueOf(currentIndex)));
            deviceId = getIntent().getStringExtra("deviceId");
            if (deviceId == null) {
                LogUtils.logWarn(TAG, "processLogic device null");
                finish();
                return;
            }
            // The first query failure shows no toast; later retries from the retry view do.
            suppressErrorToast = true;
            requestMatchCodeList();
        }
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.activity_ir_send_match_code);
    }

    /**
     * Acts only after awaitingDeviceAck is set, then clears it so a second finished message does
     * nothing; matchTimeoutTask is removed before finishing so it cannot fire on a closed screen.
     */
    protected void handleMatchFinished(final Message msg, boolean force) {
        if (awaitingDeviceAck) {
            dismissLoadingDialog();
            awaitingDeviceAck = false;
            saveMatchedCode();
            handler.removeCallbacks(matchTimeoutTask);
            finish();
        }
    }

    /**
     * Runs 15 s after the command or library request if no finished message came: it resets the
     * matching flags and shows the download-fail tip, leaving the same index selected so the user
     * can retry.
     */
    private Runnable matchTimeoutTask = new Runnable() {
        @Override
        public void run() {
            dismissLoadingDialog();
            awaitingDeviceAck = false;
            IRDeviceGlobal.isMatching = false;
            showDownloadFailed();
        }
    };

    protected void handleQueryResponse(final Message msg, boolean isSuccess) {
        if (isSuccess) {
            handleMatchCodeResult((JSONObject) msg.obj);
        } else {
            // Toast text is the error string in msg.obj; a null string shows nothing.
            if (!suppressErrorToast) {
                String info = (String) msg.obj;
                if (info != null) {
                    CommonUtils.showShortToast(info);
                }
            } else {
                suppressErrorToast = false;
            }

            // A null result makes handleMatchCodeResult show the retry view.
            handleMatchCodeResult(null);
        }
    }

    protected void handleLibraryDownload(final Message msg, boolean isSuccess) {
        if (isSuccess) {
            // Only acts while matching: the library is now available, so the rid is pushed to the
            // device and libraryRequestParam is cleared for later requests.
            if (IRDeviceGlobal.isMatching) {
                ViewGlobal.host.sendDeviceCommand(deviceId,
                        Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid(),
                        currentRid);
                IRDeviceGlobal.libraryRequestParam = null;
            }
        } else {
            // Failure matters only while matching; removing matchTimeoutTask keeps the timeout
            // from showing the failure a second time.
            if (IRDeviceGlobal.isMatching) {
                IRDeviceGlobal.isMatching = false;
                handler.removeCallbacks(matchTimeoutTask);
                dismissLoadingDialog();

                String info = (String) msg.obj;
                if (info != null) {
                    CommonUtils.showShortToast(info);
                }

                showDownloadFailed();
            }
        }
    }

    protected void handleDeviceDeleted(Message msg) {
        Object obj = msg.obj;
        if (obj instanceof String) {
            // Finishes only when the parsed message is for this device and its official id is
            // "unbind" or "reset"; events for other devices are ignored.
            Msg dataMsg = MsgParser.parseMsg((String) obj);
            if (dataMsg != null && deviceId.equals(dataMsg.getDeviceId())
                    && ("unbind".equals(dataMsg.getOfficialId()) || "reset".equals(dataMsg.getOfficialId()))) {
                LogUtils.logError(TAG, "device has been deleted by host, request device list again");
                finish();
            }
        }
    }

    /**
     * Ends a send for either outcome. Success shows the "is it on?" buttons and hides switching;
     * failure restores the switch buttons. Removing sendTimeoutTask keeps the timeout from
     * overwriting a result shown here.
     */
    private void updateSendResult(boolean success) {
        isSending = false;
        if (success) {
            tipText.setText(getString(R.string.ir_query_open));
            // "空调是否打开?"布局显示
            btLayout.setVisibility(View.VISIBLE);
            // 切换按钮隐藏
            nextButton.setVisibility(View.INVISIBLE);
            preButton.setVisibility(View.INVISIBLE);
        } else {
            updateSwitchButtons();
            tipText.setText(getString(R.string.ir_tip_send_fail));
            btLayout.setVisibility(View.INVISIBLE);
        }
        handler.removeCallbacks(sendTimeoutTask);
        sendMatchCodeButton.setEnabled(true);
        rotateAnimation.cancel();
        sendingAnimView.clearAnimation();
        sendingAnimView.setVisibility(View.INVISIBLE);
        tipText.setVisibility(View.VISIBLE);
    }

    protected void handleAidEvent(final Message msg) {
        // Ignored unless a send or match is in progress, the object has both "aid" and "value",
        // and the device is found and special.
        if (msg.obj != null && (isSending || IRDeviceGlobal.isMatching)
                && msg.obj instanceof JSONObject) {
            JSONObject aidStatus = (JSONObject) msg.obj;
            if (aidStatus.has("aid") && aidStatus.has("value")) {
                BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
                if (device != null) {
                    if (ViewUtils.isSpecialDevice(device)) {
                        LogUtils.logError(TAG, "handleMsg receive aid,value:" + aidStatus.optString("aid") + ","
                                + aidStatus.optString("value"));
                        // 第三方配码
                        if (Constant.IR_KTB_AID.SEND_THIRD_MATCH_CODE.getAid().equals(
                                aidStatus.optString("aid"))) {
                            String value = aidStatus.optString("value");
                            // "1" means the send failed and "0" that it succeeded; any other value
                            // changes nothing and leaves sendTimeoutTask to decide.
                            if ("1".equals(value)) {
                                // 发送配码失败
                                updateSendResult(false);
                            } else if ("0".equals(value)) {
                                // 发送配码成功
                                updateSendResult(true);
                            }
                        } else if (Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid().equals(
                                aidStatus.optString("aid"))) {
                            // The device echoed the rid: awaitingDeviceAck is set and a status
                            // query made, and a later match-finished message completes the save in
                            // handleMatchFinished.
                            if (null != currentRid && IRDeviceGlobal.isMatching) {
                                awaitingDeviceAck = true;
                                RalvitraSDK.getMessageManager().queryDeviceStatus(deviceId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 发送配码
     */
    private void sendMatchedCode() {
        BaseDevice device = DeviceManager2.getInstance().findDevice(deviceId);
        // No device: returns without any message.
        if (device == null) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
        } else if (!RalvitraSDK.getMessageManager().isServerConnected()) {
            // 判断服务器是否连接
            CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
        } else if (device.isOnline() || device.isLanOnline()) {
            if (matchCodes != null) {
                // Index 3 sends element 2; an index past the end is only logged.
                if (currentIndex <= matchCodes.length()) {
                    JSONObject matchCodeItem = matchCodes
                            .optJSONObject(currentIndex - 1);
                    if (matchCodeItem != null) {
                        JSONObject rCCommand = matchCodeItem
                                .optJSONObject("rc_command");
                        if (rCCommand != null) {
                            try {
                                JSONObject dataValue = new JSONObject();
                                // zip and version default to 1 when the item lacks them; the
                                // version is read from key "v".
                                dataValue.put("zip",
                                        matchCodeItem.optInt("zip", 1));
                                dataValue.put("version", matchCodeItem.optInt("v",
                                        1));
                                dataValue.put("rc_command", rCCommand);
                                ViewGlobal.host.sendDeviceCommands(
                                        deviceId,
                                        new String[]{Constant.IR_KTB_AID.SEND_THIRD_MATCH_CODE
                                                .getAid()},
                                        new String[]{CommonUtils
                                                .escapeQuotes(dataValue.toString())});
                                showSendingAnimation();
                                // 设置超时
                                handler.postDelayed(sendTimeoutTask,
                                        sendTimeout);
                                // currentRid changes only after the command is sent; matched later
                                // uses it. A missing "rid" makes getString throw and the catch
                                // ends the send as failed.
                                currentRid = matchCodeItem.getString("rid");
                            } catch (JSONException e) {
                                // 发送配码失败
                                updateSendResult(false);
                                tipText.setText(getString(R.string.ir_tip_send_fail));
                                btLayout.setVisibility(View.INVISIBLE);
                                LogUtils.logWarn(TAG, "doSendMatchedCode error:" + e.getMessage());
                            }
                        }
                    }
                } else {
                    LogUtils.logError(TAG, " doSendMatchedCode mCurrentSentIndex > array size");
                }
            }
        } else {
            CommonUtils.showShortToastRes(R.string.tip_device_offline);
        }
    }

    private void handleMatchCodeResult(JSONObject result) {
        LoadingAnimator.stopLoading(loadingProgressView);
        if (result != null) {
            // A result without an "rs" array counts as a failed load: the retry view appears
            // inside exceptionLayout, which requestMatchCodeList left visible.
            matchCodes = result.optJSONArray("rs");
            // 搜索结果为空
            if (matchCodes == null) {
                LogUtils.logWarn(TAG, "stopQueryData no match code item");
                loadingProgressView.setVisibility(View.GONE);
                loadingFailView.setVisibility(View.VISIBLE);
            } else {
                exceptionLayout.setVisibility(View.GONE);
                mainLayout.setVisibility(View.VISIBLE);
                // Switch buttons stay hidden until a send result or notMatch updates them.
                nextButton.setVisibility(View.INVISIBLE);
                preButton.setVisibility(View.INVISIBLE);
            }
        } else {
            mainLayout.setVisibility(View.GONE);
            loadingProgressView.setVisibility(View.GONE);
            exceptionLayout.setVisibility(View.VISIBLE);
            loadingFailView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setListener() {
        // 发送匹配码
        sendMatchCodeButton.setOnClickListener(this);
        // 刷新
        loadingFailView.setOnClickListener(this);
    }

    /**
     * Keeps the selected index and restores the switch buttons so the user can retry the same code
     * or move to another.
     */
    private void showDownloadFailed() {
        updateSwitchButtons();
        tipText.setText(getString(R.string.ir_tip_download_fail));
        sendMatchCodeText.setText(getString(R.string.ir_switch, String.valueOf(currentIndex)));
        btLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * 更新上一组/下一组切换按钮的显示状态
     */
    private void updateSwitchButtons() {
        // Next shows while currentIndex < maxIndex, previous while currentIndex > 1. With maxIndex
        // 3: index 2 shows both, index 3 only previous; with maxIndex 1 both stay hidden.
        if (maxIndex > 1) {
            if (currentIndex < maxIndex) {
                nextButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.INVISIBLE);
            }
            if (currentIndex > 1) {
                preButton.setVisibility(View.VISIBLE);
            } else {
                preButton.setVisibility(View.INVISIBLE);
            }
        } else {
            nextButton.setVisibility(View.INVISIBLE);
            preButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showLoadingDialog(String message) {
        // Each call creates a new dialog and replaces the reference; dismissLoadingDialog nulls
        // it, so a second dismiss does nothing.
        progressDialog = DialogFactory.createLoadingDialog(this);
        progressDialog.setContent(message);
        progressDialog.show();
    }

    private void dismissLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
