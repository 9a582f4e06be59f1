/*
 * Hosts the interfaces list screen: SingleFragmentActivity obtains its content from
 * createFragment, and newIntent builds the Intent that starts this activity.
 */
package com.draratix.control.controller;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * This activity hosts the list of interfaces
 * <br>
 * Extends {@link SingleFragmentActivity}
 */
public class InterfacesListActivity extends SingleFragmentActivity {
    private static final String TAG = "InterfacesListActivity";

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, InterfacesListActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return IntefacesListFragment.newInstance();
    }
}
