/*
 * Tracks a downloadable device model's load status, folder, version and progress, and splits its
 * cached condition.json into condition and action lists. setStatus drives the flow: Normal loads
 * the JSON and sends broadcast 2030, None sends 2030 only, and Loading sends nothing. The
 * constructor goes through setStatus, so a model created as Normal reads its conditions and
 * broadcasts at once, and setPercent broadcasts 2031 on each progress change.
 */
package com.garrevan.view.domain;

import android.text.TextUtils;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.util.ImageStorageUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceType {

	public static final int CONDITION = 1;
	public static final int ACTION = 2;

	public enum Status {
		Normal, Loading, None
	}

	private Status status;
	private String folder;
	/** 是否检测过设备 */
	private boolean checkDetail = false;
	private String modelId;
	private String version;
	/** 正在加载界面的进度条百分比 */
	private int percent = 0;

	private JSONArray conditionDvids = null;
	private JSONArray actionDvids = null;

	public DeviceType(String modelId, String version, String folder,
			Status status, boolean checkDetail) {
		super();
		this.modelId = modelId;
		this.version = version;
		this.checkDetail = checkDetail;
		this.folder = folder;
		setStatus(status);
	}

	/**
	 * If the cached file is missing or empty, the arrays keep their previous contents, which may
	 * be null. Entries whose "cond" is 1 go to conditions and 2 to actions. Others, including a
	 * missing "cond" (optInt gives 0), are dropped. On a parse error, whatever was sorted before
	 * it stays.
	 */
	private void initCondition() {
		String json = ImageStorageUtils.readCachedText(getFolder(),
				"condition.json");
		if (TextUtils.isEmpty(json)) {
			return;
		}
		// Fresh arrays are created before parsing, so a reload discards the entries from any
		// earlier load.
		conditionDvids = new JSONArray();
		actionDvids = new JSONArray();
		try {
			JSONArray dvids = new JSONArray(json);

			for (int i = 0; i < dvids.length(); i++) {
				JSONObject dvid = dvids.getJSONObject(i);
				int type = dvid.optInt("cond");
				if (type == CONDITION) {
					conditionDvids.put(dvid);
				} else if (type == ACTION) {
					actionDvids.put(dvid);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike setStatus(Status.None), this sends no broadcast.
	 */
	public void clearStatus() {
		this.checkDetail = false;
		this.status = Status.None;
	}

	public JSONArray getActionDvids() {
		return actionDvids;
	}

	public JSONArray getConditionDvids() {
		return conditionDvids;
	}

	public String getFolder() {
		return folder;
	}

	public String getModelId() {
		return modelId;
	}

	public int getPercent() {
		return percent;
	}

	public Status getStatus() {
		return status;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Example: folder "abc" and version "2" give "abc_2.zip".
	 */
	public String getZipFileName() {
		return folder + "_" + version + ".zip";
	}

	public boolean isActionEmpty() {
		return actionDvids == null || actionDvids.length() == 0;
	}

	public boolean isCheckDetail() {
		return checkDetail;
	}

	public boolean isConditionEmpty() {
		return conditionDvids == null || conditionDvids.length() == 0;
	}

	public void setCheckDetail(boolean b) {
		this.checkDetail = b;
	}

	/**
	 * Marks the model Normal and broadcasts, but unlike setStatus it does not read condition.json.
	 */
	public void localCheck() {
		this.checkDetail = true;
		this.status = Status.Normal;
		BroadcastHandler.sendMsg(2030, modelId);
	}

	public void setFolder(String path) {
		folder = path;
	}

	public void setPercent(int p) {
		this.percent = p;
		BroadcastHandler.sendMsg(2031, modelId);
	}

	public void setStatus(Status status) {
		this.status = status;
		if (status == Status.Normal) {
			initCondition();
			BroadcastHandler.sendMsg(2030, modelId);
		} else if (status == Status.None) {
			BroadcastHandler.sendMsg(2030, modelId);
		}
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
