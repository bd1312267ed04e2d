package eu.obdalia.lib.notification;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

/**
 * Static helpers for notification channels, notifications and the PendingIntents they fire. There
 * is no instance state.
 */
public class Notification {

    /**
     * Creates the notification channel with default importance (API 26+ only).
     */
    public static void createNotificationChannel(Context context, String id, String name, String description) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // NotificationChannelHelper.create is marked API 26+, so it may only be called inside
            // this version check.
            NotificationChannel channel = NotificationChannelHelper.create(id, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Registering a channel id that already exists does not apply the new importance. Pick
            // a new id to change it.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * A second call with the same notificationId replaces the shown notification instead of adding
     * another. Auto-cancel removes it once the user taps it.
     */
    public static void showNotification(Context context, String channelId, int notificationId, int smallIcon,
                                        CharSequence title,
                                        CharSequence text,
                                        PendingIntent pendingIntent) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                // Set the intent that fires when the user taps the notification.
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        // notificationId is a unique int for each notification that you must define
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Create a notification suitable for displaying in the foreground service.
     */
    public static android.app.Notification getForegroundServiceNotification(
            Context context,
            String channelId,
            int smallIconResId,
            CharSequence tickerAndTitle, // ticker
            CharSequence text,
            NotificationCompat.Action... actions) {

        // setWhen(0) and setOnlyAlertOnce(true) let the same notification be rebuilt and re-posted
        // without sounding again. Ongoing keeps the user from swiping it away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setTicker(tickerAndTitle)
                .setWhen(0)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setSmallIcon(smallIconResId)
                .setContentTitle(tickerAndTitle)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);
        // The first action's intent doubles as the tap target. An empty or null actions array
        // leaves the notification without a content intent or buttons.
        if (actions != null && actions.length > 0) {
            builder.setContentIntent(actions[0].getActionIntent());
            for (NotificationCompat.Action action : actions) {
                builder.addAction(action);
            }
        }
        return builder.build();
    }


    /**
     * A pending intent for the notification to open the App when clicking
     */
    public static PendingIntent createOpenAppIntent(Context context, Class activityClass) {
        Intent resultIntent = new Intent(context, activityClass);
        // Create the TaskStackBuilder and add the intent, which inflates the back stack
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT means every caller gets the same PendingIntent
        // for an equal back stack, and the latest extras overwrite earlier ones.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a PendingIntent must state its mutability explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return stackBuilder.getPendingIntent(
                0,
                flags);
    }

    /**
     * A pending intent for the notification to activate a service
     */
    public static PendingIntent createServicePendingIntent(Context context, Class serviceClass, String stopEventAction) {
        Intent stopServiceIntent = new Intent(context, serviceClass);
        // The action takes part in PendingIntent equality, so different stop actions yield
        // separate PendingIntents even with request code 0. A null action reuses the plain service
        // intent.
        if (stopEventAction != null) {
            stopServiceIntent.setAction(stopEventAction);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        return PendingIntent.getService(context, 0, stopServiceIntent, flags);
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission, so the result can change while the app runs.
     * Check it before each notify.
     */
    public static boolean hasNotificationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
