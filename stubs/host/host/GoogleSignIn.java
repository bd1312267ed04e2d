package host;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executor;

/**
 * Stand-in for the device's Google sign-in provider behind androidx.credentials, used by the host
 * and the tests; not part of the app. Host registers it through package meta-data. The device holds
 * one Google account, named by the run (System property "offgrid.account"); the dialog request
 * answers as if the user picked it. A request filtered to authorized accounts (the silent sign-in)
 * is answered until the credential state is cleared (sign-out), and again after the next dialog
 * sign-in. The ID token is an unsigned JWT whose "sub" and "email" are the account.
 */
public class GoogleSignIn implements CredentialProvider {
    /** Set by a clear (sign-out): no account is offered to a silent request. Device-wide state. */
    private static boolean cleared = false;

    public GoogleSignIn(Context context) {
    }

    /** Back to a device whose account has authorized the app (a new run). */
    static void reset() {
        cleared = false;
    }

    public static String account() {
        return System.getProperty("offgrid.account", "player1@example.org");
    }

    /** The account's display name: System property "offgrid.name", else the part before '@'. */
    public static String name() {
        return System.getProperty("offgrid.name", account().replaceAll("@.*", ""));
    }

    /** base64url('{"alg":"none"}') + "." + base64url(claims) + "." */
    public static String idToken(String account, String name) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"sub\":\"" + account + "\",\"email\":\"" + account + "\",\"name\":\"" + name + "\"}";
        return b.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetGoogleIdOption))
                continue;
            if (((GetGoogleIdOption) option).getFilterByAuthorizedAccounts() && cleared)
                break;
            // Picking the account in the dialog authorizes it again.
            cleared = false;
            GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                    .setId(account())
                    .setIdToken(idToken(account(), name()))
                    .setDisplayName(name())
                    .build();
            executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No credentials available")));
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Only sign-in with Google")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        cleared = true;
        executor.execute(() -> callback.onResult(null));
    }
}
