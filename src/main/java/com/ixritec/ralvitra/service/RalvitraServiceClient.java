/*
 * Acts as the app-side proxy to CloudService, reached through the ICloudService binder interface.
 * init, or any call made while unbound, starts and binds the service; onServiceConnected then
 * stores the interface, replays deferred requests and resumes or starts the login. Most public
 * methods forward one call to remoteService, log any RemoteException and rebind when the binder
 * has died (DeadObjectException), returning false, 0 or null as defaults. Results flow back
 * through resultCallback, which unpacks parcelled results, updates AppConfig2 state such as
 * currentUser and wanConnected, and dispatches events through MsgListenerManager. disconnect
 * reverses the whole setup.
 */
package com.ixritec.ralvitra.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.ixritec.ralvitra.RalvitraSDK;
import com.ixritec.ralvitra.bean.export.Device;
import com.ixritec.ralvitra.bean.export.ServerTime;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.manager.DeviceManager2;
import com.ixritec.ralvitra.manager.MessageManager2;
import com.ixritec.ralvitra.manager.MsgListenerManager;
import com.ixritec.ralvitra.manager.message.device.AddDeviceMessage;
import com.ixritec.ralvitra.socket.result.BroadcastResult;
import com.ixritec.ralvitra.socket.result.ConnectResult;
import com.ixritec.ralvitra.socket.result.LocalLoginResult;
import com.ixritec.ralvitra.socket.result.LoginResult;
import com.ixritec.ralvitra.socket.result.Result;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.EnumData;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.RalvitraUtils;

import org.json.JSONException;

public class RalvitraServiceClient {
    private static final String TAG = "e";

    /**
     * Binder proxy to the service; it is null until onServiceConnected runs and again after
     * onServiceDisconnected or disconnect, and every forwarding method checks it first.
     */
    private ICloudService remoteService;

    /**
     * One-shot init result receiver: the server-time request in onServiceConnected calls it once,
     * on success or on failure, and then nulls it so later reconnects do not report again.
     */
    private RalvitraSDK.IInitCallback initCallback;

    private Context context;

    /**
     * Set in onServiceConnected and cleared only by disconnect, which uses it to decide whether
     * there is a binding to tear down.
     */
    private boolean connected;

    // Requests made before the service is bound, replayed in onServiceConnected
    private boolean pendingRegister = false;
    /**
     * Together with the three fields below it, holds a file-log request made while unbound so that
     * onServiceConnected can apply it through enableFileLog.
     */
    private boolean pendingFileLog = false;
    private boolean fileLogEnabled = true;
    private String logPath;
    private int logLevel;

    public RalvitraServiceClient(Context context) {
        this.context = context;
    }

    /**
     * Precondition: remoteService must be non-null, which enterForeground and onServiceConnected
     * check before calling. A dead binder triggers a rebind, and the foreground notice is then
     * lost unless enterForeground is called again.
     */
    private void registerClient() {
        try {
            remoteService.enterForeground();
        } catch (android.os.RemoteException ex) {
            Logger.error(TAG, "\u6d88\u606f\u8fdb\u7a0b\u672a\u542f\u52a8\uff0cerror=" + ex.getMessage());
            ex.printStackTrace();
            if (ex instanceof DeadObjectException) {
                this.bindService();
            }

        }
    }

    public void startForeground() {
        if (remoteService != null) {
            try {
                remoteService.startForeground();
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "startForegroundService error=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

            }
        }
    }

    /**
     * Does nothing unless a binding was completed and a context exists. The listener is
     * unregistered before shutdown so the service stops calling back into this client. A
     * RemoteException from either call is only printed, so unbinding, stopping the service and
     * resetting the state still happen.
     */
    public void disconnect() {
        if (this.connected && this.context != null) {
            if (this.remoteService != null) {
                try {
                    this.remoteService.unregisterListener(this.resultCallback);
                    this.remoteService.shutdown();
                } catch (android.os.RemoteException ex) {
                    ex.printStackTrace();
                }
            }

            this.context.unbindService(this.serviceConnection);
            this.context.stopService(new Intent(this.context, CloudService.class));
            this.connected = false;
            this.remoteService = null;
        }
    }

