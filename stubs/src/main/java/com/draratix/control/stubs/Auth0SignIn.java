// Stand-in for the Auth0 sign-in service (its hosted login page), which cannot be had here: a
// dialog asks for the user name and hands back the access token the control-server stand-in
// accepts, "auth0:" + user name. The last signed-in name is kept as the service's session (the
// dialog offers it again) until clearSession forgets it.
package com.draratix.control.stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

public final class Auth0SignIn {

    public static final String TOKEN_PREFIX = "auth0:";
    private static final String PREFERENCES = "auth0_stand_in";
    private static final String KEY_USER = "user";

    public interface Callback {
        void onSignedIn(String accessToken);
    }

    private Auth0SignIn() {
    }

    public static void signIn(final Activity activity, final Callback callback) {
        final EditText userName = new EditText(activity);
        userName.setHint("User name");
        userName.setText(session(activity).getString(KEY_USER, ""));
        new AlertDialog.Builder(activity)
                .setTitle("Auth0 sign-in")
                .setView(userName)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String user = userName.getText().toString().trim();
                    if (!user.isEmpty()) {
                        session(activity).edit().putString(KEY_USER, user).apply();
                        callback.onSignedIn(TOKEN_PREFIX + user);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void clearSession(Context context) {
        session(context).edit().clear().apply();
    }

    private static SharedPreferences session(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
