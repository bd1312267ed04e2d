/*
 * Builds the settings screen. It inflates the layout and fills each label with localized text. It
 * loads each stored user preference from the PREF_UI set into its checkbox or spinner, and only
 * then attaches listeners that write changes back, some of which also apply the change at once.
 * The settings, links and about sections collapse and expand from their title or arrow, and their
 * open state is persisted as well. onAttach registers the permission launcher before onCreateView
 * wires the notification button that uses it, and link taps go through openLink, which reports a
 * device that cannot open a web page as a queued message.
 */
package eu.obdalia.offgrid.ui.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.notification.Notification;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;

import java.util.ArrayList;

import static eu.obdalia.offgrid.Constants.*;

public class SettingsFragment extends Fragment {

    /**
     * Obtained in onCreateView and used there only to fill in the version text of the about
     * section.
     */
    private SettingsViewModel settingsViewModel;

    /**
     * Kept as fields instead of locals because the expand and collapse listeners read the current
     * visibility of these views to decide whether a click opens or closes the section.
     */
    private View settingsFields;
    private View aboutFields;
    private View linksFields;

    /**
     * Assigned in onCreateView, so it is null until the fragment has a view; the permission result
     * callback registered in onAttach checks for null before hiding it.
     */
    Button requestNotificationPermissionsButton;
    /**
     * Registered in onAttach only when notification permission is missing at attach time;
     * otherwise it stays null, which the button listener checks before launching.
     */
    ActivityResultLauncher<String> requestPermissionLauncher;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        OffGridApplication game = OffGridApplication.getInstance();
        // A ViewModelProvider built on this fragment scopes the view model to the fragment, so a
        // recreated view gets the same instance as long as the fragment itself lives.
        settingsViewModel =
                new ViewModelProvider(this).get(SettingsViewModel.class);
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        TextView settingsTitle = root.findViewById(R.id.settings_title_settings);
        TextView linksTitle = root.findViewById(R.id.settings_title_links);
        TextView aboutTitle = root.findViewById(R.id.settings_title_about);
        TextView settingsToggle = root.findViewById(R.id.settings_toggle_settings);
        TextView linksToggle = root.findViewById(R.id.settings_toggle_links);
        TextView aboutToggle = root.findViewById(R.id.settings_toggle_about);
        Spinner localeList = root.findViewById(R.id.settings_language_list);
        CheckBox soundNormal = root.findViewById(R.id.settings_sound_normal);
        CheckBox soundBackground = root.findViewById(R.id.settings_sound_background);
        Spinner mapMaxItems = root.findViewById(R.id.settings_map_max_items);
        CheckBox showIds = root.findViewById(R.id.settings_showids);
        CheckBox darkScreen = root.findViewById(R.id.settings_darkscreen);
        CheckBox colorblind = root.findViewById(R.id.settings_colorblind);
        CheckBox keepScreenOn = root.findViewById(R.id.settings_keep_screen_on);
        Spinner mapTypeSpinner = root.findViewById(R.id.settings_map_type_spinner);
        Spinner screenOrientationSpinner = root.findViewById(R.id.settings_screen_orientation_spinner);
        requestNotificationPermissionsButton = root.findViewById(R.id.settings_notify_permissions);
        CheckBox energyFull = root.findViewById(R.id.settings_notify_energy_full);
        CheckBox energyEmpty = root.findViewById(R.id.settings_notify_energy_empty);
        CheckBox material = root.findViewById(R.id.settings_notify_material);
        CheckBox chat = root.findViewById(R.id.settings_notify_chat);
        CheckBox automodeActions = root.findViewById(R.id.settings_notify_automode_actions);
        CheckBox mapHideSolarPanels = root.findViewById(R.id.settings_map_hide_solar_panels);
        CheckBox settingsStatOtherDevices = root.findViewById(R.id.settings_stat_otherdevices);

        TextView linksWebSiteLink = root.findViewById(R.id.links_website_link);
        TextView linksDocWikiLink = root.findViewById(R.id.links_doc_wiki);
        TextView linksDiscordInvite = root.findViewById(R.id.links_discord_invite);
        TextView linksDiscordChannel = root.findViewById(R.id.links_discord_channel);
        TextView linksFbPage = root.findViewById(R.id.links_fbpage);
        TextView linksFbGroup = root.findViewById(R.id.links_fbgroup);
        TextView linksTranslateLink = root.findViewById(R.id.links_helpout_translate);

