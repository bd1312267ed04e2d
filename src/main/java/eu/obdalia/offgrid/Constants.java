/*
 * Central values shared across the app: screen orientation choices, request codes, store product
 * ids with their grouping arrays, preference group names and the keys stored under them, game
 * tuning numbers, server response codes and a locale table indexed by language. Many fields are
 * static but not final, so any code can reassign them at run time.
 */
package eu.obdalia.offgrid;

import android.content.pm.ActivityInfo;

import java.util.Locale;

public class Constants {

    /**
     * Index 0 follows the sensor, 1 locks portrait and 2 locks landscape, so an index into this
     * array picks the orientation, and reordering changes what each index means.
     */
    public static final int[] ROTATION_VALUES = new int[]{
            ActivityInfo.SCREEN_ORIENTATION_SENSOR,
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    };
    public static final String SCREEN_ORIENTATION = "screen_orientation";

    /**
     * The values 1001, 1002 and 1003 are distinct so results for each can be told apart; a new
     * code needs a value not already used here.
     */
    public static int INTENT_FUSED_LOCATION = 1001;
    public static int INTENT_ENABLE_POSITIONING = 1002;
    public static int INTENT_SIGN_IN = 1003;

    public static final int SAVE_VERSION = 13;
    public static final String UPGRADE_COMPACT_ID = "upgrade_compact";
    public static final String UPGRADE_STORAGE_ID = "upgrade_storage";
    public static final String UPGRADE_RANGE_ID = "upgrade_range";
    public static final String UPGRADE_PLAN_ID = "upgrade_plan";
    public static final String DONATION2_ID = "donation_2";
    public static final String DONATION10_ID = "donation_10";
    public static final String SUPPORTER_SUBSCRIPTION_ID = "supporter_sub_1";
    public static final String SUPPORTER_SUBSCRIPTION2_ID = "supporter_sub_2";

    /**
     * Holds six of the eight product ids, two donations and then four upgrades; the two supporter
     * ids are kept apart in SUBSCRIPTION_IDS.
     */
    public static final String[] INAPP_IDS = new String[]{
            // Donations:
            DONATION2_ID,
            DONATION10_ID,
            // Game play upgrades:
            UPGRADE_COMPACT_ID,
            UPGRADE_RANGE_ID,
            UPGRADE_STORAGE_ID,
            UPGRADE_PLAN_ID
    };

    public static final String[] SUBSCRIPTION_IDS = new String[] {
        SUPPORTER_SUBSCRIPTION_ID,
            SUPPORTER_SUBSCRIPTION2_ID
    };

    /**
     * Unlike the other three, END_GAME_UPGRADE_COMPACT holds text that does not echo its name,
     * "facDist", so searching by text finds it under that string.
     */
    public static final String END_GAME_UPGRADE_STORAGE = "storage";
    public static final String END_GAME_UPGRADE_RANGE = "range";
    public static final String END_GAME_UPGRADE_COMPACT = "facDist";
    public static final String END_GAME_UPGRADE_IMPROVE_TIME = "improveTime";


    public static final String MAP_ZOOM = "map_zoom";
    public static final String MAP_LATITUDE = "map_lat";
    public static final String MAP_LONGITUDE = "map_lng";
    public static final String MAP_ITEM_LIMIT = "map_item_limit";
    public static final String MAP_TYPE = "map_type";

    /**
     * A PREF_ name selects a preference group and key names such as FUTURE_EVENTS serve as keys
     * inside one, as AlarmReceiver reads FUTURE_EVENTS from PREF_DATA; changing a key's text
     * leaves values saved under the old text unread.
     */
    public static String PREF_UI = "ui";
    public static String LANGUAGE = "lang";
    public static String SOUND_DEFAULT = "sound";
    public static String SOUND_BACKGROUND = "sound_bg";
    public static String COLORBLIND = "colorblind";
    public static String KEEP_SCREEN_ON = "keep_screen_on";
    public static String NOTIFY_CHAT = "chat";
    public static String NOTIFY_ENERGY_FULL = "notify_energy_full";
    public static String NOTIFY_ENERGY_EMPTY = "notify_energy_empty";
    public static String NOTIFY_MATERIAL = "notify_material";
    public static String NOTIFY_AUTOMODE_ACTIONS = "notify_automode_actions";
    public static String HIDE_SOLAR_PANELS = "hide_solar_panels";
    public static String STATISTICS_ALLOW_NOT_APPROVED_DEVICES = "stat_allow_other_devies";
    public static String FAC_SORT = "fac_sort";
    public static String FAC_FILTER = "fac_filter";
    public static String EVENT_DIRECTION = "ev_direction";
    public static String SHOW_IDS = "show_ids";
    public static String DARK_SCREEN = "screen_dark";
    public static int USER_RANGE_INITIAL = 20;
    public static String SETTINGS_EXPANDED_LINKS = "expanded_links";
    public static String SETTINGS_EXPANDED_SETTINGS = "expanded_settings";
    public static String SETTINGS_EXPANDED_ABOUT = "expanded_about";


