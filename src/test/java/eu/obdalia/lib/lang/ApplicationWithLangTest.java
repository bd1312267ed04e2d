/*
 * Switches the app's language through the stored "ui"/"lang" preference and checks localized
 * strings for English, Swedish with a format argument, and English again after the key is removed.
 */
package eu.obdalia.lib.lang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;

@RunWith(RobolectricTestRunner.class)
public class ApplicationWithLangTest {

    @Test
    public void theLanguageSettingChangesTheAppsStrings() {
        OffGridApplication app = OffGridApplication.getInstance();
        assertEquals("Retry", app.getLocalizedString(R.string.generalRetry));

        // As the settings' language choice stores it, then resets the caches
        Preferences.setStringUserPreference(app, "ui", "lang", "sv", true);
        // Needed because ApplicationWithLang keeps the previous language's Resources cached until
        // it is reset.
        app.resetResourceCache();
        assertEquals("Försök igen", app.getLocalizedString(R.string.generalRetry));
        assertEquals("Inte tillräckligt med x", app.getLocalizedString(R.string.generalNotEnoughX, "x"));

        // The system language again
        Preferences.removePreference(app, "ui", "lang", true);
        app.resetResourceCache();
        assertEquals("Retry", app.getLocalizedString(R.string.generalRetry));
    }
}
