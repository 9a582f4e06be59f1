package com.draratix.control.model.rest;

import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.entity.Channel;
import com.draratix.control.model.entity.ChannelOutput;
import com.draratix.control.model.entity.ChannelStatus;
import com.draratix.control.model.entity.Group;
import com.draratix.control.model.entity.LUUnitType;
import com.draratix.control.model.entity.Unit;
import com.draratix.control.model.entity.UnitBattery;
import com.draratix.control.model.entity.UnitInterface;
import com.draratix.control.model.entity.UnitInterfaceLan;
import com.draratix.control.model.entity.UnitInterfaceModem;
import com.draratix.control.model.entity.UnitInterfaceStatus;
import com.draratix.control.model.entity.UnitInterfaceWifi;
import com.draratix.control.model.entity.UnitMetadata;
import com.draratix.control.model.entity.UnitNetworkType;
import com.draratix.control.model.entity.UnitOperationalMode;
import com.draratix.control.model.entity.UnitReceptionType;
import com.draratix.control.model.entity.UnitStatus;
import com.draratix.control.model.entity.UnitStoreAndForwardQuality;
import com.draratix.control.model.entity.User;
import com.draratix.control.model.entity.UserType;
import com.draratix.control.model.entity.VideoReturnChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * JSON parsing utils class
 */

class JsonParseUtils {

    private static final String TAG = "JsonParseUtils";
    //local StoreAndForward resolution categories
    private static final ArrayList<String> SFResolutions = new ArrayList<>(Arrays.asList("uhd", "hd", "sd"));

    /**
     * Fill the lan details model from JSON
     *
     * @param lanInterface the model representation of the LAN interface
     * @param lanNodeJson the model representation of the LAN JSON interface
     */
    static void updateLanInterfaceDetails(UnitInterfaceLan lanInterface, JSONObject lanNodeJson) throws JSONException {
        lanInterface.setMacAddress(lanNodeJson.getString("macAddress"));
        lanInterface.setIpAddress(lanNodeJson.getString("localAddress"));
        lanInterface.setNetMask(lanNodeJson.getString("netmask"));
        lanInterface.setGateway(lanNodeJson.getString("gateway"));
        lanInterface.setStaticConfiguration(lanNodeJson.getBoolean("staticConfiguration"));
        List<String> dnsAddresses = new ArrayList<>();
        // Only a value whose string form is "null" is skipped. In that case the DNS list is
        // replaced by an empty one, not left as it was. Any other value must be an array.
        if (!lanNodeJson.getString("dnsServers").equals("null")) { //if it's null, don't parse it
            JSONArray dnsJsonArray = lanNodeJson.getJSONArray("dnsServers");
            for (int i = 0; i < dnsJsonArray.length(); i++) {
                dnsAddresses.add(dnsJsonArray.getString(i));
            }
        }
        lanInterface.setDNSAddresses(dnsAddresses);
        lanInterface.setEnabled(lanNodeJson.getBoolean("enabled"));
        lanInterface.setPoESupported(lanNodeJson.getBoolean("isPOESupported"));
        lanInterface.setPoEEnabled(lanNodeJson.getBoolean("powerOverEthernet"));
    }

    /**
     * Fill the modem interface details model from JSON
     *
     * @param modemInterface the model representation of the modem interface
     * @param modemJson the model representation of the JSon interface
     */
    static void updateModemInterfaceDetails(UnitInterfaceModem modemInterface, JSONObject modemJson) throws JSONException {
        modemInterface.setDisplayPortNo(modemJson.getString("port"));
        modemInterface.setDialString(modemJson.getString("numberToDial"));
        modemInterface.setDialUser(modemJson.getString("username"));
        modemInterface.setDialPass(modemJson.getString("password"));
        // "apns" is required. A unit written in auto APN mode sends an empty array, so this reads
        // back an empty list.
        JSONArray apnJsonArray = modemJson.getJSONArray("apns");
        ArrayList<String> apns = new ArrayList<>();
        for (int i = 0; i < apnJsonArray.length(); i++) {
            apns.add(apnJsonArray.getString(i));
        }
        modemInterface.setApns(apns);
        modemInterface.setBitrateLimitKbps(modemJson.getInt("hardBandwidthLimitInKbps"));
        modemInterface.setModemDisable(modemJson.getBoolean("disable"));
        modemInterface.setForceLte(modemJson.getBoolean("forceLTE"));
        modemInterface.setGracePeriod(modemJson.getInt("gracePeriod"));
        modemInterface.setRandomUserPass(modemJson.getBoolean("randomUsernameAndPassword"));
        modemInterface.setModemName(modemJson.getString("name"));
        modemInterface.setDelayRunningPPPD(modemJson.getInt("delayRunningPPPD"));
    }

    static void parseWifiInterface(UnitInterfaceWifi wifiInterface, JSONObject wifiInterfaceJson) throws JSONException {
        // "enabled" maps to the connected flag. updateWifiInterfaceStatus writes it back under the
        // same key.
        wifiInterface.setConnected(wifiInterfaceJson.getBoolean("enabled"));
    }

