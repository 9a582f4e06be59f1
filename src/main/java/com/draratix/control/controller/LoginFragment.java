/*
 * Runs the login screen. Each way of logging in (typed credentials, a scanned QR code or an Auth0
 * access token) first records what it used through setLoginMode, then asks the shared
 * ResourcesManager to log in. The answer arrives on mObserver, which is registered only between
 * onResume and onPause. On success, onLoginSuccess writes the matching values to QueryPreferences
 * and opens the units, and failures are mapped by status code to dialogs. A successful password
 * change logs in again with the new password.
 */
package com.draratix.control.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.draratix.control.R;
import com.draratix.control.controller.QRSCanner.QRScanActivity;
import com.draratix.control.controller.analytics.CustomFirebaseRemoteConfig;
import com.draratix.control.controller.analytics.FirebaseConstants;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;
import com.draratix.control.model.service.EventListener;
import com.draratix.control.stubs.Auth0SignIn;

/**
 * The login form: user name and password (remembered on request), a QR code for one unit, Auth0
 * when Remote Config enables it, a password change and the choice of environment.
 */
public class LoginFragment extends Fragment {
    /**
     * Tag under which every error dialog from showDialog is added to the fragment manager.
     */
    private static final String TAG_DIALOG = "dialog";
    /**
     * Separate request codes let onRequestPermissionsResult and onActivityResult tell the
     * camera-permission answer apart from the scanner's result.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_QR_CODE = 2;

    private EditText mUserName;
    private EditText mPassword;
    private EditText mNewPassword;
    private CheckBox mRememberMe;
    private TextView mEnvironment;

    /**
     * Shared singleton that performs the requests and reports back through whatever observer is
     * registered with it.
     */
    private ResourcesManager mResourcesManager;
    private EventListener mObserver;

    /**
     * Set when the splash fell back here after a biometric error: fingerprint login stays off.
     */
    private boolean isBiometricLocked;

    /**
     * What the login in progress used: the user name and password, or the QR code, or neither
     * for Auth0.
     */
    private String mLoginUserName;
    private String mLoginPassword;
    private String mLoginQrCode;
    private boolean isAuth0Login;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Intent extras are read here, once per fragment instance, and default to false when the
        // starting intent lacks them.
        mResourcesManager = ResourcesManager.getInstance();
        Intent intent = getActivity().getIntent();
        isBiometricLocked = intent.getBooleanExtra(ControllerConstants.EXTRA_BIOMETRIC_FINGERPRINT_DISABLED, false);
        if (intent.getBooleanExtra(ControllerConstants.EXTRA_CLEAR_AUTH0_CREDENTIALS, false)) {
            Auth0SignIn.clearSession(getContext());
        }

        // Built once in onCreate, so the same observer object is registered and unregistered on
        // every resume and pause. EventAdapter lets it override only the two responses it handles.
        mObserver = new EventAdapter() {
            @Override
            public void onLoginResponse(CustomResponse response) {
                // Status codes map to dialogs: 400 shows the timeout message, 450 the server's
                // text or a generic failure, and 461 the code-failure message. Any other
                // unsuccessful code shows nothing.
                if (response.isSuccess()) {
                    onLoginSuccess(response);
                } else if (response.getCode() == 400) {
                    showDialog(R.string.login_no_connection_title, getString(R.string.login_timeout));
                } else if (response.getCode() == 450) {
                    // The server's message, when it sent one.
                    showDialog(R.string.login_failed_title, response.getObject() != null
                            ? (String) response.getObject() : getString(R.string.login_failed_msg));
                } else if (response.getCode() == 461) {
                    showDialog(R.string.login_failed_title, getString(R.string.login_code_failed_msg));
                }
            }

            @Override
            public void onNewPasswordResponse(CustomResponse response) {
                if (response.isSuccess()) {
                    // Logs in with the new password.
                    mPassword.setText(mNewPassword.getText());
                    // Going through loginWithCredentials makes setLoginMode record the new
                    // password, so onLoginSuccess stores that one rather than the old one.
                    mNewPassword.setText("");
                    loginWithCredentials();
                } else if (response.getCode() == 400) {
                    showDialog(R.string.login_no_connection_title, getString(R.string.login_timeout));
                } else if (response.getCode() == 455) {
                    // Code 455 shows the server's message when the response carries one, else the
                    // generic failure text.
                    showDialog(R.string.login_new_password_failed_title, response.getObject() != null
                            ? (String) response.getObject() : getString(R.string.login_failed_msg));
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        mUserName = view.findViewById(R.id.login_username);
        mPassword = view.findViewById(R.id.login_password);
        mNewPassword = view.findViewById(R.id.login_new_password);
        mRememberMe = view.findViewById(R.id.login_remember_me);
        mEnvironment = view.findViewById(R.id.login_environment);

        mEnvironment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen environment comes back through QueryPreferences, and onResume
                // refreshes the label when this screen returns.
                startActivity(new Intent(getActivity(), EnvironmentListActivity.class));
            }
        });

