/*
 * Single-fragment screen for unit details: newIntent builds the explicit intent to start it, and
 * createFragment supplies a fresh about fragment.
 */
package com.draratix.control.controller;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

public class UnitAboutActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext){
        return new Intent(packageContext, UnitAboutActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return UnitAboutFragment.newInstance();
    }
}
