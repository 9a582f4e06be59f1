/*
 * Lists interface states, each with a display string and a color resource id, and maps a string
 * back to a state.
 */
package com.draratix.control.model.entity;

import com.draratix.control.R;

public enum UnitInterfaceStatus {
    OFF("Off", R.color.Interface_status_color_off),
    DISCONNECTED("Disconnected", R.color.Interface_status_color_disconnected),
    CONNECTED("Connected", R.color.Interface_status_color_connected),
    KNOWN("Known", R.color.Interface_status_color_known),
    UNKNOWN("Unknown", R.color.Interface_status_color_unknown);

    public final String stringValue;
    public final int textColor;

    UnitInterfaceStatus(String stringValue, int textColor) {
        this.stringValue = stringValue;
        this.textColor = textColor;
    }

    /**
     * Exact, case-sensitive match on the display string: "Connected" gives CONNECTED, while
     * "connected" or null gives UNKNOWN.
     */
    public static UnitInterfaceStatus fromStringValue(String ifaceStatus) {
        for (UnitInterfaceStatus status : UnitInterfaceStatus.values()) {
            if (status.stringValue.equals(ifaceStatus)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
