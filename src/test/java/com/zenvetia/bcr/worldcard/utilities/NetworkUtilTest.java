/*
 * Checks that starting the app schedules the unique "worker_notify" work only when backup
 * reminders are on. A second start must still leave exactly one enqueued entry. The test runs
 * between TestApp.testWorkManager() and endTestWorkManager(), which sits in finally so it runs
 * even when an assertion fails.
 */
package com.zenvetia.bcr.worldcard.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.zenvetia.bcr.worldcard.managers.AppPreferenceManager;
import com.zenvetia.testing.TestApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

	@Test
	public void startSchedulesTheReminderWorkOnceWhenARemindIsOn() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TestApp.testWorkManager();
		try {
			TestApp.start().pause().stop().destroy();
			// Earlier starts may have scheduled work, so all work is cancelled, and the cancel
			// awaited, before mode 0 is checked.
			WorkManager.getInstance(context).cancelAllWork().getResult().get();
			AppPreferenceManager.setBackupNotifyMode(context, 0);
			TestApp.start().pause().stop().destroy();
			assertFalse(NetworkUtil.isWorkScheduled("worker_notify"));
			AppPreferenceManager.setBackupNotifyMode(context, 1);
			TestApp.start();
			TestApp.start();
			List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("worker_notify").get();
			assertEquals(1, work.size());
			assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
			assertTrue(NetworkUtil.isWorkScheduled("worker_notify"));
			// scheduleWork with a name other than "worker_notify" is expected to leave nothing
			// scheduled under that name.
			NetworkUtil.scheduleWork("other");
			assertFalse(NetworkUtil.isWorkScheduled("other"));
		} finally {
			TestApp.endTestWorkManager();
		}
	}
}
