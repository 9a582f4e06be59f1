/*
 * Edit screen for one Environment's title and address. onCreate loads the environment whose id the
 * host activity's Intent carries, and onCreateView fills the two fields and wires the listeners.
 * Save validates both fields, inserts or updates through ResourcesManager, then copies the in-use
 * environment into QueryPreferences. The Save and Cancel buttons appear once either field is
 * touched. While QueryPreferences says staging hasn't been added, a run of quick taps on the
 * background inserts a fixed, non-editable staging environment. mEnvironment is shared by loading,
 * display and saving, and is replaced by the inserted copy.
 */
package com.draratix.control.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.draratix.control.DraraTixControlApplication;
import com.draratix.control.R;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.database.Environment;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;

public class EnvironmentDetailsFragment extends Fragment {

    private static final String TAG = "EnvironmentDetails";
    private static final String TAG_DIALOG = "dialog";

    private ConstraintLayout mBaseLayout;
    private EditText mEnvironmentTitle;
    private EditText mEnvironmentLucAddress;
    Button mSaveButton;
    Button mCancelButton;

    private ResourcesManager mResourcesManager;
    private Environment mEnvironment;

    /**
     * Countdown and timestamp for the staging tap sequence. lastClickTime starts at 0, so once the
     * device has been up for more than a second the first tap resets the countdown.
     */
    private int clicksNeeded;
    private long lastClickTime;

