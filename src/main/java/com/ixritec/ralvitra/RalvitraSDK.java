/*
 * Static entry point that sets up the SDK and hands out its API managers. init stores the keys and
 * context in shared config, builds storage paths under a root directory and reads
 * broadcast-permission meta-data from the manifest. It then branches on the process name. In a
 * process whose name lacks ":CloudService", it creates the four managers, restores saved server
 * addresses from SharedPreferences, installs an OkHttp-backed HTTP processor and starts a service
 * client that reports the init result. In the service process it reports success at once. The
 * getters create a manager if one is missing, destroy stops the service and drops state, and
 * checkInit only tests whether the service client exists.
 */
package com.ixritec.ralvitra;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.http.OKHttpProcessor;
import com.ixritec.ralvitra.http.RequestManager;
import com.ixritec.ralvitra.http.core.HttpProxy;
import com.ixritec.ralvitra.manager.DeviceManager;
import com.ixritec.ralvitra.manager.MenuApi;
import com.ixritec.ralvitra.manager.MessageManager;
import com.ixritec.ralvitra.service.RalvitraServiceClient;
import com.ixritec.ralvitra.util.AppConfig;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.DeviceInfo;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.Server;

import java.io.File;

/**
 * sdk管理类
 *
 */
public class RalvitraSDK
{

    //api模块
    private static MessageManager mMessageManager;
    /**
     * These static fields are shared by every caller in the process; init fills them only outside
     * the service process, and the getters fill them on demand otherwise.
     */
    private static RequestManager mRequestManager;
    private static DeviceManager mDeviceManager;
    private static MenuApi mMenuManager;

    /**
     * 初始化接口(将serviceClient和sdk绑定，进程内广播接收结果)
     */
    public static void init(Context context, String appKey, String secretKey, IInitCallback iInitCallback)
    {
        // Passes a null root path, so init falls back to the external storage directory.
        init(context, appKey, secretKey, null, iInitCallback);
    }

    /**
     * 开启sdk日志<br/>
     * Service日志开启看{@link #enableServiceLog(boolean, String, int)}
     */
    public static void enableLog(boolean enableLog)
    {
        Logger.setDebugMode(enableLog);
    }

    /**
     * Also turns writing logs to a file on or off and sets the level; what each level number means
     * is up to Logger.
     */
    public static void enableLog(boolean enableLog, boolean enableLogToFile, int logLevel)
    {
        Logger.setDebugMode(enableLog);
        Logger.setFileLogEnabled(enableLogToFile);
        Logger.setLogLevel(logLevel);
    }

    public static void setLogPath(Context context, String logPath)
    {
        Logger.setFileLogPath(context, logPath);
    }

    public static MessageManager getMessageManager()
    {
        // When init has not run here (or destroy cleared the field), a new manager is created and
        // a warning is logged, so the caller never gets null.
        if (mMessageManager == null)
        {
            Logger.log("未初始化智城云sdk");
            mMessageManager = new MessageManager();
        }

        return mMessageManager;
    }

    public static RequestManager getRequestManager()
    {
        if (mRequestManager == null)
        {
            Logger.log("未初始化智城云sdk");
            mRequestManager = new RequestManager();
        }

        return mRequestManager;
    }

    public static DeviceManager getDeviceManager()
    {
        if (mDeviceManager == null)
        {
            Logger.log("未初始化智城云sdk");
            mDeviceManager = new DeviceManager();
        }

        return mDeviceManager;
    }

    public static MenuApi getMenuManager()
    {
        if (mMenuManager == null)
        {
            Logger.log("未初始化智城云sdk");
            mMenuManager = new MenuApi();
        }

        return mMenuManager;
    }

    /**
     * 获取当前登录的用户信息
     *
     * @return User
     */
    public static User getCurrentUser()
    {
        // Reads the shared config field directly, with no check that init has run.
        return AppConfig2.currentUser;
    }

    /**
     * 开启service日志<br/>
     * 注：需要将日志存储到本地，而sdk和service处于不同进程
     */
    public static void enableServiceLog(boolean enableLog, String logPath, int logLevel)
    {
        // Does nothing before init, in the service process, or after destroy, because
        // serviceClient is null in those cases.
        if (AppConfig2.serviceClient != null) AppConfig2.serviceClient.enableFileLog(enableLog, logPath, logLevel);
    }

    /**
     * 判断当前进程是否为服务进程
     *
     * @return 为服务进程则返回true否则返回false
     */
    public static boolean isServerProgress(Context applicationContext)
    {
        if (applicationContext == null)
        {
            return false;
        }

        String currentProName = getProcessName(applicationContext);

        if (currentProName == null)
        {
            return false;
        }

        // This is a substring match, so a name such as "pkg:CloudService" returns true.
        return currentProName.contains(":CloudService");
    }

    private static String getProcessName(Context applicationContext)
    {
        return DeviceInfo.getProcessName(true, applicationContext);
    }

    /**
     * 释放SDK
     */
    public static void destroy()
    {
        // 调用Service的interface
        if (AppConfig2.serviceClient != null && mMessageManager != null)
        {
            // The service is stopped only when both the client and the message manager exist;
            // dropping the client makes checkInit return false afterwards.
            mMessageManager.stopService();
            AppConfig2.serviceClient = null;
        }

        mMessageManager = null;
        mRequestManager = null;
        mDeviceManager = null;
        // Only the context is cleared; the keys, paths and server addresses set by init stay in
        // AppConfig.
        AppConfig2.context = null;
    }

