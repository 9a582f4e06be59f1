/*
 * Hosts InterfaceLanDetailsFragment through SingleFragmentActivity and lets a registered listener
 * take over the back button.
 */
package com.draratix.control.controller;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class InterfaceLanDetailsActivity extends SingleFragmentActivity {

    private OnBackPressedListner backListner;
    private static final String TAG = "IfLanDetailsActivity";

    public void setBackListner(OnBackPressedListner backListner) {
        this.backListner=backListner;
    }
    public static Intent newIntent(Context context) {
        return new Intent(context, InterfaceLanDetailsActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return InterfaceLanDetailsFragment.newInstance();
    }

    /**
     * With no listener, the default back behaviour runs. A set listener fully replaces it, and
     * passing null to setBackListner restores the default.
     */
    @Override
    public void onBackPressed() {
        if(backListner==null) {
            super.onBackPressed();
        } else {
            backListner.onBackPressed();
        }
    }
}
