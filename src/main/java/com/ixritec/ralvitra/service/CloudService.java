package com.ixritec.ralvitra.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.ixritec.ralvitra.R;
import com.ixritec.ralvitra.bean.Connection;
import com.ixritec.ralvitra.bean.export.User;
import com.ixritec.ralvitra.connection.ConnectionManager;
import com.ixritec.ralvitra.connection.MessageRouter;
import com.ixritec.ralvitra.manager.SettingsManager;
import com.ixritec.ralvitra.util.AppConfig2;
import com.ixritec.ralvitra.util.Logger;
import com.ixritec.ralvitra.util.Server;
import com.ixritec.ralvitra.util.export.Constant;
import com.zlx.processmonitor.Watcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 云端数据服务
 */
public class CloudService extends Service {

	private static final String TAG = CloudService.class.getSimpleName();

	private static final int NOTIFICATION_ID = -1001;

	private final RemoteCallbackList<ICloudCallback> callbacks = new RemoteCallbackList<>();

	private CloudMessageHandler handler = new CloudMessageHandler();

	public static CloudService instance;
	private boolean initialized = false;
	private int jobId = 8;

	public CloudService() {

	}

	private final ICloudService.Stub binder = new ICloudService.Stub() {

		@Override
		public void registerListener(ICloudCallback listener) {
			if (listener != null) {
				callbacks.register(listener);
			}

		}

		@Override
		public void unregisterListener(ICloudCallback listener) {
			if (listener != null) {
				callbacks.unregister(listener);
			}
		}

		@Override
		public boolean isLoggedIn() {
			return ConnectionManager.getInstance().isLoggedIn();
		}

		@Override
		public void startForeground() {
			startForegroundNotification();
		}

		@Override
		public void logout() {
			ConnectionManager.getInstance().requestLogout();
			ConnectionManager.devicePasswords.clear();
		}

		@Override
		public void closeServerConnection() {
			ConnectionManager.getInstance().requestServerLogout();
		}

		@Override
		public void enterForeground() {
			ConnectionManager.getInstance().enterForeground();
		}

		@Override
		public void sendRaw(String message) throws RemoteException {
			MessageRouter.getInstance().sendRaw(message);
		}

		@Override
		public void shutdown() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Intent intent = new Intent(CloudService.this, JobHandleService.class);
				stopService(intent);
			}
			logout();
			System.exit(0);
		}

		@Override
		public void enterBackground() {
			ConnectionManager.getInstance().enterBackground();
		}

		@Override
		public int queryStatus(String did) {
			Connection conn = ConnectionManager.getInstance().getConnection(did);
			if (conn != null && conn.isAuthenticated()) {
				return ((conn.isWan()) ? 2 : 1);
			}
			return 0;
		}

		@Override
		public boolean isUnsubscribed() {
			return ConnectionManager.getInstance().isUnsubscribed();
		}

		@Override
		public void login(User u, int rememberPwd) {
			ConnectionManager.getInstance().login(u, rememberPwd);
		}

		@Override
		public void setBackground(boolean b) {
			ConnectionManager.getInstance().setBackground(b);
		}

		@Override
		public void saveLoginAddress(String address) throws RemoteException {
			SharedPreferences sp = AppConfig2.context.getSharedPreferences("ralvitra_sp_service_file",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("loginAddr", address);
			editor.commit();
		}

		@Override
		public User getUser() {
			return AppConfig2.currentUser;
		}

		@Override
		public void savePassword(String password) {
			AppConfig2.currentUser.setPassword(password);
			SharedPreferences sp = AppConfig2.context.getSharedPreferences("ralvitra_sp_service_file",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("userPassword", password);
			editor.commit();
		}

		@Override
		public void sendMessage(String did, String data, int type) {
			ConnectionManager.getInstance().addConnection(did, data, type, false);
		}

		@Override
		public void putDevicePassword(String did, String passcode) {
			ConnectionManager.devicePasswords.put(did, passcode+passcode);
		}

		@Override
		public void closeDeviceConnection(String device) {
			ConnectionManager.getInstance().closeDeviceConnection(device);
		}

		@Override
		public void setFileLog(boolean enable, String path, int level) {
			Logger.setFileLogEnabled(enable);
			Logger.setFileLogPath(instance.getApplication(), path);
			Logger.setLogLevel(level);
			SettingsManager.save(new String[]{"enableFileLog"}, new Boolean[]{enable});
			SettingsManager.save(new String[]{"fileLogPath"}, new String[]{path});
		}

		@Override
		public boolean isConnecting() {
			return ConnectionManager.getInstance().isConnecting();
		}

		@Override
		public void removeDevicePassword(String did) {
			ConnectionManager.devicePasswords.remove(did);
		}

		@Override
		public void setAlias(String did, String alias) {}
	};

	// 登录参数读取和校验
	private void loadLoginPrefs() {
		SharedPreferences sp = getSharedPreferences("ralvitra_sp_service_file", Context.MODE_PRIVATE);

		String username = sp.getString("username", null);
		String userPwd = sp.getString("userPassword", null);

		int type = sp.getInt("userType", 1);
		AppConfig2.currentUser.setUsername(username);
		AppConfig2.currentUser.setType(Constant.USER_LOGIN_TYPE.valueOf(type));

		if (sp.getBoolean("autoLogin", true)) {
			AppConfig2.currentUser.setPassword(userPwd);
		} else {
			AppConfig2.currentUser.setPassword("");
			sp.edit().putString("userPassword", "").apply();
		}

		String addr = sp.getString("loginAddr", null);
		if(addr != null && addr.contains(":")) {
			Server.loginAddr = addr.split(":")[0];
			Server.loginPort = Integer.parseInt(addr.split(":")[1]);
		}
	}

	// 没有UI注册时从sp恢复登录信息
	private void restoreLoginState() {
		if (callbacks.beginBroadcast() == 0) {
			// 目前没有UI注册进来，从service sp中刷新
			SharedPreferences sp = getSharedPreferences("ralvitra_sp_service_file", Context.MODE_PRIVATE);
			String username = sp.getString("username", null);
			String userPwd = sp.getString("userPassword", null);
			AppConfig2.currentUser.setLoginName(username);
			AppConfig2.currentUser.setPassword(userPwd);
		}
		callbacks.finishBroadcast();
	}

	private void startForegroundNotification() {
		Logger.info(TAG, "startForeground");
		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (notificationManager == null) {
			Logger.error(TAG, "startForeground notificationManager null");
			return;
		}

		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final int importance = NotificationManager.IMPORTANCE_DEFAULT;

			@SuppressLint("WrongConstant") final NotificationChannel channel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), getString(R.string.foreground_service), importance);
			notificationManager.createNotificationChannel(channel);

			notification = new Notification.Builder(this, String.valueOf(NOTIFICATION_ID)).build();
		} else {
			notification = new Notification();
		}

		startForeground(NOTIFICATION_ID, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.info(TAG, "service binded...");
		try {
			final Watcher watcher = new Watcher(this);
			watcher.watch();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
			if (jobScheduler != null) {
				jobScheduler.cancel(jobId);

				JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(this, JobHandleService.class));
				builder.setPersisted(false);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					builder.setMinimumLatency(1000 * 30);
				}
				else {
					builder.setPeriodic(1000 * 30);
				}
				builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

				boolean success = jobScheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS ? true : false;

				Logger.debug(TAG,"jobscheduler schedule success : " + success);
			}
		}

		restoreLoginState();

		return binder;
	}

	/**
	 * 系统回调
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		SettingsManager.init(this);
		boolean fileLogEnable = SettingsManager.get("enableFileLog", false);
		String path = SettingsManager.get("fileLogPath", "");
		Logger.setFileLogEnabled(fileLogEnable);

		if (!TextUtils.isEmpty(path)) {
			Logger.setFileLogPath(this.getApplication(), path);
		}
		Logger.info(TAG, "Service create enableFileLog : " + fileLogEnable);
		Logger.debug(TAG, "onCreate handler address : " + handler + "," + this);
		handler.addHandler(handler);
		EventBus.getDefault().register(this);
		CloudService.instance = this;
		initialized = true;

		loadLoginPrefs();

		if (!ConnectionManager.getInstance().isAlive()) {
			ConnectionManager.resetInstance();
			// 启动ConnectionManager线程
			ConnectionManager.getInstance().start();
			Logger.info(TAG, "Start message manager thread.");
		} else {
			Logger.info(TAG, "Restart message manager thread.");
			ConnectionManager.getInstance().resumeRunning();
		}
	}

	@Override
	public void onDestroy() {
		Logger.info(TAG, "================Service destroyed==================");
		CloudService.instance = null;
		super.onDestroy();
		// 注销事件总线
		EventBus.getDefault().unregister(this);
		stopForeground(true);
		// 请求断开服务器链接
		ConnectionManager.getInstance().requestLogout();

		ConnectionManager.getInstance().stopRunning();

		callbacks.kill();
		handler.removeHandler(handler);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(CloudService.this, JobHandleService.class);
			stopService(intent);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.error(TAG, "~MEMORY LOW~");
		System.gc();
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onReceiveMessage(Message msg) {
		Logger.debug(TAG, "event bus onReceiveMessage : " + msg.what);
		dispatchToClients(msg);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.info(TAG, "Received start did " + startId + ": " + intent + ",flags:" + flags);
		if (!initialized) {
			loadLoginPrefs();
		}
		initialized = false;
		return START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Logger.info(TAG, "onTaskRemoved: stop foreground and self");
		try {
			stopForeground(true);
		} catch (Exception e) {
			// NOP
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				Intent intent = new Intent(CloudService.this, JobHandleService.class);
				stopService(intent);
			} catch (Exception e) {
				// NOP
			}
		}
		stopSelf();
	}

	public void logDirectMessage(Message msg) {
		Logger.debug(TAG, "sendMsgToMainDirect : " + msg.what + ", " + msg.obj);
	}

	// 把消息发送到UI
	private void dispatchToClients(Message msg) {
		Logger.info(TAG, "sendMsgToMain");
		int n = callbacks.beginBroadcast();
		Logger.info(TAG, "sendMsgToMain n:" + n);
		if (n == 0) {
			// 发送广播
			if (msg.what == 10004) {
				Intent msgKickoutIntent = new Intent();
				msgKickoutIntent.setAction("com.ralvitra.sdk.msgKickout");
				msgKickoutIntent.putExtra("msgKickoutFrom", (String) msg.obj);
				sendBroadcast(msgKickoutIntent);
			}
		} else {
			for (int i = 0; i < n; i++) {
				try {
					if (msg.what == 10001) {
						callbacks.getBroadcastItem(i).notifyMessage(msg);
					} else if (msg.what == 10000) {
						if(msg.obj == null) {
							Logger.error(TAG,"消息体为空，中止向UI进程发送");
						}
						else{
							callbacks.getBroadcastItem(i).notifyKickout((String)msg.obj);
						}
					} else {
						callbacks.getBroadcastItem(i).notifyEvent(msg.what, (String)msg.obj);
					}
				} catch (Exception e) {
					Logger.info(TAG, "sendMsgToMain Exception:" + e.getMessage());
					e.printStackTrace();
					if (e instanceof DeadObjectException) {
						Logger.info(TAG, "DeadObjectException" + callbacks.getBroadcastItem(i));
						callbacks.unregister(callbacks.getBroadcastItem(i));
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN
								&& callbacks.getRegisteredCallbackCount() == 0) {
							Logger.info(TAG, "CallbackDied runInBackGroud");
							ConnectionManager.getInstance().enterBackground();
						}
					}
				}
			}
			// 告诉RemoteCallbackList所有数据已经广播完毕
			callbacks.finishBroadcast();
		}

	}

	public void addMessageHandler() {
		Logger.debug(TAG, "addMsgHandler handler : " + handler);
		handler.addHandler(handler);
	}

	class CloudMessageHandler extends MessageDispatcher {

		@Override
		public void dispatchMessage(Message msg) {

			Logger.info(TAG, "dispatchMessage");
		}
	}

	public static class CloudInnerService extends Service {

		@Override
		public IBinder onBind(Intent intent) {
			throw new UnsupportedOperationException("Not yet implemented");
		}

		@Override
		public void onCreate() {
			Log.d(TAG, "InnerService -> onCreate");
			super.onCreate();
		}

		@Override
		public void onDestroy() {
			Logger.debug(TAG, "InnerService -> onDestroy");
			super.onDestroy();
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			Logger.debug(TAG, "InnerService -> onStartCommand");
			final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			if (notificationManager == null) {
				Logger.error("GrayInnerService", "onStartCommand notificationManager null");
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}

			Notification notification;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				final int importance = NotificationManager.IMPORTANCE_DEFAULT;

				@SuppressLint("WrongConstant") final NotificationChannel channel = new NotificationChannel(String.valueOf(NOTIFICATION_ID), getString(R.string.foreground_service), importance);
				notificationManager.createNotificationChannel(channel);

				notification = new Notification.Builder(this, String.valueOf(NOTIFICATION_ID)).build();
			} else {
				notification = new Notification();
			}

			startForeground(NOTIFICATION_ID, notification);
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
	}

}