    public static void resetServer(String httpServer, String tcpServer, int tcpPort)
    {
        Server.resetServer(httpServer, tcpServer, tcpPort);

        if (AppConfig2.serviceClient != null)
        {
            String connectId = tcpServer + ":" + tcpPort;
            AppConfig2.serviceClient.saveLoginAddress(connectId);
        }
    }

    /**
     * 初始化接口(将serviceClient和sdk绑定，进程内广播接收结果)
     *
     * @param context            Application类型的context
     * @param appKey             应用的 Key
     * @param rootPath           应用根目录路径
     * @param iInitCallback 初始化结果回调
     */
    public static void init(Context context, String appKey, String secretKey, String rootPath, IInitCallback iInitCallback)
    {
        // A null context fails at once through the callback with a JSON error string and leaves
        // all config untouched.
        if (context == null)
        {
            Logger.error("RalvitraSDK", "context is null");
            if (iInitCallback != null)
            {
                iInitCallback.onFailed("{\"code\":\"-1001\",\"msg\":\"SDK初始化失败\"}");
            }
            return;
        }

        // Note the mapping: appKey is stored as platformId and secretKey as appId.
        AppConfig2.platformId = appKey;
        AppConfig2.appId = secretKey;
        AppConfig2.context = context;

        if (TextUtils.isEmpty(rootPath))
        {
            // A null or empty root path falls back to the external storage root.
            rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // Example: with root "/sdcard" the paths become "/sdcard/garrevan",
        // "/sdcard/garrevan/cloudWindow", and "log" and "cache" folders under it.
        AppConfig.rootPath = rootPath + File.separator + "garrevan";
        AppConfig.cloudWindowPath = AppConfig.rootPath + File.separator + "cloudWindow";
        AppConfig.logPath = AppConfig.cloudWindowPath + File.separator + "log";
        AppConfig.cachePath = AppConfig.cloudWindowPath + File.separator + "cache";

		/* 获取广播权限 */
        ApplicationInfo appInfo = null;
        try
        {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the lookup fails, appInfo stays null and both permission settings keep their
            // earlier values.
            e.printStackTrace();
        }
        if (appInfo != null && appInfo.metaData != null)
        {
            // getString yields null when the key is absent, while isForOutside defaults to true
            // when its key is absent.
            AppConfig2.broadcastPermission = appInfo.metaData.getString("com.ralvitra.sdk.sendMsgPermission");
            Logger.info("RalvitraSDk", "broadcastPermission:" + AppConfig2.broadcastPermission);
            AppConfig.broadcastPermissionForOutside = appInfo.metaData.getBoolean("com.ralvitra.sdk.sendMsgPermission.isForOutside", true);
            Logger.info("RalvitraSDk", "broadcastPermission_isForOutside:" + AppConfig.broadcastPermissionForOutside);
        }

        // Only the non-service process builds managers, restores addresses and starts the service
        // client.
        if (!DeviceInfo.getProcessName(true, context).contains(":CloudService"))
        {
            mMessageManager = new MessageManager();
            mRequestManager = new RequestManager();
            mDeviceManager = new DeviceManager();
            mMenuManager = new MenuApi();

            //设置地址
            SharedPreferences sp = context.getSharedPreferences("ralvitra_sp_file", Context.MODE_PRIVATE);
            // Saved addresses are applied only when an HTTP address was stored.
            String httpServer = sp.getString("httpAddr", null);
            String tcpServer = sp.getString("loginAddr", null);
            String[] tcpAddr = null;
            if (httpServer != null)
            {
                if (tcpServer != null && tcpServer.contains(":"))
                {
                    tcpAddr = tcpServer.split(":");
                }

                if (tcpAddr != null)
                {
                    try
                    {
                        // A non-numeric port, or a value like "host:" that splits into one
                        // element, throws here; the catch then skips resetting either address.
                        int tcpPort = Integer.parseInt(tcpAddr[1]);
                        Server.resetServer(httpServer, tcpAddr[0], tcpPort);
                    }
                    catch (Exception e)
                    {
                        Logger.error("RalvitraSDK", "init reset server error:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
                else
                {
                    Server.resetServer(httpServer, null, 0);
                }
            }
            // 设置全局OKHttp模式
            HttpProxy.init(new OKHttpProcessor());
            RalvitraServiceClient serviceClient = new RalvitraServiceClient(context.getApplicationContext());
            // Success or failure is reported to the callback by the service client, not by this
            // method.
            serviceClient.init(iInitCallback);
            // The client is published only after its init call, so checkInit becomes true only
            // once this branch finishes.
            AppConfig2.serviceClient = serviceClient;
        }
        else
        {
            if (iInitCallback != null)
            {
                // The service process needs no further setup, so success is reported immediately.
                iInitCallback.onSuccess();
            }
        }
    }

    /**
     * onFailed receives a JSON string with code and msg fields, as in the null-context case above.
     */
    public interface IInitCallback
    {
        void onSuccess();

        void onFailed(String errorInfo);
    }

    /**
     * 判断sdk是否初始化
     */
    public static boolean checkInit()
    {
        // This returns false in the service process, before init and after destroy, since the
        // service client is set only by the non-service branch of init.
        if (AppConfig2.serviceClient == null)
        {
            Logger.log("未初始化智城云sdk");
            return false;
        }

        return true;
    }
}
