/*
 * Shows one Wi-Fi network of a unit and lets it be joined, with a password when needed, or
 * forgotten. onCreate builds a UnitInterfaceWifi from the hosting activity's intent extras and
 * prepares an observer. onCreateView decides which controls are visible and enabled from the
 * network's lock type and status. The buttons send requests through the ResourcesManager
 * singleton. Results come back through the observer, which is registered only between onResume and
 * onPause: success finishes the activity, and failure opens a dialog chosen by the response code.
 */
package com.draratix.control.controller;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.draratix.control.R;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.entity.UnitInterfaceStatus;
import com.draratix.control.model.entity.UnitInterfaceWifi;
import com.draratix.control.model.entity.UnitNetworkType;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;
import com.draratix.control.model.service.EventListener;

/**
 * Fragment showing details for the chosen wifi network <br>
 * Can be used to change to or forget the wifi network
 * <br>
 * On this screen user also can put password for locked wifi networks
 * <br>
 * {@link #mResourcesManager} handles all Web operations <br>
 * {@link #openCustomDialog} opens common dialog with custom message
 */
public class InterfaceWifiDetailsFragment extends Fragment {
    /**
     * Log tag, used here only for the forget-click debug line.
     */
    private static final String TAG = "IfWifiDetailsFragment";
    /**
     * Tag under which the error dialog is added to the fragment manager.
     */
    private static final String TAG_DIALOG = "dialog";
    private ResourcesManager mResourcesManager;
    private EventListener mObserver;
    /**
     * Last error dialog created; openCustomDialog checks it so a second failure does not stack a
     * dialog over one that is still resumed.
     */
    private CustomDialog dialog;
    /**
     * The network on show, filled in onCreate; both buttons send this same object, and the save
     * button writes the typed password into it just before sending.
     */
    private UnitInterfaceWifi mUnitInterfaceWifi;
    /**
     * Kept as a field because the show-password toggle and the save listener read it after
     * onCreateView has returned.
     */
    private EditText mWifiInterfacePassword;

    /**
     * Takes no arguments: the network data is read from the hosting activity's intent, not from
     * fragment arguments.
     */
    public static InterfaceWifiDetailsFragment newInstance() {
        return new InterfaceWifiDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResourcesManager = ResourcesManager.getInstance();

        // Both callbacks share one rule: success closes the hosting activity, failure keeps the
        // screen and explains the error code in a dialog.
        mObserver = new EventAdapter() {
            @Override
            public void onUpdateWifiInterfaceChangeNetwork(CustomResponse result) {
                if (result.isSuccess()) {
                    // The result can arrive after the fragment has left its activity; the null
                    // check then skips finish.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    // The response code selects the dialog text; see openCustomDialog.
                    openCustomDialog(result.getCode());
                }
            }

            @Override
            public void onDeleteWifiInterfaceNetwork(CustomResponse result) {
                if (result.isSuccess()) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    openCustomDialog(result.getCode());
                }
            }
        };

        // Created even without an activity, so onCreateView has an object to read; its fields then
        // stay unset.
        mUnitInterfaceWifi = new UnitInterfaceWifi();

