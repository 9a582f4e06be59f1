/*
 * Hosts SettingsAdvancedFragment as the one fragment of a SingleFragmentActivity, and newIntent
 * builds the Intent that SettingsFragment uses to open it.
 */
package com.draratix.control.controller;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class SettingsAdvancedActivity extends SingleFragmentActivity {

    @NonNull
    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, SettingsAdvancedActivity.class);
    }

    @Override
    protected Fragment createFragment() { return SettingsAdvancedFragment.newInstance(); }
}
