/*
 * Exercises PlayIntegrity's once-per-interval rule under Robolectric with a counter for onStart
 * and a list for listener results. The first check starts, stores its time and the installation
 * key, and reports an error. A second unforced call is skipped, a forced call starts again, and a
 * stored time older than the interval makes a check due.
 */
package eu.obdalia.lib.devicecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import eu.obdalia.lib.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();
    private int started;

    private void check(boolean force) {
        PlayIntegrity.checkDeviceIfNeeded(c, "device", "check", "deviceKey", force, new PlayIntegrity.Listener() {
            @Override
            public void onPlayIntegritySuccess(String token, long tokenCreatedTime) {
                results.add(token);
            }

            @Override
            public void onPlayIntegrityError(Exception e) {
                results.add(e);
            }
        }, () -> started++);
        // Lets main-looper callbacks run so listener results are recorded before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checksWhenDueAndReportsTheFailure() {
        long before = System.currentTimeMillis();
        check(false);
        assertEquals(1, started);
        // The start time is stored before the request is made.
        assertTrue(Preferences.getLongUserPreference(c, "device", "check", 0) >= before);
        // Building the nonce creates the installation key on first use.
        assertNotNull(Preferences.getStringUserPreference(c, "device", "deviceKey", null));
        // No Play services here: the listener's error path
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof Exception);

        // Not due again right after, unless forced
        check(false);
        assertEquals(1, started);
        check(true);
        assertEquals(2, started);

        // Due again a day later
        Preferences.setLongUserPreference(c, "device", "check", System.currentTimeMillis() - 25 * 3600 * 1000L);
        check(false);
        assertEquals(3, started);
        // Three started checks give three results; the skipped call adds none.
        assertEquals(3, results.size());
    }
}
