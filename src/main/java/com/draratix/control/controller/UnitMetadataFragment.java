/*
 * Shows and edits the metadata settings of the current unit: eight text fields plus two selectable
 * image switches, one for sending metadata and one for prompting. Each time the fragment resumes,
 * it registers its observer with the shared ResourcesManager and then requests the unit's
 * metadata. The answer arrives in onGetMetadata, which either fills the form or locks it. Save
 * copies the form into a UnitMetadata and asks the manager to insert or update it. A successful
 * save finishes the activity with an OK result, and any failed request shows an error dialog.
 */
package com.draratix.control.controller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.draratix.control.R;
import com.draratix.control.model.entity.Unit;
import com.draratix.control.model.entity.UnitMetadata;
import com.draratix.control.model.entity.UnitStatus;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;
import com.draratix.control.model.service.EventListener;

public class UnitMetadataFragment extends Fragment {

    private static final String TAG = "UnitMetadataFragment";

    private static final String TAG_DIALOG = "dialog";

    private ConstraintLayout mBaseLayout;

    /**
     * Captured once in onCreate, so later loads use this unit's id even if the manager's current
     * unit changes.
     */
    private Unit mUnit;

    private EditText mCrewName;
    private EditText mEventName;
    private EditText mStoryId;
    private EditText mUsageTerms;
    private EditText mProvider;
    private EditText mReporter;
    private EditText mComments;
    private EditText mKeywords;

    private ImageView mSendMetadata;
    private ImageView mPromptMetadataEnabled;

    private Button mSaveButton;
    private Button mCancelButton;

    private Handler mHandler;
    private EventListener mObserver;
    private ResourcesManager mResourcesManager;

    /**
     * Stays null until a load succeeds; Save checks this to decide whether to insert a new record
     * or update the loaded one.
     */
    private UnitMetadata mUnitMetadata;
    /**
     * Kept so a second error does not stack another dialog on top of one that is still showing.
     */
    private CustomDialog dialog;

    public static UnitMetadataFragment newInstance() {
        return new UnitMetadataFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnit = ResourcesManager.getInstance().getCurrentUnit();
        mResourcesManager = ResourcesManager.getInstance();
        mHandler = new Handler();
        mHandler.getLooper();
        initObserver();
    }

    private void initObserver() {

        // EventAdapter supplies the other callbacks, so only the two responses for this screen are
        // overridden here.
        mObserver = new EventAdapter() {
            @Override
            public void onGetMetadata(CustomResponse response) {
                if (response.isSuccess()) {

                    updateUI((UnitMetadata) response.getObject());

                } else {
                    // After any failed load, the form and both switches end up locked; the error
                    // dialog is shown only when the unit is not offline.
                    if(!UnitStatus.OFFLINE.equals(mResourcesManager.getCurrentUnit().getUnitStatus())){
                        openCustomDialog(response.getCode());
                    } else {
                        setLayoutForOfflineUnitMode();
                    }
                    setLayoutForOfflineUnitMode();
                }
            }
            @Override
            public void onInsertOrUpdateUnitMetadata(CustomResponse response) {
                // Only a successful save closes the screen; after a failure the user stays on the
                // form with their edits.
                if (response.isSuccess()) {
                    if (getActivity() != null) {
                        getActivity().setResult(UnitMetadataActivity.RESULT_CODE_OK);
                        getActivity().finish();
                    }
                } else {
                    openCustomDialog(response.getCode());
                }
            }
        };
    }

    /**
     * Keeps the loaded object so that Save updates it instead of creating a new record.
     */
    private void updateUI(UnitMetadata metadata) {
        mUnitMetadata = metadata;
        mCrewName.setText(metadata.getMetadataCrewName());
        mEventName.setText(metadata.getMetadataEventName());
        mStoryId.setText(metadata.getMetadataStoryId());
        mUsageTerms.setText(metadata.getMetadataUsageTerms());
        mProvider.setText(metadata.getMetadataProvider());
        mReporter.setText(metadata.getMetadataReporter());
        mComments.setText(metadata.getMetadataComments());
        mKeywords.setText(metadata.getMetadataKeywords());

        mSendMetadata.setSelected(metadata.isMetadataEnabled());
        mPromptMetadataEnabled.setSelected(metadata.isMetadataPromptEnabled());

        // A successful load undoes offline mode's lock on the send switch. Fields and the prompt
        // switch are editable only when sending metadata is enabled.
        mSendMetadata.setEnabled(true);
        toggleEdit(metadata.isMetadataEnabled());
    }

    /**
     * Also locks the send switch, which toggleEdit leaves alone, so the user cannot turn editing
     * back on.
     */
    private void setLayoutForOfflineUnitMode() {
        toggleEdit(false);
        mSendMetadata.setEnabled(false);
        mPromptMetadataEnabled.setEnabled(false);
    }

    /**
     * The send switch is left out on purpose because it is the control that turns editing on and
     * off.
     */
    private void toggleEdit(boolean state) {
        mCrewName.setEnabled(state);
        mEventName.setEnabled(state);
        mStoryId.setEnabled(state);
        mUsageTerms.setEnabled(state);
        mProvider.setEnabled(state);
        mReporter.setEnabled(state);
        mComments.setEnabled(state);
        mKeywords.setEnabled(state);
        mPromptMetadataEnabled.setEnabled(state);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_unit_metadata, container, false);

