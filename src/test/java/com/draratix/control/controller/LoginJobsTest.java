/*
 * Robolectric tests that build the splash and login activities, act on their views and follow each
 * started intent to the screen that comes next, while the rule's ControlServer answers the app's
 * requests. The helpers start, form, type and logIn drive the screens. next and shownMessage wait
 * for the asynchronous outcome and consume it, so each call sees the following intent or dialog.
 * Device inputs go through system properties: remoteConfig points
 * FirebaseRemoteConfig.FILE_PROPERTY at a temporary properties file, qrImage gives the scanner its
 * picture, and clearDeviceSettings removes both after every test.
 */
package com.draratix.control.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.draratix.control.R;
import com.draratix.control.ServerRule;
import com.draratix.control.controller.QRSCanner.QRScanActivity;
import com.draratix.control.model.manager.QueryPreferences;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import controlserver.ControlServer;

/** J2-J9: from the splash or the login form to the screen that follows, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    /**
     * The Robolectric application, used for the permission grant, string resources and the
     * preferences the app stores.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after each test so a later test never sees a config file or scanner image set here;
     * clearing a property that is not set has no effect.
     */
    @After
    public void clearDeviceSettings() {
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        System.clearProperty("codescanner.image");
    }

    /** J2: a wrong password shows the server's message, the right one opens the units, no server says so. */
    @Test
    public void logInWithPassword() {
        LoginActivity form = form(new Intent());
        // A wrong password must produce a dialog, not a new screen; shownMessage also dismisses
        // it, so the next wait needs a fresh dialog.
        logIn(form, "alice", "wrong", false);
        assertEquals("Wrong user name or password", shownMessage());
        logIn(form, "alice", "alice-pass", false);
        assertOpens(UnitListActivity.class, next(form));
        // The form closes itself once the unit list is started.
        assertTrue(form.isFinishing());

        // With the server stopped, a fresh form's login must end in the timeout string from
        // resources rather than in a server message.
        rule.server.shutdown();
        LoginActivity offline = form(new Intent());
        logIn(offline, "alice", "alice-pass", false);
        assertEquals(app.getString(R.string.login_timeout), shownMessage());
    }

    /** J3: remember me keeps the password encrypted, and the next start logs in by itself. */
    @Test
    public void rememberedUserLogsInAtNextStart() {
        LoginActivity form = form(new Intent());
        logIn(form, "bob", "bob-pass", true);
        // Waiting for the form to move on makes sure the login, and what remember me stores, is
        // done before the preferences are read.
        next(form);
        // No stored preference value may equal the typed password as plain text.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getAll().containsValue("bob-pass"));
        // A new splash with the stored login goes straight to the unit list.
        assertOpens(UnitListActivity.class, next(start()));
    }

    /** J4: a refused change shows the server's message; a change logs in with the new password. */
    @Test
    public void changePassword() {
        LoginActivity form = form(new Intent());
        // The new password is typed first; the change button sends it with the user name and the
        // current password.
        type(form, R.id.login_new_password, "alice-new");
        type(form, R.id.login_username, "alice");
        type(form, R.id.login_password, "wrong");
        form.findViewById(R.id.login_new_password_button).performClick();
        // A refused change gives the same message as a wrong login password.
        assertEquals("Wrong user name or password", shownMessage());
        type(form, R.id.login_password, "alice-pass");
        form.findViewById(R.id.login_new_password_button).performClick();
        assertOpens(UnitListActivity.class, next(form));
        // After the change, the password read back from preferences is the new one.
        assertEquals("alice-new", QueryPreferences.getPassword(app));
    }

    /** J5: a scanned code pairs its unit and opens the unit's details; the next start pairs again. */
    @Test
    public void qrCodeLogin() throws Exception {
        // Granted up front so the QR button can open the scanner without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The scanner reads the picture in this file as its camera frame.
        System.setProperty("codescanner.image", qrImage("PAIR-5555"));
        LoginActivity form = form(new Intent());
        form.findViewById(R.id.login_qr_button).performClick();
        // The form starts the scanner, and this same intent is the request that receiveResult
        // matches below.
        Intent scan = shadowOf(form).getNextStartedActivity();
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class, scan).setup().get();
        // Lets the scanner decode and set its result before the result code and intent are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Hands the scanner's result back to the form, as Android does when the scanner returns.
        shadowOf(form).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertOpens(UnitDetailsActivity.class, next(form));
        // A new start pairs again and lands on the same details screen.
        assertOpens(UnitDetailsActivity.class, next(start()));
    }

    /** J6: with Auth0 enabled SSO opens the units, the next start logs in again, logout ends it. */
    @Test
    public void auth0Login() throws Exception {
        // With no config file set, a fresh start reaches the login form with the Auth0 button
        // hidden.
        assertEquals(View.GONE, form(next(start())).findViewById(R.id.login_auth0_button).getVisibility());
        // Set before the next start so that the form built afterwards shows the button.
        remoteConfig("enable_auth0=true");
        LoginActivity form = form(next(start()));
        form.findViewById(R.id.login_auth0_button).performClick();
        // The sign-in dialog's view is a single EditText for the user name, and the positive
        // button confirms it.
        AlertDialog signIn = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(signIn).getView()).setText("bob");
        signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertOpens(UnitListActivity.class, next(form));

        // A new start logs in again and opens the unit list, which is built here to reach its
        // logout item.
        UnitListActivity units = Robolectric.buildActivity(UnitListActivity.class, next(start())).setup().get();
        ((NavigationView) units.findViewById(R.id.menu_navigation_view)).getMenu()
                .performIdentifierAction(R.id.menu_navigation_logout, 0);
        // Logout started the login form; its sign-in dialog must no longer be prefilled.
        form(next(units)).findViewById(R.id.login_auth0_button).performClick();
        assertEquals("", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
        // After logout, a start falls back to the login form.
        assertOpens(LoginActivity.class, next(start()));
    }

    /** J7: a failed fingerprint prompt at start opens the login form with fingerprint login locked. */
    @Test
    public void biometricGate() {
        LoginActivity form = form(new Intent());
        // Remember me is on so that the next start has stored credentials to guard with the
        // fingerprint prompt.
        logIn(form, "alice", "alice-pass", true);
        UnitListActivity units = Robolectric.buildActivity(UnitListActivity.class, next(form)).setup().get();
        ((NavigationView) units.findViewById(R.id.menu_navigation_view)).getMenu()
                .performIdentifierAction(R.id.menu_navigation_biometric, 0);
        // The prompt appears asynchronously, so the test waits for it before answering.
        ServerRule.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Runs the success callback posted to the main thread before the biometric flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(QueryPreferences.isBiometric(app));

        SplashActivity splash = start();
        ServerRule.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A lockout error makes the splash start the login form with the fingerprint-disabled
        // extra set.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
        Intent login = next(splash);
        assertTrue(login.getBooleanExtra(ControllerConstants.EXTRA_BIOMETRIC_FINGERPRINT_DISABLED, false));
        LoginActivity locked = form(login);
        // A password login on the locked form still works and stores credentials for the next
        // start.
        logIn(locked, "alice", "alice-pass", true);
        next(locked);
        assertOpens(UnitListActivity.class, next(start()));
    }

    /** J8: the kill switch (per environment, then global) holds the start at its message; TURN settings are kept. */
    @Test
    public void killSwitch() throws Exception {
        // Sets a per-environment kill switch and a TURN server URL in one file; the file is
        // rewritten further down.
        File config = remoteConfig("disable_smart_application_acme=true\nwebrtc_turn_server_url=turn:127.0.0.1:3478");
        SplashActivity splash = start();
        shadowOf(Looper.getMainLooper()).idle();
        // The splash stays on its bottom bar with the kill-switch message instead of moving on.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(app.getString(R.string.disable_smart_application_message),
                ((TextView) splash.findViewById(R.id.bottom_bar_text)).getText().toString());
        // TURN settings from the same config are stored even though the start is held.
        assertEquals("turn:127.0.0.1:3478", QueryPreferences.getWebRTCTurnServer(app).getUrl());

        // Rewriting the same file keeps the property pointing at it; now only the global switch is
        // on.
        Files.write(config.toPath(), "disable_smart_application=true".getBytes());
        // The bar button repeats the check, and the global switch still holds the start.
        splash.findViewById(R.id.bottom_bar_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.bottom_bar).getVisibility());
        // An empty file sets no switch, so the next check lets the splash open the login form.
        Files.write(config.toPath(), new byte[0]);
        splash.findViewById(R.id.bottom_bar_button).performClick();
        assertOpens(LoginActivity.class, next(splash));
    }

    /** J9: with no server at start the splash offers a retry, which logs in once the server is back. */
    @Test
    public void retryAfterNoConnection() throws Exception {
        // Stored credentials with remember me make the splash try to log in by itself.
        QueryPreferences.setUserName(app, "alice");
        QueryPreferences.setPassword(app, "alice-pass");
        QueryPreferences.setRememberMe(app, true);
        // Takes everything after the last colon of the server URL as the port, so a URL ending in
        // ":8443" gives 8443; it is read before shutdown so the new server can reuse it.
        int port = Integer.parseInt(rule.server.url().replaceAll(".*:", ""));
        rule.server.shutdown();
        SplashActivity splash = start();
        View bar = splash.findViewById(R.id.bottom_bar);
        // The failed connection is reported asynchronously, so the test waits for the bar to
        // appear.
        ServerRule.await(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.login_timeout),
                ((TextView) splash.findViewById(R.id.bottom_bar_text)).getText().toString());

        // A new server on the same port with the same seed data, so the address the app already
        // uses reaches it again; it replaces the rule's server field.
        rule.server = new ControlServer("stubs/controlserver/seed.json").start(port);
        rule.server.trust();
        // The retry button repeats the login, which now succeeds.
        splash.findViewById(R.id.bottom_bar_button).performClick();
        assertOpens(UnitListActivity.class, next(splash));
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private static SplashActivity start() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static LoginActivity form(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Fills the form and presses login; the result arrives asynchronously, so callers wait with
     * next or shownMessage.
     */
    private static void logIn(LoginActivity form, String user, String password, boolean rememberMe) {
        type(form, R.id.login_username, user);
        type(form, R.id.login_password, password);
        ((CheckBox) form.findViewById(R.id.login_remember_me)).setChecked(rememberMe);
        form.findViewById(R.id.login_button).performClick();
    }

    /** Waits until the activity starts another one and returns its intent. */
    private static Intent next(Activity from) {
        // peek leaves the intent in place while waiting; getNextStartedActivity then removes it,
        // so the next call waits for a later one.
        ServerRule.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static void assertOpens(Class<? extends Activity> type, Intent intent) {
        // The intent must name an explicit component; otherwise getComponent returns null and this
        // line throws.
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /** Waits for a dialog, closes it and returns its message. */
    private static String shownMessage() {
        ServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissed before returning so a later call, which waits for a showing dialog, does not
        // read this one again.
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Writes the values to a temp file that is deleted at JVM exit and points the config property
     * at it; the file is returned so a test can rewrite it in place.
     */
    private static File remoteConfig(String values) throws Exception {
        File file = File.createTempFile("remoteconfig", ".properties");
        file.deleteOnExit();
        Files.write(file.toPath(), values.getBytes());
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
        return file;
    }

    /** The frame the scanner's camera sees: the code as a QR image. */
    private static String qrImage(String code) throws Exception {
        // ZXing builds a 200 by 200 module grid; the loop copies each set bit as a black pixel and
        // each clear bit as a white one.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        // Written as PNG; the returned path is the value set for the codescanner.image property.
        ImageIO.write(image, "png", file);
        return file.getPath();
    }
}
