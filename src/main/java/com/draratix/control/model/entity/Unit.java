/*
 * Holds the client-side state of one remote unit and keeps several derived values in step with
 * their inputs. Setting the unit type also sets its category, which together with the unit status
 * picks the status icon; setting interfaces recomputes per-link bitrates and whether sub-second
 * delay is allowed. A requested selected-channel name is remembered so the selection resolves
 * whenever the channel list arrives, in either order. Preview channels are kept in a map keyed by
 * id, and their statuses are folded into one status on the separate preview channel.
 */
package com.draratix.control.model.entity;

import com.draratix.control.R;
import com.draratix.control.logging.CustomLogging;

import java.util.ArrayList;
import java.util.HashMap;

public class Unit {
    private static final String TAG = "Unit";

    /**
     * Shared ascending table of delay choices; per-unit limits live in supportedDelays, which
     * stays null until setSupportedDelays runs.
     */
    public static int[] DEFAULT_DELAY_VALUES = {1000,1200,1400,1600,1800,2000,2500,3000,4000,5000,6000,7000,8000,9000,10000,11000,12000,15000,20000};
    //metadata
    private boolean metadataEnabled;
    private boolean metadataPromptEnabled;

    //Basic Information
    private String mUnitId;
    private String mUnitName;
    private String unitVersion;
    private String unitSerialNumber;
    private long unitUptime;

    //Internal Camera Unit Identifier
    private LUUnitType mUnitType;
    private UnitCategory mUnitCategory;

    //Status
    private UnitStatus mUnitStatus;

    //Preview
    private HashMap<String, HashMap<String, String>> mPreviewUrls;
    /**
     * Null until setActivePreviewUrlType is called; nothing here checks it against the keys of
     * mPreviewUrls.
     */
    private String activePreviewUrlType = null;

    //bitrate
    private int mLanBitrate;
    private int mWiFiBitrate;
    private int mModemBitrate;
    private int mTotalBitrate;

    //Channel - destination
    private Channel mSelectedChannel;
    /**
     * Last name passed to setSelectedChannelWithName, kept so setChannels can retry the lookup.
     */
    private String mSelectedChannelNameTemp = "";
    private int mDelay;

    //VIC Information
    private String mVICType;
    private String mVICSerialNumber;

    //store & forward
    private UnitOperationalMode operationalMode;
    private UnitStoreAndForwardQuality storeAndForwardQuality;
    private ArrayList<UnitStoreAndForwardQuality> storeAndForwardQualityCapabilities;

    //Battery
    private UnitBattery mUnitBattery;
    private String mVideoFormat;

    //Modems and interfaces
    private ArrayList<UnitInterface> mInterfaces;
    /**
     * Null until setChannels runs; selection and status updates look channels up in this list.
     */
    private ArrayList<Channel> mChannels;

    //Unit capabilities
    private int[] supportedDelays;
    /**
     * True until setInterfaces runs, then true only if some LAN or WiFi interface is connected.
     */
    private boolean subSecondDelayEnabled = true;
    //metadata support - default to false
    private boolean isMetadataSupported = false;

    /**
     * Only id and name are set here; every other field keeps its default or explicit initialiser
     * until its setter runs.
     */
    public Unit(String id, String name) {
        mUnitId = id;
        mUnitName = name;
    }

    public int[] getSupportedDelays() {
        return supportedDelays;
    }

    public void setSupportedDelays(int[] supportedDelays) {
        this.supportedDelays = supportedDelays;
    }

    public boolean isSubSecondDelayEnabled() {
        return subSecondDelayEnabled;
    }

    public boolean isMetadataSupported() {
        return isMetadataSupported;
    }

    public void setMetadataSupported(boolean metadataSupported) {
        isMetadataSupported = metadataSupported;
    }

    public String getUnitId() {
        return mUnitId;
    }

    public String getUnitName() {
        return mUnitName;
    }

    public boolean isMetadataEnabled() {
        return metadataEnabled;
    }

    public void setMetadataEnabled(boolean metadataEnabled) {
        this.metadataEnabled = metadataEnabled;
    }

    public boolean isMetadataPromptEnabled() {
        return metadataPromptEnabled;
    }

    public void setMetadataPromptEnabled(boolean metadataPromptEnabled) {
        this.metadataPromptEnabled = metadataPromptEnabled;
    }

    public void setUnitName(String unitName) {
        this.mUnitName = unitName;
    }

    public String getUnitVersion() {
        return unitVersion;
    }

    public void setUnitVersion(String unitVersion) {
        this.unitVersion = unitVersion;
    }