        mBaseLayout = view.findViewById(R.id.unit_metadata_layout);
        // Tapping the empty background dismisses the soft keyboard.
        mBaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });

        mSendMetadata = view.findViewById(R.id.unit_metadata_send_metadata_switch);
        mPromptMetadataEnabled = view.findViewById(R.id.unit_metadata_prompt_enabled_switch);
        mCrewName = view.findViewById(R.id.unit_metadata_crewname_value);
        mEventName = view.findViewById(R.id.unit_metadata_event_name_value);
        mStoryId = view.findViewById(R.id.unit_metadata_story_id_value);
        mUsageTerms = view.findViewById(R.id.unit_metadata_usage_terms_value);
        mProvider = view.findViewById(R.id.unit_metadata_provider_value);
        mReporter = view.findViewById(R.id.unit_metadata_reporter_value);
        mComments = view.findViewById(R.id.unit_metadata_comments_value);
        mKeywords = view.findViewById(R.id.unit_metadata_keywords_value);

        mSaveButton = view.findViewById(R.id.unit_metadata_save_button);
        mCancelButton = view.findViewById(R.id.unit_metadata_cancel_button);

        // The fields follow the value the switch is about to take: toggleEdit is given the negated
        // selection before the selection flips. For example, unselected calls toggleEdit(true) and
        // then selects the switch.
        mSendMetadata.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(mSendMetadata.isEnabled()) {
                    toggleEdit(!mSendMetadata.isSelected());
                    mSendMetadata.setSelected(!mSendMetadata.isSelected());
                }
                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // still runs.
                return false;
            }
        });

        mPromptMetadataEnabled.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if(mPromptMetadataEnabled.isEnabled()) {
                    mPromptMetadataEnabled.setSelected(!mPromptMetadataEnabled.isSelected());
                }
                return false;
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().setResult(UnitMetadataActivity.RESULT_CODE_CANCEL);
                    getActivity().finish();
                }
            }
        });

        // The request only starts the save; the activity closes later in
        // onInsertOrUpdateUnitMetadata, once the manager reports success.
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean newMetadata = false;
                // When no metadata loaded, for example after a failed load, a new object is built
                // and flagged so the manager inserts instead of updating.
                if(mUnitMetadata == null) {
                    mUnitMetadata = new UnitMetadata();
                    newMetadata = true;
                }

                mUnitMetadata.setMetadataCrewName(mCrewName.getText().toString());
                mUnitMetadata.setMetadataEventName(mEventName.getText().toString());
                mUnitMetadata.setMetadataStoryId(mStoryId.getText().toString());
                mUnitMetadata.setMetadataUsageTerms(mUsageTerms.getText().toString());
                mUnitMetadata.setMetadataProvider(mProvider.getText().toString());
                mUnitMetadata.setMetadataReporter(mReporter.getText().toString());
                mUnitMetadata.setMetadataComments(mComments.getText().toString());
                mUnitMetadata.setMetadataKeywords(mKeywords.getText().toString());
                // The switches store their on/off value as the view's selected state.
                mUnitMetadata.setMetadataEnabled(mSendMetadata.isSelected());
                mUnitMetadata.setMetadataPromptEnabled(mPromptMetadataEnabled.isSelected());
                mResourcesManager.insertOrUpdateUnitMetadata(mUnitMetadata, newMetadata);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is registered before the request is made, so the response has a listener
        // when it arrives.
        if(mObserver != null) {
            mResourcesManager.registerObserver(mObserver);
        }
        // Runs on every resume, so returning to this screen reloads the form from the manager and
        // replaces unsaved edits.
        mResourcesManager.getMetadata(mUnit.getUnitId());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here stops callbacks from touching views while the fragment is not in the
        // foreground.
        mResourcesManager.unregisterObserver(mObserver);
    }

    /**
     * Opens the dialog.
     * @param code - error code.
     */
    private void openCustomDialog(int code) {

        // A new dialog is built only if none exists or the previous one is no longer resumed, for
        // example after it was dismissed.
        if ((dialog == null) || (!dialog.isResumed())) {
            // Code 400 shows the internet connection message, codes 470 and 480 share the
            // processing message, and any other code, such as 500, shows the unexpected server
            // error.
            switch (code) {
                case 400:
                    dialog = CustomDialog.newInstance(getString(R.string.unit_metadata_error_title),
                            getString(R.string.internet_connection_error_details), true, getString(R.string.ok_button), false, null);
                    break;
                case 470:
                    dialog = CustomDialog.newInstance(getString(R.string.unit_metadata_error_title),
                            getString(R.string.unit_metadata_error_processing), true, getString(R.string.ok_button), false, null);
                    break;
                case 480:
                    dialog = CustomDialog.newInstance(getString(R.string.unit_metadata_error_title),
                            getString(R.string.unit_metadata_error_processing), true, getString(R.string.ok_button), false, null);
                    break;
                default:
                    dialog = CustomDialog.newInstance(getString(R.string.unit_metadata_error_title),
                            getString(R.string.unexpected_server_error_details), true, getString(R.string.ok_button), false, null);
                    break;
            }
            // The fragment manager is null when the fragment is not attached, and then no dialog
            // is shown.
            if (getFragmentManager() != null) {
                dialog.show(getFragmentManager(), TAG_DIALOG);
            }
        }
    }

    /**
     * Hiding a KeyBoard.
     */
    private void hideKeyboard () {
        if (getActivity() != null) {
            InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
            if (imm != null) {
                // Any view in the fragment's window supplies the window token; the edit fields all
                // share one window.
                imm.hideSoftInputFromWindow(mCrewName.getWindowToken(), 0);
            }
        }
    }

}
