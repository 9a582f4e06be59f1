/*
 * Hosts GroupListFragment through SingleFragmentActivity and closes itself instead of showing a
 * restored list when rebuilt from saved state.
 */
package com.draratix.control.controller;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.fragment.app.Fragment;

public class GroupListActivity extends SingleFragmentActivity {

    private static final String TAG = "GroupListActivity";

    @Override
    protected Fragment createFragment() {
        return new GroupListFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is closed instead of being restored
        if (savedInstanceState != null) {
            // Closing at once means a group is chosen only from a freshly started screen.
            onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outBundle, outPersistentState);
    }
}
