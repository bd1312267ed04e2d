/*
 * Builds an API 26+ NotificationChannel from an id, name and importance through one static
 * factory; the private constructor stops instantiation, and callers have to check the platform
 * level first.
 */
package eu.obdalia.lib.notification;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class NotificationChannelHelper {
    private NotificationChannelHelper() {}

    /** Create a notification channel. */
    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel create(
            String channelId,
            CharSequence channelName,
            int importance) {

        return new NotificationChannel(
                channelId,
                channelName,
                importance);
    }
}
