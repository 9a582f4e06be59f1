/*
 * Wraps one Volley request queue that makes all of the app's REST calls: logins that obtain a
 * bearer token, then reads and writes of groups, units, channels, network interfaces, metadata and
 * streams. Each public method builds a URL from Constants and, where it sends a body, fills one
 * through JsonParseUtils. It then queues a request whose listeners turn the outcome into a
 * CustomResponse and pass it to a callback on the given ResourcesManager. The token saved by the
 * login flows lives in mBearerToken, and the two private request subclasses read it when Volley
 * builds each request's headers. Every error listener outside the login requests asks the
 * constructor's manager to log in again on AuthFailureError, and several calls chain further
 * requests from their success listeners.
 */
package com.draratix.control.model.rest;

import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.draratix.control.DraraTixControlApplication;
import com.draratix.control.logging.CustomLogging;
import com.draratix.control.model.entity.Channel;
import com.draratix.control.model.entity.Group;
import com.draratix.control.model.entity.Unit;
import com.draratix.control.model.entity.UnitInterfaceLan;
import com.draratix.control.model.entity.UnitInterfaceModem;
import com.draratix.control.model.entity.UnitInterfaceWifi;
import com.draratix.control.model.entity.UnitMetadata;
import com.draratix.control.model.entity.UnitOperationalMode;
import com.draratix.control.model.entity.UnitStoreAndForwardQuality;
import com.draratix.control.model.entity.User;
import com.draratix.control.model.manager.QueryPreferences;
import com.draratix.control.model.manager.ResourcesManager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs network requests and sends the response to ResourceManager to handle.
 */

public class RestAPI{
    private static final String TAG = "RestAPI";

    /**
     * Manager given to the constructor. reLoginOnAuthFail calls login() on this one, while each
     * request's results go to the caller argument of its own method, which need not be the same
     * instance.
     */
    private final ResourcesManager mResourcesManager;
    /**
     * A single queue for the whole object, built from the object returned by
     * DraraTixControlApplication.get() rather than from a per-call Context. The Context passed to
     * each method only feeds URL building and, in one place, preferences. Volley delivers listener
     * callbacks on the main thread.
     */
    private final RequestQueue mRequestQueue;
    /**
     * Access token from the last successful password login or SSO exchange, and null before
     * either. Response listeners write it. The Bearer request classes read it inside getHeaders,
     * which Volley calls when it sends the request, not when it is queued. So a request still
     * waiting in the queue uses whatever token is current at send time.
     */
    private String mBearerToken;

    /**
     * Volley.newRequestQueue also starts the queue's dispatcher threads, so methods can add
     * requests as soon as the constructor returns.
     */
    public RestAPI(ResourcesManager manager){
        mResourcesManager = manager;
        mRequestQueue = Volley.newRequestQueue(DraraTixControlApplication.get());
    }

    /**
     * Password login. It POSTs a client_credentials grant with HTTP Basic credentials, stores the
     * returned access_token in mBearerToken and reports through caller.onLoginResponseFromRest.
     * Codes are 100 for success, 450 when the reply lacks access_token or the server rejects the
     * login, and 400 for a timeout or lost connection. A null caller is allowed: the token is
     * still stored, but no one is notified.
     */
    public void login(final Context context, final User user, final ResourcesManager caller){
        CustomLogging.logDebug(TAG, "Rest call for login for user");
        String url = Constants.getLoginUrl(context);

        JSONObject jsonBody = new JSONObject();
        try {
            // put with a literal key and a non-null string value does not fail in practice. The
            // catch is there only because JSONObject.put declares a checked JSONException.
            jsonBody.put("grant_type", "client_credentials");
        } catch (Exception ignored) {
        }

        // A plain JsonObjectRequest rather than BearerJsonObjectRequest, because no bearer token
        // exists yet. Authentication here comes from the Basic header built in getHeaders below.
        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Starts out as a success. The catch below turns it into 450 if the token
                    // field is missing, so one object serves both outcomes and is reported once.
                    CustomResponse customResponse = new CustomResponse(true, 100, null);
                    //parse token and set this to the customResponse's data
                    try {
                        // getString throws JSONException when access_token is absent. In that case
                        // mBearerToken keeps whatever value it had before, which may be an older
                        // session's token.
                        mBearerToken = response.getString("access_token");
                    }catch (JSONException e){
                        CustomLogging.logDebug(TAG, "Could not parse bearer token");
                        customResponse.setSuccess(false);
                        customResponse.setCode(450);
                    }

                    if (caller != null) caller.onLoginResponseFromRest(customResponse);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The log tag here is a fixed message rather than TAG, so these lines are
                    // filtered differently from the rest of the class's logging.
                    CustomLogging.logDebug("Error on login", error.toString());

                    // Stays null when the error carries no HTTP response, as with a timeout, and
                    // getLoginResponseCode is then called with null.
                    String jsonError = null;
                    NetworkResponse networkResponse = error.networkResponse;
                    if (networkResponse != null && networkResponse.data != null) {
                        // Decodes the body with the platform default charset, which is UTF-8 on
                        // Android.
                        jsonError = new String(networkResponse.data);
                        CustomLogging.logDebug(TAG, "onErrorResponse: Error result: " + jsonError);
                    }
                    String loginErrorCode = JsonParseUtils.getLoginResponseCode(jsonError);

                    // The server's own error code, when one was parsed, goes in the object slot so
                    // the caller can tell login failures apart. The network branch below changes
                    // only the numeric code and keeps that object.
                    CustomResponse customResponse = new CustomResponse(false, 450, loginErrorCode);

                    //error 400: No connection
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        customResponse.setCode(400);
                    }

