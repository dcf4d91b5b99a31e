/*
 * Keeps each device model's resource zip in the cache directory Constant.cloudBaseDirAlt and its
 * unpacked folder up to date, then registers the model's locale and loads its config. getDeviceZip
 * requests the zip through HttpProxy, saveDownload streams it to disk, and unzipConfig extracts it
 * before finishUnzip records the outcome. The fetchAllDeviceMd5s and checkDeviceMd5 paths hash
 * local zips against server values and queue a fresh download for any that differ. DeviceType
 * status is the shared state: Loading while a fetch runs, Normal after a good unzip, None after a
 * failure, and MD5 checks skip types already Loading. Readiness checks compare the zip's entry
 * count with the number of extracted files instead of reading contents.
 */
package com.garrevan.view.helper;

import com.garrevan.base.cache.ThreadPool;
import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.domain.BaseDevice;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.ZipUtil;
import com.garrevan.view.container.ConfigManager;
import com.garrevan.view.container.DeviceTypeManager;
import com.garrevan.view.container.I18nResources;
import com.garrevan.view.domain.DeviceType;
import com.garrevan.view.domain.DeviceType.Status;
import com.ixritec.ralvitra.bean.export.Custom;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.FileDownload;
import com.ixritec.ralvitra.http.core.HttpProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage all resource file of device, download and release them.
 */
public class DeviceResourceLoader {

	private static final String tag = "b";

	/**
	 * Deletes every plain file in the cache root whose name starts with folder, except newZip
	 * itself; directories are left alone. For example, with folder "abc" and newZip "abc_3.zip", a
	 * cached "abc_2.zip" is removed.
	 */
	private static void deleteOldZips(final String folder, final String newZip){
		File folderFile = new File(Constant.cloudBaseDirAlt);
		// listFiles returns null when the path is not a readable directory, so the null check
		// keeps a missing cache root from throwing.
		File[] files = folderFile.listFiles();
		if(files != null && files.length > 0){
			for(File file : files){
				if(file.isFile() && file.getName().startsWith(folder)){
					if(!file.getName().equals(newZip)){
						LogUtils.logError(tag, "delete old version zip:"+file.getName());
						file.delete();
					}
				}
			}
		}
	}

	/** 
	* Unzip the design folder after download file.
	* @param deviceType
	* @param zipName
	*/
	public static void unzipConfig(DeviceType deviceType, String zipName) {
		LogUtils.logInfo(tag, "unZipConfig : " + Thread.currentThread().getName());
		// A missing zip ends in finishUnzip(false), which sets the status to None so a later MD5
		// check or reload can fetch it again.
		if(!ImageStorageUtils.isCachedFileExists("", zipName)){
			LogUtils.logWarn(tag, zipName + "不存在！");
			finishUnzip(deviceType, false);
			return;
		}
		LogUtils.logWarn(tag, "zipName:" + zipName);
		if(!zipName.contains("_")){//file name error
			finishUnzip(deviceType, false);
			return;
		}
		// The model id is the zip name up to its last underscore, so "abc_def_12.zip" gives
		// "abc_def"; the check above guarantees lastIndexOf finds one.
		String modelId = zipName.substring(0, zipName.lastIndexOf("_"));
		try {
			// When a folder already exists, the new content is extracted beside it as
			// "<modelId>_bak" and only then swapped in, so a failed extraction throws before the
			// old folder is removed.
			if (ImageStorageUtils.isCachedFileExists("", deviceType.getFolder())) {
				ZipUtil.unzipDeviceResource(Constant.cloudBaseDirAlt + File.separator + zipName, Constant.cloudBaseDirAlt + File.separator + modelId + "_bak");
				LogUtils.logError(tag, "解压完成。" + zipName);
				ImageStorageUtils.removeCachedFile("", modelId);
				LogUtils.logError(tag, "删除原文件。");
				ImageStorageUtils.renameCachedFile("", modelId + "_bak", modelId);
				LogUtils.logError(tag, "移动文件。");
				// After the swap, the absolute script path in index.html is rewritten to a
				// relative one so the page loads the SDK from inside its own folder.
				String indexHtml = ImageStorageUtils.readCachedText(deviceType.getFolder(), "index.html");
				if (indexHtml != null) {
					String repStr = indexHtml.replace("/js/ralvitra_ws_sdk.js", "js/ralvitra_ws_sdk.js");
					ImageStorageUtils.writeTextFile(deviceType.getFolder(), "index.html", repStr);
				}
			} else {
				long start = System.currentTimeMillis();
				// A first install has nothing to preserve, so it extracts straight into the model
				// folder.
				ZipUtil.unzipDeviceResource(Constant.cloudBaseDirAlt + File.separator + zipName, Constant.cloudBaseDirAlt + File.separator + modelId);
				LogUtils.logError(tag, "设备[" + deviceType.getFolder() + "]配置压缩包解压完成！用时：" + (System.currentTimeMillis() - start) + "ms");
	    	}
			finishUnzip(deviceType, true);
		
		} catch (Exception e) {
			// Any failure, including one partway through the swap, is reported as an unsuccessful
			// unzip so the status becomes None.
			e.printStackTrace();
			LogUtils.logWarn(tag, "设备[" + deviceType.getFolder() + "]的配置压缩包解压失败！");
			finishUnzip(deviceType, false);
		}
	}

