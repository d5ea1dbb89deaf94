package com.zenvetia.cloudstorage;

import android.app.Application;

/**
 * onCreate only calls the superclass.
 */
public class BaseApplication extends Application {

    @Override
    public void onCreate() {

        super.onCreate();
    }
}
