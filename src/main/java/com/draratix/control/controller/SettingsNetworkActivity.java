/*
 * Hosts SettingsNetworkFragment as the one fragment of a SingleFragmentActivity, and newIntent
 * builds the Intent that SettingsFragment uses to open it.
 */
package com.draratix.control.controller;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class SettingsNetworkActivity extends SingleFragmentActivity {

    @NonNull
    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, SettingsNetworkActivity.class);
    }

    @Override
    protected Fragment createFragment() { return SettingsNetworkFragment.newInstance(); }
}