	/**
	* 采用比较zip压缩包和解压缩后的文件个数方式，减少读取文件的操作 
	* @param modelKey
	* @param zipName
	* @return true - the unzipped folder holds at least as many files as the zip
	 */
	public static boolean checkZipIntegrity(String modelKey, String zipName){
		// Returns false without touching anything when the zip is not cached; callers such as
		// prepareDeviceRes treat that as not ready.
		File zipFile = new File(Constant.cloudBaseDirAlt + File.separator + zipName);
		if (!zipFile.exists()) {
			return false;
		}
		
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			// ZipFile.size counts every entry, directory entries included, so the comparison below
			// is only a heuristic for completeness.
			long count = zip.size();
			long fileCount = ImageStorageUtils.countFilesInDirectory(new File(Constant.cloudBaseDirAlt + File.separator + modelKey), false);
			LogUtils.logError(tag, "checkFile zipFileCount=" + count + " fileCount=" + fileCount);
			// For example, a zip of 40 entries passes against a folder with 40 or 42 files and
			// fails against one with 38.
			if (count <= fileCount) {//compare files's number logically
				return true;
			}
		} catch (ZipException e) {
			// An unreadable zip is deleted here, so the next isZipDownloaded call sees no file and
			// starts a fresh download.
			LogUtils.logWarn(tag, "zip文件已损坏，或不是zip文件:" + zipName);
			zipFile.delete();
		} catch (IOException e) {
			LogUtils.logWarn(tag, "读取zip文件出错:" + zipName);
			zipFile.delete();
		} finally {
			// Closing in finally releases the file handle on every path, including the ones that
			// just deleted the zip.
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached both when the folder has fewer files than the zip has entries and after either
		// exception.
		LogUtils.logWarn(tag, "文件夹中的文件个数与压缩包中的文件数不同，需要重新解压");
		return false;
	}

