/*
 * Plays short game sounds through a single SoundPool that is built on first use and shared through
 * a double-checked singleton; callers pass one of the MainActivity sound indices, and the
 * background-sound preference can mute every playback.
 */
package eu.obdalia.offgrid;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import eu.obdalia.lib.preferences.Preferences;

@SuppressWarnings("deprecation")
public class OGSoundSingleton {

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private volatile static OGSoundSingleton INSTANCE;

    public static OGSoundSingleton getInstance() {
        if (INSTANCE == null) {
            synchronized (OGSoundSingleton.class) {
                if (INSTANCE == null) {
                    INSTANCE = new OGSoundSingleton();
                }
            }
        }
        return INSTANCE;
    }

    private OGSoundSingleton() {}

    int[] soundIds = null;
    SoundPool sp;

    /**
     * The first call loads the sounds with the given context; playback then depends on the
     * SOUND_BACKGROUND preference, which defaults to on.
     */
    public void playSound(Context context, int sound) {
        if (soundIds == null) {
            initSounds(context);
        }
        if (Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.SOUND_BACKGROUND, true)) {
            sp.play(soundIds[sound], 1, 1, 1, 0, 1f);
        }
    }

    void initSounds(Context context) {
        // Only indices S_IMPROVE, S_TRANSFER1 and S_CHARGE1 get a sound; the other slots stay 0.
        soundIds = new int[10];
        // One stream at most, so only one of these sounds plays at a time.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundIds[MainActivity.S_IMPROVE] = sp.load(context, R.raw.myimprove, 1);
        soundIds[MainActivity.S_TRANSFER1] = sp.load(context, R.raw.mytransfer, 1);
        soundIds[MainActivity.S_CHARGE1] = sp.load(context, R.raw.mycharge1, 1);
    }

}
