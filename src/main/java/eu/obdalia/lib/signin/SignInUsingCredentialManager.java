package eu.obdalia.lib.signin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import eu.obdalia.lib.preferences.Preferences;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * Helper class for sign in using the Credential Manager API.
 * https://developer.android.com/identity/sign-in/credential-manager
 *
 * To use this class, call the onCreate method from the activity's onCreate method.
 * You need a server client id for your server, this is an ID you get when setting up the app in the developer console.
 *
 * After the onCreate call you can call one of these methods:
 * - isPending: Returns true if the sign request is already running.
 * - isSignedIn: Returns true if you are signed in.
 * - isNotSignedInNorPending: Returns true if you are not signed in and no sign request is running.
 * If the user is not signed in, the application should normally show some message asking the user
 * to sign in and then call showSignInDialog.
 *
 * If the user wants to change account you should call signOut.
 * This will clear the account you are signed in to.
 */
public class SignInUsingCredentialManager {
    private static final String PREF_HAS_SIGNED_IN_BEFORE_KEY = "hasSignedInBefore";
    private static final String PREF_NAME = "signIn";
    private static final String TAG = "SIuCredM";
    /**
     * All requests are built once per process in onCreate and reused by every later sign-in call.
     */
    private static GetCredentialRequest getCredRequestFirst, getCredRequestAlreadySelected;
    private static ClearCredentialStateRequest clearCredReq;
    private static GetGoogleIdOption googleIdOptionFirst, googleIdOptionAlreadySelected;

    /**
     * Starts as PENDING so nothing reads as signed out before onCreate has decided. It stays
     * PENDING until the callback runs if a silent sign-in was started.
     */
    private static volatile SignInState signInState = SignInState.PENDING;

    private enum SignInState {
        /** Not signed in and no sign in action is ongoing. */
        NOT_SIGNED_IN,
        /** Not signed in but sign in has not yet finished. */
        PENDING,
        /** We are signed in and you can get the account. */
        SIGNED_IN
    }

    /**
     * Written from background threads via postValue and from the main looper via setValue.
     * Observers therefore always get updates on the main thread.
     */
    private static MutableLiveData<GoogleIdTokenCredential> selectedAccount = new MutableLiveData<>();
    /**
     * Weak so this static field does not keep an Activity reachable. Once the Activity is
     * collected, the preference write and the null post are skipped.
     */
    private static WeakReference<Context> contextRef;

    public static boolean hasSignedInBefore(Activity activity) {
        return Preferences.getBooleanUserPreference(activity, PREF_NAME, PREF_HAS_SIGNED_IN_BEFORE_KEY, false);
    }

    /**
     * Only showSignInDialog sets this, but both callbacks clear it, so a finishing silent sign-in
     * also reopens the way for the dialog.
     */
    private static volatile boolean dialogOpen = false;
    private static CredentialManager credentialManager;

    /**
     * Sets up the credential requests once and, if the user has signed in before,
     * tries to sign in again without showing a dialog.
     */
    public static void onCreate(Activity activity, String serverClientId) {
        // Refreshed on every call so later preference writes use the newest Activity. Everything
        // below runs only the first time.
        contextRef = new WeakReference<>(activity);
        if (googleIdOptionFirst != null)
            return;

        boolean hasSignedInBefore = hasSignedInBefore(activity);

        // Instantiate a Google sign-in request
        googleIdOptionFirst = new GetGoogleIdOption.Builder()
                .setServerClientId(serverClientId)
                // Your server's client ID, not your Android client ID.
                .setAutoSelectEnabled(false)
                .setFilterByAuthorizedAccounts(false)
                .build();
        // Create the Credential Manager request
        getCredRequestFirst = new GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOptionFirst)
                .build();

        // The silent request offers only accounts already authorized for this app, auto-selects,
        // and fails fast instead of showing UI when none is immediately available.
        googleIdOptionAlreadySelected = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(true)
                .setServerClientId(serverClientId)
                .setAutoSelectEnabled(true)
                .build();
        getCredRequestAlreadySelected = new GetCredentialRequest.Builder()
                .setPreferImmediatelyAvailableCredentials(true)
                .addCredentialOption(googleIdOptionAlreadySelected)
                .build();

        clearCredReq = new ClearCredentialStateRequest();