	/**
	 * Repeats the extract-swap-rewrite sequence of unzipConfig on a new thread, keyed by folder
	 * instead of a parsed model id, then registers the locale, loads the config and broadcasts
	 * 2098 with the model id. On IOException it only logs: no DeviceType status changes and no
	 * broadcast is sent.
	 */
	private static void unzipInBackground(final String zipName, final String folder, final String modelId){
		new Thread("UnzipThread") {
			public void run() {
				try {
					ZipUtil.unzipDeviceResource(Constant.cloudBaseDirAlt + File.separator + zipName, Constant.cloudBaseDirAlt + File.separator + folder + "_bak");
					LogUtils.logError(tag, "解压完成。");
					ImageStorageUtils.removeCachedFile("", folder);
					LogUtils.logError(tag, "删除原文件。");
					ImageStorageUtils.renameCachedFile("", folder + "_bak", folder);
					LogUtils.logError(tag, "移动文件。");
					String indexHtml = ImageStorageUtils.readCachedText(folder, "index.html");
					if (indexHtml != null) {
						String repStr = indexHtml.replace("/js/ralvitra_ws_sdk.js", "js/ralvitra_ws_sdk.js");
						ImageStorageUtils.writeTextFile(folder, "index.html", repStr);
					}
					I18nResources.registerLocale(modelId, folder);
					ConfigManager.loadConfig(modelId, folder);
					LogUtils.logError(tag, "设备配置压缩包解压完成！");
					BroadcastHandler.sendMsg(2098, modelId);
				} catch (IOException e) {
					LogUtils.logWarn(tag, e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Reload the resources of a device type, from the cached zip if present, else from the server.
	 *
	 * @param deviceType
	 * @param fileName
	 */
	public static void reloadDeviceRes(final DeviceType deviceType, final String fileName){
		// Returns at once; the check for a cached zip and the download or unzip run on a pool
		// thread.
		LogUtils.logInfo(tag, "reloadDeviceRes deviceType");
		if(deviceType == null){
			LogUtils.logWarn(tag, "reloadDeviceRes deviceType null");
			return;
		}
		ThreadPool.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				LogUtils.logInfo(tag, "reloadDeviceRes start : " + Thread.currentThread().getId());
				if(!ImageStorageUtils.isCachedFileExists("", fileName)){
					getDeviceZip(deviceType);
				}else{
					unzipConfig(deviceType, fileName);
				}
			}
		});
	}
	
	/**
	* @return true if the resources are ready or being unzipped in background
	 */
	public static boolean prepareDeviceRes(String zipName, String folder, String modelId){
		// Older versions of this folder's zip are pruned first, so at most the current zipName
		// remains for the folder prefix.
		deleteOldZips(folder, zipName);
		File zipFile = new File(Constant.cloudBaseDirAlt + File.separator + zipName);
		if(!zipFile.exists()){
			return false;
		}

		// A passing integrity check loads resources synchronously on the caller's thread without
		// extracting again.
		if(checkZipIntegrity(folder, zipName)){//main thread, need quickest way
			I18nResources.registerLocale(modelId, folder);
			ConfigManager.loadConfig(modelId, folder);
			return true;
		}else{
			// An incomplete folder is re-extracted in the background and true is returned before
			// that finishes; completion is signalled only by the 2098 broadcast.
			if (ImageStorageUtils.isCachedFileExists("", zipName)) {
				unzipInBackground(zipName, folder, modelId);
				return true;
			}
		}
		return false;
	}
	
	/** The package of the model's type (its folder and version), whichever of their names the caller hands in. */
	public static boolean checkLocalResource(String name, String folder, String modelId) {
		// Only modelId is read; the zip name and folder come from the registered DeviceType, and
		// an unknown model returns false without starting a download.
		DeviceType type = DeviceTypeManager.getInstance().getDeviceType(modelId);
		return type != null && prepareDeviceRes(type.getZipFileName(), type.getFolder(), modelId);
	}

	/** Whether the type's package (its folder and version) is downloaded, whichever of its names the caller hands in. */
	public static boolean isResourceReady(String name, DeviceType deviceType) {
		// Only the DeviceType is used, and it must be non-null; the call may start a download as a
		// side effect.
		return isZipDownloaded(deviceType.getZipFileName(), deviceType);
	}

	/**
	 * downloadDeviceZip and downloadResource both delegate to getDeviceZip, and
	 * reloadDeviceResource delegates to reloadDeviceRes.
	 */
	public static void downloadDeviceZip(DeviceType deviceType) {
		getDeviceZip(deviceType);
	}

	public static void downloadResource(DeviceType deviceType) {
		getDeviceZip(deviceType);
	}

	public static void reloadDeviceResource(DeviceType deviceType, String fileName) {
		reloadDeviceRes(deviceType, fileName);
	}

	/** 
	* Check whether the zip exist in cached folder, and if not, then startup the get device zip process
	* @param zipName
	* @param deviceType
	* @return boolean 
	*/
	public static boolean isZipDownloaded(String zipName, DeviceType deviceType){
		// The result reflects existence at call time only, not integrity; when absent,
		// getDeviceZip is started and false is returned.
		File zipFile = new File(Constant.cloudBaseDirAlt + File.separator + zipName);
		boolean exist = zipFile.exists();
		
		if(!exist){
			getDeviceZip(deviceType);
		}
		
		return exist;
	}

	public static void fetchAllDeviceMd5s(final ArrayList<DeviceType> deviceTypes){
		// The empty check also protects deleteCharAt below, which would fail on an empty builder.
		if(deviceTypes == null || deviceTypes.size() == 0)
			return;
		
		final HttpCallback<Custom> getAllMd5Callback = new HttpCallback<Custom>() {
			
			@Override
			public void onSuccess(Custom custom) {
				try {
					JSONObject jsonObject = new JSONObject(custom.getContent());
					if(jsonObject == null || !jsonObject.has("models")){
						LogUtils.logWarn(tag, "请求多个设备MD5值返回结果异常.");
						return;
					}
					
					JSONArray deviceMd5s = jsonObject.getJSONArray("models");
					if(deviceMd5s == null || deviceMd5s.length() <=0){
						LogUtils.logWarn(tag, "请求多个设备MD5值返回结果异常.");
						return;
					}
					// Server hashes are matched to device types by position, so a count mismatch
					// drops the whole batch instead of risking pairing a hash with the wrong
					// model.
					if(deviceMd5s.length() != deviceTypes.size()){
						LogUtils.logWarn(tag, "查询所有设备MD5请求与返回结果的MD5个数不同");
						return;
					}
					// The comparison and any downloads continue on a pool thread via
					// checkDeviceMd5List, not inside the HTTP callback.
					checkDeviceMd5List(deviceTypes, deviceMd5s);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
			}

			@Override
			public void onFailed(String message) {
				LogUtils.logWarn(tag, "请求所有设备Md5失败 - " + message);
			}

		};
		String reqUrl = ServerConfig.appUrl + "/config/md5/" + AppConfig.appCodeName;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("need_login", AppContext.getNeedLogin().toString());

		
		StringBuilder modelsBuilder = new StringBuilder();
		for(DeviceType deviceType : deviceTypes){
			modelsBuilder.append(deviceType.getModelId());
			modelsBuilder.append(",");
		}
		// Drops the trailing comma, so ids "A" and "B" become "A,B," and then "A,B".
		modelsBuilder.deleteCharAt(modelsBuilder.length() - 1);
		params.put("models", modelsBuilder.toString());
		params.put("appId", AppConfig.appCodeName);
		//执行请求
		HttpProxy.instance().post(reqUrl, params, getAllMd5Callback);
	}

	/** 
	* Process device resource after unzip
	* @param deviceType
	* @param result
	*/
	public static void finishUnzip(DeviceType deviceType, boolean result){
		// Called by unzipConfig on every outcome and by getDeviceZip when a download or save
		// fails; it is the point where the status leaves Loading.
		if(result){
			I18nResources.registerLocale(deviceType.getModelId(), deviceType.getFolder());
			ConfigManager.loadConfig(deviceType.getModelId(), deviceType.getFolder());
			deviceType.setStatus(DeviceType.Status.Normal);
		}else{
			deviceType.setCheckDetail(false);
			deviceType.setStatus(DeviceType.Status.None);
		}
	}
	
	/** 
	* Check md5info of zip file
	* @param deviceType
	* @param serverMd5
	*/
	public static void checkDeviceMd5(DeviceType deviceType, String serverMd5){
		// A null hash, such as for a zip that could not be read, counts as a change and triggers a
		// download.
		String localMd5 = CommonUtils.fileMd5(new File(Constant.cloudBaseDirAlt + File.separator + deviceType.getZipFileName()));
		if(localMd5 == null || !localMd5.equals(serverMd5)){//md5不同则表示文件有变动需重新下载
			LogUtils.logWarn(tag, "设备[" + deviceType.getFolder() + "]的配置信息有有变动，需要重新下载！"+localMd5+"   "+serverMd5);
			//do nothing when the zip file is downloading
			if(deviceType.getStatus() != Status.Loading){
				deviceType.setStatus(Status.Loading);
				getDeviceZip(deviceType);
			}else{
				LogUtils.logInfo(tag, "资源正在下载返回：" + deviceType.getFolder());
			}
		}
	}

	/**
	 * 比对多个设备的MD5值，有变动的设备批量重新下载
	 *
	 * @param deviceTypes 设备列表
	 * @param deviceMd5s 多个设备的MD5值
	 */
	public static void checkDeviceMd5List(final List<DeviceType> deviceTypes, final JSONArray deviceMd5s) {
		ThreadPool.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The length check is repeated because this method is public and the list may not
				// come from fetchAllDeviceMd5s.
				if (deviceTypes == null || deviceMd5s == null || deviceTypes.size() != deviceMd5s.length()) {
					return;
				}

				List<DeviceType> needDownloads = new ArrayList<DeviceType>();

				for (int i = 0; i < deviceTypes.size(); i++) {

					DeviceType deviceType = deviceTypes.get(i);
					// Entry i of the server array is taken as the hash for deviceTypes.get(i),
					// relying on the server keeping request order.
					String serverMd5 = deviceMd5s.optString(i);

					String localMd5 = CommonUtils.fileMd5(new File(Constant.cloudBaseDirAlt + File.separator + deviceType.getZipFileName()));
					//md5不同则表示文件有变动需重新下载
					if (localMd5 == null || !localMd5.equals(serverMd5)) {
						LogUtils.logWarn(tag, "设备[" + deviceType.getFolder() + "]的配置信息有有变动，需要重新下载！" + localMd5 + ", "+serverMd5);
						//do nothing when the zip file is downloading
						if (deviceType.getStatus() != Status.Loading) {
							// Marking Loading while collecting the list means a concurrent check
							// will skip these types before their downloads start.
							deviceType.setStatus(Status.Loading);
							needDownloads.add(deviceType);
						} else {
							LogUtils.logInfo(tag, "资源正在下载返回：" + deviceType.getFolder());
						}
					}
				}
				if (!needDownloads.isEmpty()) {
					downloadDevicesZip(needDownloads);
				}

			}
		});

	}

