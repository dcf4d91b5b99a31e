package com.garrevan.garrevan.helper;

import com.garrevan.base.ProductCatalog;
import com.garrevan.base.cache.ThreadPool;
import com.garrevan.base.util.AppContext;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.baseapp.R;
import com.garrevan.view.helper.ViewGlobal;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.garrevan.garrevan.adapter.ViewAdapter;

import java.util.concurrent.TimeUnit;

public class CodeSyncLauncher {
	private static String TAG = "c";
	
	public static boolean startCodeSync(final String accountId, final String appVersion) {
		if(!ImageStorageUtils.createAppDirectories()){
			LogUtils.logError(TAG, AppContext.context.getResources().
					getString(R.string.tip_sdcard_not_exists));
			return false;
		}

		ThreadPool.getExecutor().withDelay(200L, TimeUnit.MILLISECONDS).execute(new Runnable() {
			@Override
			public void run() {
				ProductCatalog.getInstance().refreshIfExtracted();
				AccountDeviceRequests.syncDeviceCodes(accountId, appVersion);
			}
		});
		ViewGlobal.host = ViewAdapter.getInstance();
		return true;
	}
	
	public static void runCodeSync(final String accountId, final String appVersion){
		ThreadPool.getExecutor().withDelay(200L, TimeUnit.MILLISECONDS).execute(new Runnable() {
			@Override
			public void run() {
				ProductCatalog.getInstance().refreshIfExtracted();
				AccountDeviceRequests.syncDeviceCodes(accountId, appVersion);
			}
		});
		ViewGlobal.host = ViewAdapter.getInstance();
	}
}
