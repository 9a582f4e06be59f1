/*
 * Hosts the video return channel list by handing a new VideoReturnFragment to its single-fragment
 * base class.
 */
package com.draratix.control.controller.videoreturn;

import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draratix.control.controller.SingleFragmentActivity;

/***
 * Activity for viewing a list of available channels for Video Return.
 *
 */
public class VideoReturnActivity extends SingleFragmentActivity {

    private final static String TAG = "VideoReturnActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated, so it backs out at once instead
        // of restoring the list screen.
        if (savedInstanceState != null) {
            onBackPressed();
        }
    }

    @Override
    protected Fragment createFragment() {
        // A fresh fragment is built on each call, with no arguments.
        return VideoReturnFragment.getInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

}