    public String getUnitSerialNumber() {
        return unitSerialNumber;
    }

    public void setUnitSerialNumber(String unitSerialNumber) {
        this.unitSerialNumber = unitSerialNumber;
    }

    public long getUnitUptime() {
        return unitUptime;
    }

    public void setUnitUptime(long unitUptime) {
        this.unitUptime = unitUptime;
    }

    public LUUnitType getUnitType() {
        return mUnitType;
    }

    /**
     * Category is derived here and has no setter of its own, so changing the type is the only way
     * to change it; the type must be non-null because fromUnitType switches on it.
     */
    public void setUnitType(LUUnitType unitType) {
        this.mUnitType = unitType;
        this.mUnitCategory = UnitCategory.fromUnitType(unitType);
    }

    public UnitCategory getUnitCategory() {
        return mUnitCategory;
    }

    public UnitStatus getUnitStatus() {
        return mUnitStatus;
    }

    public void setUnitStatus(UnitStatus unitStatus) {
        this.mUnitStatus = unitStatus;
    }

    /**
     * A null category gives the plain gray icon. For LU_SMART and LU_FIELD_UNIT, OFFLINE maps to
     * gray, IDLE to green and the three sending states to red, each in that category's own icon
     * set, and any other status to gray; every other category gets plain gray. Once a category
     * exists the status must be set too, since it is switched on.
     */
    public int getUnitStatusIcon() {
        if (this.getUnitCategory() == null) {
            return R.drawable.unit_status_gray;
        }

        switch (this.getUnitCategory()) {
            case LU_SMART:
                switch (this.getUnitStatus()) {
                    case OFFLINE:
                        return R.drawable.unit_status_gray_smart;
                    case IDLE:
                        return R.drawable.unit_status_green_smart;
                    case STREAMING:
                    case FORWARDING:
                    case STOREANDFORWARD:
                        return R.drawable.unit_status_red_smart;
                    default:
                        return R.drawable.unit_status_gray_smart;
                }
            case LU_FIELD_UNIT:
                switch (this.getUnitStatus()) {
                    case OFFLINE:
                        return R.drawable.unit_status_gray;
                    case IDLE:
                        return R.drawable.unit_status_green;
                    case STREAMING:
                    case FORWARDING:
                    case STOREANDFORWARD:
                        return R.drawable.unit_status_red;
                    default:
                        return R.drawable.unit_status_gray;
                }
            default:
                return R.drawable.unit_status_gray;
        }
    }

    /*
    CHANNEL INFORMATIONS
     */
    public ArrayList<Channel> getChannels() {
        return mChannels;
    }

    /**
     * Resolving the stored name here keeps the selection correct whichever of setChannels or
     * setSelectedChannelWithName is called first.
     */
    public void setChannels(ArrayList<Channel> channels) {
        CustomLogging.logDebug(TAG,"set channels called");
        this.mChannels = channels;
        setSelectedChannelWithName(mSelectedChannelNameTemp); // Once channels have arrived, try to set the selected channel
    }

    public Channel getSelectedChannel() {
        return mSelectedChannel;
    }

    public void setSelectedChannelWithName(String selectedChannelName) {
        CustomLogging.logDebug(TAG,"Set channel with name called. Name: " + selectedChannelName);
        // we always pick a new channel, null it to prevent any conclusions
        mSelectedChannel = null;
        mSelectedChannelNameTemp = selectedChannelName; // Saving, in case it arrives before channels
        if (mChannels != null) { //Trying to set selected channel
            // Names are compared exactly and case-sensitively; the first channel with the name
            // wins, and with no match or no list yet the selection stays null.
            for (Channel c : mChannels) {
                if (c.getChannelName().equals(selectedChannelName)) {
                    mSelectedChannel = c;
                    break;
                }
            }
        }
        CustomLogging.logDebug(TAG,"SelectedChannel is now " + (mSelectedChannel!=null?mSelectedChannel.toString():"null"));
    }

    public int getDelay() {
        return mDelay;
    }

    public void setDelay(int delay) {
        mDelay = delay;
    }

    public UnitBattery getUnitBattery() {
        return mUnitBattery;
    }

    public void setUnitBattery(UnitBattery battery) {
        this.mUnitBattery = battery;
    }

    public String getVideoFormat() {
        return mVideoFormat;
    }

    public void setVideoFormat(String mVideoFormat) {
        this.mVideoFormat = mVideoFormat;
    }

    public ArrayList<UnitInterface> getInterfaces() {
        return mInterfaces;
    }

