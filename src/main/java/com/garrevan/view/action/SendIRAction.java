/*
 * Extends SendAction so that an infrared "opt" command can be built on the phone when the device
 * status shows no own code library but a third-party one. In that case perform takes only the
 * first aid and value and asks getOptCodeStr for a command from the device's IR library. It sends
 * the result as an escaped JSON string under the send-third-code aid. getOptCodeStr reads the
 * current temperature and mode from the status "as" object, picks a library key from the target
 * aid and value, and wraps that key's entry with zip and version fields. Every other case copies
 * value into the parent and runs SendAction.perform.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.IRDeviceGlobal;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.helper.ExpressionEvaluator;
import com.garrevan.view.helper.ViewGlobal;

import org.json.JSONException;
import org.json.JSONObject;

public class SendIRAction extends SendAction {
    private static final String TAG = SendIRAction.class.getSimpleName();

    /**
     * Shadows the inherited value; getValue returns this field, and perform copies it into
     * super.value only just before delegating.
     */
    private String value;

    @Override
    public String getValue() {
        return value;
    }

    private Condition condition = null;

    @Override
    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    @Override
    public boolean perform(XmlContainer container, Context ctx, Object... param) {
        BaseDevice devInfo = container.getPageInfo();
        if (devInfo == null) { return false; }

        // An empty branch: when cmd is not "opt" or dvid or value is empty, control falls through
        // to the delegation below.
        if (TextUtils.isEmpty(cmd) || !"opt".equals(cmd) || TextUtils.isEmpty(dvid)
                || TextUtils.isEmpty(value)) {
        } else if (cmd.equals("opt")) {
            JSONObject stautsJson = devInfo.getStatusJson();
            JSONObject as = null;
            if (stautsJson != null
                    && (as = stautsJson.optJSONObject("as")) != null) {
                // A missing "as" object skips local generation and delegates; a missing self id
                // reads as "" and is compared against the none value.
                String currentSelfId = as.optString(
                        Constant.IR_KTB_AID.CURRENT_SELF_ID.getAid(), "");
                // 无自有码库且有第三方码库时，由本地生成第三方指令
                if (currentSelfId
                        .equals(Constant.IR_KTB_AID_VALUE.CURRENT_SELF_ID_NONE.getValue())
                        && !as.optString(Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid(), "")
                        .equals(Constant.IR_KTB_AID_VALUE.CURRENT_THIRD_ID_NONE.getValue())
                        && !devInfo.isVirtual()) {
                    // Only the first entry of a comma-separated dvid and value is used, so dvid
                    // "a,b" with value "1,2" builds a command for "a" with "1" alone.
                    String[] aids = dvid.split(",");
                    String aidStr = aids[0];
                    String value = this.value.split(",")[0];
                    String obj = ExpressionEvaluator.evaluateExpression(container,
                            value, Integer.parseInt(decimal), round);
                    String optStr = getOptCodeStr(devInfo, aidStr, obj);
                    if (optStr != null) {
                        // 发送第三方命令
                        ViewGlobal.host.sendControls(devInfo.getId(), new String[] { Constant.IR_KTB_AID.SEND_THIRD_OPT_CODE
                                .getAid() }, new String[] { CommonUtils.escapeQuotes(optStr) });
                    }
                    // Returns true once this route is chosen, even when no command could be built
                    // and nothing was sent.
                    return true;
                }
            }
        }

        // Copies this class's value into the parent field that SendAction.perform reads.
        super.value = this.value;
        return super.perform(container, ctx, param);
    }

    /**
     * 获取第三方指令串
     * @param aidStr 属性id
     * @param value 属性值
     * @return 指令串，无法生成时为null
     */
    private String getOptCodeStr(BaseDevice devInfo, String aidStr, String value) {
        // Needs both the current temperature and mode in the status; if either is empty, or the
        // key is missing from the library's rc_command object, the result is null.
        if (null == devInfo || null == aidStr || null == value) { return null; }

        // The library object comes from IRDeviceGlobal for this device; without one no command is
        // built.
        JSONObject jsonTemplate = IRDeviceGlobal.getIRLib(devInfo);
        if (null == jsonTemplate) { return null; }
        JSONObject rcCommandArray = jsonTemplate.optJSONObject("rc_command");
        JSONObject stautsJson = devInfo.getStatusJson();
        JSONObject as = null;
        String currentTemp = null;
        String currentMode = null;
        if (stautsJson != null
                && (as = stautsJson.optJSONObject("as")) != null) {
            currentTemp = as.optString(
                    Constant.IR_KTB_AID.CURRENT_TEMP.getAid(), "");
            currentMode = as.optString(Constant.IR_KTB_AID.MODE.getAid(), "");
        }
        LogUtils.info(TAG, "getOptCodeStr currentTemp,currentMode:" + currentTemp + ","
                + currentMode);
        if (!TextUtils.isEmpty(currentTemp) && !TextUtils.isEmpty(currentMode)) {
            JSONObject code = null;
            String codeStr = null;
            int isSendTemp = 0;
            // For the switch aid, turning on picks the key of the current mode, and cold and hot
            // later get the current temperature appended. Turning off picks the off key, and any
            // other value leaves codeStr null.
            if (aidStr.equals(Constant.IR_KTB_AID.SWITCH.getAid())) {
                if (value.equals(Constant.IR_KTB_AID_VALUE.SWITCH_ON.getValue())) {
                    if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_COLD
                            .getValue())) {
                        isSendTemp = 1;
                        codeStr = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AR.getKey();
                    } else if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_HOT
                            .getValue())) {
                        isSendTemp = 1;
                        codeStr = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AH.getKey();
                    } else if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_AUTO
                            .getValue())) {
                        isSendTemp = 0;
                        codeStr = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AA.getKey();
                    } else if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_BLAST
                            .getValue())) {
                        isSendTemp = 0;
                        codeStr = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AW.getKey();
                    } else if (currentMode
                            .equals(Constant.IR_KTB_AID_VALUE.MODE_DEHUMIDIFICATION
                                    .getValue())) {
                        isSendTemp = 0;
                        codeStr = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AD.getKey();
                    } else {
                        LogUtils.error(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aidStr
                                + "," + value);
                        return null;
                    }
                } else if (value.equals(Constant.IR_KTB_AID_VALUE.SWITCH_OFF.getValue())) {
                    isSendTemp = 0;
                    codeStr = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.OFF.getKey();
                }
                // Example: switching on in cold mode with current temperature "26" gives the
                // cold-mode key followed by "26".
                if (codeStr != null && isSendTemp != 0) {
                    codeStr += currentTemp;
                }
            } else if (aidStr.equals(Constant.IR_KTB_AID.MODE.getAid())) {
                if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_COLD.getValue())) {
                    isSendTemp = 1;
                    codeStr = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AR.getKey();
                } else if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_HOT.getValue())) {
                    isSendTemp = 1;
                    codeStr = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AH.getKey();
                } else if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_AUTO.getValue())) {
                    isSendTemp = 0;
                    codeStr = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AA.getKey();
                } else if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_BLAST
                        .getValue())) {
                    isSendTemp = 0;
                    codeStr = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AW.getKey();
                } else if (value.equals(Constant.IR_KTB_AID_VALUE.MODE_DEHUMIDIFICATION
                        .getValue())) {
                    isSendTemp = 0;
                    codeStr = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AD.getKey();
                } else {
                    LogUtils.error(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aidStr + ","
                            + value);
                    return null;
                }
                if (codeStr != null && isSendTemp != 0) {
                    codeStr += currentTemp;
                }
            } else if (aidStr.equals(Constant.IR_KTB_AID.CURRENT_TEMP.getAid())) {
                if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_COLD.getValue())) {
                    codeStr = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AR.getKey();
                    codeStr += value;
                } else if (currentMode.equals(Constant.IR_KTB_AID_VALUE.MODE_HOT
                        .getValue())) {
                    codeStr = IRDeviceGlobal.IR_YAOKAN_KEY_VERSION_1.AH.getKey();
                    codeStr += value;
                } else {
                    LogUtils.error(TAG, "getOptCodeStr 模式暂不支持 aid,value:" + aidStr + ","
                            + value);
                    return null;
                }
            }

            // The result has the form {"zip":z,"version":v,"rc_command":{key:entry}}, with z taken
            // from the library's "zip" and v from its "v", each 1 when absent.
            if (codeStr != null && rcCommandArray != null
                    && (code = rcCommandArray.optJSONObject(codeStr)) != null) {
                try {
                    JSONObject optStr = new JSONObject();
                    optStr.put("zip", jsonTemplate.optInt("zip", 1));
                    optStr.put("version", jsonTemplate.optInt("v", 1));
                    JSONObject rc_command = new JSONObject();
                    rc_command.put(codeStr, code);
                    optStr.put("rc_command", rc_command);
                    return optStr.toString();
                } catch (JSONException e) {
                    LogUtils.error(TAG, "JSONException:" + e.getMessage());
                    return null;
                }
            }
        }
        return null;
    }
}
