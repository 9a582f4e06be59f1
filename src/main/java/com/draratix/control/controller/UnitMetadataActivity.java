/*
 * Hosts UnitMetadataFragment as a single-fragment screen; the fragment returns RESULT_CODE_OK
 * after a successful save or RESULT_CODE_CANCEL when the user cancels.
 */
package com.draratix.control.controller;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class UnitMetadataActivity extends SingleFragmentActivity {

    public static int RESULT_CODE_OK = 1;
    public static int RESULT_CODE_CANCEL = 2;

    public static Intent newIntent(Context packageContext){
        return new Intent(packageContext, UnitMetadataActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return UnitMetadataFragment.newInstance();
    }
}
