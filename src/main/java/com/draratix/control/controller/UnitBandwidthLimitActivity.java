/*
 * Hosts the bandwidth limit fragment and lets a registered listener take over the back button;
 * with no listener, the default back behaviour runs.
 */
package com.draratix.control.controller;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class UnitBandwidthLimitActivity extends SingleFragmentActivity {

    private static final String TAG="UnitBandwidthLimitActivity";
    private static final String TAG_DIALOG="dialog";
    /**
     * Set by the fragment while it is resumed and cleared on pause, so back presses reach it only
     * while it is in the foreground.
     */
    private OnBackPressedListner mBackPressedListner;

    public void setBackPressedListner(OnBackPressedListner listner) {
        this.mBackPressedListner = listner;
    }

    public UnitBandwidthLimitActivity() {
    }

    public static Intent newIntent(Context packageContext){
        return new Intent(packageContext, UnitBandwidthLimitActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return UnitBandwidthLimitFragment.newInstance();
    }

    @Override
    public void onBackPressed() {
        if (mBackPressedListner != null) {
            mBackPressedListner.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