	/**
	 * download the resource file of device from server
	 * 
	 * @param deviceType
	 */
	public static void getDeviceZip(DeviceType deviceType) {
		LogUtils.logInfo(tag, "getDeviceZip in: " + Thread.currentThread().getId());

		// A null type is a no-op; otherwise the status is forced to Loading even if it already
		// was.
		if (deviceType == null) {
			return;
		}
		deviceType.setStatus(Status.Loading);// mark resource as loading
		// notify that loading of this model has begun
		BroadcastHandler.sendMsg(2097, deviceType.getModelId());
		String reqUrl = ServerConfig.appUrl + "/config/" + deviceType.getModelId() + "/" + AppConfig.appCodeName;

		//1）设置参数
		Map<String, Object> params = new HashMap<>();
		params.put("need_login", "");
		params.put("model", deviceType.getModelId());
		params.put("appId", AppConfig.appCodeName);
		params.put("need_uid", "");

		//2）设置回调接口
		final HttpCallback<FileDownload> getDeviceResCallback = new HttpCallback<FileDownload>() {

			@Override
			public void onSuccess(FileDownload data) {
				try {
					// saveDownload writes into the cache root because folder is null; the shown
					// saveDownload calls only onProgress on this callback, which feeds the type's
					// percent.
					saveDownload(data, null, new HttpCallback() {

						@Override
						public void onSuccess(Object data) {

						}

						@Override
						public void onFailed(String message) {

						}

						@Override
						public void onProgress(int percent) {
							deviceType.setPercent(percent);// progress percentage and show percent to screen
						}

					});
					LogUtils.logInfo(tag, "getDeviceZip onSuccess : " + Thread.currentThread().getName());
					String fileName = data.getFileName();
					LogUtils.logError(tag, "设备资源文件" + deviceType.getFolder() + "下载成功，准备解压...");
					// unzipConfig derives the model id from the downloaded file name, not from
					// deviceType.
					unzipConfig(deviceType, fileName);
				} catch (IOException e) {
					e.printStackTrace();
					LogUtils.logWarn(tag, "保存文件失败：" + e.getMessage());
					// A partial file is deleted only after resolveInFolder accepts its name as
					// inside the cache root; if that check throws, the delete is skipped and the
					// type still ends as None.
					String failedName = data.getFileName();
					try {
						if (failedName != null) {
							resolveInFolder(Constant.cloudBaseDirAlt + File.separator, failedName);
							ImageStorageUtils.deleteCachedFile("", failedName);
						}
					} catch (IOException ignored) {
					}
					finishUnzip(deviceType, false);
				}
			}

			@Override
			public void onFailed(String message) {
				// A failed request sets the status to None so the type can be fetched again later.
				finishUnzip(deviceType, false);
				LogUtils.logWarn(tag, "设备资源文件" + deviceType.getFolder() + "下载失败 - " + message);
			}

		};
		
		//3）执行请求
		HttpProxy.instance().get(reqUrl, params, getDeviceResCallback);
	}

