/*
 * Runs one add, delete, update or query against the common data store on a new background thread,
 * chosen by method. Add and update build a JSON object from the params names and the evaluated
 * values; delete uses the evaluated tid; any other method queries with the evaluated values. The
 * response JSON is kept in data and its code turns value into "1" or "0" before the callback
 * condition runs, so readers of getData or getValue see a result only after the thread has
 * finished.
 */
package com.garrevan.view.action;

import android.content.Context;

import com.garrevan.base.data.DBUtil;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.data.DataHolder;
import com.garrevan.view.container.XmlContainer;
import com.garrevan.view.domain.Condition;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ExpressionEvaluator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据库操作
 * 
 */
public class DatabaseOperAction extends BaseAction implements DataHolder {
	private static final String TAG = DatabaseOperAction.class.getSimpleName();
	// add 添加 delete 删除  update 更新  query  操作
	private String method = "query";
	private String table;
	private JSONObject data;
	private String params;	// 参数名称 逗号风格开隔，比如 字段1,字段2,字段3
	private String values;	// 比如 1,2,3 ,具体的每项数值个数可以不等于 params的项数，如果多了将不入库，少了入库的是空字符串
	private String tid;	// 条目的ID 用于根据ID删除数据
	private Condition callbackCondition;	// 回调条件
	
	@Override
	public JSONObject getData() {
		return data;
	}
	@Override
	public void removeData() {}
	@Override
	public String getValue() {
		// Reads "0" until a response has been received, and again after any response whose code is
		// not 0.
		return value == null ? "0" : value;
	}
	
	public void setCallbackCondition(Condition callbackCondition) {
		this.callbackCondition = callbackCondition;
	}
	
	/**
	 * Returns null when either params or values is unset, which makes add and update send nothing.
	 */
	private String makeJsonParam(final XmlContainer container, final Object ... args) {
		if(params == null || values == null) {
			return null;
		}
		// Values go through getRealValue and then through variable replacement before being split.
		String mValue = getRealValue(container, values, "0", "down", args);
		mValue = ExpressionEvaluator.replaceVariables(container, mValue);
		String[] k = params.split(",");
		String[] v = mValue.split(",");
		StringBuffer sb = new StringBuffer("{");
		// With params "a,b,c" and values "1,2", n is 2 and the result is {a:'1',b:'2',c:''}; only
		// the one name right after the last value gets an empty value, and extra values beyond the
		// names are dropped.
		int n = Math.min(k.length, v.length);
		if(n > 0) {
			for(int i=0; i<n; i++) {
				sb.append(k[i]);
				sb.append(":");
				sb.append("'");
				sb.append(v[i]);
				sb.append("',");
			}
			if (k.length > v.length) {
				sb.append(k[v.length]);
				sb.append(":");
				sb.append("'");
				sb.append("");
				sb.append("',");
			}
		}
		// 删除最后一个逗号
		sb.deleteCharAt(sb.length() - 1);
		// Unquoted keys and single-quoted values are accepted by the org.json parser that reads
		// this string.
		sb.append("}");
		return sb.toString();
	}
	
	private void requestData(final XmlContainer container, String table, final Object ... args) {
		// perform returns before this thread runs, and data and value are written from this
		// thread.
		new Thread(){
			@Override
			public void run() {
				try {
					String strJson = null;
					if("add".equals(method)) {
						String param = makeJsonParam(container, args);
						if(param != null) {
							JSONObject json = new JSONObject(param);
							strJson = DBUtil.getInstance().insertCommonData(json);
						}
					}else if("delete".equals(method)){
						// The id is evaluated from tid.
						String id = getRealValue(container, tid, "0", "down", args);
						LogUtils.logError(TAG, "delete data ID=" + id);
						strJson = DBUtil.getInstance().deleteCommonData(id);
					}else if("update".equals(method)){
						String param = makeJsonParam(container, args);
						if(param != null) {
							JSONObject json = new JSONObject(param);
							strJson = DBUtil.getInstance().updateCommonData(json);
						}
					}else {
						// The query passes the evaluated values, not a JSON object built from
						// params.
						strJson = DBUtil.getInstance().queryFirstCommonData(getRealValue(container, values, "0", "down", args), null, null);
					}
					if(strJson != null) {
						data = new JSONObject(strJson);
						// getInt throws JSONException if the response has no code, which skips the
						// callback and leaves value unchanged.
						int res = data.getInt("code");
						if(res == 0) {
							value = "1";
							LogUtils.logError(TAG, method + " data ok");
						}else {
							value = "0";
							LogUtils.logError(TAG, method + " data fail");
						}
						// Runs only after a non-null response, with this action's name, once value
						// already holds the new result.
						DeviceViewHelper.executeCondition(container, callbackCondition, DatabaseOperAction.this.name);
					}else {
						LogUtils.logWarn(TAG, method + " data error");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	@Override
	public boolean perform(XmlContainer container, Context context, Object ... args) {
		// Always returns true, because success is known only later, through value and the
		// callback.
		requestData(container, table, args);
		return true;
	}

}
