/*
 * Shows and edits one modem interface's configuration taken from the shared ResourcesManager.
 * onCreateView binds the views only when the current interface is a modem. onResume asks for fresh
 * configuration and registers an observer whose callback either fills the views through updateUI
 * or shows an error dialog. Touch listeners and a text watcher set a dirty flag on user edits, and
 * applyChanges builds a new config from the views plus unedited fields of the current interface
 * and sends it. The bandwidth limit is picked in a separate activity, and the host activity routes
 * back presses here so edits are not discarded without asking.
 */
package com.draratix.control.controller;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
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
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.entity.UnitInterfaceModem;
import com.draratix.control.model.entity.UnitStatus;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;
import com.draratix.control.model.service.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InterfaceModemDetailsFragment extends Fragment implements OnBackPressedListner {
    private static final String TAG = "IfModemDetailsFragment";
    private static final String TAG_DIALOG = "dialog";

    /**
     * True when the unit is not streaming and the user is not read-only; updateUI uses it to
     * decide whether anything may be edited.
     */
    private boolean mIsEditable;
    /**
     * Dirty flag set by the switches and the text watcher; it gates applyChanges and the discard
     * dialog on back, and a success callback with a code other than 100 clears it.
     */
    private boolean mEditedConfig;

    private UnitInterfaceModem mInterface;
    private ResourcesManager mResourcesManager;
    private EventListener mObserver;

    private TextWatcher mEditTextWatcher;

    // UI Elements
    private LinearLayout mProgressBar;

    private TextView mNameLabel;
    private ImageView mEnableSwitch;
    private EditText mDialStringEdit, mUserEdit, mPassEdit;
    /**
     * Maps each kbps value from the InterfaceBitrateLimitIndex array to its position, which is
     * also the position of its label in InterfaceBitrateLimitValues.
     */
    private SparseIntArray mLimitToIndex;
    private TextView mBwLimit;
    private ImageView mApnOnSwitch;
    private EditText mApn1Edit, mApn2Edit, mApn3Edit, mApn4Edit;
    private ConstraintLayout mApnsView;
    private Button mApplyButton;

    /**
     * Set when the bandwidth screen returns; the next configuration callback is skipped once and
     * the flag is cleared.
     */
    private boolean isReturnFromBandwidthLimitActivity = false;

    public static InterfaceModemDetailsFragment newInstance() {
        return new InterfaceModemDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResourcesManager = ResourcesManager.getInstance();

        mObserver = new EventAdapter() {
            @Override
            public void onInterfaceConfigurationUpdated(CustomResponse customResponse) {
                // onActivityResult runs before onResume, whose refresh would call updateUI and
                // overwrite the limit just picked, so that one callback is dropped.
                if(isReturnFromBandwidthLimitActivity) {
                    isReturnFromBandwidthLimitActivity = false;
                    return;
                }

                CustomLogging.logDebug("EventAdapter", "onInterfaceConfigurationUpdated: If details" +
                        mResourcesManager.getCurrentInterface());
                // Success with code 100 refills every view; any other success code only hides the
                // progress bar and clears the dirty flag, leaving the views as they are.
                if (customResponse.isSuccess()) {
                    if (customResponse.getCode() == 100) {
                        updateUI();
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                        mEditedConfig = false;
                    }
                } else if (customResponse.getCode() == 301) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    // The dialog is shown only while the fragment has a fragment manager.
                    if (getFragmentManager() != null) {
                        CustomDialog dialog = CustomDialog.newInstance(
                                getString(R.string.if_lan_set_failed_title),
                                getString(R.string.internet_connection_error_details), true,
                                getString(R.string.ok_button), false, null);
                        dialog.show(getFragmentManager(), TAG_DIALOG);
                    }
                } else {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    if (getFragmentManager() != null) {
                        CustomDialog dialog = CustomDialog.newInstance(
                                getString(R.string.if_lan_failed_title),
                                getString(R.string.internet_connection_error_details), true,
                                getString(R.string.ok_button), false, null);
                        dialog.show(getFragmentManager(), TAG_DIALOG);
                    }
                }
            }
        };

        // Example: values {0, 512, 1024} give 0→0, 512→1, 1024→2; put replaces an existing key, so
        // a repeated value keeps its last position.
        int[] limitValues = getResources().getIntArray(R.array.InterfaceBitrateLimitIndex);
        mLimitToIndex = new SparseIntArray();
        for (int i = 0; i < limitValues.length; i++) {
            mLimitToIndex.put(limitValues[i], i);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_interface_modem, container, false);

        // For any interface that is not a modem, the bare layout is returned and no field is
        // bound; onResume then neither refreshes nor registers the observer.
        if (mResourcesManager.getCurrentInterface() instanceof UnitInterfaceModem){
            mInterface = (UnitInterfaceModem) mResourcesManager.getCurrentInterface();
        } else {
            return view;
        }

        mIsEditable = mResourcesManager.getCurrentUnit().getUnitStatus() != UnitStatus.STREAMING &&
                !mResourcesManager.getUser().isReadOnly();

        // Registers this fragment for back presses; the cast requires the host to be an
        // InterfaceModemDetailsActivity.
        if (getActivity() != null) {
            ((InterfaceModemDetailsActivity) getActivity()).setBackPressedListner(this);
        }

        ConstraintLayout baseLayout = view.findViewById(R.id.ifModemBaseLayout);

        mProgressBar = view.findViewById(R.id.ifModemProgressBarLayout);
        // The progress bar stays visible until a configuration callback hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        mApnsView = view.findViewById(R.id.ifModemApnsView);

        mNameLabel = view.findViewById(R.id.ifModemNameLabel);
        mEnableSwitch = view.findViewById(R.id.ifModemEnableSwitch);
        // On an enabled switch each touch flips the selected state and marks the config edited;
        // selecting enables the fields, deselecting disables them, while the switch and apply
        // button stay enabled. Returning false leaves the event to the view's own handling.
        mEnableSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mEnableSwitch.isEnabled()) {
                    mEditedConfig = true;
                    if (mEnableSwitch.isSelected()) {
                        mEnableSwitch.setSelected(false);
                        toggleEdit(false, true);
                    } else {
                        mEnableSwitch.setSelected(true);
                        toggleEdit(true, true);
                    }
                }
                return false;
            }
        });

        mDialStringEdit = view.findViewById(R.id.ifModemDialEdit);
        mUserEdit = view.findViewById(R.id.ifModemUserEdit);
        mPassEdit = view.findViewById(R.id.ifModemPassEdit);

        mBwLimit = view.findViewById(R.id.ifModemLimit);
        mBwLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current label to the bandwidth screen; its answer comes back in
                // onActivityResult under request code 601.
                Intent bandwidthActivityIntent = UnitBandwidthLimitActivity.newIntent(getActivity());
                bandwidthActivityIntent.putExtra("BANDWIDTH_LIMIT_VALUE", mBwLimit.getText().toString());
                startActivityForResult(bandwidthActivityIntent, 601);
            }
        });

        mApnOnSwitch = view.findViewById(R.id.ifModemAutoApnSwitch);
        // Selected means automatic APN, which hides the four APN fields; deselecting shows them
        // again.
        mApnOnSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mApnOnSwitch.isEnabled()) {
                    mEditedConfig = true;
                    if (mApnOnSwitch.isSelected()) {
                        mApnOnSwitch.setSelected(false);
                        mApnsView.setVisibility(View.VISIBLE);
                    } else {
                        mApnOnSwitch.setSelected(true);
                        mApnsView.setVisibility(View.GONE);
                    }
                }
                return false;
            }
        });
        mApn1Edit = view.findViewById(R.id.ifModemApn1Edit);
        mApn2Edit = view.findViewById(R.id.ifModemApn2Edit);
        mApn3Edit = view.findViewById(R.id.ifModemApn3Edit);
        mApn4Edit = view.findViewById(R.id.ifModemApn4Edit);

        mApplyButton = view.findViewById(R.id.ifModemApplyButton);
        mApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyChanges();
            }
        });

        // Only afterTextChanged acts: any change in a watched field marks the config edited.
        mEditTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mEditedConfig = true;
            }
        };

        // A tap on the background closes the soft keyboard.
        baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)  {
        super.onActivityResult(requestCode,resultCode,intent) ;
        // Set for every returned result, a cancelled one included.
        isReturnFromBandwidthLimitActivity = true;
        // The returned label text becomes the limit; applyChanges maps it back to kbps. A
        // cancelled screen returns no data, so the limit shown stays.
        if (resultCode == Activity.RESULT_OK)
            mBwLimit.setText(intent.getExtras().getString("BANDWIDTH_LIMIT_RETURN_VALUE"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fresh configuration is requested on every resume. The result arrives through the
        // observer registered next. Without a modem interface no field is bound, so nothing is
        // asked or observed.
        if (mInterface != null)
            mResourcesManager.updateInterfaceConfiguration();

        if (mObserver != null && mInterface != null) {
            mResourcesManager.registerObserver(mObserver);
        }

        // Registered again on each resume so back presses reach this fragment whenever it is in
        // the foreground.
        if(getActivity() != null) {
            ((InterfaceModemDetailsActivity)getActivity()).setBackPressedListner(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The observer is removed on every pause, so callbacks arriving while paused are not
        // handled.
        mResourcesManager.unregisterObserver(mObserver);
    }

    private void updateUI() {
        // Watchers are detached while the fields are filled so that setText does not mark the
        // config as edited; they are reattached before enabling.
        toggleWatchers(false);
        mNameLabel.setText(getResources().getString(R.string.if_modem_name,
                mInterface.getName(), mInterface.getInterfaceTooltipNumber()));
        mEnableSwitch.setSelected(mInterface.isEnabled());
        mDialStringEdit.setText(mInterface.getDialString());
        mUserEdit.setText(mInterface.getDialUser());
        mPassEdit.setText(mInterface.getDialPass());

        int bitrateLimit = mInterface.getBitrateLimitKbps();
        // A limit missing from the table falls back to key 0. Example: 700 kbps is absent, so
        // get(0) is used, which yields the position of 0 or the default 0 when 0 is not a key,
        // selecting the first label.
        mBwLimit.setText(Arrays.asList(getResources().getStringArray(R.array.InterfaceBitrateLimitValues)).
                get(mLimitToIndex.get(mLimitToIndex.indexOfKey(bitrateLimit) >= 0 ? bitrateLimit : 0)));

        if (mInterface.isAutoApn()) {
            mApnOnSwitch.setSelected(true);
            mApnsView.setVisibility(View.GONE);
        } else {
            mApnOnSwitch.setSelected(false);
            mApnsView.setVisibility(View.VISIBLE);
            // Field i shows APN i; fields beyond the list are emptied.
            List<String> apns = mInterface.getApns();
            mApn1Edit.setText(apns.size() > 0 ? apns.get(0) : "");
            mApn2Edit.setText(apns.size() > 1 ? apns.get(1) : "");
            mApn3Edit.setText(apns.size() > 2 ? apns.get(2) : "");
            mApn4Edit.setText(apns.size() > 3 ? apns.get(3) : "");
        }

        toggleWatchers(true);
        // Fields are enabled only when editing is allowed and the interface is enabled; the enable
        // switch and apply button follow editability alone.
        toggleEdit(mIsEditable && mEnableSwitch.isSelected(), mIsEditable);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * enable governs the text fields, the APN switch and the limit label; enableAll governs the
     * apply button and the enable switch.
     */
    private void toggleEdit(boolean enable, boolean enableAll) {
        mDialStringEdit.setEnabled(enable);
        mUserEdit.setEnabled(enable);
        mPassEdit.setEnabled(enable);
        mApn1Edit.setEnabled(enable);
        mApn2Edit.setEnabled(enable);
        mApn3Edit.setEnabled(enable);
        mApn4Edit.setEnabled(enable);
        mApnOnSwitch.setEnabled(enable);
        mBwLimit.setEnabled(enable);

        mApplyButton.setEnabled(enableAll);
        mEnableSwitch.setEnabled(enableAll);
    }

    /**
     * Attaches or detaches the one shared watcher on all eight text views; the limit label is
     * included so a returned bandwidth choice counts as an edit.
     */
    private void toggleWatchers(boolean add) {
        if (add) {
            mDialStringEdit.addTextChangedListener(mEditTextWatcher);
            mUserEdit.addTextChangedListener(mEditTextWatcher);
            mPassEdit.addTextChangedListener(mEditTextWatcher);
            mApn1Edit.addTextChangedListener(mEditTextWatcher);
            mApn2Edit.addTextChangedListener(mEditTextWatcher);
            mApn3Edit.addTextChangedListener(mEditTextWatcher);
            mApn4Edit.addTextChangedListener(mEditTextWatcher);
            mBwLimit.addTextChangedListener(mEditTextWatcher);
        } else {
            mDialStringEdit.removeTextChangedListener(mEditTextWatcher);
            mUserEdit.removeTextChangedListener(mEditTextWatcher);
            mPassEdit.removeTextChangedListener(mEditTextWatcher);
            mApn1Edit.removeTextChangedListener(mEditTextWatcher);
            mApn2Edit.removeTextChangedListener(mEditTextWatcher);
            mApn3Edit.removeTextChangedListener(mEditTextWatcher);
            mApn4Edit.removeTextChangedListener(mEditTextWatcher);
            mBwLimit.removeTextChangedListener(mEditTextWatcher);
        }
    }

    private void applyChanges() {
        hideKeyboard();
        // Without an edit nothing is sent, though the keyboard is still closed.
        if (mEditedConfig) {
            mProgressBar.setVisibility(View.VISIBLE);
            // Port, display number, LTE setting, grace period, random user/pass, modem name and
            // PPPD delay are copied from the current interface; every other value is read from the
            // views.
            UnitInterfaceModem config = new UnitInterfaceModem();
            config.setPort(mInterface.getPort());
            config.setDisplayPortNo(mInterface.getDisplayPortNo());
            config.setForceLte(mInterface.isForceLte());
            config.setGracePeriod(mInterface.getGracePeriod());
            config.setRandomUserPass(mInterface.isRandomUserPass());
            config.setModemName(mInterface.getModemName());
            config.setDelayRunningPPPD(mInterface.getDelayRunningPPPD());

            config.setEnabled(mEnableSwitch.isSelected());
            // Modem-disable is always the inverse of enabled.
            config.setModemDisable(!mEnableSwitch.isSelected());
            config.setDialString(mDialStringEdit.getText().toString());
            config.setDialUser(mUserEdit.getText().toString());
            config.setDialPass(mPassEdit.getText().toString());

            List<String> options = Arrays.asList(getResources().
                    getStringArray(R.array.InterfaceBitrateLimitValues));
            // Turns the label back into kbps: its position in the labels, or 0 when it is not
            // found or lies past the table, then keyAt. SparseIntArray keeps keys ascending, so
            // keyAt(i) matches label i when the index array is ascending; with {0, 512, 1024} the
            // second label gives 512.
            int limitIndex = options.indexOf(mBwLimit.getText().toString());
            limitIndex = limitIndex >= 0 && limitIndex <= mLimitToIndex.size() - 1 ? limitIndex : 0;
            config.setBitrateLimitKbps(mLimitToIndex.keyAt(limitIndex));

            config.setAutoApn(mApnOnSwitch.isSelected());
            // With automatic APN the list is sent empty; otherwise it always holds four entries,
            // empty fields included.
            List<String> apns = new ArrayList<>(4);
            if (!mApnOnSwitch.isSelected()) {
                apns.add(mApn1Edit.getText().toString());
                apns.add(mApn2Edit.getText().toString());
                apns.add(mApn3Edit.getText().toString());
                apns.add(mApn4Edit.getText().toString());
            }
            config.setApns(apns);

            // The answer arrives through the observer's onInterfaceConfigurationUpdated, and each
            // of its paths hides the progress bar.
            mResourcesManager.setModemInterfaceConfiguration(config);
        }
    }

    @Override
    public void onBackPressed() {
        CustomLogging.logDebug(TAG, "onBackPressed: in Fragment");
        // With unsaved edits a dialog asks before leaving: Cancel keeps the screen, Discard exits.
        // Without edits the screen closes at once.
        if (mEditedConfig) {
            CustomDialog customDialog = CustomDialog.newInstance(getString(R.string.if_lan_discard_title),
                    getString(R.string.if_lan_discard_details), true,
                    getString(R.string.discard_button), true, getString(R.string.cancel_button));

            customDialog.setCancelClickListner(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            customDialog.setOkClickListner(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitScreen();
                }
            });

            // Without a fragment manager no dialog appears and the back press has no effect.
            if (getFragmentManager() != null) {
                customDialog.show(getFragmentManager(), TAG);
            }
        } else {
            exitScreen();
        }
    }

    /**
     * The back listener is cleared before the activity's own back handling runs, so that press is
     * not routed to this fragment again.
     */
    private void exitScreen() {
        if (getActivity() != null) {
            ((InterfaceModemDetailsActivity) getActivity()).setBackPressedListner(null);
            getActivity().onBackPressed();
        }
    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The name label's window token is used to close the keyboard
            if (imm != null) {
                imm.hideSoftInputFromWindow(mNameLabel.getWindowToken(), 0);
            }
        }
    }
}
