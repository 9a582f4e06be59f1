/*
 * Declares the callbacks through which unit, channel, group, login, Wi-Fi interface, metadata and
 * connectivity events reach a listener, plus a tag that identifies the listener.
 */
package com.draratix.control.model.service;

import com.draratix.control.model.entity.Group;
import com.draratix.control.model.rest.CustomResponse;

import java.util.HashMap;

public interface EventListener {
    /**
     * UINotifierHandler uses this value as the map key for registering and removing, so it must
     * stay constant for a listener's lifetime and differ between listeners meant to be registered
     * together.
     */
    String getTAG();
    void onInterfaceConfigurationUpdated(CustomResponse customResponse);
    void onChannelListDataChanged(CustomResponse customResponse);
    void onCapabilitiesDataChanged(CustomResponse customResponse);
    void onUnitListDataChanged(CustomResponse customResponse);
    void onUnitDetailsDataChanged(CustomResponse customResponse);
    /**
     * Unlike most callbacks, this one carries the group map itself rather than a CustomResponse.
     */
    void onGroupListDataChanged(HashMap<String, Group> groups);
    void onLoginResponse(CustomResponse customResponse);
    void onNewPasswordResponse(CustomResponse customResponse);
    void onVRListUpdatedForGroup(CustomResponse customResponse);
    void onUnitConfigurationUpdated(CustomResponse customResponse);
    void onUpdateWifiInterfaceChangeNetwork(CustomResponse customResponse);
    void onDeleteWifiInterfaceNetwork(CustomResponse customResponse);
    void onUpdateWifiInterfaceStatus(CustomResponse customResponse);
    void onGetWifiInterfaceStatus(CustomResponse customResponse);
    void onInternetConnectionStatusUpdated(boolean isConnected);
    void onGetMetadata(CustomResponse customResponse);
    void onInsertOrUpdateUnitMetadata(CustomResponse customResponse);
}
