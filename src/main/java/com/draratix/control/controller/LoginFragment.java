package com.draratix.control.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.draratix.control.R;
import com.draratix.control.model.manager.ResourcesManager;

/**
 * The login form: user name, password and the login button.
 */
public class LoginFragment extends Fragment {

    private EditText mUserName;
    private EditText mPassword;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mUserName = view.findViewById(R.id.login_username);
        mPassword = view.findViewById(R.id.login_password);
        Button loginButton = view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResourcesManager.getInstance().loginWithCredentials(
                        mUserName.getText().toString(), mPassword.getText().toString());
            }
        });
        return view;
    }
}
