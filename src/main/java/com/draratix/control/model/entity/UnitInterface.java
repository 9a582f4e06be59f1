/*
 * Models one network interface of a unit and turns its raw state into display choices. Setters
 * fill plain fields, and setPort is the step that derives the interface kind from the port text.
 * It also fixes a connection status from the enabled flag, connected flag and name as they stand
 * at that moment. The icon methods then read those derived values, plus the flag from
 * setXtenderStatus, to pick drawable resource ids. The LAN, modem and Wi-Fi classes extend it with
 * their own settings.
 */
package com.draratix.control.model.entity;

import com.draratix.control.R;

/**
 * UnitInterface class which contains a general unit interface attributes
 */
public class UnitInterface {
    private String mName;
    private boolean mConnected;
    private int mDownloadKbps;
    private int mUploadKbps;
    private boolean mEnabled;
    private String mPort;
    private String mTechnology;
    private int mUpSignalQuality;
    private int mDownSignalQuality;
    private boolean mIsRoaming;
    private int mBitrateKbps;
    private int mSignalQuality;

    /**
     * Both are set only inside setPort. They start as LAN and OFF, and later calls to setEnabled,
     * setConnected or setName do not recompute them.
     */
    private InterfaceType ifType;
    private UnitInterfaceStatus ifStatus;
    /**
     * Set only by setXtenderStatus; setPort leaves it alone, so callers set it separately.
     */
    private boolean mIsXtenderInterface;

    /**
     * Matching is a case-insensitive substring search checked in order. "ETH1" gives LAN and
     * "wlan0" gives WIFI; anything else, including an empty string, falls through to MODEM. A null
     * port throws NullPointerException.
     */
    public static InterfaceType determineInterfaceType(String port) {
        if (port.toLowerCase().contains("eth")) {
            return InterfaceType.LAN;
        } else if (port.toLowerCase().contains("wlan")) {
            return InterfaceType.WIFI;
        } else {
            return InterfaceType.MODEM;
        }
    }

    /**
     * Case-sensitive: "x1" sets the flag but "X1" does not, and a lowercase x anywhere in the text
     * counts.
     */
    public void setXtenderStatus(String port) {
        mIsXtenderInterface = port.contains("x");
    }


    public boolean isXtenderInterface() {
        return mIsXtenderInterface;
    }

    public enum InterfaceType {
        MODEM, LAN, WIFI
    }

