package com.ixritec.ralvitra.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.ixritec.ralvitra.util.Logger;

import java.util.List;

/**
 * 通过JobScheduler周期性地重新调度自身
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobHandleService extends JobService {
	private static final String TAG = "JobHandleService";
	private int jobId = 8;
	
	private void scheduleJob(JobInfo job) {
		Logger.info(TAG, "JobHandle Service start");

		if (job == null)
			return;

		try {
			JobScheduler tm = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);

			if (tm != null) {
				tm.cancel(jobId);
				tm.schedule(job);
			}
		} catch (Exception e) {
			Logger.error(TAG, "scheduleJob error : " + e.getMessage());
		}

	}

	@Override
	public boolean onStartJob(JobParameters params) {
		try {
			Logger.info(TAG, "JobHandle Service running");

			JobInfo job = buildJobInfo();
			scheduleJob(job);

			if (params != null) {
				jobFinished(params, false);
			}

		} catch (Exception e) {
			Logger.error(TAG, "onStartJob error : " + e.getMessage());
		}

		return true;

	}

	private JobInfo buildJobInfo() {

		try {
			JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(this, JobHandleService.class));
			builder.setPersisted(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				builder.setMinimumLatency(1000 * 30);
			}
			else {
				builder.setPeriodic(1000 * 30);
			}
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

			return builder.build();
		} catch (Exception e) {
			Logger.error(TAG, "getJob error : " + e.getMessage());
		}

		return null;

	}

	private boolean isServiceRunning(String serviceClassName) {
		final ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(128);

		boolean isRunning = false;
		for (ActivityManager.RunningServiceInfo runningServiceInfo : services) {
			if (runningServiceInfo.service.getClassName().equals(serviceClassName)) {
				isRunning = true;
			}
		}
		return isRunning;
	}

	@Override
	public boolean onStopJob(JobParameters params) {	
		return true;
	}

}