    static List<UnitInterfaceWifi> updateWifiInterfaceDetails(JSONArray wifiList) throws JSONException {
        List<UnitInterfaceWifi> wifiInterfaces = new ArrayList<>();
        for (int i = 0; i < wifiList.length(); i++) {
            UnitInterfaceWifi wifiInterface = new UnitInterfaceWifi();
            wifiInterface.setSsid(wifiList.getJSONObject(i).getString("ssid"));
            // Every entry needs "ssid", "status", "reception" and "network type" (with a space).
            // One incomplete entry aborts the whole list.
            wifiInterface.setInterfaceStatus(UnitInterfaceStatus.fromStringValue(wifiList.getJSONObject(i).getString("status")));
            wifiInterface.setReceptionType(UnitReceptionType.fromStringValue(wifiList.getJSONObject(i).getString("reception")));
            wifiInterface.setNetworkType(UnitNetworkType.fromStringValue(wifiList.getJSONObject(i).getString("network type")));
            wifiInterfaces.add(wifiInterface);
        }
        return wifiInterfaces;
    }

    static void setModemInterfaceConfig(JSONObject modemJson, UnitInterfaceModem modemInterface) throws JSONException {
        modemJson.put("port", modemInterface.getDisplayPortNo());
        modemJson.put("numberToDial", modemInterface.getDialString());
        modemJson.put("username", modemInterface.getDialUser());
        modemJson.put("password", modemInterface.getDialPass());
        JSONArray apnJson = new JSONArray();
        // In auto APN mode an empty "apns" array is sent, whatever the stored list holds.
        if (!modemInterface.isAutoApn()) { //Apn list stays empty in Auto
            for (String apn : modemInterface.getApns()) {
                apnJson.put(apn);
            }
        }
        modemJson.put("apns", apnJson);
        modemJson.put("hardBandwidthLimitInKbps", modemInterface.getBitrateLimitKbps());
        modemJson.put("disable", modemInterface.isModemDisable());
        modemJson.put("forceLTE", modemInterface.isForceLte());
        modemJson.put("gracePeriod", modemInterface.getGracePeriod());
        modemJson.put("randomUsernameAndPassword", modemInterface.isRandomUserPass());
        modemJson.put("name", modemInterface.getModemName());
        modemJson.put("delayRunningPPPD", modemInterface.getDelayRunningPPPD());
    }

    static void setLanInterfaceConfig(JSONObject lanJson, UnitInterfaceLan lanInterface) throws JSONException {
        lanJson.put("macAddress", lanInterface.getMacAddress());
        lanJson.put("localAddress", lanInterface.getIpAddress());
        lanJson.put("netmask", lanInterface.getNetMask());
        lanJson.put("gateway", lanInterface.getGateway());
        lanJson.put("staticConfiguration", lanInterface.isStaticConfiguration());
        List<String> dnsAddresses = lanInterface.getDNSAddresses();
        JSONArray dnsJsonArray = new JSONArray();
        for (String ip : dnsAddresses) {
            dnsJsonArray.put(ip);
        }
        lanJson.put("dnsServers", dnsJsonArray);
        lanJson.put("enabled", lanInterface.isEnabled());
        lanJson.put("isPOESupported", lanInterface.isPoESupported());
        lanJson.put("powerOverEthernet", lanInterface.isPoEEnabled());
        // "port" is written here but is not read back by updateLanInterfaceDetails.
        lanJson.put("port", lanInterface.getPort());
    }

    static void setUnitSelectedChannel(JSONObject cpData, Channel selectedChannel) throws JSONException {
        JSONObject unitJsonObject = new JSONObject();
        unitJsonObject.put("selected_channel", selectedChannel.getChannelName());
        // Each of these unit setters replaces the whole "unit" object in cpData. Calling two of
        // them on the same cpData keeps only the last field.
        cpData.put("unit", unitJsonObject);
    }

    static void setUnitDelay(JSONObject cpData, int delay) throws JSONException {
        JSONObject unitJsonObject = new JSONObject();
        unitJsonObject.put("delay", delay);
        cpData.put("unit", unitJsonObject);
    }

    static void updateUnitOperationalMode(JSONObject cpData, UnitOperationalMode operationalMode) throws JSONException {
        JSONObject unitJsonObject = new JSONObject();
        unitJsonObject.put("operational_mode", operationalMode.value);
        cpData.put("unit", unitJsonObject);
    }

    static void updateUnitStoreAndForwardQuality(JSONObject cpData, UnitStoreAndForwardQuality quality) throws JSONException {
        JSONObject unitJsonObject = new JSONObject();
        unitJsonObject.put("storeandforward_quality", quality.quality);
        cpData.put("unit", unitJsonObject);
    }

    static void updateUnitStoreAndForwardQualityV2(JSONObject cpData, UnitStoreAndForwardQuality quality) throws JSONException {
        // Unlike the V1 setter, quality and encoder go at the top level of cpData, not under
        // "unit".
        cpData.put("quality", quality.quality);
        cpData.put("encoder", quality.encoder);
    }

