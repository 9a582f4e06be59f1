/*
 * Declares a fragment with a log tag and no overridden methods.
 */
package com.draratix.control.controller;

import androidx.fragment.app.Fragment;

public class IFBFragment extends Fragment {

    private static final String TAG = "IFBFragment";

}
