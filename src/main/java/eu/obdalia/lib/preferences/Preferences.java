/*
 * Typed get and set helpers for private SharedPreferences files, each value addressed by file name
 * and key. Getters return the given default when the key is absent. The boolean, int, long, float
 * and double setters write with apply. The string setter and removal let the caller choose apply
 * or commit, while resetAll and the installation key always commit. A double shares the long slot
 * of its key.
 */
package eu.obdalia.lib.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Static helpers for values stored in SharedPreferences. The file name is used as given. A
 * trailing boolean "commit" writes at once (commit) when true, else in the background (apply).
 */
public class Preferences {

    /**
     * Looks up the file by name on every call.
     */
    private static SharedPreferences get(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * Commit writes to disk before returning. Apply updates the in-memory values at once and
     * writes in the background. With either, the new value is visible to readers right away.
     */
    private static void save(SharedPreferences.Editor editor, boolean commit) {
        if (commit)
            editor.commit();
        else
            editor.apply();
    }

    public static boolean getBooleanUserPreference(Context context, String file, String key, boolean def) {
        return get(context, file).getBoolean(key, def);
    }

    public static void setBooleanUserPreference(Context context, String file, String key, boolean value) {
        get(context, file).edit().putBoolean(key, value).apply();
    }

    public static int getIntUserPreference(Context context, String file, String key, int def) {
        return get(context, file).getInt(key, def);
    }

    public static void setIntUserPreference(Context context, String file, String key, int value) {
        get(context, file).edit().putInt(key, value).apply();
    }

    /**
     * Also returns the raw bits of a double stored under the same key by setDoubleUserPreference.
     */
    public static long getLongUserPreference(Context context, String file, String key, long def) {
        return get(context, file).getLong(key, def);
    }

    public static void setLongUserPreference(Context context, String file, String key, long value) {
        get(context, file).edit().putLong(key, value).apply();
    }

    /**
     * Doubles are stored as the long holding their bits.
     */
    public static double getDoubleUserPreference(Context context, String file, String key, double def) {
        SharedPreferences pref = get(context, file);
        // The check is needed because a missing key must not read as 0.0: with def 1.5 and no key
        // the result is 1.5, while a stored 0.0 reads as 0.0.
        if (!pref.contains(key))
            return def;
        // The 0 passed here is never used, since the key is known to exist.
        return Double.longBitsToDouble(pref.getLong(key, 0));
    }

    /**
     * Raw bits round-trip every double exactly, including NaN payloads and -0.0.
     */
    public static void setDoubleUserPreference(Context context, String file, String key, double value) {
        get(context, file).edit().putLong(key, Double.doubleToRawLongBits(value)).apply();
    }

    public static float getFloatUserPreference(Context context, String file, String key, float def) {
        return get(context, file).getFloat(key, def);
    }

    public static void setFloatUserPreference(Context context, String file, String key, float value) {
        get(context, file).edit().putFloat(key, value).apply();
    }

    public static String getStringUserPreference(Context context, String file, String key, String def) {
        return get(context, file).getString(key, def);
    }

    /**
     * A null value removes the key.
     */
    public static void setStringUserPreference(Context context, String file, String key, String value, boolean commit) {
        // The commit flag picks between commit and apply through save().
        save(get(context, file).edit().putString(key, value), commit);
    }

    /**
     * After removal the getters return their defaults for this key.
     */
    public static void removePreference(Context context, String file, String key, boolean commit) {
        save(get(context, file).edit().remove(key), commit);
    }

    /**
     * Removes every value in the file.
     */
    public static void resetAll(Context context, String file) {
        get(context, file).edit().clear().commit();
    }

    /**
     * A random id made on the first call and kept for the life of the installation.
     */
    public static synchronized String getInstallationKey(Context context, String file, String key) {
        SharedPreferences pref = get(context, file);
        String installationKey = pref.getString(key, null);
        // Only the first call in an installation takes this branch; later calls return the stored
        // id.
        if (installationKey == null) {
            installationKey = UUID.randomUUID().toString();
            // Committed before returning, so the id is on disk by the time a caller uses it.
            // Because the method is synchronized, two concurrent first calls in this process get
            // the same id.
            pref.edit().putString(key, installationKey).commit();
        }
        return installationKey;
    }
}