    static void updateWifiInterfaceStatus(JSONObject cpWlan, UnitInterfaceWifi wlanInterface) throws JSONException {
        cpWlan.put("port", wlanInterface.getPort());
        cpWlan.put("enabled", wlanInterface.isConnected());
    }

    static void updateWifiInterfaceChangeNetwork(JSONObject cpWlan, UnitInterfaceWifi wlanInterface) throws JSONException {
        cpWlan.put("ssid", wlanInterface.getSsid());
        // org.json drops the key when put gets null. A null password therefore leaves "password"
        // out and sets onlyConnect to true. An empty string still counts as a password.
        cpWlan.put("password", wlanInterface.getPassword());
        if (wlanInterface.getPassword() == null) {
            cpWlan.put("onlyConnect", true);
        } else {
            cpWlan.put("onlyConnect", false);
        }
        // The network type must be set, or this dereference fails.
        cpWlan.put("networkType", wlanInterface.getNetworkType().name);
    }

    /**
     * JSON parsing from the control point web services
     * @param adapters list of adapter details
     * @return the unit interfaces, sorted
     * @throws JSONException parsing exception
     */
    private static ArrayList<UnitInterface> parseInterfacesJson(JSONArray adapters) throws JSONException {
        ArrayList<UnitInterface> interfaces = new ArrayList<>();
        for (int i = 0; i < adapters.length(); i++) {
            JSONObject adapterJsonObject = adapters.getJSONObject(i);
            String port = adapterJsonObject.getString("port");
            // The port string alone decides the subclass. An unrecognised type falls back to a
            // plain UnitInterface.
            UnitInterface.InterfaceType interfaceType = UnitInterface.determineInterfaceType(port);
            UnitInterface unitInterface;
            switch (interfaceType) {
                case MODEM:
                    unitInterface = new UnitInterfaceModem();
                    break;
                case LAN:
                    unitInterface = new UnitInterfaceLan();
                    break;
                case WIFI:
                    unitInterface = new UnitInterfaceWifi();
                    break;
                default:
                    unitInterface = new UnitInterface();
                    break;
            }
            // All fields are required. One missing field in any adapter throws, and no list is
            // returned.
            unitInterface.setXtenderStatus(adapterJsonObject.getString("id"));
            unitInterface.setConnected(adapterJsonObject.getBoolean("connected"));
            unitInterface.setName(adapterJsonObject.getString("name"));
            unitInterface.setDownloadKbps(adapterJsonObject.getInt("downlinkKbps"));
            unitInterface.setUploadKbps(adapterJsonObject.getInt("uplinkKbps"));
            unitInterface.setEnabled(adapterJsonObject.getBoolean("enabled"));
            unitInterface.setTechnology(adapterJsonObject.getString("technology"));
            unitInterface.setUpSignalQuality(adapterJsonObject.getInt("upSignalQuality"));
            unitInterface.setDownSignalQuality(adapterJsonObject.getInt("downSignalQuality"));
            unitInterface.setRoaming(adapterJsonObject.getBoolean("isCurrentlyRoaming"));
            unitInterface.setPort(port);

            interfaces.add(unitInterface);
        }
        // The returned order is the one UnitInterfaceComparator defines, not the JSON order.
        Collections.sort(interfaces, new UnitInterfaceComparator());
        return interfaces;
    }

    public static void getUnitStatus(Unit currentUnit, JSONObject jsonResponse) throws JSONException {

        //parse the units array
        JSONObject json = new JSONObject(jsonResponse.toString());
        JSONArray adapters;

        // The battery is required and is set before the interfaces. A failure on "videoMode" or
        // "upTime" below still leaves the new battery and interfaces applied.
        JSONObject batteryJson = json.getJSONObject("battery");
        boolean connected = batteryJson.getBoolean("connected");
        int percentage = batteryJson.getInt("percentage");
        int runTimeToEmpty = batteryJson.getInt("runTimeToEmpty");
        boolean discharging = batteryJson.getBoolean("discharging");
        boolean charging = batteryJson.getBoolean("charging");
        UnitBattery unitBattery = new UnitBattery(connected, percentage, runTimeToEmpty, discharging, charging);
        currentUnit.setUnitBattery(unitBattery);
        try {
            // Any parse error among the modems is only logged. The unit then keeps its previous
            // interface list.
            adapters = json.getJSONArray("modems");
            currentUnit.setInterfaces(parseInterfacesJson(adapters));
        } catch (JSONException e) {
            CustomLogging.logDebug(TAG, "getUnitStatusUpdates: failed to parse interfaces" + e);
        }

        currentUnit.setVideoFormat(json.getString("videoMode"));
        currentUnit.setUnitUptime(json.getLong("upTime"));
    }

