/*
 * Maps a unit's status string, compared without regard to case, to a status constant; null or any
 * string matching no constant falls through to OFFLINE.
 */
package com.draratix.control.model.entity;

public enum UnitStatus {
    IDLE("idle"),
    ONLINE("online"),
    OFFLINE("offline"),
    STREAMING("streaming"),
    FORWARDING("forwarding"),
    STOREANDFORWARD("storeandforward");

    private final String status;

    UnitStatus(String value) {
        status = value;
    }

    public static UnitStatus fromString(String status) {
        for (UnitStatus unitStatus : UnitStatus.values()) {
            if (unitStatus.status.equalsIgnoreCase(status)) {
                return unitStatus;
            }
            // A unit reported as online is treated as idle
            if (ONLINE.status.equalsIgnoreCase(status)) {
                return IDLE;
            }
        }
        // Also reached for null, since equalsIgnoreCase(null) returns false.
        return OFFLINE;
    }
}
