/*
 * Lazily creates a single wrapper around the analytics instance, built from the application
 * context. Each log method fills a Bundle with keys and values from FirebaseConstants and sends it
 * under one of three event names. Every configuration change shares the config_change event and
 * differs only in config_type, while stream start and stop share the stream event.
 */
package com.draratix.control.controller.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratix.control.DraraTixControlApplication;
import com.draratix.control.model.entity.UnitInterface;

import static com.draratix.control.controller.analytics.FirebaseConstants.*;

public class FirebaseLogging {

    private final FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created on the first getInstance call and returned unchanged on every later call.
     */
    private static FirebaseLogging mFirebaseLogging;

    private FirebaseLogging(){
        // Takes the context from the application class rather than from a caller, which is why
        // getInstance takes no arguments.
        Context context = DraraTixControlApplication.get();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static FirebaseLogging getInstance(){
        if (mFirebaseLogging == null) mFirebaseLogging = new FirebaseLogging();
        return mFirebaseLogging;
    }

    public void setUserProperty(String user, String environment){
        mFirebaseAnalytics.setUserProperty("userProperty_username", user);
        mFirebaseAnalytics.setUserProperty("userProperty_environment",
                environment.substring(8) );
    }

    public void logLoginEvent(String user, String environment){

        Bundle bundle = new Bundle();
        bundle.putString(PARAM_USER, user);
        // Applies the same eight-character cut as setUserProperty, so the event and the user
        // property carry the same environment value.
        bundle.putString(PARAM_ENVIRONMENT, environment.substring(8) );
        mFirebaseAnalytics.logEvent(EVENT_LOGIN, bundle);
    }

    public void logDelayChange(){
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_CONFIGURATION_ELEMENT, CONFIGURATION_ELEMENT_DELAY);
        mFirebaseAnalytics.logEvent(EVENT_CONFIGURATION_CHANGE, bundle);
    }

    public void logOperationalModeChange(){
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_CONFIGURATION_ELEMENT, CONFIGURATION_ELEMENT_OPERATIONAL_MODE);
        mFirebaseAnalytics.logEvent(EVENT_CONFIGURATION_CHANGE, bundle);
    }

    public void logStoreAndForwardQualityChange(){
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_CONFIGURATION_ELEMENT, CONFIGURATION_ELEMENT_STORE_AND_FORWARD_QUALITY);
        mFirebaseAnalytics.logEvent(EVENT_CONFIGURATION_CHANGE, bundle);
    }

    public void logChannelChange(){
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_CONFIGURATION_ELEMENT, CONFIGURATION_ELEMENT_CHANNEL);
        mFirebaseAnalytics.logEvent(EVENT_CONFIGURATION_CHANGE, bundle);
    }

    public void logInterfaceConfiguration(UnitInterface.InterfaceType interfaceType){
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_CONFIGURATION_ELEMENT, CONFIGURATION_ELEMENT_INTERFACE);
        // Stays empty if interfaceType matches none of the three cases; a null interfaceType
        // throws NullPointerException at the switch.
        String interfaceTypeValue = "";
        switch (interfaceType){
            case WIFI: interfaceTypeValue = CONFIGURATION_INTERFACE_TYPE_WIFI; break;
            case LAN: interfaceTypeValue = CONFIGURATION_INTERFACE_TYPE_LAN; break;
            case MODEM: interfaceTypeValue = CONFIGURATION_INTERFACE_TYPE_MODEM; break;
        }
        bundle.putString(PARAM_INTERFACE_TYPE, interfaceTypeValue);
        mFirebaseAnalytics.logEvent(EVENT_CONFIGURATION_CHANGE, bundle);
    }

    public void logStartStream(String type){
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_STREAM_TYPE, CONFIGURATION_STREAM_TYPE_START);
        // With a type of "hd", for example, the profile value is "stream_hd".
        bundle.putString(PARAM_STREAM_PROFILE, CONFIGURATION_PROFILE + type);
        mFirebaseAnalytics.logEvent(EVENT_STREAM, bundle);
    }

    public void logStopStream(String type){
        Bundle bundle = new Bundle();
        // Uses the same profile format as logStartStream; only the stream_type value differs.
        bundle.putString(PARAM_STREAM_TYPE, CONFIGURATION_STREAM_TYPE_STOP);
        bundle.putString(PARAM_STREAM_PROFILE, CONFIGURATION_PROFILE + type);
        mFirebaseAnalytics.logEvent(EVENT_STREAM, bundle);
    }


}
