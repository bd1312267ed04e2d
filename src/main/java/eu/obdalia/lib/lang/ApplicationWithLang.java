/*
 * Serves the application's Resources in the language stored in user preferences, or the system's
 * resources when no language tag is stored. getResources builds a locale-specific context once and
 * caches its Resources until onConfigurationChanged or resetResourceCache clears the cache, for
 * example after the stored language changes. Subclasses name the preference file and key and list
 * the locales offered.
 */
package eu.obdalia.lib.lang;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import eu.obdalia.lib.preferences.Preferences;

import java.util.Locale;

/** For applications with support for many languages: the counterpart of ActivityWithLang */
public abstract class ApplicationWithLang extends Application {

    Resources resourceCache = null;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Cleared so the next getResources call rebuilds from the new system configuration.
        resetResourceCache();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        // Before a base context is attached there are no preferences to read.
        if (getBaseContext() == null)
            return super.getResources();
        if (resourceCache == null) {
            String languageTag = Preferences.getStringUserPreference(this, getLocaleSettingsPrefName(), getLocaleSettingsPrefKey(), null);
            if (languageTag != null) {
                // A copy, so only the locale differs from the current configuration.
                Configuration configuration =
                        new Configuration(super.getResources().getConfiguration());
                configuration.setLocale(Locale.forLanguageTag(languageTag));
                Context context = createConfigurationContext(configuration);
                resourceCache = context.getResources();
            } else
                resourceCache = super.getResources();
        }
        return resourceCache;
    }

    public void resetResourceCache() {
        resourceCache = null;
    }

    protected abstract String getLocaleSettingsPrefName();
    protected abstract String getLocaleSettingsPrefKey();
    // A null entry stands for the default language.
    public abstract Locale[] getAvailableLocales();
}
