/*
 * Shows the top-level settings menu with three rows: audio/video, network and advanced. Tapping a
 * row starts the matching settings activity through that activity's newIntent factory, and the
 * activity then hosts the detail fragment for that row.
 */
package com.draratix.control.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.draratix.control.R;
import com.draratix.control.model.manager.QueryPreferences;

public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragment";

    private String mUnitID;

    @NonNull
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnitID = QueryPreferences.getUnitId(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Each row is looked up by id in fragment_settings and must exist there, or the
        // setOnClickListener call on it fails.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        RelativeLayout audioVideo = view.findViewById(R.id.settings_audio_video);
        audioVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity is read at click time, while the fragment is attached and showing,
                // so the Intent gets a live context.
                Intent intent = SettingsAudioVideoActivity.newIntent(getActivity());
                startActivity(intent);
            }
        });
        RelativeLayout network = view.findViewById(R.id.settings_network);
        network.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = SettingsNetworkActivity.newIntent(getActivity());
                startActivity(intent);
            }
        });
        RelativeLayout advanced = view.findViewById(R.id.settings_advanced);
        advanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = SettingsAdvancedActivity.newIntent(getActivity());
                startActivity(intent);
            }
        });
        return view;
    }
}
