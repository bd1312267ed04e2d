/*
 * Checks Preferences, which stores typed values under a file name and a key, against Android
 * SharedPreferences in Robolectric. The first test reads each type's default, then writes and
 * reads back each type. It also checks that the data sits in the plain SharedPreferences file of
 * that name, and covers NaN doubles, removal and resetAll. The second test checks that
 * getInstallationKey makes a key once per key name and keeps it as a string in the named file.
 */
package eu.obdalia.lib.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void typedValuesDefaultsRemovalAndReset() {
        // Nothing is stored yet, so each getter returns the default passed in, even NaN and null.
        assertTrue(Preferences.getBooleanUserPreference(c, "f", "b", true));
        assertEquals(7, Preferences.getIntUserPreference(c, "f", "i", 7));
        assertEquals(-1L, Preferences.getLongUserPreference(c, "f", "l", -1L));
        assertTrue(Float.isNaN(Preferences.getFloatUserPreference(c, "f", "fl", Float.NaN)));
        assertTrue(Double.isNaN(Preferences.getDoubleUserPreference(c, "f", "d", Double.NaN)));
        assertNull(Preferences.getStringUserPreference(c, "f", "s", null));

        Preferences.setBooleanUserPreference(c, "f", "b", false);
        Preferences.setIntUserPreference(c, "f", "i", 3);
        // 1L << 40 does not fit in an int, so a value cut to 32 bits would fail the read-back.
        Preferences.setLongUserPreference(c, "f", "l", 1L << 40);
        Preferences.setFloatUserPreference(c, "f", "fl", 14.5f);
        // Many significant digits, compared below with delta 0, so a value kept at float precision
        // would not match.
        Preferences.setDoubleUserPreference(c, "f", "d", 59.32931234567891);
        Preferences.setStringUserPreference(c, "f", "s", "x", true);
        assertFalse(Preferences.getBooleanUserPreference(c, "f", "b", true));
        assertEquals(3, Preferences.getIntUserPreference(c, "f", "i", 7));
        assertEquals(1L << 40, Preferences.getLongUserPreference(c, "f", "l", -1L));
        assertEquals(14.5f, Preferences.getFloatUserPreference(c, "f", "fl", Float.NaN), 0f);
        assertEquals(59.32931234567891, Preferences.getDoubleUserPreference(c, "f", "d", Double.NaN), 0);
        assertEquals("x", Preferences.getStringUserPreference(c, "f", "s", null));
        // The file is the plain one of that name (MainActivity reads "device" directly)
        SharedPreferences plain = c.getSharedPreferences("f", Context.MODE_PRIVATE);
        // Read with the plain SharedPreferences API, the long written through Preferences is there
        // under the same key.
        assertEquals(1L << 40, plain.getLong("l", 0));

        // A stored NaN comes back as NaN, not as the default
        Preferences.setDoubleUserPreference(c, "f", "d", Double.NaN);
        // The default here is 1.0, so a NaN result can only come from the stored value.
        assertTrue(Double.isNaN(Preferences.getDoubleUserPreference(c, "f", "d", 1.0)));

        // A null string removes the key, and so does removePreference
        Preferences.setStringUserPreference(c, "f", "s", null, false);
        // The key is gone from the file itself, not just read back as null.
        assertFalse(plain.contains("s"));
        Preferences.setStringUserPreference(c, "f", "s2", "y", true);
        Preferences.removePreference(c, "f", "s2", true);
        // After removal the getter falls back to the default passed in.
        assertEquals("def", Preferences.getStringUserPreference(c, "f", "s2", "def"));

        // resetAll clears that file only
        Preferences.setIntUserPreference(c, "other", "i", 5);
        Preferences.resetAll(c, "f");
        // The "f" file is empty, so the int returns to its default 7, while the "other" file still
        // holds 5.
        assertTrue(plain.getAll().isEmpty());
        assertEquals(7, Preferences.getIntUserPreference(c, "f", "i", 7));
        assertEquals(5, Preferences.getIntUserPreference(c, "other", "i", 7));
    }

    @Test
    public void installationKeyIsMadeOnceAndKept() {
        String key = Preferences.getInstallationKey(c, "device", "deviceKey");
        // Only a length of at least 16 characters is checked, not the format.
        assertTrue(key.length() >= 16);
        assertEquals(key, Preferences.getInstallationKey(c, "device", "deviceKey"));
        assertEquals(key, c.getSharedPreferences("device", Context.MODE_PRIVATE).getString("deviceKey", null));
        // Another key name in the same file gets a different key of its own.
        assertNotEquals(key, Preferences.getInstallationKey(c, "device", "otherKey"));
    }
}
