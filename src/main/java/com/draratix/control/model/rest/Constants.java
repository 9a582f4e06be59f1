/*
 * Builds the server's REST and WebSocket addresses and its WebSocket subscription messages. Every
 * address starts from the environment base in QueryPreferences, read on each call, so it follows
 * whichever environment is selected at that moment. REST addresses append "/api/v1", and unit and
 * interface addresses nest through unit and link. Caller-given path segments are percent-encoded,
 * while payload destinations embed ids unencoded and are JSON-quoted as a whole.
 */
package com.draratix.control.model.rest;

import android.content.Context;
import android.net.Uri;

import com.draratix.control.model.manager.QueryPreferences;

import org.json.JSONObject;

public class Constants {

    private static String api(Context context) {
        // For a stored base B, the result is B/api/v1.
        return QueryPreferences.getEnvironment(context) + "/api/v1";
    }

    private static String unit(Context context, String unitId) {
        // Uri.encode escapes "/" and other reserved characters, so an id such as "a/b" becomes
        // "a%2Fb" and stays one path segment.
        return api(context) + "/units/" + Uri.encode(unitId);
    }

    private static String link(Context context, String unitId, String type, String port) {
        // The type is inserted unencoded; in this class only the literals lan, modem and wifi are
        // passed.
        return unit(context, unitId) + "/interfaces/" + type + "/" + Uri.encode(port);
    }

    public static String getLoginUrl(Context context) {
        return api(context) + "/auth/login";
    }

    public static String getSSOLoginUrl(Context context) {
        return api(context) + "/auth/sso";
    }

    public static String getUserForAuth0Url(Context context) {
        return api(context) + "/auth/user";
    }

    public static String getSingleUnitUrl(Context context) {
        return api(context) + "/auth/units";
    }

    public static String getNewPasswordUrl(Context context) {
        return api(context) + "/auth/password";
    }

    public static String getOneTimeTokenUrl(Context context) {
        return api(context) + "/auth/token";
    }

    public static String getUserUrl(Context context, String username) {
        return api(context) + "/users/" + Uri.encode(username);
    }

    public static String getGroupsUrl(Context context) {
        return api(context) + "/groups";
    }

    public static String getGroupUrl(Context context, String groupId) {
        return getGroupsUrl(context) + "/" + Uri.encode(groupId);
    }

    public static String getInventoryUrl(Context context, String inventoryId) {
        return api(context) + "/inventories/" + Uri.encode(inventoryId);
    }

    public static String getUnitUrlWithFields(Context context, String unitId) {
        // The query string is added after the encoded unit segment, so it is never encoded itself.
        return unit(context, unitId) + "?fields=all";
    }

    public static String getChannelsDetailsUrl(Context context, String unitId) {
        return unit(context, unitId) + "/channels";
    }

    public static String getSingleUnitChannelsUrl(Context context, String unitId) {
        return unit(context, unitId) + "/channel-list";
    }

    public static String getUnitCapabilitiesUrl(Context context, String unitId) {
        return unit(context, unitId) + "/capabilities";
    }

    public static String getUnitPreviewLinks(Context context) {
        return api(context) + "/units/preview-links";
    }

    public static String getLANDetailsUrl(Context context, String unitId, String port) {
        return link(context, unitId, "lan", port);
    }

    public static String getModemDetailsUrl(Context context, String unitId, String port) {
        return link(context, unitId, "modem", port);
    }

    public static String getWifiDetailsUrl(Context context, String unitId, String port) {
        // The network address builds on this one and adds the encoded SSID as a further segment.
        return link(context, unitId, "wifi", port) + "/networks";
    }

    public static String getWifiChangeNetworkUrl(Context context, String unitId, String port, String ssid) {
        return getWifiDetailsUrl(context, unitId, port) + "/" + Uri.encode(ssid);
    }

    public static String getWifiInterfaceStatusUrl(Context context, String unitId, String port) {
        return link(context, unitId, "wifi", port) + "/status";
    }

    public static String getUnitUrl(Context context, String unitId) {
        return unit(context, unitId);
    }

    public static String getUnitOperationalModeUrl(Context context, String unitId) {
        return unit(context, unitId) + "/operational-mode";
    }

    public static String getUnitStoreAndForwardQualityUrl(Context context, String unitId) {
        return unit(context, unitId) + "/store-and-forward-quality";
    }

    public static String getUnitStoreAndForwardQualityV2Url(Context context, String unitId) {
        return unit(context, unitId) + "/store-and-forward";
    }

    public static String getUnitStreamUrl(Context context, String unitId) {
        return unit(context, unitId) + "/stream";
    }

    public static String getMetadata(Context context, String metadataUnitId) {
        return unit(context, metadataUnitId) + "/metadata";
    }

    public static String getVrList(Context context, String groupId) {
        return getGroupUrl(context, groupId) + "/video-return-channels";
    }

    public static String getWebsocketsUrl(Context context, String token) {
        // The anchored pattern replaces only a leading "http", turning http into ws and https into
        // wss. The token is percent-encoded as the query value.
        return QueryPreferences.getEnvironment(context).replaceFirst("^http", "ws")
                + "/api/v1/websocket?token=" + Uri.encode(token);
    }

    private static String payload(String action, String destination) {
        // The destination goes through JSONObject.quote, which adds the quotes and escapes special
        // characters. The action is inserted raw, and callers here pass only subscribe or
        // unsubscribe.
        return "{\"action\":\"" + action + "\",\"destination\":" + JSONObject.quote(destination) + "}";
    }

    public static String getWebSocketsUnitStatusPayload(String unitId) {
        return payload("subscribe", "/units/" + unitId + "/status/");
    }

    public static String getWebSocketsUnitConfigurationPayload(String unitId) {
        return payload("subscribe", "/units/" + unitId + "/configuration");
    }

    public static String getWebSocketsChannelStatusPayload(String unitId, String channelId) {
        return payload("subscribe", "/units/" + unitId + "/channels/" + channelId + "/statusOfChannelOfUnit");
    }

    public static String getWebsocketChannelStatusUnsubscribePayload(String unitId, String channelId) {
        // Uses the same destination as the channel status subscription, so the two messages pair
        // up.
        return payload("unsubscribe", "/units/" + unitId + "/channels/" + channelId + "/statusOfChannelOfUnit");
    }

    public static String getWebsocketsInventoryUnitsStatusPayload(String inventoryDbId) {
        return payload("subscribe", "/inventories/" + inventoryDbId + "/units/status/");
    }

    public static String getWebsocketsInventoryUnitsConfigurationPayload(String inventoryDbId) {
        return payload("subscribe", "/inventories/" + inventoryDbId + "/units/configuration");
    }

    public static String getWebsocketsInventoryChannelsStatusPayload(String inventoryDbId) {
        return payload("subscribe", "/inventories/" + inventoryDbId + "/channels/states");
    }
}
