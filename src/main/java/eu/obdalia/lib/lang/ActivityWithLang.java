/*
 * An activity whose resources follow a locale stored in the user preferences instead of the device
 * locale. getResources builds resources from a configuration context carrying the selected locale
 * and caches them until they are reset. Both a configuration change and a language change in the
 * spinner clear this cache, and also the application's cache when the application is an
 * ApplicationWithLang. Subclasses supply the preference name, the key and the locale list. A null
 * entry in that list is shown with a default label, and choosing it removes the preference. The
 * autocomplete setup only saves the choice, while the spinner setup also recreates the activity.
 */
package eu.obdalia.lib.lang;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import eu.obdalia.lib.preferences.Preferences;

import java.util.ArrayList;
import java.util.Locale;

/** For applications with support for many languages */
@SuppressWarnings({"unused", "SameParameterValue"})
public abstract class ActivityWithLang extends AppCompatActivity {

    // A null value means the resources must be rebuilt on the next getResources call.
    Resources resourceCache = null;


    /**
     * Clears the cached resources of the activity and the application.
     * @param newConfig New configuration
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The cache is cleared before super runs, so any getResources call during or after it
        // rebuilds from the new configuration.
        resetResourceCache();
        super.onConfigurationChanged(newConfig);
        Application app = getApplication();
        if (app instanceof ApplicationWithLang)
            ((ApplicationWithLang)app).resetResourceCache();
    }

    @Override
    public Resources getResources() {
        if (resourceCache == null) {
            // With no saved language tag this is null, and the plain activity resources are cached
            // instead.
            Locale selectedLocale = getSelectedLocale();
            if (selectedLocale != null) {
                // The base configuration is copied so that setting the locale does not change the
                // activity's own configuration object.
                Configuration configuration =
                        new Configuration(super.getResources().getConfiguration());
                configuration.setLocale(selectedLocale);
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


    public Locale getSelectedLocale() {
        // A missing preference yields null, which means "use the default language".
        String languageTag = Preferences.getStringUserPreference(this, getLocaleSettingsPrefName(), getLocaleSettingsPrefKey(), null);
        if (languageTag == null)
            return null;
        else
            return Locale.forLanguageTag(languageTag);
    }



    /**
     * Update preferences when a language is chosen.
     */
    public void setupLocaleMaterialAutoCompleteTextView(MaterialAutoCompleteTextView actvLanguage, int defaultLanguageLabelResId, @Nullable View.OnClickListener onClickListener) {
        String localePrefName = getLocaleSettingsPrefName();
        String localePrefKey = getLocaleSettingsPrefKey();
        Locale[] locales = getAvailableLocales();

        // Names are built in the same order as the locales, so an adapter position is also a valid
        // index into locales.
        String[] localeNames = new String[locales.length];
        for (int index = 0; index < locales.length; index++) {
            Locale language = locales[index];
            // getDisplayName(language) names each locale in its own language, for example German
            // appears as "Deutsch".
            if (language == null)
                localeNames[index] = getString(defaultLanguageLabelResId);
            else
                localeNames[index] = language.getDisplayName(language);
        }


        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, localeNames);
        actvLanguage.setAdapter(adapter);

        // Set value from any saved preferences
        int active = 0;
        // active stays 0 when nothing is saved or the saved tag matches no entry, so the first
        // entry is shown.
        String languageTag = Preferences.getStringUserPreference(this, localePrefName, localePrefKey, null);
        if (languageTag != null) {
            Locale locale = Locale.forLanguageTag(languageTag);
            for (int index = 0; index < locales.length; index++) {
                // The call runs on the parsed locale, which is never null, so null entries in the
                // array simply fail to match.
                if (locale.equals(locales[index])) {
                    active = index;
                    break;
                }
            }
        }
        // Passing false sets the text without filtering the dropdown, so every language stays
        // visible.
        actvLanguage.setText(localeNames[active], false);

        // Make adjustments when the value is changed
        actvLanguage.setOnItemClickListener((parent, view, position, id) -> {
            Locale locale = locales[position];
            // Choosing the null entry deletes the preference, so getSelectedLocale returns null
            // again.
            if (locale == null)
                Preferences.removePreference(this, localePrefName, localePrefKey, true);
            else
                Preferences.setStringUserPreference(this, localePrefName, localePrefKey, locale.toLanguageTag(), true);
            if (onClickListener != null)
                onClickListener.onClick(view);
        });
    }


    /**
     * Update preferences and force a re-creation of the Activity if any changes.
     */
    public void setupLocaleSpinner(Spinner spLanguage, int defaultLanguageLabelResId) {
        String localePrefName = getLocaleSettingsPrefName();
        String localePrefKey = getLocaleSettingsPrefKey();
        Locale[] locales = getAvailableLocales();

        ArrayList<String> localeNames = new ArrayList<>();
        for (int i = 0; i < locales.length; i++) {
            Locale language = locales[i];
            if (language == null)
                localeNames.add(getString(defaultLanguageLabelResId));
            else
                localeNames.add(language.getDisplayName(language));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item,  localeNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLanguage.setAdapter(adapter);

        // Set value from any saved preferences
        String languageTag = Preferences.getStringUserPreference(this, localePrefName, localePrefKey, null);
        // setSelection is passed false, so it jumps without animation. With no saved tag the
        // spinner stays on its first item.
        if (languageTag != null) {
            Locale locale = Locale.forLanguageTag(languageTag);
            for (int index = 0; index < locales.length; index++) {
                if (locale.equals(locales[index])) {
                    spLanguage.setSelection(index, false);
                    break;
                }
            }
        }

        // Make adjustments when the value is changed
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Locale savedLocale;
                String languageTag = Preferences.getStringUserPreference(ActivityWithLang.this, localePrefName, localePrefKey, null);
                if (languageTag == null)
                    savedLocale = null;
                else
                    savedLocale = Locale.forLanguageTag(languageTag);
                // The listener may also fire for the item already selected, so it reads the saved
                // preference and acts only on a real change. Saved null with the null entry chosen
                // counts as unchanged, and so does saved "de" with a German entry chosen.
                if (savedLocale != null && !savedLocale.equals(locales[position])
                        || savedLocale == null && locales[position] != null) {
                    // Language changed
                    Locale locale = locales[position];
                    if (locale == null)
                        Preferences.removePreference(ActivityWithLang.this, localePrefName, localePrefKey, true);
                    else
                        Preferences.setStringUserPreference(ActivityWithLang.this, localePrefName, localePrefKey, locale.toLanguageTag(), true);
                    // Both caches are cleared before recreate, so the new activity instance builds
                    // its resources with the newly saved locale.
                    resetResourceCache();
                    Application app = getApplication();
                    if (app instanceof ApplicationWithLang)
                        ((ApplicationWithLang)app).resetResourceCache();
                    recreate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }



    // Returns the default label when no language is saved, and otherwise the chosen locale's name
    // in its own language.
    public String getSelectedDisplayName(int defaultLanguageLabelResId) {
        Locale selectedLocale = getSelectedLocale();
        if (selectedLocale == null)
            return getString(defaultLanguageLabelResId);
        else
            return selectedLocale.getDisplayName(selectedLocale);
    }




    // The name and key together identify where the chosen language tag is stored. They are read on
    // every lookup.
    protected abstract String getLocaleSettingsPrefName();
    protected abstract String getLocaleSettingsPrefKey();
    // Positions in this array match the list positions in both setup methods. A null entry stands
    // for the default language.
    public abstract Locale[] getAvailableLocales();


}
