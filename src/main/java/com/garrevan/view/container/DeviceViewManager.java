/*
 * Keeps a static cache of DeviceView objects keyed by device id, each holding a parsed DOM root
 * and an XmlContainer for the main layout (design.xml) and for the preview layout (config.xml).
 * The load methods parse a file only when no cached root exists, and otherwise rebuild the
 * container from the cached node. Status JSON carrying an "as" object of dvid-to-value pairs is
 * written into the matching DvidInfo entries of both containers. The clear and release methods
 * empty a DeviceView but leave its map entry. Screen width, height and status bar height are also
 * cached here, filled lazily from the Activity's display metrics.
 */
package com.garrevan.view.container;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.Constant;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.view.domain.DeviceView;
import com.garrevan.view.domain.DvidInfo;
import com.garrevan.view.helper.DeviceViewHelper;
import com.garrevan.view.helper.ViewUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DeviceViewManager {

	/**
	 * Passed as the tag to every log call in this class.
	 */
	public static final String TAG = "e";
	
	/**
	 * Fallback sizes, used when the context is not an Activity or when the display reports a width
	 * of zero.
	 */
	public static final int DEFAULT_WIDTH = 720;
	public static final int DEFAULT_HEIGHT = 1280;
	public static final int DEFAULT_STATUS_BAR_HEIGHT = 46;
	
	
	/**
	 * Zero means "not read yet"; the width and height getters use it as their trigger for lazy
	 * initialisation.
	 */
	private static int screenWidth, screenHeight, statusBarHeight;

	/**
	 * Entries are added only through putDeviceView, and no method here removes one, so the clear
	 * methods leave an empty DeviceView behind for each id.
	 */
	private static Map<String, DeviceView> deviceViews = new HashMap<String, DeviceView>();

	/**
	 * Runs only when hasSmartBar() is true. The method and the flag are looked up by reflection,
	 * so a missing member becomes an exception that is printed and swallowed rather than a crash.
	 */
	public static void hideNavigationBar(View target) {
		if (hasSmartBar()) {
			try {
				Method method = View.class.getMethod("setSystemUiVisibility",
						int.class);

				Field field = View.class
						.getField("SYSTEM_UI_FLAG_HIDE_NAVIGATION");

				Object[] args = new Object[1];
				try {
					// For a static field, Field.get ignores its argument, so the 0 passed here is
					// not used.
					args[0] = field.get(0);
				} catch (Exception e) {
					// 取值失败时仍以空参数调用
				}
				method.invoke(target, args);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 获取设备初始的主界面布局与设备参数
	 * 
	 * @param device
	 * @return
	 */
	public static DeviceView loadMainView(BaseDevice device) {
		// A null device yields null, while every other failure path below returns a DeviceView.
		if (device == null)
			return null;
		// On a cache hit with a parsed root, only a new XmlContainer is built from the cached node
		// and the file is not read again. If the root is null, for example after clearDeviceView,
		// control falls through and the file is read again.
		DeviceView deviceView = getDeviceView(device.getDeviceId());
		if (deviceView != null) {
			Node root = deviceView.getMainRoot();
			if (root != null) {
				long iTimeStart = System.currentTimeMillis();
				// The third argument is true for the main layout; loadPreviewView passes false.
				XmlContainer container = new XmlContainer(device,
						deviceView.getMainRoot(), true);
				deviceView.setMainContainer(container);
				long iTimeEnd = System.currentTimeMillis();
				long iTimeGap = iTimeEnd - iTimeStart;
				LogUtils.logError(TAG, "解析xml用时：" + iTimeGap);
				return deviceView;
			}
		} else {
			// The new DeviceView is registered before parsing, so a failed load still leaves an
			// entry, with a null main container.
			deviceView = new DeviceView();
			putDeviceView(device.getDeviceId(), deviceView);
		}

		long iTimeStart = System.currentTimeMillis();
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		InputStream is = null;
		try {
			// Virtual devices read from the app's assets under "<deviceId>/design.xml"; other
			// devices read from ImageStorageUtils by model key.
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// 读Device设计文件xml
			if (device.isVirtual()) {
				is = AppContext.context.getResources().getAssets()
						.open(device.getDeviceId() + "/design.xml");
			} else {
				is = ImageStorageUtils.openImageStream(device.getModelKey(), "design.xml");
			}
			// With no stream, the main container is set to null and the method returns early. The
			// finally block still runs, but it has nothing to close.
			if (is == null) {
				LogUtils.logWarn(TAG, "Device design xml load fail." + device);
				deviceView.setMainContainer(null);
				return deviceView;
			} else {
				// A parse failure is caught below and only printed, so the caller gets the
				// DeviceView with whatever root and container it already had.
				Document doc = dBuilder.parse(is);
				/** xml文件头标签 */
				Node root = doc.getDocumentElement();
				deviceView.setMainRoot(root);
				XmlContainer container = new XmlContainer(device,
						deviceView.getMainRoot(), true);
				deviceView.setMainContainer(container);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			// Closing the stream here covers every exit path, including the early return and the
			// catch branches.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The measured time covers opening the file, parsing it and building the container.
		long iTimeEnd = System.currentTimeMillis();
		long iTimeGap = iTimeEnd - iTimeStart;
		LogUtils.logError(TAG, "读取并解析xml文件用时：" + iTimeGap);
		return deviceView;
	}

	/**
	 * Uses the same caching scheme as loadMainView, but reads config.xml. The document element
	 * must be <config>, and its first element child named "root" becomes the preview root.
	 */
	public static DeviceView loadPreviewView(BaseDevice device) {
		if (device == null)
			return null;
		DeviceView deviceView = getDeviceView(device.getDeviceId());
		if (deviceView != null) {
			Node root = deviceView.getPreviewRoot();
			if (root != null) {
				
				XmlContainer container = new XmlContainer(device,
						deviceView.getPreviewRoot(), false);
				deviceView.setPreviewContainer(container);
				
				return deviceView;
			}
		} else {
			deviceView = new DeviceView();
			putDeviceView(device.getDeviceId(), deviceView);
		}

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		InputStream is = null;
		try {
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// 读Device预览文件xml
			if (device.isVirtual()) {
				is = AppContext.context.getResources().getAssets()
						.open(device.getDeviceId() + "/config.xml");
			} else {
				is = ImageStorageUtils.openImageStream(device.getModelKey(), "config.xml");
			}
			if (is == null)
			{
				LogUtils.logWarn(TAG, "Device config xml load fail." + device);
				deviceView.setPreviewContainer(null);
			} else {
				// The HTML5 flag is set before parsing, so it keeps its value even if parsing
				// fails. For a real device it is true when no design.xml is cached for the model.
				if (device.isVirtual()) {
					deviceView.setIsHTML5(device.isIgnored());
				} else {
					deviceView.setIsHTML5(!ImageStorageUtils.isCachedFileExists(device.getModelKey(), "design.xml"));
				}

				Document doc = dBuilder.parse(is);
				Node root = doc.getDocumentElement();
				// Any other document element is skipped without a warning, and the preview
				// container is left as it was.
				if (root.getNodeName().equals("config")) {
					NodeList nodeList = root.getChildNodes();
					// Non-element children such as text and comments are skipped. For
					// <config><!--c--><root/></config>, the comment is passed over and <root> is
					// taken; any later <root> elements are ignored.
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node childNode = nodeList.item(i);
						if (childNode.getNodeType() != Node.ELEMENT_NODE)
							continue;
						if (childNode.getNodeName().equals("root")) {
							deviceView.setPreviewRoot(childNode);
							// 初始化XmlContainer
							XmlContainer container = new XmlContainer(device,
									childNode, false);
							deviceView.setPreviewContainer(container);
							return deviceView;
						}
					}
					// Reached when <config> has no <root> child. The DeviceView is returned
					// without a preview container being set.
					LogUtils.logWarn(TAG, "config 没有找到视图根标签");
				}
			}
		} catch (Exception ex) {
			// Every exception type is caught here, whereas loadMainView catches only the three
			// parse and IO exceptions.
			ex.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return deviceView;
	}

	/**
	 * When a static Build.hasSmartBar() exists, its result decides. If that lookup or call fails,
	 * the answer falls back to Build.DEVICE, and only "mx2" gives true.
	 */
	public static boolean hasSmartBar() {
		try {
			// 新型号可用反射调用Build.hasSmartBar()
			Method method = Class.forName("android.os.Build").getMethod(
					"hasSmartBar");
			LogUtils.logError(TAG, "Build.hasSmartBar() 反射成功");
			return ((Boolean) method.invoke(null)).booleanValue();
		} catch (Exception e) {
			LogUtils.logWarn(TAG, e.getMessage());
		}

		if (Build.DEVICE.equals("mx2"))
			return true;

		if (Build.DEVICE.equals("mx"))
			return false;

		if (Build.DEVICE.equals("m9"))
			return false;

		return false;
	}

	/**
	 * Reads the internal dimension id "status_bar_height" by reflection and converts it to pixels
	 * through the app's resources. Any failure yields 0.
	 */
	private static int readStatusBarHeight(){
		Class< ?> c=null;
        Object obj=null;
        Field field = null;
        int x=0, sbar = 0;
        try {
                c = Class.forName("com.android.internal.R$dimen");
                obj = c.newInstance();
                field = c.getField("status_bar_height");
                x = Integer.parseInt(field.get(obj).toString());
                sbar = AppContext.context.getResources().getDimensionPixelSize(x);
        }catch(Exception ex){
                ex.printStackTrace();
        }
        return sbar;
	}
	
	/**
	 * 获取设备对象 - 视图容器
	 * 
	 * @param deviceId
	 * @return
	 */
	public static DeviceView getDeviceView(String deviceId) {
		// Returns null for an id that was never registered.
		if (!deviceViews.containsKey(deviceId))
			return null;
		else
			return deviceViews.get(deviceId);
	}

	/**
	 * 获取容器
	 * 
	 * @param deviceId
	 *            设备ID
	 * @param isMain
	 *            主界面/预览界面
	 * @return XmlContainer
	 */
	public static XmlContainer getContainer(String deviceId, boolean isMain) {
		// Returns null when the device is unknown or when the requested container was never built
		// or has been cleared.
		XmlContainer container = null;
		DeviceView deviceView = getDeviceView(deviceId);
		if (deviceView != null) {
			container = isMain ? deviceView.getMainContainer() : deviceView
					.getPreviewContainer();
		}
		return container;
	}

	/**
	 * The first registration wins, and later calls for the same id are ignored, so the loaders
	 * always reuse the existing object.
	 */
	public static void putDeviceView(String deviceId, DeviceView deviceView) {
		if (!deviceViews.containsKey(deviceId)) {
			deviceViews.put(deviceId, deviceView);
		}
	}

	/**
	 * 局部更新状态值
	 * @param container
	 * @param dvid
	 * @param value
	 * @throws JSONException
	 */
	private static void updateDvidValue(XmlContainer container, String dvid,
			String value, boolean isCommand) throws JSONException {
		// Missing input, or a dvid that is not in the container, is ignored silently. Each matched
		// dvid gets its level reset to "0", its value pushed with updateValue, and its own UI
		// notification.
		if (container == null || dvid == null || value == null)
			return;
		DvidInfo info = ViewUtils.findDvidInfo(container, dvid);
		if (info == null)
			return;
		
		info.setLevel("0");
		info.updateValue(value);
		DeviceViewHelper.notifyUiUpdate();
	}

	/**
	 * 认为是打包更新。
	 * 
	 * @param device
	 * @param status
	 * @throws JSONException
	 */
	public static boolean updateDeviceValues(BaseDevice device,
			JSONObject status) throws JSONException {
		if (device == null)
			return false;
		// Parsing the status again from its string form gives a separate object to read "as" from.
		// getJSONObject throws JSONException to the caller when "as" is absent.
		JSONObject fullStatus = new JSONObject(status.toString());
		JSONObject as = fullStatus.getJSONObject("as");
		// Aid messages go out before the DeviceView lookup, so they are sent even when no view has
		// been loaded for the device.
		sendAidMessages(device, as);
		DeviceView deviceView = getDeviceView(device.getDeviceId());
		if (deviceView == null)
			return false;
		// First every value is stored with setValue in both containers, and only then does the
		// loop below call updateValue per dvid.
		setDvidValues(deviceView, as);
		// isCommand is false for the first key only; for keys a, b, c it goes false, true, true.
		int i = 0;
		boolean isCommand = false;
		for (Iterator<?> key = as.keys(); key.hasNext(); i++) {
			if (i > 0)
				isCommand = true;
			String dvid = (String) key.next();
			String value = as.getString(dvid);
			updateDvidValue(deviceView.getMainContainer(), dvid, value, isCommand);
			updateDvidValue(deviceView.getPreviewContainer(), dvid, value, isCommand);
		}
		return true;
	}
	/**
	 * 获得屏幕尺寸
	 * @return
	 */
	public static int getScreenWidth() {
		// Without an Activity, only the width is defaulted here, and the height stays 0 until
		// getScreenHeight runs.
		if (screenWidth == 0) {
			if (AppContext.context instanceof Activity) {
				initScreenParams((Activity) AppContext.context);
			} else {
				screenWidth = DEFAULT_WIDTH;
			}
		}
		return screenWidth;
	}

	public static int getScreenHeight() {
		if (screenHeight == 0) {
			if (AppContext.context instanceof Activity) {
				initScreenParams((Activity) AppContext.context);
			} else {
				screenHeight = DEFAULT_HEIGHT;
			}
		}
		return screenHeight;
	}

	/**
	 * No lazy path exists for this value, so it stays 0 until initScreenParams has run.
	 */
	public static int getStatusBarHeight() {
		return statusBarHeight;
	}

	/**
	 * Fills all three cached sizes from the default display. If the reported width is 0, all three
	 * are replaced by defaults (720, 1280, 46); a zero height with a nonzero width is kept.
	 */
	public static void initScreenParams(Activity activity) {
		WindowManager wm = activity.getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// A failed read leaves the status bar height at 0 unless the width check below replaces
		// it.
		statusBarHeight = readStatusBarHeight();
		LogUtils.logError(TAG, "init screen params");
		if(screenWidth==0){
			screenWidth = DEFAULT_WIDTH;
			screenHeight = DEFAULT_HEIGHT;
			statusBarHeight = DEFAULT_STATUS_BAR_HEIGHT;
		}
	}

	/**
	 * 将匹配 IR_KTB aid 的状态值通过消息转发
	 * 
	 * @param device
	 * @param status
	 * @throws JSONException
	 */
	private static void sendAidMessages(BaseDevice device, JSONObject status)
			throws JSONException {
		// Applies only to devices that ViewUtils.isSpecialDevice accepts. Each key equal to one of
		// the five listed IR_KTB aids is broadcast as {"aid": key, "value": value} with message
		// code 2063.
		if (device == null || status == null) return;
		if (!ViewUtils.isSpecialDevice(device)) return;
		
		for (Iterator<?> keys = status.keys(); keys.hasNext();) {
			String aid = (String) keys.next();
			String value = status.optString(aid);
			if(aid == null || value == null) continue;
			if(Constant.IR_KTB_AID.MATCH_STATUS.getAid().equals(aid)
					|| Constant.IR_KTB_AID.CODE_LIST.getAid().equals(aid)
					|| Constant.IR_KTB_AID.CODEID_REPORT.getAid().equals(aid)
					|| Constant.IR_KTB_AID.SEND_THIRD_MATCH_CODE.getAid().equals(aid)  
					|| Constant.IR_KTB_AID.CURRENT_THIRD_ID.getAid().equals(aid)){
				JSONObject j = new JSONObject();
				j.put("aid", aid);
				j.put("value", value);
				BroadcastHandler.sendMsg(2063, j);
			}
		}
	}

	/**
	 * 释放设备视图对象（包括容器）
	 * 
	 * @param device
	 */
	public static void clearDeviceView(BaseDevice device) {
		// Nulling both roots as well as both containers makes the next load read the XML file
		// again.
		if (device == null)
			return;
		DeviceView deviceView = getDeviceView(device.getDeviceId());
		if (deviceView == null)
			return;
		deviceView.setPreviewContainer(null);
		deviceView.setMainContainer(null);
		deviceView.setPreviewRoot(null);
		deviceView.setMainRoot(null);
	}

	/**
	 * 清空所有视图容器
	 */
	public static void clearAllViews() {
		// Applies the same reset as clearDeviceView to every cached entry.
		Set<String> keySet = deviceViews.keySet();
		for (String key : keySet) {
			DeviceView deviceView = deviceViews.get(key);
			if (deviceView == null)
				continue;
			deviceView.setMainContainer(null);
			deviceView.setPreviewContainer(null);
			deviceView.setMainRoot(null);
			deviceView.setPreviewRoot(null);
		}
	}

	/**
	 * 更新容器中的设备对象
	 * 
	 * @param device
	 */
	public static void updateContainerDeviceStatus(BaseDevice device,
			JSONObject paramObj) {
		// Passes paramObj to applyPostCommand on the page device of each container. A
		// JSONException from the main container is logged and does not stop the preview update.
		if (device == null)
			return;
		DeviceView deviceView = getDeviceView(device.getDeviceId());
		if (deviceView == null)
			return;
		XmlContainer mainContainer = deviceView.getMainContainer();
		XmlContainer previewConatiner = deviceView.getPreviewContainer();
		if (mainContainer != null) {
			BaseDevice pageDevice = mainContainer.getPageInfo();
			if (pageDevice != null) {
				try {
					pageDevice.applyPostCommand(paramObj);
				} catch (JSONException e) {
					LogUtils.logWarn(TAG, "updateContainerDeviceStatus main error:"+e.getMessage());
				}
			}
		}
		if (previewConatiner != null) {
			BaseDevice pageDevice = previewConatiner.getPageInfo();
			if (pageDevice != null) {
				try {
					pageDevice.applyPostCommand(paramObj);
				} catch (JSONException e) {
					LogUtils.logWarn(TAG, "updateContainerDeviceStatus preview error:"+e.getMessage());
				}
			}
		}
	}

	/**
	 * 设置容器中的设备对象状态
	 * 
	 * @param device
	 */
	public static void setContainerDeviceStatus(BaseDevice device,
			JSONObject params) {
		// Works like updateContainerDeviceStatus, but calls setStatus instead of applyPostCommand.
		if (device == null)
			return;
		DeviceView deviceView = getDeviceView(device.getDeviceId());
		if (deviceView == null)
			return;
		XmlContainer mainContainer = deviceView.getMainContainer();
		XmlContainer previewConatiner = deviceView.getPreviewContainer();
		if (mainContainer != null) {
			BaseDevice pageDevice = mainContainer.getPageInfo();
			if (pageDevice != null) {
				try {
					pageDevice.setStatus(params);
				} catch (JSONException e) {
					LogUtils.logWarn(TAG, "setContainerDeviceStatus main error:"+e.getMessage());
				}
			}
		}
		if (previewConatiner != null) {
			BaseDevice pageDevice = previewConatiner.getPageInfo();
			if (pageDevice != null) {
				try {
					pageDevice.setStatus(params);
				} catch (JSONException e) {
					LogUtils.logWarn(TAG, "setContainerDeviceStatus preview error:"+e.getMessage());
				}
			}
		}

	}

	/**
	 * For each dvid, the preview container is written first and then the main container. Only
	 * setValue is used, so no UI notification is sent from here.
	 */
	private static void setDvidValues(DeviceView view, JSONObject status)
			throws JSONException {
		for (Iterator<?> key = status.keys(); key.hasNext();) {
			String dvid = (String) key.next();
			String value = status.getString(dvid);
			DvidInfo info = ViewUtils.findDvidInfo(view.getPreviewContainer(),
					dvid);
			if (info != null) {
				info.setValue(value);
			}
			info = ViewUtils
					.findDvidInfo(view.getMainContainer(), dvid);
			if (info != null) {
				info.setValue(value);
			}
		}
	}

	/**
	 * 更新状态值
	 * @param container
	 * @param dvid
	 * @param value
	 * @throws JSONException
	 */
	private static void applyDvidValue(XmlContainer container, String dvid, String value, boolean isUpdate) throws JSONException{
		// isUpdate chooses updateValue over setValue; the level is reset to "0" in both cases.
		if (container == null || dvid == null || value == null) return;
		DvidInfo info = ViewUtils.findDvidInfo(container, dvid);
		if(info == null) return;

		info.setLevel("0");
		if(isUpdate){
			info.updateValue(value);
		}else{
			info.setValue(value);
		}
	}
	
	/**
	 * 刷新对应dvid状态
	 * @param device
	 * @param status
	 *  @return 是否刷新成功
	 */
	public static boolean applyDeviceStatus(BaseDevice device, JSONObject status)
			throws JSONException {
		// device.setStatus runs first, and the values applied are then read back from
		// getStatusJson. The containers therefore get what the device reports, not the raw
		// argument.
		if (device == null) return false;
		DeviceView deviceView = getDeviceView(device.getDeviceId());
		if (deviceView == null) return false;
		//更新设备状态
		device.setStatus(status);

		try{
			JSONObject state = device.getStatusJson();
			JSONObject as = state.getJSONObject("as");
			// The first pass stores every value with setValue, so every dvid holds its new value
			// before the second pass calls updateValue.
			Iterator<?> it = as.keys();
			while(it.hasNext()){
				String dvid = (String) it.next();
				String value = as.getString(dvid);
				applyDvidValue(deviceView.getMainContainer(),
						dvid, value, false);
				applyDvidValue(deviceView.getPreviewContainer(),
						dvid, value, false);
			}
			it = as.keys();
			while(it.hasNext()){
				String dvid = (String) it.next();
				String value = as.getString(dvid);
				applyDvidValue(deviceView.getMainContainer(),
						dvid, value, true);
				applyDvidValue(deviceView.getPreviewContainer(),
						dvid, value, true);
			}
		}catch(ConcurrentModificationException e){
			LogUtils.logWarn(TAG, e.getMessage());
		}

		return true;
	}

	/**
	 * 清空容器
	 * @param device
	 */
	public static void clearContainers(BaseDevice device) {
		// Only the containers are dropped and the roots are kept, so the next load rebuilds from
		// the cached DOM without reading the file.
		if(device==null)return;
		DeviceView deviceView = getDeviceView(device.getDeviceId());
		if(deviceView==null)return;
		deviceView.setPreviewContainer(null);
		deviceView.setMainContainer(null);
	}
	
	/**
	 * 释放容器
	 * @param device
	 */
	public static void releaseContainers(BaseDevice device) {
		// Containers stay in place; only their actions are cleared.
		if(device==null)return;
		DeviceView deviceView = getDeviceView(device.getDeviceId());
		if(deviceView==null)return;
		if(deviceView.getPreviewContainer()!=null)
			deviceView.getPreviewContainer().clearActions();
		if(deviceView.getMainContainer()!=null)
			deviceView.getMainContainer().clearActions();
	}

	/**
	 * 设备推送的状态写入容器中的设备对象
	 */
	public static void applyStatus(BaseDevice device, JSONObject status) {
		// Pushed status is forwarded to the page devices' applyPostCommand.
		updateContainerDeviceStatus(device, status);
	}

	/**
	 * 查询到的完整状态刷新界面
	 */
	public static boolean applyFullStatus(BaseDevice device, JSONObject status) throws JSONException {
		// Full status goes through applyDeviceStatus, with its setValue pass followed by its
		// updateValue pass.
		return applyDeviceStatus(device, status);
	}

	/**
	 * 状态变化刷新界面
	 */
	public static boolean applyStatusChange(BaseDevice device, JSONObject status) throws JSONException {
		// Partial changes go through updateDeviceValues, which also sends the aid broadcasts.
		return updateDeviceValues(device, status);
	}

	/**
	 * 设备离线：停止界面的定时动作，刷新电源状态dvid
	 */
	public static void handleDeviceOffline(BaseDevice device) {
		// Container actions are cleared first, and then DeviceViewHelper refreshes the power
		// state.
		releaseContainers(device);
		DeviceViewHelper.updatePowerState(device);
	}

	/**
	 * 刷新指定的dvid
	 * @param deviceId
	 * @param dvids
	 */
	public static void refreshDvids(String deviceId, String[] dvids){
		// Each listed dvid found in the main container, and then in the preview container, gets
		// refresh() and one warning log. A null array does nothing.
		DeviceView deviceView = getDeviceView(deviceId);
		if(deviceView==null)return;
		XmlContainer mainContainer = deviceView.getMainContainer();
		if(mainContainer!=null && dvids!=null){
			for(String dvid : dvids){
				DvidInfo dvidInfo = ViewUtils.findDvidInfo(mainContainer, dvid);
				if(dvidInfo!=null){
					LogUtils.logWarn(TAG, "由于操作失败，设备的状态值还原.");
					dvidInfo.refresh();
				}
			}
		}
		XmlContainer previewContainer = deviceView.getPreviewContainer();
		if(previewContainer!=null && dvids!=null){
			for(String dvid : dvids){
				DvidInfo dvidInfo = ViewUtils.findDvidInfo(previewContainer, dvid);
				if(dvidInfo!=null){
					LogUtils.logWarn(TAG, "由于操作失败，设备的状态值还原.");
					dvidInfo.refresh();
				}
			}
		}
	}
}