    /**
     * JSON parsing for the first time the channels are requested from the group
     * @param channelsJson the list of channels; could be null
     * @param currentUnit the unit to populate the channels to
     * @throws JSONException if the channel JSON is null
     */
    static void parseSingeUnitChannelsJson(JSONArray channelsJson, Unit currentUnit) throws JSONException {
        // channelsJson must be non-null, since its text is logged before parsing.
        CustomLogging.logDebug(TAG, "parsing Channel list: " + channelsJson.toString());
        ArrayList<Channel> channels = new ArrayList<>();
        for (int i = 0; i < channelsJson.length(); i++) {
            JSONObject current = channelsJson.getJSONObject(i);
            String engineName = current.getString("alias");
            JSONArray engineId = current.getJSONArray("ids");
            String channelId = "";
            // The channel id is kept only when exactly one id is listed. With none or several, it
            // stays empty.
            if (engineId.length() == 1) {
                channelId = engineId.getString(0);
            }
            Channel singleChannel = new Channel(engineName, channelId);
            ChannelStatus channelStatus = ChannelStatus.fromString(current.getString("state"));
            // Unknown states are shown as offline.
            if (channelStatus == ChannelStatus.UNKNOWN) {
                channelStatus = ChannelStatus.OFFLINE;
            }
            singleChannel.setStatus(channelStatus);
            channels.add(singleChannel);
        }
        currentUnit.setChannels(channels);
    }

    static void parseCapabilitiesJson(JSONObject capabilitiesJsonObject, Unit currentUnit) throws JSONException {

        if (capabilitiesJsonObject.has("video")) {
            currentUnit.setSupportedDelays(parseDelayCapabilities(capabilitiesJsonObject.getJSONObject("video")));
        }

        if (capabilitiesJsonObject.has("metadata")) {
            try {
                // A non-boolean "metadata" value turns support off. An absent key leaves the
                // previous setting.
                currentUnit.setMetadataSupported(capabilitiesJsonObject.getBoolean("metadata"));
            } catch (JSONException e) {
                currentUnit.setMetadataSupported(false);
            }
        }

        ArrayList<UnitStoreAndForwardQuality> capabilities;

        // The "storeAndForwardVideoQuality" key must exist in both formats, since get() throws
        // when it is absent. Only a JSON object value selects the old format. Any other value
        // sends parsing to "storeAndForwardVideoQualityV2", which must then be an object.
        if (capabilitiesJsonObject.get("storeAndForwardVideoQuality").getClass() == JSONObject.class) {
            //old parsing
            JSONObject SFCapabilities = capabilitiesJsonObject.getJSONObject("storeAndForwardVideoQuality");
            CustomLogging.logDebug(TAG, "parsing v1 capabilities, object: " + SFCapabilities);
            capabilities = parseSFCapabilitiesV1(SFCapabilities);
        } else {
            //new parsing v2
            JSONObject SFCapabilities = capabilitiesJsonObject.getJSONObject("storeAndForwardVideoQualityV2");
            CustomLogging.logDebug(TAG, "parsing v2 capabilities, object: " + SFCapabilities);
            capabilities = parseSFCapabilitiesV2(SFCapabilities);
        }

        CustomLogging.logDebug(TAG, "Capabilities result: " + capabilities);

        currentUnit.setStoreAndForwardQualityCapabilities(capabilities);

    }

    private static int[] parseDelayCapabilities(JSONObject delayCapabilities) throws JSONException {
        if (delayCapabilities.has("acceptedDelays")) {
            JSONArray acceptedDelays = delayCapabilities.getJSONArray("acceptedDelays");
            int[] result = new int[acceptedDelays.length()];
            for (int i = 0; i < acceptedDelays.length(); i++) {
                // Each value is multiplied by 1000 and truncated toward zero: 2.5 becomes 2500,
                // and 0.0004 becomes 0.
                result[i] = (int) (acceptedDelays.getDouble(i) * 1000);
            }
            return result;
        } else {
            // An absent list gives an empty array, never null.
            return new int[]{};
        }
    }

    private static ArrayList<UnitStoreAndForwardQuality> parseSFCapabilitiesV1(JSONObject SFCapabilities) {
        ArrayList<UnitStoreAndForwardQuality> result = new ArrayList<>();
        for (String resolution : SFResolutions) {
            for (UnitStoreAndForwardQuality value : UnitStoreAndForwardQuality.values()) {
                try {
                    // The chained lookup only checks that the quality key exists under this
                    // resolution. A missing level throws, and the value is skipped. The result
                    // follows SFResolutions order, then enum order, with duplicates dropped.
                    SFCapabilities.getJSONObject(resolution).getJSONObject("quality").getJSONObject("encodingBitrateKbps").getString(value.quality);
                    // From the old format, only qualities that share H_264_MQ's encoder are
                    // accepted.
                    if (UnitStoreAndForwardQuality.H_264_MQ.encoder.equals(value.encoder) && !result.contains(value)) {
                        result.add(value);
                    }
                } catch (JSONException ignored) {
                }
            }
        }

        return result;
    }

