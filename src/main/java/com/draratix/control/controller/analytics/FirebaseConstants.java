/*
 * Holds the event names, parameter keys and fixed parameter values used by FirebaseLogging, plus
 * Remote Config keys that each have a matching _VALUE string. Some logged values are built from
 * these constants: a stream profile, for example, is CONFIGURATION_PROFILE followed by the stream
 * type.
 */
package com.draratix.control.controller.analytics;

public class FirebaseConstants {

    //EVENT NAMES
    public static final String EVENT_LOGIN = "login";
    public static final String EVENT_CONFIGURATION_CHANGE = "config_change";
    public static final String EVENT_STREAM = "stream";

    //PARAMS NAMES
    public static final String PARAM_USER = "username";
    /**
     * Key for the environment string, which FirebaseLogging logs with its first eight characters
     * removed.
     */
    public static final String PARAM_ENVIRONMENT = "luc_env";
    public static final String PARAM_CONFIGURATION_ELEMENT = "config_type";
    public static final String PARAM_INTERFACE_TYPE = "interface_type";
    public static final String PARAM_STREAM_TYPE = "stream_type";
    public static final String PARAM_STREAM_PROFILE = "stream_profile";
    public static final String PARAM_WEBRTC_TURN_SERVER = "webrtc_turn_server_url";
    public static final String PARAM_WEBRTC_TURN_SERVER_USERNAME = "webrtc_turn_server_username";
    public static final String PARAM_WEBRTC_TURN_SERVER_PASSWORD = "webrtc_turn_server_password";

    //CONFIGURATION ELEMENTS
    public static final String CONFIGURATION_ELEMENT_DELAY = "delay_change";
    /**
     * Values of PARAM_CONFIGURATION_ELEMENT. Every configuration change is sent as the same
     * config_change event, so this value is what tells which setting changed.
     */
    public static final String CONFIGURATION_ELEMENT_OPERATIONAL_MODE = "operational_mode_change";
    public static final String CONFIGURATION_ELEMENT_CHANNEL = "channel_change";
    public static final String CONFIGURATION_ELEMENT_INTERFACE = "interface_details_change";
    public static final String CONFIGURATION_ELEMENT_STORE_AND_FORWARD_QUALITY = "store_and_forward_quality_change";

    //INTERFACE TYPES
    public static final String CONFIGURATION_INTERFACE_TYPE_MODEM = "modem";
    /**
     * Values of PARAM_INTERFACE_TYPE, chosen in logInterfaceConfiguration from the WIFI, LAN or
     * MODEM interface type.
     */
    public static final String CONFIGURATION_INTERFACE_TYPE_WIFI = "wifi";
    public static final String CONFIGURATION_INTERFACE_TYPE_LAN = "lan";

    /**
     * Prefix joined to the stream type to form the profile value, so a type "x" is logged as
     * "stream_x".
     */
    public static final String CONFIGURATION_PROFILE = "stream_";
    /**
     * Values of PARAM_STREAM_TYPE that distinguish start from stop within the single stream event.
     */
    public static final String CONFIGURATION_STREAM_TYPE_START = "stream_start";
    public static final String CONFIGURATION_STREAM_TYPE_STOP = "stream_stop";

    /**
     * Remote Config key, with its matching _VALUE constant holding the string "true".
     */
    public static final String DISABLE_SMART_APPLICATION = "disable_smart_application";
    public static final String DISABLE_SMART_APPLICATION_VALUE = "true";

    /**
     * Remote Config keys for the staging and production login options, each with a matching _VALUE
     * of "true".
     */
    public static final String ENABLE_LOGIN_AUTH0_STAGING = "enable_auth0_staging";
    public static final String ENABLE_LOGIN_AUTH0_PRODUCTION = "enable_auth0";

    public static final String ENABLE_LOGIN_AUTH0_STAGING_VALUE = "true";
    public static final String ENABLE_LOGIN_AUTH0_PRODUCTION_VALUE = "true";



}
