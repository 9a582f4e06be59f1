/*
 * Maps a store-and-forward quality level and encoder name to one of six presets, each with a
 * display label, or to UNKNOWN when the pair matches none of them.
 */
package com.draratix.control.model.entity;

public enum UnitStoreAndForwardQuality {
    H_264_HQ("H.264 HQ", "high", "h264"),
    H_264_MQ("H.264 MQ", "standard", "h264"),
    H_264_LQ("H.264 LQ", "low", "h264"),
    HEVC_HQ("HEVC HQ", "high", "h265"),
    HEVC_MQ("HEVC MQ", "standard", "h265"),
    HEVC_LQ("HEVC LQ", "low", "h265"),
    UNKNOWN("unknown", "unknown", "unknown");

    public final String label;
    public final String quality;
    public final String encoder;

    UnitStoreAndForwardQuality(String label, String quality, String encoder){
        this.label = label;
        this.quality = quality;
        this.encoder = encoder;
    }

    public static UnitStoreAndForwardQuality fromStringValues(String quality, String encoder) {
        if(quality == null || encoder == null) return UnitStoreAndForwardQuality.UNKNOWN;

        for(UnitStoreAndForwardQuality v : values()){
            // UNKNOWN is declared last, so this returns only after all six presets have failed to
            // match.
            if(UnitStoreAndForwardQuality.UNKNOWN.quality.equals(v.quality)){
                return UnitStoreAndForwardQuality.UNKNOWN;
            }

            // Compare only the encoder digits, e.g. "264" or "265"
            if(v.quality.equals(quality) && encoder.contains(v.encoder.substring(1, 4))){
                return v;
            }
        }
        return UnitStoreAndForwardQuality.UNKNOWN;
    }
}
