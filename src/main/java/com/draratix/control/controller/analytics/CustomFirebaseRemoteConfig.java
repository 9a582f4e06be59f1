/*
 * Builds the Remote Config instance with developer mode taken from a constant and keeps it in a
 * static field. The expiration getter reads that field, so getFirebaseRemoteConfigObject must be
 * called before it.
 */
package com.draratix.control.controller.analytics;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class CustomFirebaseRemoteConfig {

    private static final boolean IS_DEVELOPER_MODE_ON = true;
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;

    public static FirebaseRemoteConfig getFirebaseRemoteConfigObject(){
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(IS_DEVELOPER_MODE_ON)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        return mFirebaseRemoteConfig;
    }

    /**
     * Throws NullPointerException if called before getFirebaseRemoteConfigObject, since that
     * method is the only place mFirebaseRemoteConfig is set.
     */
    public static long getFirebaseRemoteConfigCacheExpiration(){
        boolean isDeveloperModeEnabled = mFirebaseRemoteConfig.getInfo().getConfigSettings()
                .isDeveloperModeEnabled();
        // Cache expiration in seconds: 0 while developer mode is on, otherwise 3600, which is one
        // hour.
        return isDeveloperModeEnabled ? 0 : 3600;
    }
}