    public void logout() {
        if (remoteService != null) {
            try {
                remoteService.logout();
            } catch (android.os.RemoteException ex) {
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

            }
        }
    }

    /**
     * Empty or null messages are dropped. When unbound, the message is not queued: only a bind is
     * started, so the caller must send again after connecting.
     */
    public void sendMessage(String message) {
        if (!TextUtils.isEmpty(message)) {
            if (this.remoteService != null) {
                try {
                    Logger.info(TAG, "\u5f85\u53d1\u9001\u6d88\u606f\uff1a" + message);
                    this.remoteService.sendRaw(message);
                } catch (android.os.RemoteException ex) {
                    Logger.error(TAG, "\u6d88\u606f\u8fdb\u7a0b\u672a\u542f\u52a8\uff0cerror=" + ex.getMessage());
                    ex.printStackTrace();
                    if (ex instanceof DeadObjectException) {
                        AppConfig2.serviceClient.bindService();
                    }

                }
            } else {
                this.bindService();
            }
        }
    }

    /**
     * Returns false both for a real false and when the call cannot be made. In either failure case
     * a rebind is started, so a later call may succeed.
     */
    public boolean isConnecting() {
        if (this.remoteService != null) {
            try {
                boolean loggedIn = this.remoteService.isConnecting();
                return loggedIn;
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "\u6d88\u606f\u8fdb\u7a0b\u672a\u542f\u52a8\uff0cerror=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

                return false;
            }
        } else {
            this.bindService();
            return false;
        }
    }

    public boolean isLoggedIn() {
        if (this.remoteService != null) {
            try {
                boolean loggedIn = this.remoteService.isLoggedIn();
                return loggedIn;
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "\u6d88\u606f\u8fdb\u7a0b\u672a\u542f\u52a8\uff0cerror=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

                return false;
            }
        } else {
            this.bindService();
            return false;
        }
    }

    /**
     * Unlike isConnecting and isLoggedIn, this returns false without starting a bind when
     * remoteService is null.
     */
    public boolean isUnsubscribed() {
        if (this.remoteService != null) {
            try {
                boolean online = this.remoteService.isUnsubscribed();
                return online;
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "消息进程未启动，error=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

                return false;
            }
        } else {
            return false;
        }
    }

    public void enterBackground() {
        if (remoteService != null) {
            try {
                remoteService.enterBackground();
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "消息进程未启动，error=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

            }
        }
    }

    /**
     * When unbound, sets pendingRegister instead, and onServiceConnected performs the deferred
     * registerClient after the binding is made.
     */
    public void enterForeground() {
        if (this.remoteService != null) {
            this.registerClient();
        } else {
            this.pendingRegister = true;
        }
    }

