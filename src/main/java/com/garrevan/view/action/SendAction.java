/*
 * Sends a page action's command for the device shown in an XmlContainer, choosing a route from its
 * configured fields. A set key sends a cloud message and ends there. Otherwise cmd picks one of
 * four routes: acts commands, a status query, a local broadcast, or a default control path. The
 * default path evaluates each comma-separated value and sends it through ViewGlobal.host or, for a
 * virtual device, writes it into the device settings and refreshes its views. An optional wait
 * text shows a progress dialog, registered with ViewGlobal, before sending.
 */
package com.garrevan.view.action;

import android.content.Context;
import android.text.TextUtils;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.core.CloudDialog;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.DialogFactory;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.R;
import com.garrevan.view.container.DeviceViewManager;
import com.garrevan.view.container.I18nResources;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.helper.ExpressionEvaluator;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.view.helper.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送动作
 */
public class SendAction extends BaseAction {
	
	private static final String TAG = SendAction.class.getSimpleName();
	
	/**
	 * 进度对话框的等待文字
	 */
	private String wait = null;
	
	/**
	 * 发送静态数据时的dvid
	 */
	protected String dvid = null;

	/** 发送的命令, 如 "acts", "query", "localMsg" */
	protected String cmd = null;

    /**
     * 当%s后面的值为表达式时，用此标签设置小数点位数
     */
    protected String decimal = "0";

    /**
     * 当%s后面的值为表达式时，用此标签设置四舍五入中‘进位’,'舍位','round'
     */
    protected String round = "down";
	
	private Condition condition = null;

	//发送云平台消息时的key和product
	private String key = null;
	/**
	 * Both key and product have variables replaced before use; a non-null key alone switches
	 * perform to the cloud-message route.
	 */
	private String product = null;
	
	public void setCondition(Condition condition) {
		this.condition = condition;
	}

	@Override
	public boolean perform(XmlContainer container, Context ctx, Object... param) {
        BaseDevice devInfo = container.getPageInfo();
        if (devInfo == null) { return false; }
		// The cloud route returns true before any cmd check or dialog, and still returns true when
		// no host is registered.
		if (key != null) {
			String realKey = ExpressionEvaluator.replaceVariables(container, key);
			String realProduct = ExpressionEvaluator.replaceVariables(container, product);
			if (ViewGlobal.host != null) { // 调用模板提供的接口
				ViewGlobal.host.sendCloudMessage(devInfo.getId(), realProduct, realKey, this.value);
			}
			return true;
		}
		// Runs before the cmd check, so the report ids are cleared even when perform then fails on
		// an empty cmd.
		if (this.dvid == null) {
			devInfo.setReportIds(null, null, null);
		}
		
		if (TextUtils.isEmpty(cmd)) {
			LogUtils.error(TAG,"命令为空，无法执行send操作，请检查配置文件！");
			return false;
		}
		
		// Only the default control route needs both dvid and value; acts, query and localMsg may
		// run with either one empty.
		if (!this.cmd.contains("acts") && !"query".equals(cmd) && !"localMsg".equals(cmd) && 
				(TextUtils.isEmpty(this.dvid) || TextUtils.isEmpty(this.value))) {
			LogUtils.error(TAG, "Dvid or value is empty, msg will not be send");
			return false;
		}

		int index = 0;
		CloudDialog progdialog = null;
		if (this.wait != null) {
			progdialog = DialogFactory.createProgressDialog(ctx);
			// The resolved text is stored back into wait, so later calls reuse the localized
			// string.
			if (this.wait.startsWith("@")) {
				this.wait=I18nResources.getLocalizedString(container.getPageInfo(),this.wait);
			}
			progdialog.setContent(this.wait);
			progdialog.show();
			ViewGlobal.getInstance().setTask(progdialog);
		}

		// Any cmd containing "acts" takes this branch. Exactly "acts" resolves value with the call
		// params and sends it with dvid, while longer names evaluate value as an expression and
		// pass cmd through; decimal must parse as an integer.
		if ((this.cmd.contains("acts"))) {
			if (ViewGlobal.host != null) {
				if (cmd.equals("acts")) {
					if (!TextUtils.isEmpty(value)) {
						String newAct = getRealValue(container, this.value, decimal, round, param);
						ViewGlobal.host.sendActs(devInfo.getId(), newAct, this.dvid);
					}
				} else {
					String obj = ExpressionEvaluator.evaluateExpression(container, value,
							Integer.parseInt(decimal), round);
					ViewGlobal.host.sendActsCommand(devInfo.getId(), cmd, obj);
				}
			}
		} else if (cmd.equals("query")) {
			if (ViewGlobal.host != null) {
				ViewGlobal.host.query(devInfo.getId());
			}
		} else if (cmd.equals("localMsg")) {
			if (devInfo.isVirtual()) {
				ViewUtils.showToastRes(R.string.virtual_device_no_opera);
				return false;
			}
		    if (!TextUtils.isEmpty(value)) {
		        // Values other than these two send nothing and still return true.
		        if("matchDeviceType".equals(value)) {
		        	BroadcastHandler.sendMsg(2062, devInfo.getId());
		        } else if("editDeviceName".equals(value)) {	
		        	BroadcastHandler.sendMsg(2083, devInfo.getId());
		        } 
		    }
		} else {
			// Counts must match one to one: dvid "1,2" with value "5" gives 2 against 1, so it
			// logs, closes any dialog and returns false.
			if (this.dvid.split(",").length != this.value.split(",").length) {
				LogUtils.error("PostMessage", "配置错误：要发送的dvid个数与value个数不一致");
				if (progdialog != null) {
					progdialog.dismiss();
				}
				return false;
			}
			String [] tmpValue=this.value.split(",");
			StringBuilder buff=new StringBuilder();
			index = 0;
			// Each part is evaluated separately and rejoined with commas in the same order, so two
			// parts yield "r0,r1".
			while (index < tmpValue.length) {
				String obj = ExpressionEvaluator.evaluateExpression(container, tmpValue[index],
						Integer.parseInt(decimal), round);
				if (index == tmpValue.length-1) {
					buff.append(obj);
				} else {
					buff.append(obj).append(",");
				}
				++index;
			}
			
			if (!devInfo.isVirtual()) { // 不是虚拟设备发送实际数据
				if (ViewGlobal.host != null) { // 调用模板提供的接口
					ViewGlobal.host.sendControl(devInfo.getId(), this.dvid, buff.toString());
				}
			} else { // 是虚拟设备直接更新当前控件
				// For dvid "1", result "5" and device id "X" this builds
				// {"as":{"1":"5"},"from":"X"}.
				String msgEntity="{\"as\":{\""+this.dvid+"\":\""+buff.toString()+"\"},\"from\":\""+devInfo.getId()+"\"}";
				devInfo.putAsSetting(this.dvid, buff.toString());
				try {
					DeviceViewManager.updateDeviceValues(devInfo, new JSONObject(msgEntity));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}	
}