    public void setInterfaces(ArrayList<UnitInterface> mInterfaces) {
        this.mInterfaces = mInterfaces;
        // Both derived values are rebuilt from the new list, so it must be non-null; the two calls
        // only read the list, so their order does not matter.
        calculateBitrate();
        determineSubSecondDelayStatus();
    }

    public int getLanBitrate() {
        return mLanBitrate;
    }

    public int getWiFiBitrate() {
        return mWiFiBitrate;
    }

    public int getModemBitrate() {
        return mModemBitrate;
    }

    public int getTotalBitrate() {
        return mTotalBitrate;
    }

    //Loops through all the interfaces and sums the upload bitrates
    private void calculateBitrate(){
        // Sums start from zero on each call, so replacing the interface list never double-counts.
        int lanBR = 0;
        int wifiBR = 0;
        int modemBR = 0;

        // Interface types other than LAN, MODEM and WIFI match no case and add nothing.
        for (UnitInterface i : mInterfaces) {
            switch (i.getIfType()) {
                case LAN:
                    lanBR += i.getUploadKbps();
                    break;
                case MODEM:
                    modemBR += i.getUploadKbps();
                    break;
                case WIFI:
                    wifiBR += i.getUploadKbps();
                    break;
            }
        }
        mLanBitrate = lanBR;
        mWiFiBitrate = wifiBR;
        mModemBitrate = modemBR;

        // Example: LAN 2000, WiFi 0 and two modems at 1500 and 500 kbps give modem 2000 and total
        // 4000.
        mTotalBitrate = lanBR + wifiBR + modemBR;
    }

    /**
     * Loops through all interfaces and checks if any of the LAN or WiFi interfaces are connected
     */
    private void determineSubSecondDelayStatus() {
        // Reset first so an earlier connected link cannot leave the flag set; the first connected
        // LAN or WiFi interface sets it and ends the scan, modems never enable it, and an empty
        // list leaves it false.
        subSecondDelayEnabled = false;
        for (UnitInterface i : mInterfaces) {
            switch (i.getIfType()) {
                case LAN:
                case WIFI:
                    if (i.isConnected()) {
                        subSecondDelayEnabled = true;
                        return;
                    }
            }
        }
    }

    public String getVICType() {
        return mVICType;
    }

    public void setVICType(String mVICType) {
        this.mVICType = mVICType;
    }

    public String getVICSerialNumber() {
        return mVICSerialNumber;
    }

    public void setVICSerialNumber(String VICSerialNumber) {
        this.mVICSerialNumber = VICSerialNumber;
    }

    public UnitOperationalMode getOperationalMode() {
        return operationalMode;
    }

    public void setOperationalMode(UnitOperationalMode operationalMode) {
        this.operationalMode = operationalMode;
    }

    public UnitStoreAndForwardQuality getStoreAndForwardQuality() {
        return storeAndForwardQuality;
    }

    public void setStoreAndForwardQuality(UnitStoreAndForwardQuality storeAndForwardQuality) {
        this.storeAndForwardQuality = storeAndForwardQuality;
    }

    public ArrayList<UnitStoreAndForwardQuality> getStoreAndForwardQualityCapabilities() {
        if(storeAndForwardQualityCapabilities== null){
            // Created lazily so callers always get a list; later calls return this same instance
            // until the setter replaces it.
            storeAndForwardQualityCapabilities = new ArrayList<>();
        }
        return storeAndForwardQualityCapabilities;
    }

    public void setStoreAndForwardQualityCapabilities(ArrayList<UnitStoreAndForwardQuality> storeAndForwardQualityCapabilities) {
        this.storeAndForwardQualityCapabilities = storeAndForwardQualityCapabilities;
    }

    public HashMap<String, HashMap<String, String>> getPreviewUrls() {
        return mPreviewUrls;
    }

    public void setPreviewUrls(HashMap<String, HashMap<String, String>> previewUrls) {
        this.mPreviewUrls = previewUrls;
        CustomLogging.logDebug(TAG,"setPreviewUrls: updated with value: "+previewUrls);
        CustomLogging.logDebug(TAG,"unit urls" + mPreviewUrls);
    }

    public String getActivePreviewUrlType() {
        return activePreviewUrlType;
    }

    public void setActivePreviewUrlType(String activePreviewUrlType) {
        CustomLogging.logDebug(TAG,"setActivePreviewUrlType: set Unit preview to: "+activePreviewUrlType);
        this.activePreviewUrlType = activePreviewUrlType;
    }