    public static EnvironmentDetailsFragment newInstance() {
        return new EnvironmentDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResourcesManager = ResourcesManager.getInstance();
        if (getActivity() != null) {
            // A missing extra yields -1, the same id used when no activity is attached. What the
            // lookup returns for that id decides whether the screen edits an existing environment
            // or creates a new one.
            mEnvironment = mResourcesManager.getEnvironmentById(getActivity().getIntent().getLongExtra(ControllerConstants.INTENT_EXTRA_ENVIRONMENT_ID, -1L));
        } else {
            mEnvironment = mResourcesManager.getEnvironmentById(-1L);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_environment_details, container, false);
        mEnvironmentTitle = view.findViewById(R.id.environment_title);
        mEnvironmentLucAddress = view.findViewById(R.id.environment_luc);
        mBaseLayout = view.findViewById(R.id.environment_base_layout);
        mSaveButton = view.findViewById(R.id.environment_save_button);
        mCancelButton = view.findViewById(R.id.environment_cancel_button);

        // Returning false leaves the event unconsumed, so the field still takes focus and shows
        // the cursor. Nothing here hides the buttons again.
        mEnvironmentTitle.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSaveButton.setVisibility(View.VISIBLE);
                mCancelButton.setVisibility(View.VISIBLE);
                return false;
            }
        });

        mEnvironmentLucAddress.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSaveButton.setVisibility(View.VISIBLE);
                mCancelButton.setVisibility(View.VISIBLE);
                return false;
            }
        });


        // This keyboard-hiding listener stays in place only when staging was already added,
        // because the listener below replaces it.
        mBaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        // When no environment is found, the fields keep their layout defaults and Save later
        // creates a new Environment.
        if (mEnvironment != null) {
            mEnvironmentTitle.setText(mEnvironment.getTitle());
            mEnvironmentLucAddress.setText(mEnvironment.getLuc());
        }

        if (!QueryPreferences.getStagingAdded(getContext())) {
            // Rapid taps on the base layout add the staging environment
            mBaseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long currentTime = SystemClock.uptimeMillis();
                    CustomLogging.logDebug(TAG, "text in use pressed");
                    // Taps more than 1000 ms apart restart the count. With the constant at 4, the
                    // first tap sets clicksNeeded to 3, taps two to four bring it down to 0, and
                    // the fifth quick tap inserts staging.
                    if (currentTime - lastClickTime > 1000) {
                        clicksNeeded = ControllerConstants.CLICKS_NEEDED_TO_INSERT_STAGING - 1;
                    } else {
                        if (clicksNeeded == 0) {
                            Environment stagingEnvironment = new Environment();
                            stagingEnvironment.setTitle("Demo-Staging");
                            stagingEnvironment.setLuc("https://staging.example:8543");
                            stagingEnvironment.setEditable(false);
                            // The flag keeps later views from offering the sequence again.
                            // Clearing the listener stops further taps here, and after that, taps
                            // on the base layout no longer hide the keyboard.
                            QueryPreferences.setStagingAdded(getContext(),true);
                            mResourcesManager.insertEnvironment(stagingEnvironment);
                            Toast.makeText(getContext(),"Staging added", Toast.LENGTH_LONG).show();
                            mBaseLayout.setOnClickListener(null);
                        }
                        else {
                            clicksNeeded--;
                        }
                    }

                    lastClickTime = currentTime;
                }
            });
        }

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is validated first. A failing check shows its own dialog and stops the
                // save before anything is written.
                if (!checkValidTitle(mEnvironmentTitle)) {
                    return;
                }
                if (!checkValidUrl(mEnvironmentLucAddress)) {
                    return;
                }

                if (mEnvironment == null) {
                    mEnvironment = new Environment();
                }
                mEnvironment.setTitle(mEnvironmentTitle.getText().toString());
                mEnvironment.setLuc(mEnvironmentLucAddress.getText().toString());

                // An id of 0 marks an environment that isn't stored yet. User-created environments
                // are made editable, and the object returned by insertEnvironment replaces the
                // local copy.
                if (0 == mEnvironment.getId()) {
                    mEnvironment.setEditable(true);
                    mEnvironment = mResourcesManager.insertEnvironment(mEnvironment);
                } else {
                    mResourcesManager.updateEnvironment(mEnvironment);
                }
                // The preferences are refreshed from whichever environment ResourcesManager
                // reports as in use, which need not be the one just saved. The application context
                // is used, so this step doesn't depend on the fragment being attached.
                QueryPreferences.setEnvironment(DraraTixControlApplication.get(), mResourcesManager.getEnvironmentInUse().getLuc());
                QueryPreferences.setEnvironmentTitle(DraraTixControlApplication.get(), mResourcesManager.getEnvironmentInUse().getTitle());
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }
        });
        return view;
    }

    private void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mEnvironmentTitle.getWindowToken(), 0);
        }
    }

    /**
     * Accepts only text that starts with the https_protocol string, has at least 9 characters and
     * contains a dot. For example, an 8-character text fails even with the right prefix. The check
     * is purely textual: nothing is parsed and no network access takes place.
     */
    private boolean checkValidUrl(EditText urlEdit) {
        String errorTitle;
        String errorContent;
        String currentUrlEdit = urlEdit.getText().toString();
        if (!currentUrlEdit.startsWith(getString(R.string.https_protocol)) ||
                currentUrlEdit.length() < 9 ||
                !currentUrlEdit.contains(".")) {
            errorTitle = getString(R.string.environment_wrong_luc_title);
            errorContent = getString(R.string.environment_wrong_luc_content);
            CustomDialog customDialog = CustomDialog
                    .newInstance(errorTitle, errorContent,true,getString(R.string.ok_button),false,null);
            // Without a FragmentManager the dialog is skipped, but the check still reports
            // failure.
            if (getFragmentManager() != null) {
                customDialog.show(getFragmentManager(), TAG_DIALOG);
            }
            return false;
        }
        return true;
    }

    private boolean checkValidTitle(EditText titleEdit) {
        String errorTitle;
        String errorContent;
        String currentTitleEdit = titleEdit.getText().toString();
        // Only an empty title fails; a title of only spaces passes.
        if (currentTitleEdit == null || currentTitleEdit.isEmpty()) {
            errorTitle = getString(R.string.environment_wrong_title_title);
            errorContent = getString(R.string.environment_wrong_title_content);
            CustomDialog customDialog = CustomDialog
                    .newInstance(errorTitle,
                            errorContent,
                            true,
                            getString(R.string.ok_button),
                            false,
                            null);
            if (getFragmentManager() != null) {
                customDialog.show(getFragmentManager(), TAG_DIALOG);
            }
            return false;
        } return true;
    }
}
