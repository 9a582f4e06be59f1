/*
 * Copies fields from unit configuration, unit status and channel status JSON into existing Unit
 * and Channel objects, changing them in place. Optional keys are applied only when present, so
 * absent keys leave earlier values untouched, while a missing required key throws JSONException to
 * the caller after the fields before it have already been written. Unit status parsing builds a
 * sorted list of typed interfaces from the links array through a private helper.
 */
package com.draratix.control.model.websocket;

import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.entity.Channel;
import com.draratix.control.model.entity.ChannelStatus;
import com.draratix.control.model.entity.Unit;
import com.draratix.control.model.entity.UnitBattery;
import com.draratix.control.model.entity.UnitInterface;
import com.draratix.control.model.entity.UnitInterfaceLan;
import com.draratix.control.model.entity.UnitInterfaceModem;
import com.draratix.control.model.entity.UnitInterfaceWifi;
import com.draratix.control.model.entity.UnitOperationalMode;
import com.draratix.control.model.entity.UnitStatus;
import com.draratix.control.model.entity.UnitStoreAndForwardQuality;
import com.draratix.control.model.rest.UnitInterfaceComparator;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private with only static methods and no fields beyond the log tag.
 */
class JsonParseUtils {

    private static final String TAG = "JsonParseUtils";

    static void parseUnitConfiguration(Unit unit, JSONObject configurationData) throws JSONException {
        CustomLogging.logDebug(TAG,"parsing unit configuration ");

        if(configurationData.has("video")) {
            JSONObject videoConfig = configurationData.getJSONObject("video");

            if(videoConfig.has("operationalMode")) {
                unit.setOperationalMode(UnitOperationalMode.fromStringValue(videoConfig.getString("operationalMode")));
            }

            if(videoConfig.has("delay")) {
                unit.setDelay(videoConfig.getInt("delay"));
            }

            // The encoder key is read only when storeAndForwardQuality is present, and then it is
            // required: without it getString throws and the selected channel below is not applied.
            if(videoConfig.has("storeAndForwardQuality")){
                unit.setStoreAndForwardQuality(UnitStoreAndForwardQuality.fromStringValues(videoConfig.getString("storeAndForwardQuality"),videoConfig.getString("storeAndForwardEncoder")));
            }

            if(videoConfig.has("selectedChannel")) {
                unit.setSelectedChannelWithName(videoConfig.getString("selectedChannel"));
            }
        }

        // These two flags sit at the top level of the configuration, outside the video object, and
        // are read even when video is absent.
        if(configurationData.has("metadataPromptEnabled")) {
            unit.setMetadataPromptEnabled(configurationData.getBoolean("metadataPromptEnabled"));
        }

        if(configurationData.has("metadataEnabled")) {
            unit.setMetadataEnabled(configurationData.getBoolean("metadataEnabled"));
        }
    }

    static void parseUnitStatus(Unit unit, JSONObject json) throws JSONException{
        CustomLogging.logDebug(TAG,"parsing unit status ");

        // This status is provisional, because the applications block below can overwrite it.
        if(json.has("availability")) {
            unit.setUnitStatus(UnitStatus.fromString(json.getString("availability")));
        }

        if(json.has("upTime")) {
            unit.setUnitUptime(json.getLong("upTime"));
        }

        // Creating the battery first means the second check below always holds and the battery
        // setters never hit a null.
        if(unit.getUnitBattery() == null) {
            unit.setUnitBattery(new UnitBattery());
        }

        if(json.has("battery") && unit.getUnitBattery() != null) {
            JSONObject batteryStatus = json.getJSONObject("battery");

            // All five battery fields are required once battery is present; if one is missing the
            // method throws before any of them are set, with status and uptime already updated.
            boolean connected 		= batteryStatus.getBoolean("connected");
            int percentage         	= batteryStatus.getInt("percentage");
            int runTimeToEmpty 		= batteryStatus.getInt("runTimeToEmpty");
            boolean discharging    	= batteryStatus.getBoolean("discharging");
            boolean charging		= batteryStatus.getBoolean("charging");

            unit.getUnitBattery().setConnected(connected);

            unit.getUnitBattery().setPercentage(percentage);
            unit.getUnitBattery().setRunTimeToEmpty(runTimeToEmpty);

            unit.getUnitBattery().setDischarging(discharging);
            unit.getUnitBattery().setCharging(charging);
        }

        if( json.has("videoMode")) {
            unit.setVideoFormat(json.getString("videoMode"));
        } else {
            // A missing videoMode is stored as the text "Camera not connected" rather than leaving
            // the previous format.
            unit.setVideoFormat("Camera not connected");
        }

        // A missing applications object throws here and is only logged, keeping the availability
        // status. When several keys are present the last check wins, e.g. forward and store
        // together give STOREANDFORWARD, and video overrides both with its state; if video lacks
        // state, the caught throw keeps whatever forward or store set.
        try {
            JSONObject applications = json.getJSONObject("applications");
            if (applications.has("forward"))
                unit.setUnitStatus(UnitStatus.FORWARDING);
            if (applications.has("store"))
                unit.setUnitStatus(UnitStatus.STOREANDFORWARD);
            if (applications.has("video"))
                unit.setUnitStatus(UnitStatus.fromString(applications.getJSONObject("video").getString("state")));
        } catch (JSONException e) {
            CustomLogging.logDebug(TAG,"parseUnitStatus: no application, unit is not streaming");
        }

        if(json.has("links")) {
            try {
                // A failure anywhere in the links array is caught here, so the unit keeps its
                // previous interface list rather than a partial one.
                unit.setInterfaces(parseInterfacesJson(json.getJSONArray("links")));
            } catch (JSONException e) {
                CustomLogging.logDebug(TAG,"getUnitStatusUpdates: failed to parse interfaces" + e);
            }
        }
    }

