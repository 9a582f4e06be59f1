/*
 * Extends the base interface with addressing and power-over-Ethernet settings for a wired port.
 * The address setters turn missing input into empty strings so the getters never return null for
 * them, while the DNS list is stored as the object passed in. toString appends these fields after
 * the base class's own text.
 */
package com.draratix.control.model.entity;

import java.util.ArrayList;
import java.util.List;

public class UnitInterfaceLan extends UnitInterface {
    private String mMacAddress;
    private String mIpAddress;
    private String mNetMask;
    private String mGateway;
    private List<String> mDNSAddresses;
    private boolean mStaticConfiguration;
    private boolean mPoESupported;
    private boolean mPoEEnabled;

    /**
     * mDNSAddresses is not set here, so getDNSAddresses returns null until setDNSAddresses runs.
     */
    public UnitInterfaceLan() {
        mMacAddress = "";
        mIpAddress = "";
        mNetMask = "";
        mGateway = "";
        mStaticConfiguration = false;
        mPoESupported = false;
        mPoEEnabled = false;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setIpAddress(String ipAddress) {
        // Both a real null and the literal text "null" become an empty string; setNetMask and
        // setGateway apply the same rule.
        if ((ipAddress != null) && !ipAddress.equals("null")) {
            mIpAddress = ipAddress;
        } else {
            mIpAddress = "";
        }
    }

    public String getNetMask() {
        return mNetMask;
    }

    public void setNetMask(String netMask) {
        if ((netMask != null) && !netMask.equals("null")) {
            mNetMask = netMask;
        } else {
            mNetMask = "";
        }
    }

    public String getGateway() {
        return mGateway;
    }

    public void setGateway(String gateway) {
        if ((gateway != null) && !gateway.equals("null")) {
            mGateway = gateway;
        } else {
            mGateway = "";
        }
    }

    public List<String> getDNSAddresses() {
        return mDNSAddresses;
    }

    public void setDNSAddresses(List<String> DNSAddresses) {
        // A null list is replaced by a new empty list. Any other list is kept as the same object,
        // so later changes the caller makes to it show through getDNSAddresses.
        if (DNSAddresses == null) {
            mDNSAddresses = new ArrayList<String>();
        } else {
            mDNSAddresses = DNSAddresses;
        }
    }

    public boolean isStaticConfiguration() {
        return mStaticConfiguration;
    }

    public void setStaticConfiguration(boolean staticConfiguration) {
        mStaticConfiguration = staticConfiguration;
    }

    public boolean isPoESupported() {
        return mPoESupported;
    }

    public void setPoESupported(boolean PoESupported) {
        mPoESupported = PoESupported;
    }

    public boolean isPoEEnabled() {
        return mPoEEnabled;
    }

    public void setPoEEnabled(boolean PoEEnabled) {
        mPoEEnabled = PoEEnabled;
    }

    @Override
    public String toString() {
        return super.toString() + "UnitInterfaceLan{" +
                "mMacAddress='" + mMacAddress + '\'' +
                ", mIpAddress='" + mIpAddress + '\'' +
                ", mNetMask='" + mNetMask + '\'' +
                ", mGateway='" + mGateway + '\'' +
                ", mDNSAddresses=" + mDNSAddresses +
                ", mStaticConfiguration=" + mStaticConfiguration +
                ", mPoESupported=" + mPoESupported +
                ", mPoEEnabled=" + mPoEEnabled +
                '}';
    }
}
