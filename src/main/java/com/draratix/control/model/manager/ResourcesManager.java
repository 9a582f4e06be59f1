/*
 * Singleton that connects the UI notifier base class to the REST, websocket and database layers.
 * It starts logins, reacts to each response by issuing the next request, and hands results to the
 * UI through inherited notify methods. With credentials or Auth0 the chain is: login response,
 * group list, details of the selected group, an optional inventory id lookup, a one-time token,
 * then the websocket subscription. A QR login instead loads one unit and wraps it in a synthetic
 * group. The response handlers share mUser, groupList, mCurrentSelectedGroup, mUnit and
 * isSingleUnit, and several unit actions dereference mUnit, so a unit must be selected before they
 * are called.
 */
package com.draratix.control.model.manager;

import android.content.Context;
import android.os.Handler;

import com.draratix.control.DraraTixControlApplication;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.database.DatabaseAPI;
import com.draratix.control.model.database.Environment;
import com.draratix.control.model.entity.Channel;
import com.draratix.control.model.entity.Group;
import com.draratix.control.model.entity.Unit;
import com.draratix.control.model.entity.UnitInterface;
import com.draratix.control.model.entity.UnitInterfaceLan;
import com.draratix.control.model.entity.UnitInterfaceModem;
import com.draratix.control.model.entity.UnitInterfaceWifi;
import com.draratix.control.model.entity.UnitMetadata;
import com.draratix.control.model.entity.UnitOperationalMode;
import com.draratix.control.model.entity.UnitStatus;
import com.draratix.control.model.entity.UnitStoreAndForwardQuality;
import com.draratix.control.model.entity.User;
import com.draratix.control.model.entity.UserType;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.rest.RestAPI;
import com.draratix.control.model.service.UINotifierHandler;
import com.draratix.control.model.websocket.WebsocketAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class handling the retrieval of the needed resources
 */
public class ResourcesManager extends UINotifierHandler {
    private static final String TAG = "ResourcesManager";

    private final RestAPI mRestAPI;
    private final WebsocketAPI mWebsocketsAPI;
    private final Context mContext;
    /**
     * Holds the typed credentials until a login response carries a hash; it is then replaced by a
     * User built from that hash, and that User is passed to the group request.
     */
    private User mUser;
    /**
     * Keyed by group id, which is compared against the id saved in preferences; it is replaced as
     * a whole by each successful group list response.
     */
    private HashMap<String, Group> groupList;
    /**
     * Unit being viewed. Every login entry point clears it, so a later unit response can be
     * adopted as the current unit.
     */
    private Unit mUnit;
    /**
     * Interface being edited, set through setCurrentInterface and sent by
     * updateInterfaceConfiguration.
     */
    private UnitInterface mCurrentInterface;
    private final DatabaseAPI mDatabaseAPI;
    private Group mCurrentSelectedGroup;
    private final InternetConnectionStatus mInternetConnectionStatus;
    /**
     * Created in the constructor and used only to schedule the delayed single-unit retry in
     * onUpdateUnitDetailsFromRest.
     */
    private final Handler mHandler;

    /**
     * True only after loginWithQrCode. It selects the single-unit branches in login, the response
     * handlers and the websocket subscription.
     */
    private boolean isSingleUnit = false;
    /**
     * Set false when a login starts and true when a login response succeeds; refreshUnitList
     * re-logs in only while it is false.
     */
    private boolean loggedInStatus = false;

    private static ResourcesManager mResourcesManager;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards; the
     * log records whether it was just created.
     */
    public static ResourcesManager getInstance() {
        boolean isNew = false;
        if (mResourcesManager == null) {
            mResourcesManager = new ResourcesManager();
            isNew = true;
        }
        CustomLogging.logDebug(TAG, "Returned instance. new? " + isNew);
        return mResourcesManager;
    }