    /**
     * Only the state key is read, and it is required: a missing one throws to the caller.
     */
    static void parseChannelStatus(Channel channel,JSONObject json) throws JSONException {
        CustomLogging.logDebug(TAG,"Parsing channel status ");
        channel.setStatus(ChannelStatus.fromString(json.getString("state")));
    }

    /**
     * Parses exactly as parseChannelStatus; only the log message differs.
     */
    static void parseSingleChannelStatus(Channel channel,JSONObject json) throws JSONException {
        CustomLogging.logDebug(TAG,"Parsing Single unit channel status ");
        channel.setStatus(ChannelStatus.fromString(json.getString("state")));
    }

    /**
     * Builds a new list with one UnitInterface per array element, choosing the subclass from the
     * port string, then sorts it.
     */
    private static ArrayList<UnitInterface> parseInterfacesJson(JSONArray interfacesArray) throws JSONException {
        ArrayList<UnitInterface> interfaces = new ArrayList<>();

        for (int i = 0; i < interfacesArray.length(); i++) {
            JSONObject interfaceJson = interfacesArray.getJSONObject(i);

            String port = interfaceJson.getString("port");
            UnitInterface.InterfaceType interfaceType = UnitInterface.determineInterfaceType(port);

            UnitInterface unitInterface;
            switch (interfaceType) {
                case LAN:
                    unitInterface = new UnitInterfaceLan();
                    break;
                case WIFI:
                    unitInterface = new UnitInterfaceWifi();
                    break;
                case MODEM:
                    unitInterface = new UnitInterfaceModem();
                    break;
                default:
                    // Any interface type other than LAN, WIFI or MODEM gets a plain UnitInterface.
                    unitInterface = new UnitInterface();
                    break;
            }

            //Mandatory attributes
            unitInterface.setXtenderStatus(interfaceJson.getString("id"));
            // Both id and name are required, so a missing one aborts the whole list; the id value
            // is stored through setXtenderStatus.
            unitInterface.setName(interfaceJson.getString("name"));

            //Optional attributes
            if (interfaceJson.has("technology")) {
                unitInterface.setTechnology(interfaceJson.getString("technology"));
            }

            if (interfaceJson.has("enabled")) {
                unitInterface.setEnabled(interfaceJson.getBoolean("enabled"));
            }

            if (interfaceJson.has("connected")) {
                unitInterface.setConnected(interfaceJson.getBoolean("connected"));
            }

            if (interfaceJson.has("downSignalQuality")) {
                unitInterface.setDownSignalQuality(interfaceJson.getInt("downSignalQuality"));
	        }

            if (interfaceJson.has("upSignalQuality")) {
                unitInterface.setUpSignalQuality(interfaceJson.getInt("upSignalQuality"));
            }

            if (interfaceJson.has("downlinkKbps")) {
                unitInterface.setDownloadKbps(interfaceJson.getInt("downlinkKbps"));
            }

            if (interfaceJson.has("uplinkKbps")) {
                unitInterface.setUploadKbps(interfaceJson.getInt("uplinkKbps"));
            }

            if (interfaceJson.has("isCurrentlyRoaming")) {
                unitInterface.setRoaming(interfaceJson.getBoolean("isCurrentlyRoaming"));
            }

            unitInterface.setPort(port);
            interfaces.add(unitInterface);
        }

        // Callers receive the list in UnitInterfaceComparator order, not in the order of the JSON
        // array.
        Collections.sort(interfaces, new UnitInterfaceComparator());
        return interfaces;
    }

}