	/**
	 * 批量下载多个设备的资源文件
	 *
	 * @param deviceTypes 设备列表
	 */
	public static void downloadDevicesZip(final List<DeviceType> deviceTypes) {

		LogUtils.logInfo(tag, "getDevicesZip in: " + Thread.currentThread().getName());

		// One named pool task requests the types in order, pausing 200 ms after each getDeviceZip
		// call to space out request starts.
		ThreadPool.getExecutor().withName("getDevicesZip").execute(new Runnable() {
			@Override
			public void run() {
				if (deviceTypes != null) {
					for (DeviceType deviceType : deviceTypes) {
						getDeviceZip(deviceType);
						try {
							//睡眠200ms
							Thread.sleep(200);
						} catch (InterruptedException e) {
							// An interrupt is logged and the loop goes on to the next type; the
							// interrupt flag is not restored.
							e.printStackTrace();
						}
					}
				}

			}
		});

	}

	/**
	* Check whether the resource file exists in cache, and the unzipped resource is complete
	* @param device
	* @param isIndex check index.html if true, else design.xml
	* @return boolean
	 */
	public static boolean checkDeviceRes(BaseDevice device, boolean isIndex) {
		if(device == null){
			LogUtils.logWarn(tag, "checkDeviceRes device null");
			return false;
		}
		// Virtual devices pass without any file check.
		if (device.isVirtual()) {// 体验设备的资源在assets里(loadMainView从那里读)
			return true;
		}
		
		boolean fileExist = false;
		if(isIndex){
			// A marker file, index.html or design.xml, must exist in the folder named by the model
			// key.
			fileExist = new File(Constant.cloudBaseDirAlt + File.separator + device.getModelKey() + File.separator + "index.html").exists();
		}else{
			fileExist = new File(Constant.cloudBaseDirAlt + File.separator + device.getModelKey() + File.separator + "design.xml").exists();
		}
		LogUtils.logInfo(tag, "checkDeviceRes fileExist : " + fileExist);
		// checkZipIntegrity always runs and may delete an unreadable zip, even when the marker
		// file is missing.
		if(checkZipIntegrity(device.getModelKey(), device.getFirmwareFileName()) && fileExist){
			return true;
		}
		
		return false;
	}

