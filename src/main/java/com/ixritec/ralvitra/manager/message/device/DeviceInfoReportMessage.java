/*
 * Handles a device report that names a guessed appliance. A report that has did also carries mid,
 * key and product, and sets result to "0". A report without did sets result to "1" and looks up
 * the device by from instead. When the device is known, this message is dispatched under 2064, and
 * key, product and result are passed to the device's setGuess. getJson sends the same fields back,
 * with from as did.
 */
package com.ixritec.ralvitra.manager.message.device;

import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.manager.DeviceManager2;
import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.service.MessageDispatcher;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息上传
 */
public class DeviceInfoReportMessage extends CommandMessage {

	private String did;//设备did
	private String product;
	private String key;//所属产品的key
	private String brand;//所属品牌
	private String model;//设备型号
	private String result;

	public DeviceInfoReportMessage() {
		super();
		cmd = "report";
	}

	public String getBrand() {
		return brand;
	}

	public String getDid() {
		return did;
	}

	@Override
	public String getJson() {
		return RalvitraUtils.buildJsonObject(new String[]{"product", "key", "did", "cmd", "mid", "result"},
				new Object[]{product, key, from, cmd, mid, result});
	}

	public String getKey() {
		return key;
	}

	public String getModel() {
		return model;
	}

	public String getProduct() {
		return product;
	}

	public String getResult() {
		return result;
	}

	@Override
	public boolean handle(byte[] ds, byte[] key) {  // 暂时没有具体实现
		return true;
	}

	@Override
	public boolean handle(JSONObject obj) throws JSONException {
		if (obj != null) {
			Device device = null;
			if (obj.has("did")) {
				did = obj.getString("did");
				// When did is present, mid, key and product must be present too, or getString
				// throws JSONException.
				mid = obj.getString("mid");
				key = obj.getString("key");
				product = obj.getString("product");
				result = "0";
				device = DeviceManager2.getInstance().getDevice(did);
				Logger.info("DeviceInfoReport", "猜测【" + did + "】上的电器为：" + product);
			} else {
				// In this branch key and product keep whatever values they already held.
				result = "1";
				Logger.info("report", "我猜数据上传成功,did=" + from);
				device = DeviceManager2.getInstance().getDevice(from);
			}

			// Nothing is dispatched when the device is unknown, yet handle still returns true, as
			// it also does for a null obj.
			if (device != null) {
				MessageDispatcher.dispatchWithObject(2064, this);
				device.setGuess(key, product, result); // 猜测
			}
		}
		return true;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
