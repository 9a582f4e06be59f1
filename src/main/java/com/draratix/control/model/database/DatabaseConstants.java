/*
 * Holds paired title and server-address strings for the built-in environment rows: one pair for
 * each region, plus a staging pair.
 */
package com.draratix.control.model.database;

/**
 * Database Constants Class holds the configuration for
 * the default environments.
 */

public class DatabaseConstants {
    // QA Constants
    public static final String luCentralAddressQA = "https://hub-staging.vendor.example:8543";
    public static final String luCentralTitleQA = "Default-Staging";

    // Default Configuration Constants
    public static final String luCentralAddress = "https://hub.vendor.example:8543";
    /**
     * This is the default row's title. EnvironmentHelper looks the row up by this title whenever
     * no environment is flagged in use, so changing it breaks that fallback.
     */
    public static final String luCentralTitle = "Default";

    public static final String luCentralAddressChina = "https://hub-cn.vendor.example:8543";
    public static final String luCentralTitleChina = "China";

    public static final String luCentralAddressBg = "https://hub-bd.vendor.example:8543";
    public static final String luCentralTitleBg = "Bangladesh";

    public static final String luCentralAddressIndonesia = "https://hub-id.vendor.example:443";
    public static final String luCentralTitleIndonesia = "Indonesia";
}
