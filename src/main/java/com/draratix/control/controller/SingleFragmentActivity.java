/*
 * Base screen that hosts one fragment inside a layout with a toolbar and a navigation drawer.
 * onCreate inflates the fixed layout, wires up the drawer, and adds the subclass's createFragment
 * result only when the container is empty. It also registers a receiver for the logout action that
 * finishes the activity, so a logout closes every live instance of this class. Each onResume
 * fetches remote config and sends the user to the splash screen in a fresh task when a disable
 * flag reads "true". Drawer items open other screens, show an about dialog, log out, or toggle
 * biometric login through a prompt.
 */
package com.draratix.control.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.draratix.control.DraraTixControlApplication;
import com.draratix.control.R;
import com.draratix.control.controller.analytics.CustomFirebaseRemoteConfig;
import com.draratix.control.controller.videoreturn.VideoReturnActivity;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.manager.QueryPreferences;

import java.util.concurrent.Executor;

/**
 * The base Activity used in this project, hosting a single Fragment.
 * It contains also the menu Navigation across the entire application.
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {
    private static final String TAG = "SingleFragmentActivity";
    /**
     * Fragment tag shared by the about dialog and the session-expired dialog.
     */
    private static final String TAG_DIALOG = "dialog";

    /**
     * Assigned near the end of initMenuNavigationDrawer, after the listeners that use it are
     * created. Those listeners only read it when a click happens, and by then it has been set.
     */
    private DrawerLayout menuDrawerLayout;
    private Toolbar toolbar;
    /**
     * Kept as a field so that onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver mBroadcastReceiver;

    /**
     * Firebase Remote Config object.
     */
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call. It must contain the toolbar,
        // navigation view, drawer layout and fragment container ids that are looked up below.
        setContentView(getLayoutResId());

        toolbar = findViewById(R.id.menu_navigation_toolbar);
        // The toolbar field has to be assigned before initMenuNavigationDrawer, because the drawer
        // toggle is built with it.
        setSupportActionBar(toolbar);

        // Application features.
        initMenuNavigationDrawer();

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragment_container);

        // After recreation, for example a rotation, the fragment manager has already restored the
        // fragment. Adding one only when none is found avoids stacking a second copy.
        if (fragment == null) {
            fragment = createFragment();
            fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
        }

        IntentFilter filter = new IntentFilter();

        filter.addAction(ControllerConstants.ACTION_LOGOUT);
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CustomLogging.logDebug("onReceive", "Logout in progress");
                // Runs for the logout broadcast sent by any instance of this class, including this
                // one, so the whole stack of these screens closes.
                finish();
            }
        };
        registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Checks Firebase Remote Config every time the Activity comes back in foreground
     * and returns to the Splash activity if the Smart Application is disabled.
     */
    @Override
    public void onResume() {
        super.onResume();

        // setup firebase
        mFirebaseRemoteConfig = CustomFirebaseRemoteConfig.getFirebaseRemoteConfigObject();
        // The listener is bound to this activity, so it is dropped when the activity stops and a
        // late result cannot act on a stopped screen.
        mFirebaseRemoteConfig.fetch(CustomFirebaseRemoteConfig.getFirebaseRemoteConfigCacheExpiration())
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Activating makes the fetched values visible to getString. If the
                            // fetch fails, nothing happens and the screen stays open.
                            mFirebaseRemoteConfig.activateFetched();

                            // The check uses String.equals, so only the exact text "true" triggers
                            // it; "TRUE" or "1" do not. Either the global key or the key with the
                            // formatted environment title appended is enough.
                            if ("true".equals(mFirebaseRemoteConfig.getString("disable_smart_application"))
                                    || "true".equals(mFirebaseRemoteConfig.getString("disable_smart_application_" + QueryPreferences.getEnvironmentTitleFormattedForFirebase(DraraTixControlApplication.get())))) {
                                startSplashActivity();
                            }
                        }
                    }
                });
    }

    /**
     * A utility methode for all the child fragments for triggering Splash activity.
     */
    public void startSplashActivity() {
        CustomLogging.logDebug(TAG, "Will start splash activity here");
        // NEW_TASK combined with CLEAR_TASK removes every activity in the task, so Back cannot
        // return to a screen while the app is disabled.
        Intent intent = new Intent(this, SplashActivity.class);
        // Start in a new, cleared task
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * A method used for initialization of the Menu Navigation Drawer.
     */
    private void initMenuNavigationDrawer() {
        NavigationView navigationView = findViewById(R.id.menu_navigation_view);
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.menu_navigation_biometric);
        // The biometric item is shown only when remember-me is set and fingerprint hardware is
        // reported available. Its checkbox starts from the stored biometric setting.
        if (QueryPreferences.isRememberMe(SingleFragmentActivity.this)
                && QueryPreferences.isBiometricFingerprintAvailable(SingleFragmentActivity.this)) {
            ((AppCompatCheckBox) menuItem.getActionView())
                    .setChecked(QueryPreferences.isBiometric(SingleFragmentActivity.this));

            // A tap on the checkbox action view does not reach the navigation item listener, so it
            // is handled here. The tap flips the checkbox at once, and the prompt callbacks later
            // correct it from the stored value.
            menuItem.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activateBiometric(menuItem);
                    menuDrawerLayout.closeDrawers();
                }
            });
        } else {
            // disable the biometric option if prerequisites are not met
            menuItem.setVisible(false);
        }

        // Returning false keeps the tapped item from being shown as selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                //noinspection SwitchIntDef
                switch (menuItem.getItemId()) {
                    case R.id.menu_navigation_unit_control:
                        Intent intentU = new Intent(SingleFragmentActivity.this, UnitListActivity.class);
                        startActivity(intentU);
                        break;
                    case R.id.menu_navigation_communication:
                        Intent intentC = new Intent(SingleFragmentActivity.this, IFBActivity.class);
                        startActivity(intentC);
                        break;
                    case R.id.menu_navigation_video_return:
                        Intent intentV = new Intent(SingleFragmentActivity.this, VideoReturnActivity.class);
                        startActivity(intentV);
                        break;
                    case R.id.menu_navigation_about:
                        // The dialog shows a fixed literal string as its message under the about
                        // title.
                        CustomDialog customDialog = CustomDialog.newInstance(
                                getString(R.string.environment_about_app_title),
                                "1.3.0",
                                true,
                                getString(R.string.ok_button), false, null);
                        customDialog.show(getSupportFragmentManager(), TAG_DIALOG);
                        menuDrawerLayout.closeDrawers();
                        break;
                    case R.id.menu_navigation_logout:
                        // Preferences are cleared first. Then logout broadcasts and opens the
                        // login screen.
                        QueryPreferences.logout(SingleFragmentActivity.this);
                        logout();
                        break;
                    case R.id.menu_navigation_biometric:
                        activateBiometric(menuItem);
                        break;
                    default:
                        break;
                }

                // Closes the drawer for every item, including ones that have already closed it.
                menuDrawerLayout.closeDrawer(GravityCompat.START);
                return false;
            }
        });

        menuDrawerLayout = findViewById(R.id.menu_navigation_drawer_layout);

        ActionBarDrawerToggle menuNavigationToggle = new ActionBarDrawerToggle(
                this, menuDrawerLayout, toolbar,
                R.string.menu_navigation_drawer_open, R.string.menu_navigation_drawer_close);
        menuDrawerLayout.addDrawerListener(menuNavigationToggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        menuNavigationToggle.syncState();
    }

    /**
     * Toggles the stored biometric setting only after a successful authentication. The prompt
     * title follows the current value. Example: stored false shows the activation title, and
     * success sets both the checkbox and the preference to true. On an error, including the cancel
     * button, the checkbox is reset to the unchanged stored value, which undoes the tap.
     */
    private void activateBiometric(final MenuItem menuItem) {
        // The main executor runs the callbacks on the UI thread, where they touch the checkbox
        // view.
        Executor executor = ContextCompat.getMainExecutor(this);
        BiometricPrompt biometricPrompt = new BiometricPrompt(SingleFragmentActivity.this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                ((AppCompatCheckBox) menuItem.getActionView()).setChecked(QueryPreferences.isBiometric(SingleFragmentActivity.this));
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                ((AppCompatCheckBox) menuItem.getActionView()).setChecked(!QueryPreferences.isBiometric(SingleFragmentActivity.this));
                QueryPreferences.setBiometric(SingleFragmentActivity.this, !QueryPreferences.isBiometric(SingleFragmentActivity.this));
            }

            // A rejected attempt leaves both the checkbox and the preference unchanged.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(QueryPreferences.isBiometric(this) ? R.string.biometric_deactivation_title : R.string.biometric_activation_title))
                .setNegativeButtonText(getString(R.string.cancel_button))
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * A method used for handling the Logout operation.
     */
    private void logout() {
        // The broadcast finishes every registered instance, including this one. Delivery is
        // asynchronous, so this activity can still start the login screen below.
        Intent new_intent = new Intent();
        new_intent.setAction(ControllerConstants.ACTION_LOGOUT);
        sendBroadcast(new_intent);
        CustomLogging.logDebug(TAG, "Will start login activity here");
        Intent intent = new Intent(this, LoginActivity.class);
        // For the Auth0 login type, the extra asks the login screen to clear stored Auth0
        // credentials, and the flag is reset so the splash screen will not try an Auth0 relogin.
        if (QueryPreferences.isAuth0Login(this)) {
            intent.putExtra(ControllerConstants.EXTRA_CLEAR_AUTH0_CREDENTIALS, true);
            QueryPreferences.resetAuth0Login(this);
        }
        startActivity(intent);
    }

    /**
     * Shows a message that logout was triggered by the Server session expiration.
     */
    public void triggerUserExpiredLogout() {
        CustomDialog customDialog = CustomDialog.newInstance(
                getString(R.string.login_expired_title),
                getString(R.string.login_expired_msg),
                true,
                getString(R.string.ok_button), false, null);
        // Logout runs only when the user confirms the dialog. Until then the screen stays as it
        // is.
        customDialog.setOkClickListner(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // trigger logout
                logout();
            }
        });
        customDialog.show(getSupportFragmentManager(), TAG_DIALOG);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, paired with the registration in onCreate.
        unregisterReceiver(mBroadcastReceiver);

        super.onDestroy();
    }

    /**
     * Returns the layout resource used by this activity.
     *
     * @return The layout resource ID.
     */
    @LayoutRes
    private int getLayoutResId() {
        // Private and fixed, so every subclass uses the same drawer layout.
        return R.layout.activity_fragment_with_menu_navigation;
    }

    /**
     * A mandatory method used for retrieving the central fragment instance.
     *
     * @return The main fragment.
     */
    protected abstract Fragment createFragment();
}