    private static ArrayList<UnitStoreAndForwardQuality> parseSFCapabilitiesV2(JSONObject SFCapabilities) throws JSONException {
        ArrayList<UnitStoreAndForwardQuality> result = new ArrayList<>();

        ArrayList<String> encoders = new ArrayList<>(Arrays.asList("H.264/AVC", "H.265/HEVC"));

        for (String encoder : encoders) {
            JSONObject json = null;
            try {
                // An encoder absent from the capabilities is skipped, not treated as an error.
                json = SFCapabilities.getJSONObject(encoder);
            } catch (JSONException e) {
                continue;
            }
            for (String resolution : SFResolutions) {
                for (UnitStoreAndForwardQuality value : UnitStoreAndForwardQuality.values()) {
                    try {
                        // The V2 key is "encoding bitrate kbps" with spaces, unlike the camel-case
                        // key in the V1 format.
                        json.getJSONObject(resolution).getJSONObject("quality").getJSONObject("encoding bitrate kbps").getString(value.quality);
                        // Only the capability key is lower-cased, so the part of value.encoder
                        // after its first character must already be lower case to match. An empty
                        // encoder makes substring(1) throw.
                        if (encoder.toLowerCase().contains(value.encoder.substring(1))) {
                            if (!result.contains(value)) {
                                result.add(value);
                            }
                        }
                    } catch (JSONException ignored) {
                    }
                }
            }
        }

        return result;
    }

    /**
     * @param channelsJson JSon group channels list
     * @param currentUnit  unit to add the channels to
     * @throws JSONException if the JSON could not be parsed
     */
    private static void parseChannelsJson(JSONArray channelsJson, Unit currentUnit, List<Channel> channels, String preview) throws JSONException {
        if (preview == null || channels == null) {
            throw new JSONException("Group channel list is null");
        }

        CustomLogging.logDebug(TAG, "parseChannelsJson: channels Json " + channelsJson.toString());
        CustomLogging.logDebug(TAG, "parseChannelsJson: current Group name: " + preview + " with channel list: " + channels.toString());
        ArrayList<Channel> channelList = new ArrayList<>();
        ArrayList<Channel> remainingChannels = new ArrayList<>(channels);
        Channel previewChannel = new Channel(preview, "");

        for (int i = 0; i < channelsJson.length(); i++) {
            JSONObject current = channelsJson.getJSONObject(i);
            String currentId = current.getString("id");

            // An entry whose name equals the preview name supplies the preview channel id. If
            // several entries match, the last one wins. All other entries are matched against the
            // stored channels by id, so the result follows the JSON order.
            if (!current.getString("name").equals(preview)) {
                //go through each channel and compare the id's and populate the next sorted channels
                //null entries in the list are skipped
                for (Channel ch : channels) {
                    // A stored channel with a null id throws here. Every stored channel matching
                    // the id is added, and remove drops the first equal one from the remainder.
                    if (ch != null && ch.getChannelId().equals(currentId)) {
                        channelList.add(ch);
                        remainingChannels.remove(ch);
                    }
                }
            } else {
                //preview channel
                previewChannel.setChannelId(currentId);
            }
        }

        CustomLogging.logDebug(TAG, "parseChannelsJson: remaining preview channels: " + remainingChannels.toString());
        // The preview channel always comes first. If no entry matched its name, its id stays
        // empty.
        channelList.add(0, previewChannel);

        currentUnit.setPreviewChannel(previewChannel);
        // Stored channels that were never matched by id stay available as preview channels.
        currentUnit.setPreviewChannelsList(remainingChannels);
        currentUnit.setChannels(channelList);
    }