    /**
     * The application context is fetched before the database is initialised and the websocket
     * layer is built, because both calls receive it.
     */
    private ResourcesManager() {
        groupList = new HashMap<>();
        mRestAPI = new RestAPI(this);
        mContext = DraraTixControlApplication.get();
        mDatabaseAPI = new DatabaseAPI();
        mDatabaseAPI.initializeDatabase(mContext);
        mWebsocketsAPI = new WebsocketAPI(this, mContext);
        mInternetConnectionStatus = InternetConnectionStatus.getInstance();
        mHandler = new Handler();
        loggedInStatus = false;
    }

    /**
     * Resolves the selected group lazily from the id saved in preferences. It can still return
     * null, for example before any group list has loaded or when the saved id is not in the map.
     */
    public Group getCurrentSelectedGroup() {
        if (mCurrentSelectedGroup == null)
            mCurrentSelectedGroup = groupList.get(QueryPreferences.getGroupId(mContext));
        return mCurrentSelectedGroup;
    }

    public User getUser() {
        return mUser;
    }

    public Unit getCurrentUnit() {
        return mUnit;
    }

    public void resetCurrentUnit() {
        mUnit = null;
    }

    public UnitInterface getCurrentInterface() {
        return mCurrentInterface;
    }

    public void setCurrentInterface(UnitInterface unitInterface) {
        mCurrentInterface = unitInterface;
    }

    /**
     * Enters single-unit mode and clears the unit and login flag before sending the code. On
     * success onQRCodeLoginResponseFromRest fetches the unit instead of groups.
     */
    public void loginWithQrCode(String code) {
        CustomLogging.logDebug(TAG, "Logging in with QR code");
        isSingleUnit = true;
        mUnit = null;
        loggedInStatus = false;
        mRestAPI.loginWithCode(mContext, code, this);
    }

    /**
     * Switches back to group mode and clears the unit. Unlike the QR path, it leaves
     * loggedInStatus unchanged.
     */
    public void loginWithAuth0AccessToken(String token) {
        CustomLogging.logDebug(TAG, "Logging in with Auth0");
        isSingleUnit = false;
        mUnit = null;
        mRestAPI.loginWithAuth0AccessToken(mContext, token, this);
    }

    /**
     * Sends the given token through the SSO login call with the flag set to true; login() uses it
     * to replay a saved Auth0 session.
     */
    public void reloginWithAuth0(String accessToken) {
        isSingleUnit = false;
        mUnit = null;
        mRestAPI.loginWithSSOToken(mContext, accessToken, true, this);
    }

    /**
     * Replays the last login from saved preferences: the QR code in single-unit mode, otherwise
     * the saved Auth0 bearer when the Auth0 flag is set, otherwise the saved username and
     * password. refreshUnitList, refreshUnitDetails and updateVRList call it when their state is
     * missing.
     */
    public void login() {
        if (isSingleUnit) {
            String code = QueryPreferences.getQrCodeValue(mContext);
            mRestAPI.loginWithCode(mContext, code, this);
        } else {
            if (QueryPreferences.isAuth0Login(mContext)) {
                String accessToken = QueryPreferences.getAuth0Bearer(mContext);
                reloginWithAuth0(accessToken);
            } else {
                mUser = new User(QueryPreferences.getUserName(mContext),
                        QueryPreferences.getPassword(mContext));
                login(mUser);
            }
        }
    }

    /**
     * When preferences hold no environment, the in-use environment from the database is copied
     * into them before the request is sent.
     */
    public void loginWithCredentials(String username, String password) {
        isSingleUnit = false;
        mUser = new User(username, password);
        if ("".equals(QueryPreferences.getEnvironment(mContext))) {
            reapplyDBEnvironment();
        }
        login(mUser);
    }

    /**
     * Writes both the luc and the title of the database's in-use environment into preferences, so
     * the two stay paired.
     */
    public void reapplyDBEnvironment() {
        CustomLogging.logDebug(TAG, "reapply luc env called");
        QueryPreferences.setEnvironment(mContext, mDatabaseAPI
                .getEnvironmentInUse().getLuc());
        QueryPreferences.setEnvironmentTitle(mContext, mDatabaseAPI
                .getEnvironmentInUse().getTitle());
    }