    /**
     * The selected channel and the matching list entry may be different objects, so both are
     * updated. A hit in mChannels returns true at once without touching the preview aggregate;
     * otherwise an id found among preview channels returns whether the aggregate changed, and else
     * the result is whether the selected channel matched. Expects setChannels and
     * setPreviewChannelsList to have run first, as both collections are read directly.
     */
    public boolean updateChannelStateFor(String id, ChannelStatus status) {
        boolean channelUpdated = false;

        if ((mSelectedChannel != null) && mSelectedChannel.getChannelId().equals(id)) {
            mSelectedChannel.setStatus(status);
            channelUpdated = true;
        }
        // Find associated channel
        for (Channel ch : mChannels) {
            if (ch.getChannelId().equals(id)) {
                ch.setStatus(status);
                return true;
            }
        }

        // Update the status of the preview channel based on the status of the preview channels list
        if (mPreviewChannelsList.containsKey(id)) {
            return determinePreviewChannelState();
        }

        return channelUpdated;
    }

    /**
     * Folds preview channel statuses into one: any IDLE gives IDLE at once, otherwise any BUSY
     * gives BUSY, otherwise OFFLINE, which also covers an empty map and entries that are UNKNOWN
     * or PLAYSTOREDFILE. Example: {OFFLINE, BUSY, UNKNOWN} gives BUSY. The result is written only
     * when it differs, and the return value reports that change.
     */
    private boolean determinePreviewChannelState() {
        boolean changeDetected = false;
        ChannelStatus status = ChannelStatus.OFFLINE;
        for (Channel ch : mPreviewChannelsList.values()) {
            if (ch.getStatus() == ChannelStatus.IDLE) {
                status = ChannelStatus.IDLE;
                break;
            }
            if (ch.getStatus() == ChannelStatus.BUSY) {
                if (status == ChannelStatus.OFFLINE) {
                    status = ChannelStatus.BUSY;
                }
            }
        }

        // mPreviewChannel must be set before any call here, including the one made by
        // setPreviewChannelsList.
        if (mPreviewChannel.getStatus() != status) {
            changeDetected = true;
            mPreviewChannel.setStatus(status);
        }
        return changeDetected;
    }


    //PREVIEW CHANNELS
    private Channel mPreviewChannel;
    /**
     * Keyed by channel id, so status updates can test membership by id directly.
     */
    private HashMap<String, Channel> mPreviewChannelsList;
    /**
     * Plain flag held for callers through its accessors; nothing else in the class changes it.
     */
    private boolean detailsUpdated;

    public boolean isDetailsUpdated() {
        return detailsUpdated;
    }

    public void setDetailsUpdated(boolean detailsUpdated) {
        this.detailsUpdated = detailsUpdated;
    }

    public void setPreviewChannel(Channel previewChannel) {
        mPreviewChannel = previewChannel;
    }

    public void setPreviewChannelsList(ArrayList<Channel> previewChannels) {
        // The map is rebuilt, not merged, so channels from an earlier list are dropped; a repeated
        // id keeps the last channel given for it. The aggregate is then recomputed and its change
        // result discarded.
        mPreviewChannelsList = new HashMap<>();
        for (Channel ch : previewChannels) {
            mPreviewChannelsList.put(ch.getChannelId(), ch);
        }
        determinePreviewChannelState();
    }

    @Override
    public String toString() {
        return "Unit{" +
                "mUnitId='" + mUnitId + '\'' +
                ", mUnitName='" + mUnitName + '\'' +
                ", unitVersion='" + unitVersion + '\'' +
                ", unitSerialNumber='" + unitSerialNumber + '\'' +
                ", unitUptime=" + unitUptime +
                ", mUnitType=" + mUnitType +
                ", mUnitCategory=" + mUnitCategory +
                ", mUnitStatus=" + mUnitStatus +
                ", mPreviewUrls=" + mPreviewUrls +
                ", activePreviewUrlType='" + activePreviewUrlType + '\'' +
                ", mLanBitrate=" + mLanBitrate +
                ", mWiFiBitrate=" + mWiFiBitrate +
                ", mModemBitrate=" + mModemBitrate +
                ", mTotalBitrate=" + mTotalBitrate +
                ", mSelectedChannel=" + mSelectedChannel +
                ", mDelay=" + mDelay +
                ", mVICType='" + mVICType + '\'' +
                ", mVICSerialNumber='" + mVICSerialNumber + '\'' +
                ", operationalMode=" + operationalMode +
                ", storeAndForwardQuality=" + storeAndForwardQuality +
                ", mUnitBattery=" + mUnitBattery +
                ", mVideoFormat='" + mVideoFormat + '\'' +
                ", mInterfaces=" + mInterfaces +
                ", mChannels=" + mChannels +
                '}';
    }
}
