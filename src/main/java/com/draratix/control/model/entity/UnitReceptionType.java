/*
 * Lists reception levels zero to five, each with a word key, a number and a strength icon, and
 * parses a word back into a level.
 */
package com.draratix.control.model.entity;

import com.draratix.control.R;

public enum UnitReceptionType {
    /**
     * These are the same strength drawables that getSignalQualityIcon uses for levels 0 to 5.
     */
    NONE("none", 0, R.drawable.intf_modem_strength0),
    ONE("one", 1, R.drawable.intf_modem_strength1),
    TWO("two", 2, R.drawable.intf_modem_strength2),
    THREE("three", 3, R.drawable.intf_modem_strength3),
    FOUR("four", 4, R.drawable.intf_modem_strength4),
    FIVE("five", 5, R.drawable.intf_modem_strength5);

    private final String stringValue;
    private final int intValue;
    public final int icon;

    UnitReceptionType(String stringValue, int intValue, int icon) {
        this.stringValue = stringValue;
        this.intValue = intValue;
        this.icon = icon;
    }

    /**
     * Matches the lowercase word exactly, so "three" gives THREE while "3" or null gives NONE.
     */
    public static UnitReceptionType fromStringValue(String receptionType) {
        for (UnitReceptionType type : UnitReceptionType.values()) {
            if (type.stringValue.equals(receptionType)) {
                return type;
            }
        }
        return NONE;
    }
}