    /**
     * Clears the login flag first, so refreshUnitList treats the session as not logged in until a
     * successful response arrives.
     */
    private void login(User user) {
        loggedInStatus = false;
        mRestAPI.login(mContext, user, this);
    }

    /**
     * The UI is told about the outcome first. A non-null payload is cast to a String hash, and
     * mUser becomes a User holding that hash with a null password, even when the response failed.
     * On success the group request uses that new mUser.
     */
    public void onLoginResponseFromRest(CustomResponse response) {
        CustomLogging.logDebug(TAG, "Received login response with: " + response);
        onLoginResponse(response);

        if (response.getObject() != null) {
            String hash = (String) response.getObject();

            mUser = null;
            mUser = new User(hash, null);
        }

        if (response.isSuccess()) {
            loggedInStatus = true;
            mRestAPI.getGroupsForUser(mContext, mUser, this);
        }
    }

    /**
     * A successful QR login fetches the single unit rather than groups; the rest of that flow runs
     * in onUpdateUnitDetailsFromRest.
     */
    public void onQRCodeLoginResponseFromRest(CustomResponse response) {
        CustomLogging.logDebug(TAG, "Received QR login response with: " + response);
        onLoginResponse(response);

        if (response.isSuccess()) {
            loggedInStatus = true;
            mRestAPI.getSingleUnitForUser(mContext, this);
        }
    }

    /**
     * Uses the same environment fallback as loginWithCredentials before sending the password
     * change.
     */
    public void newPassword(String hash, String oldPassword, String newPassword) {
        if ("".equals(QueryPreferences.getEnvironment(mContext))) {
            reapplyDBEnvironment();
        }
        mRestAPI.newPassword(mContext, hash, oldPassword, newPassword, this);
    }

    public void onNewPasswordResponseFromRest(CustomResponse response) {
        CustomLogging.logDebug(TAG, "Received newPassword response with: " + response);
        onNewPasswordResponse(response);
    }

    /**
     * An empty list is reported to the unit-list listener as a failure with code 202 and no
     * payload. Otherwise, if the saved group id is not a key, the first key from the map's
     * iteration becomes the saved id; HashMap order is unspecified, so with groups {B, C} and
     * saved id A either B or C may be chosen. The group's details are then requested.
     */
    public void onUpdateGroupListForUser(CustomResponse response) {
        if (response.isSuccess()) {
            groupList = (HashMap<String, Group>) response.getObject();
            CustomLogging.logDebug(TAG, "onUpdateGroupListForUser: called");
            if (groupList.isEmpty()) {
                CustomLogging.logDebug(TAG, "onUpdateGroupListForUser: isEmpty true");
                onUnitListDataChanged(new CustomResponse(
                        false, 202, null));
            } else {
                String groupId = QueryPreferences.getGroupId(mContext);
                if (!groupList.containsKey(groupId)) {
                    QueryPreferences.setGroupId(mContext, groupList.entrySet().iterator().next().getKey());
                }
                mCurrentSelectedGroup = groupList.get(QueryPreferences.getGroupId(mContext));
                onGroupListDataChanged(groupList);

                mRestAPI.updateGroupData(mContext, mCurrentSelectedGroup, this);
            }
        }
    }

    /**
     * Responses are acted on only for the group whose id is saved in preferences; a response for
     * any other group is ignored.
     */
    public void onUpdateGroupDetailsDataChanged(CustomResponse response) {
        if (response.isSuccess()) {
            Group updatedGroup = (Group) response.getObject();
            CustomLogging.logDebug(TAG, "Updated values for group: " + updatedGroup.toString());
            if (updatedGroup.getGroupId().equals(QueryPreferences.getGroupId(mContext))) {
                onUnitListDataChanged(response);
                // if not inventory ID -> let's get it first before doing anything else
                if (mCurrentSelectedGroup.getOwnerInventoryDBId() == null) {
                    // The websocket subscription is deferred until onUpdateInventoryId has stored
                    // the id, so it never starts for a group without one.
                    mRestAPI.updateInventoryId(mContext, mCurrentSelectedGroup.getOwnerInventoryId(),
                            this);
                } else {
                    subscribeforWSUpdates();
                }
            }
        }
    }

