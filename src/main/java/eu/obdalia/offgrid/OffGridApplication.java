/*
 * Application object that stores itself in a static field in its constructor, so getInstance
 * returns it once Android has created the application. At startup it deletes a Google Maps
 * ZoomTables.data file once, guarded by a flag in its own preferences file, and creates the
 * notification channels used by the location service, chat messages and in-game events. Billing is
 * created lazily on first request, and the language preference is read from PREF_UI under the
 * LANGUAGE key.
 */
package eu.obdalia.offgrid;

import android.content.Context;
import android.content.SharedPreferences;

import eu.obdalia.lib.lang.ApplicationWithLang;
import eu.obdalia.lib.notification.Notification;
import eu.obdalia.offgrid.util.OGBilling;

import java.io.File;
import java.util.Locale;

public class OffGridApplication extends ApplicationWithLang {

    /**
     * Set in the constructor rather than onCreate, so it is already available when onCreate runs.
     */
    private volatile static OffGridApplication INSTANCE;
    private OGBilling billing = null;

    public OffGridApplication() {
        INSTANCE = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any failure is ignored so that startup goes on.
        try {
            // Workaround for a Google Maps bug: delete the ZoomTables.data file once
            SharedPreferences sp = getSharedPreferences("google_bug_154855417",
                    Context.MODE_PRIVATE);
            // The flag is written after the delete attempt whatever its result, so the deletion
            // runs only on the first start.
            if (!sp.contains("fixed")) {
                new File(getFilesDir(), "ZoomTables.data").delete();
                sp.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception ignored) {
        }

        // Create Notification channels
        Notification.createNotificationChannel(this, OGLocationService.CHANNEL_ID, "Automatic mode", "");
        // Channels are created here so they exist before any notification is posted; the first one
        // uses the channel id that OGLocationService posts on.
        Notification.createNotificationChannel(this, OGFirebaseMessagingService.CHANNEL_CHAT, "Public chat", "");
        Notification.createNotificationChannel(this, Constants.MESSAGE_CHANNEL_ID, "In game events", "");

    }

    public static OffGridApplication getInstance() {
        return INSTANCE;
    }

    public String getLocalizedString(int resId) {
        return getString(resId);
    }

    public String getLocalizedString(int resId, Object... formatParameters) {
        return getString(resId, formatParameters);
    }

    public String[] getLocalizedStringArray(int resId) {
        return getResources().getStringArray(resId);
    }

    public OGBilling getBilling() {
        // Built on the first call and reused after that.
        if (billing == null) {
            billing = new OGBilling(this);
        }
        return billing;
    }

    @Override
    protected String getLocaleSettingsPrefName() {
        // The chosen language is stored in the PREF_UI preferences under the LANGUAGE key.
        return Constants.PREF_UI;
    }

    @Override
    protected String getLocaleSettingsPrefKey() {
        return Constants.LANGUAGE;
    }

    @Override
    public Locale[] getAvailableLocales() {
        return Constants.LOCALES;
    }

}
