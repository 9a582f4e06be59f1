/*
 * Persists login, selection and connection settings as key-value pairs in the app's default
 * SharedPreferences, through static get, set and reset methods that each open the store from the
 * given Context. Getters fall back to per-key defaults, mostly empty strings or false, when a key
 * is absent. Setters and resets write with apply, which updates the in-memory copy at once and
 * saves to disk in the background. The login password is the only value passed through
 * CryptoUtils. logout chains several resets to clear session data, while environment, return-video
 * and TURN settings stay in place.
 */
package com.draratix.control.model.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.draratix.control.model.Utils.CryptoUtils;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;

public class QueryPreferences {
    private static final String TAG = "QueryPrefs";

    /**
     * Each key string is the name under which a value is already stored on the device; changing
     * one makes its getter miss existing data and return the default, and each key must keep one
     * value type, since reading a boolean key that holds a string throws ClassCastException.
     */
    private static final String KEY_IS_QR_CODE_SCANNED_USER = "is_qr_code_scanned_user";
    private static final String KEY_QR_CODE_VALUE = "qr_code_value";
    private static final String KEY_USERNAME = "login_username";
    private static final String KEY_PASSWORD = "login_password";
    private static final String KEY_REMEMBER_ME = "remember_me";
    private static final String KEY_BIOMETRIC = "biometric";
    private static final String KEY_BIOMETRIC_FINGERPRINT_AVAILABLE = "biometric_fingerprint_available";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_SELECTED_UNIT_ID = "unit_id";
    private static final String KEY_ENVIRONMENT_TITLE = "environment_title";
    private static final String KEY_ENVIRONMENT = "environment";
    private static final String KEY_IFB_USERNAME = "ifb_username";
    private static final String KEY_LOGIN_BEARER_TOKEN = "login_bearer_token";
    private static final String KEY_AUTH0_LOGIN = "autho_login";

    private static final String KEY_AUTH0_BEARER = "auth0_bearer";
    private static final String KEY_ENVIRONMENT_STAGING_ADDED = "environment_staging_added";

    private static final String KEY_VIDEO_RETURN_URL = "video_return_url";

    private static final String KEY_WEBRTC_TURN_URL = "webrtc_turn_url";
    private static final String KEY_WEBRTC_TURN_USER = "webrtc_turn_user";
    private static final String KEY_WEBRTC_TURN_PASS = "webrtc_turn_pass";

    /**
     * Getter fallbacks for absent keys; the reset methods also write these values back rather than
     * removing the key, so after a reset the key exists and holds the default.
     */
    private static final String DEFAULT_USERNAME = "";
    private static final String DEFAULT_PASSWORD = "";
    private static final String DEFAULT_QR_CODE_VALUE = "";
    private static final boolean DEFAULT_IS_QR_CODE_SCANNED_USER = false;
    private static final boolean DEFAULT_REMEMBER_ME = false;
    private static final boolean DEFAULT_BIOMETRIC = false;
    private static final boolean DEFAULT_BIOMETRIC_FINGERPRINT_AVAILABLE = false;
    private static final String DEFAULT_GROUP_ID = "";
    private static final String DEFAULT_SELECTED_UNIT_ID = "";
    /**
     * Used whenever no environment is stored, including after setEnvironment(context, null),
     * because putString with null removes the key. Empty, so ResourcesManager copies the
     * database's environment in use before a login.
     */
    private static final String DEFAULT_ENVIRONMENT = "";
    /**
     * Unlike the other string defaults this title is non-empty, so getEnvironmentTitle and its
     * formatted variant return it before any title is set.
     */
    private static final String DEFAULT_ENVIRONMENT_TITLE = "Acme";
    private static final String DEFAULT_IFB_USERNAME = "";
    private static final String DEFAULT_LOGIN_BEARER_TOKEN = "";
    private static final boolean DEFAULT_AUTH0_LOGIN = false;

    private static final String DEFAULT_AUTH0_BEARER_VALUE = "";
    private static final boolean DEFAULT_ENVIRONMENT_STAGING_ADDED = false;

    private static final String DEFAULT_VIDEO_RETURN_URL = "";

    private static final String DEFAULT_WEBRTC_TURN_URL = "";
    private static final String DEFAULT_WEBRTC_TURN_USER = "";
    private static final String DEFAULT_WEBRTC_TURN_PASS = "";

    public static String getUserName(Context context){
        return getDefaultSharedPreferences(context)
                .getString(KEY_USERNAME, DEFAULT_USERNAME);
    }

