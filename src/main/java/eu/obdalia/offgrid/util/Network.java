/*
 * Sends JSON POST requests to the game server through one shared Volley queue and applies the
 * common parts of each answer before handing it to the caller. Callers build the body from
 * getBaseRequest, which adds device and user data, then call performNetworkRequest with an
 * endpoint name, a message id and an optional success listener. A parsed answer may carry the
 * server time and a session, both stored in Db, and its result code then selects sign-in,
 * name-taken, data-storing, upgrade or error handling. Failure messages reach MessageQueue only
 * for a non-zero message id, and request data sent to crash reports has its "user" object removed.
 */
package eu.obdalia.offgrid.util;

import android.content.pm.PackageInfo;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.lib.signin.SignInUsingCredentialManager;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.GameRoundInfo;
import eu.obdalia.offgrid.data.OGMessage;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Network {

    /**
     * Shared by all requests and built from the application context, so it outlives any activity.
     */
    RequestQueue queue;
    Db db;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile Network INSTANCE = null;

    /**
     * Lazy singleton: the lock is taken only while INSTANCE is still null, and the second check
     * stops two racing threads from each creating one.
     */
    public static Network getInstance() {
        if (INSTANCE == null) {
            synchronized (Network.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Network();
                }
            }
        }
        return INSTANCE;
    }

    public Network() {
        queue = Volley.newRequestQueue(OffGridApplication.getInstance());
        db = Db.getInstance();
    }

    /**
     * Queues the request and returns at once; Volley later calls one of the two listeners on the
     * main thread. A messageOnErrorId of 0 means silent: no user messages for failures and no
     * Crashlytics report for unknown codes. actToHandleSignIn may be null, in which case a
     * login-required answer only shows the message.
     */
    public void performNetworkRequest(JSONObject json,
                                      String function,
                                      int messageOnErrorId,
                                      final ResponseSuccessListener successListener,
                                      MainActivity actToHandleSignIn) {
        // The base address can be overridden with the offgrid.server system property. function is
        // appended as is, so the base must end with a slash.
        String url = System.getProperty("offgrid.server", "https://game-server.example/og/") + function;

        MyJsonObjectRequest jsonRequest = new MyJsonObjectRequest(
                Request.Method.POST,
                url,
                json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        try {
                            // A missing or non-numeric r throws and lands in the outer catch as an
                            // invalid response.
                            int respNum = jsonResponse.getInt("r");
                            // get the server time
                            long timestamp = 1000 * jsonResponse.optLong("t", 0);
                            if (timestamp != 0) {
                                db.getGameRoundData().eventDb.add(new Event(Event.SERVER_TIME).setServerTime(timestamp));
                                long serverDeviation = Math.abs(timestamp - System.currentTimeMillis());
                                // 43,200,000 ms is 12 hours. A larger gap between the server and
                                // device clocks warns the user, with the gap formatted by
                                // Util.formatTime.
                                if (serverDeviation > 43200000L) {
                                    String message = OffGridApplication.getInstance()
                                            .getLocalizedString(R.string.generalDeviceTimeWrong, Util.formatTime(serverDeviation, false));
                                    MessageQueue.addMessage(new OGMessage(message, Snackbar.LENGTH_LONG).setType(OGMessage.TYPE_DATETIME));
                                }
                            }
                            // This runs before the result code is checked, so a session in the
                            // response replaces the stored one even on error codes. Without one,
                            // the stored session is kept.
                            JSONObject jsonUser = jsonResponse.optJSONObject("user");
                            if (jsonUser != null) {
                                String session = jsonUser.optString("session", null);
                                if (session != null) {
                                    db.setSessionId(session);
                                }
                            }

                            // With messageOnErrorId 0 this branch is skipped, and the code is
                            // tested against the later cases instead.
                            if (respNum == Constants.RESP_LOGIN_REQUIRED && messageOnErrorId != 0) {
                                OffGridApplication application = OffGridApplication.getInstance();
                                String message = application.getLocalizedString(messageOnErrorId) + application.getLocalizedString(R.string.generalTryAgainAfterSigningIn);
                                MessageQueue.addMessage(new OGMessage(message, Snackbar.LENGTH_LONG));
                                if (actToHandleSignIn != null) {
                                    actToHandleSignIn.signIn();
                                }
                            } else if (respNum == Constants.RESP_USERNAME_OCCUPIED) {
                                // Username is already taken, add to a list of taken names
                                String account = json
                                        .getJSONObject("data")
                                        .getJSONObject("account")
                                        .getString("un");
                                // The name comes from the request body at data.account.un, not
                                // from the response. A body without that path throws into the
                                // outer catch.
                                db.addOccupiedAccountName(account);
                            } else if (respNum == Constants.RESP_OK) {
                                // Result OK. Handle the provided data
                                try {
                                    // Games and account are each replaced and saved before the
                                    // success listener runs, so the listener sees the updated Db.
                                    // A response without data still reaches the listener.
                                    JSONObject data = jsonResponse.optJSONObject("data");
                                    if (data != null && data.has("games")) {
                                        // The whole list is replaced, so an empty games array
                                        // clears it.
                                        db.setGameRounds(transformToGameRoundsArray(data.getJSONArray("games")));
                                        db.saveGameRounds();
                                    }
                                    if (data != null && data.has("account")) {
                                        db.setAccountInfo(data.getJSONObject("account"));
                                        db.saveAccountInfo();
                                    }
                                    if (successListener != null) {
                                        // Call local network response handling
                                        successListener.OnSuccess(jsonResponse);
                                    }
                                } catch (NoSuchAlgorithmException e) {
                                    // Exceptions thrown by the listener also land in these
                                    // catches, since OnSuccess may throw both checked exceptions;
                                    // they never reach the outer catch.
                                    if (messageOnErrorId != 0) {
                                        MessageQueue.addMessage(new Message("NoSuchAlgorithmException - contact developer, should not occur", Snackbar.LENGTH_INDEFINITE));
                                    }
                                } catch (JSONException e) {
                                    if (messageOnErrorId != 0) {
                                        OffGridApplication application = OffGridApplication.getInstance();
                                        String message = application.getLocalizedString(messageOnErrorId) +
                                                application.getLocalizedString(R.string.networkInvalidResponse);
                                        MessageQueue.addMessage(new OGMessage(message, Snackbar.LENGTH_LONG));
                                    }
                                }
                            } else if (respNum == Constants.RESP_CLIENT_UPGRADE_NEEDED) {
                                // Unlike the other messages, this one stays until dismissed and
                                // carries a type and the response code as an extra.
                                if (messageOnErrorId != 0) {
                                    OffGridApplication application = OffGridApplication.getInstance();
                                    String message = application.getLocalizedString(messageOnErrorId) + application.getLocalizedString(R.string.appUpgradeNeeded);
                                    MessageQueue.addMessage(new OGMessage(message, Snackbar.LENGTH_INDEFINITE).setExtraInt(respNum).setType(OGMessage.TYPE_CLIENT_UPGRADE_NEEDED));
                                }
                            } else {
                                // Any other code shows a generic error with the number. It is also
                                // recorded in Crashlytics with the URL and the response without
                                // its user object.
                                if (messageOnErrorId != 0) {
                                    OffGridApplication application = OffGridApplication.getInstance();
                                    String message = application.getLocalizedString(messageOnErrorId) + application.getLocalizedString(R.string.networkError) + "Response code:" + respNum;
                                    MessageQueue.addMessage(new OGMessage(message, Snackbar.LENGTH_LONG));
                                    FirebaseCrashlytics.getInstance().
                                            recordException(new Exception("DEBUG:" + application.getLocalizedString(messageOnErrorId) +
                                                    application.getLocalizedString(R.string.networkError) + "Response code:" + respNum + "\n" +
                                                    url + "\n" + withoutUserInfo(jsonResponse)));
                                }
                            }
                        } catch (JSONException e) {
                            // Reached when r is missing or the request body lacks the account
                            // name; the message reuses the caller's message id.
                            if (messageOnErrorId != 0) {
                                OffGridApplication application = OffGridApplication.getInstance();
                                String message = application.getLocalizedString(messageOnErrorId) + application.getLocalizedString(R.string.networkInvalidResponse);
                                MessageQueue.addMessage(new OGMessage(message, Snackbar.LENGTH_LONG));
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error's own message is passed as the format argument of
                        // networkError, or an empty string when it has none.
                        if (messageOnErrorId != 0) {
                            OffGridApplication application = OffGridApplication.getInstance();
                            String message = application.getLocalizedString(messageOnErrorId) +
                                    application.getLocalizedString(R.string.networkError, (error.getMessage() != null ? error.getMessage() : ""));
                            MessageQueue.addMessage(new Message(message, Snackbar.LENGTH_LONG));
                        }
                        // Connection and timeout failures are expected when offline and are not
                        // recorded.
                        if (error instanceof NetworkError || error instanceof TimeoutError) {
                            // Network error, assume no internet availability
                        } else {
                            String errorInfo = function + "?" + withoutUserInfo(json);
                            // Only failures with a response body are recorded, and bodies
                            // containing the browser-check phrase are skipped.
                            if (error.networkResponse != null && error.networkResponse.data != null) {
                                String html = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                                if (!html.contains("Checking your browser before accessing")) {
                                    FirebaseCrashlytics.getInstance().recordException(new Exception(errorInfo + " => " + html, error));
                                }
                            }
                        }
                    }
                });
        queue.add(jsonRequest);
    }

    // Leaves out the session and token before a json is sent to crash reports
    private static String withoutUserInfo(JSONObject json) {
        // Shallow copy: only the top-level "user" key is dropped, and nested values are put in
        // unchanged. A put that fails drops just that key, and an empty object yields "{}".
        JSONObject copy = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!"user".equals(key)) {
                try {
                    copy.put(key, json.opt(key));
                } catch (JSONException e) {
                }
            }
        }
        return copy.toString();
    }

    /**
     * Builds one GameRoundInfo per element, in order. An empty array gives an empty list, and a
     * non-object element throws JSONException to the caller.
     */
    private ArrayList<GameRoundInfo> transformToGameRoundsArray(JSONArray array) throws JSONException {
        ArrayList<GameRoundInfo> gamerounds = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            gamerounds.add(new GameRoundInfo(array.getJSONObject(i)));
        }
        return gamerounds;
    }

    /**
     * Called only for RESP_OK answers, after games and account have been stored.
     * performNetworkRequest catches both checked exceptions and turns them into messages when a
     * message id is given.
     */
    public interface ResponseSuccessListener {
        void OnSuccess(JSONObject response) throws JSONException, NoSuchAlgorithmException;
    }

    /**
     * Device and user specific JSON
     */
    JSONObject getDeviceInfo() throws JSONException {
        // uuid is the per-installation key from preferences. ver is the app versionCode, or 0 if
        // the package lookup throws.
        JSONObject jsonDevice = new JSONObject();
        OffGridApplication application = OffGridApplication.getInstance();
        jsonDevice.put("uuid", Preferences.getInstallationKey(application, Constants.PREF_DEVICE, Constants.DEVICE_KEY));
        int version = 0;
        try {
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (Exception e) {
        }
        jsonDevice.put("ver", version);
        return jsonDevice;
    }

    JSONObject getUserInfo() throws JSONException {
        // Each part is optional: with no stored session and no selected account the object stays
        // empty.
        JSONObject jsonUser = new JSONObject();
        String sessionId = db.getSessionId();
        if (sessionId != null) {
            jsonUser.put("session", sessionId);
        }
        GoogleIdTokenCredential token = SignInUsingCredentialManager.getSelectedAccount().getValue();
        if (token != null) {
            jsonUser.put("token", token.getIdToken());
        }
        return jsonUser;
    }

    /**
     * Creates a json with the device and user specific info that needs to be set with each request.
     *
     * @return A json with all General json needed
     */
    public JSONObject getBaseRequest() throws JSONException {
        // Callers add request-specific keys to this object; the name-taken handling later reads
        // data.account.un from it.
        JSONObject json = new JSONObject();
        json.put("device", getDeviceInfo());
        json.put("user", getUserInfo());
        return json;
    }


    /**
     * Modification of JsonObjectRequest to catch errors during parsing
     */
    private class MyJsonObjectRequest extends JsonObjectRequest {

        /**
         * Creates a new request.
         *
         * @param url           URL to fetch the JSON at
         * @param jsonRequest   A {@link JSONObject} to post with the request. Null is allowed and indicates no parameters will be posted along with request.
         * @param listener      Listener to receive the JSON response
         * @param errorListener Error listener, or null to ignore errors
         */
        public MyJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(url, jsonRequest, listener, errorListener);
        }

        /**
         * Creates a new request with the given method.
         *
         * @param method         HTTP method of the request
         * @param url            URL to fetch the JSON at
         * @param jsonRequest    A {@link JSONObject} to post with the request. Null is allowed and indicates no parameters will be posted along with request.
         * @param listener       Listener to receive the JSON response
         * @param errorListener  Error listener, or null to ignore errors
         */
        public MyJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        /**
         * Any parsing failure is recorded with the raw response body, then rethrown unchanged so
         * that Volley's normal error handling still runs.
         */
        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                return super.parseNetworkResponse(response);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Parsing:" + new String(response.data), e));
                throw e;
            }
        }
    }

}
