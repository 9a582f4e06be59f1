/*
 * Hosts IFBFragment as the single fragment of a SingleFragmentActivity screen.
 */
package com.draratix.control.controller;

import androidx.fragment.app.Fragment;

public class IFBActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new IFBFragment();
    }
}
