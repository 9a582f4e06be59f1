/*
 * Shared keys for Intent extras and actions, preview URL labels, and the counts and delays used
 * across the controller screens.
 */
package com.draratix.control.controller;

import java.util.concurrent.TimeUnit;

public class ControllerConstants {

    public static final String EXTRA_BIOMETRIC_FINGERPRINT_DISABLED = "EXTRA_BIOMETRIC_FINGERPRINT_DISABLED";
    public static final String EXTRA_CLEAR_AUTH0_CREDENTIALS = "EXTRA_CLEAR_AUTH0_CREDENTIALS";
    /**
     * EnvironmentDetailsFragment reads the environment id under this key and falls back to -1 when
     * the extra is absent.
     */
    public static final String INTENT_EXTRA_ENVIRONMENT_ID = "INTENT_EXTRA_ENVIRONMENT_ID";
    public static final String INTENT_EXTRA_WIFI_SSID = "INTENT_EXTRA_WIFI_SSID";
    public static final String INTENT_EXTRA_WIFI_INTERFACE_STATUS = "INTENT_EXTRA_WIFI_INTERFACE_STATUS";
    public static final String INTENT_EXTRA_WIFI_NETWORK_TYPE = "INTENT_EXTRA_WIFI_NETWORK_TYPE";
    public static final String INTENT_EXTRA_WIFI_PORT = "INTENT_EXTRA_WIFI_PORT";
    public static final String ACTION_LOGOUT = "ACTION_LOGOUT";

    // This is needed when showing preview
    public static final String PREVIEW_URL_HTTP = "http";
    public static final String PREVIEW_URL_RTMP = "rtmp";
    public static final String PREVIEW_URL_RTMPT = "rtmpt";
    public static final String PREVIEW_URL_PRIMARY = "primary";
    public static final String PREVIEW_URL_SECONDARY = "secondary";

    /**
     * Start value of the fragment's tap countdown. With 4, five taps, each within a second of the
     * one before, insert the staging environment.
     */
    public static final int CLICKS_NEEDED_TO_INSERT_STAGING = 4;

    /**
     * Both delays are in milliseconds: 2000 and 3000.
     */
    public static final long REFRESH_WIFI_LIST_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(2);
    public static final long REFRESH_UNIT_DETAILS_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(3);

}
