/*
 * Checks the settings tab by reusing an EventsFragmentTest for its controller, open and idle
 * helpers. start() sets up the host, launches MainActivity and opens the settings tab. One test
 * flips every box and spinner and checks their direct effects. It then destroys and restarts the
 * activity and checks that each setting was read back and applied, including theme, orientation,
 * the keep-screen-on flag, map type and a flag in the statistics request. The other tests switch
 * the language, follow links and ask for the notification permission until it is granted.
 */
package eu.obdalia.offgrid.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static eu.obdalia.offgrid.Constants.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.ui.events.EventsFragmentTest;
import host.Host;
import host.MapRenderer;

/**
 * The settings tab: its boxes, spinners and sections with their defaults and what they change,
 * read back after a restart; language, links, version and the notification permission.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /** Box, preference, default. */
    static final Object[][] BOXES = {{R.id.settings_sound_normal, SOUND_DEFAULT, true},
            {R.id.settings_sound_background, SOUND_BACKGROUND, true},
            {R.id.settings_notify_energy_full, NOTIFY_ENERGY_FULL, true},
            {R.id.settings_notify_energy_empty, NOTIFY_ENERGY_EMPTY, true},
            {R.id.settings_notify_material, NOTIFY_MATERIAL, true},
            {R.id.settings_notify_chat, NOTIFY_CHAT, false},
            {R.id.settings_notify_automode_actions, NOTIFY_AUTOMODE_ACTIONS, true},
            {R.id.settings_map_hide_solar_panels, HIDE_SOLAR_PANELS, false},
            {R.id.settings_showids, SHOW_IDS, false}, {R.id.settings_darkscreen, DARK_SCREEN, false},
            {R.id.settings_colorblind, COLORBLIND, false}, {R.id.settings_keep_screen_on, KEEP_SCREEN_ON, false},
            {R.id.settings_stat_otherdevices, STATISTICS_ALLOW_NOT_APPROVED_DEVICES, false}};
    /** Spinner, its position on a fresh device, the one chosen here. */
    static final int[][] SPINNERS = {{R.id.settings_map_max_items, 0, 2},
            {R.id.settings_map_type_spinner, 0, 2}, {R.id.settings_screen_orientation_spinner, 0, 1}};
    /**
     * Intent extra key for the permission names in the platform's permission request intent. The
     * result codes travel under the matching results key used in the reply below.
     */
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    /**
     * Used only for its controller field, tab field and helpers. start() replaces the controller
     * each time it is called.
     */
    final EventsFragmentTest t = new EventsFragmentTest();

    @Test
    public void defaultsShowAndWrittenSettingsComeBackAfterRestart() {
        View root = start();
        MainActivity a = t.controller.get();
        // A fresh device shows only the about section. Tapping the three titles opens settings and
        // links and closes about, and that state is expected back after the restart.
        assertEquals("GONE GONE VISIBLE", sections(root));
        // Keep-screen-on is off by default.
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root.findViewById(R.id.settings_title_settings).performClick();
        root.findViewById(R.id.settings_toggle_links).performClick();
        root.findViewById(R.id.settings_title_about).performClick();
        for (Object[] b : BOXES) {
            CheckBox box = root.findViewById((int) b[0]);
            // Each box must show its default, and after a click the stored preference holds the
            // opposite value. The preference name is the assertion message.
            assertEquals((String) b[1], b[2], box.isChecked());
            box.performClick();
            assertEquals((String) b[1], !(boolean) b[2], Preferences.getBooleanUserPreference(a, PREF_UI, (String) b[1], (boolean) b[2]));
        }
        for (int[] s : SPINNERS) {
            assertEquals(s[1], ((Spinner) root.findViewById(s[0])).getSelectedItemPosition());
            ((Spinner) root.findViewById(s[0])).setSelection(s[2]);
        }
        EventsFragmentTest.idle();
        // Max-items position 2 stores 500, and orientation position 1 gives portrait. The show-ids
        // box sets Db's flag, and the keep-screen-on box sets the window flag.
        assertEquals(500, Preferences.getIntUserPreference(a, PREF_UI, MAP_ITEM_LIMIT, 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue(Db.isShowFacilityId());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The full teardown and the nulled controller mean start() builds a new activity that
        // reads only stored settings.
        t.controller.pause().stop().destroy();
        t.controller = null;
        root = start();
        a = t.controller.get();
        assertEquals("VISIBLE VISIBLE GONE", sections(root));
        for (Object[] b : BOXES)
            assertEquals((String) b[1], !(boolean) b[2], ((CheckBox) root.findViewById((int) b[0])).isChecked());
        for (int[] s : SPINNERS)
            assertEquals(s[2], ((Spinner) root.findViewById(s[0])).getSelectedItemPosition());
        // The dark screen box gives the dark theme after the restart.
        assertEquals(R.style.AppThemeDark, (int) shadowOf(a).callGetThemeResId());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(Db.isShowFacilityId());
        // Map type position 2 gives the satellite map.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, MapRenderer.current().getMapType());
        t.open(R.id.navigation_statistics);
        EventsFragmentTest.until(() -> Host.getServer().lastRequest("a_loadscore") != null);
        // The statistics load request carries deviceall 1 because the box allowing other devices
        // was ticked.
        assertEquals(1, Host.getServer().lastRequest("a_loadscore").optInt("deviceall"));
    }

    @Test
    public void languageRecreatesInSwedish() {
        View root = start();
        root.findViewById(R.id.settings_title_settings).performClick();
        ((Spinner) root.findViewById(R.id.settings_language_list)).setSelection(2);
        EventsFragmentTest.idle();
        t.open(R.id.navigation_settings);
        root = t.tab.getView();
        assertEquals("Inställningar", text(root, R.id.settings_title_settings));
        assertEquals("Ljud när du spelar", text(root, R.id.settings_sound_normal));
        assertEquals(2, ((Spinner) root.findViewById(R.id.settings_language_list)).getSelectedItemPosition());
    }

    @Test
    public void linksOpenOrTellTheyCannotAndVersionShows() {
        View root = start();
        assertEquals("Version 1.1.44 (199)", text(root, R.id.about_version));
        root.findViewById(R.id.settings_title_links).performClick();
        root.findViewById(R.id.links_website_link).performClick();
        ShadowActivity a = shadowOf(t.controller.get());
        Intent view = a.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://game-site.example/offgrid/", view.getDataString());
        // From here on, starting an activity that no installed app handles throws. The next link
        // then fails and the app logs that the device could not handle it.
        shadowOf(t.controller.get().getApplication()).checkActivities(true);
        root.findViewById(R.id.links_doc_wiki).performClick();
        assertTrue(MessageQueue.getDebugLog().contains(
                "Your device could not handle web page link: https://offgrid.miraheze.org/"));
    }

    @Test
    public void notificationButtonAsksUntilGranted() {
        View root = start();
        View button = root.findViewById(R.id.settings_notify_permissions);
        MainActivity a = t.controller.get();
        // A denial keeps the button visible and it can ask again. After the grant it hides.
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            assertEquals(View.VISIBLE, button.getVisibility());
            button.performClick();
            // The system's permission screen answers.
            ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
            String[] asked = r.intent.getStringArrayExtra(NAMES);
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
            shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra(NAMES, asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
            EventsFragmentTest.idle();
        }
        assertEquals(View.GONE, button.getVisibility());
    }

    /** Starts the app on a fresh device (keeping what was stored) and opens the settings tab. */
    View start() {
        Host.setUp(true);
        t.controller = Host.startMainActivity();
        EventsFragmentTest.idle();
        t.open(R.id.navigation_settings);
        return t.tab.getView();
    }

    static String sections(View root) {
        // Reads the sections in the order settings, links, about.
        return vis(root, R.id.settings_fields) + " " + vis(root, R.id.links_fields) + " " + vis(root, R.id.about_fields);
    }

    static String vis(View root, int id) {
        // INVISIBLE is reported as GONE as well. Only VISIBLE counts as shown.
        return root.findViewById(id).getVisibility() == View.VISIBLE ? "VISIBLE" : "GONE";
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
