/*
 * Single-fragment activity that shows EnvironmentDetailsFragment in the fragment_container of
 * activity_fragment. newIntent targets this class without extras, so the fragment looks up
 * environment -1 unless the caller adds the id extra.
 */
package com.draratix.control.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.draratix.control.R;

public class EnvironmentDetailsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);

        // After re-creation the FragmentManager already holds the restored fragment. Adding one
        // only when none is found keeps a second copy from being stacked on top.
        if (fragment == null) {
            fragment = createFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, EnvironmentDetailsActivity.class);
    }

    private Fragment createFragment() {
        return EnvironmentDetailsFragment.newInstance();
    }

    private int getLayoutResId() {
        return R.layout.activity_fragment;
    }
}