        credentialManager = CredentialManager.create(activity);
        // Only users with a past success get the silent attempt. Others go straight to
        // NOT_SIGNED_IN and must open the dialog.
        if (hasSignedInBefore) {
            initialSignIn(activity);
        } else {
            signInState = SignInState.NOT_SIGNED_IN;
        }

    }

    /**
     * Returns true if a sign request is already running.
     * Returns true until the sign request callback has returned a value, be it success or error.
     */
    public static boolean isPending() {
        return signInState == SignInState.PENDING;
    }

    /** Returns true if you are not signed in and no sign in process is on-going. */
    public static boolean isNotSignedInNorPending() {
        return signInState == SignInState.NOT_SIGNED_IN;
    }

    /** Returns true if you are signed in. */
    public static boolean isSignedIn() {
        return signInState == SignInState.SIGNED_IN;
    }

    // Launch Credential Manager UI
    private static void initialSignIn(Activity activity) {
        // Shares the callback with the dialog. Its result or error moves the state out of PENDING.
        credentialManager.getCredentialAsync(
                activity,
                getCredRequestAlreadySelected,
                null,
                new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Each callback runs on its own new thread, not the main thread. That is
                        // why handleSignIn uses postValue.
                        new Thread(command).start();
                    }
                },
                callback);
    }

    // Launch Credential Manager UI
    public static void showSignInDialog(Activity activity) {
        // Ignores repeat taps while a dialog request is outstanding, so only one request runs at a
        // time.
        if (dialogOpen)
            return;
        dialogOpen = true;
        signInState = SignInState.PENDING;
        credentialManager.getCredentialAsync(
                activity,
                getCredRequestFirst,
                null,
                new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        new Thread(command).start();
                    }
                },
                callback);
    }

    // Set up the callback:
    private static final CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback =
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
        @Override
        public void onResult(GetCredentialResponse result) {
            handleSignIn(result);
            dialogOpen = false;
        }

        @Override
        public void onError(@NonNull GetCredentialException e) {
            handleFailure(e);
            dialogOpen = false;
        }
    };

    private static void handleFailure(GetCredentialException e) {
        Log.d(TAG, "handleFailure", e);
        // Any failure, including the user cancelling or no account being available silently, ends
        // in NOT_SIGNED_IN. A later showSignInDialog can retry.
        signInState = SignInState.NOT_SIGNED_IN;
    }

    private static void handleSignIn(GetCredentialResponse result) {
        // Handle the successfully returned credential.
        Credential credential = result.getCredential();

        if (credential instanceof CustomCredential) {
            // Only a Google ID token credential counts as success. Every other credential leaves
            // the user signed out.
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                // Use googleIdTokenCredential and extract the ID to validate and
                // authenticate on your server.
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential
                        .createFrom(credential.getData());

                Log.d(TAG, "Signed in");

                selectedAccount.postValue(googleIdTokenCredential);
                // The state is set right after posting, so an observer can see the account
                // slightly after isSignedIn() returns true.
                signInState = SignInState.SIGNED_IN;

                Context context = contextRef.get();
                if (context != null) {
                    // Enables the silent sign-in in future onCreate calls. Nothing here resets it,
                    // signOut included.
                    Preferences.setBooleanUserPreference(context, PREF_NAME, PREF_HAS_SIGNED_IN_BEFORE_KEY, true);
                }

            } else {
                // Catch any unrecognized custom credential type here.
                Log.e(TAG, "Unexpected type of credential:" + credential);
                signInState = SignInState.NOT_SIGNED_IN;
            }
        } else {
            // Catch any unrecognized credential type here.
            Log.e(TAG, "Unexpected type of credential:" + credential);
            signInState = SignInState.NOT_SIGNED_IN;
        }
    }

    public static LiveData<GoogleIdTokenCredential> getSelectedAccount() {
        return selectedAccount;
    }

    /**
     * Marks that the user is no longer logged in.
     */
    public static void invalidateSignIn() {
        Log.d(TAG, "invalidateSignIn");
        Context context = contextRef.get();
        if (context != null) {
            // setValue must run on the main thread, so the clear is posted there. If the context
            // is gone, the account value is left as it was.
            new Handler(context.getMainLooper()).post(() -> selectedAccount.setValue(null));
        }
        signInState = SignInState.NOT_SIGNED_IN;
    }


    public static void signOut() {
        // The clear result is ignored. The local state is invalidated right away instead of
        // waiting for the clear to finish.
        credentialManager.clearCredentialStateAsync(
                clearCredReq,
                null,
                Runnable::run,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(Void unused) {}

                    @Override
                    public void onError(@NonNull ClearCredentialException e) {

                    }
                }
        );
        invalidateSignIn();
    }
}
