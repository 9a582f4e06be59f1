/*
 * Extends the base interface with Wi-Fi network details: SSID, password, reception level, security
 * type and a status of its own. There is no constructor, so all these fields start null. They are
 * only stored and returned.
 */
package com.draratix.control.model.entity;

public class UnitInterfaceWifi extends UnitInterface {
    private String ssid;
    private String password;
    private UnitReceptionType receptionType;
    private UnitNetworkType networkType;
    /**
     * Kept apart from the inherited status that setPort derives; setting one does not change the
     * other.
     */
    private UnitInterfaceStatus interfaceStatus;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public UnitReceptionType getReceptionType() {
        return receptionType;
    }

    public void setReceptionType(UnitReceptionType receptionType) {
        this.receptionType = receptionType;
    }

    public UnitNetworkType getNetworkType() {
        return networkType;
    }

    public void setNetworkType(UnitNetworkType networkType) {
        this.networkType = networkType;
    }

    public UnitInterfaceStatus getInterfaceStatus() {
        return interfaceStatus;
    }

    public void setInterfaceStatus(UnitInterfaceStatus interfaceStatus) {
        this.interfaceStatus = interfaceStatus;
    }

    /**
     * Includes ssid, reception type, network type and this class's status, but not the password or
     * any inherited field.
     */
    @Override
    public String toString() {
        return "UnitInterfaceWifi{" +
                "ssid='" + ssid + '\'' +
                ", receptionType=" + receptionType +
                ", networkType=" + networkType +
                ", interfaceStatus=" + interfaceStatus +
                '}';
    }
}