    public UnitInterface() {
        mName = "";
        mConnected = false;
        mDownloadKbps = 0;
        mUploadKbps = 0;
        mEnabled = false;
        mPort = "";
        mTechnology = "";
        // Qualities start at 3, so a connected interface that never received a value shows the
        // strength3 icon.
        mUpSignalQuality = 3;
        mDownSignalQuality = 3;
        mIsRoaming = false;
        mBitrateKbps = 0;
        mSignalQuality = 3;
        ifType = InterfaceType.LAN;
        ifStatus = UnitInterfaceStatus.OFF;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void setConnected(boolean connected) {
        mConnected = connected;
    }

    public int getDownloadKbps() {
        return mDownloadKbps;
    }

    public void setDownloadKbps(int downloadKbps) {
        mDownloadKbps = downloadKbps;
    }

    public int getUploadKbps() {
        return mUploadKbps;
    }

    public void setUploadKbps(int uploadKbps) {
        mUploadKbps = uploadKbps;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public String getPort() {
        return mPort;
    }

    /**
     * Call setEnabled, setConnected and setName with their final values first. The status is
     * computed here once and is read later by getInterfaceStatusIcon.
     */
    public void setPort(String port) {
        mPort = port;
        setInterfaceType();
        setInterfaceStatus();
    }

    private void setInterfaceStatus() {
        if (isEnabled()) {
            if (isConnected()) {
                ifStatus = UnitInterfaceStatus.CONNECTED;
            } else {
                ifStatus = UnitInterfaceStatus.DISCONNECTED;
            }
        } else {
            ifStatus = UnitInterfaceStatus.OFF;
        }
        // This check runs after the enabled/connected branch, so the "No Device" name wins: an
        // enabled, connected interface with that name still reports OFF.
        if (mName.equals("No Device")) {
            ifStatus = UnitInterfaceStatus.OFF;
        }
    }

    private void setInterfaceType() {
        ifType = determineInterfaceType(mPort);
    }

    public InterfaceType getIfType() {
        return ifType;
    }

    public UnitInterfaceStatus getIfStatus() {
        return ifStatus;
    }

    public String getTechnology() {
        return mTechnology;
    }

    public void setTechnology(String technology) {
        this.mTechnology = technology;
    }

    /**
     * Read only by getSignalQualityIcon, which picks its icon from this upstream value rather than
     * from mSignalQuality or mDownSignalQuality.
     */
    private int getUpSignalQuality() {
        return mUpSignalQuality;
    }

    public void setUpSignalQuality(int upSignalQuality) {
        mUpSignalQuality = upSignalQuality;
    }

    public int getDownSignalQuality() {
        return mDownSignalQuality;
    }

    public void setDownSignalQuality(int downSignalQuality) {
        mDownSignalQuality = downSignalQuality;
    }

    public boolean isRoaming() {
        return mIsRoaming;
    }

    public void setRoaming(boolean roaming) {
        mIsRoaming = roaming;
    }

    public int getBitrateKbps() {
        return mBitrateKbps;
    }

    public void setBitrateKbps(int bitrateKbps) {
        mBitrateKbps = bitrateKbps;
    }

    public int getSignalQuality() {
        return mSignalQuality;
    }

    public void setSignalQuality(int signalQuality) {
        mSignalQuality = signalQuality;
    }

    /**
     * Leaves out mTechnology, the derived type and status, and the extender flag.
     */
    @Override
    public String toString() {
        return "UnitInterface{" +
                "mName='" + mName + '\'' +
                ", mConnected=" + mConnected +
                ", mDownloadKbps=" + mDownloadKbps +
                ", mUploadKbps=" + mUploadKbps +
                ", mEnabled=" + mEnabled +
                ", mPort='" + mPort + '\'' +
                ", mUpSignalQuality=" + mUpSignalQuality +
                ", mDownSignalQuality=" + mDownSignalQuality +
                ", mIsRoaming=" + mIsRoaming +
                ", mBitrateKbps=" + mBitrateKbps +
                ", mSignalQuality=" + mSignalQuality +
                '}';
    }

    /**
     * The extender flag picks the xtn or plain icon family, and ifType picks the device image.
     * ifStatus picks the colour: gray for OFF, yellow for DISCONNECTED, green for CONNECTED. For
     * example, a WIFI interface with status DISCONNECTED and no extender flag returns
     * ic_intf_wifi_yellow.
     */
    public int getInterfaceStatusIcon() {
        if (mIsXtenderInterface) {
            switch (ifType) {
                case LAN:
                    switch (ifStatus) {
                        case OFF:
                            return R.drawable.ic_intf_xtn_lan_gray;
                        case DISCONNECTED:
                            return R.drawable.ic_intf_xtn_lan_yellow;
                        case CONNECTED:
                            return R.drawable.ic_intf_xtn_lan_green;
                    }
                    break;
                case MODEM:
                    switch (ifStatus) {
                        case OFF:
                            return R.drawable.ic_intf_xtn_modem_gray;
                        case DISCONNECTED:
                            return R.drawable.ic_intf_xtn_modem_yellow;
                        case CONNECTED:
                            return R.drawable.ic_intf_xtn_modem_green;
                    }
                    break;
                case WIFI:
                    switch (ifStatus) {
                        case OFF:
                            return R.drawable.ic_intf_xtn_wifi_gray;
                        case DISCONNECTED:
                            return R.drawable.ic_intf_xtn_wifi_yellow;
                        case CONNECTED:
                            return R.drawable.ic_intf_xtn_wifi_green;
                    }
                    break;
            }
        } else {
            switch (ifType) {
                case LAN:
                    switch (ifStatus) {
                        case OFF:
                            return R.drawable.ic_intf_lan_gray;
                        case DISCONNECTED:
                            return R.drawable.ic_intf_lan_yellow;
                        case CONNECTED:
                            return R.drawable.ic_intf_lan_green;
                    }
                    break;
                case MODEM:
                    switch (ifStatus) {
                        case OFF:
                            return R.drawable.ic_intf_modem_gray;
                        case DISCONNECTED:
                            return R.drawable.ic_intf_modem_yellow;
                        case CONNECTED:
                            return R.drawable.ic_intf_modem_green;
                    }
                    break;
                case WIFI:
                    switch (ifStatus) {
                        case OFF:
                            return R.drawable.ic_intf_wifi_gray;
                        case DISCONNECTED:
                            return R.drawable.ic_intf_wifi_yellow;
                        case CONNECTED:
                            return R.drawable.ic_intf_wifi_green;
                    }
                    break;
            }
        }
        // Reached when ifStatus is a value the inner switches do not name, such as KNOWN or
        // UNKNOWN; those get the gray modem icon whatever the type.
        return R.drawable.ic_intf_modem_gray;
    }


    /**
     * A disconnected interface shows strength0 whatever its quality. Otherwise upstream quality 0
     * to 5 maps to the matching icon, and values outside that range, such as -1 or 7, also fall
     * back to strength0.
     */
    public int getSignalQualityIcon() {
        if (!isConnected()) {
            return R.drawable.intf_modem_strength0;
        }
        switch (getUpSignalQuality()) {
            case 0:
                return R.drawable.intf_modem_strength0;
            case 1:
                return R.drawable.intf_modem_strength1;
            case 2:
                return R.drawable.intf_modem_strength2;
            case 3:
                return R.drawable.intf_modem_strength3;
            case 4:
                return R.drawable.intf_modem_strength4;
            case 5:
                return R.drawable.intf_modem_strength5;
            default:
                return R.drawable.intf_modem_strength0;
        }
    }

    /**
     * WIFI gives -1. Otherwise only the last character of the port is parsed and incremented:
     * "eth0" gives 1, "eth12" gives 3, and "modem" gives -1 because the last character is not a
     * digit. The port must be non-empty, since substring on the empty default throws
     * StringIndexOutOfBoundsException.
     */
    public int getInterfaceTooltipNumber() {
        if (ifType == InterfaceType.WIFI) {
            return -1;
        } else {
            String s = mPort.substring(mPort.length() - 1);
            int i = -1;
            try {
                i = Integer.valueOf(s) + 1;
            } catch (NumberFormatException ignore) {
            }
            return i;
        }
    }
}
