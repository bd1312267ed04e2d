package eu.obdalia.lib.devicecheck;

import android.content.Context;
import android.util.Base64;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;

import eu.obdalia.lib.preferences.Preferences;

/**
 * Device check with the Play Integrity API (classic request). A check runs at most once per
 * CHECK_INTERVAL unless forced; the start time of the last check is stored under (file, checkKey).
 * The nonce is the installation key, so the server can tie the token to the device.
 */
public class PlayIntegrity {
    private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000;

    /** Called on the main thread with the result of a check. */
    public interface Listener {
        void onPlayIntegritySuccess(String token, long tokenCreatedTime);
        void onPlayIntegrityError(Exception e);
    }

    /**
     * Call on the main thread. onStart runs only when a check really starts.
     */
    public static void checkDeviceIfNeeded(Context context, String file, String checkKey, String deviceKeyKey,
                                           boolean force, Listener listener, Runnable onStart) {
        long lastCheck = Preferences.getLongUserPreference(context, file, checkKey, 0L);
        if (!force && System.currentTimeMillis() < lastCheck + CHECK_INTERVAL)
            return;
        // Stored at the start so a check is not started again while one is running.
        Preferences.setLongUserPreference(context, file, checkKey, System.currentTimeMillis());
        onStart.run();

        String nonce = Base64.encodeToString(
                Preferences.getInstallationKey(context, file, deviceKeyKey).getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP);
        IntegrityManagerFactory.create(context)
                .requestIntegrityToken(IntegrityTokenRequest.builder().setNonce(nonce).build())
                .addOnSuccessListener(response -> listener.onPlayIntegritySuccess(response.token(), System.currentTimeMillis()))
                .addOnFailureListener(listener::onPlayIntegrityError);
    }
}