    /**
     * general getter for unit details; used in getting both group and general unit details
     *
     * @param u   the unit for which the details are set
     * @param response JSON object containing the gained details
     * @throws JSONException if the required unit fields are missing
     */
    static void getUnitDetails(Unit u, JSONObject response, List<Channel> previewChannels, String previewChannel) throws JSONException {
        // The response is re-parsed from its text, so the getters below read a separate copy.
        JSONObject json = new JSONObject(response.toString());
        // "name", "SN", "product", "status", "sw_version" and "channels" are required. The fields
        // after them are optional.
        JSONObject dataJson = json.getJSONObject("data");
        JSONObject unitJson = dataJson.getJSONObject("unit");
        u.setUnitName(unitJson.getString("name"));
        u.setUnitSerialNumber(unitJson.getString("SN"));
        u.setUnitType(LUUnitType.fromString(unitJson.getString("product")));
        u.setUnitStatus(UnitStatus.fromString(unitJson.getString("status")));

        //parse and set delay; defaults to 0 when missing
        int delay = 0;
        try {
            // A missing or non-integer delay gives 0, replacing any earlier value.
            delay = unitJson.getInt("delay");
        } catch (JSONException e) {
        }
        u.setDelay(delay);

        u.setUnitVersion(unitJson.getString("sw_version"));

        //get all the channels available
        JSONArray channelsNode = unitJson.getJSONArray("channels");

        // "channels" is read above even when it is not parsed. The channel lists are rebuilt only
        // when both preview arguments are non-null, and are left as they were otherwise.
        if (previewChannels != null && previewChannel != null) {
            parseChannelsJson(channelsNode, u, previewChannels, previewChannel);
        }

        //get the selected channel name; empty when missing
        String selectedChannelName = "";
        try {
            selectedChannelName = unitJson.getString("selected_channel");
        } catch (JSONException e) {
        }
        // This is called even when the key is missing, with the empty string.
        u.setSelectedChannelWithName(selectedChannelName);
        try {
            // If "vicSerialNumber" is missing, the VIC type has already been set.
            u.setVICType(unitJson.getString("vicType"));
            u.setVICSerialNumber(unitJson.getString("vicSerialNumber"));
        } catch (JSONException ignored) {
        }
        try {
            // A missing operational mode or store-and-forward field keeps the unit's previous
            // value. Both store-and-forward keys must be present together.
            u.setOperationalMode(UnitOperationalMode.fromStringValue(unitJson.getString("operational_mode")));
        } catch (JSONException ignored) {
        }
        try {
            u.setStoreAndForwardQuality(UnitStoreAndForwardQuality.fromStringValues(unitJson.getString("storeAndForwardQuality"),
                    unitJson.getString("storeAndForwardEncoder")));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Populate the group name, owner inventory id, units and channels from the group response
     *
     * @param g         the current group to be populated
     * @param groupJson the group json response
     * @throws JSONException if something bad happens
     */
    static void updateGroupData(Group g, JSONObject groupJson) throws JSONException {
        JSONObject json = new JSONObject(groupJson.toString());
        JSONObject dataJson = json.getJSONObject("data");
        JSONObject groupJsonNode = dataJson.getJSONObject("group");
        g.setGroupName(groupJsonNode.getString("name"));

        //group inventory; when it contains '_' the first character is dropped
        String inventoryId = groupJsonNode.getString("inventory");
        // Any '_' anywhere in the id drops only the first character: "_abc" becomes "abc", while
        // "a_bc" becomes "_bc".
        if (inventoryId.contains("_")) {
            inventoryId = inventoryId.substring(1);
        }
        g.setOwnerInventoryId(inventoryId);

        JSONArray unitsJsonObject = groupJsonNode.getJSONArray("units");

        //read the unit type
        List<Unit> unitList = new ArrayList<>();
        for (int k = 0; k < unitsJsonObject.length(); k++) {
            JSONObject currentUnit = unitsJsonObject.getJSONObject(k);
            // Units whose product LUUnitType does not contain are left out of the group.
            if (LUUnitType.contains(currentUnit.getString("product"))) {
                Unit singleUnit = new Unit(currentUnit.getString("id"), currentUnit.getString("name"));
                singleUnit.setUnitType(LUUnitType.fromString(currentUnit.getString("product")));
                //parse the unit status
                singleUnit.setUnitStatus(UnitStatus.fromString(currentUnit.getString("status")));
                //add unit to list
                unitList.add(singleUnit);
            }
        }

        //sort the units according to status
        Collections.sort(unitList, new UnitStatusComparator());
        //set the units array list to the current group
        g.setUnitList(unitList);


        JSONArray channelsJsonObject = groupJsonNode.getJSONArray("channels");
        List<Channel> channels = new ArrayList<>();
        for (int i = 0; i < channelsJsonObject.length(); i++) {
            // Channels keep the JSON order, and each one needs "name", "id" and "status".
            Channel ch = new Channel(channelsJsonObject.getJSONObject(i).getString("name"), channelsJsonObject.getJSONObject(i).getString("id"));
            ch.setStatus(ChannelStatus.fromString(channelsJsonObject.getJSONObject(i).getString("status")));
            channels.add(ch);

        }
        g.setChannelList(channels); //set the current channel list

    }

    /**
     * Get the inventory details so we can save the inventory ID
     *
     * @param invJson inventory json object
     * @return the db id of the inventory
     * @throws JSONException JSON can be bad
     */
    static String parseInventoryDetails(JSONObject invJson) throws JSONException {
        JSONObject dataJson = invJson.getJSONObject("data");
        JSONObject invJsonObject = dataJson.getJSONObject("inventory");
        return invJsonObject.getString("db_id");
    }

    /**
     * @param response the content of the body containing the json parsable String
     * @param u        the current user to populate the groups to
     * @return the json array object of the groups
     * @throws JSONException if the JSON parsing fails
     */
    static JSONArray getGroupsForUser(JSONObject response, User u) throws JSONException {
        JSONObject json = new JSONObject(response.toString());
        JSONObject dataObject = json.getJSONObject("data");
        JSONObject userJson = dataObject.getJSONObject("user");
        // The user type is set before "groups" is read, so it stays updated even if that read
        // throws.
        u.setType(UserType.fromString(userJson.getString("type")));
        return userJson.getJSONArray("groups");
    }

    /**
     * @param jsonResponse The API response
     * @param groups       the initial list of parsed groups
     * @throws JSONException JSON parsing failed
     */
    static void updateGroupListDetails(JSONObject jsonResponse, HashMap<String, Group> groups) throws JSONException {
        JSONObject groupsJson = new JSONObject(jsonResponse.toString());
        //here we have to parse the group json data
        JSONObject groupsObjects = groupsJson.getJSONObject("data");
        JSONArray groupsJsonArray = groupsObjects.getJSONArray("groups");
        //go through the array list of unit groups
        for (int i = 0; i < groupsJsonArray.length(); i++) {
            // Groups not already in the map are ignored; the map is only updated, never extended.
            // Unlike updateGroupData, the inventory id is stored as received.
            if (groups.containsKey(groupsJsonArray.getJSONObject(i).getString("id"))) {
                String currentGroupID = groupsJsonArray.getJSONObject(i).getString("id");
                String currentGroupName = groupsJsonArray.getJSONObject(i).getString("name");
                // All three fields are read before anything is set. A group missing one throws
                // without being half updated, and groups earlier in the array keep their updates.
                String currentInventoryId = groupsJsonArray.getJSONObject(i).getString("inventory");
                Group currentGroup = groups.get(currentGroupID);
                if (currentGroup != null) {
                    currentGroup.setGroupName(currentGroupName);
                }
                if (currentGroup != null) {
                    currentGroup.setOwnerInventoryId(currentInventoryId);
                }
            }
        }
    }


    /**
     * @param currentPreviewUnit the unit to add the preview links to
     * @param JsonResponse       the api previews response
     * @throws JSONException if the preview data is missing
     */

    static void getPreviewLinks(Unit currentPreviewUnit, JSONObject JsonResponse) throws JSONException {

        JSONArray jsonArray = JsonResponse.getJSONArray("data");
        JSONObject previewObject = jsonArray.getJSONObject(0);

        String urlBossId = previewObject.getString("urlBossId");
        try {
            // A missing "urls" array is only logged, and the unit's preview URLs stay as they
            // were. A missing "data", an empty data array or a missing "urlBossId" above throws to
            // the caller.
            JSONArray previewJSONArray = previewObject.getJSONArray("urls");
            HashMap<String, HashMap<String, String>> result = new HashMap<>();
            HashMap<String, String> firstCategory = new HashMap<>();
            HashMap<String, String> secondaryCategory = new HashMap<>();
            // Both keys are always present, even when no URL fills them.
            result.put("primary", firstCategory);
            result.put("secondary", secondaryCategory);

            String primaryTargetIP = "";
            if (previewJSONArray != null) {
                for (int i = 0; i < previewJSONArray.length(); i++) {
                    // URLs containing "rtmpt" are dropped before the primary host is chosen.
                    if (!previewJSONArray.getString(i).contains("rtmpt")) {
                        String url = previewJSONArray.getString(i).replace("\\", "");
                        //get IP of the preview url by splitting on : and get the IP address removing the '//'
                        String targetIP = url.split(":")[1].substring(2);

                        //the urls may point to two different servers, e.g.
                        //        rtmp://203.0.113.10:1935/<id>
                        //        rtmp://192.168.40.63:1935/<id>
                        //        http://192.168.40.63:22048/<id>
                        //        http://203.0.113.10:22048/<id>

                        //we consider preview url to belong to primary if http, rtmp and rtsp is from the same server
                        if (primaryTargetIP.isEmpty()) {
                            //for the first url we will set the target IP as primary
                            primaryTargetIP = targetIP;
                        }
                        if (primaryTargetIP.equals(targetIP)) { //the current url has the same ip as the primary one
                            // Only "rtmp:" URLs get "/" plus urlBossId appended. Every other
                            // scheme, rtsp included, lands under the "http" key. A second URL of
                            // the same kind in one category overwrites the first.
                            if (url.contains("rtmp:")) { //hls does not have rtmp
                                firstCategory.put("rtmp", url + "/" + urlBossId);
                            } else {
                                firstCategory.put("http", url);
                            }
                        } else {
                            if (url.contains("rtmp:")) { //hls does not have rtmp
                                secondaryCategory.put("rtmp", url + "/" + urlBossId);
                            } else {
                                secondaryCategory.put("http", url);
                            }
                        }
                    }
                }
            }
            CustomLogging.logDebug(TAG, "getPreviewLinks: " + result);
            currentPreviewUnit.setPreviewUrls(result);
        } catch (JSONException e) {
            CustomLogging.logDebug(TAG, "getPreviewLinks: dataObject.getJSONArray(\"urls\") is null.");
        }
    }

    static String getLoginResponseCode(String response) {
        try {
            // A null response yields the offline message.
            if (response == null) {
                return "The server is offline. Please try again.";
            }
            JSONObject jsonObject = new JSONObject(response);
            JSONArray errorMessage = jsonObject.getJSONArray("messages");
            for (int i = 0; i < errorMessage.length(); i++) {
                // Each message is JSON text held in a string. The first description other than
                // "invalid_grant" is returned. Null is returned when there is none or when parsing
                // fails.
                JSONObject currentResponse = new JSONObject(errorMessage.getString(i));
                if (!currentResponse.getString("description").equals("invalid_grant")) {
                    return currentResponse.getString("description");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Update the unit metadata
     *
     * @param u            unit
     * @param metaDataJson meta obj
     * @throws JSONException if the JSON copy fails
     */
    static void getUnitMetadata(UnitMetadata u, JSONObject metaDataJson) throws JSONException {
        // Only this copy can throw to the caller, because field errors below are swallowed.
        JSONObject json = new JSONObject(metaDataJson.toString());
        // Fields are set in this order, and the first missing one stops the rest. Earlier fields
        // keep their new values, and the error is only printed.
        try {
            //Get metadata values if available
            u.setMetadataEnabled(json.getBoolean("enabled"));
            u.setMetadataPromptEnabled(json.getBoolean("promptEnabled"));
            u.setMetadataCrewName(json.getString("crewName"));
            u.setMetadataEventName(json.getString("eventName"));
            u.setMetadataStoryId(json.getString("storyId"));
            u.setMetadataUsageTerms(json.getString("usageTerms"));
            u.setMetadataProvider(json.getString("provider"));
            u.setMetadataReporter(json.getString("reporter"));
            u.setMetadataComments(json.getString("comments"));
            u.setMetadataKeywords(json.getString("keywords"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * put the metadata values in the json
     */
    static void updateUnitMetadata(JSONObject metadataJSON, UnitMetadata u) throws JSONException {
        // A null field removes that key instead of writing JSON null.
        metadataJSON.put("crewName", u.getMetadataCrewName());
        metadataJSON.put("eventName", u.getMetadataEventName());
        metadataJSON.put("storyId", u.getMetadataStoryId());
        metadataJSON.put("usageTerms", u.getMetadataUsageTerms());
        metadataJSON.put("provider", u.getMetadataProvider());
        metadataJSON.put("reporter", u.getMetadataReporter());
        metadataJSON.put("comments", u.getMetadataComments());
        metadataJSON.put("keywords", u.getMetadataKeywords());
        metadataJSON.put("enabled", u.isMetadataEnabled());
        metadataJSON.put("promptEnabled", u.isMetadataPromptEnabled());
    }

    /**
     * @param channelsArray the return channels json array
     * @return the video return channel list
     * @throws JSONException if the objects are mis-sized and naming is off
     */
    static List<VideoReturnChannel> parseVideoReturnChannelList(JSONArray channelsArray) throws JSONException {
        // Each channel needs "name" and "urls", and its URLs keep their JSON order.
        List<VideoReturnChannel> channelList = new ArrayList<>();
        for (int i = 0; i < channelsArray.length(); i++) {
            JSONObject current = channelsArray.getJSONObject(i);
            String channelName = current.getString("name");
            JSONArray urlsJsonArray = current.getJSONArray("urls");
            List<String> urls = new ArrayList<>();
            for (int j = 0; j < urlsJsonArray.length(); j++) {
                urls.add(urlsJsonArray.getString(j));
            }
            channelList.add(new VideoReturnChannel(channelName, urls));
        }

        CustomLogging.logDebug(TAG, "Parsed video channel list: " + channelList);
        return channelList;
    }

    /**
     * <ul>
     * <li>sdi: whether the output mode is enabled. It does not reflect the current state of transmitting.</li>
     * <li>ndi: whether the output mode is enabled. It does not reflect the current state of transmitting.</li>
     * <li>cdn: whether the output mode is enabled. It does not reflect the current state of transmitting.</li>
     * <li>preview: whether the output mode is enabled. It does not reflect the current state of transmitting.</li>
     * <li>forceOutput: whether the channel output is forced</li>
     * </ul>
     *
     * @param currentUnit               the unit with which the app is currently working
     * @param channelUpdateJsonResponse the json representation for the unit channel update
     * @throws JSONException if the unit or its channel list is missing or the JSON is malformed
     */
    static void updateChannelsDetails(Unit currentUnit, JSONArray channelUpdateJsonResponse) throws JSONException {
        // An empty channel list counts as an error here, not as nothing to update.
        if (currentUnit == null || currentUnit.getChannels() == null || currentUnit.getChannels().isEmpty()) {
            throw new JSONException("Null unit or channel list");
        }

        //to minimize search we map the channels for ID
        HashMap<String, Channel> mappedChannels = new HashMap<>();

        for (Channel currentChannel : currentUnit.getChannels()) {
            // Channels that share an id keep only the last one in the map.
            mappedChannels.put(currentChannel.getChannelId(), currentChannel);
        }

        for (int i = 0; i < channelUpdateJsonResponse.length(); i++) {
            JSONObject currentChannelUpdate = channelUpdateJsonResponse.getJSONObject(i);
            ChannelOutput channelOutput = new ChannelOutput();

            JSONObject type = currentChannelUpdate.getJSONObject("type"); //get the type JSON Object and the channel options

            // All five flags are required before the uid lookup. An update for an unknown channel
            // that lacks a flag still aborts the loop, and updates already applied stay.
            channelOutput.setSdi(type.getBoolean("sdi"));
            channelOutput.setCdn(type.getBoolean("cdn"));
            channelOutput.setForcedOutput(type.getBoolean("forceOutput"));
            channelOutput.setNdi(type.getBoolean("ndi"));
            channelOutput.setPreview(type.getBoolean("preview"));

            //find the channel and set its output based on the channel id

            Channel channel = mappedChannels.get(currentChannelUpdate.getString("uid"));
            // Updates for channels the unit does not have are ignored.
            if (channel != null) {
                channel.setChannelOutput(channelOutput);
            }
        }
    }
}
