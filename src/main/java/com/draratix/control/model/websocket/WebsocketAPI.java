/*
 * Keeps one OkHttp WebSocket that streams live status and configuration updates for the current
 * group and applies each update in place to the group's unit and channel objects.
 * subscribeForStatusUpdates stores the group, builds id-to-position maps over its lists, closes
 * any earlier socket and opens a new one. When the socket opens, the listener sends subscription
 * payloads, either for one unit and its first channel or for a whole owner inventory. Incoming
 * text frames are parsed and routed by their destination string, and each changed entity is
 * reported to the ResourcesManager. The socket field and the last-message timestamp are shared
 * between the caller's thread and OkHttp's callback thread.
 */
package com.draratix.control.model.websocket;

import android.content.Context;

import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.entity.Channel;
import com.draratix.control.model.entity.Group;
import com.draratix.control.model.entity.Unit;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.Constants;

import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebsocketAPI {
    private static final String TAG = "WebsocketAPI";

    /**
     * Matched with contains, and the handlers are independent ifs, so a destination holding both
     * "/status/" and "/configuration" runs both loops over the same messages.
     */
    private static final String MESSAGE_TYPE_UNIT_CONFIGURATION = "/configuration";
    private static final String MESSAGE_TYPE_UNIT_STATUS = "/status/";
    private static final String MESSAGE_TYPE_CHANNEL_STATUS = "/channels/states";
    private static final String MESSAGE_TYPE_SINGLE_CHANNEL_STATUS = "/statusOfChannelOfUnit";


    private final ResourcesManager mResourcesManager;
    private final Context mContext;
    /**
     * Volatile because subscribe and disconnect write it on the caller's thread while the listener
     * reads and clears it on OkHttp's thread.
     */
    private volatile WebSocket mWebSocketConnection;

    /**
     * Maps a unit id to its position in mCurrentGroup's unit list; rebuilt on each subscribe, so
     * the positions match the list as it stood then.
     */
    private HashMap<String, Integer> unitIdIndex;
    private HashMap<String, Integer> channelIdIndex;
    private Group mCurrentGroup;
    /**
     * Compared against the current time in isWSStillConnected to spot a silent connection.
     */
    private long lastMessageTimestampInS; // seconds
    /**
     * Chooses which set of subscriptions onOpen sends.
     */
    private boolean isSingleUnit = false;
    /**
     * Empty means no single-channel subscription has been sent, so there is nothing to unsubscribe
     * from.
     */
    private String currentSubscribedChannelId = "";

    public WebsocketAPI(ResourcesManager resourcesManager, Context context) {
        mResourcesManager = resourcesManager;
        mContext = context;
    }

    /**
     * After the close call, the listener's onClosing sees a socket other than the stored one and
     * leaves the field alone.
     */
    public void disconnectWebSocket(){
        if (mWebSocketConnection!=null) {
            mWebSocketConnection.close(EchoWebSocketListener.NORMAL_CLOSURE_STATUS, null);
            mWebSocketConnection = null;
            CustomLogging.logDebug(TAG, "Websocket disconnected");
        }
        else {
            CustomLogging.logDebug(TAG, "Websocket was not connected");
        }
    }

    public Group getCurrentGroup() {
        return mCurrentGroup;
    }

    public void subscribeForStatusUpdates(Group currentGroup, boolean isSingleUnit, String token){
        // Set before connecting so isWSStillConnected reports true for up to 60 seconds while
        // waiting for the first message.
        lastMessageTimestampInS = System.currentTimeMillis()/1000;
        this.isSingleUnit = isSingleUnit;
        CustomLogging.logDebug(TAG, "subscribeForStatusUpdates");
        this.mCurrentGroup = currentGroup;
        //check that groups exist
        if (mCurrentGroup != null && isSingleUnit == false && mCurrentGroup.getOwnerInventoryDBId() == null){
            return;
        }
        // onMessage looks ids up in these maps, so they must exist before any frame can arrive.
        boolean hasValidLists = buildIndexMaps();
        if (!hasValidLists)
            return;
        // Closing first leaves at most one socket stored in the field.
        disconnectWebSocket();

        // Websockets
        OkHttpClient client = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .build();
        String wsurl= Constants.getWebsocketsUrl(mContext, token);
        Request request = new Request.Builder()
                .url(wsurl)
                .build();
        WebSocketListener listener = new EchoWebSocketListener();
        // The socket is stored at once, so the next subscribe or disconnect closes it even while it
        // is still connecting; sends made before it opens are queued by OkHttp.
        mWebSocketConnection = client.newWebSocket(request, listener);


    }

    /**
     * Whole seconds by integer division: with the last message at 1000 s, a check at 1059 s gives
     * true and at 1060 s gives false.
     */
    public boolean isWSStillConnected(){
        long currentTimestampInS = System.currentTimeMillis()/1000;
        return (mWebSocketConnection!=null && ((currentTimestampInS - lastMessageTimestampInS) < 60));
    }


    /**
     * Moves the single-channel subscription to the group's first channel when its id differs from
     * the one already subscribed, sending an unsubscribe for the old id first.
     */
    public void updateChannelSubscription() {
        CustomLogging.logDebug(TAG, "Updating channel subscription");
        // Read once: a close or failure on OkHttp's thread may clear the field meanwhile.
        WebSocket webSocketConnection = mWebSocketConnection;
        // The map is null until a subscribe has built it, so this also covers calls made before
        // any subscribe.
        if (webSocketConnection==null || channelIdIndex == null) return;

        Channel newChannel = mCurrentGroup.getChannelList().get(0);
        if (newChannel == null) {
            CustomLogging.logDebug(TAG, "New channel is null");
            return;
        }
        // Points the new channel's id at position 0 so channel status messages for it update the
        // first list entry.
        channelIdIndex.put(newChannel.getChannelId(), 0);

        String unitId = mCurrentGroup.getUnitList().get(0).getUnitId();
        String channelId = mCurrentGroup.getChannelList().get(0).getChannelId();

        // Same channel as before: nothing is sent.
        if (channelId.equals(currentSubscribedChannelId))
            return;

        if (!currentSubscribedChannelId.isEmpty()) {
            // unsubscribe from old channels
            CustomLogging.logDebug(TAG, "updating Channel subscription: unsubscribing on: " + currentSubscribedChannelId);
            String wsChanStatusUnsubscribePayload = Constants.getWebsocketChannelStatusUnsubscribePayload(unitId, currentSubscribedChannelId);
            webSocketConnection.send(wsChanStatusUnsubscribePayload);
        }

        //subscribe to new ones
        String wsChanStatusPayload = Constants.getWebSocketsChannelStatusPayload(unitId, channelId);
        // Recorded before sending so a later call unsubscribes from this id.
        currentSubscribedChannelId = channelId;
        CustomLogging.logDebug(TAG, "updating Channel subscription: subscribing on: " + wsChanStatusPayload);
        webSocketConnection.send(wsChanStatusPayload);

    }

    /**
     * Returns false when the group or either list is null. Null entries are skipped, leaving gaps,
     * and a repeated id keeps its last position: units [A, null, B] give {A:0, B:2}.
     */
    private boolean buildIndexMaps(){
        if (mCurrentGroup == null || mCurrentGroup.getUnitList() == null || mCurrentGroup.getChannelList()== null)
            return false;
        // build unitid -> index map
        unitIdIndex = new HashMap<>();
        List<Unit> units = mCurrentGroup.getUnitList();
        for (int i = 0; i < units.size(); i++) {
            if (units.get(i) != null)
                unitIdIndex.put(units.get(i).getUnitId(), i);
        }
        //same for channels
        channelIdIndex = new HashMap<String, Integer>();
        List<Channel> channels = mCurrentGroup.getChannelList();
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i) != null)
                channelIdIndex.put(channels.get(i).getChannelId(), i);
        }
        return true;

    }

    /**
     * Its callbacks run on OkHttp's thread and read and write the outer class's fields directly.
     */
    private final class EchoWebSocketListener extends WebSocketListener {
        /**
         * 1000 is the WebSocket standard's normal closure code.
         */
        private static final int NORMAL_CLOSURE_STATUS = 1000;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            CustomLogging.logDebug(TAG, "onOpen: WebSocket connected");
            // A socket that a later subscribe or a disconnect has replaced subscribes to nothing.
            if (webSocket != mWebSocketConnection) return;

            // Single unit: subscribes to the first unit's status and configuration, then to the
            // first channel's status if that entry exists.
            if (isSingleUnit) {
                //subscribe to unit status
                String unitId = mCurrentGroup.getUnitList().get(0).getUnitId();
                String wsUnitStatusPayload = Constants.getWebSocketsUnitStatusPayload(unitId);
                CustomLogging.logDebug(TAG, "onOpen: subscribing on: " + wsUnitStatusPayload);
                mWebSocketConnection.send(wsUnitStatusPayload);

                //subscribe to unit configuration
                String unitConfigPayload = Constants.getWebSocketsUnitConfigurationPayload(unitId);
                CustomLogging.logDebug(TAG, "onOpen: subscribing on: " + unitConfigPayload);
                mWebSocketConnection.send(unitConfigPayload);

                if (mCurrentGroup.getChannelList().get(0)!= null) {
                    //subscribe to channel status
                    String channelId = mCurrentGroup.getChannelList().get(0).getChannelId();
                    String wsChanStatusPayload = Constants.getWebSocketsChannelStatusPayload(unitId, channelId);
                    // Stored so updateChannelSubscription can skip or unsubscribe this channel
                    // later.
                    currentSubscribedChannelId = channelId;
                    CustomLogging.logDebug(TAG, "onOpen: subscribing on: " + wsChanStatusPayload);
                    mWebSocketConnection.send(wsChanStatusPayload);
                }
            }
            else {
                //subscribe to inventory unit status
                String wsUnitStatusPayload = Constants.getWebsocketsInventoryUnitsStatusPayload(mCurrentGroup.getOwnerInventoryDBId());
                CustomLogging.logDebug(TAG, "onOpen: subscribing on: " + wsUnitStatusPayload);
                mWebSocketConnection.send(wsUnitStatusPayload);

                //subscribe to inventory unit configuration
                String unitConfigPayload = Constants.getWebsocketsInventoryUnitsConfigurationPayload(mCurrentGroup.getOwnerInventoryDBId());
                CustomLogging.logDebug(TAG, "onOpen: subscribing on: " + unitConfigPayload);
                mWebSocketConnection.send(unitConfigPayload);

                //subscribe to inventory channel status
                String wsChanStatusPayload = Constants.getWebsocketsInventoryChannelsStatusPayload(mCurrentGroup.getOwnerInventoryDBId());
                CustomLogging.logDebug(TAG, "onOpen: subscribing on: " + wsChanStatusPayload);
                mWebSocketConnection.send(wsChanStatusPayload);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Refreshed for every text frame, even one that later fails to parse, so any traffic
            // keeps isWSStillConnected true.
            lastMessageTimestampInS = System.currentTimeMillis()/1000;
            CustomLogging.logDebug(TAG, "Websockets Receiving : " + text);
            // Drops everything up to and including the first "|"; with no "|", indexOf gives -1,
            // so the whole text is kept. "abc|[{...}]" becomes "[{...}]".
            text = text.substring(text.indexOf("|") + 1);
            try {
                JSONObject myResponse;
                // Tries the array form first and uses only its first element, then a plain object;
                // a frame that is neither is logged and dropped.
                try {
                    myResponse = new JSONArray(text).getJSONObject(0);
                } catch (JSONException e) { //if parsing to array fails
                    try {
                        myResponse = new JSONObject(text);
                    } catch (JSONException e2) { // if parsing to object also fails
                        CustomLogging.logDebug(TAG, "onMessage: Message doesn't contain valid json objects: " + e2);
                        return;
                    }
                }
                // A missing "destination" or "messages" key throws JSONException, which the outer
                // catch logs.
                String destination = myResponse.getString("destination");
                JSONArray messages = myResponse.getJSONArray("messages");
                if (destination.contains(MESSAGE_TYPE_UNIT_CONFIGURATION)){
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject messageUnitJSONObject= messages.getJSONObject(i);
                        String unitUniqueId = messageUnitJSONObject.getString("unitUniqueId");
                        // Ids absent from the map are ignored.
                        if (unitIdIndex.containsKey(unitUniqueId)) {
                            int unitIndex = unitIdIndex.get(unitUniqueId);
                            Unit unit = mCurrentGroup.getUnitList().get(unitIndex);
                            JsonParseUtils.parseUnitConfiguration(unit, messageUnitJSONObject);
                            mResourcesManager.onUpdateUnitFromWebSockets(unitUniqueId); //broadcast the change
                        }
                    }
                }
                // The trailing slash keeps this from matching "/statusOfChannelOfUnit".
                if (destination.contains(MESSAGE_TYPE_UNIT_STATUS)){
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject messageUnitJSONObject= messages.getJSONObject(i);
                        String unitUniqueId = messageUnitJSONObject.getString("unitUniqueId");
                        if (unitIdIndex.containsKey(unitUniqueId)) {
                            int unitIndex = unitIdIndex.get(unitUniqueId);
                            Unit unit = mCurrentGroup.getUnitList().get(unitIndex);
                            JsonParseUtils.parseUnitStatus(unit, messageUnitJSONObject);
                            mResourcesManager.onUpdateUnitFromWebSockets(unitUniqueId); //broadcast the change
                        }
                    }
                }
                if (destination.contains(MESSAGE_TYPE_CHANNEL_STATUS)){
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject messageChannelJSONObject= messages.getJSONObject(i);
                        String channelUniqueId = messageChannelJSONObject.getString("uniqueId");
                        // Channels are keyed by "uniqueId", unlike units, which use
                        // "unitUniqueId".
                        if (channelIdIndex.containsKey(channelUniqueId)) {
                            int channelIndex = channelIdIndex.get(channelUniqueId);
                            Channel channel = mCurrentGroup.getChannelList().get(channelIndex);
                            JsonParseUtils.parseChannelStatus(channel, messageChannelJSONObject);
                            mResourcesManager.onUpdateChannelFromWebSocket(channel);
                        }
                    }
                }
                if (destination.contains(MESSAGE_TYPE_SINGLE_CHANNEL_STATUS)){
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject messageChannelJSONObject= messages.getJSONObject(i);

                        // Every message in this branch is applied to the first channel whatever
                        // its content, so a message's id is never checked here.
                        Channel channel = mCurrentGroup.getChannelList().get(0);
                        JsonParseUtils.parseSingleChannelStatus(channel, messageChannelJSONObject);
                        mResourcesManager.onUpdateChannelFromWebSocket(channel);

                    }
                }
            } catch (JSONException e) {
                CustomLogging.logDebug(TAG, "onMessage: could not parse WS message json: " + e);
            } catch (Exception e) {
                // Any other exception is logged too, so one bad frame stops only its own handling.
                CustomLogging.logDebug(TAG, "onMessage: Exception: " + e);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            // Binary frames are logged as hex and otherwise ignored; they do not refresh the
            // timestamp.
            CustomLogging.logDebug(TAG, "Websockets Receiving bytes : " + bytes.hex());
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the peer's close with the normal closure code.
            webSocket.close(NORMAL_CLOSURE_STATUS, null);
            CustomLogging.logDebug(TAG, "Websockets OnClosing: Code: " + code + " Reason: " + reason);
            // Clearing this makes isWSStillConnected false and stops further sends. An older socket
            // closing after a new one was stored leaves the new one in place.
            if (mWebSocketConnection == webSocket) mWebSocketConnection = null;
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            CustomLogging.logDebug(TAG, "Websockets onFailure: "+t.getMessage());

            // Cleared only if this failed socket is still the stored one, so a newer socket
            // survives an old one's failure.
            if (mWebSocketConnection == webSocket) mWebSocketConnection = null;
            // A handshake answered with status 400 or above sends the manager to log in again; any
            // other failure reports the disconnect and then subscribes again.
            if (response != null && response.code() >= 400) {
                mResourcesManager.login();
            }
            else {
                mResourcesManager.onWebsocketDisconnected();
                mResourcesManager.subscribeforWSUpdates();
            }
        }
    }

}
