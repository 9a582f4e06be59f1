/*
 * Plain container for a unit's battery readings: whether a battery is connected, its charge
 * percentage, remaining run time, and charging and discharging flags. Values are stored exactly as
 * given, with no range checks and nothing tying the charging and discharging flags to each other.
 */
package com.draratix.control.model.entity;

public class UnitBattery {
    private boolean connected;
    private int percentage;
    private int runTimeToEmpty;
    private boolean discharging;
    private boolean charging;

    /**
     * Arguments go straight into the fields in the order shown, so swapping the two trailing
     * booleans swaps their meaning.
     */
    public UnitBattery(boolean connected, int percentage, int runTimeToEmpty, boolean discharging, boolean charging) {
        this.connected = connected;
        this.percentage = percentage;
        this.runTimeToEmpty = runTimeToEmpty;
        this.discharging = discharging;
        this.charging = charging;
    }

    /**
     * Leaves every flag false and both numbers zero, to be filled through the setters.
     */
    public UnitBattery() {
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public int getRunTimeToEmpty() {
        return runTimeToEmpty;
    }

    public void setRunTimeToEmpty(int runTimeToEmpty) {
        this.runTimeToEmpty = runTimeToEmpty;
    }

    public boolean isDischarging() {
        return discharging;
    }

    public void setDischarging(boolean discharging) {
        this.discharging = discharging;
    }

    public boolean isCharging() {
        return charging;
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    @Override
    public String toString() {
        return "UnitBattery{" +
                "connected=" + connected +
                ", percentage=" + percentage +
                ", runTimeToEmpty=" + runTimeToEmpty +
                ", discharging=" + discharging +
                ", charging=" + charging +
                '}';
    }
}