        // The button is shown only on API 33 and later, where posting notifications needs a
        // runtime permission, and only while that permission is still missing. On older versions,
        // or once it is granted, the button is hidden and gets no listener.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) &&
                (! Notification.hasNotificationPermission(getContext())))
        {
            requestNotificationPermissionsButton.setOnClickListener(b2 -> {
                if (requestPermissionLauncher != null) {
                    // Handled in onAttach(Context)
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            });
        } else {
            // Hide the button
            requestNotificationPermissionsButton.setVisibility(View.GONE);
        }

        settingsFields = root.findViewById(R.id.settings_fields);
        aboutFields = root.findViewById(R.id.about_fields);
        linksFields = root.findViewById(R.id.links_fields);

        // Each title and label takes its text from getLocalizedString while the view is being
        // built, so label texts are refreshed only when this view is created again.
        settingsTitle.setText(game.getLocalizedString(R.string.settingsTitle));
        linksTitle.setText(game.getLocalizedString(R.string.linksTitle));
        aboutTitle.setText(game.getLocalizedString(R.string.aboutTitle));
        ((TextView) root.findViewById(R.id.settings_language_title))
                .setText(game.getLocalizedString(R.string.settingsLanguageTitle));
        ((TextView) root.findViewById(R.id.settings_language_info))
                .setText(game.getLocalizedString(R.string.settingsLanguageInfo));
        ((TextView) root.findViewById(R.id.settings_sound_title))
                .setText(game.getLocalizedString(R.string.settingsSoundTitle));
        soundNormal
                .setText(game.getLocalizedString(R.string.settingsSoundWhenPlaying));
        soundBackground
                .setText(game.getLocalizedString(R.string.settingsSoundInAutomatic));
        ((TextView) root.findViewById(R.id.settings_notify_title))
                .setText(game.getLocalizedString(R.string.settingsNotifyTitle));
        energyFull
                .setText(game.getLocalizedString(R.string.settingsNotifyEnergyFull));
        energyEmpty
                .setText(game.getLocalizedString(R.string.settingsNotifyEnergyEmpty));
        material
                .setText(game.getLocalizedString(R.string.settingsNotifyMaterial));
        chat
                .setText(game.getLocalizedString(R.string.settingsNotifyChat));
        automodeActions
                .setText(game.getLocalizedString(R.string.settingsNotifyAutomodeActions));
        mapHideSolarPanels
                .setText(game.getLocalizedString(R.string.settingsHideSolarPanels));
        ((TextView) root.findViewById(R.id.settings_performance_title))
                .setText(game.getLocalizedString(R.string.settingsPerformanceTitle));
        ((TextView) root.findViewById(R.id.settings_map_max_items_title))
                .setText(game.getLocalizedString(R.string.settingsMapItems));
        ((TextView) root.findViewById(R.id.settings_map_max_items_warning))
                .setText(game.getLocalizedString(R.string.settingsMapItemsWarning));
        ((TextView) root.findViewById(R.id.settings_ui_title))
                .setText(game.getLocalizedString(R.string.settingsUITitle));
        showIds
                .setText(game.getLocalizedString(R.string.settingsShowIds));
        keepScreenOn
                .setText(game.getLocalizedString(R.string.settingsKeepScreenOn));
        colorblind
                .setText(game.getLocalizedString(R.string.settingsColorblind));
        darkScreen
                .setText(game.getLocalizedString(R.string.settingsDarkScreen));
        ((TextView) root.findViewById(R.id.settings_map_type))
                .setText(game.getLocalizedString(R.string.settingsMapType));
        ((TextView) root.findViewById(R.id.settings_screen_orientation))
                .setText(game.getLocalizedString(R.string.settingsScreenOrientation));
        ((TextView) root.findViewById(R.id.settings_stat_title))
                .setText(game.getLocalizedString(R.string.titleScore));
        ((TextView) root.findViewById(R.id.settings_stat_otherdevices_info))
                .setText(game.getLocalizedString(R.string.settingsStatOtherDevicesInfo));
        settingsStatOtherDevices
                .setText(game.getLocalizedString(R.string.settingsStatOtherDevices));

        // The spinner position is stored under MAP_TYPE, so the order of this array decides what a
        // stored number means. Reordering its entries changes the map type of existing users.
        String[] mapTypeStrings = OffGridApplication.getInstance().
                getLocalizedStringArray(R.array.settingsMapTypeList);
        ArrayAdapter<String> mapTypeAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item,
                android.R.id.text1, mapTypeStrings);
        mapTypeAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        mapTypeSpinner.setAdapter(mapTypeAdapter);

        // The entries are shown in array order, and the listener below stores position k as
        // ROTATION_VALUES[k]. This array must therefore list its options in the same order as
        // ROTATION_VALUES and have no more entries than it.
        String[] screenOrientationOptionStrings = OffGridApplication.getInstance().
                getLocalizedStringArray(R.array.settingsScreenOrientationOptions);
        ArrayAdapter<String> screenOrientationAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item,
                android.R.id.text1, screenOrientationOptionStrings);
        screenOrientationAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        screenOrientationSpinner.setAdapter(screenOrientationAdapter);

        ((TextView) root.findViewById(R.id.links_info))
                .setText(game.getLocalizedString(R.string.generalEnglishOnly));
        ((TextView) root.findViewById(R.id.links_website_title))
                .setText(game.getLocalizedString(R.string.linksWebSite));
        ((TextView) root.findViewById(R.id.links_website_link_info))
                .setText(game.getLocalizedString(R.string.linksWebSiteInfo));
        linksWebSiteLink.setText(game.getLocalizedString(R.string.linksWebSite));
        ((TextView) root.findViewById(R.id.links_doc_title))
                .setText(game.getLocalizedString(R.string.linksDocumentation));
        ((TextView) root.findViewById(R.id.links_doc_wiki_info))
                .setText(game.getLocalizedString(R.string.linksWikiInfo));
        linksDocWikiLink.setText(game.getLocalizedString(R.string.linksWiki));
        ((TextView) root.findViewById(R.id.links_social_title))
                .setText(game.getLocalizedString(R.string.linksSocial) + ", " +
                        game.getLocalizedString(R.string.linksBugs));
        ((TextView) root.findViewById(R.id.links_discord_info))
                .setText(game.getLocalizedString(R.string.linksDiscordInfo));
        linksDiscordInvite.setText(game.getLocalizedString(R.string.linksDiscordInvite));
        ((TextView) root.findViewById(R.id.links_discord_channel_info))
                .setText(game.getLocalizedString(R.string.linksDiscordChannelInfo));
        linksDiscordChannel.setText(game.getLocalizedString(R.string.linksDiscordChannel));
        ((TextView) root.findViewById(R.id.links_fbpage_info))
                .setText(game.getLocalizedString(R.string.linksFBPageInfo));
        linksFbPage.setText(game.getLocalizedString(R.string.linksFBPage));
        ((TextView) root.findViewById(R.id.links_fbgroup_info))
                .setText(game.getLocalizedString(R.string.linksFBGroupsInfo));
        linksFbGroup.setText(game.getLocalizedString(R.string.linksFBGroup));
        ((TextView) root.findViewById(R.id.links_helpout_title))
                .setText(game.getLocalizedString(R.string.linksHelpOut));
        ((TextView) root.findViewById(R.id.links_helpout_translate_info))
                .setText(game.getLocalizedString(R.string.linksTranslateGameInfo));
        linksTranslateLink.setText(game.getLocalizedString(R.string.linksTranslateGame));

        ((TextView) root.findViewById(R.id.about_version)).setText(settingsViewModel.getVersion());
        ((TextView) root.findViewById(R.id.about_text)).setText(
                game.getLocalizedString(R.string.aboutIntro) + "\n\n" +
                game.getLocalizedString(R.string.aboutThanks) + "\n\n\n" +
                game.getLocalizedString(R.string.aboutChartLib1) + "\n" +
                "https://github.com/PhilJay/MPAndroidChart\n" +
                game.getLocalizedString(R.string.aboutChartLib2) + "\n" +
                "http://www.apache.org/licenses/LICENSE-2.0");

        // Setup the locale / language list (use string from the string library)
        ((MainActivity) getActivity()).setupLocaleSpinner(localeList, R.string.settingsLanguageDefault);

        // List of screen orientations. Store the values in SCREEN_ORIENTATION preference as integers.
        // Use the stored value to decide where to set the spinner.
        int orientation = Preferences.getIntUserPreference(getContext(), PREF_UI,
                SCREEN_ORIENTATION, ROTATION_VALUES[0]);
        // Finds the position whose ROTATION_VALUES entry equals the stored value. For example, a
        // stored value equal to ROTATION_VALUES[2] selects entry 2. A stored value that matches no
        // entry leaves the spinner on its first entry, which is where setAdapter puts it.
        for (int k = 0; k < ROTATION_VALUES.length; ++k) {
            if (orientation == ROTATION_VALUES[k])
                screenOrientationSpinner.setSelection(k);
        }

        // Every checkbox is set from its stored value before its listener is attached further
        // down, so filling the screen does not write the same values back. Defaults differ per
        // option: both sounds and most notifications start checked, while chat notifications,
        // hiding solar panels, the UI options and the statistics option start unchecked.
        soundNormal.setChecked(Preferences.getBooleanUserPreference(getContext(),
                PREF_UI, SOUND_DEFAULT, true));

        soundBackground.setChecked(Preferences.getBooleanUserPreference(getContext(),
                PREF_UI, SOUND_BACKGROUND, true));

        energyFull.setChecked(Preferences.getBooleanUserPreference(getContext(),
                PREF_UI, NOTIFY_ENERGY_FULL, true));
        energyEmpty.setChecked(Preferences.getBooleanUserPreference(getContext(),
                PREF_UI, NOTIFY_ENERGY_EMPTY, true));
        material.setChecked(Preferences.getBooleanUserPreference(getContext(),
                PREF_UI, NOTIFY_MATERIAL, true));
        chat.setChecked(Preferences.getBooleanUserPreference(getContext(),
                PREF_UI, NOTIFY_CHAT, false));
        automodeActions.setChecked(Preferences.getBooleanUserPreference(getContext(),
                PREF_UI, NOTIFY_AUTOMODE_ACTIONS, true));
        mapHideSolarPanels.setChecked(Preferences.getBooleanUserPreference(getContext(),
                PREF_UI, HIDE_SOLAR_PANELS, false));

        showIds.setChecked(Preferences.getBooleanUserPreference(getContext(),
                PREF_UI, SHOW_IDS, false));
        darkScreen.setChecked(Preferences.getBooleanUserPreference(getContext(),
                PREF_UI, DARK_SCREEN, false));
        colorblind.setChecked(Preferences.getBooleanUserPreference(getContext(),
                PREF_UI, COLORBLIND, false));
        keepScreenOn.setChecked(Preferences.getBooleanUserPreference(getContext(),
                PREF_UI, KEEP_SCREEN_ON, false));

        settingsStatOtherDevices.setChecked(Preferences.getBooleanUserPreference(getContext(),
                PREF_UI, STATISTICS_ALLOW_NOT_APPROVED_DEVICES, false));

        // Build the possible list of max items.
        class MaxAmount {
            MaxAmount(int value) { this.value = value; }
            public int value;
            /**
             * ArrayAdapter shows a non-text item through toString, so the spinner displays the
             * plain number, for example 500.
             */
            public String toString() { return "" + value; }
        }
        // The adapter is built from this very list, so a spinner position is also an index into
        // it; both the restore loop and the selection listener rely on that.
        ArrayList<MaxAmount> maxAmounts = new ArrayList<>();
        maxAmounts.add(new MaxAmount(100));
        maxAmounts.add(new MaxAmount(200));
        maxAmounts.add(new MaxAmount(500));
        maxAmounts.add(new MaxAmount(1000));
        maxAmounts.add(new MaxAmount(2000));
        maxAmounts.add(new MaxAmount(5000));
        ArrayAdapter<MaxAmount> maxItemsAdapter = new ArrayAdapter(getContext(),
                android.R.layout.simple_spinner_item, maxAmounts);
        maxItemsAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        mapMaxItems.setAdapter(maxItemsAdapter);
        // Figure out which of the values that were previously set
        int previouslySet = Preferences.getIntUserPreference(getContext(),
                PREF_UI, MAP_ITEM_LIMIT, 100);
        // The entry is matched by value. A stored limit of 500 selects index 2, and the default of
        // 100 selects index 0. A stored value that is not in the list, such as 300, leaves the
        // spinner on its first entry, 100.
        for (int k = 0; k < maxAmounts.size(); ++k) {
            if (maxAmounts.get(k).value == previouslySet) mapMaxItems.setSelection(k);
        }

        // Map type
        mapTypeSpinner.setSelection(Preferences.getIntUserPreference(getContext(),
                PREF_UI, MAP_TYPE, 0));

        // Settings
        boolean settingsExpanded = Preferences.getBooleanUserPreference(
                getContext(), PREF_UI, SETTINGS_EXPANDED_SETTINGS, false);
        // Each section restores its last open state; settings and links start closed when nothing
        // is stored, and about starts open.
        settingsFields.setVisibility(settingsExpanded ? View.VISIBLE : View.GONE);
        settingsToggle.setText(settingsExpanded ? "▲" : "▼");
        // The click reads the current visibility instead of keeping a separate flag. GONE means
        // closed, so the click opens the section, stores true and shows the up arrow; any other
        // visibility closes it and stores false. The title and the arrow share this listener, so
        // either one toggles the section.
        View.OnClickListener settingsClick = view -> {
            boolean expanded = (settingsFields.getVisibility() == View.GONE);
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    SETTINGS_EXPANDED_SETTINGS, expanded);
            settingsFields.setVisibility(expanded ? View.VISIBLE : View.GONE);
            settingsToggle.setText(expanded ? "▲" : "▼");
        };
        settingsTitle.setOnClickListener(settingsClick);
        settingsToggle.setOnClickListener(settingsClick);

        // Links
        boolean linksExpanded = Preferences.getBooleanUserPreference(
                getContext(), PREF_UI, SETTINGS_EXPANDED_LINKS, false);
        linksFields.setVisibility(linksExpanded ? View.VISIBLE : View.GONE);
        linksToggle.setText(linksExpanded ? "▲" : "▼");
        // Same toggle rule as the settings section, with its state stored under
        // SETTINGS_EXPANDED_LINKS.
        View.OnClickListener linksClick = view -> {
            boolean expanded = (linksFields.getVisibility() == View.GONE);
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    SETTINGS_EXPANDED_LINKS, expanded);
            linksFields.setVisibility(expanded ? View.VISIBLE : View.GONE);
            linksToggle.setText(expanded ? "▲" : "▼");
        };
        linksTitle.setOnClickListener(linksClick);
        linksToggle.setOnClickListener(linksClick);

        // About
        boolean aboutExpanded = Preferences.getBooleanUserPreference(
                getContext(), PREF_UI, SETTINGS_EXPANDED_ABOUT, true);
        aboutFields.setVisibility(aboutExpanded ? View.VISIBLE : View.GONE);
        aboutToggle.setText(aboutExpanded ? "▲" : "▼");
        // Same toggle rule again, stored under SETTINGS_EXPANDED_ABOUT; because that key defaults
        // to true, the section stays open until the user closes it once.
        View.OnClickListener aboutClick = view -> {
            boolean expanded = (aboutFields.getVisibility() == View.GONE);
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    SETTINGS_EXPANDED_ABOUT, expanded);
            aboutFields.setVisibility(expanded ? View.VISIBLE : View.GONE);
            aboutToggle.setText(expanded ? "▲" : "▼");
        };
        aboutTitle.setOnClickListener(aboutClick);
        aboutToggle.setOnClickListener(aboutClick);


        // Callbacks for checkboxes and spinners
        soundNormal.setOnCheckedChangeListener((compoundButton, checked) -> {
            // Each listener writes its value as soon as the box changes; there is no save button,
            // and nothing here reverts a change.
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    SOUND_DEFAULT, checked);
        });
        soundBackground.setOnCheckedChangeListener((compoundButton, checked) -> {
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    SOUND_BACKGROUND, checked);
        });
        showIds.setOnCheckedChangeListener((compoundButton, checked) -> {
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    SHOW_IDS, checked);
            // Besides storing the flag, the new value is handed to Db at once, so facility IDs
            // follow the checkbox without waiting for the preference to be read again.
            Db.setShowFacilityId(checked);
        });
        darkScreen.setOnCheckedChangeListener((compoundButton, checked) -> {
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    DARK_SCREEN, checked);
        });
        colorblind.setOnCheckedChangeListener((compoundButton, checked) -> {
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    COLORBLIND, checked);
        });
        keepScreenOn.setOnCheckedChangeListener((compoundButton, checked) -> {
            // The value is stored before setKeepScreenOnOrNot runs. That method gets no argument,
            // so whatever it consults must already hold the new choice when it is called.
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    KEEP_SCREEN_ON, checked);
            ((MainActivity)getActivity()).setKeepScreenOnOrNot();
        });
        energyFull.setOnCheckedChangeListener((compoundButton, checked) -> {
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    NOTIFY_ENERGY_FULL, checked);
        });
        energyEmpty.setOnCheckedChangeListener((compoundButton, checked) -> {
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    NOTIFY_ENERGY_EMPTY, checked);
        });
        material.setOnCheckedChangeListener((compoundButton, checked) -> {
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    NOTIFY_MATERIAL, checked);
        });
        chat.setOnCheckedChangeListener((compoundButton, checked) -> {
            // Chat notifications default to off, unlike the other notification options, so the
            // first toggle here turns them on.
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    NOTIFY_CHAT, checked);
        });
        automodeActions.setOnCheckedChangeListener((compoundButton, checked) -> {
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    NOTIFY_AUTOMODE_ACTIONS, checked);
        });
        mapHideSolarPanels.setOnCheckedChangeListener((compoundButton, checked) -> {
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    HIDE_SOLAR_PANELS, checked);
        });
        settingsStatOtherDevices.setOnCheckedChangeListener((compoundButton, checked) -> {
            Preferences.setBooleanUserPreference(getContext(), PREF_UI,
                    STATISTICS_ALLOW_NOT_APPROVED_DEVICES, checked);
            // The flag is stored before the score database is invalidated, so anything rebuilt
            // after the invalidation sees the new setting.
            Db.getInstance().getScoreDb().invalidate();
        });

        // A spinner can report its current selection once it is laid out, so these listeners may
        // also run when the screen opens and store the value that was just restored.
        mapMaxItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes maxAmounts directly, because the adapter was built from that same
                // list.
                MaxAmount selected = maxAmounts.get(position);
                // The number itself is stored, not the position, so the restore loop above finds
                // the entry by value and the list order carries no stored meaning.
                Preferences.setIntUserPreference(getContext(), PREF_UI,
                        MAP_ITEM_LIMIT, selected.value);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Here the position itself is stored, which is why the order of the map type array
                // matters for MAP_TYPE but the order of maxAmounts does not matter for
                // MAP_ITEM_LIMIT.
                Preferences.setIntUserPreference(getContext(), PREF_UI, MAP_TYPE, position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        screenOrientationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The value stored is the one passed to setRequestedOrientation on the next line,
                // so the screen turns at once without leaving settings, and the restore loop above
                // compares against the same values.
                Preferences.setIntUserPreference(getContext(), PREF_UI, SCREEN_ORIENTATION, ROTATION_VALUES[position]);
                // getActivity is assumed non-null here, which holds while the fragment is attached
                // and its view is receiving selections.
                getActivity().setRequestedOrientation(ROTATION_VALUES[position]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // The shown link texts come from the localized strings above, but each address is fixed in
        // code and opened through openLink.
        linksWebSiteLink.setOnClickListener((V) -> openLink("https://game-site.example/offgrid/"));
        linksDocWikiLink.setOnClickListener((V) -> openLink("https://offgrid.miraheze.org/"));
        linksDiscordInvite.setOnClickListener((V) -> openLink("https://discord.gg/G9kwY6VHXq"));
        linksDiscordChannel.setOnClickListener((V) -> openLink("https://discord.com/channels/506674247041810440/632902509840826388"));
        linksFbPage.setOnClickListener((V) -> openLink("https://www.facebook.com/OffGridAndroidGame/"));
        linksFbGroup.setOnClickListener((V) -> openLink("https://www.facebook.com/groups/604396693751875/"));
        linksTranslateLink.setOnClickListener((V) -> openLink("https://game-site.example/og-tr/"));

        return root;
    }

    /**
     * Hands the address to whichever app handles ACTION_VIEW for it. startActivity throws, for
     * example with ActivityNotFoundException, when no app can handle the intent. Any exception
     * from that call is caught here and shown as a queued message, so a failed link tap does not
     * crash the screen.
     */
    void openLink(String link) {
        Uri uri = Uri.parse(link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            // The fallback text includes the address, so the user still sees which link could not
            // be opened.
            String alt = "Your device could not handle web page link: " + link + ", that is a bit odd.";
            OffGridApplication game = OffGridApplication.getInstance();
            MessageQueue.addMessage(new Message(game.getLocalizedString(R.string.messageString,
                            alt, 0)));
        }
    }

    /**
     * registerForActivityResult has to be called before the fragment reaches its created state,
     * and onAttach runs before onCreateView, so the launcher already exists when the button can be
     * tapped. It is registered only while notification permission is missing, the same condition
     * under which onCreateView keeps the button visible on API 33 and later.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // getContext returns the context just attached, because super.onAttach has already run.
        if (! Notification.hasNotificationPermission(getContext())) {
            requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                        isGranted -> {
                            // Only a grant hides the button; a refusal leaves it visible so the
                            // user can ask again. The null check covers a result that arrives
                            // while the fragment has no view.
                            if (isGranted) {
                                if (requestNotificationPermissionsButton != null)
                                    requestNotificationPermissionsButton.setVisibility(View.GONE);
                            }
                        });

        }
    }
}
