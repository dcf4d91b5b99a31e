/*
 * Static helpers for an Android app, grouped loosely: pixel and density conversion, parsing and
 * validating strings, toasts, device, network and process queries, MD5 and AES wrappers, binary
 * frame and packet builders with checksums, bitmap editing, and date and time formatting. The
 * static toast field is the only mutable state. All toast helpers funnel into showToast(Context,
 * String, int), which cancels the previous toast before showing a new one. Several helpers read
 * the global AppContext.context, so it must be set before they run. buildPacket calls encryptData
 * and therefore depends on its 32-character key rule, and signParams builds its signature on
 * hashHex.
 */
package com.garrevan.base.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.garrevan.base.define.ServerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static methods only. The lint suppression covers API-level warnings for the whole class,
 * and the shown methods that use newer APIs (removeJsonItem, setBackgroundCompat) branch on
 * Build.VERSION.SDK_INT themselves.
 */
@SuppressLint("NewApi")
public class CommonUtils {
	
	/**
	 * Log tag passed to the Log and LogUtils calls in this class; getStatusBarHeight uses its own
	 * literal tag instead.
	 */
	private static final String TAG = "";
	/**
	 * The toast object used for showing message to the screen.
	 */
    private static Toast toast;
	/**
	 * Rounds half away from zero: 0.5 is added for non-negative dp and subtracted for negative dp,
	 * and the int cast then truncates toward zero. With density 1.5, dp 3 gives 4.5+0.5=5.0 → 5
	 * and dp -3 gives -4.5-0.5=-5.0 → -5.
	 */
	public static int dpToPx(Context context, int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f * ((dp >= 0) ? 1 : -1));
	}

	/**
	 * Gets phone number.
	 * @param context
	 * @return
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Activity.TELEPHONY_SERVICE);
		return manager.getLine1Number();
	}


	/*---解析手机Mac地址使用---*/
	public static String getMacAddress2() {
		// Uses the global AppContext.context rather than a parameter, so that context must be
		// initialised before this runs.
		String strMacAddr = null;
		// 获取wifi管理器
		WifiManager wifiMan = (WifiManager) AppContext.context.getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		strMacAddr = wifiInfo.getMacAddress();
		return strMacAddr;
	}

	/**
	 * Strip Pattern string.
	 * @param strInput
	 * @return
	 */
	public static String stripPattern(String strInput) {
		// A null argument throws NullPointerException because replaceAll is called on it directly.
		String strRet = strInput;
		strRet = strRet.replaceAll("","");
		return strRet;
	}

	/**
	 * 判断当前是否有网络连接
	 * 
	 * @return
	 */
	public static boolean isNetworkConnected(){
		// Returns false when the global context is unset or there is no active network; otherwise
		// the network must be both available and connected.
		Context context = AppContext.context;
		if (context != null) {
			ConnectivityManager manager = (ConnectivityManager)
					context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = manager.getActiveNetworkInfo();
			if (ni != null && ni.isAvailable()) {
				return ni.isConnected();
			}
		}
		return false;
	}

	/**
	 * Appends two random decimal digits, so "abc" might become "abc07". A null str becomes the
	 * text "null" followed by the digits, because of string concatenation.
	 */
	public static String appendRandomSuffix(String str) {
		return "" + str + randomDigits(2);
	}

	/**
	 * Formats the current moment with the given pattern in the device's default locale.
	 */
	public static String formatCurrentDate(String formatStr) {
		return formatDate(formatStr, Locale.getDefault());
	}
	
	/**
	 * 统计的显示区代码 显示格式化的字串进行处理的函数
	 * 
	 * @param cmd
	 *            由设备上来的字符串 要解析成显示用的字符串
	 * @return
	 */
	public static String resolveDuration(String cmd) {
		// Rewrites only strings that start and end with '#'. The inner text goes to formatSeconds,
		// which also drops its own first character. A lone "#" passes both checks, but
		// substring(1, 0) then throws StringIndexOutOfBoundsException. "##" reaches formatSeconds
		// with an empty string, and substring(1) throws there.
		if (cmd.startsWith("#") && cmd.endsWith("#")) {
			cmd = formatSeconds(cmd.substring(1, cmd.length() - 1));
		}
		return cmd;
	}

	/**
	 * Gets pinyin of the string.
	 * 
	 * @param inputString
	 * @return
	 */
	public static String toPinyin(final String inputString) {
		// Tokens of type 2 keep their original text and all other tokens contribute their pinyin.
		// The joined result is lower-cased in the default locale, and input with no tokens yields
		// "".
		PinyinHelper helper = PinyinHelper.getInstance();
		ArrayList<PinyinHelper.Token> tokens = helper.toTokens(inputString);
		StringBuilder pinyiStr = new StringBuilder();
		if (tokens != null && tokens.size() > 0) {
			PinyinHelper.Token token;
			for (Iterator<PinyinHelper.Token> it = tokens.iterator(); it.hasNext(); ) {
				token = it.next();
				if (2 == token.type)
					pinyiStr.append(token.text);
				else {
					pinyiStr.append(token.pinyin);
				}
			}
		}
		return pinyiStr.toString().toLowerCase(Locale.getDefault());
	}

	/**
	 * Splits on dots and looks only at the second segment. If that segment contains "png" or "jpg"
	 * in any case, the first segment is returned: "icon.PNG" → "icon", and also "icon.pngx" →
	 * "icon". "a.b.png" stays unchanged because its second segment is "b". Null input returns
	 * null.
	 */
	public static String stripImageSuffix(String icon) {
		String imageName = null;
		if (icon != null) {
			String[] splits = icon.split("\\.");
			if (splits.length > 1) {
				String temp = splits[1].toLowerCase();
				if (temp.contains("png") || temp.contains("jpg")) {
					imageName = splits[0];
				} else {
					imageName = icon;
				}
			} else {
				imageName = icon;
			}
		}
		return imageName;
	}

	/**
	 * 判断是否能识别出数字字符，并返回识别出的数字部分
	 * @param strNum 输入字符串
	 * @return
	 */
	public static String parseDecimalPrefix(String strNum) {
		// Scans left to right and builds a number prefix from ASCII digits, characters that
		// ChineseNumberUtil.getDigitValue recognises, and at most one decimal point. Both '.' and
		// '点' are written as '.'. Null or empty input returns null; input with nothing
		// recognisable returns "".
		StringBuffer sb = null;
		char[] digits = null;
		
		if (strNum != null && strNum.length() != 0) {
			sb = new StringBuffer();
			digits = strNum.toCharArray();

			for (int i = 0; i < digits.length; i++) {
				char c = digits[i];
				// Arabic numerals
				if (c >= '1' && c <= '9') {
					if ((sb.length() == 0)
							&& ((i + 1) < digits.length)) {
						if ("".contains(""+digits[i + 1])) {
							sb.append(c);
						} else {
							break;
						}
					} else if (sb.length() > 0) {
						sb.append(c);
					}
				} else if (c == '0') {
					// A leading zero is kept only when the next character is '.' or '点'; otherwise
					// scanning stops. For "0点5", '0' is kept because '点' follows, '点' becomes '.',
					// and '5' is appended, giving "0.5".
					if ((sb.length() == 0)
							&& ((i + 1) < digits.length)) {
						if (digits[i+1] == '.' || digits[i+1] == '点') {
							sb.append(c);
						} else {
							break;
						}
					} else {
						sb.append(c);
					}
				} else if (c == '.') {
					if (sb.length() == 0) {
						continue;
					} else {
						if (sb.indexOf(".") != -1) {
							break;
						}
						sb.append(c);
					}
				} else if (c == '点') {
					if (sb.length() == 0) {
						continue;
					} else {
						if (sb.indexOf(".") != -1) {
							break;
						}
						sb.append('.');
					}
				} else if (c == '儿') {
					if (sb.length() > 0) {
						if ((i - 1) > 0) {
							// 判断了是否有点
							if (digits[i - 1] == '点') {
								sb.append(c);
							}
						} else {
							break;
						}
					} else {
						break;
					}
				} else {
					// Unrecognised characters are skipped until collection begins; after that the
					// first one ends the scan.
					if (ChineseNumberUtil.getDigitValue(c) != -1) { 
						// 汉字
						sb.append(c);
					} else if (sb.length() != 0) {
						break;
					}
				}
			}
		}

		// Return parsing result
		return (sb != null) ? sb.toString() : null;
	}

	/**
	 * 抽取数字字符
	 * @param strNum 输入字符串
	 * @return
	 */
	public static String extractDecimal(String strNum) {
		// Keeps the first run of ASCII digits and dots, and stops at a second dot or at the first
		// other character after the run begins. "abc12.5.3x" → "12.5", and ".5" → ".5" because a
		// leading dot is kept here. Null or empty input returns null.
		StringBuffer sb = null;
		char[] digits = null;

		if (strNum != null && strNum.length() != 0) {
			sb = new StringBuffer();
			digits = strNum.toCharArray();

			for (char c : digits) {
				// Arabic numerals
				if (c >= '0' && c <= '9') {
					sb.append(c);
				} else if (c == '.') {
					if (sb.indexOf(".") != -1) {
						break;
					}
					sb.append(c);
				} else {
					if (sb.length() != 0) {
						break;
					}
				}
			}
		}

		// Return parsing result
		return (sb != null) ? sb.toString() : null;
	}

	/**
	 * Returns the first contiguous run of ASCII digits: "ab12c34" → "12". Input with no digits
	 * gives "", and null throws NullPointerException.
	 */
	public static String extractDigits(String str) {
		String retStr = "";
		boolean flag = false;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
				if (!flag) {
					flag = true;
				}
				retStr += str.charAt(i);
			} else {
				if (flag) {
					break;
				} else {
					continue;
				}
			}
		}
		return retStr;
	}
	
	/**
	 * 统计显示区中的秒转换处理函数
	 * 
	 * @param s
	 *            未转换的秒 以#分割
	 * @return
	 */
	private static String formatSeconds(String s) {
		// Drops the first character, then returns the remainder unchanged if it is not all digits.
		// isDigitsOnly accepts "", so a one-character s reaches Long.parseLong("") and throws
		// NumberFormatException; more than 19 digits also overflow parseLong and throw.
		String str = s.substring(1);
		if (!isDigitsOnly(str)) {
			return str;
		}
		long time = Long.parseLong(str);
		// Splits total seconds into hours, minutes and seconds. For 3725: hh=1,
		// mm=(3725%3600)/60=125/60=2, ss=125%60=5. Each appended field below 10 gets a leading
		// '0'.
		long hh = time / (60 * 60);
		long mm = (time % (60 * 60)) / (60);
		long ss = (time % (60 * 60)) % (60);
		StringBuilder sb = new StringBuilder();
		if (s.startsWith("")) {
			if (hh < 10) {
				sb.append("0");
			}
			sb.append(hh);
			sb.append(":");
			if (mm < 10) {
				sb.append("0");
			}
			sb.append(mm);
			sb.append(":");
		}
		if (s.startsWith("")) {
			if (mm < 10) {
				sb.append("0");
			}
			sb.append(mm);
			sb.append(":");
		}
		if (ss < 10) {
			sb.append("0");
		}
		sb.append(ss);
		return sb.toString();
	}


	/**
	 * 判断一个字串是否是数字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNumeric(String str) {
		if (str == null)
			return false;
		// Accepts an optional minus, digits, any number of dots, then optional digits. "12",
		// "-3.5", "5." and "1..2" match; ".5", "+1" and "1e5" do not. roundToInt relies on this
		// check.
		Pattern pattern = Pattern.compile("-?[0-9]+\\.*[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * @param str
	 * @return 判断结果
	 */
	public static boolean matchesFormat(String str){
		if( str == null )
			return false;
		Pattern pattern = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
		return pattern.matcher(str).matches();
	}
	
	public static boolean containsPatternChar(String content) {
		// Null content throws NullPointerException at content.length().
		for (int i = 0; i < content.length(); i++) {
			if (String.valueOf(content.charAt(i)).matches("")) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isValidPattern(String psw){
		if ( psw == null)
			return false;
		// Matches exactly 11 digits, where the first is 1 and the second is 3 through 9.
		// "13912345678" passes and "12912345678" fails.
		Pattern p = Pattern.compile("^1[3-9]\\d{9}$");
		return p.matcher(psw).matches();
	}

	/**
	 * Same result as isNumeric.
	 */
	public static boolean isNumber(String str) {
		return isNumeric(str);
	}

	public static boolean isDigitsOnly(String str) {
		if (str == null)
			return false;
		// The '*' quantifier accepts the empty string, so "" returns true; null returns false.
		// formatSeconds depends on this.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	/**
	 * 判断字符串是否由五位或五位以上数字组成
	 * @param str
	 * @return
	 */
	public static boolean isFiveDigitsOrMore(String str) {
		if (str == null)
			return false;
		// Requires a nonzero first digit followed by at least four digits. "10000" passes; "01234"
		// and "9999" fail.
		Pattern pattern = Pattern.compile("[1-9][0-9]{4,}");
		return pattern.matcher(str).matches();
	}

	/**
	 * Produces the MD5 of input.getBytes(), which uses the platform default charset, as 32
	 * lowercase hex characters. Negative bytes are lifted by 256 and values below 16 get a leading
	 * '0': byte -1 → 255 → "ff", byte 10 → "0a". Null input or any exception yields null.
	 */
	private static String hashHex(String input) {
		if (input == null) {
			return null;
		}
		MessageDigest digester = null;
		String hashVal = null;
		try {
			digester = MessageDigest.getInstance("MD5");
			digester.update(input.getBytes());
			byte[] bytesTmp = digester.digest();
			StringBuffer hexStr = new StringBuffer();
			int i;
			for (int offset = 0; offset < bytesTmp.length; offset++) {
				i = bytesTmp[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					hexStr.append("0");
				hexStr.append(Integer.toHexString(i));
			}
			hashVal = hexStr.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hashVal;
	}

	public static String extractSixDigitCode(String content) {
		String result = null;
		if (content == null) {
			return result;
		}
		// Input that is null or shorter than 10 characters returns null before any search.
		if (content.length() < 10) {
			return result;
		}
		int index = content.indexOf("");
		// Takes the six characters that start four past the found index. substring throws
		// StringIndexOutOfBoundsException if index+10 exceeds the length.
		result = content.substring(index + 4, index + 10);
		if (!result.matches("")) {
			result = null;
		}
		return result;
	}
	/**
	 * Uses the global context with LENGTH_LONG and shares the single toast slot, so it replaces
	 * any toast still showing.
	 */
	public static void showLongToast(String msg) {
		showToast(AppContext.context, msg, Toast.LENGTH_LONG);
	}

	public static void showShortToast(String msg) {
		showToast(AppContext.context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * MAC地址合法性检查
	 * @param mac
	 * @return
	 */
	public static boolean isTwelveChars(String mac){
		// Checks only that the length is exactly 12; the characters themselves are not validated.
		// Null or empty returns false.
		if(TextUtils.isEmpty(mac) || mac.length() !=12){
			return false;
		}
		return true;
	}

	/**
	 * Converts from device pixels to logical pixels.
	 * 
	 * 
	 * @param context
	 * @param dpValue
	 * @return
	 */
	public static int dip2px(Context context, int dp) {
		// Delegates to dpToPx, so rounding is identical.
		return dpToPx(context, dp);
	}

	/**
	 * Divides by density, adds 0.5 and truncates toward zero. With density 2, 3px → 1.5+0.5 → 2.
	 * Negative input is not rounded symmetrically: -3px → -1.5+0.5=-1.0 → -1.
	 */
	public static int pxToDp(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue / scale + 0.5f);
	}

	/**
	 * Returns 0 when the package lookup throws.
	 */
	public static int getVersionCode(Context context) {
		int retVal = 0;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			retVal = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Finds the process whose name equals the app's package name. Returns true only if that
	 * process has IMPORTANCE_FOREGROUND; returns false if no such process is listed.
	 */
	public static boolean isRunningForeground(Context context) {
		Log.d(TAG, "isRunningForeground");
		ActivityManager.RunningAppProcessInfo currentInfo = null;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo app : appProcesses) {
			if (app.processName.equals(packageName)) {
				currentInfo = app;
				break;
			}
		}
		return currentInfo != null
				&& currentInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	/**
	 * getRunningTasks(1) returns at most the top task. The app counts as on top when that task's
	 * top activity belongs to this package; the top package is also printed to stdout.
	 */
	public static boolean isAppOnTop(Context mContext){
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		String currentApp = mContext.getPackageName();
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		if (taskInfo.size() > 0) {
			System.out.println("*********************curr packageName:" +taskInfo.get(0).topActivity.getPackageName() );
			if (currentApp.equals(taskInfo.get(0).topActivity.getPackageName())) {
				LogUtils.logWarn(TAG, "");
				return true;
			}
		}
		LogUtils.logWarn(TAG, "");
		return false;
	}

	/**
	 * Reads heightPixels from the default display's metrics.
	 */
	public static int getScreenHeight(WindowManager windowManager) {
		DisplayMetrics metric = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metric);
		return metric.heightPixels;
	}

	/**
	 * Uses the 24-hour "HH" field and the default locale.
	 */
	public static String getCurrentDateTime() {
		return formatDate("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	}
	
	public static void showToast(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_SHORT);
	}

	/**
	 * Launches the system location-source settings screen with the caller's context.
	 */
	public static void openLocationSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		context.startActivity(intent);
	}

	/**
	 * Resolves the string through the global AppContext.context.
	 */
	public static String getString3(int res) {
		return AppContext.context.getString(res);
	}

	public static String getString(int res) {
		return getString3(res);
	}

	/**
	 * Looks up resId with the given context and shows it with LENGTH_SHORT.
	 */
	public static void showToastRes(Context context, int resId) {
		showToastWithDuration(context, resId, Toast.LENGTH_SHORT);
	}

	/**
	 * Clear pattern matched strings.
	 * @param str
	 * @return
	 */
	public static String clearMatches(String str) {
		String strRet = str;
		strRet = strRet.replaceAll("","");
		return strRet;
	}

	/**
	 * @param bitLen
	 *            产生的随机数字符串的长度
	 * @return
	 */
	public static String randomDigits(int bitLen) {
		// Returns null when bitLen is zero or negative. Otherwise each character is drawn
		// uniformly from the ten digits using a fresh Random, so leading zeros such as "07" are
		// possible.
		String str = null;
		if (bitLen <= 0) {
			return str;
		}
		StringBuilder sb = new StringBuilder();
		char[] chars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };
		Random rand = new Random();
		for (int i = 0; i < bitLen; ++i) {
			sb.append(chars[rand.nextInt(chars.length)]);
		}
		str = sb.toString();
		return str;
	}

	/**
	 * Same as showToastRes but with LENGTH_LONG.
	 */
	public static void showLongToastRes(Context context, int resId) {
		showToastWithDuration(context, resId, Toast.LENGTH_LONG);
	}

	/**
	 * Returns "" when the package lookup throws.
	 */
	public static String getVersionName(Context context) {
		String retVal = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			retVal = info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	public static String ipFromInt(int ipValue) {
		return String.valueOf((ipValue & 0xff)) + "."
				+ ((ipValue >> 8) & 0xff) + "."
				+ ((ipValue >> 16) & 0xff) + "."
				+ ((ipValue >> 24) & 0xff);
	}

	/**
	 * Resolves strId through the global context.
	 */
	public static void showShortToastRes(@StringRes int strId) {
		showToastWithDuration(AppContext.context, strId,
				Toast.LENGTH_SHORT);
	}

	public static boolean matchesPattern(String input) {
		// Accepts 6 to 16 ASCII letters or digits; null throws NullPointerException.
		Pattern p = Pattern.compile("^[0-9A-Za-z]{6,16}$");
		return p.matcher(input).matches();
	}

	public static String getYearMonth() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1. The month is zero-padded so the result fits
		// the "yyyy-MM" format that compareMonths parses.
		int month = c.get(Calendar.MONTH) + 1;
		int year = c.get(Calendar.YEAR);
		StringBuilder sbDate = new StringBuilder();
		sbDate.append(year).append("-");
		sbDate.append((month < 10) ? ("0" + month) : month);
		return sbDate.toString();
	}

	/**
	 * Replaces every double quote with a single quote; null is returned as null.
	 */
	public static String escapeQuotes(String str) {
		if (str != null) {
			str = str.replaceAll("\"", "'");
		}
		return str;
	}

	public static boolean isLocationEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Returns true when either the GPS provider or the network provider is enabled.
		if (gps || network) {
			return true;
		}
		return false;
	}

	/**
	 * 截取数字做四舍五入
	 *
	 * @param number
	 * @return
	 */
	public static int roundToInt(float number){
		// The float becomes text by concatenation, so NaN, Infinity and any value Java prints in E
		// notation fail isNumeric. Magnitudes of at least 1e7 or below 1e-3 (for example "1.0E7")
		// fail this way. Those inputs log a warning and return 0.
		if (!isNumeric(number+"")) {
			LogUtils.logWarn(TAG, "illeagle number to round:" + number);
			return 0;
		}
		BigDecimal bd = new BigDecimal(number);
		//0表示参数保留到整数位
		bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
		return bd.intValue();
	}

	/**
	 * 加密数据
	 *
	 * @param input
	 *            原始字节数据
	 * @param aesKeyStr
	 * @return 密文数据
	 */
	public static byte[] encryptData(byte[] input, String aesKeyStr) {
		byte[] result = null;
		// The key string must be exactly 32 characters. Its first 16 characters are the AES key
		// bytes and the last 16 are the IV, both taken with getBytes in the default charset. Bad
		// input or an exception from AesCipher returns null, which buildPacket treats as failure.
		if (input == null || aesKeyStr == null || aesKeyStr.length() != 32) {
			LogUtils.logWarn(TAG, "加密输入信息有误.");
			return result;
		}
		byte[] dataKey = aesKeyStr.substring(0, 16).getBytes();
		byte[] iv = aesKeyStr.substring(16).getBytes();
		try {
			result = AesCipher.encrypt(input, dataKey, iv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Gets single string from resource bundles.
	 * @param resId Resource ID
	 * @param formatArgs Arguments
	 * @return String
	 */
	public static String getFormattedString(final int resId, Object... formatArgs) {
		// Resolves through the global context and substitutes formatArgs into the resource's
		// format string.
		return AppContext.context.getString(resId, formatArgs);
	}

	public static String formatString(final int resId, Object... formatArgs) {
		return getFormattedString(resId, formatArgs);
	}

	/**
	 * Builds a new SimpleDateFormat per call, so no formatter instance is shared between threads.
	 */
	public static String formatDate(String pattern, Locale locale) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
		Date date = new Date();
		return format.format(date);
	}
	
	/**
	 * 加密后进行base64编码
	 * 
	 * @param input
	 *            原始字节数据
	 * @param aesKeyStr
	 * @return base64编码字符串数据
	 */
	public static String encryptToBase64(byte[] input, String aesKeyStr) {
		String result = null;
		// Has the same 32-character precondition as encryptData. The ciphertext is returned
		// Base64-encoded, or null on bad input or an exception.
		if (input == null || aesKeyStr == null || aesKeyStr.length() != 32) {
			LogUtils.logWarn(TAG, "加密输入信息有误.");
			return result;
		}
		byte[] dataKey = aesKeyStr.substring(16, 32).getBytes();
		byte[] iv = aesKeyStr.substring(16, 32).getBytes();
		try {
			result = Base64Util.encodeBase64(AesCipher.encrypt(input, dataKey, iv));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	public static void showToast(final Context context, String content, int duration) {
		// Null or empty content is ignored without touching the current toast.
		if(TextUtils.isEmpty(content)){
			return;
		}
		//每次弹窗前先清除之前的
		if(toast!=null){
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(context, content, duration);
		toast.setText(content);
		toast.setDuration(duration);
		toast.show();
	}

	/**
	 * 私钥签名
	 * @param str
	 * @param privateKey
	 * @return
	 */
	public static String signWithPrivateKey(String str, String privateKey) {
		String result = null;
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA", "");
			// privateKey must be Base64 (DEFAULT flags) of a PKCS#8-encoded RSA key. The UTF-8
			// bytes of str are signed, and the signature is Base64-encoded with NO_WRAP, so it
			// contains no line breaks. Any exception yields null.
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec( Base64.decode(privateKey, Base64.DEFAULT) );
			RSAPrivateKey privateKey2 = (RSAPrivateKey) keyFactory.generatePrivate(priPKCS8);
			Signature signature = java.security.Signature.getInstance("");

			signature.initSign(privateKey2);
			signature.update(str.getBytes("UTF-8"));
			byte[] signData = signature.sign();

			result = new String( Base64.encode(signData, Base64.NO_WRAP) );
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static JSONArray removeJsonItem(JSONArray array, int position) throws JSONException {
		// JSONArray.remove exists only from KitKat on. Older versions build a copy that skips
		// position, and getJSONObject there throws JSONException for non-object elements. Newer
		// versions mutate and return the same array, so callers must use the return value.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			JSONArray temp = new JSONArray();
			for(int i = 0; i < array.length(); i++) {
				if(i != position) {
					temp.put(array.getJSONObject(i));
				}
			}
			return temp;
		}else{
			array.remove(position);
			return array;
		}
	}
	/**
	 * Shows a message.
	 * @param context
	 * @param resId
	 * @param duration
	 */
	public static void showToastWithDuration(final Context context,final int resId, int duration) {
		// Resolves resId with the given context before delegating to showToast, which silently
		// ignores an empty string.
		String content = context.getResources().getString(resId);
		showToast(context, content, duration);
	}

	/**
	 * Captures the activity's whole decor view via captureView.
	 */
	public static Bitmap captureScreen(Activity activity) {
		return captureView(activity.getWindow().getDecorView());
	}
	
	/** 
	 * 计算文件的摘要值 
	 * @param file
	 * @return 
	 */
	public static String fileMd5(File file) {
		// Returns null for a null, missing or non-regular file, and for any error while reading.
		// The file is digested in 1024-byte chunks.
		if (file == null || !file.exists() || !file.isFile()) {
			return null;
		}

		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;

		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);

			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();

		} catch (Exception e) {
			return null;
		}
		// BigInteger drops leading zero bytes, so the loop left-pads to 32 hex digits. A digest
		// starting 0x00 0x1f gives 30 characters and gets two zeros.
		BigInteger bigInt = new BigInteger(1, digest.digest());
		String hash = bigInt.toString(16);
		for (int i = 32 - hash.length(); i > 0; i--) {
			hash = "0" + hash;
		}
		return hash;
	}

	/**
	 * 获取当前时间分钟之后的时间
	 * @param addMinute
	 * @return
	 */
	public static String formatTimeAfterMinutes(int addMinute) {
		Calendar c = Calendar.getInstance();
		// Adds minutes with rollover, and negative values subtract. For example 23:50 plus 20
		// gives "00:10". Hour and minute are zero-padded to two digits.
		c.add(Calendar.MINUTE, addMinute);
		StringBuilder time = new StringBuilder();
		time.append( (c.get(Calendar.HOUR_OF_DAY) < 10) ? ("0" + c.get(Calendar.HOUR_OF_DAY)) : c.get(Calendar.HOUR_OF_DAY)); 
		time.append(":");
		time.append( (c.get(Calendar.MINUTE) < 10) ? ("0" + c.get(Calendar.MINUTE)) : c.get(Calendar.MINUTE) ); 
		return time.toString();
	}
	
	/**
	 * 按类型过滤输入内容
	 * 
	 * @param input
	 * @param type 过滤类型
	 * @return
	 */
	public static String filterInput(String input, int type) {
		String pattern = null;
		switch (type) {
			case 0:
				pattern = "";
				break;
			case 1:
				pattern = "";
				break;
			case 2:
				pattern = "";
				break;
			case 3:
				// Type 3 removes everything except ASCII digits and dots: "12a.3b" → "12.3".
				pattern = "[^0-9.]";
				break;
			default:
				break;
		}
		// A type outside 0 to 3 leaves pattern null, and Pattern.compile(null) throws
		// NullPointerException. The result is trimmed after filtering.
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(input);
		return m.replaceAll("").trim();
	}
	
	/**
	 * Reads two bytes big-endian as an unsigned value from 0 to 65535: 0x01 0x02 → 258. offset+1
	 * must be within buff.
	 */
	public static int readUnsignedShort(byte[] buff, int offset) {
		int ch0 = buff[offset + 0] & 0xff;
		int ch1 = buff[offset + 1] & 0xff;
		return (int) ((ch0 << 8) + (ch1));
	}
	

	/**
	 * Parses with the default locale and time zone. Returns 0 when parsing fails.
	 */
	public static long parseDateToMillis(String timeStr, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		Date date = null;
		long millsInterval = 0;
		try {
			date = dateFormat.parse(timeStr);
			millsInterval = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return millsInterval;
	}
	
    /**  
    * 计算字符串摘要,支持16位和32位结果  
    * hashCode 指定需要计算的字符串，16 取16位结果， 32 取32位结果  
    * @param hashCode  
    * @return  
    */  
   	public static String hashHexTrimmed(String hashCode, int bitCount) { 
       // Computes the same 32-character lowercase MD5 hex as hashHex. With bitCount 16 it returns
       // the middle 16 characters at indexes 8 to 23. Any bitCount other than 16 or 32 returns
       // null, as does null input or an exception.
       if(hashCode==null){  
          return null;  
       }  
       MessageDigest digester = null;  
       String hashVal = null;  
       try {  
           digester = MessageDigest.getInstance("MD5");  
           digester.update(hashCode.getBytes());  
           byte[] bytesTmp = digester.digest();  
           StringBuffer hexStr = new StringBuffer();  
           int i;  
           for (int offset = 0; offset < bytesTmp.length; offset++) {  
               i = bytesTmp[offset];  
               if (i < 0)  
                   i += 256;  
               if (i < 16)  
                   hexStr.append("0");  
               hexStr.append(Integer.toHexString(i));  
          }  
          if (bitCount == 16){  
        		hashVal = hexStr.toString().substring(8, 24);// 16位，取第9位到第24位    
          }else if(bitCount == 32){  
                 hashVal = hexStr.toString();  
          }  

           } catch (Exception e) {  
       	  e.printStackTrace();  
           }  
           return hashVal;  
    } 

	/**
	 * 尽可能多的去移动光标
	 *
	 * @param pEdtTxt
	 */
	public static void moveCursorToEnd(EditText pEdtTxt) {
		if (pEdtTxt == null) {
			return;
		}
		Editable editable = pEdtTxt.getText();
		if (null != editable) {
			// Places a collapsed selection at the end, which moves the caret past the last
			// character.
			Selection.setSelection(editable, editable.length());
		}
	}
	
	/**
	 * 根据给定的键值，生成json
	 * @param names
	 * @param values
	 * @return
	 */
	public static String buildJson(String[] names, Object[] values) {
		// Arrays of different lengths return null. Null values are skipped, so their keys are
		// absent rather than JSON null. A JSONException from any put discards the whole object and
		// returns null.
		if (names.length != values.length) {
			return null;
		}
		String json = null;
		JSONObject jsonObj = new JSONObject();
		try {
			for (int i = 0; i < names.length; i++) {
				if (values[i] != null) {
					jsonObj.put(names[i], values[i]);
				}
			}
			json = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * 获取去除首尾空格后的文字内容，为空时返回null
	 * 
	 * @param et
	 * @return
	 */
	public static String getTrimmedText(TextView et) {
		String result = null;
		if (null == et) {
			return result;
		}
		// Trims the view's text. A null view or text that is blank after trimming gives null
		// instead of "".
		String temp = et.getText().toString()
				.trim();
		if ("".equals(temp)) {
			return result;
		}
		result = temp;
		return result;
	}

	/**
	 * 等待设备入网络
	 * @param ssid
	 * @return
	 */
	public static boolean waitForWifiConnection(WifiUtil wifiUtil,
                                                String ssid) {
		int i = 0;
		// Polls once per second for up to 30 checks, so it blocks the calling thread for up to
		// about 30 seconds. An interrupt is printed and polling continues. The method returns true
		// only if the SSID is seen while i is still below 30.
		while (!wifiUtil.isSsidScanned(ssid) && i < 30) {
			i++;
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return (i < 30);
	}

	
	public static String formatTimestamp(long timestamp, String patten) {
        // Uses the locale from AppContext.getLocale() rather than the system default.
        SimpleDateFormat sdf = new SimpleDateFormat(patten, AppContext.getLocale());
        return sdf.format(new Date(timestamp));
	}

	@SuppressWarnings("deprecation")
	public static void setBackgroundCompat(final View view, final Drawable drawable) {
		// View.setBackground was added in API 16 (JELLY_BEAN); earlier versions fall back to
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(drawable);
		} else {
			view.setBackground(drawable);
		}
	}

	/**
	 * Returns null for null src; src itself is not modified.
	 */
	public static Bitmap replaceColor(final Bitmap src, final int from, final int to) {
		if (src == null) {
			return null;
		}
		// Source image size
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		// get pixels
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		// Shifting left by 8 drops the alpha byte, so pixels match on RGB alone. With from
		// 0xFFFF0000, the pixel 0x80FF0000 matches. It then takes RGB from 'to' and keeps its own
		// alpha: with to 0x0000FF it becomes 0x800000FF.
		final int newFrom = (from << 8);
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] << 8) == newFrom) {
				pixels[i] = ((0x00FFFFFF & to) | (0xFF000000 & pixels[i]));
			}
		}
		// create result bitmap output
		Bitmap result = src.copy(src.getConfig(), true);
		// set pixels
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * Replaces every pixel's RGB with the RGB of color and keeps each pixel's alpha, so the shape
	 * survives as a flat tint. Pixels are processed one at a time on a mutable copy.
	 */
	public static Bitmap tintBitmap(final Bitmap src, final int color) {
		if (src == null) {
			return null;
		}
		// create result bitmap output
		Bitmap result = src.copy(src.getConfig(), true);
		for (int i = 0; i < result.getHeight(); i++) {
			for (int j = 0; j < result.getWidth(); j++) {
				int color_ = result.getPixel(j, i);
				result.setPixel(j, i, (color_ & 0xFF000000) | ((0x00FFFFFF & color)));
			}
		}
		return result;
	}

	public static Bitmap captureView(View view) {
		// Measures with UNSPECIFIED in both directions so the view takes its natural size, lays it
		// out at the origin, and returns the view's drawing-cache bitmap itself rather than a
		// copy.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		Bitmap bitmap = view.getDrawingCache();
		return bitmap;
	}
	
	/**
	 * 阿拉伯数字转中文 数字
	 * @param strNum 输入字符串
	 * @return
	 */
	public static String toChineseNumerals(String strNum) {
		// Maps each ASCII digit to its Chinese numeral one character at a time, with no
		// place-value words: "105" → "一零五". Other characters are copied unchanged. Null or empty
		// input returns "".
		StringBuffer sb = null;
		char[] digits = null;
		Map<Character, Character> nums = new HashMap<Character, Character>();
		nums.put('0', '零');
		nums.put('1', '一');
		nums.put('2', '二');
		nums.put('3', '三');
		nums.put('4', '四');
		nums.put('5', '五');
		nums.put('6', '六');
		nums.put('7', '七');
		nums.put('8', '八');
		nums.put('9', '九');

		if (strNum != null && strNum.length() != 0) {
			sb = new StringBuffer();
			digits = strNum.toCharArray();

			for (char c : digits) {
				// Arabic numerals
				if (c >= '0' && c <= '9') {
					sb.append(nums.get(c));
				} else {
					sb.append(c);
				}
			}
		}

		// Return parsing result
		return (sb != null) ? sb.toString() : "";
	}
	
	/**
	 * 获取客户端公网ip
	 * 
	 * @return
	 */
	public static String getClientIp() {
		String result = null;
		// Makes a blocking HTTP request, so it must run off the main thread. A non-200 response,
		// an IOException, a JSON error or a nonzero code all lead to null.
		String urlStr = ServerConfig.apiBase + "";
		try {
			URL url = new URL(urlStr);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = connection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "utf-8"));
				StringBuilder builder = new StringBuilder();
				String read;
				while ((read = reader.readLine()) != null) {
					builder.append(read + "\n");
				}
				is.close();
				if (builder.length() > 0) {
					// Lines are re-joined with '\n' and then only the first '\n' is removed. For a
					// single-line body that is the trailing newline, so "X" comes back as "X".
					result = builder.toString().replaceFirst("\n", "");
					try {
						JSONObject json = new JSONObject(result);
						// optInt returns 0 when "code" is absent, so a body without a code counts
						// as success.
						if (0 == json.optInt("code")) {
							result = json.optString("");
						} else {
							LogUtils.logWarn(TAG,
									"Get client ip fail:"
											+ json.optString("code"));
							result = null;
						}
					} catch (JSONException e) {
						LogUtils.logWarn(TAG, "Get client ip fail: msg format error from server");
						e.printStackTrace();
						result = null;
					}
				} else {
					LogUtils.logWarn(TAG, "Get client ip fail: no response from server");
				}
			}
		} catch (IOException e) {
			LogUtils.logWarn(TAG, "");
			e.printStackTrace();
		}
		return result;
	}


	/**
	 * @param src
	 *            原Bitmap用于填充输出Bitmap
	 * @param mask
	 * @return
	 */
	public static Bitmap maskBitmap(Bitmap src, Bitmap mask,
			PorterDuffXfermode mode) {
		// 需要操作的Bitmap的宽高，该宽高即为输出Bitmap的宽高
		int output_width = src.getWidth();
		int output_height = src.getHeight();
		// 创建一个Bitmap用于输出
		Bitmap scaledBitmap = Bitmap.createBitmap(output_width, output_height,
				src.getConfig());
		// 创建画笔，画笔可附加颜色和样式的信息
		Paint paint = new Paint();
		// 创建画布，绑定到一个Bitmap上用于输出
		Canvas canvas = new Canvas(scaledBitmap);
		// Canvas中有画图像的相关方法，此处应为drawBitmap
		canvas.drawBitmap(src, 0, 0, paint);
		// 设置作图模式
		if (mode == null) {
			// 未指定作图模式时使用DST_OVER
			PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(
					PorterDuff.Mode.DST_OVER);
			// 将作图模式绑定到paint画笔上，使用paint对Canvas进行操作
			paint.setXfermode(porterDuffXfermode);
		} else {
			// With no mode given, DST_OVER draws the mask behind pixels already drawn from src, so
			// it shows only where src is transparent.
			paint.setXfermode(mode);
		}
		// 按输出宽度缩放mask
		Matrix matrix_mask = new Matrix();
		// Scales the mask uniformly to a width of output_width*64/108. An output width of 216 with
		// a 64-pixel mask gives a factor of 2. After scaling, the mask is centred using integer
		// division.
		matrix_mask.postScale(
				64 * (float) output_width / (float) (mask.getWidth() * 108),
				64 * (float) output_width / (float) (mask.getWidth() * 108));
		mask = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(),
			mask.getHeight(), matrix_mask, true);
		// 将mask居中绘制到输出画板上
		canvas.drawBitmap(mask,output_width/2-mask.getWidth()/2,output_height/2-mask.getHeight()/2,paint);
		return scaledBitmap;
	}
	
	/**
	 * 查看该进程是否存活
	 * 
	 * @param context
	 * @param processName
	 * @return
	 */
	public static boolean isProcessRunning(Context context, String processName) {
		// Despite the name, returns true only when the named process is listed with
		// IMPORTANCE_FOREGROUND; a background process that is alive still returns false.
		ActivityManager mActivityManager = (ActivityManager) context
				.getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfos = mActivityManager
				.getRunningAppProcesses();
		if (processInfos.size() == 0) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(processName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Constructs EditText and sets text changed listeners that filter the input by the given type.
	 * @param txtView
	 */
	public static void addDecimalFilter(final EditText txtView, final int dimension) {
		// dimension is the filter type passed to filterInput, so only types 0 to 3 avoid a
		// NullPointerException on the first edit.
		if (txtView == null) {
			return;
		}
		txtView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String input = txtView.getText().toString();
				String filtered = filterInput(input.toString(), dimension);
				// setText fires this watcher again. On that pass the text is already filtered,
				// input equals filtered, and the recursion stops. The caret is then moved to the
				// end of the new text.
				if (!input.equals(filtered)) {
					txtView.setText(filtered);
					txtView.setSelection(filtered.length());
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * 按照一定条件过滤设备列表
	 */
	public static JSONArray filterJsonByFlag(JSONArray src, int publishFlag) {
		// Null or empty input returns null. The output holds a copy of each item whose publishFlag
		// equals the argument, with selected fields only.
		if(src == null || src.length() == 0)return null;
    	JSONArray ret = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
        	try {
				// A JSONException inside this try, for example a missing publishFlag, name or
				// icon, skips the whole item, because ret.put is reached only after all fields are
				// copied.
				JSONObject item = src.getJSONObject(i);
				JSONObject obj = new JSONObject();
				if(publishFlag == item.getInt("publishFlag")) {
					obj.put("name", item.getString("name"));
					obj.put("desc", item.optString("desc"));
					obj.put("", item.getInt(""));
					obj.put("icon", item.getString("icon"));
					if(item.has("addType")){
						obj.put("addType", item.getString("addType"));
					}
					if(item.has("firm")){
						obj.put("firm", item.getString("firm"));
					}
					if(item.has("model")){
						obj.put("model", item.getString("model"));
					}
					if(item.has("modelId")){
						obj.put("modelId", item.getString("modelId"));
					}
					if(item.has("product")){
						obj.put("product", item.getString("product"));
					}
					// Children are filtered recursively with the same flag. The key is omitted
					// only when the source child array is empty; non-empty children with no
					// matches produce an empty array.
					if(item.has("children")){
						JSONArray ja;
						if( (ja = filterJsonByFlag(item.getJSONArray("children"), publishFlag)) != null)
							obj.put("children", ja);
					}
					ret.put(obj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        return ret;
	}

	/**
	 * Mirrors encryptData: the same 32-character rule and the same split into the first 16
	 * characters as key and the last 16 as IV. Null is returned on bad input or an exception.
	 */
	public static byte[] decryptData(byte[] input, String aesKeyStr) {
		byte[] result = null;
		if (input == null || aesKeyStr == null || aesKeyStr.length() != 32) {
			LogUtils.logWarn(TAG, "解密输入信息有误.");
			return result;
		}
		byte[] dataKey = aesKeyStr.substring(0, 16).getBytes();
		byte[] iv = aesKeyStr.substring(16).getBytes();
		try {
			result = AesCipher.decrypt(input, dataKey, iv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static byte[] buildModelFrame(byte command, byte[] model, byte byte1, byte byte2, byte[] data) {
		// model must be exactly 4 bytes, otherwise the error is logged and null returned. A null
		// model or data throws NullPointerException.
		if (model.length != 4) {
			LogUtils.logError(TAG, "model length is not right: " + model.length);
			return null;
		}
		// header+len+command+model+byte1+byte2+data+check
		byte[] buffer = new byte[6 + model.length + data.length + 1];
		// head1:AA,0xaa
		buffer[0] = (byte) 0xaa;
		// head2:BB,0xbb
		buffer[1] = (byte)0xbb;
		// frame length
		buffer[2] = (byte)(data.length + 7);
		// command
		buffer[3] = command;
		// model
		System.arraycopy(model, 0, buffer, 4, model.length);
		// byte1
		buffer[model.length + 4] = byte1;
		// byte2
		buffer[model.length + 5] = byte2;
		// frame content
		System.arraycopy(data, 0, buffer, model.length + 6, data.length);

		// check sum
		byte checkSum = (byte) (buffer[0] + buffer[1] + buffer[2] + buffer[3]);

		// The checksum is the byte sum of everything before it, truncated to 8 bits. It covers
		// header, length, command, model, byte1, byte2 and data. With command 0x01, model and
		// extra bytes all zero and empty data: 0xAA+0xBB+7+1=365 → 365-256=109=0x6D. The length
		// byte likewise keeps only the low 8 bits of data.length+7.
		for (int i = 0; i < model.length; i++) {
			checkSum += model[i];
		}

		// byte1
		checkSum += buffer[model.length + 4];
		// byte2
		checkSum += buffer[model.length + 5];

		for (int i = 0; i < data.length; i++) {
			checkSum += data[i];
		}

		// checksum
		buffer[data.length + model.length + 6] = checkSum;
		return buffer;
	}

	/*
	 * build packet object,to control device
	 */
	public static byte[] buildPacket(byte command, int seqNumber,
									 byte[] modelBytes, byte[] frameBytes, String aesKeyStr) {
		// Produces a 7-byte header (AA, BB, command, model length, checksum, ciphertext length
		// high and low bytes), then the model bytes, then the encrypted body. Null model or frame
		// bytes count as length 0.
		int modelLen = 0;
		int frameLen = 0;
		if (modelBytes != null) {
			modelLen = modelBytes.length;
		}

		if (frameBytes != null) {
			frameLen = frameBytes.length;
		}

		// 包头
		byte[] packetExt = new byte[7];
		// header1
		packetExt[0] = (byte) 0xaa;
		// header2
		packetExt[1] = (byte) 0xbb;
		// command
		packetExt[2] = command;
		// model长度
		packetExt[3] = (byte) modelLen;
		byte[] cmdData = new byte[frameLen + 2];
		// 将序列号的两字节写入
		cmdData[0] = (byte) (seqNumber >> 8 & 0xff);
		cmdData[1] = (byte) (seqNumber & 0xff);
		if (frameBytes != null) {
			System.arraycopy(frameBytes, 0, cmdData, 2, frameLen);
		}
		byte[] encrypted = CommonUtils.encryptData(cmdData, aesKeyStr);
		// Encryption returns null when aesKeyStr is not 32 characters, and the whole packet is
		// then abandoned.
		if (encrypted == null) {
			return null;
		}
		// 加密后数据长度
		int ecLen = encrypted.length;
		packetExt[5] = (byte) (ecLen >> 8 & 0xff);
		packetExt[6] = (byte) (ecLen & 0xff);
		// check sum，按加密前的数据计算
		int checkSum = (packetExt[5] & 0xFF) + (packetExt[6] & 0xFF);
		if (modelBytes != null) {
			for (byte by : modelBytes) {
				checkSum += (by & 0xFF);
			}
		}

		for (int i = 0; i < cmdData.length; i++) {
			checkSum += (cmdData[i] & 0xFF);
		}
		packetExt[4] = (byte) (checkSum & 0xff);
		byte[] packet = new byte[7 + modelLen + encrypted.length];
		// 组织成一个整数据
		System.arraycopy(packetExt, 0, packet, 0, 7);
		if (modelBytes != null)
			System.arraycopy(modelBytes, 0, packet, 7, modelLen);
		System.arraycopy(encrypted, 0, packet, 7 + modelLen, encrypted.length);
		return packet;
	}

	/**
	 * Builds the same 7-byte header as buildPacket with a zero body length and no body.
	 */
	public static byte[] buildSimplePacket(byte command, byte[] modelBytes) {
		int modelLen = 0;
		if (modelBytes != null) {
			modelLen = modelBytes.length;
		}
		byte[] packetExt = new byte[7];
		// header1
		packetExt[0] = (byte) 0xaa;
		// header2
		packetExt[1] = (byte) 0xbb;
		// command
		packetExt[2] = command;
		// model长度
		packetExt[3] = (byte) modelLen;
		packetExt[5] = (byte) 0x00;
		packetExt[6] = (byte) 0x00;
		// check sum
		int checkSum = (packetExt[5] & 0xFF) + (packetExt[6] & 0xFF);
		if (modelBytes != null) {
			for (int i = 0; i < modelBytes.length; i++) {
				checkSum += (modelBytes[i] & 0xFF);
			}
		}

		packetExt[4] = (byte) (checkSum & 0xff);
		byte[] packet = new byte[7 + modelLen];
		// 组织成一个整数据
		System.arraycopy(packetExt, 0, packet, 0, 7);
		if (modelBytes != null)
			System.arraycopy(modelBytes, 0, packet, 7, modelLen);
		return packet;
	}
	
	/**
	 * 按大端序读取4字节整数
	 * 从bytes[ofs]到bytes[ofs+3]，依次为从高位到低位4个字节的数值。
	 * 
	 * @param bytes
	 * @param ofs
	 */
	public static int readInt(byte[] bytes, int ofs) {
		// The + on shifted values wraps like a signed int, so FF FF FF FF gives -1 and 0x80 in the
		// first byte gives a negative result. ofs+3 must be within bytes.
		int byte1 = bytes[ofs + 0] & 0xFF;
		int byte2 = bytes[ofs + 1] & 0xFF;
		int byte3 = bytes[ofs + 2] & 0xFF;
		int byte4 = bytes[ofs + 3] & 0xFF;
		return (byte1 << 24) + (byte2 << 16) + (byte3 << 8) + (byte4);
	}
	
	/**
	 * 以十六进制追加字节数组的内容，以空格分隔。
	 * 
	 * @param writeBuffer
	 * @param sb
	 */
	public static void appendHex(byte[] writeBuffer, StringBuilder sb) {
		// Writes each byte as uppercase hex followed by one space, so output has a trailing space.
		// sb must be non-null whenever writeBuffer is non-null.
		if (writeBuffer == null) {
			return;
		}
		for (int i = 0; i < writeBuffer.length; i++) {
			String hex = Integer.toHexString(writeBuffer[i] & 0xFF);
			if (hex.length() == 1) {
				hex = "" + hex;
			}
			sb.append(hex.toUpperCase() + " ");
		}
	}
	
	/**
	 * Prints bytes pos to pos+len-1 to stdout and then a newline; the range must lie within
	 * writeBuffer.
	 */
	public static void printHex(byte[] writeBuffer, int pos, int len) {
		if (writeBuffer == null) {
			return;
		}
		for (int i = pos; i < pos + len; i++) {
			String hex = Integer.toHexString(writeBuffer[i] & 0xFF);
			if (hex.length() == 1) {
				hex = "" + hex;
			}
			System.out.print(hex.toUpperCase() + " ");
		}
		System.out.println("");
	}


	/**
	 * For device id.
	 * @param context
	 * @return
	 */
	public static String getDeviceId(Context context) {
		// Returns null when the context or the telephony manager is null.
		String deviceId = null;
		// IMEI for GSM
		if (context != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
			if ( tm != null )
			deviceId = tm.getDeviceId();
		}
		return deviceId;
	}

	/**
	 * 构建帧数据
	 *
	 * @param command 命令
	 * @param byte1   附加字节
	 * @param data    命令数据
	 */
	public static byte[] buildFrame(byte command, byte byte1, byte[] data) {
		// header+dataLen+command+byte1+data+check
		byte[] buffer = new byte[5 + data.length + 1];
		// head1:AA,0xaa
		buffer[0] = (byte) 0xaa;
		// head2:BB,0xbb
		buffer[1] = (byte) 0xbb;
		// frame length:dataLen + 2bytes
		buffer[2] = (byte) (data.length + 2);
		// command
		buffer[3] = command;
		// byte1
		buffer[4] = byte1;
		// frame content
		System.arraycopy(data, 0, buffer, 5, data.length);

		// check sum
		byte checkSum = (byte) (buffer[0] + buffer[1] + buffer[2] + buffer[3] + buffer[4]);

		// Frame layout is AA, BB, a length of data.length+2 (command plus byte1), command, byte1,
		// data, then a checksum over every earlier byte kept to 8 bits. With command 0x02, byte1 0
		// and data {0x05}: 170+187+3+2+0+5=367 → 111=0x6F.
		for (int i = 0; i < data.length; i++) {
			checkSum += data[i];
		}

		buffer[5 + data.length] = checkSum;
		return buffer;
	}

	/**
	 * Each byte is written as a space followed by two uppercase hex digits: {0x0A, 0xFF} → " 0A
	 * FF", with a leading space and no trailing one. Null throws NullPointerException.
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; ++i) {
			int v = b[i] & 0xFF;
			String hexString = Integer.toHexString(v);
			if (hexString.length() == 1) {
				sb.append(" 0");
				sb.append(hexString);
			} else {
				sb.append(" ");
				sb.append(hexString);
			}
		}
		return sb.toString().toUpperCase();
	}

	// 设置dialog的高度为屏幕高度的0.6
	public static void setDialogSize(Activity activity, Dialog dialog) {
		Window dialogWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER);
		// Sets the dialog's height to 60% of the display height reported by the deprecated
		// getHeight, centres the dialog, and leaves its width unchanged.
		lp.height = (int) (activity.getWindowManager().getDefaultDisplay().getHeight() * 0.6); // 高度设置为屏幕的0.6
		dialogWindow.setAttributes(lp);
	}
	
	/**
	 * 根据分钟，获取指定的秒数
	 */
	public static long getSecondsBetween(int hourOfDay, int minuteOfHour, int alert) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
        Calendar c = Calendar.getInstance();
        // The target is today at the given hour and minute, with the current seconds kept, then
        // moved back by alert minutes. If that moment has already passed, it is pushed to the same
        // time tomorrow. At 10:00 now, a target of 9:30 with alert 0 becomes tomorrow 9:30, which
        // is 84600 seconds away.
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minuteOfHour);
        c.add(Calendar.MINUTE, -alert);
        Calendar current = Calendar.getInstance();
        if (current.getTimeInMillis() > c.getTimeInMillis()) {
            LogUtils.logError(TAG, "输入时间跨天");
            c.add(Calendar.DATE, 1);
        }
        LogUtils.logError(TAG, "输入时间与当前时间：" + df.format(c.getTime()) + "," + df.format(current.getTime()));
        // 获取差值
        long secondDiff = (c.getTimeInMillis() - current.getTimeInMillis())/1000;
        LogUtils.logError(TAG, "输入时间与当前时间差值（s）:" + secondDiff);
        return secondDiff;
    }
	
	/**
	 * 获取两位小数
	 *
	 * @param f
	 * @return
	 */
	public static String formatTwoDecimals(float f) {
		// Always prints two decimals: 3.14159f → "3.14" and 2f → "2.00". DecimalFormat uses
		// half-even rounding and the default locale's decimal separator.
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		return decimalFormat.format(f);
	}

	// 按年月比较两个日期
	public static int compareMonths(String month1, String month2) {
		DateFormat df = new SimpleDateFormat("yyyy-MM");
		try {
			Date dt1 = df.parse(month1);
			Date dt2 = df.parse(month2);
			// The ordering is the reverse of compareTo: a later first month gives -1, an earlier
			// one gives 1, and equal months give 0. A parse failure also returns 0, so it cannot
			// be told apart from equal months.
			if (dt1.getTime() > dt2.getTime()) {
				LogUtils.logError(TAG, month1 + "" + month2 + "");
				return -1;
			} else if (dt1.getTime() < dt2.getTime()) {
				LogUtils.logError(TAG, month1 + "" + month2 + "");
				return 1;
			} else {
				LogUtils.logError(TAG, month1 + "" + month2 + "");
				return 0;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return 0;
	}

	/**
	 * 签名算法
	 * @param params 请求参数集，所有参数必须已转换为字符串类型
	 * @param grantKey 签名密钥
	 * @return 签名
	 */
	public static String signParams(Map<String, String> params, String grantKey) {
		// 0.升序排序
		Set<String> set = params.keySet();
		List<String> list= new ArrayList<String>(set);
		// Keys are sorted by String natural order and joined as k=v with '&'. Then "&key=" plus
		// grantKey is appended, and the MD5 hex is upper-cased. {b:"2", a:"1"} with key K hashes
		// "a=1&b=2&key=K", and an empty map hashes "&key=K".
		Collections.sort(list);

		// 1.参数名ASCII码从小到大排序
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i) + "=" + params.get(list.get(i)));
			if (i != list.size() - 1) sb.append("&");
		}

		// 2.添加key
		sb.append("&key=" + grantKey);

		// 3.计算摘要
		String sign = hashHex(sb.toString());

		return sign.toUpperCase();
	}

	/**
	 * 高亮显示某个文字
	 * @param source_text
	 * @param target_text
	 * @param color
	 * @param textView
	 */
	public static void highlightText(String source_text, String target_text,final int color , TextView textView){
		// Only the first occurrence is coloured. If target_text is absent, index1 is -1 and
		// setSpan throws IndexOutOfBoundsException, so the target must occur in the source.
		int index1 = source_text.indexOf(target_text);
		int index2 = source_text.indexOf(target_text) + target_text.length();
		SpannableStringBuilder style = new SpannableStringBuilder(source_text);
		style.setSpan(new ForegroundColorSpan(color),index1,index2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(style);
	}

    /**
     * 获取状态栏高度
     *
     * @param activity
     * @return
     */
    public static int getStatusBarHeight(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible frame's top is 0 when the window has not been laid out yet. In that case the
        // status bar dimension id is read by reflection and converted to pixels. If that fails, a
        // warning is logged and 0 is returned.
        int statusBarHeight = frame.top;
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = Integer.parseInt(field.get(obj).toString());
                statusBarHeight = activity.getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                LogUtils.logWarn("Util", e.getMessage());
            }

        }
        return statusBarHeight;
    }

}
