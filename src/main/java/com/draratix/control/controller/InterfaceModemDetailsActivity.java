/*
 * Hosts InterfaceModemDetailsFragment as a single-fragment activity and lets a registered listener
 * take over the back button. While a listener is set, back presses go to it alone; otherwise the
 * default back behaviour runs.
 */
package com.draratix.control.controller;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

    public class InterfaceModemDetailsActivity extends SingleFragmentActivity{

    private final static String TAG = "IfModemDetailsActivity";
    private final static String TAG_DIALOG = "dialog";
    private OnBackPressedListner mBackPressedListner;

    public void setBackPressedListner(OnBackPressedListner listner) {
        this.mBackPressedListner = listner;
    }


    public static Intent newIntent(Context context) {
        return new Intent(context, InterfaceModemDetailsActivity.class);
    }


    @Override
    protected Fragment createFragment() {
        return InterfaceModemDetailsFragment.newInstance();
    }

    @Override
    public void onBackPressed() {
        // To let the activity close through the default path, the listener must first clear itself
        // by passing null to setBackPressedListner.
        if (mBackPressedListner != null) {
            mBackPressedListner.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

}
