/*
 * Channel states parsed from their wire strings and merged by a fixed priority.
 */
package com.draratix.control.model.entity;

public enum ChannelStatus {
    IDLE("idle"),
    OFFLINE("offline"),
    BUSY("collecting"),
    PLAYSTOREDFILE("playstoredfile"),
    UNKNOWN("unknonw");

    private final String status;

    ChannelStatus(String status){this.status = status;}

    /**
     * Case-insensitive match against each constant's string; unmatched or null text yields
     * UNKNOWN, and "Collecting" maps to BUSY.
     */
    public static ChannelStatus fromString(String text) {
        for (ChannelStatus stat : ChannelStatus.values()) {
            if (stat.status.equalsIgnoreCase(text)) {
                return stat;
            }
        }
        return UNKNOWN;
    }

    /**
     * Ranks IDLE over BUSY over OFFLINE, but status1 is switched on first: status1 IDLE wins
     * outright, and status1 PLAYSTOREDFILE or UNKNOWN gives OFFLINE whatever status2 is. Example:
     * (OFFLINE, BUSY) and (BUSY, OFFLINE) both give BUSY.
     */
    public static ChannelStatus getHigherPriorityStatus(ChannelStatus status1, ChannelStatus status2) {

        switch (status1) {
            case IDLE:
                return IDLE;
            case BUSY:
                switch (status2) {
                    case IDLE:
                        return IDLE;
                    default:
                        return BUSY;
                }
            case OFFLINE:
                switch (status2) {
                    case IDLE:
                        return IDLE;
                    case BUSY:
                        return BUSY;
                    default:
                        return OFFLINE;
                }
            default:
                return OFFLINE;
        }
    }
}