	/**
	 * Check whether the resource file exists in cache, and the unzipped resource is complete
	 * @param folder
	 * @param zipName
	 * @param isIndex check index.html if true, else design.xml
	 * @return boolean
	 */
	public static boolean checkDeviceResFiles(String folder, String zipName, boolean isIndex) {

		boolean fileExist = false;
		if(isIndex){
			fileExist = new File(Constant.cloudBaseDirAlt + File.separator + folder + File.separator + "index.html").exists();
		}else{
			fileExist = new File(Constant.cloudBaseDirAlt + File.separator + folder + File.separator + "design.xml").exists();
		}
		LogUtils.logInfo(tag, "checkDeviceRes fileExist : " + fileExist);
		// Same test as checkDeviceRes with the folder and zip name given directly, and with no
		// virtual-device shortcut.
		if(checkZipIntegrity(folder, zipName) && fileExist){
			return true;
		}

		return false;
	}

	/**
	* Unzip the cached resource of the device, or download it from server if not cached
	* @param device
	 */
	public static void reloadDeviceRes(final BaseDevice device){
		LogUtils.logInfo(tag, "reloadDeviceRes");
		if(device == null){
			LogUtils.logWarn(tag, "reloadDeviceRes device null");
			return;
		}
		// The DeviceType is looked up by model id, but the zip name comes from the device's
		// firmware file name.
		final DeviceType deviceType = DeviceTypeManager.getInstance().getDeviceType(device.getModelId());
		if(deviceType == null){
			LogUtils.logWarn(tag, "reloadDeviceRes device type null");
			return;
		}
		ThreadPool.getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				LogUtils.logInfo(tag, "reloadDeviceRes start : " + Thread.currentThread().getId());
				String fileName = device.getFirmwareFileName();
				if(!ImageStorageUtils.isCachedFileExists("", fileName)){
					getDeviceZip(deviceType);
				}else{
					unzipConfig(deviceType, fileName);
				}
			}
		});
	}
	
	/**
	 * write all the inputstream's content to file
	 * 
	 * @param download
	 * @param folder
	 * @param callback
	 * @throws IOException
	 */
	private static File resolveInFolder(String folderPath, String fileName) throws IOException {
		// Canonical paths resolve ".." segments and links, so a name like "../x.zip" resolves
		// outside base and fails the prefix test below.
		File base = new File(folderPath).getCanonicalFile();
		File target = new File(base, fileName).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator keeps a sibling such as "/cache2/f" from matching a base of
		// "/cache".
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		if (!target.getPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return target;
	}

	private static void saveDownload(FileDownload download, String folder, HttpCallback callback) throws IOException {
		InputStream stream = download.getInputStream();
		String fileName = download.getFileName();
		long fileSize = download.getFileSize();
		// A missing name throws before any file is touched, so the caller's catch leaves the cache
		// unchanged.
		if (fileName == null)
			throw new IOException("Download has no file name");
		String folderPath = Constant.cloudBaseDirAlt + File.separator;
		if (folder != null)
			folderPath += folder + File.separator;
		File saveFile = resolveInFolder(folderPath, fileName);
		String savePath = saveFile.getPath();
		
		// Any earlier copy of the same file is removed before the new one is written.
		if(ImageStorageUtils.isCachedFileExists(folder, fileName)){
			LogUtils.logError(tag, "文件" + fileName + "存在,删除");
			new File(savePath).delete();
		}
		File dir = new File(folderPath);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			LogUtils.logError(tag, "Create folder failed!" + folder);
			throw new IOException("Create folder failed!" + folder);
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(saveFile);
			byte[] buffer = new byte[2048];
			long downlen = 0;// 下载总长度
			int len;
			int progress = 0;
			int lastProgress=0;
			// A reported size of zero is replaced with 10000 bytes so the percentage below stays
			// finite.
			if (fileSize == 0) {
				fileSize=10000;
			}
			while ((len = stream.read(buffer)) != -1) {
				downlen += len;// 计算下文件的总下载长度
				if (callback != null) {
					progress = (int) ((float) downlen / (float) fileSize * 100);
					// Progress is reported only after it rises more than 5 points since the last
					// report: from 0, a reading of 5 is skipped and 6 is reported.
					if((progress-lastProgress)>5){
						callback.onProgress(progress);
						lastProgress=progress;
					}
				}
				fos.write(buffer, 0, len);
			}
			fos.flush();
			return;
		} finally {
			// The input stream is closed on every path, and close errors are ignored so they
			// cannot replace an earlier exception.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {

				}
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {

			}
		}
	}
}
