/*
 * Single-fragment screen whose only fragment is a new unit list fragment.
 */
package com.draratix.control.controller;

import androidx.fragment.app.Fragment;

public class UnitListActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new UnitListFragment();
    }
}