        if (getActivity() != null) {
            // The port belongs to the interface of the list screen, while SSID, type and status
            // come from the tapped row; type and status travel as strings and are parsed back here
            // with fromStringValue.
            mUnitInterfaceWifi.setPort(getActivity().getIntent().getStringExtra(ControllerConstants.INTENT_EXTRA_WIFI_PORT));
            mUnitInterfaceWifi.setSsid(getActivity().getIntent().getStringExtra(ControllerConstants.INTENT_EXTRA_WIFI_SSID));
            mUnitInterfaceWifi.setNetworkType(UnitNetworkType.fromStringValue(getActivity().getIntent().getStringExtra(ControllerConstants.INTENT_EXTRA_WIFI_NETWORK_TYPE)));
            mUnitInterfaceWifi.setInterfaceStatus(UnitInterfaceStatus.fromStringValue(getActivity().getIntent().getStringExtra(ControllerConstants.INTENT_EXTRA_WIFI_INTERFACE_STATUS)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wifi_interface_details, container, false);

        TextView ssid = view.findViewById(R.id.wifi_interface_ssid_title);
        TextView passwordTitle = view.findViewById(R.id.wifi_interface_password_textview);
        mWifiInterfacePassword = view.findViewById(R.id.wifi_interface_password);
        Button saveButton = view.findViewById(R.id.wifi_interface_save_button);
        Button forgetButton =  view.findViewById(R.id.wifi_interface_forget_button);
        ssid.setText(mUnitInterfaceWifi.getSsid());

        // Final so the anonymous listener can reach it; its selected state doubles as the
        // "password shown" flag.
        final ImageButton showPassword = view.findViewById(R.id.wifi_interface_show_password);
        showPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!showPassword.isSelected()) {
                    showPassword.setSelected(true);
                    // The selection is read before and restored after the transformation swap so
                    // that the cursor position survives it.
                    int start = mWifiInterfacePassword.getSelectionStart();
                    int end = mWifiInterfacePassword.getSelectionEnd();
                    // A null transformation method shows the text as typed.
                    mWifiInterfacePassword.setTransformationMethod(null);
                    mWifiInterfacePassword.setSelection(start,end);
                }
                else {
                    showPassword.setSelected(false);
                    int start = mWifiInterfacePassword.getSelectionStart();
                    int end = mWifiInterfacePassword.getSelectionEnd();
                    // A fresh PasswordTransformationMethod masks the characters again.
                    mWifiInterfacePassword.setTransformationMethod(new PasswordTransformationMethod());
                    mWifiInterfacePassword.setSelection(start,end);
                }
            }
        });

        // The password field appears only for a locked network that is neither connected nor
        // known; for example, a locked network with status KNOWN shows no field, and joining it
        // sends the field's hidden text, normally empty.
        if (!mUnitInterfaceWifi.getNetworkType().isLocked ||
                mUnitInterfaceWifi.getInterfaceStatus().equals(UnitInterfaceStatus.CONNECTED) ||
                mUnitInterfaceWifi.getInterfaceStatus().equals(UnitInterfaceStatus.KNOWN)) {
            passwordTitle.setVisibility(View.GONE);
            mWifiInterfacePassword.setVisibility(View.GONE);
        }
        // A network that is already connected cannot be joined again, so the save button is greyed
        // and gets no listener.
        if (mUnitInterfaceWifi.getInterfaceStatus().equals(UnitInterfaceStatus.CONNECTED)) {
            saveButton.setEnabled(false);
            saveButton.setBackgroundResource(R.drawable.button_disabled);
        } else {
            saveButton.setBackgroundColor(getResources().getColor(R.color.mluc_light_blue));
            saveButton.setTextColor(getResources().getColor(R.color.white));
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The password is read at click time, not while typing.
                    mUnitInterfaceWifi.setPassword(mWifiInterfacePassword.getText().toString());
                    // The outcome arrives in onUpdateWifiInterfaceChangeNetwork.
                    mResourcesManager.updateWifiInterfaceChangeNetwork(mUnitInterfaceWifi);
                }
            });
        }
        // Only a network the unit knows can be forgotten.
        if (mUnitInterfaceWifi.getInterfaceStatus().equals(UnitInterfaceStatus.KNOWN)) {
            forgetButton.setBackgroundColor(getResources().getColor(R.color.mluc_light_blue));
            forgetButton.setTextColor(getResources().getColor(R.color.white));
        } else {
            forgetButton.setEnabled(false);
            forgetButton.setBackgroundResource(R.drawable.button_disabled);
        }
        // The listener is set in both branches, but a disabled button delivers no clicks, so only
        // a KNOWN network triggers it.
        forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomLogging.logDebug(TAG, "onClick: Wifi forget clicked");
                // The outcome arrives in onDeleteWifiInterfaceNetwork.
                mResourcesManager.deleteWifiInterfaceNetwork(mUnitInterfaceWifi);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause, so the callbacks, which touch the activity and the fragment manager,
        // are hooked only while the fragment is resumed.
        if (mObserver != null) {
            mResourcesManager.registerObserver(mObserver);
        }
    }

    @Override
    public void onPause() {
        mResourcesManager.unregisterObserver(mObserver);
        super.onPause();
    }

    /**
     * This method used to open to show custom dialog based on code from response <br>
     * @param code  response code
     */
    private void openCustomDialog(int code) {
        // A new dialog is built only when none exists or the previous one is no longer resumed, so
        // repeated failures show a single dialog.
        if (dialog == null || !dialog.isResumed()) {
            // Only codes 250 and 400 get their own text; any other code, for example 401, falls to
            // the default message.
            switch (code) {
                case 250:   // Wrong password
                    dialog = CustomDialog.newInstance(getString(R.string.wifi_changing_network_failed_title),
                            getString(R.string.wifi_changing_network_failed_password),
                            true, getString(R.string.ok_button),
                            false, null);
                    break;
                case 400:   // Connection error
                    dialog = CustomDialog.newInstance(getString(R.string.wifi_changing_network_failed_title),
                            getString(R.string.internet_connection_error_details),
                            true, getString(R.string.ok_button),
                            false, null);
                    break;
                default:    // Unexpected error
                    dialog = CustomDialog.newInstance(getString(R.string.wifi_changing_network_failed_title),
                            getString(R.string.unexpected_server_error_details),
                            true, getString(R.string.ok_button),
                            false, null);
                    break;
            } if (getFragmentManager() != null) {
                dialog.show(getFragmentManager(), TAG_DIALOG);
            }
        }
    }
}
