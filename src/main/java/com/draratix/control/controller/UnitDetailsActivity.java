/*
 * Hosts the unit details fragment and, like the bandwidth screen, hands the back button to a
 * registered listener when one is set. When the activity is recreated from saved state, it runs
 * the back path at once instead of showing the screen again.
 */
package com.draratix.control.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.fragment.app.Fragment;

public class UnitDetailsActivity extends SingleFragmentActivity{

    private static final String TAG = "UnitDetailsActivity";
    private OnBackPressedListner mOnBackPressedListner;

    public void setOnBackPressedListner(OnBackPressedListner listner){
        mOnBackPressedListner = listner;
    }

    public static Intent newIntent(Context packageContext){
        return new Intent(packageContext, UnitDetailsActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return UnitDetailsFragment.newInstance();
    }

    @Override
    public void onBackPressed() {
        // With a listener set, the default handling, including finish, is skipped, and the
        // listener decides whether the activity closes.
        if (mOnBackPressedListner != null) {
            mOnBackPressedListner.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A recreated activity is closed right away
        if (savedInstanceState != null){
            onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState){
        super.onSaveInstanceState(outState, outPersistentState);

    }

}
