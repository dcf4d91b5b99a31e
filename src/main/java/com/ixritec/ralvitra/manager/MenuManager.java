/*
 * Keeps an in-memory cache of recipe guides (DeviceGuide) built lazily from zip packages under the
 * app's menu directory, and sends recipe commands to devices through MessageManager2. getMenu
 * looks in the cache first. If the recipe isn't there, it makes sure the zip is extracted
 * (isZipIntact, then unzipMenu), reads cmd.json, converts the "actsType" layout into the actsOpt
 * layout, and caches the result. updateMenu and downloadMenu fetch a zip through HttpProxy, write
 * it with saveDownload and extract it; updateMenu skips the download when the local zip's MD5
 * matches the server's. getMenu, updateMenu, sendMenu, executeMenu and downloadMenu return early
 * until AppConfig2.serviceClient is set.
 */
package com.ixritec.ralvitra.manager;

import android.text.TextUtils;

import com.ixritec.ralvitra.bean.DeviceGuide;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.FileDownload;
import com.ixritec.ralvitra.http.core.HttpProxy;
import com.ixritec.ralvitra.http.core.ICallback;
import com.ixritec.ralvitra.manager.command.CommandMessage;
import com.ixritec.ralvitra.socket.message.MenuMessage;
import com.ixritec.ralvitra.util.AppConfig;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.FileUtils;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuManager {

    //菜谱ID不大于此值为本地菜谱，大于此值为在线菜谱
    public static final int LOCAL_MENU_ID_LIMIT = 1077;

    private static final String TAG = "d";

    /**
     * Eagerly created single instance, so every caller of getInstance shares the same menus cache.
     */
    private static MenuManager instance = new MenuManager();

    /**
     * Cache searched linearly by id in getMenu. Entries are added only by getMenu and removed only
     * by updateMenu when the MD5 check fails.
     */
    private List<DeviceGuide> menus = new ArrayList<>();

    public static MenuManager getInstance() {
        return instance;
    }

    /**
     * List.remove drops the first element the list considers equal to the given guide, so the next
     * getMenu call rebuilds it from disk.
     */
    private void removeMenu(DeviceGuide menu) {
        this.menus.remove(menu);
    }

    // 发送actsStop
    private void sendStop(String did) {
        CommandMessage message = new MenuMessage(did);
        message.setCmd("actsStop");
        MessageManager2.getInstance().sendMessage(message);
    }

    /**
     * 解压缩菜谱到menu目录
     *
     * @throws Exception
     */
    private boolean unzipMenu(String menuId) throws Exception {
        // Accepts the id with or without the extension: "12" gives fileName "12.zip" and zipName
        // "12", and "12.zip" gives zipName "12".
        String fileName = menuId;
        String zipName = fileName;
        if (fileName.endsWith(".zip")) {
            zipName = fileName.substring(0, fileName.indexOf(".zip"));
        } else {
            fileName = zipName + ".zip";
        }
        File zipFile = new File(AppConfig.rootPath + File.separator +
                "menu" + File.separator + fileName);
        // Extracts into "<id>_bak" first, then deletes the old "<id>" folder and renames the new
        // one. If FileUtils.unzip throws, the delete is never reached and the previous folder
        // stays. Returns false when the zip is absent.
        if (zipFile.exists()) {
            if (FileUtils.exists("menu", fileName)) {
                FileUtils.unzip(
                        AppConfig.rootPath + File.separator +
                                "menu" + File.separator + fileName,
                        AppConfig.rootPath + File.separator +
                                "menu" + File.separator + zipName + "_bak");
                Logger.info(TAG, "解压完成。");
                FileUtils.delete("menu", zipName);
                Logger.info(TAG, "删除原文件。");
                FileUtils.rename("menu",
                        zipName + "_bak", zipName);
                Logger.info(TAG, "移动文件。");
                return true;
            }
        }
        return false;
    }

    /**
     * getMenu treats a null result as a missing recipe and returns null.
     */
    private String readCmdJson(String menuId) {
        return FileUtils.readFile(
                "menu" + File.separator + menuId, "cmd.json");
    }

    /**
     * 比较 本地 MD5 与服务器端的md值是否 相同的方法
     *
     * @param menuId    菜谱ID
     * @param serverMd5 服务器端提供的 md5值
     * @return MD5相同返回true
     */
    private boolean checkMenuMd5(String menuId, String serverMd5) {
        // 查看本地的menuZip文件的md5值
        File file = new File(
                AppConfig.rootPath + File.separator +
                        "menu" + File.separator + menuId + ".zip");
        // A null local MD5, such as when the zip is absent, never equals the server value, so the
        // caller downloads again.
        String md5 = RalvitraUtils.fileMd5(file);
        Logger.info(TAG, "menu md5:old=" + md5 + " new=" + serverMd5);
        if (md5 != null && md5.equals(serverMd5)) {
            Logger.info(TAG, "menu [" + menuId + "]MD5相同");
            return true;
        } else {
            Logger.info(TAG, "menu [" + menuId + "]MD5不相同");
            return false;
        }
    }

    private void sendDeviceOpt(String did, String keys, String values) {
        MessageManager2.getInstance().sendOptMessage(did, keys, values);
    }

    // 发送actsStep
    private void sendStep(String did, String step) {
        MenuMessage message = new MenuMessage(did);
        message.setCmd("actsStep");
        message.setStep(step);
        MessageManager2.getInstance().sendMessage(message);
    }

    /**
     * 根据menuId 得到一个菜谱 DeviceGuide 对象 <br>
     * <p>
     * 当从缓存中没有得到时，则根据menuId得到menu压缩包文件名和路径，必要时调用unzipMenu解压这个压缩包，然后读取cmd.json指令文件
     *
     * @param menuId   菜谱ID
     * @param download 如果menu目录中没有这个menuId的压缩包是否需要从服务器上下载
     * @return 菜谱对象，不存在时返回null
     */
    public DeviceGuide getMenu(String menuId, boolean download) {
        // Loads in order: cache hit, zip check and extraction, cmd.json read, format conversion,
        // header parsing, then caching.
        if (!isInitialized()) {
            return null;
        }
        DeviceGuide result = null;
        // Matching calls equals on each cached id, so the first guide with the same id string
        // wins.
        for (DeviceGuide menu : menus) {
            if (menu.getId().equals(menuId)) {
                result = menu;
                break;
            }
        }

        // An empty or null id skips loading entirely and the method returns null.
        if (result == null && !TextUtils.isEmpty(menuId)) {
            // Ids parsed as 0 or below are rejected here. A non-numeric id throws
            // NumberFormatException out of this method.
            if (Integer.parseInt(menuId) - 1 < 0) {
                Logger.error(TAG, "menu id[" + menuId + "]not found");
                return null;
            }

            // 判断是否menuId 的zip文件是否在menu目录中存在
            if (FileUtils.exists("menu", menuId + ".zip")) {
                // 判断是否已经解压，避免每次都解压一次文件
                if (!isZipIntact(menuId)) {
                    try {
                        unzipMenu(menuId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (download) {
                // zip文件不存在
                Logger.error(TAG, "menu file [" + menuId + "] not found, need download");
                // 在线菜谱与本地菜谱使用不同的下载地址
                updateMenu(Integer.valueOf(menuId) > LOCAL_MENU_ID_LIMIT ?
                                "https://app.menuhost.example/cookbook/cmd/" + menuId :
                                "https://app.menuhost.example/cookbook/download/executeZip/" + menuId + ".zip",
                        null, null, null);
                // The download runs asynchronously, so this call returns null and a later call
                // finds the zip. Ids above LOCAL_MENU_ID_LIMIT use the cmd endpoint and the rest
                // use the executeZip endpoint; for example, 1077 counts as local and 1078 as
                // online.
                return null;
            }

            // 读取文件内容
            String jsonStr = readCmdJson(menuId);
            if (jsonStr == null) {
                Logger.error(TAG, "menu [" + menuId + "] not found");
                return null;
            }

            // Rewrites the "acts" layout into the actsOpt layout that the header parsing below
            // expects. A step whose "auto" is "1" gets pause "0", and any other value gets pause
            // "1". An opts array such as [{dvid:"a", value:"5"}] becomes {"a":"5"}. On
            // JSONException the original text is kept unchanged.
            if (jsonStr.contains("actsType")) {
                try {
                    JSONObject obj = new JSONObject(jsonStr).optJSONObject("acts");
                    if (obj != null) {
                        JSONObject newObj = new JSONObject();
                        newObj.put("cmd", "actsOpt");
                        newObj.put("id", obj.optString("actsid"));
                        newObj.put("name", obj.optString("name"));
                        newObj.put("total", obj.optString("totalStep"));
                        JSONArray steps = new JSONArray();
                        JSONArray stepArr = obj.optJSONArray("steps");
                        if (stepArr != null) {
                            for (int i = 0; i < stepArr.length(); ++i) {
                                JSONObject stepJson = stepArr.getJSONObject(i);
                                JSONObject optsJson = new JSONObject();
                                optsJson.put("pause", "1".equals(stepJson.optString("auto")) ? "0" : "1");
                                optsJson.put("notice", stepJson.optString("startNotice"));
                                optsJson.put("time", stepJson.optString("worktime"));
                                JSONObject opts = new JSONObject();
                                JSONArray optArray = stepJson.optJSONArray("opts");
                                if (optArray != null) {
                                    for (int j = 0; j < optArray.length(); ++j) {
                                        JSONObject optJson = optArray.getJSONObject(j);
                                        opts.put(optJson.getString("dvid"), optJson.getString("value"));
                                    }
                                    optsJson.put("opts", opts);
                                }
                                steps.put(optsJson);
                            }
                        }
                        newObj.put("steps", steps);
                        jsonStr = newObj.toString();
                    } else {
                        // Nothing is cached in this case, so every later call re-reads and logs
                        // the same error.
                        Logger.error(TAG, "菜谱错误，请检查平台上配置的菜谱：" + jsonStr);
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            result = new DeviceGuide();
            result.setId(menuId);
            result.setJson(jsonStr);

            // 解析菜谱名称和总步数
            try {
                JSONObject json = new JSONObject(jsonStr);
                result.setTitle(json.optString("name"));
                // The "total" step count is stored as the current step. If "total" is missing,
                // optString gives "" and parseInt throws. The exception is caught, and the title
                // set just before remains.
                result.setCurrentStep(Integer.parseInt(json.optString("total")));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
            // The guide is cached even when header parsing failed, so later lookups return this
            // object without re-reading cmd.json.
            addMenu(result);
        }
        return result;
    }

    private boolean isInitialized() {
        if (AppConfig2.serviceClient == null) {
            Logger.warn("未初始化星河sdk");
            return false;
        }
        return true;
    }

    // 发送actsStart
    private void sendStart(String did) {
        CommandMessage message = new MenuMessage(did);
        message.setCmd("actsStart");
        MessageManager2.getInstance().sendMessage(message);
    }

    /**
     * 扩展菜谱，缓存到本地的menus 集合
     *
     * @param menu
     */
    private void addMenu(DeviceGuide menu) {
        menus.add(menu);
    }

    /**
     * @param menuId zip文件的名字， zip文件要与解压文件的文件夹同名
     * @description 检查这个版本(menuId)的menu压缩包是否已经完整解压过
     * @return 已解压过返回true
     */
    private static boolean isZipIntact(String menuId) {
        // Compares ZipFile.size(), the entry count, with a recursive file count of the extracted
        // folder. For example, 5 entries with 5 or more files means intact, and 4 files means
        // re-extract. A corrupt or unreadable zip is logged and falls through to false.
        ZipFile zipFile = null;

        String fileZipName = menuId + ".zip";
        File menuZipFile = new File(AppConfig.rootPath + File.separator +
                "menu", fileZipName);
        if (!menuZipFile.exists()) {
            return false;
        }

        try {
            zipFile = new ZipFile(menuZipFile);
            long zipFileCount = zipFile.size();
            long extractedFileCount = FileUtils
                    .countFiles(new File(AppConfig.rootPath + File.separator +
                            "menu", menuId), true);
            if (zipFileCount <= extractedFileCount) {
                // 说明这个压缩包已经被解压过，不必再解压了
                return true;
            }
        } catch (ZipException e) {
            Logger.error(TAG, "zip文件已损坏，或不是zip文件");
        } catch (IOException e) {
            Logger.error(TAG, "读取zip文件出错");
        } finally {
            // Closes the zip in every path, including the early return true.
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Logger.error(TAG, "菜谱文件夹中的文件个数与压缩包中的文件数不同，需要重新解压");
        return false;
    }

    /**
     * 校验本地菜谱的MD5，本地没有菜谱或MD5不一致时下载菜谱压缩包<br>
     * <p>
     *
     * @param zipUrl    菜谱压缩包下载地址
     * @param device_em 菜谱ID
     * @param md5       服务器端提供的 md5值
     */
    public void updateMenu(String zipUrl, String device_em, String md5, final ICallback callback) {
        // With a null id the zip is always downloaded. getMenu is called with download=false, so
        // it never starts a second download. It may still extract an existing zip.
        if (!isInitialized()) {
            return;
        }
        DeviceGuide menu = null;
        if (device_em != null) {
            menu = getMenu(device_em, false);
        }
        if (menu != null) {
            // On an MD5 mismatch, the stale guide is dropped before downloading so the next
            // getMenu rebuilds it from the new files.
            if (!checkMenuMd5(device_em, md5)) {

                // 删除原来的菜谱的DeviceGuide对象
                removeMenu(menu);
                // 下载菜谱
                downloadMenu(zipUrl, callback);
            } else {
                if (callback != null) {
                    // A matching MD5 reports success with code 0 and no network request.
                    callback.onSuccess(RalvitraUtils.buildJsonObject(
                            new String[]{"code"}, new Object[]{0}));
                }
            }
        } else {
            // 下载菜谱
            downloadMenu(zipUrl, callback);
        }
    }

    /**
     * 向设备发送菜谱
     *
     * @param menuId 菜谱ID
     * @param did    设备ID
     */
    public void sendMenu(String menuId, String did) {
        if (!isInitialized()) {
            return;
        }
        // Sends only the id and the "send" acts type. The recipe content is neither loaded nor
        // checked here.
        sendActsType(did, menuId, "send");
    }

    /**
     * 执行菜谱
     *
     * @param did
     * @param type       指令类型
     * @param menuId     菜谱id
     * @param actsType0n 1开始，其他暂停
     */
    public void executeMenu(String did, String type, String menuId, String actsType0n) {
        if (!isInitialized()) {
            return;
        }
        // Type "dqrzuh" bypasses the recipe and sends option key "2" with actsType0n as its value.
        // Other types need the recipe to load from cache or disk.
        if (did != null) {
            if ("dqrzuh".equals(type)) {
                sendDeviceOpt(did, "2", actsType0n);
            } else {
                DeviceGuide menu = getMenu(menuId, false);
                if (menu != null) {
                    // 菜谱有第1步时发送开始或暂停，否则发送第1步
                    if (menu.isStepValid(1)) {
                        if ("1".equals(actsType0n)) {
                            sendStart(did);
                        } else {
                            sendStop(did);
                        }
                    } else {
                        sendStep(did, "1");
                    }
                } else {
                    Logger.error(TAG, "菜谱不存在，无法启动. id=" + menuId);
                }
            }
        } else {
            Logger.error(TAG, "设备不存在，无法执行");
        }
    }

    /**
     * 由应用下载菜谱的压缩包并解压
     *
     * @param url 压缩包下载链接
     */
    public void downloadMenu(String url, final ICallback callback) {
        if (!isInitialized()) {
            return;
        }
        Logger.info(TAG, "download menu zip, URL=" + url);
        // Success and failure arrive later through this callback, so the caller's ICallback is
        // notified asynchronously.
        HttpCallback<FileDownload> httpCallback = new HttpCallback<FileDownload>() {
            @Override
            public void onFailed(String error) {
                Logger.error(TAG, "down menu zip error");
                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onSuccess(FileDownload body) {
                // The same file name is used for saving and for unzipMenu, which accepts it with
                // or without ".zip".
                String fileName = body.getFileName();
                try {
                    // Writes to rootPath + "/menu" + separator + fileName, the folder unzipMenu
                    // reads from. No progress callback is passed.
                    saveDownload(body, "/menu", null);
                    unzipMenu(fileName);
                    if (callback != null) {
                        callback.onSuccess(RalvitraUtils.buildJsonObject(
                                new String[]{"code"}, new Object[]{0}));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Logger.error(TAG, "down menu zip error");
                    if (callback != null) {
                        // Any exception from saving or extracting is reported to the caller as
                        // code -3005.
                        callback.onFailed("{\"code\":\"-3005\",\"msg\":\"http请求异常\"}");
                    }
                }
            }
        };
        HttpProxy.instance().get(url, null, httpCallback);
    }

    /**
     * Copies the download stream to disk. The path argument is appended directly to
     * AppConfig.rootPath, so it must start with a separator. A null path puts the file name
     * straight after rootPath with no separator.
     */
    private void saveDownload(FileDownload download, String path,
                              HttpCallback callback) throws IOException {
        InputStream input = download.getInputStream();
        String fileUrl = download.getFileName();
        final long totalByte = download.getFileSize();

        if (fileUrl == null) {
            throw new NullPointerException();
        }
        // If FileUtils.exists reports the name already present, the method returns without reading
        // or closing the input stream.
        if (FileUtils.exists(null, download.getFileName())) {
            Logger.info(TAG, "文件" + download.getFileName() + "存在无需下载.");
            return;
        }
        File file;
        String parentFolder = path;
        String localPath = AppConfig.rootPath;
        if (parentFolder == null) {
            localPath = localPath + download.getFileName();
        } else {
            file = new File(localPath + parentFolder);
            // Missing parent folders are created. A failed mkdirs throws IOException, which
            // downloadMenu reports as -3005.
            if (!file.isDirectory()) {
                boolean b = file.mkdirs();
                if (!b) {
                    Logger.info(
                            TAG, "Create folder failed!" + parentFolder);
                    throw new IOException("Create folder failed!" + parentFolder);
                }
            }
            localPath = localPath + parentFolder
                    + File.separator + download.getFileName();
        }
        file = new File(localPath);
        FileOutputStream output = new FileOutputStream(file);
        byte[] buffer = new byte[512];
        long progress = 0;
        // An unknown size of 0 is replaced with 10000 so the percentage division never divides by
        // zero.
        long total = totalByte == 0 ? 10000 : totalByte;
        int readCount = 0;
        int percent = 0;
        int temPer = 0;
        while ((readCount = input.read(buffer)) != -1) {
            progress += readCount; // 累计下载大小
            if (callback != null) {
                percent = (int) (((float) progress / total) * 100);
                // Progress fires only on jumps of more than 5 points. For example, total 1000 and
                // first read 512 gives 51, which is reported, and temPer becomes 51.
                if (percent - temPer > 5) {
                    callback.onProgress(percent);
                    temPer = percent;
                }
            }
            output.write(buffer, 0, readCount);
        }
        output.close();
        input.close();
    }


    /**
     * Message的step，对应到 菜谱json中的step。 message中的step包含菜谱中的node，需要判断转换。
     *
     * @param menu       对应菜谱
     * @param curContent 当前messge
     * @return 菜谱中对应步骤
     */
    public String getStep(DeviceGuide menu, JSONObject curContent) {
        // Picks the step number to show from a device status message. A null message gives "0".
        if (curContent == null) {
            return "0";
        }
        String realStep = curContent.optString("realStep", "0");
        String actsStatus = curContent.optString("status");
        if (menu != null) {
            // Looks up the recipe position of the device-reported step. A missing or non-numeric
            // "step" makes Integer.valueOf throw.
            int position = menu.getStepPosition(Integer.valueOf(curContent.optString("step")));
            int current = menu.getDeviceStepCount();
            // Status "4" raises realStep to the device step count. For example, realStep "2" with
            // a count of 5 returns "5".
            if ("4".equals(actsStatus) && Integer.valueOf(realStep) < current) {
                // 完成后不能低于完成步骤
                realStep = String.valueOf(menu.getDeviceStepCount());
            } else {
                // Otherwise realStep is raised to the mapped position unless status is "1". For
                // example, realStep "2", position 3 and status "2" return "3".
                if (Integer.valueOf(realStep) < position && !"1".equals(actsStatus)) {
                    // 非启动步骤(1),使用对应的步骤位置
                    realStep = String.valueOf(position);
                }
            }
        } else {
            // Without a recipe, a realStep of "0" is replaced by the raw "step" value unless
            // status is "1".
            if ("0".equals(realStep) && !"1".equals(actsStatus)) {
                realStep = curContent.optString("step");
            }
        }
        return realStep;
    }

    /**
     * 向设备发送菜谱指令
     *
     * @param did      设备ID
     * @param menuId   菜谱ID
     * @param actsType 指令类型
     */
    private void sendActsType(String did, String menuId, String actsType) {
        // Only the target device, recipe id and acts type are set. MessageManager2 handles
        // delivery.
        MenuMessage message = new MenuMessage(did);
        message.setMenuId(menuId);
        message.setActsType(actsType);
        MessageManager2.getInstance().sendMessage(message);
    }

    /**
     * Uses the same boundary as getMenu's endpoint choice: 1077 returns false and 1078 returns
     * true.
     */
    public boolean isOnlineMenu(int menuId) {
        return menuId > LOCAL_MENU_ID_LIMIT;
    }
}