    /**
     * Storing null removes the key, so getUserName then yields the empty default rather than null;
     * the same holds for the other String setters that store their argument unchanged.
     */
    public static void setUserName(Context context, String userName) {
        getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_USERNAME, userName)
                .apply();
    }

    private static void resetUserName(Context context) {
        getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_USERNAME, DEFAULT_USERNAME)
                .apply();
    }

    /**
     * Reads the stored ciphertext and returns whatever CryptoUtils.decryptData makes of it; when
     * nothing is stored, the empty default goes through decryptData rather than straight back to
     * the caller.
     */
    public static String getPassword(Context context) {
        String encryptedPassword = getDefaultSharedPreferences(context).getString(KEY_PASSWORD, DEFAULT_PASSWORD);
        return CryptoUtils.decryptData(context, encryptedPassword);
    }

    /**
     * Encrypts before storing, so this key holds the output of CryptoUtils.encryptData; read it
     * back only through getPassword, since reading KEY_PASSWORD directly yields that encrypted
     * form.
     */
    public static void setPassword(Context context, String password) {
        String encryptedPassword = CryptoUtils.encryptData(context, password);
        getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_PASSWORD, encryptedPassword)
                .apply();
    }

    /**
     * Writes the default straight into the key without encryptData, so after a reset getPassword
     * decrypts this raw default rather than a value produced by setPassword.
     */
    private static void resetPassword(Context context) {
        getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_PASSWORD, DEFAULT_PASSWORD)
                .apply();
    }

    public static boolean isQrCodeScannedUser(Context context) {
        return getDefaultSharedPreferences(context)
                .getBoolean(KEY_IS_QR_CODE_SCANNED_USER, DEFAULT_IS_QR_CODE_SCANNED_USER);
    }

    /**
     * Set this together with setQrCodeValue: logout clears the QR value only while this flag is
     * true.
     */
    public static void setIsQrCodeScannedUser(Context context, boolean isQrCodeScannedUser) {
        getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_IS_QR_CODE_SCANNED_USER, isQrCodeScannedUser)
                .apply();
    }

    private static void resetIsQrCodeScannedUser(Context context) {
        getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_IS_QR_CODE_SCANNED_USER, DEFAULT_IS_QR_CODE_SCANNED_USER)
                .apply();
    }

    public static String getQrCodeValue(Context context) {
        return getDefaultSharedPreferences(context).getString(KEY_QR_CODE_VALUE, DEFAULT_QR_CODE_VALUE);
    }

    public static void setQrCodeValue(Context context, String qrCodeValue) {
        getDefaultSharedPreferences(context).edit().putString(KEY_QR_CODE_VALUE, qrCodeValue).apply();
    }

    private static void resetQrCodeValue(Context context) {
        getDefaultSharedPreferences(context).edit().putString(KEY_QR_CODE_VALUE, DEFAULT_QR_CODE_VALUE).apply();
    }

    /**
     * Returns the empty default when absent; logout does not reset this key, so a stored token
     * outlives it.
     */
    public static String getKeyLoginBearerToken(Context context) {
        return getDefaultSharedPreferences(context)
                .getString(KEY_LOGIN_BEARER_TOKEN, DEFAULT_LOGIN_BEARER_TOKEN);
    }

    /**
     * logout leaves this flag untouched and clears only the Auth0 bearer; the flag returns to
     * false only through resetAuth0Login.
     */
    public static boolean isAuth0Login(Context context) {
        return getDefaultSharedPreferences(context)
                .getBoolean(KEY_AUTH0_LOGIN, DEFAULT_AUTH0_LOGIN);
    }

    public static void setAuth0Login(Context context, boolean isAuth0Login) {
        getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_AUTH0_LOGIN, isAuth0Login)
                .apply();
    }

    public static void resetAuth0Login(Context context) {
        getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_AUTH0_LOGIN, DEFAULT_AUTH0_LOGIN)
                .apply();
    }

    /**
     * Empty after logout, since logout calls resetAuth0Bearer.
     */
    public static String getAuth0Bearer(Context context) {
        return getDefaultSharedPreferences(context).getString(KEY_AUTH0_BEARER, DEFAULT_AUTH0_BEARER_VALUE);
    }

    public static void setAuth0Bearer(Context context, String bearer) {
        getDefaultSharedPreferences(context).edit().putString(KEY_AUTH0_BEARER, bearer).apply();
    }

    private static void resetAuth0Bearer(Context context) {
        getDefaultSharedPreferences(context).edit().putString(KEY_AUTH0_BEARER, DEFAULT_AUTH0_BEARER_VALUE).apply();
    }

    public static boolean isRememberMe(Context context) {
        return getDefaultSharedPreferences(context)
                .getBoolean(KEY_REMEMBER_ME, DEFAULT_REMEMBER_ME);
    }

    public static void setRememberMe(Context context, boolean rememberMe) {
        getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REMEMBER_ME, rememberMe)
                .apply();
    }

    private static void resetRememberMe(Context context) {
        getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REMEMBER_ME, DEFAULT_REMEMBER_ME)
                .apply();
    }

    /**
     * Kept under a key separate from the one isBiometric reads; logout resets both to false.
     */
    public static boolean isBiometricFingerprintAvailable(Context context) {
        return getDefaultSharedPreferences(context)
                .getBoolean(KEY_BIOMETRIC_FINGERPRINT_AVAILABLE, DEFAULT_BIOMETRIC_FINGERPRINT_AVAILABLE);
    }

    public static void setBiometricFingerprintAvailable(Context context, boolean isBiometricFingerprint) {
        getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_BIOMETRIC_FINGERPRINT_AVAILABLE, isBiometricFingerprint)
                .apply();
    }

    public static void resetBiometricFingerprintAvailable(Context context) {
        getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_BIOMETRIC_FINGERPRINT_AVAILABLE, DEFAULT_BIOMETRIC_FINGERPRINT_AVAILABLE)
                .apply();
    }

    public static boolean isBiometric(Context context) {
        return getDefaultSharedPreferences(context)
                .getBoolean(KEY_BIOMETRIC, DEFAULT_BIOMETRIC);
    }

    public static void setBiometric(Context context, boolean isBiometric) {
        getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_BIOMETRIC, isBiometric)
                .apply();
    }

    public static void resetBiometric(Context context) {
        getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_BIOMETRIC, DEFAULT_BIOMETRIC)
                .apply();
    }

    /**
     * Empty until set and again after logout, which resets this and the selected unit id.
     */
    public static String getGroupId(Context context) {
        return getDefaultSharedPreferences(context)
                .getString(KEY_GROUP_ID, DEFAULT_GROUP_ID);
    }

    public static void setGroupId(Context context, String groupId) {
        getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_GROUP_ID, groupId)
                .apply();
    }

    public static void resetGroupId(Context context) {
        getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_GROUP_ID, DEFAULT_GROUP_ID)
                .apply();
    }

    /**
     * Each reset opens its own editor and applies separately, so the keys are cleared one after
     * another rather than in one batch, though all are cleared in memory by the time this returns
     * because apply updates memory at once. Environment, environment title, staging flag, IFB
     * username, Auth0 login flag, login bearer token, video return URL and TURN settings are not
     * touched.
     */
    public static void logout(Context context) {
        // Reset biometric status in logout
        resetUserName(context);
        resetPassword(context);
        resetRememberMe(context);
        resetBiometric(context);
        resetBiometricFingerprintAvailable(context);
        resetGroupId(context);
        resetUnitId(context);

        logoutQrCodeScannedUser(context);

        resetAuth0Bearer(context);
    }

    /**
     * Clears the QR value only while the scanned-user flag is true, so a QR value stored with the
     * flag false survives logout; for a QR user both flag and value are cleared together.
     */
    private static void logoutQrCodeScannedUser(Context context) {
        if (isQrCodeScannedUser(context)) {
            resetIsQrCodeScannedUser(context);
            resetQrCodeValue(context);
        }
    }

    public static String getUnitId(Context context) {
        return getDefaultSharedPreferences(context)
                .getString(KEY_SELECTED_UNIT_ID, DEFAULT_SELECTED_UNIT_ID);
    }

    public static void setUnitId(Context context, String unitId) {
        getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_SELECTED_UNIT_ID, unitId)
                .apply();
    }

    private static void resetUnitId(Context context) {
        getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_SELECTED_UNIT_ID, DEFAULT_SELECTED_UNIT_ID)
                .apply();
    }

    /**
     * Empty when unset, as described at DEFAULT_ENVIRONMENT; logout does not reset it, so a chosen
     * environment persists across logins.
     */
    public static String getEnvironment(Context context) {
        return getDefaultSharedPreferences(context)
                .getString(KEY_ENVIRONMENT, DEFAULT_ENVIRONMENT);
    }

    public static void setEnvironment(Context context, String environment) {
        getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_ENVIRONMENT, environment)
                .apply();
    }

    private static void resetEnvironment(Context context) {
        getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_ENVIRONMENT, DEFAULT_ENVIRONMENT)
                .apply();
    }

    public static String getEnvironmentTitle(Context context) {
        return getDefaultSharedPreferences(context).getString(KEY_ENVIRONMENT_TITLE, DEFAULT_ENVIRONMENT_TITLE);
    }

    /**
     * Derives a lowercase, underscore form of the stored or default title without changing what is
     * stored: hyphens become underscores, then toLowerCase applies the default locale; e.g.
     * "My-Env" becomes "my_env".
     */
    public static String getEnvironmentTitleFormattedForFirebase(Context context) {
        return getDefaultSharedPreferences(context).getString(KEY_ENVIRONMENT_TITLE, DEFAULT_ENVIRONMENT_TITLE).replace("-", "_").toLowerCase();
    }

    /**
     * Stores the title as given, with hyphen and case handling done only when read through the
     * formatted getter; a null title removes the key, so the non-empty default comes back.
     */
    public static void setEnvironmentTitle(Context context, String title) {
        getDefaultSharedPreferences(context).edit().putString(KEY_ENVIRONMENT_TITLE, title).apply();
    }

    private static void resetEnvironmentTitle(Context context) {
        getDefaultSharedPreferences(context).edit().putString(KEY_ENVIRONMENT_TITLE, DEFAULT_ENVIRONMENT_TITLE).apply();
    }

    /**
     * False until setStagingAdded(true) is called; logout does not reset it.
     */
    public static boolean getStagingAdded(Context context) {
        return getDefaultSharedPreferences(context).getBoolean(KEY_ENVIRONMENT_STAGING_ADDED, DEFAULT_ENVIRONMENT_STAGING_ADDED);
    }

    public static void setStagingAdded(Context context, boolean stagingAdded) {
        getDefaultSharedPreferences(context).edit().putBoolean(KEY_ENVIRONMENT_STAGING_ADDED, stagingAdded).apply();
    }

    public static String getIfbUserName(Context context){
        return getDefaultSharedPreferences(context)
                .getString(KEY_IFB_USERNAME, DEFAULT_IFB_USERNAME);
    }

    public static void setIfbUserName(Context context, String ifbUserName) {
        getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_IFB_USERNAME, ifbUserName)
                .apply();
    }

    public static void setVideoReturnUrl(Context context, String videoReturnUrl) {
        getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_VIDEO_RETURN_URL, videoReturnUrl)
                .apply();
    }

    public static String getVideoReturnUrl(Context context) {
        return getDefaultSharedPreferences(context)
                .getString(KEY_VIDEO_RETURN_URL, DEFAULT_VIDEO_RETURN_URL);
    }

    /**
     * All three values go into one editor and one apply, so they are committed to memory in a
     * single step; a null argument removes its key, which getWebRTCTurnServer then reads as empty.
     */
    public static void setWebRTCTurn(Context context, String webRTCTurnUrl, String turnUsername, String turnPassword) {
        getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_WEBRTC_TURN_URL, webRTCTurnUrl)
                .putString(KEY_WEBRTC_TURN_USER, turnUsername)
                .putString(KEY_WEBRTC_TURN_PASS, turnPassword)
                .apply();
    }

    /**
     * Reads the three keys with separate getString calls and wraps them in a new holder on every
     * call; a missing key comes back as the empty default, so that field is empty rather than
     * null.
     */
    public static WebRTCTurnServer getWebRTCTurnServer(Context context) {
        SharedPreferences sharedPreferences = getDefaultSharedPreferences(context);
        String turnUrl = sharedPreferences.getString(KEY_WEBRTC_TURN_URL, DEFAULT_WEBRTC_TURN_URL);
        String turnUsername = sharedPreferences.getString(KEY_WEBRTC_TURN_USER, DEFAULT_WEBRTC_TURN_USER);
        String turnPassword = sharedPreferences.getString(KEY_WEBRTC_TURN_PASS, DEFAULT_WEBRTC_TURN_PASS);

        return new WebRTCTurnServer(turnUrl, turnUsername, turnPassword);
    }

    /**
     * Snapshot of the TURN settings at the time getWebRTCTurnServer ran; later setWebRTCTurn calls
     * do not change an existing instance.
     */
    public static class WebRTCTurnServer {
        String url;
        String username;
        String password;

        public WebRTCTurnServer(String url, String username, String password) {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public String getUrl() {
            return url;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        @Override
        public String toString() {
            return "WebRTCTurnServer{" +
                    "url='" + url + '\'' +
                    ", username='" + username + '\'' +
                    ", password='" + password + '\'' +
                    '}';
        }
    }
}
