/*
 * Lists Wi-Fi security types, each with its wire name, a locked flag and an icon resource id, and
 * parses a wire name back to a type.
 */
package com.draratix.control.model.entity;

import com.draratix.control.R;

public enum UnitNetworkType {
    NONE("NONE", false, R.drawable.intf_wifi_unlocked),
    WPA_PSK("WPA-PSK", true, R.drawable.intf_wifi_locked),
    WPA2_PSK("WPA2-PSK", true, R.drawable.intf_wifi_locked);

    public final String name;
    public final boolean isLocked;
    public final int icon;

    UnitNetworkType(String name, boolean isLocked, int icon) {
        this.name = name;
        this.isLocked = isLocked;
        this.icon = icon;
    }

    /**
     * Matches the name field, such as "WPA2-PSK", not the constant's name() value "WPA2_PSK".
     * Unmatched or null input returns NONE, which carries the unlocked icon.
     */
    public static UnitNetworkType fromStringValue(String networkType) {
        for (UnitNetworkType type : UnitNetworkType.values()) {
            if (type.name.equals(networkType)) {
                return type;
            }
        }
        return NONE;
    }
}