        Button loginButton = view.findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithCredentials();
            }
        });

        Button qrButton = view.findViewById(R.id.login_qr_button);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scanner needs the camera, so the permission is asked for first.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    startQrScan();
                } else {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                }
            }
        });

        Button auth0Button = view.findViewById(R.id.login_auth0_button);
        // The button is shown only when the Remote Config string equals the production value.
        // Otherwise its visibility stays as the layout sets it, though its click listener is still
        // attached.
        if (FirebaseConstants.ENABLE_LOGIN_AUTH0_PRODUCTION_VALUE.equals(CustomFirebaseRemoteConfig
                .getFirebaseRemoteConfigObject().getString(FirebaseConstants.ENABLE_LOGIN_AUTH0_PRODUCTION))) {
            auth0Button.setVisibility(View.VISIBLE);
        }
        auth0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Auth0SignIn.signIn(getActivity(), new Auth0SignIn.Callback() {
                    @Override
                    public void onSignedIn(String accessToken) {
                        // Auth0 mode stores no name, password or code, so onLoginSuccess takes the
                        // user name from the response instead.
                        setLoginMode(null, null, null, true);
                        mResourcesManager.loginWithAuth0AccessToken(accessToken);
                    }
                });
            }
        });

        Button newPasswordButton = view.findViewById(R.id.login_new_password_button);
        newPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current user name, current password and requested new password. The
                // answer arrives in onNewPasswordResponse.
                mResourcesManager.newPassword(mUserName.getText().toString(),
                        mPassword.getText().toString(), mNewPassword.getText().toString());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The environment may have been changed in the list; on a fresh install it is the database's in use.
        if ("".equals(QueryPreferences.getEnvironment(getContext()))) {
            // Applied only when no environment is stored yet, so an environment picked in the list
            // is kept.
            mResourcesManager.reapplyDBEnvironment();
        }
        mEnvironment.setText(getString(R.string.login_environment, QueryPreferences.getEnvironmentTitle(getContext())));
        // Registration pairs with the unregister call in onPause, keeping the observer registered
        // only while the fragment is resumed.
        if (mObserver != null) {
            mResourcesManager.registerObserver(mObserver);
        }
    }

    @Override
    public void onPause() {
        mResourcesManager.unregisterObserver(mObserver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty result array, as after a cancelled request, or a denial leaves the scanner
        // closed and shows nothing.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startQrScan();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or a result without data does nothing, and any login mode recorded
        // earlier stays as it was.
        if (requestCode == REQUEST_QR_CODE && resultCode == Activity.RESULT_OK && data != null) {
            String code = data.getStringExtra(QRScanActivity.QR_CODE_EXTRA);
            setLoginMode(null, null, code, false);
            mResourcesManager.loginWithQrCode(code);
        }
    }

    private void startQrScan() {
        // The scanner's result returns to onActivityResult under REQUEST_QR_CODE.
        startActivityForResult(new Intent(getActivity(), QRScanActivity.class), REQUEST_QR_CODE);
    }

    private void loginWithCredentials() {
        // The mode is recorded before the request, because onLoginSuccess reads these fields when
        // the response arrives.
        setLoginMode(mUserName.getText().toString(), mPassword.getText().toString(), null, false);
        mResourcesManager.loginWithCredentials(mLoginUserName, mLoginPassword);
    }

    /**
     * All four fields are overwritten each time, so values from an earlier attempt in another mode
     * cannot steer onLoginSuccess.
     */
    private void setLoginMode(String userName, String password, String qrCode, boolean auth0) {
        mLoginUserName = userName;
        mLoginPassword = password;
        mLoginQrCode = qrCode;
        isAuth0Login = auth0;
    }

    /**
     * Stores what the next start and the silent relogins need, then opens the units: the unit's
     * details after a QR login, else the list. The login screen closes.
     */
    private void onLoginSuccess(CustomResponse response) {
        Context context = getContext();
        // Only one of these branches can match, because setLoginMode gives exactly one mode a
        // value. The user name is checked first, then Auth0, then the QR code.
        if (mLoginUserName != null) {
            QueryPreferences.setUserName(context, mLoginUserName);
            QueryPreferences.setPassword(context, mLoginPassword);
        } else if (isAuth0Login) {
            // For an Auth0 login, the response object is cast to the user name to store.
            QueryPreferences.setUserName(context, (String) response.getObject());
        } else if (mLoginQrCode != null) {
            QueryPreferences.setQrCodeValue(context, mLoginQrCode);
        }
        // The splash tries remember-me first, then the QR code, then Auth0.
        QueryPreferences.setRememberMe(context, mLoginUserName != null && mRememberMe.isChecked());
        QueryPreferences.setIsQrCodeScannedUser(context, mLoginQrCode != null);
        QueryPreferences.setAuth0Login(context, isAuth0Login);
        // Fingerprint login is stored as available only when the splash did not lock it and the
        // device reports weak biometrics as usable.
        QueryPreferences.setBiometricFingerprintAvailable(context, !isBiometricLocked
                && BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS);

        // A QR login opens the single unit's details, and every other login opens the unit list.
        startActivity(mLoginQrCode != null ? UnitDetailsActivity.newIntent(context)
                : new Intent(context, UnitListActivity.class));
        // Finishing the activity removes the login screen from the back stack behind the new
        // screen.
        getActivity().finish();
    }

    private void showDialog(int titleId, String message) {
        CustomDialog dialog = CustomDialog.newInstance(getString(titleId), message,
                true, getString(R.string.ok_button), false, null);
        // With no fragment manager, as when the fragment is detached, the dialog is silently
        // skipped.
        if (getFragmentManager() != null) {
            dialog.show(getFragmentManager(), TAG_DIALOG);
        }
    }
}