                    if (caller != null) caller.onLoginResponseFromRest(customResponse);
                }
            }
        ){
            // Volley calls this each time the request is sent, including a retry, so the user's
            // current username and password are read again on every attempt. For example, username
            // "u" and password "p" are joined as "u:p" before encoding.
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String> params = new HashMap<>();

                String credentialsEncoded = "";
                try {
                    // NO_WRAP keeps the Base64 text on one line. Android's default flags end the
                    // output with a newline, which does not belong inside a header value.
                    credentialsEncoded = Base64.encodeToString(
                            (user.getUsername() + ":" + user.getPassword()).getBytes("UTF-8"),
                            Base64.NO_WRAP);
                } catch (UnsupportedEncodingException ignored) {
                }
                // If encoding failed, credentialsEncoded stays empty and the header is just the
                // scheme word followed by a space.
                String basicAuthHeader = "Basic " + credentialsEncoded;

                params.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                params.put("Authorization", basicAuthHeader);

                return params;
            }
        };

        // Returns at once; the listeners above run later on the main thread, once Volley has a
        // result.
        mRequestQueue.add(loginRequest);
    }

    /**
     * QR pairing login, step one of two. It sends the scanned code in a luc-pairing Authorization
     * header to get an SSO token, then hands that token to loginWithSSOToken with isAuth0Login
     * false. Only the second step stores the final bearer token. Either step reports failure
     * through onQRCodeLoginResponseFromRest with 461, or 400 for network errors. caller is
     * dereferenced without a check, so it must be non-null.
     */
    public void loginWithCode(final Context context, final String QrCode, final ResourcesManager caller){
        CustomLogging.logDebug(TAG, "Rest call for loging with code");

        String url = Constants.getSSOLoginUrl(context);
        JSONObject jsonBody = new JSONObject();
        try{
            // The token_type value tells this call apart from the other two calls to the same SSO
            // URL, together with the Authorization scheme set in getHeaders.
            jsonBody.put("token_type", "sso");
        }catch (Exception ignored){
        }

        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // A successful reply is not reported from here. Only a missing token produces
                    // a callback at this step, with code 461.
                    CustomResponse customResponse = new CustomResponse(true, 100, null);
                    //parse token and set this to the customResponse's data
                    String token = "";
                    try {
                        token = response.getString("access_token");
                    }catch (JSONException e){
                        customResponse.setSuccess(false);
                        customResponse.setCode(461);
                    }

                    if(customResponse.isSuccess()){
                        // Chains the second exchange. Its listener reports the final outcome
                        // through onQRCodeLoginResponseFromRest, because false is passed for
                        // isAuth0Login.
                        loginWithSSOToken(context, token, false, caller);
                    }
                    else {
                        caller.onQRCodeLoginResponseFromRest(customResponse);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    CustomLogging.logDebug(TAG, error.toString());

                    // Unlike the password login, no server error code is parsed out of the body
                    // here; the object slot stays null.
                    CustomResponse customResponse = new CustomResponse(false, 461, null);
                    //error 400: No connection
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        customResponse.setCode(400);
                    }
                    caller.onQRCodeLoginResponseFromRest(customResponse);
                }
            }
        ){
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                // The scanned code is appended as-is after the scheme word, with no encoding
                // applied.
                params.put("Authorization", "luc-pairing " + QrCode);

                return params;
            }

        };

        mRequestQueue.add(loginRequest);
    }

    /**
     * Last step of the Auth0 chain. It GETs the user record with the freshly issued bearer token
     * and reports the username as the response object through onLoginResponseFromRest, using the
     * password login's codes: 100, 450, or 400 for network errors. It takes the token as a
     * parameter and builds its own headers instead of using the Bearer request classes.
     */
    private void getUserForAuth0(final Context context, final String token, final ResourcesManager caller){
        CustomLogging.logDebug(TAG, "get user for auth0 login");

        String url = Constants.getUserForAuth0Url(context);
        JsonObjectRequest userRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // caller is checked for null below, unlike in the QR flow. This matches
                        // the password login, which reports to the same callback.
                        CustomResponse customResponse = new CustomResponse(true, 100, null);
                        try {
                            // The username becomes the CustomResponse object. So
                            // onLoginResponseFromRest receives a String after an Auth0 login but a
                            // null object after a password login.
                            String username = response.getString("username");
                            CustomLogging.logDebug(TAG, "get user for auth0 login onResponse with username: " + username);
                            customResponse.setObject(username);
                        }catch (JSONException e){
                            customResponse.setSuccess(false);
                            customResponse.setCode(450);
                            e.printStackTrace();
                        }

                        if(caller != null) {
                            caller.onLoginResponseFromRest(customResponse);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logged as an error, while the other login paths log failures at debug
                        // level.
                        CustomLogging.logError(TAG, "get user for auth0 login error: " + error.toString());
                        error.printStackTrace();
                        String jsonError = null;
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            jsonError = new String(networkResponse.data);
                            CustomLogging.logDebug(TAG, "onErrorResponse: Error result: " + jsonError);
                        }
                        String loginErrorCode = JsonParseUtils.getLoginResponseCode(jsonError);

                        // Same mapping as the password login: 450 with the parsed server code as
                        // object, switched to 400 for network failures.
                        CustomResponse customResponse = new CustomResponse(false, 450, loginErrorCode);

                        //error 400: No connection
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            customResponse.setCode(400);
                        }

                        if(caller != null) {
                            caller.onLoginResponseFromRest(customResponse);
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders()  throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<>();

                String bearerAuthHeader = "Bearer " + token;

                params.put("Application-Id", "YOUR_APPLICATION_ID");
                params.put("Authorization", bearerAuthHeader);

                return params;
            }
        };

        mRequestQueue.add(userRequest);

    }

    /**
     * Exchanges an SSO token, sent in a luc-sso Authorization header with a bearer token_type
     * body, for the app's access token, and stores it in mBearerToken. Both the QR flow
     * (isAuth0Login false) and the Auth0 flow (true) use it. Every failure here, parse or request,
     * goes to onQRCodeLoginResponseFromRest with 461 or 400, whichever flow started it.
     */
    public void loginWithSSOToken(final Context context, final String ssoToken, final boolean isAuth0Login, final ResourcesManager caller){
        CustomLogging.logDebug(TAG, "Rest call for loging with SSO ");

        // Same URL as loginWithCode and loginWithAuth0AccessToken. The three requests differ only
        // in the Authorization scheme and the token_type body value.
        String url = Constants.getSSOLoginUrl(context);

        //send SSO token in header
        JSONObject jsonBody = new JSONObject();
        try{
            jsonBody.put("token_type", "bearer");
        }catch (Exception ignored){
        }

        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        CustomResponse customResponse = new CustomResponse(true, 100, null);
                        //parse token and set this to the customResponse's data
                        try {
                            // On failure mBearerToken keeps its previous value. Requests sent
                            // afterwards still carry the old token until a later login replaces
                            // it.
                            mBearerToken = response.getString("access_token");
                        }catch (JSONException e){
                            customResponse.setSuccess(false);
                            customResponse.setCode(461);
                        }

                        // With isAuth0Login a parsed token is not reported here. getUserForAuth0
                        // runs with it and reports through onLoginResponseFromRest. Otherwise, and
                        // when the token did not parse, the QR flow's callback receives the outcome.
                        if(isAuth0Login && customResponse.isSuccess()){
                            getUserForAuth0(context, mBearerToken, caller);
                        }
                        else {
                            caller.onQRCodeLoginResponseFromRest(customResponse);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, error.toString());

                        // A server rejection and a network failure both report here; only timeouts
                        // and lost connections change 461 to 400.
                        CustomResponse customResponse = new CustomResponse(false, 461, null);
                        //error 400: No connection
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            customResponse.setCode(400);
                        }
                        caller.onQRCodeLoginResponseFromRest(customResponse);
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders()  throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<>();

                params.put("Content-Type", "application/json");
                params.put("Authorization", "luc-sso " + ssoToken);

                return params;
            }
        };

        mRequestQueue.add(loginRequest);

    }

    /**
     * Single-unit flow. It fetches the user's unit list, keeps only the first entry, and builds a
     * Unit from its uid and alias. That Unit seeds three requests for details, channel list and
     * capabilities. Each reports through its own callback, and they can finish in any order. An
     * empty array or a missing field makes the parser throw, which reports 105 through
     * onUpdateUnitDetailsFromRest.
     */
    public void getSingleUnitForUser(final Context context, final ResourcesManager caller){
        String url = Constants.getSingleUnitUrl(context);
        CustomLogging.logDebug(TAG, "Rest call to get unit list for Single Unit flow");

        BearerJsonArrayRequest singleUnitRequest = new BearerJsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        CustomLogging.logDebug(TAG, "Response to unit list: " + response.toString());
                        try {
                            // Index 0 only: further units in the reply are not read, and an empty
                            // array throws JSONException here.
                            JSONObject unitObject = response.getJSONObject(0);

                            String id = unitObject.getString("uid");
                            String bossID = unitObject.getString("alias");
                            Unit unit = new Unit(id, bossID);

                            // The three requests are queued back to back without waiting for one
                            // another, and all share the same Unit object. getUnitDetails
                            // additionally chains a channel-details request once its reply
                            // arrives.
                            getUnitDetails(context, unit, caller);
                            getUnitChannelsList(context, unit, caller);
                            getUnitCapabilities(context, unit, caller);
                        }catch (JSONException e){
                            CustomResponse customResponse = new CustomResponse(false, 105, null);
                            caller.onUpdateUnitDetailsFromRest(customResponse);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "Failed to get unit list for single unit flow: " + error.toString());

                        // Resulting codes: a timeout or lost connection gives 400; a ServerError
                        // gives 102; an auth failure starts a re-login and keeps 105; anything
                        // else keeps 105. In Volley, ClientError extends ServerError, so an
                        // ordinary 404 also gives 102.
                        CustomResponse errorResponse = new CustomResponse(false, 105, null);
                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            errorResponse.setCode(400);
                        }
                        //error 102: Server Error
                        else if(error instanceof ServerError){
                            errorResponse.setCode(102);
                        }
                        //Login was not successful - probably the bearer token timed out
                        else if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                        // Reported even after a re-login has started, so the caller still receives
                        // a failed response for this attempt.
                        caller.onUpdateUnitDetailsFromRest(errorResponse);
                    }
                }
        ){
            //add app id token header
            @Override
            public Map<String, String> getHeaders(){
                // super is BearerJsonArrayRequest.getHeaders, which builds a new map on each call.
                // Adding Application-Id therefore changes only this request's headers, next to the
                // bearer entry.
                Map<String, String> headers = super.getHeaders();
                headers.put("Application-Id", "YOUR_APPLICATION_ID");
               return headers;
            }
        };

        mRequestQueue.add(singleUnitRequest);
    }

    /**
     * Auth0 login, first of three chained requests. It swaps the Auth0 access token
     * (luc-auth0-access-token header) for an SSO token and saves that token with
     * QueryPreferences.setAuth0Bearer. It then calls loginWithSSOToken with true, which stores the
     * app bearer and runs getUserForAuth0. Failures of this first step report 450, or 400 for
     * network errors, to onQRCodeLoginResponseFromRest. The final success arrives through
     * onLoginResponseFromRest.
     */
    public void loginWithAuth0AccessToken(final Context context, final String auth0AccessToken, final ResourcesManager caller){
        CustomLogging.logDebug(TAG, "Rest call for logging with auth0");

        String url = Constants.getSSOLoginUrl(context);

        JSONObject jsonBody = new JSONObject();
        try{
            // Same token_type as the QR pairing call; only the Authorization scheme differs
            // between the two.
            jsonBody.put("token_type", "sso");
        }catch (Exception ignored){
        }

        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomLogging.logDebug(TAG, "Rest call for logging with auth0 onResponse");
                        CustomResponse customResponse = new CustomResponse(true, 100, null);
                        //parse token and set this to the customResponse's data
                        String token = "";
                        try {
                            token = response.getString("access_token");
                        }catch (JSONException e){
                            customResponse.setSuccess(false);
                            customResponse.setCode(461);
                        }

                        if(customResponse.isSuccess()){
                            CustomLogging.logInfo(TAG, "Rest call for logging with auth0 onResponse isSuccess");
                            // Saved before the next step runs, so the stored value remains even if
                            // the later exchange or the user lookup fails.
                            QueryPreferences.setAuth0Bearer(context, token);
                            // true sends a successful exchange on to getUserForAuth0 instead of
                            // reporting it from loginWithSSOToken.
                            loginWithSSOToken(context, token, true, caller);
                        }
                        else {
                            caller.onQRCodeLoginResponseFromRest(customResponse);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logInfo(TAG, "Rest call for logging with auth0 onError: r" + error.getMessage());
                        // 450 here, while the later SSO step uses 461 for its own failures. The
                        // caller can tell from the code which step of the chain failed.
                        CustomResponse customResponse = new CustomResponse(false, 450, null);
                        //error 400: No connection
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            customResponse.setCode(400);
                        }
                        caller.onQRCodeLoginResponseFromRest(customResponse);
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders()  throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/json");
                params.put("Authorization", "luc-auth0-access-token " + auth0AccessToken);
                return params;
            }

        };
        mRequestQueue.add(loginRequest);
    }

    /**
     * Changes a password with a PUT. The new password is sent twice, as newPassword and
     * confirmNewPassword. It uses a plain JsonObjectRequest, so no bearer header is sent. Success
     * reports 100. A failure reports 455 with any server code parsed from the body as its object,
     * or 400 for network errors. An auth failure starts a re-login and still reports 455.
     */
    public void newPassword(final Context context, final String username, final String oldPassword,
                            final String newPassword, final ResourcesManager caller){
        CustomLogging.logDebug(TAG, "Rest call for new password for user");

        String url = Constants.getNewPasswordUrl(context);
        JSONObject jsonBody = new JSONObject();

        try{
            jsonBody.put("password", oldPassword);
            jsonBody.put("newPassword", newPassword);
            jsonBody.put("confirmNewPassword", newPassword);
            jsonBody.put("userName", username);
        }catch (Exception e){
            // A failure to build the body is only logged, and the request is then sent with
            // whichever fields were added before the exception.
            CustomLogging.logDebug(TAG, "newPassword: " + "error" + e.toString());
        }

        JsonObjectRequest newPasswordRequest = new JsonObjectRequest(Request.Method.PUT, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomLogging.logDebug(TAG, "New password success");

                        // The reply body is not read; reaching this listener is what marks
                        // success.
                        CustomResponse customResponse = new CustomResponse(true, 100, null);
                        caller.onNewPasswordResponseFromRest(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "New password failure: " + error.toString());
                        CustomResponse errorResponse = new CustomResponse(false, 455, null);

                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null && networkResponse.data != null) {
                            String jsonError = new String(networkResponse.data);
                            // The parsed server code is attached only when a body exists.
                            // Otherwise the object stays null, as with a timeout.
                            errorResponse.setObject(JsonParseUtils.getLoginResponseCode(jsonError));
                            CustomLogging.logDebug(TAG, "New password failure: " + jsonError);
                        }

                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            errorResponse.setCode(400);
                        }

                        //Login was not successful - probably the bearer token timed out
                        else if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                        caller.onNewPasswordResponseFromRest(errorResponse);
                    }
                }
        );

        mRequestQueue.add(newPasswordRequest);
    }

    /**
     * POSTs with the current bearer token and no body, and passes the returned access_token to
     * onOneTimeTokenGenerated. A missing token field or any non-auth error passes null. An auth
     * failure starts a re-login and makes no callback, so the caller gets nothing for that
     * attempt.
     */
    public void getOneTimeToken(Context context, final ResourcesManager caller){
        CustomLogging.logDebug(TAG, "getOneTimeToken: Requesting token");

        String url = Constants.getOneTimeTokenUrl(context);

        BearerJsonObjectRequest oneTimeTokenRequest = new BearerJsonObjectRequest(Request.Method.POST,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomLogging.logDebug(TAG, "onResponse: ");

                        try {
                            // A separate token from mBearerToken: it is only handed to the caller
                            // and never stored in this class.
                            String oneTimeToken = response.getString("access_token");
                            caller.onOneTimeTokenGenerated(oneTimeToken);
                        }catch (JSONException e){
                            CustomLogging.logDebug(TAG, "onResponse: failed to parse onetime access token: " + e.toString());
                            caller.onOneTimeTokenGenerated(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "onErrorResponse: " + error.toString());
                        // The auth branch and the callback branch exclude each other here, unlike
                        // most other error listeners, which report after starting a re-login.
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                        else {
                            caller.onOneTimeTokenGenerated(null);
                        }
                    }
                }
        );

        mRequestQueue.add(oneTimeTokenRequest);
    }

    /**
     * First of two steps for the group list. It GETs the user record, takes the group ids through
     * JsonParseUtils.getGroupsForUser and makes one Group per id. It then calls
     * getGroupListDetails to fill in names. The list reaches the caller through
     * onUpdateGroupListForUser from that second step. user must be non-null, because its username
     * builds the URL.
     */
    public void getGroupsForUser(final Context context, final User user, final ResourcesManager caller){
        CustomLogging.logDebug(TAG, "getGroupsForUser: REST call to get all groups IDs for User");
        String url = Constants.getUserUrl(context, user.getUsername());

        BearerJsonObjectRequest getGroupsForUserRequest = new BearerJsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    CustomLogging.logDebug(TAG, "Get groups for user response: " + response.toString());

                    // Keyed by group id, so a repeated id keeps one entry, the Group created last.
                    // For ids ["a","b","a"] the map ends with two entries, a and b.
                    HashMap<String, Group> groupsMap = new HashMap<>();

                    CustomResponse customResponse = new CustomResponse(true, 100, null);
                    try {
                        // If this throws part way, the groups added so far stay in the map, and
                        // the details request that follows still runs with them.
                        JSONArray groupsArray = JsonParseUtils.
                                getGroupsForUser(response, user);

                        for(int i=0; i < groupsArray.length(); i++){
                            Group group = new Group(groupsArray.getString(i));
                            groupsMap.put(group.getGroupId(), group);
                        }
                        CustomLogging.logDebug(TAG, "Found " + groupsMap.size() + "groups");
                        customResponse.setObject(groupsMap);
                    }catch (JSONException e){
                        CustomLogging.logDebug(TAG, "Could not parse Groups list");
                        customResponse.setSuccess(false);
                    }

                    //got groups list, now fetch name for each group
                    getGroupListDetails(context, groupsMap, caller);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    CustomLogging.logDebug(TAG, error.toString());

                    // An auth failure logs in again. Any other error is reported as a failed
                    // unit-list update with code 201 and the error text, as in updateGroupData.
                    if (error instanceof AuthFailureError) {
                        reLoginOnAuthFail();
                    } else {
                        caller.onUnitListDataChanged(new CustomResponse(false, 201, error.toString()));
                    }
                }
            }
        );

        mRequestQueue.add(getGroupsForUserRequest);
    }

    /**
     * GETs all groups visible to the token and lets JsonParseUtils.updateGroupListDetails fill
     * details into the Groups already in groupMap. It then reports that same map object through
     * onUpdateGroupListForUser. The Groups the caller receives are the instances created in
     * getGroupsForUser's listener. Request errors go to onUnitListDataChanged with 201 instead.
     */
    private void getGroupListDetails(final Context context,
                                     final HashMap<String, Group> groupMap,
                                     final ResourcesManager caller){
        CustomLogging.logDebug(TAG, "getGroupListDetails: REST call to get name for all groups");
        String url = Constants.getGroupsUrl(context);

        JsonObjectRequest groupListRequest = new BearerJsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    CustomResponse customResponse = new CustomResponse(true, 100, null);

                     try {
                         // Updates the map in place; on a JSONException some groups may already
                         // hold new details while others do not.
                         JsonParseUtils.updateGroupListDetails(response, groupMap);
                         customResponse.setObject(groupMap);
                     }
                     catch (JSONException e){
                         CustomLogging.logDebug(TAG, "Could not parse Groups list");
                         customResponse.setSuccess(false);
                     }

                    caller.onUpdateGroupListForUser(customResponse);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    CustomLogging.logDebug(TAG, error.toString());
                    // As with the group list, an auth failure logs in again and other errors are
                    // reported as a failed unit-list update with code 201.
                    if (error instanceof AuthFailureError) {
                        reLoginOnAuthFail();
                    } else {
                        caller.onUnitListDataChanged(new CustomResponse(false, 201, error.toString()));
                    }
                }
            }
        );
        //retry to fetch details in case of failure
        groupListRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1 , 1f));

        // The retry policy set just above gives the first try 30000 ms and allows one retry.
        // DefaultRetryPolicy adds timeout × multiplier after each failure, so the retry waits
        // 30000 + 30000 × 1 = 60000 ms.
        mRequestQueue.add(groupListRequest);
    }

    /**
     * GETs one group by id and lets JsonParseUtils.updateGroupData write into the given Group,
     * which becomes the response object. Success and parse failure (201) go to
     * onUpdateGroupDetailsDataChanged. Request errors go to onUnitListDataChanged with 201 and the
     * error text, after a re-login starts on auth failure.
     */
    public void updateGroupData(final Context context, final Group group, final ResourcesManager caller){
        CustomLogging.logDebug(TAG, "updateGroupData: REST Call to get group data");
        String url = Constants.getGroupUrl(context, group.getGroupId());

        BearerJsonObjectRequest updateGroupDataRequest = new BearerJsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomResponse customResponse = new CustomResponse(true, 100, null);

                        try {
                            JsonParseUtils.updateGroupData(group, response);
                            customResponse.setObject(group);
                            // Set only after the parse returns without throwing. A group whose
                            // parse threw keeps its earlier flag value, even though
                            // updateGroupData may have changed some fields before failing.
                            group.setDetailsUpdated(true);
                        }catch (JSONException e){
                            customResponse.setSuccess(false);
                            customResponse.setCode(201);
                            CustomLogging.logDebug(TAG, "Could not parse group detail for id: " + group.getGroupId());
                        }

                        caller.onUpdateGroupDetailsDataChanged(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "Could not fetch details for group: " +
                                group.getGroupId());
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                        // Every request error reaches the caller here, auth failures included, so
                        // a re-login and a failure report happen together.
                        CustomResponse customResponse = new CustomResponse(false, 201, error.toString());
                        caller.onUnitListDataChanged(customResponse);
                    }
                }
        );

        // add the request object to the queue to be executed
        mRequestQueue.add(updateGroupDataRequest);
    }

    /**
     * GETs the inventory record for currentInventoryId and passes the parsed id to
     * onUpdateInventoryId. Only a successful parse calls back. Parse failures and request errors
     * are just logged, and an auth failure also starts a re-login.
     */
    public void updateInventoryId(final Context context, final String currentInventoryId, final ResourcesManager caller){
        String url = Constants.getInventoryUrl(context, currentInventoryId);

        BearerJsonObjectRequest updateDbIdRequest = new BearerJsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String updateDbId = JsonParseUtils.parseInventoryDetails(response);
                            caller.onUpdateInventoryId(updateDbId);
                        }catch (JSONException e){
                            CustomLogging.logDebug(TAG, "Could not parse update DB ID for: " + currentInventoryId + " : " + e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "Could not parse update DB ID for: " + currentInventoryId);
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                    }
                }
        );

        // add the request object to the queue to be executed
        mRequestQueue.add(updateDbIdRequest);
    }

    /**
     * GETs one unit with its field list and parses it into unit. When a group is selected, that
     * group's channel list and name are also passed to the parser. The result is reported through
     * onUpdateUnitDetailsFromRest, and getChannelDetailsForUnit is chained after it. Errors carry
     * the unit as object with 103, 400 or 102. A null unit is logged and returns without any
     * callback.
     */
    public void getUnitDetails(final Context context, final Unit unit, final ResourcesManager caller){
        if(unit == null){
            CustomLogging.logDebug(TAG, "Failed to get details for unit");
            return;
        }
        CustomLogging.logDebug(TAG, "getUnitDetails: for " + unit.getUnitName());

        String url = Constants.getUnitUrlWithFields(context, unit.getUnitId());

        JsonObjectRequest unitRequest = new BearerJsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(unit == null){
                            CustomLogging.logDebug(TAG, "Failed to get details for unit");
                            return;
                        }
                        CustomResponse customResponse = new CustomResponse(true, 100, null);
                        CustomLogging.logDebug(TAG, "Got details for unit id: " + unit.getUnitId() + ": " + response.toString());
                        try {
                            List<Channel> channelList = null;
                            String selectedGroupName = null;
                            // The selected group is read when the reply arrives, not when the
                            // request was queued, so a selection change in between affects the
                            // parse.
                            if(caller.getCurrentSelectedGroup() != null) {
                                channelList = caller.getCurrentSelectedGroup().getChannelList();
                                selectedGroupName = caller.getCurrentSelectedGroup().getGroupName();
                            }
                            JsonParseUtils.getUnitDetails(unit, response, channelList, selectedGroupName);
                            customResponse.setObject(unit);
                        }
                        catch (JSONException e){
                            CustomLogging.logDebug(TAG, "Failed to parse unit details json: " + e);
                            customResponse.setSuccess(false);
                        }


                        // Channel details are requested even when this parse failed, and only
                        // after the caller has been told this result.
                        caller.onUpdateUnitDetailsFromRest(customResponse);
                        //fetch more details about the unit channels
                        getChannelDetailsForUnit(context, unit, caller);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //handle error
                        //error 103: Unit Details
                        CustomResponse customResponse = new CustomResponse(false, 103, unit);
                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            customResponse.setCode(400);
                        }
                        //error 102: Server Error
                        else if(error instanceof ServerError){
                            customResponse.setCode(102);
                        }
                        //Login was not successful - probably the bearer token timed out
                        else if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onUpdateUnitDetailsFromRest(customResponse);
                    }
                }
        );
        // First attempt 40000 ms with one retry; with multiplier 1 the retry timeout becomes 40000
        // + 40000 × 1 = 80000 ms.
        unitRequest.setRetryPolicy(new DefaultRetryPolicy(40000, 1 , 1f));
        mRequestQueue.add(unitRequest);
    }

    /**
     * GETs detailed channel data for unit and merges it in through
     * JsonParseUtils.updateChannelsDetails. Success and parse failure report to
     * onUpdateChannelDetailsFromREST. Request errors instead report to onUpdateUnitDetailsFromRest
     * with 103, 400 or 102 and the unit as object, so the unit-details error handling also
     * receives channel-detail errors. A null unit returns without any callback.
     */
    private void getChannelDetailsForUnit(Context context, final Unit unit, final ResourcesManager caller){
        if(unit == null) {
            CustomLogging.logDebug(TAG, "Failed to get channel details for unit");
            return;
        }
        CustomLogging.logDebug(TAG, "getChannelDetails for " + unit.getUnitName());

        String url = Constants.getChannelsDetailsUrl(context, unit.getUnitId());

        JsonArrayRequest channelsRequest = new BearerJsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        CustomResponse customResponse = new CustomResponse(true, 100, null);

                        CustomLogging.logDebug(TAG, "Got channel details for unit id: " + unit.getUnitId() + ": " + response.toString());

                        try {
                            // Mutates the shared Unit. The same object is passed to the caller,
                            // which therefore sees the fields from getUnitDetails plus these
                            // channel details.
                            JsonParseUtils.updateChannelsDetails(unit, response);
                            customResponse.setObject(unit);
                        }
                        catch (JSONException e){
                            CustomLogging.logDebug(TAG, "Failed to parse channel details json: " + e);
                            customResponse.setSuccess(false);
                        }

                        caller.onUpdateChannelDetailsFromREST(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "Failed to get unit channels details - " + error.toString());
                        //error 103: Unit Details
                        CustomResponse customResponse = new CustomResponse(false, 103, unit);
                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            customResponse.setCode(400);
                        }
                        //error 102: Server Error
                        else if(error instanceof ServerError){
                            customResponse.setCode(102);
                        }
                        //Login was not successful - probably the bearer token timed out
                        else if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onUpdateUnitDetailsFromRest(customResponse);
                    }
                }
        ){
            //add app id token header
            @Override
            public Map<String, String> getHeaders(){
                // Adds Application-Id to the bearer map from BearerJsonArrayRequest, as the
                // single-unit request does.
                Map<String, String> headers = super.getHeaders();
                headers.put("Application-Id", "YOUR_APPLICATION_ID");
                return headers;
            }
        };

        mRequestQueue.add(channelsRequest);
    }

    /**
     * GETs the unit's channel list for the single-unit flow and parses it into unit. It reports
     * through onUpdateChannelListFromRest with the unit as object in every case. Parse or request
     * failure gives 103, network errors 400, server errors 102. unit must be non-null, because its
     * id is read before the request exists.
     */
    public void getUnitChannelsList(final Context context, final Unit unit, final ResourcesManager caller){
        String url = Constants.getSingleUnitChannelsUrl(context, unit.getUnitId());

        JsonArrayRequest unitChannelsRequest = new BearerJsonArrayRequest(Request.Method.GET, url,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        CustomLogging.logDebug(TAG, "Got channel list response for single unit flow: " + response.toString());
                        CustomResponse customResponse = new CustomResponse(true, 100, unit);
                        try {
                            // On a JSONException unit may be partly updated, and the response
                            // still carries it, marked unsuccessful with 103.
                            JsonParseUtils.parseSingeUnitChannelsJson(response, unit);
                        }
                        catch (JSONException e){
                            CustomLogging.logDebug(TAG, "Failed to get channels for single unit flow: " + e.toString());
                            customResponse.setSuccess(false);
                            customResponse.setCode(103);
                        }
                        caller.onUpdateChannelListFromRest(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "Got channel list error for single unit flow: " + error.toString());
                        CustomResponse customResponse = new CustomResponse(false, 103, unit);
                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            customResponse.setCode(400);
                        }
                        //error 102: Server Error
                        else if(error instanceof ServerError){
                            customResponse.setCode(102);
                        }
                        //Login was not successful - probably the bearer token timed out
                        else if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onUpdateChannelListFromRest(customResponse);
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = super.getHeaders();
                params.put("Application-Id", "YOUR_APPLICATION_ID");
                return params;
            }
        };

        mRequestQueue.add(unitChannelsRequest);
    }

    /**
     * GETs the unit's capabilities and parses them into unit, reporting through
     * onCapabilitiesDataChanged. Success has the unit as object, and errors carry it with 103, 400
     * or 102. unit must be non-null, since its id builds the URL.
     */
    public void getUnitCapabilities(Context context, final Unit unit, final ResourcesManager caller){
        String url = Constants.getUnitCapabilitiesUrl(context, unit.getUnitId());

        JsonObjectRequest capabilitiesRequest = new BearerJsonObjectRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(unit == null) {
                        CustomLogging.logDebug(TAG, "Failed to get capabilities for unit");
                        return;
                    }
                    CustomResponse customResponse = new CustomResponse(true, 100, null);

                    CustomLogging.logDebug(TAG, "Got capabilities for unit id: " + unit.getUnitId() + ": " + response.toString());
                    try {
                        // A parse failure reports success false but keeps code 100 and no object,
                        // while request errors use 103.
                        JsonParseUtils.parseCapabilitiesJson(response, unit);
                        customResponse.setObject(unit);
                    }
                    catch (JSONException e){
                        CustomLogging.logDebug(TAG, "Failed to parse capabilities JSON: " + e.getLocalizedMessage());
                        customResponse.setSuccess(false);
                    }

                    caller.onCapabilitiesDataChanged(customResponse);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //handle error
                    //error 103: Unit Details
                    CustomResponse customResponse = new CustomResponse(false, 103, unit);
                    //error 400: No connection
                    if(error instanceof TimeoutError || error instanceof NoConnectionError){
                        customResponse.setCode(400);
                    }
                    //error 102: Server Error
                    else if(error instanceof ServerError){
                        customResponse.setCode(102);
                    }
                    //Login was not successful - probably the bearer token timed out
                    else if (error instanceof AuthFailureError) {
                        reLoginOnAuthFail();
                    }

                    caller.onCapabilitiesDataChanged(customResponse);
                }
            }
        );
        // Bypasses Volley's response cache for this GET, so each call goes to the server and never
        // receives an earlier cached capability set.
        capabilitiesRequest.setShouldCache(false);
        mRequestQueue.add(capabilitiesRequest);
    }

    /**
     * POSTs a one-item unit id list and lets JsonParseUtils.getPreviewLinks store the returned
     * links on unit. The result goes to onUpdatePreviewLinksFromRest with no object, so the caller
     * reads the links from the unit. Codes are 100, 105 for a parse or request error, and 400 for
     * network errors.
     */
    public void getUnitPreviewUrls(Context context, final Unit unit, final ResourcesManager caller){
        String url = Constants.getUnitPreviewLinks(context);

        JSONObject jsonBody = new JSONObject();
        try {
            JSONArray unitIds = new JSONArray();
            // For a unit id "abc" the body becomes {"bossIds":["abc"]}.
            unitIds.put(unit.getUnitId());
            jsonBody.put("bossIds", unitIds);
        }catch (JSONException e){
            CustomLogging.logDebug(TAG, "getUnitPreviewUrls: Could not create preview request body - "
                    + e.getLocalizedMessage());
        }

        JsonObjectRequest previewUrlRequest = new BearerJsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomLogging.logDebug(TAG, "Got preview links url response: " + response.toString());
                        CustomResponse customResponse = new CustomResponse(true, 100, null);

                        try {
                            JsonParseUtils.getPreviewLinks(unit, response);
                        }
                        catch (JSONException e){
                            CustomLogging.logDebug(TAG, "Could not parse preview response - " +
                                    e.getLocalizedMessage());
                            // A parse failure reports success false with 105, as request errors
                            // do (or 400).
                            customResponse.setSuccess(false);
                            customResponse.setCode(105);
                        }

                        caller.onUpdatePreviewLinksFromRest(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomResponse customResponse = new CustomResponse(false, 105, null);
                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            customResponse.setCode(400);
                        }
                        //Login was not successful - probably the bearer token timed out
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onUpdatePreviewLinksFromRest(customResponse);
                    }
                }
        );

        mRequestQueue.add(previewUrlRequest);
    }

    /**
     * GETs the LAN interface of unitId at the port held by unitInterfaceLan, and writes the reply
     * into that same object. onUpdateInterfaceConfigurationFromRest receives no object, so the
     * caller reads the interface it passed in. Codes are 100, 104 for a parse or request failure,
     * and 400 for network failures.
     */
    public void updateLanInterfaceDetails(Context context,
                                          String unitId,
                                          final UnitInterfaceLan unitInterfaceLan,
                                          final ResourcesManager caller) {
        String url = Constants.getLANDetailsUrl(context, unitId, unitInterfaceLan.getPort());

        JsonObjectRequest lanInterfaceRequest = new BearerJsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomLogging.logDebug(TAG, "Received interface details json: " + response.toString());
                        CustomResponse customResponse = new CustomResponse(true, 100, null);

                        try {
                            // Fills the caller's object in place; a JSONException may leave it
                            // with some fields updated.
                            JsonParseUtils.updateLanInterfaceDetails(unitInterfaceLan, response);
                        }
                        catch (JSONException e){
                            CustomLogging.logDebug(TAG, "Could not parse interface details Json: " + e);
                            customResponse.setSuccess(false);
                            customResponse.setCode(104);
                        }

                        caller.onUpdateInterfaceConfigurationFromRest(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "onErrorResponse: " + error.toString());
                        CustomResponse customResponse = new CustomResponse(false, 104, null);
                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            customResponse.setCode(400);
                        }
                        //Login was not successful - probably the bearer token timed out
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onUpdateInterfaceConfigurationFromRest(customResponse);
                    }
                }
        );

        mRequestQueue.add(lanInterfaceRequest);
    }

    /**
     * The modem version of updateLanInterfaceDetails, with the same callback and codes. The
     * response alone does not say which interface type answered.
     */
    public void updateModemInterfaceDetails(Context context,
                                            String unitId,
                                            final UnitInterfaceModem unitInterfaceModem,
                                            final ResourcesManager caller) {
        String url = Constants.getModemDetailsUrl(context, unitId, unitInterfaceModem.getPort());

        JsonObjectRequest modemInterfaceRequest = new BearerJsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomLogging.logDebug(TAG, "onResponse: modem details: " + response.toString());
                        CustomResponse customResponse = new CustomResponse(true, 100, null);

                        try {
                            JsonParseUtils.updateModemInterfaceDetails(unitInterfaceModem, response);
                        }
                        catch (JSONException e){
                            CustomLogging.logDebug(TAG, "Could not parse interface details Json: " + e);
                            customResponse.setSuccess(false);
                            customResponse.setCode(104);
                        }

                        caller.onUpdateInterfaceConfigurationFromRest(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "onErrorResponse: error getting modem details: " + error.toString());
                        CustomResponse customResponse = new CustomResponse(false, 104, null);
                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            customResponse.setCode(400);
                        }
                        //Login was not successful - probably the bearer token timed out
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onUpdateInterfaceConfigurationFromRest(customResponse);
                    }
                }
        );

        mRequestQueue.add(modemInterfaceRequest);
    }

    /**
     * GETs the Wi-Fi network entries for the interface's port. unitInterfaceWifi only supplies the
     * port. The list returned by JsonParseUtils.updateWifiInterfaceDetails becomes the response
     * object, reported through the same callback as the LAN and modem reads. Codes are 100, 104
     * for a parse or request failure, and 400 for network errors. A request error carries no list
     * at all.
     */
    public void updateWifiInterfaceDetails(Context context,
                                           String unitId,
                                           final UnitInterfaceWifi unitInterfaceWifi,
                                           final ResourcesManager caller) {
        String url = Constants.getWifiDetailsUrl(context, unitId, unitInterfaceWifi.getPort());

        JsonArrayRequest wifiDetailsRequest = new BearerJsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        CustomResponse customResponse = new CustomResponse(true, 100, null);
                        List<UnitInterfaceWifi> wifiList = new ArrayList<>();
                        CustomLogging.logDebug(TAG, "onResponse: wifi response " + response.toString());
                        try {
                            // If parsing throws, the caller receives the empty list created above
                            // with success false and code 104.
                            wifiList = JsonParseUtils.updateWifiInterfaceDetails(response);
                        }
                        catch (JSONException e){
                            CustomLogging.logDebug(TAG, "Could not parse interface details Json: " + e);
                            customResponse.setSuccess(false);
                            customResponse.setCode(104);
                        }
                        // Set outside the try, so the object slot is filled on both outcomes,
                        // never null after a parse.
                        customResponse.setObject(wifiList);
                        caller.onUpdateInterfaceConfigurationFromRest(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "onErrorResponse: " + error.toString());
                        CustomResponse customResponse = new CustomResponse(false, 104, null);
                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            customResponse.setCode(400);
                        }
                        //Login was not successful - probably the bearer token timed out
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onUpdateInterfaceConfigurationFromRest(customResponse);
                    }
                }
        );

        mRequestQueue.add(wifiDetailsRequest);
    }

    /**
     * PUTs the network settings of unitInterfaceWifi, written by JsonParseUtils, to a URL keyed by
     * port and SSID. The raw reply JSON is the success object, and an empty body arrives as an
     * empty object. Errors give 250, or 400 for network failures.
     */
    public void updateWifiInterfaceChangeNetwork(Context context,
                                                 String unitId,
                                                 final UnitInterfaceWifi unitInterfaceWifi,
                                                 final ResourcesManager caller) {
        String url = Constants.getWifiChangeNetworkUrl(context, unitId, unitInterfaceWifi.getPort(),
                unitInterfaceWifi.getSsid());
        JSONObject jsonBody = new JSONObject();
        try {
            // A failure here is only printed, and the PUT is still sent with the fields written
            // before the exception.
            JsonParseUtils.updateWifiInterfaceChangeNetwork(jsonBody, unitInterfaceWifi);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest changeNetwork = new BearerJsonObjectRequest(Request.Method.PUT, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomResponse customResponse = new CustomResponse(true, 100, response);
                        caller.onUpdateWifiInterfaceChangeNetworkFromRest(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "onErrorResponse: " + error.toString() + " ");
                        error.printStackTrace();

                        CustomResponse customResponse = new CustomResponse(false, 250, null);
                        //error 400: No connection
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            customResponse.setCode(400);
                        }
                        //Login was not successful - probably the bearer token timed out
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onUpdateWifiInterfaceChangeNetworkFromRest(customResponse);
                    }
                }
        );

        mRequestQueue.add(changeNetwork);
    }

    /**
     * DELETEs the network at the same port-and-SSID URL that updateWifiInterfaceChangeNetwork
     * writes. Success passes the reply to onDeleteWifiInterfaceNetworkFromRest; a bodiless reply
     * becomes an empty JSON object through BearerJsonObjectRequest. Errors give 260, or 400 for
     * network failures.
     */
    public void deleteWifiInterfaceNetwork(Context context,
                                           String unitId,
                                           final UnitInterfaceWifi unitInterfaceWifi,
                                           final ResourcesManager caller) {
        CustomLogging.logDebug(TAG, "deleteWifiInterfaceNetwork: ");

        String url = Constants.getWifiChangeNetworkUrl(context, unitId, unitInterfaceWifi.getPort(),
                unitInterfaceWifi.getSsid());

        JsonObjectRequest deleteNetwork = new BearerJsonObjectRequest(Request.Method.DELETE, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomResponse customResponse = new CustomResponse(true, 100, response);
                        caller.onDeleteWifiInterfaceNetworkFromRest(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "onErrorResponse: " + error.toString() +" "+ error.getMessage());

                        CustomResponse customResponse = new CustomResponse(false, 260, null);
                        //error 400: No connection
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            customResponse.setCode(400);
                        }
                        //Login was not successful - probably the bearer token timed out
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onDeleteWifiInterfaceNetworkFromRest(customResponse);
                    }
                }
        );

        mRequestQueue.add(deleteNetwork);
    }

    /**
     * GETs the status of the Wi-Fi interface at its port and parses it into unitInterfaceWifi,
     * which becomes the response object on success. Failures use 255, or 400 for network errors.
     */
    public void getWifiInterfaceStatus(Context context,
                                       String unitId,
                                       final UnitInterfaceWifi unitInterfaceWifi,
                                       final ResourcesManager caller) {
        String url = Constants.getWifiInterfaceStatusUrl(context, unitId, unitInterfaceWifi.getPort());

        JsonObjectRequest wifiStatusRequest = new BearerJsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomLogging.logDebug(TAG, "Received wifi interface status json: " + response.toString());
                        CustomResponse customResponse = new CustomResponse(true, 100, null);

                        try {
                            JsonParseUtils.parseWifiInterface(unitInterfaceWifi, response);
                            customResponse.setObject(unitInterfaceWifi);
                        }
                        catch (JSONException e){
                            CustomLogging.logDebug(TAG, "Could not parse wifi interface status json Json: " + e);
                            customResponse.setSuccess(false);
                            customResponse.setCode(255);
                        }

                        caller.onGetWifiInterfaceStatusFromRest(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "onErrorResponse: " + error.toString());
                        CustomResponse customResponse = new CustomResponse(false, 255, null);
                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            customResponse.setCode(400);
                        }
                        //Login was not successful - probably the bearer token timed out
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onGetWifiInterfaceStatusFromRest(customResponse);
                    }
                }
        );

        mRequestQueue.add(wifiStatusRequest);
    }

    /**
     * PUTs the status from unitInterfaceWifi to the same URL that getWifiInterfaceStatus reads.
     * Success reports the object that was passed in, not the server's reply. Errors share code 255
     * with the read call, and 400 for network failures.
     */
    public void updateWifiInterfaceStatus(Context context,
                                          String unitId,
                                          final UnitInterfaceWifi unitInterfaceWifi,
                                          final ResourcesManager caller) {
        String url = Constants.getWifiInterfaceStatusUrl(context, unitId, unitInterfaceWifi.getPort());

        JSONObject jsonBody = new JSONObject();

        try {
            JsonParseUtils.updateWifiInterfaceStatus(jsonBody, unitInterfaceWifi);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest wifiInterfaceRequest = new BearerJsonObjectRequest(Request.Method.PUT, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomResponse customResponse = new CustomResponse(true, 100, null);
                        // The caller gets back the values it sent; the server's reply is not
                        // parsed into the interface.
                        customResponse.setObject(unitInterfaceWifi);
                        caller.onUpdateWifiInterfaceStatusFromRest(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "onErrorResponse: " + error.toString());
                        CustomResponse customResponse = new CustomResponse(false, 255, null);
                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            customResponse.setCode(400);
                        }
                        //Login was not successful - probably the bearer token timed out
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onUpdateWifiInterfaceStatusFromRest(customResponse);
                    }
                }
        );

        mRequestQueue.add(wifiInterfaceRequest);
    }

    /**
     * Starts a fresh login on the constructor's manager. Each call starts its own login, and the
     * failed request is not resent from here; any repeat is left to the code behind the callbacks.
     */
    private void reLoginOnAuthFail(){
        CustomLogging.logDebug(TAG, "reLoginOnAuthFail: Bearer token invalidated, " +
                "re-logging in to get a new one");
        mResourcesManager.login();
    }

    /**
     * PUTs the delay value into the unit resource. Success is ignored, errors are only logged, and
     * an auth failure starts a re-login. No caller is notified either way.
     */
    public void setUnitDelay(Context context,
                             Unit unit,
                             int delay){
        String url = Constants.getUnitUrl(context, unit.getUnitId());

        JSONObject jsonBody = new JSONObject();

        try {
            JsonParseUtils.setUnitDelay(jsonBody, delay);
            CustomLogging.logDebug(TAG, "Unit delay jsonObject: " + jsonBody.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest setDelayRequest = new BearerJsonObjectRequest(Request.Method.PUT, url,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, error.toString());
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                    }
                }
        );
        // The unit URL is shared with setUnitSelectedChannel. The two PUTs carry different bodies
        // and are sent independently, with no ordering between them.
        mRequestQueue.add(setDelayRequest);
    }

    /**
     * PUTs the operational mode to the unit's mode URL. Success is silent. Only a ClientError,
     * which in Volley is a 4xx other than 401 or 403, reports back: it logs the body and reports
     * 106 through onUpdateUnitConfigurationFromREST. Timeouts and 5xx replies reach no callback.
     */
    public void setUnitOperationalMode(Context context,
                                       Unit unit,
                                       UnitOperationalMode operationalMode,
                                       final ResourcesManager caller){
        String url = Constants.getUnitOperationalModeUrl(context, unit.getUnitId());

        JSONObject jsonBody = new JSONObject();

        try {
            JsonParseUtils.updateUnitOperationalMode(jsonBody, operationalMode);
            CustomLogging.logDebug(TAG, "Unit operational mode jsonObject: " + jsonBody.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest setOpModeRequest = new BearerJsonObjectRequest(Request.Method.PUT, url,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        if(error instanceof ClientError) {
                            byte[] rawResponse = error.networkResponse.data;
                            // Decoded as UTF-8 explicitly, where the login error paths use the
                            // platform default.
                            String response = new String(rawResponse, StandardCharsets.UTF_8);
                            CustomLogging.logDebug(TAG, "Failed to set op mode: " + response);
                            CustomResponse customResponse = new CustomResponse(false, 106, null);
                            caller.onUpdateUnitConfigurationFromREST(customResponse);
                        }
                    }
                }
        );
        mRequestQueue.add(setOpModeRequest);
    }

    /**
     * PUTs the store-and-forward quality. Like setUnitDelay it reports nothing back, and only auth
     * failures lead to any action.
     */
    public void setUnitStoreAndForwardQuality(Context context,
                                              Unit unit,
                                              UnitStoreAndForwardQuality storeAndForwardQuality){
        String url = Constants.getUnitStoreAndForwardQualityUrl(context, unit.getUnitId());

        JSONObject jsonBody = new JSONObject();

        try {
            JsonParseUtils.updateUnitStoreAndForwardQuality(jsonBody, storeAndForwardQuality);
            CustomLogging.logDebug(TAG, "Unit store and forward quality jsonObject: " + jsonBody.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest setStorageRequest = new BearerJsonObjectRequest(Request.Method.PUT, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, error.toString());
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                    }
                }
        );
        mRequestQueue.add(setStorageRequest);
    }

    //V2 version of the same request
    public void setUnitStoreAndForwardQualityV2(Context context,
                                              Unit unit,
                                              UnitStoreAndForwardQuality storeAndForwardQuality){
        // Differs from setUnitStoreAndForwardQuality in its URL, its body builder and the extra
        // Application-Id header; the response handling is the same.
        String url = Constants.getUnitStoreAndForwardQualityV2Url(context, unit.getUnitId());

        JSONObject jsonBody = new JSONObject();

        try {
            JsonParseUtils.updateUnitStoreAndForwardQualityV2(jsonBody, storeAndForwardQuality);
            CustomLogging.logDebug(TAG, "Unit store and forward quality jsonObject: " + jsonBody.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest setStorageRequest = new BearerJsonObjectRequest(Request.Method.PUT, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, error.toString());
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() {
                // The try exists because BearerJsonObjectRequest.getHeaders declares
                // AuthFailureError. Its shown body does not throw, so this returns the bearer map
                // plus Application-Id.
                try {
                    Map<String, String> headers = super.getHeaders();
                    headers.put("Application-Id", "YOUR_APPLICATION_ID");
                    return headers;
                }catch(com.android.volley.AuthFailureError e){}
               return new HashMap<>();
            }
        };
        mRequestQueue.add(setStorageRequest);
    }

    /**
     * PUTs the chosen channel into the unit resource, the URL setUnitDelay also writes. It sends
     * no callback and starts a re-login on an auth failure.
     */
    public void setUnitSelectedChannel(Context context,
                                       Unit unit,
                                       Channel selectedChannel){
        String url = Constants.getUnitUrl(context, unit.getUnitId());

        JSONObject jsonBody = new JSONObject();

        try {
            JsonParseUtils.setUnitSelectedChannel(jsonBody, selectedChannel);
            CustomLogging.logDebug(TAG, "Channel select jsonObject: " + jsonBody.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest setChannelRequest = new BearerJsonObjectRequest(Request.Method.PUT, url,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, error.toString());
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                    }
                }
        );
        mRequestQueue.add(setChannelRequest);
    }

    /**
     * POSTs to the unit's stream URL, and stopUnitStream sends DELETE to the same URL. Results
     * only reach the log, and an auth failure starts a re-login.
     */
    public void startUnitStream(Context context,
                                Unit unit){
        String url = Constants.getUnitStreamUrl(context, unit.getUnitId());

        JSONObject jsonObject = new JSONObject();

        // An empty JSONObject rather than null, so the POST carries "{}" as its body.
        JsonObjectRequest startStreamRequest = new BearerJsonObjectRequest(Request.Method.POST, url,
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomLogging.logDebug(TAG, "Start response: " + response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "+++++++++=c ====++++++++++++ got an error on Start stream: " + error.toString());
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                    }
                }
        );
        mRequestQueue.add(startStreamRequest);
    }

    public void stopUnitStream(Context context,
                               Unit unit){
        String url = Constants.getUnitStreamUrl(context, unit.getUnitId());

        // A reply with no body counts as success here, because BearerJsonObjectRequest turns it
        // into an empty object instead of a parse error.
        JsonObjectRequest stopStreamRequest = new BearerJsonObjectRequest(Request.Method.DELETE,
                url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, error.toString());
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                    }
                }
        );
        mRequestQueue.add(stopStreamRequest);
    }

    /**
     * PUTs the LAN settings built by JsonParseUtils.setLanInterfaceConfig. It reports 300 on
     * success or 301 on any error through onSetLanInterfaceConfigurationFromRest, with no separate
     * code for network failures. An auth failure both starts a re-login and reports 301.
     */
    public void setLanInterfaceConfig(Context context,
                                      UnitInterfaceLan unitInterfaceLan,
                                      String unitId,
                                      final ResourcesManager caller) {

        String url = Constants.getLANDetailsUrl(context, unitId, unitInterfaceLan.getPort());

        JSONObject jsonObject = new JSONObject();

        try {
            JsonParseUtils.setLanInterfaceConfig(jsonObject, unitInterfaceLan);
            CustomLogging.logDebug(TAG, "Lan config json: " + jsonObject.toString());
        }catch (JSONException e){
            CustomLogging.logDebug(TAG, "setLanInterfaceConfig: Failed to parse Lan details: " + e);
        }

        JsonObjectRequest lanConfigRequest = new BearerJsonObjectRequest(Request.Method.PUT,
                url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomLogging.logDebug(TAG, "Update Lan interface result: " + response.toString());
                        // Success here is 300, not the 100 most reads use, so the caller's handler
                        // must check this pair of codes.
                        CustomResponse customResponse = new CustomResponse(true, 300, null);
                        caller.onSetLanInterfaceConfigurationFromRest(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "Update Lan interface failed: " + error.toString());
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                        CustomResponse customResponse = new CustomResponse(false, 301, null);
                        caller.onSetLanInterfaceConfigurationFromRest(customResponse);
                    }
                }
        ) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                // Keeps the bearer entry from super and adds an explicit JSON Content-Type to the
                // same map.
                Map<String, String> params = super.getHeaders();
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        mRequestQueue.add(lanConfigRequest);
    }

    /**
     * The modem version of setLanInterfaceConfig, with the same codes 300 and 301. It also reports
     * through the LAN callback, so one handler serves both interface types.
     */
    public void setModemInterfaceConfig(Context context,
                                      UnitInterfaceModem unitInterfaceModem,
                                      String unitId,
                                      final ResourcesManager caller) {

        String url = Constants.getModemDetailsUrl(context, unitId, unitInterfaceModem.getPort());

        JSONObject jsonObject = new JSONObject();

        try {
            JsonParseUtils.setModemInterfaceConfig(jsonObject, unitInterfaceModem);
            CustomLogging.logDebug(TAG, "Modem config json: " + jsonObject.toString());
        }catch (JSONException e){
            CustomLogging.logDebug(TAG, "setModemInterfaceConfig: Failed to parse Lan details: " + e);
        }

        JsonObjectRequest modemConfigRequest = new BearerJsonObjectRequest(Request.Method.PUT,
                url, jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomLogging.logDebug(TAG, "Update Modem interface result: " + response.toString());
                        CustomResponse customResponse = new CustomResponse(true, 300, null);
                        caller.onSetLanInterfaceConfigurationFromRest(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "Update Modem interface failed: " + error.toString());
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                        CustomResponse customResponse = new CustomResponse(false, 301, null);
                        caller.onSetLanInterfaceConfigurationFromRest(customResponse);
                    }
                }
        );
        mRequestQueue.add(modemConfigRequest);
    }

    /**
     * Checks previewUrl with a plain GET that sends no bearer header. If the reply succeeds and
     * the unit has no active type yet, it records activePreviewUrlType. With several checks in
     * flight, the first success to arrive sets the type and later ones leave it unchanged.
     * Failures are only logged, apart from the re-login on an auth failure.
     */
    public void verifyPreviewLink(final Unit unit, String previewUrl, final String activePreviewUrlType){
        StringRequest previewLinkRequest = new StringRequest(Request.Method.GET, previewUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (unit.getActivePreviewUrlType() == null) {
                            unit.setActivePreviewUrlType(activePreviewUrlType);
                            CustomLogging.logDebug(TAG, "Setting activePreviewUrlType to " + activePreviewUrlType);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "Setting activePreviewUrlType error: " + error.toString());
                        if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }
                    }
                }
        );

        mRequestQueue.add(previewLinkRequest);
    }

    /**
     * GETs metadata for metadataUnitId and parses it into a new UnitMetadata tagged with that id,
     * reported through onGetMetadataFromRest. Codes are 100, 470 for a parse or request failure,
     * 400 for network errors, and 475 for server errors, including 4xx replies, since ClientError
     * is a ServerError.
     */
    public void getMetadata(Context context,
                            final String metadataUnitId,
                            final ResourcesManager caller){
        String url = Constants.getMetadata(context, metadataUnitId);

        CustomLogging.logDebug(TAG, "Rest call to get unit metadata");
        BearerJsonObjectRequest metadataRequest = new BearerJsonObjectRequest(Request.Method.GET, url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomLogging.logDebug(TAG, "Response to get unit metadata: " + response.toString());
                        try {
                            // The id is set before parsing, so it is present on the reported
                            // object whatever fields the reply lacks. On a JSONException this
                            // object is dropped and the response has no object.
                            UnitMetadata metadata = new UnitMetadata();
                            metadata.setMetadataUnitId(metadataUnitId);
                            CustomResponse customResponse = new CustomResponse(true, 100, null);
                            CustomLogging.logDebug(TAG, "Got metadata: " + response.toString());
                            JsonParseUtils.getUnitMetadata(metadata, response);
                            customResponse.setObject(metadata);
                            caller.onGetMetadataFromRest(customResponse);
                        }catch (JSONException e){
                            CustomResponse customResponse = new CustomResponse(false, 470, null);
                            caller.onGetMetadataFromRest(customResponse);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "Failed to get unit metadata: " + error.toString());

                        CustomResponse errorResponse = new CustomResponse(false, 470, null);
                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            errorResponse.setCode(400);
                        }
                        //error 475: Server Error
                        else if(error instanceof ServerError){
                            errorResponse.setCode(475);
                        }
                        //Login was not successful - probably the bearer token timed out
                        else if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onGetMetadataFromRest(errorResponse);
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() {
                try {
                    // As in setUnitStoreAndForwardQualityV2, the catch only satisfies the declared
                    // exception; the map returned holds the bearer entry plus Application-Id.
                    Map<String, String> headers = super.getHeaders();
                    headers.put("Application-Id", "YOUR_APPLICATION_ID");
                    return headers;
                }catch(com.android.volley.AuthFailureError e){}
                return new HashMap<>();
            }
        };

        mRequestQueue.add(metadataRequest);
    }

    /**
     * PUTs unitMetadata to the URL getMetadata reads, and the reply JSON is the success object for
     * onInsertOrUpdateUnitMetadataFromRest. Errors give 480, 400 for network errors, and 475 for
     * server errors, with a re-login on an auth failure.
     */
    public void insertOrUpdateUnitMetadata(Context context,
                                           UnitMetadata unitMetadata,
                                           boolean isNewMetadata,
                                           final ResourcesManager caller){
        String url = Constants.getMetadata(context, unitMetadata.getMetadataUnitId());

        JSONObject jsonBody = new JSONObject();

        try {
            // If serialising throws, the error is printed and the PUT goes out with the fields
            // written so far.
            JsonParseUtils.updateUnitMetadata(jsonBody, unitMetadata);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        BearerJsonObjectRequest metadataRequest = new BearerJsonObjectRequest(Request.Method.PUT,
                url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CustomResponse customResponse = new CustomResponse(true, 100, response);
                        caller.onInsertOrUpdateUnitMetadataFromRest(customResponse);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "Response to insert or update unit metadata. onErrorResponse: " + error.toString() + " ");
                        error.printStackTrace();

                        CustomResponse errorResponse = new CustomResponse(false, 480, null);
                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            errorResponse.setCode(400);
                        }
                        //error 475: Server Error
                        else if(error instanceof ServerError){
                            errorResponse.setCode(475);
                        }
                        //Login was not successful - probably the bearer token timed out
                        else if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onInsertOrUpdateUnitMetadataFromRest(errorResponse);
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() {
                try {
                    Map<String, String> headers = super.getHeaders();
                    headers.put("Application-Id", "YOUR_APPLICATION_ID");
                    return headers;
                }catch(com.android.volley.AuthFailureError e){}
                return new HashMap<>();
            }
        };
        mRequestQueue.add(metadataRequest);
    }

    /**
     * GETs the video return channel list for unitId, and the result of parseVideoReturnChannelList
     * is the success object. Failures report 490, or 400 for network errors. There is no
     * server-error branch, so 5xx replies keep 490.
     */
    public void getVRChannelList(Context context, String unitId, final ResourcesManager caller){
        String url = Constants.getVrList(context, unitId);

        CustomLogging.logDebug(TAG, "Rest call to get Video return channels");
        BearerJsonArrayRequest vrListRequest = new BearerJsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        CustomLogging.logDebug(TAG, "Response to get Video Return Channels: " + response.toString());
                        try {
                            CustomResponse customResponse = new CustomResponse(true, 100, null);
                            customResponse.setObject(JsonParseUtils.parseVideoReturnChannelList(response));
                            caller.onVRListUpdatedFromREST(customResponse);
                        }catch (JSONException e){
                            CustomLogging.logDebug(TAG, "Failed to parse Video Return channel list: " + e.toString());
                            CustomResponse errorResponse = new CustomResponse(false, 490, null);
                            caller.onVRListUpdatedFromREST(errorResponse);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CustomLogging.logDebug(TAG, "Failed to get video return channels: " + error.toString());

                        CustomResponse errorResponse = new CustomResponse(false, 490, null);
                        //error 400: No connection
                        if(error instanceof TimeoutError || error instanceof NoConnectionError){
                            errorResponse.setCode(400);
                        }
                        //Login was not successful - probably the bearer token timed out
                        else if (error instanceof AuthFailureError) {
                            reLoginOnAuthFail();
                        }

                        caller.onVRListUpdatedFromREST(errorResponse);
                    }
                }
        ){
            @Override
            public Map<String, String> getHeaders() {
                // BearerJsonArrayRequest.getHeaders declares no checked exception, so unlike the
                // object-request overrides this needs no try block.
                Map<String, String> headers = super.getHeaders();
                headers.put("Application-Id", "YOUR_APPLICATION_ID");
                return headers;
            }
        };

        mRequestQueue.add(vrListRequest);
    }

    /*  *************************************
     *  Custom JsonRequests classes to add bearer token to header
     *  *************************************   */

    private class BearerJsonObjectRequest extends JsonObjectRequest{

        /**
         * Inner non-static class, so each instance reads the enclosing RestAPI's mBearerToken. The
         * log line prints method as Volley's integer constant, for example 0 for GET and 2 for
         * PUT, at construction, before the request is queued.
         */
        BearerJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
            CustomLogging.logDebug("VolleyJsonRequest", "Sent " + method + " request to: " + url);
        }

        //add bearer token header
        @Override
        public Map<String, String> getHeaders()  throws com.android.volley.AuthFailureError {
            // Builds a new map holding only the Authorization entry, replacing Volley's default
            // headers. Subclasses that call super can add entries without affecting other
            // requests.
            Map<String, String> params = new HashMap<>();
            params.put("Authorization", "Bearer " + mBearerToken);
            return params;
        }

        //an empty body is treated as an empty JSON object
        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            // JsonObjectRequest would pass an empty body to the JSON parser, which throws, so a
            // successful bodiless reply such as a 204 would reach the error listener. Returning an
            // empty object keeps such replies on the success path.
            if (response.data == null || response.data.length == 0) {
                return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
            } else {
                return super.parseNetworkResponse(response);
            }
        }
    }

    /**
     * Array version of BearerJsonObjectRequest, used for endpoints that return JSON arrays. Its
     * getHeaders declares no checked exception, so the anonymous subclasses above can call
     * super.getHeaders() without a try block.
     */
    private class BearerJsonArrayRequest extends JsonArrayRequest{

        BearerJsonArrayRequest(int method, String url, JSONArray jsonRequest, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
            CustomLogging.logDebug("VolleyJsonRequest", "Sent " + method + " request to: " + url);
        }

        //add bearer token header
        @Override
        public Map<String, String> getHeaders(){
            // The token is read here at send time, as in the object version, so a re-login that
            // finishes before this request is sent is picked up.
            Map<String, String> params = new HashMap<>();
            params.put("Authorization", "Bearer " + mBearerToken);
            return params;
        }

        //an empty body is treated as an empty JSON array
        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
            // An empty body becomes an empty JSONArray. In getSingleUnitForUser that then throws
            // on index 0 and reports 105, instead of a ParseError reaching the error listener.
            if (response.data == null || response.data.length == 0) {
                return Response.success(new JSONArray(), HttpHeaderParser.parseCacheHeaders(response));
            } else {
                return super.parseNetworkResponse(response);
            }
        }
    }
}
