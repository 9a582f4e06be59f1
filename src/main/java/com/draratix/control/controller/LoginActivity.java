/*
 * Hosts the login screen by placing LoginFragment into the fragment container of the shared
 * activity_fragment layout, the one its own layout method returns.
 */
package com.draratix.control.controller;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.draratix.control.R;

/**
 * This activity hosts first log-in screen.
 * <br>
 * Extends {@link AppCompatActivity}
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResId());

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);

        // After recreation, for example on rotation, the fragment manager restores the earlier
        // fragment, so a new one is added only when the container is empty.
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }
    }

    private Fragment createFragment() {
        return LoginFragment.newInstance();
    }

    private int getLayoutResId() {
        return R.layout.activity_fragment;
    }
}
