package com.draratix.control.model.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a usable network connection. The Context is taken per call, so the
 * singleton holds none.
 */
public class InternetConnectionStatus {

    private static final InternetConnectionStatus sInstance = new InternetConnectionStatus();

    public static InternetConnectionStatus getInstance() {
        return sInstance;
    }

    public boolean isOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
