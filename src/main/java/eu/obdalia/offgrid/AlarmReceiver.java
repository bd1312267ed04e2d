/*
 * Reads the stored future events when an alarm fires, notifies those whose device time has passed,
 * saves back only the rest and arms one alarm for the earliest remaining event with the same
 * intent, so each firing schedules the next. Passed events are grouped by type into one
 * notification each, with the type as its id, so a later notification of that type replaces the
 * earlier one.
 */
package eu.obdalia.offgrid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import eu.obdalia.lib.notification.Notification;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.data.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    int notificationId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("NOTIFICATION", "AlarmReceiver: onReceive.");
        long now = System.currentTimeMillis();
        String str = Preferences.getStringUserPreference(context, Constants.PREF_DATA, Constants.FUTURE_EVENTS, null);
        // Without a stored list nothing is notified and no alarm is armed, so the chain of alarms
        // stops here.
        if (str == null) {
            return;
        }
        List<Event> events = toEventList(str);

        List<Event> passedEvents = new ArrayList<>();
        for (Event ev : events) {
            // Only strictly earlier times count as passed; an event at exactly now stays stored
            // and gets a zero delay below.
            if (ev.getDeviceTime() < now) {
                passedEvents.add(ev);
            }
        }
        Log.d("NOTIFICATION", "AlarmReceiver: passed:" + passedEvents.size());
        showNotifications(context, passedEvents);

        // Find next date if any and set that as alarm
        events.removeAll(passedEvents);
        // The stored list keeps only the remaining events, so a later alarm does not notify the
        // passed ones again.
        Preferences.setStringUserPreference(context, Constants.PREF_DATA, Constants.FUTURE_EVENTS,
                MainViewModel.toJsonString(events), false);
        Log.d("NOTIFICATION", "AlarmReceiver: remaining:" + events.size());
        // Long.MAX_VALUE stands for no remaining event; the loop keeps the smallest device time.
        long nextTime = Long.MAX_VALUE;
        for (Event ev : events) {
            if (ev.getDeviceTime() < nextTime) {
                nextTime = ev.getDeviceTime();
            }
        }
        if (nextTime < Long.MAX_VALUE) {
            // The wall-clock gap is added to the boot-based elapsed clock, so an event 90000 ms
            // ahead fires 90 s from now.
            long delay = nextTime - now;
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Wrapping the received intent again makes the next alarm come back to this receiver
            // with the same content.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            Log.d("NOTIFICATION", "AlarmReceiver: Trigger first one in " + delay + " milliseconds.");
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
        }
    }

    void showNotifications(Context context, List<Event> passedEvents) {
        if (passedEvents.size() == 0)
            return;
        // Sort the events by type so equal types end up next to each other
        Collections.sort(passedEvents, new Comparator<Event>() {
            @Override
            public int compare(Event e1, Event e2) {
                return e1.getType() - e2.getType();
            }
        });
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Create an explicit intent for an Activity in your app
        PendingIntent openPendingIntent = Notification.createOpenAppIntent(context, MainActivity.class);

        // Only the inner loop's post-increment advances i: for types 2, 2, 5 the first pass counts
        // 2 and stops at i = 2, and the second counts 1 and ends at i = 3.
        for (int i = 0; i < passedEvents.size(); ) {
            Event ev = passedEvents.get(i);

            // Count equal events:
            int count = 1;
            while (i++ < passedEvents.size() - 1 && passedEvents.get(i).getType() == ev.getType()) {
                count++;
            }

            // Visibility is checked only on the first event of each run, so it decides for the
            // whole run of that type.
            if (ev.isVisibleToUser()) {

                CharSequence title = ev.getTitle();
                if (count > 1) {
                    // Title and description come from the first event of the run; three passed
                    // events of one type put "3 x " before that title.
                    title = count + " x " + title;
                }

                // Show the notification
                Notification.showNotification(context,
                        Constants.MESSAGE_CHANNEL_ID,
                        ev.getType(),
                        R.drawable.ic_launcher_foreground,
                        title,
                        ev.getDescription(),
                        openPendingIntent);
            }
        }
    }

    /**
     * Expects an object with an int version and an events array, handing each element and the
     * version to Event; on a JSON error it logs and returns the events read so far, possibly none.
     */
    List<Event> toEventList(String str) {
        ArrayList<Event> results = new ArrayList<Event>();
        try {
            JSONObject json = new JSONObject(str);
            int version = json.getInt("version");
            JSONArray array = json.getJSONArray("events");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                results.add(new Event(version, obj));
            }
        } catch (JSONException e) {
            Log.e("MESSAGES", "While reading upcoming events", e);
        }
        return results;
    }

}
