/*
 * Checks AlarmReceiver, which on its broadcast reads the future events stored as JSON under
 * PREF_DATA/FUTURE_EVENTS and notifies those whose time has passed. It then sets a wakeup alarm
 * for the event still to come. The alarm helper writes the given events in the version 1 form, as
 * an object with an "events" array, then sends the broadcast and idles the main looper so the
 * receiver runs. solarPanel makes an event of a given type on one fixed facility, dated ago
 * milliseconds back.
 */
package eu.obdalia.offgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /** Stores the events as MainViewModel does on pause (none: nothing stored) and the alarm comes. */
    private void alarm(Event... events) throws Exception {
        // With no events nothing is written, so the receiver sees whatever the previous run left
        // stored.
        if (events.length > 0) {
            JSONArray a = new JSONArray();
            for (Event e : events)
                a.put(e.toJSON());
            Preferences.setStringUserPreference(app, Constants.PREF_DATA, Constants.FUTURE_EVENTS,
                    new JSONObject().put("version", 1).put("events", a).toString(), false);
        }
        // An explicit intent aimed at AlarmReceiver, delivered as the alarm would deliver it.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Event solarPanel(int type, long ago) {
        return new Event(type).setFacility(new Facility(new LatLng(59.33, 18.07), 1, 100, 0, false))
                .setDeviceTime(System.currentTimeMillis() - ago);
    }

    private String title(int id) {
        return notifications.getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void passedEventsNotifyOncePerTypeAndTheNextOneSetsTheAlarm() throws Exception {
        Event empty = solarPanel(9, 1000);
        Event full = solarPanel(10, 60000);
        // Trace: two type 10 events passed (one and two minutes ago) and one type 9 passed a
        // second ago, giving two notifications. The type 41 event, due in an hour, sets the alarm.
        alarm(full, empty, solarPanel(10, 120000), new Event(41).setDeviceTime(System.currentTimeMillis() + 3600000));
        assertEquals(2, notifications.size());
        // Notification ids are the event types, and the two type 10 events share one notification
        // whose title is prefixed "2 x ".
        assertEquals("2 x " + full.getTitle(), title(10));
        assertEquals(empty.getTitle().toString(), title(9));
        assertEquals(Constants.MESSAGE_CHANNEL_ID, notifications.getNotification(10).getChannelId());
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.type);
        // An elapsed-realtime alarm one hour ahead, with 2 s allowed for the time the test itself
        // took.
        assertEquals(SystemClock.elapsedRealtime() + 3600000, next.triggerAtTime, 2000);

        // The next alarm shows only what passed since: the notified events are no longer stored.
        app.getSystemService(NotificationManager.class).cancelAll();
        // The shown notifications were cleared just before, so a size of 0 means this run posted
        // none.
        alarm();
        assertEquals(0, notifications.size());
    }

    @Test
    public void nothingStoredNothingShownNoAlarm() throws Exception {
        alarm();
        assertEquals(0, notifications.size());
        // Nothing stored means nothing to wait for, so no alarm is set at all.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
