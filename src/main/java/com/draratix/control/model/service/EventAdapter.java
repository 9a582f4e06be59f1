/*
 * Gives each EventListener callback an empty body so a subclass can override only the events it
 * needs, and returns the fixed tag "EventAdapter" from getTAG.
 */
package com.draratix.control.model.service;

import com.draratix.control.model.entity.Group;
import com.draratix.control.model.rest.CustomResponse;

import java.util.HashMap;

/**
 * A subclass registered with UINotifierHandler is called for every dispatched event, but only its
 * overridden callbacks do anything; the rest return at once.
 */
public class EventAdapter implements EventListener {

    public static final String TAG = "EventAdapter";

    /**
     * UINotifierHandler keys observers by this tag, so two subclasses that both keep this default
     * share one slot and the later registration replaces the earlier one; override it to register
     * several side by side.
     */
    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public void onInterfaceConfigurationUpdated(CustomResponse customResponse) {

    }

    @Override
    public void onChannelListDataChanged(CustomResponse customResponse) {

    }

    @Override
    public void onCapabilitiesDataChanged(CustomResponse customResponse) {

    }

    @Override
    public void onUnitListDataChanged(CustomResponse customResponse) {

    }

    @Override
    public void onUnitDetailsDataChanged(CustomResponse customResponse) {

    }

    @Override
    public void onGroupListDataChanged(HashMap<String, Group> groups) {

    }

    @Override
    public void onLoginResponse(CustomResponse customResponse) {

    }

    @Override
    public void onVRListUpdatedForGroup(CustomResponse customResponse) {

    }

    @Override
    public void onInternetConnectionStatusUpdated(boolean isConnected) {

    }

    @Override
    public void onNewPasswordResponse(CustomResponse customResponse) {

    }

    @Override
    public void onUpdateWifiInterfaceChangeNetwork(CustomResponse customResponse) {

    }

    @Override
    public void onDeleteWifiInterfaceNetwork(CustomResponse customResponse) {

    }

    @Override
    public void onUpdateWifiInterfaceStatus(CustomResponse customResponse) {

    }

    @Override
    public void onGetWifiInterfaceStatus(CustomResponse customResponse) {

    }

    @Override
    public void onGetMetadata(CustomResponse customResponse) { }

    @Override
    public void onInsertOrUpdateUnitMetadata(CustomResponse customResponse) {}

    @Override
    public void onUnitConfigurationUpdated(CustomResponse customResponse) {

    }
}
