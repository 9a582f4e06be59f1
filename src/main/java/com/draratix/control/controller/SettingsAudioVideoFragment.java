/*
 * Shows the audio/video settings screen of the current unit: an adaptive-resolution toggle, two
 * audio spinners and an apply button. onCreateView reads the unit's status from ResourcesManager
 * and disables all four controls when the unit is offline. The toggle is an ImageButton whose
 * selected state holds the on/off value. Both spinners are filled from one ArrayAdapter built from
 * a string-array resource.
 */
package com.draratix.control.controller;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.draratix.control.DraraTixControlApplication;
import com.draratix.control.R;
import com.draratix.control.model.entity.UnitStatus;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;

public class SettingsAudioVideoFragment extends Fragment {

    private static final String TAG = "SettingsAudioVideoFragment";

    private ResourcesManager mResourcesManager;

    private String mUnitID;

    private boolean mIsEditable;

    private ImageButton mAdaptiveResolutionButton;

    private Spinner mAudioChannelsSpinner;

    private Spinner mAudioBitrateSpinner;

    private ArrayAdapter<CharSequence> mAudioAdapter;

    private Button mApplyButton;

    @NonNull
    public static SettingsAudioVideoFragment newInstance() {
        return new SettingsAudioVideoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onCreateView, which runs later, uses it to read the unit's status.
        mResourcesManager = ResourcesManager.getInstance();
        mUnitID = QueryPreferences.getUnitId(getActivity());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Requires ResourcesManager to hold a current unit before the view is created. Any status
        // other than OFFLINE allows editing.
        mIsEditable = mResourcesManager.getCurrentUnit().getUnitStatus() != UnitStatus.OFFLINE;

        View view = inflater.inflate(R.layout.fragment_settings_audio_video, container, false);
        mAdaptiveResolutionButton = view.findViewById(R.id.settings_av_adaptive_resolution_switch);
        mApplyButton = view.findViewById(R.id.settings_advanced_apply);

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

        // The toggle starts in the on state, and each click below flips it.
        mAdaptiveResolutionButton.setSelected(true);

        mAdaptiveResolutionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdaptiveResolutionButton.setSelected(!mAdaptiveResolutionButton.isSelected());
            }
        });

        mAudioChannelsSpinner = view.findViewById(R.id.settings_av_audio_channels_spinner);
        mAudioBitrateSpinner = view.findViewById(R.id.settings_av_audio_bitrate_spinner);

        // The adapter is built only while the fragment is attached to an activity, because
        // createFromResource needs a Context.
        if (getActivity() != null) {
            mAudioAdapter = ArrayAdapter.createFromResource(
                    getActivity(),
                    R.array.mockupDataForSpinner,
                    R.layout.support_simple_spinner_dropdown_item);
            mAudioAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        }

        // Both spinners share one adapter, so they offer the same list of choices, but each
        // spinner keeps its own selection.
        mAudioChannelsSpinner.setAdapter(mAudioAdapter);
        mAudioBitrateSpinner.setAdapter(mAudioAdapter);

        // When the unit is offline every control on this screen is disabled together.
        mAdaptiveResolutionButton.setEnabled(mIsEditable);
        mAudioChannelsSpinner.setEnabled(mIsEditable);
        mAudioBitrateSpinner.setEnabled(mIsEditable);
        mApplyButton.setEnabled(mIsEditable);
        return view;
    }

}