    /**
     * Requests a one-time token when the socket is disconnected or when the selected group is not
     * the same object as the socket's current group. The check is by reference, so an equal but
     * newly built Group, such as the synthetic SingleUnit group, still triggers a new
     * subscription.
     */
    public void subscribeforWSUpdates() {
        CustomLogging.logDebug(TAG, "subscribeforWSUpdates: called");
        if (isSingleUnit) {
            if (!mWebsocketsAPI.isWSStillConnected()) {
                mRestAPI.getOneTimeToken(mContext, this);
            } else if (mCurrentSelectedGroup != mWebsocketsAPI.getCurrentGroup()
                    || !mWebsocketsAPI.isWSStillConnected()) {
                mRestAPI.getOneTimeToken(mContext, this);
            }
        } else {
            if (mCurrentSelectedGroup != mWebsocketsAPI.getCurrentGroup()) {
                mRestAPI.getOneTimeToken(mContext, this);
            } else if (!mWebsocketsAPI.isWSStillConnected()) {
                mRestAPI.getOneTimeToken(mContext, this);
            }
        }
    }

    /**
     * A null token means the request failed. The subscription check is rerun after 10 * 1000 ms
     * through the inherited postDelayed, and this repeats until a token arrives.
     */
    public void onOneTimeTokenGenerated(final String oneTimeToken) {
        if (oneTimeToken == null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    subscribeforWSUpdates();
                }
            }, 10 * 1000);
        } else {
            mWebsocketsAPI.subscribeForStatusUpdates(mCurrentSelectedGroup, isSingleUnit, oneTimeToken);
            CustomLogging.logDebug(TAG, "subscribeforWSUpdates: subscribed");
        }
    }

    /**
     * Stores the lookup result on the selected group and copies it to every group sharing the same
     * owner inventory, so selecting any of them later skips the lookup in
     * onUpdateGroupDetailsDataChanged.
     */
    public void onUpdateInventoryId(String inventoryDbId) {
        mCurrentSelectedGroup.setOwnerInventoryDBId(inventoryDbId);
        // update all subsequent groups too
        updateAllGroupsInsideInventory(mCurrentSelectedGroup.getOwnerInventoryId(), inventoryDbId);
        subscribeforWSUpdates();
    }

    /**
     * Groups with a null owner inventory id are skipped, so they never receive the database id.
     */
    private void updateAllGroupsInsideInventory(String inventoryId, String inventoryDbId) {
        for (Group anotherGroup : groupList.values()) {
            if (anotherGroup.getOwnerInventoryId() != null &&
                    anotherGroup.getOwnerInventoryId().equals(inventoryId)) {
                anotherGroup.setOwnerInventoryDBId(inventoryDbId);
            }
        }
    }

    /**
     * Returns null until every group has a name, so callers must handle null; an empty map passes
     * the check and is returned.
     */
    public HashMap<String, Group> getGroupList() {
        if (areAllGroupNamesUpdated()) {
            return groupList;
        } else {
            return null;
        }
    }

    private boolean areAllGroupNamesUpdated() {
    	for (Map.Entry<String, Group> entry : groupList.entrySet()) {
    		if (entry.getValue().getGroupName() == null) {
    			return false;
		    }
	    }
        CustomLogging.logDebug(TAG, "all groups have been updated");
        CustomLogging.logDebug(TAG, "areAllGroupNamesUpdated() returned: " + true);
        return true;
    }

    /**
     * Re-reads the selected group from the saved id, so a group chosen elsewhere takes effect
     * here. Loaded details are replayed to the UI with code 100; otherwise they are requested and
     * onUpdateGroupDetailsDataChanged continues the flow. A missing group triggers a re-login only
     * while not logged in; if logged in, nothing happens.
     */
    public void refreshUnitList() {
        mCurrentSelectedGroup = groupList.get(QueryPreferences.getGroupId(mContext));
        if (mCurrentSelectedGroup != null) {
            if (mCurrentSelectedGroup.isDetailsUpdated()) {
                onUnitListDataChanged(new CustomResponse(true, 100, mCurrentSelectedGroup));
                subscribeforWSUpdates();
            } else {
                mRestAPI.updateGroupData(mContext, mCurrentSelectedGroup, this);
            }
        } else if (!loggedInStatus) {
            CustomLogging.logDebug(TAG, "refreshUnitList() called - relogin");
            login();
        }
    }

    /**
     * Only single-unit mode refreshes channels here, and it needs mUnit to be set.
     */
    public void refreshChannelsStates() {
        if (isSingleUnit) {
            mRestAPI.getUnitChannelsList(mContext, mUnit, this);
        }
    }

    /**
     * Without a selected group, it logs in again first. A unit not found in the group gets a
     * placeholder holding only its id, so the details request has something to fill. A null or
     * empty id does nothing. The websocket check runs whether or not details were cached.
     */
    public void refreshUnitDetails(String unitId) {
        if (mCurrentSelectedGroup == null) {
            login();
        } else if (unitId != null && !unitId.isEmpty()) {
            mUnit = mCurrentSelectedGroup.getUnitWithId(unitId);
            if (mUnit == null) {
                mUnit = new Unit(unitId, null);
            }

            if (!mUnit.isDetailsUpdated()) {
                mRestAPI.getUnitDetails(mContext, mUnit, this);
                getUnitCapabilities();
            } else {
                onUnitDetailsDataChanged(new CustomResponse(true, 100, mUnit));
            }
            subscribeforWSUpdates();
        }
    }

    /**
     * The unit list is always refreshed. Unit details are refreshed only when the update concerns
     * the unit on screen. In single-unit mode the group's channels are rebuilt as a one-element
     * list holding the unit's selected channel before the channel subscription is renewed.
     */
    public void onUpdateUnitFromWebSockets(String unitId) {
        CustomLogging.logDebug(TAG, "onUpdateUnitFromWebSockets: Received WS update on unit: " + unitId);
        onUnitListDataChanged(new CustomResponse(true, 100, mCurrentSelectedGroup));
        if (mUnit != null && unitId.equals(mUnit.getUnitId())) {
            if (isSingleUnit) {
                // manually update the selected channel
                mCurrentSelectedGroup.setChannelList(new ArrayList<Channel>(Arrays.asList(mUnit.getSelectedChannel())));
                mWebsocketsAPI.updateChannelSubscription();
            }
            onUnitDetailsDataChanged(new CustomResponse(true, 100, mUnit));
        }
    }

    /**
     * On success, the response unit is adopted only when none is current, as after a login, and it
     * is then marked as loaded. In single-unit mode a regular user with empty credentials and a
     * new SingleUnit group holding the unit and its selected channel are built; because that group
     * is a new object, subscribeforWSUpdates requests a fresh token.
     */
    public void onUpdateUnitDetailsFromRest(CustomResponse response) {
        if (response.isSuccess()) {
            if (mUnit == null && response.getObject() != null)
                mUnit = (Unit) response.getObject();
            mUnit.setDetailsUpdated(true);
            if (isSingleUnit) {
                mUser = new User("", "");
                mUser.setType(UserType.REGULAR);

                mCurrentSelectedGroup = new Group("SingleUnit");

                mCurrentSelectedGroup.setChannelList(new ArrayList<Channel>(Arrays.asList(mUnit.getSelectedChannel())));

                mCurrentSelectedGroup.setUnitList(new ArrayList<Unit>(Arrays.asList(mUnit)));
                CustomLogging.logDebug(TAG, "onUpdateUnitDetailsFromRest calling WS subscribe");
                subscribeforWSUpdates();
            }
            onUnitDetailsDataChanged(response);
        } else {
            // A failure reaches the UI only when it concerns the current unit. In single-unit mode
            // the unit fetch is retried after 3 * 1000 ms, and repeats while failures continue.
            if (response.getObject() != null && mUnit != null &&
                    ((Unit) response.getObject()).getUnitId().equals(mUnit.getUnitId())) {
                onUnitDetailsDataChanged(response);
            }
            if (isSingleUnit) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRestAPI.getSingleUnitForUser(mContext, ResourcesManager.this);
                    }
                }, 3 * 1000);
            }
        }
    }

    /**
     * Channel lists are passed on only once the unit's details are loaded, so a list arriving
     * before the details is dropped. In single-unit mode the group's channel and the websocket
     * subscription are then brought in line with the unit's selected channel.
     */
    public void onUpdateChannelListFromRest(CustomResponse response) {
        if (response.isSuccess()) {
            if (mUnit == null && response.getObject() != null)
                mUnit = (Unit) response.getObject();
            if (mUnit.isDetailsUpdated()) {
                CustomLogging.logDebug(TAG, "Update GUI with unit channel list");
                onUnitDetailsDataChanged(response);
                if (mCurrentSelectedGroup != null && isSingleUnit) {
                    mCurrentSelectedGroup.setChannelList(new ArrayList<Channel>(Arrays.asList(mUnit.getSelectedChannel())));
                    mWebsocketsAPI.updateChannelSubscription();
                }
            }
        }
    }

    public void onUpdateChannelDetailsFromREST(CustomResponse response) {
        if (response.isSuccess())
            onChannelListDataChanged(response);
    }

    /**
     * Listeners are notified only when updateChannelStateFor returns true; both the channel list
     * and the unit details views are refreshed from mUnit.
     */
    public void onUpdateChannelFromWebSocket(Channel updatedChannel) {
        if (mUnit != null && mUnit.getChannels() != null)
            if (mUnit.updateChannelStateFor(
                    updatedChannel.getChannelId(), updatedChannel.getStatus())) {
                onChannelListDataChanged(new CustomResponse(true, 100, mUnit.getChannels()));
                onUnitDetailsDataChanged(new CustomResponse(true, 100, mUnit));
            }
    }

    /**
     * With no interface selected, failure code 104 is sent through the Wi-Fi change-network
     * notifier. Otherwise the request is chosen by interface type with a matching cast; any other
     * type sends nothing. It needs mUnit to be set.
     */
    public void updateInterfaceConfiguration() {
        CustomLogging.logDebug(TAG, "UpdateInterfaceConfiguration called");
        if (mCurrentInterface == null) {
            onUpdateWifiInterfaceChangeNetworkFromRest(new CustomResponse(false,
                    104, null));
            return;
        }
        switch (mCurrentInterface.getIfType()) {
            case LAN:
                mRestAPI.updateLanInterfaceDetails(mContext, mUnit.getUnitId(),
                        (UnitInterfaceLan) mCurrentInterface, this);
                break;
            case WIFI:
                mRestAPI.updateWifiInterfaceDetails(mContext, mUnit.getUnitId(),
                        (UnitInterfaceWifi) mCurrentInterface, this);
                break;
            case MODEM:
                mRestAPI.updateModemInterfaceDetails(mContext, mUnit.getUnitId(),
                        (UnitInterfaceModem) mCurrentInterface, this);
                break;
            default:
                break;
        }
    }

    public void onUpdateInterfaceConfigurationFromRest(CustomResponse response) {
        onInterfaceConfigurationUpdated(response);
    }

    /**
     * Like the other Wi-Fi calls except getWifiInterfaceStatus, this uses mUnit without a null
     * check, so a unit must be selected first.
     */
    public void updateWifiInterfaceChangeNetwork(UnitInterfaceWifi newUnitInterface) {
        mRestAPI.updateWifiInterfaceChangeNetwork(mContext, mUnit.getUnitId(),
                newUnitInterface, this);
    }

    public void onUpdateWifiInterfaceChangeNetworkFromRest(CustomResponse response) {
        onUpdateWifiInterfaceChangeNetwork(response);
    }

    public void updateWifiInterfaceStatus(UnitInterfaceWifi updatedInterface) {
        mRestAPI.updateWifiInterfaceStatus(mContext, mUnit.getUnitId(), updatedInterface, this);
    }

    public void onUpdateWifiInterfaceStatusFromRest(CustomResponse response) {
        onUpdateWifiInterfaceStatus(response);
    }

    public void deleteWifiInterfaceNetwork(UnitInterfaceWifi currentInterfaceAtIndex) {
        CustomLogging.logDebug(TAG, "deleteWifiInterfaceNetwork: ");
        mRestAPI.deleteWifiInterfaceNetwork(mContext, mUnit.getUnitId(), currentInterfaceAtIndex, this);
    }

    public void onDeleteWifiInterfaceNetworkFromRest(CustomResponse response) {
        onDeleteWifiInterfaceNetwork(response);
    }

    /**
     * Unlike the neighbouring Wi-Fi calls, it does nothing when no unit is selected.
     */
    public void getWifiInterfaceStatus(final UnitInterfaceWifi clickedInterface) {
        if (mUnit != null)
            mRestAPI.getWifiInterfaceStatus(mContext, mUnit.getUnitId(), clickedInterface, this);
    }

    public void onGetWifiInterfaceStatusFromRest(CustomResponse response) {
        onGetWifiInterfaceStatus(response);
    }

    /**
     * The unit actions from here to stopUnitStream return silently when no unit is selected. Those
     * that pass no listener, like this one, deliver no response to a handler of this class.
     */
    public void setUnitDelay(int delay) {
        if (mUnit == null)
            return;

        mRestAPI.setUnitDelay(mContext, mUnit, delay);
    }

    public void setUnitOperationalMode(UnitOperationalMode operationalMode) {
        if (mUnit == null)
            return;

        mRestAPI.setUnitOperationalMode(mContext, mUnit, operationalMode, this);
    }

    public void onUpdateUnitConfigurationFromREST(CustomResponse response) {
        onUnitConfigurationUpdated(response);
    }

    /**
     * Called by refreshUnitDetails alongside the details request whenever the unit's details are
     * not yet loaded.
     */
    public void getUnitCapabilities() {
        if (mUnit == null)
            return;

        mRestAPI.getUnitCapabilities(mContext, mUnit, this);
    }

    public void setUnitStoreAndForwardQuality(UnitStoreAndForwardQuality unitStoreAndForwardQuality) {
        if (mUnit == null)
            return;

        mRestAPI.setUnitStoreAndForwardQualityV2(mContext, mUnit, unitStoreAndForwardQuality);
    }

    public void setUnitSelectedChannel(Channel selectedChannel) {
        if (mUnit == null)
            return;

        mRestAPI.setUnitSelectedChannel(mContext, mUnit, selectedChannel);
    }

    public void startUnitStream() {
        if (mUnit == null)
            return;

        mRestAPI.startUnitStream(mContext, mUnit);
    }

    public void stopUnitStream() {
        if (mUnit == null)
            return;

        mRestAPI.stopUnitStream(mContext, mUnit);
    }

    /**
     * The LAN and modem setters use mUnit without a null check, and their responses go to the same
     * notifier as updateInterfaceConfiguration.
     */
    public void setLanInterfaceConfiguration(UnitInterfaceLan unitInterface) {
        mRestAPI.setLanInterfaceConfig(mContext, unitInterface, mUnit.getUnitId(), this);
    }

    public void setModemInterfaceConfiguration(UnitInterfaceModem modemInterface) {
        mRestAPI.setModemInterfaceConfig(mContext, modemInterface, mUnit.getUnitId(), this);
    }

    public void onSetLanInterfaceConfigurationFromRest(CustomResponse response) {
        onInterfaceConfigurationUpdated(response);
    }

