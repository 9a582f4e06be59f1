/*
 * Lists a unit's operational modes with their lowercase string values and parses a string into a
 * mode.
 */
package com.draratix.control.model.entity;

/**
 * Operational Mode of a Unit
 *
 */
public enum UnitOperationalMode {
    LIVE("live"),
    STOREANDFORWARD("storeandforward"),
    UNKNOWN("unknown");

    public final String value;

    UnitOperationalMode(String value) {
        this.value = value;
    }

    /**
     * Exact, case-sensitive matching: "live" gives LIVE, while "Live" or null gives UNKNOWN.
     */
    public static UnitOperationalMode fromStringValue(String opMode) {
        if (opMode == null) {
            return UNKNOWN;
        }
        for (UnitOperationalMode mode : UnitOperationalMode.values()) {
            if (mode.value.equals(opMode)){
                return mode;
            }
        }
        return UNKNOWN;
    }

}
