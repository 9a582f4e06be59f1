/*
 * Hosts the Wi-Fi interface details fragment as a single-fragment screen; newIntent builds the
 * intent that starts it.
 */
package com.draratix.control.controller;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class InterfaceWifiDetailsActivity extends SingleFragmentActivity {
    private static final String TAG = "InterfaceWifiDetailsActivity";

    @Override
    protected Fragment createFragment() {
        return InterfaceWifiDetailsFragment.newInstance();
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, InterfaceWifiDetailsActivity.class);
    }
}
