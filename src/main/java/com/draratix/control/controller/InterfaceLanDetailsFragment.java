/*
 * Shows and edits the configuration of the LAN interface that the shared ResourcesManager holds as
 * current. onResume asks the manager to refresh that configuration and registers an observer, and
 * a success response with code 100 makes updateUI fill the labels, edit fields and three image
 * switches, with the text watcher detached so this filling is not counted as an edit. Text edits
 * and switch touches set mEditedConfig. Apply builds a new UnitInterfaceLan, from validated fields
 * in static mode or from the current values under DHCP, sends it through the manager and shows the
 * progress bar until the next response. The fragment registers itself as the host activity's back
 * listener so that unsaved edits can raise a discard dialog before leaving.
 */
package com.draratix.control.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.draratix.control.R;
import com.draratix.control.controller.analytics.FirebaseLogging;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.entity.UnitInterfaceLan;
import com.draratix.control.model.entity.UnitStatus;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;
import com.draratix.control.model.service.EventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the back-press callback so the host activity can hand back presses to this fragment
 * while it is registered through setBackListner.
 */
public class InterfaceLanDetailsFragment extends Fragment implements OnBackPressedListner {

    private final static String TAG = "IfLanDetailsFragment";
    private final static String TAG_DIALOG = "dialog";
    /**
     * Stays null when the current interface is not a LAN one; onResume relies on this to skip both
     * the refresh and the observer registration.
     */
    private UnitInterfaceLan mInterface;
    private ResourcesManager mResourcesManager;
    private FirebaseLogging mFirebaseLogging;
    private EventListener mObserver;

    // UI elements
    private TextView mIfName;
    private LinearLayout mProgressBar;
    private TextWatcher textChangedWatcher;
    private TextView mMACLabel;
    private TextView mIPLabel;
    private EditText mIPEdit;
    private TextView mGatewayLabel;
    private EditText mGatewayEdit;
    private TextView mNetmaskLabel;
    private EditText mNetmaskEdit;
    private TextView mDns1Label;
    private EditText mDns1Edit;
    private TextView mDns2Label;
    private EditText mDns2Edit;
    private ImageView mEnableSwitch;
    private ImageView mPoeSwitch;
    private ImageView mDHCPSwitch;
    private Button mApplyButton;

    // State
    private boolean mIsEditable;
    /**
     * True while a static (non-DHCP) configuration is shown, which makes toggleEdit show the edit
     * fields instead of the read-only labels.
     */
    private boolean mInEditMode;
    /**
     * Set by any text change or switch touch, and cleared only when a success response with a code
     * other than 100 arrives; applyChanges does nothing and back exits at once while it is false.
     */
    private boolean mEditedConfig;