    /**
     * AUTO_MODE_BUILD_CONNECTION and AUTO_MODE_FAC_IGNORE_TIME are stored as "autoModeConnect" and
     * "autoModeFacDelay", so their texts do not match their names the way the other AUTO_MODE_
     * keys do.
     */
    public static String AUTO_MODE_UNTIL = "autoModeUntil";
    public static String AUTO_MODE_PICK_ENERGY = "autoModePickEnergy";
    public static String AUTO_MODE_DROP_ENERGY = "autoModeDropEnergy";
    // Energy related:
    public static String AUTO_MODE_PICK_ENERGY_GRID = "autoModePickEnergyGrid";
    public static String AUTO_MODE_DROP_ENERGY_GRID = "autoModeDropEnergyGrid";
    public static String AUTO_MODE_PICK_MATERIAL = "autoModePickMaterial";
    public static String AUTO_MODE_DROP_MATERIAL = "autoModeDropMaterial";
    public static String AUTO_MODE_DROP_AT_DISABLED = "autoModeDropAtDisabled";
    public static String AUTO_MODE_BUILD_PLANNED = "autoModeBuildPlanned";
    public static String AUTO_MODE_PICKUP_GROUND = "autoModePickupGround";
    public static String AUTO_MODE_BUILD_CONNECTION = "autoModeConnect";
    public static String AUTO_MODE_FAC_IGNORE_TIME = "autoModeFacDelay";

    public static String EVENT_FILTER_BUILDING = "ev_build";
    public static String EVENT_FILTER_CONNECTING = "ev_conn";
    public static String EVENT_FILTER_IMPROVING = "ev_impr";
    public static String EVENT_FILTER_ENERGY_TRANSFER = "ev_entr";
    public static String EVENT_FILTER_MATERIAL_TRANSFER = "ev_matr";
    public static String EVENT_FILTER_USER = "ev_user";
    public static String EVENT_FILTER_MANUAL = "ev_manu";
    public static String EVENT_FILTER_AUTOMATIC = "ev_auto";

    /////////////////////////////////////////////////////////////////////////
    /** Fields in the private user preferences. */
    public static String PREF_DATA = "data";
    /**
     * AlarmReceiver reads this key from PREF_DATA as a JSON object holding a version and an events
     * array, and rewrites it with only the events that have not yet passed.
     */
    public static String FUTURE_EVENTS = "futureEvents";

    public static String PREF_DEVICE = "device";
    public static String DEVICE_KEY = "deviceKey";
    public static String DEVICE_CHECK = "check";
    public static String DEVICE_FCM_SENT = "fcmsent";

    public static String PREF_INTRO = "intro";
    public static String INTRO_TARGET = "target";
    public static String INTRO_MY_LOCATION = "myLocation";

    public static String PREF_ACCOUNT = "account";
    public static String FINISHED_GAMES_STAT = "accFinStat";
    public static String FINISHED_GAMES_BONUSES = "accFinBonus";
    public static String SAVED_GAMES = "accSavedGames";
    public static String SUPPORTER_UPGRADE = "supUpgrade";
    public static String SUPPORTER_UPGRADE2 = "supUpgrade2";

    public static String PREF_GAME_ROUNDS_CACHE = "gameRoundCache";

    public static int FAC_DISTANCE = 250;
    public static int MIN_DISTANCE = 5;

    /**
     * Evaluates to 36,000,000, which as milliseconds is ten hours; the product is computed in int
     * and fits, so widening to long loses nothing, but factors pushing it past Integer.MAX_VALUE
     * would overflow before widening.
     */
    public static long FACILITY_IMPROVE_TIME_PASS = 10 * 60 * 60 * 1000;

    /**
     * One million as a double, so dividing an integer by it gives a fractional value rather than
     * truncating.
     */
    public static double JSON_POS_DECIMALS = 1000000.0;

    /**
     * AlarmReceiver posts under this id; on API 26+ a channel with the same id has to exist, for
     * example from Notification.createNotificationChannel, or those notifications are not shown.
     */
    public static String MESSAGE_CHANNEL_ID = "default";

    /**
     * The codes are not consecutive (3, 4, 5 and 7 are absent), so compare by value rather than
     * using them as indexes.
     */
    public static int RESP_OK = 1;
    public static int RESP_INVALID_SYNTAX = 2;
    public static int RESP_SERVER_ERROR = 6;
    public static int RESP_LOGIN_REQUIRED = 8;
    public static int RESP_CLIENT_UPGRADE_NEEDED = 9;
    public static int RESP_OTHER_ERROR = 10;
    public static int RESP_GOOGLE_USER_HAS_OTHER_DEVICE = 11;
    public static int RESP_USERNAME_OCCUPIED = 12;

    /** Locales indexed by the language field, 0 means system default, 1 is en etc. */
    public static Locale[] LOCALES = new Locale[] {
            null,                   // 0 system default
            new Locale("en"),       // 1 English
            new Locale("sv"),       // 2 Swedish
            new Locale("de"),       // 3 German
            new Locale("cs"),       // 4 Czech
            new Locale("zh"),       // 5 Chinese
            new Locale("ru"),       // 6 Russian
            new Locale("nl"),       // 7 Dutch
            new Locale("es"),       // 8 Spanish
            new Locale("it"),       // 9 Italian
            new Locale("fr")        // 10 French
    };

}
