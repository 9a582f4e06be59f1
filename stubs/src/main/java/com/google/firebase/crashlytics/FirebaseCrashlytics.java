// Stand-in for the Firebase Crashlytics library, which no registry here serves: the members the
// app calls, writing what it is given to Logcat.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        Log.v(TAG, "collection enabled: " + enabled);
    }

    public void setUserId(String userId) {
        Log.v(TAG, "user id: " + userId);
    }

    public void log(String message) {
        Log.v(TAG, message);
    }
}
