/*
 * Maps numeric error codes to message text read from a locale-named properties file kept on the
 * device. `init` records a base URL and loads the cached file if one exists. When the network is
 * up and no cached file exists, it starts an asynchronous download, capped by `retryCount`. A
 * successful download writes the file under `Constant.cloudBaseDirAlt` and reloads `messages`
 * through the singleton. `getMessage` falls back to a generic string resource on a missing key. It
 * calls `init` again whenever nothing has been loaded, so lookups themselves drive retries.
 */
package com.garrevan.base.error;

import android.text.TextUtils;

import com.garrevan.base.R;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.define.ServerConfig;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.FileDownload;
import com.ixritec.ralvitra.http.core.HttpProxy;
import com.ixritec.ralvitra.http.core.ICallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ErrorCodes {
    private static final String TAG = "a";
    private String baseUrl = null;
    /**
     * Empty array used only as the monitor for `loadProperties`, so two loads into `messages` do
     * not interleave.
     */
    private final byte[] loadLock = new byte[0];
    /**
     * Counts downloads started by `init` for the life of the singleton; nothing shown resets it,
     * so at most 10 are ever started.
     */
    private int retryCount = 0;
    /**
     * Computed once when the class loads, e.g. a locale string `zh_CN` gives
     * `Errorcodes_zh_CN.properties`; a later locale change does not rename it.
     */
    public static String errorCodesFileName = "Errorcodes_" + AppContext.getLocale().toString() + ".properties";

    private ErrorCodes() {
    }

    private static ErrorCodes instance = null;

    /**
     * Lazily creates the single instance on the first call.
     */
    public static ErrorCodes getInstance() {
        if (instance == null) {
            instance = new ErrorCodes();
        }
        return instance;
    }

    public void init(String baseUrl) {
        this.baseUrl = baseUrl;
        if (ImageStorageUtils.isCachedFileExists("", errorCodesFileName)) {
            loadProperties();
        }
        if (NetworkUtils.isNetworkAvailable(AppContext.context)) {
            if (!ImageStorageUtils.isCachedFileExists("", ErrorCodes.errorCodesFileName)) {
                LogUtils.logWarn(TAG, "错误码文件不存在，需要下载.");
                // Needed because `getMessage` re-enters `init` on every lookup while `messages` is
                // empty; without the cap, each lookup could start another download.
                if (retryCount < 10) {
                    retryCount++;
                    downloadErrorCodes();
                }
            }
        }
    }

    /**
     * `loadProperties` loads into this table without clearing it, so a reload overlays keys rather
     * than replacing the whole set.
     */
    private Properties messages = new Properties();

    /**
     * A null or empty key returns null. A found value is re-decoded, and any other case returns
     * the generic unreachable-server string.
     */
    public String getMessage(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        if (messages != null) {
            Object obj = messages.get(key);
            if (obj != null) {
                try {
                    // `Properties.load(InputStream)` reads bytes as ISO-8859-1, so turning the
                    // value back into those bytes and decoding them as UTF-8 recovers text that
                    // was stored as UTF-8.
                    return new String(((String) obj).getBytes("ISO-8859-1"), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtils.logWarn(TAG, "错误码转化为错误信息失败：" + e.getMessage());
                    return CommonUtils.getString(R.string.tip_server_unconnect);
                }
            } else {
                // Only a completely empty table triggers `init`; a loaded table that lacks one key
                // does not retry.
                if (messages.size() == 0) {
                    if (baseUrl == null) {
                        baseUrl = AppConfig.appCodeName;
                    }
                    if (baseUrl != null) {
                        init(baseUrl);
                    }
                }
            }
        }
        return CommonUtils.getString(R.string.tip_server_unconnect);
    }

    /**
     * Opens the locale file, else the `zh_CN` file, and loads it into `messages`. If neither
     * opens, nothing changes; I/O errors are printed and the stream is closed in `finally`.
     */
    public void loadProperties() {
        synchronized (loadLock) {
            InputStream in = null;
            try {
                in = ImageStorageUtils.openImageStream("", errorCodesFileName);
                LogUtils.logError(TAG, "errorsfilename:" + errorCodesFileName);
                if (in == null) {
                    in = ImageStorageUtils.openImageStream("", "Errorcodes_zh_CN.properties");
                }
                if (in != null) {
                    messages.load(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * E.g. code 1001 is looked up under the key "1001".
     */
    public String getMessageByCode(int errorCode) {
        return getMessage(String.valueOf(errorCode));
    }

    /**
     * Requests the file asynchronously. On success it deletes any existing copy, writes the new
     * one and reloads through the singleton. Any exception there, including the null-name
     * `NullPointerException` from `saveDownloadedFile`, is routed to `onFailed`, which only logs.
     */
    public void downloadErrorCodes() {
        HttpCallback<FileDownload> callback = new HttpCallback<FileDownload>() {

            @Override
            public void onFailed(String message) {
                LogUtils.logWarn(TAG, "错误码文件下载失败 - " + message);
            }

            @Override
            public void onSuccess(FileDownload download) {
                String filename = download.getFileName();
                try {
                    if (ImageStorageUtils.isCachedFileExists(null, filename)) {
                        LogUtils.logError(TAG, "文件" + filename + "存在,删除");
                        resolveCacheFile(filename).delete();
                    }
                    saveDownloadedFile(download);
                    ErrorCodes.getInstance().loadProperties();
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailed("file download fail");
                }
            }
        };

        requestErrorCodes(AppContext.getLocale().toString(), callback);
    }

    /**
     * Builds `apiV2Base + "/errorcodes/file/" + locale` and also passes the locale as a `locale`
     * parameter, e.g. `zh_CN` gives `.../errorcodes/file/zh_CN`.
     */
    private static void requestErrorCodes(String local, ICallback iCallback) {
        String url = ServerConfig.apiV2Base + "/errorcodes/file/" + local;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("locale", local);
        HttpProxy.instance().get(url, params, iCallback);
    }

    /**
     * Rejects a null name, resolves the target inside the cache directory, removes an existing
     * copy, then copies the stream in 512-byte chunks until `read` returns -1.
     */
    private void saveDownloadedFile(FileDownload fileDownload) throws IOException {
        String filename = fileDownload.getFileName();
        if (filename == null) {
            throw new NullPointerException();
        }
        File cacheFile = resolveCacheFile(filename);
        InputStream stream = fileDownload.getInputStream();
        if (ImageStorageUtils.isCachedFileExists(null, filename)) {
            LogUtils.logError(TAG, "文件" + filename + "存在,删除");
            cacheFile.delete();
        }
        FileOutputStream fos = new FileOutputStream(cacheFile);
        byte[] buff = new byte[512];
        int rc = 0;
        while ((rc = stream.read(buff)) != -1) {
            fos.write(buff, 0, rc);
        }
        fos.close();
        stream.close();
    }

    /**
     * Resolves `filename` under `cloudBaseDirAlt` and throws `IOException` when its canonical path
     * leaves that directory, e.g. `../x`.
     */
    private static File resolveCacheFile(String filename) throws IOException {
        String dirPath = new File(Constant.cloudBaseDirAlt + File.separator).getCanonicalPath();
        // The trailing separator keeps a sibling such as `<base>2/x` from passing the prefix test
        // against `<base>`.
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        File file = new File(Constant.cloudBaseDirAlt + File.separator + filename);
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("invalid file name: " + filename);
        }
        return file;
    }
}
