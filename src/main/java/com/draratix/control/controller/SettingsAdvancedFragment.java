/*
 * Shows the advanced settings screen of the current unit, with a filename-prefix field and an
 * apply button. onCreateView reads the unit's status from ResourcesManager and disables both
 * controls when the unit is offline, which makes the screen read-only. Tapping the background
 * layout hides the soft keyboard through hideKeyboard.
 */
package com.draratix.control.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.draratix.control.DraraTixControlApplication;
import com.draratix.control.R;
import com.draratix.control.model.entity.UnitStatus;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;

public class SettingsAdvancedFragment extends Fragment {

    private static final String TAG = "SettingsAdvancedFragment";

    private ResourcesManager mResourcesManager;

    private String mUnitID;

    private boolean mIsEditable;

    private EditText mFilenamePrefix;

    private ConstraintLayout mBaseLayout;

    private Button mApplyButton;

    @NonNull
    public static SettingsAdvancedFragment newInstance() {
        return new SettingsAdvancedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateView runs after onCreate and needs this manager to read the unit's status.
        mResourcesManager = ResourcesManager.getInstance();
        mUnitID = QueryPreferences.getUnitId(getActivity());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Requires ResourcesManager to hold a current unit before the view is created. Any status
        // other than OFFLINE counts as editable.
        mIsEditable = mResourcesManager.getCurrentUnit().getUnitStatus() != UnitStatus.OFFLINE;

        View view = inflater.inflate(R.layout.fragment_settings_advanced, container, false);
        mBaseLayout = view.findViewById(R.id.settings_advanced_layout);
        mFilenamePrefix = view.findViewById(R.id.settings_advanced_filename_prefix);
        mApplyButton = view.findViewById(R.id.settings_advanced_apply);

        // A tap on blank space, outside the text field, dismisses the keyboard.
        mBaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        mApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(
                        DraraTixControlApplication.get(),
                        "The apply functionality is not yet implemented",
                        Toast.LENGTH_LONG)
                        .show();
            }
        });

        mFilenamePrefix.setEnabled(mIsEditable);
        mApplyButton.setEnabled(mIsEditable);
        return view;
    }

    /**
     * Does nothing when the fragment has no activity or the input service is unavailable. The
     * prefix field supplies the window token because it is the view that takes text input.
     */
    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mFilenamePrefix.getWindowToken(), 0);
            }
        }
    }
}