    public static InterfaceLanDetailsFragment newInstance() {
        return new InterfaceLanDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResourcesManager = ResourcesManager.getInstance();
        mFirebaseLogging = FirebaseLogging.getInstance();
        // One observer handles answers to both the refresh request and the set request, since both
        // arrive through onInterfaceConfigurationUpdated.
        mObserver = new EventAdapter() {
            @Override
            public void onInterfaceConfigurationUpdated(final CustomResponse response) {
                CustomLogging.logDebug("EventAdapter", "onInterfaceConfigurationUpdated: received in GUI: " +response);
                if (response.isSuccess()) {
                    // A success with code 100 redraws every field from the interface; any other
                    // success code only hides the progress bar and clears the edited flag, so a
                    // later back press exits without the discard dialog.
                    if (response.getCode() == 100){
                        updateUI();
                    }
                    else{
                        mProgressBar.setVisibility(View.INVISIBLE);
                        mEditedConfig = false;
                    }

                } else {
                    // Code 301 shows the dialog with the set-failed title and any other failure
                    // shows the general failure title; both use the same details text and a single
                    // OK button, and neither clears mEditedConfig.
                    if (response.getCode()==301) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        if (getFragmentManager() != null) {
                            CustomDialog dialog = CustomDialog.newInstance(getString(R.string.if_lan_set_failed_title),
                                    getString(R.string.internet_connection_error_details),
                                    true, getString(R.string.ok_button), false, null);
                            dialog.show(getFragmentManager(), TAG_DIALOG);
                        }
                    }
                    else {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        if (getFragmentManager() != null) {
                            CustomDialog dialog = CustomDialog.newInstance(getString(R.string.if_lan_failed_title),
                                    getString(R.string.internet_connection_error_details),
                                    true, getString(R.string.ok_button), false, null);
                            dialog.show(getFragmentManager(), TAG_DIALOG);
                        }
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.fragment_interface_lan, container, false);

        // set listener for back button pressed
        if (getActivity()!= null)
            ((InterfaceLanDetailsActivity)getActivity()).setBackListner(this);
        // get reference to the selected interface
        if (mResourcesManager.getCurrentInterface() instanceof UnitInterfaceLan) {
            mInterface = (UnitInterfaceLan) (mResourcesManager.getCurrentInterface());
        }
        else {
            // The current interface is not LAN. The bare layout is returned and none of the fields
            // below are bound; onResume then neither refreshes nor registers the observer.
            return view;
        }

        CustomLogging.logDebug(TAG, "mResManager is not null? " +mResourcesManager.toString());
        CustomLogging.logDebug(TAG, "User is not null?" +mResourcesManager.getUser().toString());
        // if unit is streaming or user is read only => no edit
        mIsEditable = mResourcesManager.getCurrentUnit().getUnitStatus()!= UnitStatus.STREAMING && ! mResourcesManager.getUser().isReadOnly();

        mIfName = view.findViewById(R.id.ifLanName);
        mProgressBar = view.findViewById(R.id.ifLanProgressBarLayout);
        // Stays visible until updateUI hides it, so the screen shows progress until the first code
        // 100 response.
        mProgressBar.setVisibility(View.VISIBLE);

        mMACLabel = view.findViewById(R.id.ifLanMacDisplay);
        // prepare watchers to handle edits
        textChangedWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable editable) {
                    // Any change in one of the five edit fields counts as an edit; updateUI
                    // detaches this watcher while it writes, so its own setText calls do not set
                    // the flag.
                    mEditedConfig = true;
            }
        };

        mIPLabel = view.findViewById(R.id.ifLanIpDisplay);
        mIPEdit = view.findViewById(R.id.ifLanIpEdit);

        mGatewayLabel = view.findViewById(R.id.ifLanGatewayDisplay);
        mGatewayEdit = view.findViewById(R.id.ifLanGatewayEdit);

        mNetmaskLabel = view.findViewById(R.id.ifLanNetmaskDisplay);
        mNetmaskEdit = view.findViewById(R.id.ifLanNetmaskEdit);

        mDns1Label = view.findViewById(R.id.ifLanDns1Display);
        mDns1Edit = view.findViewById(R.id.ifLanDns1Edit);

        mDns2Label = view.findViewById(R.id.ifLanDns2Display);
        mDns2Edit = view.findViewById(R.id.ifLanDns2Edit);
        // add watchers to track edits
        toggleEditWatcher(true);

        mEnableSwitch = view.findViewById(R.id.ifLanSwitchOn);
        mEnableSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN flips the selection, so a tap toggles the switch once;
                // returning false leaves the event unconsumed.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }

                // The switch is disabled while PoE is selected and when the screen is not
                // editable, and then touches change nothing.
                if (!mEnableSwitch.isEnabled()){
                    return false;
                }

                mEditedConfig = true;
                if(mEnableSwitch.isSelected()){
                    mEnableSwitch.setSelected(false);
                }
                else {
                    mEnableSwitch.setSelected(true);
                }

                return false;
            }
        });

        mDHCPSwitch = view.findViewById(R.id.ifLanDhcpSwitchOn);
        mDHCPSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (!mDHCPSwitch.isEnabled()){
                    return false;
                }

                mEditedConfig = true;
                // Selected means DHCP; deselecting it turns on static mode and shows the edit
                // fields, selecting it hides them behind the labels again.
                if(mDHCPSwitch.isSelected()){
                    mDHCPSwitch.setSelected(false);
                    mInEditMode = true;
                    toggleEdit();

                }
                else {
                    mDHCPSwitch.setSelected(true);
                    mInEditMode = false;
                    toggleEdit();
                }

                return false;
            }
        });

        mPoeSwitch = view.findViewById(R.id.ifLanPoeSwitchOn);
        mPoeSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (!mPoeSwitch.isEnabled()){
                    return false;
                }

                // Selecting PoE disables the enable switch and deselecting it enables it again;
                // the enable switch keeps whatever selection it had.
                mEditedConfig = true;
                if(mPoeSwitch.isSelected()){
                    mPoeSwitch.setSelected(false);
                    mEnableSwitch.setEnabled(true);
                }
                else {
                    mPoeSwitch.setSelected(true);
                    // it is not possible to disable interface when PoE power supply is active (user has to disable poe first)
                    mEnableSwitch.setEnabled(false);
                }
                return false;
            }
        });


        mApplyButton = view.findViewById(R.id.ifLanApplyBtn);
        mApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyChanges();
            }
        });

        // hide keyboard when user clicks in empty space (background)
        ConstraintLayout baseLayout = view.findViewById(R.id.ifLanBaseLayout);
        // Tapping the background hides the soft keyboard that an edit field may have opened.
        baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });



        return view;
    }

    /**
     * Adds or removes the one shared watcher on all five edit fields; updateUI turns it off before
     * writing the fields and on again afterwards.
     */
    private void toggleEditWatcher(boolean on){

        if (on){
            mIPEdit.addTextChangedListener(textChangedWatcher);
            mGatewayEdit.addTextChangedListener(textChangedWatcher);
            mNetmaskEdit.addTextChangedListener(textChangedWatcher);
            mDns1Edit.addTextChangedListener(textChangedWatcher);
            mDns2Edit.addTextChangedListener(textChangedWatcher);

        }
        else{
            mIPEdit.removeTextChangedListener(textChangedWatcher);
            mGatewayEdit.removeTextChangedListener(textChangedWatcher);
            mNetmaskEdit.removeTextChangedListener(textChangedWatcher);
            mDns1Edit.removeTextChangedListener(textChangedWatcher);
            mDns2Edit.removeTextChangedListener(textChangedWatcher);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // refresh data; without a LAN interface no field is bound, so nothing is asked or observed
        if (mInterface != null)
            mResourcesManager.updateInterfaceConfiguration();

        // add listeners to events that are coming from the model
        if(mObserver!=null && mInterface != null) {
            // Registered only when a LAN interface was found, and unregistered again in onPause so
            // responses are not handled while the fragment is paused.
            mResourcesManager.registerObserver(mObserver);
        }

        // Registers again on every resume, because exitScreen clears the listener before leaving.
        if (getActivity()!= null)
            ((InterfaceLanDetailsActivity)getActivity()).setBackListner(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // remove listeners to events that are coming from the model
        mResourcesManager.unregisterObserver(mObserver);
    }

    /**
     * function that updates the UI according to the configuration currently set for Lan interface
     */
    private void updateUI(){

        // to not trigger listeners
        toggleEditWatcher(false);

        // The title is the string resource formatted with the interface name and its tooltip
        // number.
        mIfName.setText(getResources().getString(R.string.if_lan_name,
                mInterface.getName(), mInterface.getInterfaceTooltipNumber()));

        mMACLabel.setText(mInterface.getMacAddress());

        mIPLabel.setText(mInterface.getIpAddress());
        mIPEdit.setText(mInterface.getIpAddress());

        mGatewayLabel.setText(mInterface.getGateway());
        mGatewayEdit.setText(mInterface.getGateway());

        mNetmaskLabel.setText(mInterface.getNetMask());
        mNetmaskEdit.setText(mInterface.getNetMask());

        // Field i shows DNS entry i; fields beyond the list are emptied.
        List<String> dns = mInterface.getDNSAddresses();
        if (dns!= null) {
            mDns1Label.setText(dns.size() > 0 ? dns.get(0) : "");
            mDns1Edit.setText(dns.size() > 0 ? dns.get(0) : "");
            mDns2Label.setText(dns.size() > 1 ? dns.get(1) : "");
            mDns2Edit.setText(dns.size() > 1 ? dns.get(1) : "");
        }

        // The enable switch is locked while PoE is on, the same rule that the PoE touch handler
        // applies.
        mEnableSwitch.setEnabled(!mInterface.isPoEEnabled());
        mEnableSwitch.setSelected(mInterface.isEnabled());

        mDHCPSwitch.setEnabled(true);
        // The DHCP switch shows the opposite of the static flag, while edit mode follows the
        // static flag, so a static configuration opens with the edit fields visible.
        mDHCPSwitch.setSelected(!mInterface.isStaticConfiguration());
        mInEditMode = mInterface.isStaticConfiguration();

        mPoeSwitch.setEnabled(mInterface.isPoESupported());
        mPoeSwitch.setSelected(mInterface.isPoEEnabled());

        // Runs after the switches' enabled states are set, so that for a non-editable screen its
        // disabling of the switches and Apply wins; the watcher is re-attached only after all text
        // is written.
        toggleEdit();
        toggleEditWatcher(true);
        mProgressBar.setVisibility(View.GONE);

    }

    /**
     * function that prepare the display for editing mode
     */
    private void toggleEdit(){

        // When editable, labels and edit fields swap visibility according to mInEditMode. When not
        // editable, only the three switches and Apply are disabled, and field visibility is left
        // as it was.
        if (mIsEditable==true) {
            if (mInEditMode) {
                mIPLabel.setVisibility(View.INVISIBLE);
                mGatewayLabel.setVisibility(View.INVISIBLE);
                mNetmaskLabel.setVisibility(View.INVISIBLE);
                mDns1Label.setVisibility(View.INVISIBLE);
                mDns2Label.setVisibility(View.INVISIBLE);

                mIPEdit.setVisibility(View.VISIBLE);
                mGatewayEdit.setVisibility(View.VISIBLE);
                mNetmaskEdit.setVisibility(View.VISIBLE);
                mDns1Edit.setVisibility(View.VISIBLE);
                mDns2Edit.setVisibility(View.VISIBLE);

            } else {
                mIPLabel.setVisibility(View.VISIBLE);
                mGatewayLabel.setVisibility(View.VISIBLE);
                mNetmaskLabel.setVisibility(View.VISIBLE);
                mDns1Label.setVisibility(View.VISIBLE);
                mDns2Label.setVisibility(View.VISIBLE);

                mIPEdit.setVisibility(View.INVISIBLE);
                mGatewayEdit.setVisibility(View.INVISIBLE);
                mNetmaskEdit.setVisibility(View.INVISIBLE);
                mDns1Edit.setVisibility(View.INVISIBLE);
                mDns2Edit.setVisibility(View.INVISIBLE);
            }
        }
        else {
            mEnableSwitch.setEnabled(false);
            mDHCPSwitch.setEnabled(false);
            mPoeSwitch.setEnabled(false);
            mApplyButton.setEnabled(false);
        }

    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            // The keyboard is hidden for the window that holds mIPEdit, which is the window of all
            // the edit fields.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(mIPEdit.getWindowToken(), 0);
        }
    }

    /**
     * function that triggers setting the lan interface configuration
     */
    private void applyChanges() {

        // Nothing is built or sent unless something was edited since the last update response.
        CustomLogging.logDebug(TAG, "applyChanges on Lan interface: isEdited: " + mEditedConfig+" dhcp enabled: "+ mDHCPSwitch.isSelected());
        hideKeyboard();
        if (mEditedConfig){
            // prepare object for this interface config
            UnitInterfaceLan ifConfig = new UnitInterfaceLan();
            // Port, PoE support and MAC address are copied from the current interface, and the
            // static flag is taken from the DHCP switch.
            ifConfig.setPort(mInterface.getPort());
            ifConfig.setPoESupported(mInterface.isPoESupported());
            ifConfig.setMacAddress(mInterface.getMacAddress());
            ifConfig.setStaticConfiguration(!mDHCPSwitch.isSelected());
            // Logged before validation, so the event is recorded even when validation then fails
            // and nothing is sent.
            mFirebaseLogging.logInterfaceConfiguration(mInterface.getIfType());

            if (!mDHCPSwitch.isSelected()) {
                // In static mode nothing is sent and no progress is shown until every field
                // validates; failing fields show their errors instead.
                if (validateFields()) {
                    // set edited values
                    CustomLogging.logDebug(TAG, "applyChanges: fields valid");
                    ifConfig.setEnabled(mEnableSwitch.isSelected());
                    ifConfig.setPoEEnabled(mPoeSwitch.isSelected());
                    ifConfig.setIpAddress(mIPEdit.getText().toString());
                    ifConfig.setGateway(mGatewayEdit.getText().toString());
                    ifConfig.setNetMask(mNetmaskEdit.getText().toString());
                    // The first DNS entry is always added and the second only when its field is
                    // not empty, so an empty second field sends a one-entry list.
                    List<String> dns = new ArrayList<>();
                    dns.add(mDns1Edit.getText().toString());
                    if (mDns2Edit.getText().toString().length() > 0) {
                        dns.add(mDns2Edit.getText().toString());
                    }
                    ifConfig.setDNSAddresses(dns);

                    // send the final config to the server
                    mResourcesManager.setLanInterfaceConfiguration(ifConfig);
                    // The progress bar stays up until the observer receives the response and hides
                    // it.
                    mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    // validation failure
                    return;
                }
            } else {
                // With DHCP on, the edit fields are ignored and the current addresses and DNS list
                // are sent unchanged; only the enable and PoE states come from the switches.
                CustomLogging.logDebug(TAG, "applyChanges: nodhcp");
                // if mDHCP switch is selected (== dhcp on) => keep the current IP, GW etc of the interface
                ifConfig.setEnabled(mEnableSwitch.isSelected());
                ifConfig.setPoEEnabled(mPoeSwitch.isSelected());
                ifConfig.setIpAddress(mInterface.getIpAddress());
                ifConfig.setGateway(mInterface.getGateway());
                ifConfig.setNetMask(mInterface.getNetMask());
                ifConfig.setDNSAddresses(mInterface.getDNSAddresses());

                // send the final config to the server
                mResourcesManager.setLanInterfaceConfiguration(ifConfig);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * function that validates interface config values that user entered
     * @return true if user input is valid
     */
    private boolean validateFields(){

        // Every field is checked even after one fails, so all invalid fields show their errors at
        // once and valid ones have old errors cleared.
        boolean result = true;

        // IP address
        String ip = mIPEdit.getText().toString();

        if(isNotValidIPAddress(ip)){
            mIPEdit.setError(getString(R.string.if_lan_invalid_ip));
            result = false;
        }
        else{
            mIPEdit.setError(null);
        }

        // gateway
        String gw = mGatewayEdit.getText().toString();
        if(isNotValidIPAddress(gw)){
            mGatewayEdit.setError(getString(R.string.if_lan_invalid_gw));
            result = false;
        }
        else{
            mGatewayEdit.setError(null);
        }

        // netmask
        String mask = mNetmaskEdit.getText().toString();
        if(isNotValidIPAddress(mask)){
            mNetmaskEdit.setError(getString(R.string.if_lan_invalid_mask));
            result = false;
        }
        else{
            mNetmaskEdit.setError(null);
        }

        // dns1
        String dns1 = mDns1Edit.getText().toString();
        if(isNotValidIPAddress(dns1)){
            mDns1Edit.setError(getString(R.string.if_lan_invalid_dns));
            result = false;
        }
        else{
            mDns1Edit.setError(null);
        }

        // dns2
        String dns2 = mDns2Edit.getText().toString();
        // The second DNS field is optional: an empty value clears any error and passes.
        if (dns2.length()>0) {
            if (isNotValidIPAddress(dns2)) {
                mDns2Edit.setError(getString(R.string.if_lan_invalid_dns));
                result = false;
            }
            else{
                mDns2Edit.setError(null);
            }
        }
        else{
            mDns2Edit.setError(null);
        }

        return result;
    }

    private static boolean isNotValidIPAddress(String s) {
        try {
            if (s == null || s.isEmpty()) return true;
            String[] parts = s.split("\\.");
            if (parts.length != 4) {
                return true;
            }
            for (String part : parts) {
                int i = Integer.parseInt(part);
                // Values parsed with a minus sign, such as "-1", are rejected here.
                if ((i < 0) || (i > 255)) {
                    return true;
                }
            }
            // split drops trailing empty strings, so "10.0.0.1." still gives four parts; this
            // check rejects the trailing dot.
            return s.endsWith(".");
        } catch (NumberFormatException nfe) {
            return true;
        }
    }

    /**
     * With unsaved edits a discard dialog is shown and the screen is left only when discard is
     * pressed; otherwise the screen is left at once.
     */
    @Override
    public void onBackPressed() {
        CustomLogging.logDebug(TAG, "onBackPressed: in Fragment");
        // check if user edited config
        if (mEditedConfig) {
            // display dialog with a warning - means cancel
            final CustomDialog dialog = CustomDialog.newInstance(getString(R.string.if_lan_discard_title),
                    getString(R.string.if_lan_discard_details),
                    true, getString(R.string.discard_button), true, getString(R.string.cancel_button));
            dialog.setCancelClickListner(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // nothing to do
                }
            });
            dialog.setOkClickListner(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    exitScreen();
                }
            });
            // Without a fragment manager the dialog is not shown and the back press is dropped.
            if (getFragmentManager() != null)
                dialog.show(getFragmentManager(), TAG);
        } else {
            exitScreen();
        }
    }

    /**
     * function that sets back listener to null and triggers super onBackPressed to exit the display
     */
    private void exitScreen(){
        // The back listener is cleared before the activity's onBackPressed is called, so that an
        // activity which forwards back presses to a registered listener, as
        // InterfaceModemDetailsActivity does, runs its default back handling instead of calling
        // this fragment again.
        if (getActivity()!= null) {
            ((InterfaceLanDetailsActivity) getActivity()).setBackListner(null);
            getActivity().onBackPressed();
        }
    }


}
