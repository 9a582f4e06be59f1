/*
 * Extends the base interface with dialing, APN, bitrate-limit and modem-control settings. Most
 * members are plain fields. The dial getters and setApns hold the only logic: null dial values
 * read back as empty strings, and the automatic-APN flag is derived from the list. toString prints
 * only these modem fields, not the inherited ones.
 */
package com.draratix.control.model.entity;

import java.util.List;

public class UnitInterfaceModem extends UnitInterface {

    private String mDisplayPortNo;
    private String mDialString;
    private String mDialUser;
    private String mDialPass;
    private List<String> mApns;
    private boolean autoApn;
    private int mBitrateLimitKbps;
    private boolean mModemDisable;
    private boolean mForceLte;
    private int mGracePeriod;
    private boolean mRandomUserPass;
    private String mModemName;
    private int mDelayRunningPPPD;

    public UnitInterfaceModem() {
        mDisplayPortNo = "";
        mDialString = "";
        mDialUser = "";
        mDialPass = "";
        // Automatic APN is the default, and mApns starts null, so getApns returns null until
        // setApns is called.
        autoApn = true;
        mBitrateLimitKbps = 0;
        mModemDisable = false;
        mForceLte = false;
        mGracePeriod = 0;
        mRandomUserPass = false;
        // Unlike the other strings, the modem name starts null, and toString then prints it as
        // 'null'.
        mModemName = null;
        mDelayRunningPPPD = 0;
    }

    public String getDisplayPortNo() {
        return mDisplayPortNo;
    }

    public void setDisplayPortNo(String displayPortNo) {
        mDisplayPortNo = displayPortNo;
    }

    /**
     * Null is reported as an empty string; getDialUser and getDialPass do the same, while the
     * setters store null as given.
     */
    public String getDialString() {
        if (mDialString != null)
            return mDialString;
        else
            return "";
    }

    public void setDialString(String dialString) {
        mDialString = dialString;
    }

    public String getDialUser() {
        if (mDialUser != null)
            return mDialUser;
        else
            return "";
    }

    public void setDialUser(String dialUser) {
        mDialUser = dialUser;
    }

    public String getDialPass() {
        if (mDialPass != null)
            return mDialPass;
        else
            return "";
    }

    public void setDialPass(String dialPass) {
        mDialPass = dialPass;
    }

    public List<String> getApns() {
        return mApns;
    }

    /**
     * autoApn ends true when the list is empty or every entry is an empty string, and false once
     * any entry has text. For example, ["", ""] gives true and ["", "apn1"] gives false. This
     * overwrites any earlier setAutoApn value, and a null list throws NullPointerException at
     * size().
     */
    public void setApns(List<String> apns) {
        mApns = apns;
        if (apns.size() > 0) {
            autoApn = true;
            for (String apn : mApns) {
                if (!apn.isEmpty()) {
                    autoApn = false;
                }
            }
        } else
            this.autoApn = true;
    }

    public boolean isAutoApn() {
        return autoApn;
    }

    /**
     * Sets the flag directly; a later setApns recomputes it from the list.
     */
    public void setAutoApn(boolean autoApn) {
        this.autoApn = autoApn;
    }

    public int getBitrateLimitKbps() {
        return mBitrateLimitKbps;
    }

    public void setBitrateLimitKbps(int bitrateLimitKbps) {
        mBitrateLimitKbps = bitrateLimitKbps;
    }

    public boolean isModemDisable() {
        return mModemDisable;
    }

    public void setModemDisable(boolean modemDisable) {
        this.mModemDisable = modemDisable;
    }

    public boolean isForceLte() {
        return mForceLte;
    }

    public void setForceLte(boolean forceLte) {
        mForceLte = forceLte;
    }

    public int getGracePeriod() {
        return mGracePeriod;
    }

    public void setGracePeriod(int gracePeriod) {
        mGracePeriod = gracePeriod;
    }

    public boolean isRandomUserPass() {
        return mRandomUserPass;
    }

    public void setRandomUserPass(boolean randomUserPass) {
        mRandomUserPass = randomUserPass;
    }

    public String getModemName() {
        return mModemName;
    }

    public void setModemName(String modemName) {
        mModemName = modemName;
    }

    public int getDelayRunningPPPD() {
        return mDelayRunningPPPD;
    }

    public void setDelayRunningPPPD(int delayRunningPPPD) {
        mDelayRunningPPPD = delayRunningPPPD;
    }

    @Override
    public String toString() {
        return "UnitInterfaceModem{" +
                "mDisplayPortNo='" + mDisplayPortNo + '\'' +
                ", mDialString='" + mDialString + '\'' +
                ", mDialUser='" + mDialUser + '\'' +
                ", mDialPass='" + mDialPass + '\'' +
                ", mApns=" + mApns +
                ", autoApn=" + autoApn +
                ", mBitrateLimitKbps=" + mBitrateLimitKbps +
                ", mModemDisable=" + mModemDisable +
                ", mForceLte=" + mForceLte +
                ", mGracePeriod=" + mGracePeriod +
                ", mRandomUserPass=" + mRandomUserPass +
                ", mModemName='" + mModemName + '\'' +
                ", mDelayRunningPPPD=" + mDelayRunningPPPD +
                '}';
    }
}
