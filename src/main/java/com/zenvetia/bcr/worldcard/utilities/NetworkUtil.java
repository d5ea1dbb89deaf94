package com.zenvetia.bcr.worldcard.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zenvetia.bcr.worldcard.interfaces.notify.NotifyWorker;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Network state, and the periodic work that the app schedules by tag. The work calls take no
 * Context, so WorkManager must already be initialised (its startup provider does this in the app).
 */
public class NetworkUtil {

	/**
	 * The reminder worker, run once a day.
	 */
	private static final String WORKER_NOTIFY = "worker_notify";

	public static boolean isConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isAvailable();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	/**
	 * True when work with this tag is waiting or running.
	 */
	public static boolean isWorkScheduled(String tag) {
		try {
			List<WorkInfo> infos = WorkManager.getInstance().getWorkInfosByTag(tag).get();
			for (WorkInfo info : infos) {
				if (info.getState() == WorkInfo.State.ENQUEUED || info.getState() == WorkInfo.State.RUNNING) {
					return true;
				}
			}
		} catch (ExecutionException | InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Schedules the work of this tag, once: "worker_notify" runs NotifyWorker every day. Other
	 * tags have no work.
	 */
	public static void scheduleWork(String tag) {
		if (WORKER_NOTIFY.equals(tag)) {
			PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotifyWorker.class, 1, TimeUnit.DAYS)
					.addTag(tag)
					.build();
			WorkManager.getInstance().enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, request);
		}
	}
}
