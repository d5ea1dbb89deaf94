package com.zenvetia.cloudstorage;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * onCreate initialises WorkManager (no library manifest is merged, so its startup provider is
 * not declared): NetworkUtil schedules the reminder worker through WorkManager.getInstance().
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {

        super.onCreate();
        // Under Robolectric one process creates the application once per test.
        if (!WorkManager.isInitialized())
            WorkManager.initialize(this, new Configuration.Builder().build());
    }
}
