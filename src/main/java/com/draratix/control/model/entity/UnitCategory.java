/*
 * Coarse unit families derived from the model type, used to choose status icons.
 */
package com.draratix.control.model.entity;

public enum UnitCategory {
    LU_FIELD_UNIT("LU Field Unit"),
    CAMERA("Camera"),
    LU_LITE("LU-Lite"),
    LU_SMART("LU-Smart"),
    MULTIPOINT("Multipoint"),
    UNKNOWN("unknown");

    private final String name;

    UnitCategory(String name){this.name = name;}

    /**
     * Every listed LU model maps to LU_FIELD_UNIT and LU_SMART to LU_SMART; UNKNOWN falls through
     * to UNKNOWN, so CAMERA, LU_LITE and MULTIPOINT are never produced here. A null type throws.
     */
    public static UnitCategory fromUnitType(LUUnitType unitType) {
        switch (unitType) {
            case LU_40:
            case LU_70L:
            case LU_200:
            case LU_200E:
            case LU_210:
            case LU_220:
            case LU_300:
            case LU_300E:
            case LU_400:
            case LU_500:
            case LU_600:
            case LU_600C:
            case LU_610:
            case LU_700SV:
            case LU_710:
            case LU800:
            case LU_Solo:
                return LU_FIELD_UNIT;
            case LU_SMART:
                return LU_SMART;
        }
        return UNKNOWN;
    }
}