    /**
     * Returns 0 when unbound or on a remote failure, which callers cannot tell apart from a status
     * of 0 reported by the service.
     */
    public int getConnectState(String deviceId) {
        if (this.remoteService != null) {
            try {
                return this.remoteService.queryStatus(deviceId);
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "消息进程未启动，error=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Stores the callback before binding so that onServiceConnected can report the server-time
     * result to it.
     */
    public void init(RalvitraSDK.IInitCallback callback) {
        this.initCallback = callback;
        this.bindService();
    }

    /**
     * Safe to call repeatedly: every failure path in this class comes back here. For the brands
     * listed, the service is stopped first so that the following start creates a fresh instance.
     */
    public void bindService() {
        if (this.context != null) {
            String brand = Build.BRAND;
            if (brand.equalsIgnoreCase("htc") || brand.equalsIgnoreCase("motorola") || brand.equalsIgnoreCase("T607F")) {
                Logger.info(TAG, "bindService stopService");
                this.context.stopService(new Intent(this.context, CloudService.class));
            }
            try {
                // From API 26 on, startService can throw IllegalStateException when the app is not
                // allowed to start a background service. That exception is only logged, and the
                // bind below still runs.
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        this.context.startService(new Intent(this.context, CloudService.class));
                    } catch (IllegalStateException startEx) {
                        Log.d(TAG, "startService: " + startEx);
                    }
                }else{
                    this.context.startService(new Intent(this.context, CloudService.class));
                }
                // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service if the
                // start above did not. Any other exception from starting or binding is caught and
                // logged.
                this.context.bindService(new Intent(this.context, CloudService.class), this.serviceConnection, 1);
            }catch (Exception ex){
                Log.d(TAG, "bindService: " + ex);
            }

        }
    }

    public void removeDevicePassword(String deviceId) {
        if (this.remoteService != null) {
            try {
                this.remoteService.removeDevicePassword(deviceId);
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "\u6d88\u606f\u8fdb\u7a0b\u672a\u542f\u52a8\uff0cerror=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

            }

        }
    }

    public void closeServerConnection() {
        if (this.remoteService != null) {
            try {
                this.remoteService.closeServerConnection();
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "\u6d88\u606f\u8fdb\u7a0b\u672a\u542f\u52a8\uff0cerror=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

            }

        }
    }

    public void savePassword(String password) {
        if (this.remoteService != null) {
            try {
                this.remoteService.savePassword(password);
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "\u6d88\u606f\u8fdb\u7a0b\u672a\u542f\u52a8\uff0cerror=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

            }

        }
    }

    /**
     * On a dead binder this only logs and does not rebind, unlike most methods here.
     */
    public void saveLoginAddress(String address) {
        if (this.remoteService != null) {
            try {
                this.remoteService.saveLoginAddress(address);
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "\u6d88\u606f\u8fdb\u7a0b\u672a\u542f\u52a8\uff0cerror=" + ex.getMessage());
                ex.printStackTrace();
            }

        }
    }

    public User getCurrentUser() {
        if (this.remoteService != null) {
            try {
                User user = this.remoteService.getUser();
                return user;
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "\u6d88\u606f\u8fdb\u7a0b\u672a\u542f\u52a8\uff0cerror=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

                return null;
            }
        } else {
            return null;
        }
    }

    public void setAlias(String account, String value) {
        if (this.remoteService != null) {
            try {
                this.remoteService.setAlias(account, value);
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "消息进程未启动，error=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

            }

        }
    }

    /**
     * Does nothing when unbound. A login is sent only when the service is neither connecting nor
     * logged in. If it is already logged in, success (1007 with flag false) is dispatched locally
     * instead. If it is connecting but not yet logged in, nothing happens. isConnecting and
     * isLoggedIn each make their own remote call.
     */
    public void login(User user, int mode) {
        if (remoteService != null) {
            if (!this.isConnecting() && !this.isLoggedIn()) {
                try {
                    remoteService.login(user, mode);
                } catch (android.os.RemoteException ex) {
                    Logger.error(TAG, "消息进程未启动，error=" + ex.getMessage());
                    ex.printStackTrace();
                    if (ex instanceof DeadObjectException) {
                        this.bindService();
                    }

                }
            } else if (isLoggedIn()) {
                AppConfig2.wanConnected = true;
                MsgListenerManager.getInstance().dispatchResult(1007, false, "");
            }

        }
    }

    public void putDevicePassword(String deviceId, String password) {
        if (this.remoteService != null) {
            try {
                this.remoteService.putDevicePassword(deviceId, password);
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "消息进程未启动，error=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

            }

        }
    }

    public void setBackground(boolean background) {
        if (this.remoteService != null) {
            try {
                this.remoteService.setBackground(background);
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "消息进程未启动，error=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

            }

        }
    }

