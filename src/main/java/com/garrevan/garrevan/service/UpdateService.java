/*
 * Downloads an APK from the URL passed in the start intent and hands it off for installation,
 * running as a foreground service that shows a progress notification. onCreate builds that
 * notification, using the platform builder on API 26+ and the compat builder below, and posts it
 * under id 101. onStartCommand derives the file name and save directory, then starts UpdateTask on
 * a new thread. UpdateTask calls downloadFile, which writes the response to disk and refreshes
 * notification 101, then posts a result message to the main-thread handler, which either installs
 * the file or reports the failure. The downloading flag is shared across threads: while it is set,
 * new starts are ignored, and the handler clears it on either result.
 */
package com.garrevan.garrevan.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.CommonUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.NetworkUtils;
import com.garrevan.base.util.PermissionUtil;
import com.garrevan.baseapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateService extends Service {
	private static final String TAG = "UpdateService";

	/**
	 * Message codes sent from the worker thread to handler; any other code makes the handler stop
	 * the service.
	 */
	private static final int MSG_DOWNLOAD_DONE 		= 0;
	private static final int MSG_DOWNLOAD_FAILED 	= 1;

	/**
	 * Intent extra key for the download URL; the retry PendingIntent reuses it to restart the same
	 * download.
	 */
	public static final String UPDATE_URL_KEY = "update_url";

	private String saveDir;	// 保存app的目录
	private String fileName;  // 保存的apk文件名
	private String downloadUrl;// 要下载的app的网络路径
	/**
	 * Application label used in the notification title and text; it stays null if the package
	 * lookup throws.
	 */
	private String appName;
	 
 //创建通知管理
 	private NotificationManager notificationManager;
 	/**
 	 * onCreate creates only one of these two builders, chosen by SDK level; later progress and
 	 * failure updates pick the builder by the same check, so the checks must stay in step.
 	 */
 	private Notification.Builder builder;
 	private NotificationCompat.Builder compatBuilder;

	/**
	 * Set on the worker thread once the response check passes, then read and cleared on the main
	 * thread; it also decides which failure toast is shown.
	 */
	private boolean downloading = false;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			appName = getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Notification not;
		// Notification channels exist only from API 26, so the channel must be created before the
		// builder references its id.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel notificationChannel = new NotificationChannel("appUpgradeNotify", getString(R.string.notify_channel_name_upgrade), NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);

			builder = new Notification.Builder(AppContext.context, "appUpgradeNotify");
			builder.setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(false)
					.setOnlyAlertOnce(true)
					// 第三个参数，indeterminate表示是否为不确定进度条
					.setProgress(0, 0, true)
					.setContentTitle(getString(R.string.app_download_update, appName))
					.setContentText(getString(R.string.app_download_update, appName));
			not = builder.build();
		} else {
			compatBuilder = new NotificationCompat.Builder(this, "appUpgradeNotify");
			compatBuilder.setSmallIcon(R.drawable.ic_launcher)
					.setAutoCancel(false)
					// 第三个参数，indeterminate表示是否为不确定进度条
					.setProgress(0, 0, true)
					.setContentTitle(getString(R.string.app_download_update, appName))
					.setContentText(getString(R.string.app_download_update, appName));
			not = compatBuilder.build();
		}
	    // Id 101 is the same id that the progress updates, the failure notice and the cancel call
	    // use.
	    startForeground(101, not);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start that arrives while a download is running is ignored.
		if(downloading){
			return START_NOT_STICKY;
		}
		
		downloadUrl = intent.getStringExtra(UPDATE_URL_KEY);
		LogUtils.logError(TAG, "url:" + downloadUrl);
		if(downloadUrl != null && downloadUrl.contains(".apk")){
			// For a URL ending in /dl/app-1.2.apk?v=3, the name runs from after the last slash to
			// four characters past the first .apk, giving app-1.2.apk.
			fileName = downloadUrl.substring(downloadUrl.lastIndexOf("/")+1, downloadUrl.indexOf(".apk")+4);
			LogUtils.logError(TAG, "fileName:" + fileName);

            // The public storage root is used only when media is mounted and write permission is
            // held; otherwise the service falls back to the constant directory.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
                    PermissionUtil.checkPermission(AppContext.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                saveDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            } else {
                LogUtils.logInfo(TAG, "onStartCommand 没有存储权限，使用私有目录");
                saveDir = Constant.cloudBaseDirAlt;
            }
			// Network I/O runs off the main thread, and its results come back through handler.
			new Thread(new UpdateTask(), "UpdateService").start();
		}else{
			CommonUtils.showToastRes(this, R.string.illegal_app_addr);
			LogUtils.logWarn(TAG, "illegal app url:" + downloadUrl);
		}
		return START_NOT_STICKY;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
        @Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_DOWNLOAD_DONE:  
				installApk();
				break;
			case MSG_DOWNLOAD_FAILED: 
				// If the flag is still false, the failure happened before the response check
				// passed (a bad URL, no connection or a 404), so a network or server toast is
				// shown; otherwise the transfer broke partway and a toast appears only for a
				// forced update.
				if(!downloading){
					if(!NetworkUtils.isNetworkAvailable(UpdateService.this)){
						CommonUtils.showShortToastRes(R.string.tip_network_unavailable);
					}else{
						CommonUtils.showShortToastRes(R.string.tip_server_unconnect);
					}
				}else{
					// 强制升级时提示APP更新失败
					if(AppContext.appVersion.getForce() == 1){
						CommonUtils.showShortToastRes(R.string.tip_app_download_fail);
					}
				}
				// Broadcast 1033 is sent on every failure, and the flag is then cleared so a new
				// start is accepted.
				BroadcastHandler.sendMsg(1033);
				downloading = false;
				break;
			default:
				stopSelf();
			}
		}
	};

	private void installApk(){
		// Clearing the flag first lets the service accept another start.
		downloading = false;

		// On API 26+ the saved path is broadcast with code 1039 and the service keeps running;
		// below that the installer is launched directly.
		if (Build.VERSION.SDK_INT >= 26) {
			BroadcastHandler.sendMsg(1039, saveDir + File.separator + fileName);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// From Android N, file URIs can't be passed to other apps, so a FileProvider content
			// URI with a temporary read grant is used; its authority must match the provider
			// declared for this package.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				//provider authorities
				Uri contentUri = FileProvider.getUriForFile(AppContext.context, getPackageName() + ".fileProvider", new File(saveDir, fileName));
				intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
				// 授予目录临时共享权限
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}else{
				intent.setDataAndType(Uri.fromFile(new File(saveDir, fileName)), "application/vnd.android.package-archive");
			}
			startActivity(intent);
			stopSelf();
			System.exit(0); 
		}
	}

	/**
	 * Writes the response body to saveDir/fileName, replacing any earlier content, and returns the
	 * byte count; when it returns zero the caller posts no message at all.
	 */
	private long downloadFile(String download_url)throws Exception{
		URL url;
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		FileOutputStream fos = null;
		try {  
			url = new URL(download_url);
			conn = (HttpURLConnection) url.openConnection();
			// Allows 10 seconds to connect and 20 seconds for each read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			int length = conn.getContentLength();
			// Only 404 is rejected here; other error statuses make getInputStream throw instead.
			if(conn.getResponseCode()==404){
				throw new Exception("fail!");
			}
			downloading = true;
			inputStream = conn.getInputStream();
			File file = new File(saveDir, fileName);
			if(!file.exists()){
				file.createNewFile();
			}

			fos = new FileOutputStream(file,false);
			byte[] buffer = new byte[2048];
			int len;
			int per = 0;
			long total = 0;
			while ((len = inputStream.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
				total += len;
				// Percent is computed from bytes so far over Content-Length: 51,200 of 204,800
				// bytes gives 25.
				int progress= (int) (total * 100 / (length*1.0));
				// The notification is refreshed only when the percent changes and is a multiple of
				// 4, rather than after every 2 KB chunk.
				if(per != progress) {
					if(progress % 4 == 0) {
						Notification not;
						if (Build.VERSION.SDK_INT >= 26){
							not = builder
									// 设置最大值、当前进度、是否为不确定进度
									.setProgress(100, progress, false)
									.setContentText(getString(R.string.app_download_progress, progress))
									.build();
						} else {
							// 设置最大值、当前进度、是否为不确定进度
							not = compatBuilder
									.setProgress(100, progress, false)
									.setContentText(getString(R.string.app_download_progress, progress))
									.build();
						}
						// Marks the notification as ongoing so it can't be swiped away
						// mid-download.
						not.flags |= Notification.FLAG_ONGOING_EVENT;

						//发送通知
						notificationManager.notify(101, not);
					}
				}

				per = progress;
			}
			return total;
		} finally {
			if (conn != null)
				conn.disconnect();
			if(inputStream != null)
				inputStream.close();
			if (fos != null) 
				fos.close();
		}
	}

	/**
	 * On success it posts MSG_DOWNLOAD_DONE and removes notification 101; any exception posts
	 * MSG_DOWNLOAD_FAILED.
	 */
	private class UpdateTask implements Runnable{
		@Override
		public void run() {
			try {
				long downloadFileSize = downloadFile(downloadUrl);
				LogUtils.logError(TAG, downloadFileSize / 1024 + "");
				if (downloadFileSize > 0) {
					Message message = handler.obtainMessage();
					message.what = MSG_DOWNLOAD_DONE;
					handler.sendMessage(message);
					notificationManager.cancel(101);
				}
			} catch (Exception e) {
				LogUtils.logInfo(TAG, e.getMessage());
				// Only a failure after the transfer started turns the notification into a
				// tap-to-retry notice: a one-shot PendingIntent restarts this service with the
				// same URL, and the notice auto-cancels when tapped.
				if(downloading) {
					Intent intent = new Intent(UpdateService.this, UpdateService.class);
					intent.putExtra(UPDATE_URL_KEY, downloadUrl);
					PendingIntent pendingIntent = PendingIntent.getService(UpdateService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

					Notification not;
					if (Build.VERSION.SDK_INT >= 26) {
						// 下载失败设置进度条
						builder.setContentText(getString(R.string.app_download_fail))
								.setContentIntent(pendingIntent)
								.setProgress(0, 0, true)
								.setAutoCancel(true);
						not = builder.build();
						notificationManager.notify(101, not);
					} else {
						compatBuilder.setContentText(getString(R.string.app_download_fail))
								.setContentIntent(pendingIntent)
								.setProgress(0, 0, true)
								.setAutoCancel(true);
						not = compatBuilder.build();
						notificationManager.notify(101, not);
					}
				}

				Message message = handler.obtainMessage();
				message.what = MSG_DOWNLOAD_FAILED;
				handler.sendMessage(message);
				e.printStackTrace();
			}
		}
	}
}
