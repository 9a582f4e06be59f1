package com.draratix.control.controller;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * This activity hosts the list of Wi-Fi networks
 * <br>
 * Extends {@link SingleFragmentActivity}
 */
public class InterfaceWifiListActivity extends SingleFragmentActivity {
    private static final String TAG = "InterfaceWifiListActivity";

    /**
     * This is a plain intent with no extras, because the fragment reads the current interface from
     * ResourcesManager.
     */
    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, InterfaceWifiListActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return InterfaceWifiListFragment.newInstance();
    }
}
