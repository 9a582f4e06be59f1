/*
 * Single-fragment activity that places EnvironmentListFragment in the fragment_container of the
 * shared activity_fragment layout.
 */
package com.draratix.control.controller;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.draratix.control.R;

public class EnvironmentListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        // A fragment restored after re-creation, such as after a rotation, is reused. Only a first
        // launch creates and commits a new one, which avoids duplicate list fragments.
        if (fragment == null) {
            fragment = createFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    private Fragment createFragment() {
        return EnvironmentListFragment.newInstance();
    }

    private int getLayoutResId() {
        return R.layout.activity_fragment;
    }
}
