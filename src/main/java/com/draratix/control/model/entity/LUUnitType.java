/*
 * Known unit models, each pairing the exact identifier matched on input with a display label;
 * identifiers that match no model resolve to UNKNOWN.
 */
package com.draratix.control.model.entity;

public enum LUUnitType {

    LU_40("LU-40","LU 40"),
    LU_70L("LU-70L","LU 70L"),
    LU_200("LU-200", "LU 200"),
    LU_200E("LU-200E", "LU 200E"),
    LU_210("LU-210", "LU 210"),
    LU_220("LU-220", "LU 220"),
    LU_300("LU-300", "LU 300"),
    LU_300E("LU-300e", "LU 300E"),
    LU_400("LU-400", "LU 400"),
    LU_500("LU-500", "LU 500"),
    LU_600("LU-600","LU 600"),
    LU_600C("LU-600c","LU 600c"),
    LU_610("LU-610", "LU 610"),
    LU_700SV("LU-700SV", "LU 700SV"),
    LU_710("LU-710", "LU 710"),
    LU800("LU-800", "LU 800"),
    LU_Solo("LU-Solo", "LU Solo"),
    LU_SMART("LU-Smart", "LU-Smart"),
    UNKNOWN("unknown","Unknown");

    private final String name;
    public final String label;


    LUUnitType(String name, String label) {
        this.name = name;
        this.label = label;
    }

    /**
     * Exact, case-sensitive comparison with the identifier, not the label: "LU-300e" matches but
     * "LU 300E" and "LU-300E" do not.
     */
    public static boolean contains(String s) {
        for (LUUnitType unitType : LUUnitType.values()) {
            if (unitType.name.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same match as contains, returning the first constant found or UNKNOWN; the string "unknown"
     * also reaches UNKNOWN through the loop itself.
     */
    public static LUUnitType fromString(String text) {
        for (LUUnitType unitType : LUUnitType.values()) {
            if (unitType.name.equals(text)) {
                return unitType;
            }
        }
        return UNKNOWN;
    }
}
