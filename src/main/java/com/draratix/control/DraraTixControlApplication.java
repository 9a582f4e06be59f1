/*
 * Initializes Stetho and turns on Crashlytics collection when the process starts, and keeps a
 * static reference to this Application so code without a Context can reach it through get().
 */
package com.draratix.control;

import android.app.Application;

import com.facebook.stetho.Stetho;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DraraTixControlApplication extends Application {

    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        Stetho.initializeWithDefaults(this);

        instance = this;

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    public static Application get() {
        return instance;
    }

}
