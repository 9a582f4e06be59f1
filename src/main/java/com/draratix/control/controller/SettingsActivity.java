package com.draratix.control.controller;

import androidx.fragment.app.Fragment;

/**
 * Hosts SettingsFragment, the menu that opens the audio/video, network and advanced settings
 * screens, through SingleFragmentActivity.
 */
public class SettingsActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() { return SettingsFragment.newInstance(); }
}