//    * ****************************** Database Helpers *********************************

    public List<Environment> getEnvironmentList() {
        // The environment helpers below pass straight through to the DatabaseAPI created in the
        // constructor.
        return mDatabaseAPI.getEnvironmentList();
    }

    public Environment getEnvironmentById(long environmentId) {
        return mDatabaseAPI.getEnvironmentById(environmentId);
    }

    public void deleteEnvironment(Environment environment) {
        mDatabaseAPI.deleteEnvironment(environment);
    }

    public Environment insertEnvironment(Environment environment) {
        return mDatabaseAPI.insertEnvironment(environment);
    }

    public Environment updateEnvironment(Environment environment) {
        return mDatabaseAPI.updateEnvironment(environment);
    }

    public Environment setEnvironmentInUse(Environment environment) {
        return mDatabaseAPI.setEnvironmentInUse(environment);
    }

    public Environment getEnvironmentInUse() {
        return mDatabaseAPI.getEnvironmentInUse();
    }

    /**
     * Preview links are requested only while the unit is streaming; mUnit must be non-null.
     */
    public void updatePreviewLinks() {
        if (mUnit.getUnitStatus() != UnitStatus.STREAMING)
            return;

        mRestAPI.getUnitPreviewUrls(mContext, mUnit, this);
    }

    /**
     * The active preview url type is cleared before any check. Each http url found under the
     * primary and secondary entries is then verified with its label; both entries are read without
     * a null check.
     */
    public void onUpdatePreviewLinksFromRest(CustomResponse response) {
        if (mUnit != null)
            mUnit.setActivePreviewUrlType(null);
        if (mUnit != null && mUnit.getPreviewUrls() != null && response.isSuccess()) {
            if (mUnit.getPreviewUrls().get("primary").get("http") != null)
                mRestAPI.verifyPreviewLink(mUnit, mUnit.getPreviewUrls()
                        .get("primary").get("http"), "primary");
            if (mUnit.getPreviewUrls().get("secondary").get("http") != null)
                mRestAPI.verifyPreviewLink(mUnit, mUnit.getPreviewUrls()
                        .get("secondary").get("http"), "secondary");

        }
    }

    public void getMetadata(String unitid) {
        // mResourcesManager is the same object as this, since only getInstance creates an
        // instance.
        mRestAPI.getMetadata(mContext, unitid, mResourcesManager);
    }

    public void onGetMetadataFromRest(CustomResponse response) {
        onGetMetadata(response);
    }

    public void insertOrUpdateUnitMetadata(UnitMetadata unitMetadata, boolean isNewMetadata) {
        mRestAPI.insertOrUpdateUnitMetadata(mContext, unitMetadata, isNewMetadata, mResourcesManager);
    }

    public void onInsertOrUpdateUnitMetadataFromRest(CustomResponse response) {
        onInsertOrUpdateUnitMetadata(response);
    }

    public void disconnectWebSockets() {
        mWebsocketsAPI.disconnectWebSocket();
    }

    /**
     * The UI is told only about a lost internet connection; a disconnect while online is just
     * logged.
     */
    public void onWebsocketDisconnected() {
        CustomLogging.logDebug(TAG, "onWebsocketDisconnected: ");
        if (!mInternetConnectionStatus.isOnline(mContext)) {
            CustomLogging.logDebug(TAG, "onWebsocketDisconnected: " +
                    "Internet connection is down. Informing GUI");
            onInternetConnectionStatusUpdated(false);
        }
    }

    public void closeDatabaseHelpers() {
        mDatabaseAPI.closeDatabaseHelpers();
    }

    public void updateVRList() {
        CustomLogging.logDebug(TAG, "updateVRlist called");
        // With no selected group, it logs in again instead of requesting the VR channel list.
        if (mCurrentSelectedGroup != null)
            mRestAPI.getVRChannelList(mContext, mCurrentSelectedGroup.getGroupId(), this);
        else
            login();
    }

    public void onVRListUpdatedFromREST(CustomResponse response) {
        onVRListUpdatedForGroup(response);
    }
}