    /**
     * Like saveLoginAddress, a failure is only logged and no rebind is attempted.
     */
    public void closeDeviceConnection(String deviceId) {
        if (this.remoteService != null) {
            try {
                this.remoteService.closeDeviceConnection(deviceId);
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "消息进程未启动，error=" + ex.getMessage());
                ex.printStackTrace();
            }

        }
    }

    /**
     * When bound, the setting goes straight to the service; otherwise all three values are kept
     * and pendingFileLog makes onServiceConnected apply them.
     */
    public void enableFileLog(boolean enabled, String path, int level) {
        if (this.remoteService != null) {
            try {
                this.remoteService.setFileLog(enabled, path, level);
            } catch (android.os.RemoteException ex) {
                Logger.error(TAG, "enableFileLog error=" + ex.getMessage());
                ex.printStackTrace();
                if (ex instanceof DeadObjectException) {
                    this.bindService();
                }

            }
        } else {
            this.fileLogEnabled = enabled;
            this.logPath = path;
            this.logLevel = level;
            this.pendingFileLog = true;
        }

    }

    /**
     * Public so it can be passed to bind and unbind. The same instance must be used for both
     * calls, or unbindService will not match the binding.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.info(TAG, "================Service connected.================");
            Logger.info("Service Connected", "pid:" + android.os.Process.myPid());
            // The server-time request is issued before remoteService is assigned. Its callback
            // touches only AppConfig2 and initCallback, not the binder.
            RalvitraSDK.getRequestManager().getServerTime(new HttpCallback<ServerTime>() {
                @Override
                public void onSuccess(ServerTime serverTime) {
                    Logger.debug(TAG, "获取服务器时间成功");
                    if (null != serverTime) {
                        // offset between server clock and local clock
                        AppConfig2.serverTimeOffset = serverTime.getTs() - System.currentTimeMillis();
                        if (null != initCallback) {
                            initCallback.onSuccess();
                            initCallback = null;
                        }
                    }else{
                        // A null body is routed through the same failure path with a locally built
                        // error JSON, so initCallback always gets exactly one outcome.
                        onFailed("{\"code\":\"-1002\",\"msg\":\"获取服务器时间失败\"}");
                    }
                }

                @Override
                public void onFailed(String errorMessage) {
                    Logger.log("获取服务器时间出错：" + errorMessage);
                    if (null != initCallback) {
                        initCallback.onFailed(errorMessage);
                        initCallback = null;
                    }
                }
            });
            // Assigned before the replays below, because enableFileLog, isConnecting, isLoggedIn,
            // getCurrentUser and login all check remoteService and would otherwise defer the
            // request again or skip it.
            remoteService = ICloudService.Stub.asInterface(service);

            try {
                if (pendingFileLog) {
                    enableFileLog(fileLogEnabled, logPath, logLevel);
                }

                // The listener is registered before the login decision, so results of a login
                // started just below reach resultCallback.
                connected = true;
                remoteService.registerListener(resultCallback);
                // Resumes the session state held by the service. While it is connecting, only the
                // user is refreshed and 9004 is dispatched. When it is already logged in, success
                // is dispatched locally. Otherwise a new login is sent with mode 10002.
                if (AppConfig2.currentUser.canLogin()) {
                    if (isConnecting()) {
                        AppConfig2.currentUser = getCurrentUser();
                        MsgListenerManager.getInstance().dispatchMessage(MsgListenerManager.MsgType.OTHER, 9004, "");
                    } else if (isLoggedIn()) {
                        Logger.info(TAG, "用户后台已登录");
                        AppConfig2.wanConnected = true;
                        AppConfig2.currentUser = getCurrentUser();
                        MsgListenerManager.getInstance().dispatchResult(1007, true, "");
                        Logger.info(TAG, "长连接服务器登录成功！");
                    } else {
                        login(AppConfig2.currentUser, 10002);
                    }
                }

                // The flag is cleared before the call, so a failure inside registerClient does not
                // replay it on the next connection.
                if (pendingRegister) {
                    pendingRegister = false;
                    registerClient();
                }

            } catch (android.os.RemoteException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.error(TAG, "================Service disconnected.================");
            // Only the proxy is cleared; connected stays true, so a later disconnect still unbinds
            // and stops the service.
            remoteService = null;
        }
    };
    /**
     * Receives the service's callbacks on a binder thread and turns them into AppConfig2 updates
     * and MsgListenerManager dispatches.
     */
    private ICloudCallback resultCallback = new ICloudCallback.Stub() {
        @Override
        public void notifyMessage(Message msg) {
            Logger.info(TAG, "handleResult : " + msg.what);
            Bundle data = msg.getData();
            // The Bundle needs this class loader to rebuild the SDK's Parcelable result classes;
            // without it, getParcelable cannot find them.
            data.setClassLoader(this.getClass().getClassLoader());
            // Results are matched by runtime type. Any type not tested below, and a Result whose
            // code is not 10006, is silently ignored.
            Parcelable parcelable = data.getParcelable("message");
            Object result;
            if (parcelable instanceof LoginResult) {
                result = (LoginResult) parcelable;
                // On success the login fields are copied into the shared user: userId becomes
                // loginName, token becomes password, name becomes APIkey, sessionId becomes
                // openId, and the login type becomes type. On failure, checkResult has already
                // dispatched the error.
                if (this.checkResult((Result) result)) {
                    Logger.info(TAG, "登录服务器登录成功！");
                    AppConfig2.currentUser.setLoginName(((LoginResult) result).getUserId());
                    AppConfig2.currentUser.setPassword(((LoginResult) result).getToken());
                    AppConfig2.currentUser.setAPIkey(((LoginResult) result).getName());
                    AppConfig2.currentUser.setOpenId(((LoginResult) result).getSessionId());
                    AppConfig2.currentUser.setType(((LoginResult) result).getLoginType());
                }
            } else if (parcelable instanceof ConnectResult) {
                result = (ConnectResult) parcelable;
                // On success the user is refreshed from the service, 1007 is dispatched with a
                // flag of code == 10002, and 9019 is dispatched with a flag of status == 1.
                if (this.checkResult((Result) result)) {
                    AppConfig2.wanConnected = true;
                    AppConfig2.currentUser = getCurrentUser();
                    MsgListenerManager.getInstance().dispatchResult(1007, ((ConnectResult) result).getCode() == 10002, "");
                    MsgListenerManager.getInstance().dispatchMessage(MsgListenerManager.MsgType.OTHER, 9019, ((ConnectResult) result).getStatus() == 1);
                    Logger.info(TAG, "长连接服务器登录成功！,是否有离线消息:" + (((ConnectResult) result).getStatus() == 1));
                }
            } else {
                DeviceManager2 deviceManager;
                if (parcelable instanceof BroadcastResult) {
                    result = (BroadcastResult) parcelable;
                    new AddDeviceMessage(((BroadcastResult) result).getType(), ((BroadcastResult) result).getMessage(), ((BroadcastResult) result).getFrom(), ((BroadcastResult) result).getExtra());
                    deviceManager = DeviceManager2.getInstance();
                    deviceManager.getDevice(((BroadcastResult) result).getType());
                } else if (parcelable instanceof LocalLoginResult) {
                    result = (LocalLoginResult) parcelable;
                    // The token is used as the device id. The device's flag is set from the
                    // success value, and the LAN-online event is dispatched even when no device
                    // matches.
                    Device device = DeviceManager2.getInstance().getDevice(((LocalLoginResult) result).getToken());
                    if (device != null) {
                        device.setIsOld(((LocalLoginResult) result).isSuccess());
                    }

                    MsgListenerManager.getInstance().dispatchEvent(MsgListenerManager.MsgType.LANONLINE, ((LocalLoginResult) result).getToken());
                    Logger.info(TAG, "LocalLoginResult deviceId:" + ((LocalLoginResult) result).getToken() + ",device:" + device);
                } else if (parcelable instanceof Result && ((Result) parcelable).getResultCode() == 10006) {
                    Logger.info(TAG, "ChannelMessage timeout...");
                }
            }

        }

        @Override
        public void notifyKickout(String msg) {
            try {
                MessageManager2.getInstance().handleMessage(msg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

        }

        // Returns true only when resultCode is 0, and then dispatches nothing. For a non-zero
        // code, nothing is dispatched when msgCode is 0. When msgCode is 1009, resultCode
        // 9991–9995 maps to a client type and a KICKOUT event is raised; for example, 9992 becomes
        // IOS, and any other code becomes a 1009 result carrying the raw code.
        private boolean checkResult(Result result) {
            int resultCode = result.getResultCode();
            if (resultCode != 0) {
                if (result.getMsgCode() != 0) {
                    if (result.getMsgCode() == 1009) {
                        // result code tells which client type kicked this one out
                        EnumData.ClientType clientType = null;
                        switch (resultCode) {
                            case 9991:
                                clientType = EnumData.ClientType.ANDROID;
                                break;
                            case 9992:
                                clientType = EnumData.ClientType.IOS;
                                break;
                            case 9993:
                                clientType = EnumData.ClientType.WINDOW;
                                break;
                            case 9994:
                                clientType = EnumData.ClientType.WEB;
                                break;
                            case 9995:
                                clientType = EnumData.ClientType.WEIXIN;
                                break;
                            default:
                                break;
                        }

                        if (clientType != null) {
                            MsgListenerManager.getInstance().dispatchEvent(MsgListenerManager.MsgType.KICKOUT, clientType);
                        } else {
                            MsgListenerManager.getInstance().dispatchResult(1009, false, resultCode);
                        }
                    } else {
                        // For any other msgCode, the result is dispatched with a flag that is true
                        // only for Login or Connect results with code 10002. It carries the
                        // content when present, or the raw resultCode otherwise.
                        boolean loginFlag = false;
                        if (result instanceof LoginResult) {
                            loginFlag = ((LoginResult) result).getCode() == 10002;
                        } else if (result instanceof ConnectResult) {
                            loginFlag = ((ConnectResult) result).getCode() == 10002;
                        }

                        if (result.getContent() != null) {
                            MsgListenerManager.getInstance().dispatchResult(result.getMsgCode(), loginFlag, result.getContent());
                        } else {
                            MsgListenerManager.getInstance().dispatchResult(result.getMsgCode(), loginFlag, resultCode);
                        }
                    }
                }

                return false;
            } else {
                return true;
            }
        }

        @Override
        public void notifyEvent(int what, String extras) {
            if (what == 10002) {
                AppConfig2.wanConnected = false;
                MsgListenerManager.getInstance().dispatchEvent(MsgListenerManager.MsgType.WANALLOFFLINE, null);
            } else if (what == 10003) {
                MsgListenerManager.getInstance().dispatchEvent(MsgListenerManager.MsgType.LANOFFLINE, extras);
            } else if (what == 10004) {
                Logger.info(TAG, "登录类型：" + extras);
                // extras must be numeric for 10004. For example, "3" becomes 3 and is passed to
                // ClientType.valueOf, while "abc" is logged and dropped before any parsing.
                if (!RalvitraUtils.isNumeric(extras)) {
                    Logger.info(TAG, "登录类型错误：无此登录类型。");
                    return;
                }

                int type = Integer.valueOf(extras);
                MsgListenerManager.getInstance().dispatchEvent(MsgListenerManager.MsgType.KICKOUT, EnumData.ClientType.valueOf(type));
            } else if (what != 10005) {
                Logger.info(TAG, "收到消息进程普通消息：" + what + "\t\tcontent:" + extras);
                MsgListenerManager.getInstance().dispatchMessage(MsgListenerManager.MsgType.OTHER, what, extras);
            }
        }
    };
}
