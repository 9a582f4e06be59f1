/*
 * Launch screen that decides where the user goes next. On each resume it registers a login
 * observer with the shared ResourcesManager and checks remote config. A disable flag shows a
 * bottom bar with a retry button; otherwise, or when the fetch fails, login() starts a remember-me
 * relogin, a QR code login or an Auth0 relogin, or opens the login form. The result returns
 * asynchronously to onLoginResponse. Success leads to unit details after a QR login, or to the
 * unit list, possibly behind a biometric prompt. Code 400 shows a retry bar, and any other code
 * opens the login form.
 */
package com.draratix.control.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.draratix.control.DraraTixControlApplication;
import com.draratix.control.R;
import com.draratix.control.controller.analytics.CustomFirebaseRemoteConfig;
import com.draratix.control.controller.analytics.FirebaseConstants;
import com.draratix.control.controller.analytics.FirebaseLogging;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;
import com.draratix.control.model.rest.CustomResponse;
import com.draratix.control.model.service.EventAdapter;
import com.draratix.control.model.service.EventListener;

import java.util.concurrent.Executor;

/**
 * This is the splash activity, acting like a buffer.
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";
    private static final String TAG_DIALOG = "SplashActivityDialog";

    /**
     * Context used by the login observer.
     */
    private Context mContext;

    /**
     * Resources manager.
     */
    private ResourcesManager mResourcesManager;

    /**
     * Firebase logging object (singleton)
     */
    private FirebaseLogging mFirebaseLogging;

    /**
     * Observer reference (kept for unsubscribing later to this service).
     */
    private EventListener mObserver;
    /**
     * This bottom bar it will be used only when reconnect fails.
     */
    private ConstraintLayout mBottomBar;
    /**
     * The button and message are shared by two bottom-bar modes. The latest setter call decides
     * the text and what the button does.
     */
    private TextView bottomBarBtn;
    private TextView bottomBarMessage;

    /**
     * Firebase Remote Config object.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Flag for tracking if the login is done for a single unit via QR code.
     */
    private boolean isSingleUnit;

    /**
     * The method called on app start.
     *
     * @param savedInstanceState Bundle instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set to true only in the QR branch of login(). The success handler reads it to choose the
        // destination.
        isSingleUnit = false;
        setContentView(R.layout.activity_splashscreen);

        mBottomBar = getWindow().getDecorView().findViewById(R.id.bottom_bar);

        bottomBarBtn = getWindow().getDecorView().findViewById(R.id.bottom_bar_button);

        TextView bottomBarLoginEnv = getWindow().getDecorView().findViewById(R.id.bottom_bar_login);
        // This link always opens the plain login form, with no biometric extra.
        bottomBarLoginEnv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginActivity(false);
            }
        });

        bottomBarMessage = getWindow().getDecorView().findViewById(R.id.bottom_bar_text);

        // Pass context later to resources observer.
        mContext = this;

        mResourcesManager = ResourcesManager.getInstance();
        mFirebaseLogging = FirebaseLogging.getInstance();

        // Overrides only the login response. Every login variant started from login() or from the
        // retry button reports back here.
        mObserver = new EventAdapter() {
            @Override
            public void onLoginResponse(CustomResponse response) {
                if (response.isSuccess()) {
                    // Records a login event with the stored user name and the getLuc value of the
                    // environment in use.
                    mFirebaseLogging.logLoginEvent(QueryPreferences.getUserName(mContext),
                            mResourcesManager.getEnvironmentInUse().getLuc()
                    );
                    // A QR code login goes straight to the unit details screen and skips the
                    // biometric check.
                    if (isSingleUnit) {
                        startUnitDetailsActivity();
                    } else {
                        // The prompt appears only when the user turned biometric login on and
                        // fingerprint hardware is reported available; otherwise the list opens at
                        // once.
                        if (QueryPreferences.isBiometric(SplashActivity.this)
                                && QueryPreferences.isBiometricFingerprintAvailable(SplashActivity.this)) {
                            Executor executor = ContextCompat.getMainExecutor(SplashActivity.this);
                            BiometricPrompt biometricPrompt = new BiometricPrompt(SplashActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                                    super.onAuthenticationError(errorCode, errString);
                                    // Any error, including the cancel button, opens the login form
                                    // with the biometric-disabled extra set.
                                    startLoginActivity(true);
                                }

                                @Override
                                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                                    super.onAuthenticationSucceeded(result);
                                    startListActivity();
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    // A rejected attempt does not navigate; the user stays on the
                                    // prompt or on this screen.
                                    super.onAuthenticationFailed();
                                }
                            });

                            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                                    .setTitle(getString(R.string.biometric_login_title))
                                    .setNegativeButtonText(getString(R.string.cancel_button))
                                    .build();

                            biometricPrompt.authenticate(promptInfo);
                        } else {
                            startListActivity();
                        }

                    }
                } else {
                    // Example: code 400 shows the bar with the timeout text, and its button
                    // retries through the manager. Codes 450, 461 or 500 open the login form.
                    int errorCode = response.getCode();

                    // 400 shows the retry bar; 450, 461 and any other code open the login form.
                    switch (errorCode) {
                        case 400:
                            // Re-applies the retry content, since a disabled-app check may have
                            // replaced the bar's text and button action.
                            setBottomBarToNoConnectionErrorContent();
                            mBottomBar.setVisibility(View.VISIBLE);
                            break;
                        case 450:
                        case 461:
                        default:
                            // fall back to default login
                            startLoginActivity(false);
                            break;
                    }
                }
            }
        };
    }

    /**
     * Do work every time the Activity comes back in foreground.
     * */
    @Override
    protected void onResume() {
        super.onResume();

        // The observer is registered before the config check, so a login started from that check
        // reports to it.
        if (mObserver != null) {
            mResourcesManager.registerObserver(mObserver);
        }

        // Runs on every resume, so coming back to this screen repeats the config check and the
        // login.
        checkApplicationDisabledStatus();
    }

    /**
     * Do work every time the Activity goes in background.
     * */
    @Override
    protected void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so the observer is attached only while this
        // screen is in the foreground.
        mResourcesManager.unregisterObserver(mObserver);
    }

    @Override
    public void onDestroy() {
        // Close any open database object.
        mResourcesManager.closeDatabaseHelpers();

        super.onDestroy();
    }

    private void startListActivity() {
        CustomLogging.logDebug(TAG, "Will start list activity here");
        // Launching UnitListActivity.
        Intent intent = new Intent(this, UnitListActivity.class);
        startActivity(intent);
        // Finishing removes the splash screen from the back stack, so Back from the list does not
        // return here. The other two start methods do the same.
        finish();
    }

    private void startUnitDetailsActivity() {
        CustomLogging.logDebug(TAG, "Will start unit details activity here");
        startActivity(UnitDetailsActivity.newIntent(getApplicationContext()));
        finish();
    }

    private void startLoginActivity(boolean lockBiometric) {
        CustomLogging.logDebug(TAG, "Will start login activity here");
        Intent intent = new Intent(this, LoginActivity.class);
        // The extra is added only for the biometric error path.
        if (lockBiometric) intent.putExtra(ControllerConstants.EXTRA_BIOMETRIC_FINGERPRINT_DISABLED, true);
        startActivity(intent);
        finish();
    }

    /**
     * If there is no connection fallback to a regular login
     */
    private void setBottomBarToNoConnectionErrorContent() {
        // The retry hides the bar and calls the manager's login directly, without a new config
        // check and without the branch choice made in login().
        bottomBarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomBar.setVisibility(View.GONE);
                mResourcesManager.login();
            }
        });
        bottomBarMessage.setText(R.string.login_timeout);
    }

    /**
     * If Firebase wants to disable smart application
     */
    private void setBottomBarToFirebaseContent() {
        // The retry runs the whole config check again, which shows the bar again if the app is
        // still disabled, or goes on to login.
        bottomBarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomBar.setVisibility(View.GONE);
                checkApplicationDisabledStatus();
            }
        });
        bottomBarMessage.setText(R.string.disable_smart_application_message);
    }

    /**
     * Checks via Firebase Remote Config whether the Smart Application is disabled,
     * globally or for the current environment, and logs in otherwise.
     * Also reads the WebRTC turn server settings.
     */
    private void checkApplicationDisabledStatus() {
        // setup firebase
        mFirebaseRemoteConfig = CustomFirebaseRemoteConfig.getFirebaseRemoteConfigObject();
        // The completion listener is bound to this activity, so it is removed when the activity
        // stops.
        mFirebaseRemoteConfig.fetch(CustomFirebaseRemoteConfig.getFirebaseRemoteConfigCacheExpiration())
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            mFirebaseRemoteConfig.activateFetched();

                            // WebRTC turn parsing
                            String webRTCTurnUrl = mFirebaseRemoteConfig.getString(FirebaseConstants.PARAM_WEBRTC_TURN_SERVER);
                            String webRTCTurnUsername = mFirebaseRemoteConfig.getString(FirebaseConstants.PARAM_WEBRTC_TURN_SERVER_USERNAME);
                            String webRTCTurnPassword = mFirebaseRemoteConfig.getString(FirebaseConstants.PARAM_WEBRTC_TURN_SERVER_PASSWORD);
                            CustomLogging.logDebug(TAG, "Parsed WebRTC turn server from Remote Config: url: " + webRTCTurnUrl);

                            QueryPreferences.setWebRTCTurn(DraraTixControlApplication.get(), webRTCTurnUrl, webRTCTurnUsername, webRTCTurnPassword);
                            // End of WebRTC turn parsing

                            if ("true".equals(mFirebaseRemoteConfig.getString("disable_smart_application"))
                                    || "true".equals(mFirebaseRemoteConfig.getString("disable_smart_application_" + QueryPreferences.getEnvironmentTitleFormattedForFirebase(DraraTixControlApplication.get())))) {
                                setBottomBarToFirebaseContent();
                                mBottomBar.setVisibility(View.VISIBLE);
                            } else {
                                login();
                            }
                        } else {
                            // failed to get remote config. Should be ok to login
                            login();
                        }
                    }
                });
    }

    private void login() {
        // If it's a persistent login fire up relogin mechanism.
        setBottomBarToNoConnectionErrorContent(); // prepare in case of auto login fail
        CustomLogging.logDebug(TAG, "My prefs: Remember me: " + QueryPreferences.isRememberMe(SplashActivity.this));
        //  Perform the reconnection.
        if (QueryPreferences.isRememberMe(SplashActivity.this)) {
            mResourcesManager.login();
        } else if (QueryPreferences.isQrCodeScannedUser(SplashActivity.this)) {
            // The flag is set before the request starts, so the success handler sees it when the
            // response arrives.
            isSingleUnit = true;
            mResourcesManager.loginWithQrCode(QueryPreferences.getQrCodeValue(SplashActivity.this));
        } else if (QueryPreferences.isAuth0Login(SplashActivity.this)) {
            mResourcesManager.reloginWithAuth0(QueryPreferences.getAuth0Bearer(SplashActivity.this));
        } else {
            // Display the login form.
            startLoginActivity(false);
        }
    }
}
