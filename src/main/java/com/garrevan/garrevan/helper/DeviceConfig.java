/*
 * Checks the format of device codes, keys, IMEI-bearing Wi-Fi names and MAC addresses with
 * regexes, matches scanned codes against ProductCatalog categories, and forwards Wi-Fi
 * provisioning and scan calls to a SmartConfigManager. The static helpers hold no state. The
 * instance methods all use the manager built in the one-argument constructor, which the
 * three-argument constructor also runs first. getRealCode decides which of a scanned code and a
 * product code to keep.
 */
package com.garrevan.garrevan.helper;

import android.content.Context;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.LogUtils;
import com.garrevan.util.ConfigListener;
import com.garrevan.util.SmartConfigManager;
import com.garrevan.base.util.WifiUtil;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceConfig {

	private final static String TAG = "a";

	private SmartConfigManager wifiHelper;

	private Context context = null;
	private String productCode = null;
	private String deviceCode = null;


	public DeviceConfig(Context context) {
		super();
		this.context = context;
		wifiHelper = new SmartConfigManager(context);
		wifiHelper.reportStatus(true, true, 7);
		// Passes the application context, not the given one, along with the log directory.
		wifiHelper.logMessage(context.getApplicationContext(), Constant.logDir);
	}


	public static boolean isValidLongKey(String srcStr){
        // Three alphanumeric groups of 12, 18 and 32 characters joined by hyphens, 64 characters
        // in all; a null argument makes Pattern.matcher throw.
        Pattern pattern=Pattern.compile("^[a-zA-Z0-9]{12}-[a-zA-Z0-9]{18}-[a-zA-Z0-9]{32}$");
        Matcher matcher=pattern.matcher(srcStr);
        boolean b= matcher.matches();
        return b;
    }

    public static boolean hasDeviceCategory(String str) {
        if (str == null) {
            return false;
        }
        boolean b = false;
        Category category = null;
        Pattern pattern = Pattern.compile("^[1-9][0-9]{2}[a-zA-Z0-9]{9}||[a-zA-Z]{6}$");
        Matcher matcher = pattern.matcher(str);
        b = matcher.matches();
        // The catalog is consulted only after a format match, first by code and then by model; a
        // failed match leaves category null, so the method returns false.
        if(b){
            category = ProductCatalog.getInstance().getCategoryByCode(str);
            if(category == null) {
                category = ProductCatalog.getInstance().getCategoryByModel(str);
            }
            LogUtils.logError(TAG, str+"在设备品类列表中是否存在："+(category!=null));
        }

        return category != null;
    }

	public static boolean isValidSerial18(String srcStr){
        Pattern pattern=Pattern.compile("^[a-zA-Z0-9]{18}$");
        Matcher matcher=pattern.matcher(srcStr);
        boolean b= matcher.matches();
        return b;
    }

	public static boolean isValidCodeLength(String srcStr) {
		// Only length is tested for 12 and 32, so "002ABC" passes and "003ABC" fails; a null
		// argument throws.
		return srcStr.length() == 12 || srcStr.length() == 32 || (srcStr.length() == 6 && srcStr.startsWith("002"));
	}

	/**
	 * 判断Wi-fi名称是否以86开头后面接13个数字
	 */
	public static boolean isValidChinaMobile(String srcStr){
		Pattern pattern=Pattern.compile("^86\\d{13}$");
		Matcher matcher=pattern.matcher(srcStr);
		boolean b= matcher.matches();
		return b;
	}

	/**
	 * 提取Wi-fi名称中的IMEI码
	 */
	public static String extractImei(String str){
		if(str != null){
			String wifiName = str.toUpperCase();
			if (wifiName.contains("IMEI:")) {
				// Adding 5 skips the five characters of "IMEI:"; for "DEV_imei:861234567890123"
				// the index is 9, the end is 24, and the 15 digits that follow are returned.
				int index = wifiName.indexOf("IMEI:") + 5;
				int indexEnd = index + 15;
				// Guards the substring when fewer than 15 characters follow the marker; in that
				// case the method returns null.
				if (indexEnd <= wifiName.length()) {
					wifiName = wifiName.substring(index, indexEnd);
					if (DeviceConfig.isValidChinaMobile(wifiName)) {
						return wifiName;
					}
				}
			}
		}

		return null;
	}


	public static String extractImeiField(String imei){
		if(imei != null){
			// Only the first ";" segment is checked, and matches() needs the whole segment to be
			// 15 digits, so "861234567890123;x" yields "861234567890123".
			String keyArray[] = imei.split(";");
			boolean b = Pattern.compile("\\d{15}$").matcher(keyArray[0]).matches();
			if(b){
				return keyArray[0];
			}
		}
		return null;
	}

	public static boolean isValidMacAddress(String str){
		// Because matches() tests the whole string, this accepts 12 hex digits or six
		// colon-separated hex pairs.
		Pattern pattern=Pattern.compile("^([a-fA-F0-9]{12})|(([a-fA-F0-9]{2}:){5}[a-fA-F0-9]{2})$");
		Matcher matcher=pattern.matcher(str);
		boolean b= matcher.matches();
		return b;
	}

	public static boolean isValidCode32(String str){
        Pattern pattern=Pattern.compile("^[a-zA-Z0-9]{32}$");
        Matcher matcher=pattern.matcher(str);
        boolean b= matcher.matches();
        return b;
    }


	/**
	 * 判断设备型号错误码
	 * @param code 设备码
	 * @return 错误码
	 */
	public static int getErrorCode(String code){
		// Only the first three characters matter; for example, "400123" and "500123" both give
		// 10011, and a null code throws.
		if(code.startsWith("200")){
			return 10013;
		}else if(code.startsWith("400") || code.startsWith("500")){
			return 10011;
		}else{
			return 10010;
		}
	}

	/**
	 * 判断是否uuid
	 */
	public static boolean isValidUuid(String uuid){
		if(uuid == null){
			return false;
		}

		// The groups are 8-4-4-4-12 in length and accept any letter or digit, not only hex.
		Pattern pattern=Pattern.compile("^[a-zA-Z0-9]{8}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{12}$");
		Matcher matcher=pattern.matcher(uuid);
		return matcher.matches();
	}

	/**
	 * 过滤问号部分
	 */
	public static String stripQuery(String str) {
		// Keeps the text after the last "?", so "a?b?c" gives "c"; a string without "?" comes back
		// unchanged.
		return (str.contains("?")) ? str.substring(str.lastIndexOf("?") + 1) : str;
	}

    /**
	 * 启动配网,带默认AP密码配网
	 */
	public void startConfig(String deviceKey, String email, String accessToken, int timeout, ConfigListener listener){
		wifiHelper.startConfigWithListener(deviceKey, email, accessToken, timeout, listener);
	}

	/**
	 * 启动配网
	 */
	public void startConfigAlt(String deviceKey, int defaultTimeout, String email, String accessToken, String deviceAP, ConfigListener listener){
		// Uses the manager's AP path with the given device AP name.
		wifiHelper.startApConfig(deviceKey, email, accessToken, deviceAP, listener);
	}

	public boolean canStartConfig(String wifiSSID, String pwd, String accessToken, String deviceKey) {
        return false;
    }

	/**
	 * 根据扫描码和产品码确定设备的Code
	 */
	public static String getRealCode(String code, String securityCode) {
		LogUtils.logWarn(TAG, "Scan code = "+code+" "+ "   product code = "+securityCode);
		if (code.equals("noScan")) { //非扫描产生的码，以产品类型码为准
			return securityCode;
		}

 		// A six-character scanned code is treated as a category code; securityCode must have at
 		// least three characters or substring(3) throws.
 		if (code.length() == 6){ //设备品类码处理
 			Category category = ProductCatalog.getInstance().getCategoryByCode(code);
 			String model = securityCode.substring(3);
 			if (category != null){
 				if (category.getType().equals("300")){ //APP广播特殊品类
 					if (code.equals(securityCode)){ //以App广播的设备品类码为准
 						return securityCode;
 					}else if (model.equals(category.getFirm() + category.getProduct() + category.getModel())){
 						return code;
 					}
 				}else {
 					Category tempCategory;
 					// A six-character product code is looked up as a category code, and any other
 					// length as a model.
 					if (securityCode.length() == 6) {
						tempCategory = ProductCatalog.getInstance().getCategoryByCode(securityCode);
 					} else {
						tempCategory = ProductCatalog.getInstance().getCategoryByModel(securityCode);
					}
					if (tempCategory != null){
 						// Type, firm and product must agree, but the model may differ.
 						if ((category.getType().equals(tempCategory.getType()))
								&& (category.getFirm().equals(tempCategory.getFirm())) && (category.getProduct().equals(tempCategory.getProduct()))){
							return code;
 						}
					}
				}
 			}
		}else if (code.startsWith("300")){ //APP广播特殊品类
			if (code.equals(securityCode)){ //以App广播的设备品类码为准
				return securityCode;
			}
		}else {
			// For example, code "123456789XYZ" and securityCode "123456789ABC" share their first
			// nine characters, so code is returned; a string shorter than nine throws, and the
			// exception is logged and ends in null.
			try {
				String productCode = securityCode.substring(0, 9);
				String deviceCode = code.substring(0, 9);
				if (productCode.equals(deviceCode)){
					return code;
				}
			}catch (Exception exception){
				LogUtils.logWarn(TAG, "getRealCode exception:"+exception.getMessage());
			}
		}
		// Null means no rule accepted the scanned code.
		return null;
	}


	/**
	 * Stop configuring device
	 */
	public void cancelConfig(String message) {
		if (wifiHelper != null) {
			wifiHelper.stopTask(message);
		}
	}

	/**
	 * 停止WiFi扫描
	 */
	public void stopWifiScan() {
		wifiHelper.getWifiUtil().refreshScanResults();
	}

	/**
	 * Stop configuring device; the second argument is not used
	 */
	public void cancelConfigWithReason(String message, String reason) {
		if (wifiHelper != null) {
			wifiHelper.stopTask(message);
		}
	}

	/**
	 * 启动WiFi扫描
	 */
	public void startWifiScan() {
		wifiHelper.getWifiUtil().startScan();
	}

    public WifiUtil getWifiUtil() {
		// Null when no manager exists.
		return wifiHelper == null ? null : wifiHelper.getWifiUtil();
	}

	/**
	 * 扫描包含指定字符串的WiFi
	 */
	public static String waitForWifiCode(WifiUtil wifiUtil, String strId1, String strId2){
		// Checks once right away and then up to 30 more times at one-second intervals, so it
		// blocks the caller for about 30 seconds at most; strId2 is tried only when it is non-null
		// and strId1 found nothing.
		String wifiName = null;
		int timeout = 0;
		wifiName = wifiUtil.findScannedSsidBySuffix(strId1);
		if (wifiName == null && strId2 != null) {
			wifiName = wifiUtil.findScannedSsidBySuffix(strId2);
		}

		while (wifiName == null && timeout < 30) {
			timeout++;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			wifiName = wifiUtil.findScannedSsidBySuffix(strId1);
			if (wifiName == null && strId2 != null) {
				wifiName = wifiUtil.findScannedSsidBySuffix(strId2);
			}
		}

		return wifiName;
	}

	public void release(){

	}

	public DeviceConfig(Context ctx, String product, String code) {
		// Chains to the one-argument constructor so the manager exists before the codes are
		// stored.
		this(ctx);
		productCode = product;
		deviceCode = code;
	}
}
