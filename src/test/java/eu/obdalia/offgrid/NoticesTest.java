/*
 * Each test starts a signed-in round with Play.start and drives the activity through Play's
 * controller, looper helpers and fragment lookups. The tests cover pause storing upcoming events
 * and setting the alarm, and OGFirebaseMessagingService adding pushed chat lines to ChatDb. They
 * also cover a server minimum version, raised through a system property, leading to
 * AppUpgradeDialog and the store intent, and the two steps of the intro. Notifications are read
 * from the shadow NotificationManager of the application.
 */
package eu.obdalia.offgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.data.ChatDb;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.ui.appupgrade.AppUpgradeDialog;

/** What reaches the player outside the screens: upcoming-event alarms, pushed chat, the upgrade message, the intro. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Test
    public void pauseStoresUpcomingEventsAndSetsTheAlarm() throws Exception {
        Play.start();
        Facility f = Play.build(1, 0.001, 0);
        // A store uses no power: its energy never runs out.
        Play.build(306, 0.002, 0).modifyEnergy(1);
        // Wall-clock time the facility becomes full: missing energy divided by hourly production,
        // in ms. For example, 50 missing at 10 per hour is 5 h, 18,000,000 ms from now.
        long full = System.currentTimeMillis() + (long) ((f.getEnergyMax() - f.getEnergy()) / f.getPowerProduction() * 3600000);
        // Pausing writes FUTURE_EVENTS and schedules the alarm that the lines below read back.
        Play.controller.pause();
        JSONArray events = new JSONObject(Preferences.getStringUserPreference(app, Constants.PREF_DATA, Constants.FUTURE_EVENTS, null))
                .getJSONArray("events");
        // Only the facility's full event is stored: "ty" is the type, "fi" the facility id and
        // "td" the time in seconds, allowed 2 s off.
        assertEquals(1, events.length());
        assertEquals(10, events.getJSONObject(0).getInt("ty"));
        assertEquals(f.getId(), events.getJSONObject(0).getInt("fi"));
        assertEquals(full / 1000, events.getJSONObject(0).getLong("td"), 2);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The alarm uses elapsed realtime, so the expected wall-clock time is moved by the gap
        // between the two clocks.
        assertEquals(SystemClock.elapsedRealtime() + full - System.currentTimeMillis(), alarm.triggerAtTime, 2000);

        // The alarm comes early: nothing to show yet, AlarmReceiver sets it again.
        alarms.fireAlarm(alarm);
        Play.idle();
        assertEquals(0, notifications.size());
        // Still one scheduled alarm: the early run left a single alarm, not a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        Play.controller.resume();
        // Resuming the activity leaves no alarm scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private static void push(OGFirebaseMessagingService service, int id, String line) throws JSONException {
        // The chat entry carries id "i", time "tc" in seconds, "ui" and the text "m", and is sent
        // inside the "d" data field under "chat1".
        JSONObject chat = new JSONObject().put("i", id).put("tc", System.currentTimeMillis() / 1000).put("ui", 2).put("m", line);
        service.onMessageReceived(new RemoteMessage.Builder("server").addData("d",
                new JSONObject().put("chat1", chat).toString()).build());
        // Runs on the main looper what the service posted.
        Play.idle();
    }

    @Test
    public void pushedChatLineReachesTheChatAndNotifiesWhenChosen() throws Exception {
        Play.start();
        ChatDb chat = Db.getInstance().chatDb;
        Db.getInstance().syncChatMessages(Play.act, "Hello");
        // The synced line makes the last id 1, so the pushed ids 2 and 3 follow it in order.
        Play.until(() -> chat.getLastId() == 1);
        OGFirebaseMessagingService service = Robolectric.setupService(OGFirebaseMessagingService.class);
        push(service, 2, "Hi there");
        // Index 1 is the second entry, right after the synced line.
        assertEquals("Hi there", chat.getList().get(1).getTitle());
        // Chat notifications are off by default.
        assertEquals(0, notifications.size());

        // Setting NOTIFY_CHAT in PREF_UI makes the next push also post a notification.
        Preferences.setBooleanUserPreference(app, Constants.PREF_UI, Constants.NOTIFY_CHAT, true);
        push(service, 3, "Anyone?");
        assertEquals(3, chat.getLastId());
        // The service's CHANNEL_CHAT_ID is used as the notification id; the channel is "chat" and
        // the title is "Chat: " plus the line.
        Notification n = notifications.getNotification(OGFirebaseMessagingService.CHANNEL_CHAT_ID);
        assertEquals("chat", n.getChannelId());
        assertEquals("Chat: Anyone?", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A data message without the payload key is dropped.
        service.onMessageReceived(new RemoteMessage.Builder("server").addData("x", "1").build());
        Play.idle();
        // The last id is still 3, so nothing was added.
        assertEquals(3, chat.getLastId());
    }

    @Test
    public void upgradeMessageOpensAppUpgradeDialog() {
        Play.start();
        // A raised minimum version makes the running app count as too old; the finally block
        // clears it so later tests see no minimum.
        System.setProperty("offgrid.server.minVersion", "100000");
        try {
            // Pause and resume makes the activity check the version again, now against the raised
            // minimum.
            Play.controller.pause().resume();
            View root = Play.act.getWindow().getDecorView();
            // The snackbar's action button appearing is the sign that the upgrade message is
            // showing.
            Play.until(() -> root.findViewById(com.google.android.material.R.id.snackbar_action) != null);
            TextView text = root.findViewById(com.google.android.material.R.id.snackbar_text);
            assertTrue(text.getText().toString().endsWith(app.getString(R.string.appUpgradeNeeded)));
            // The action opens AppUpgradeDialog, whose Google Play button starts a VIEW intent for
            // the app's market page.
            root.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
            Play.click(Play.dialog(AppUpgradeDialog.class), R.id.upgrade_google_play);
            Intent store = shadowOf(Play.act).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("market://details?id=eu.obdalia.offgrid", store.getDataString());
        } finally {
            System.clearProperty("offgrid.server.minVersion");
        }
    }

    @Test
    public void introArrowsOnANewRoundTakeTwoOkSteps() {
        Play.start();
        View intro = Play.act.findViewById(R.id.main_init_background);
        TextView text = Play.act.findViewById(R.id.main_init_text);
        // A new round shows the intro with the target text first.
        assertEquals(View.VISIBLE, intro.getVisibility());
        assertEquals(app.getString(R.string.initTextTarget), text.getText().toString());
        Play.act.findViewById(R.id.main_init_ok).performClick();
        // After the first OK the intro stays visible, now with the my-location text; the second OK
        // hides it.
        assertEquals(View.VISIBLE, intro.getVisibility());
        assertEquals(app.getString(R.string.initTextMyLocation), text.getText().toString());
        Play.act.findViewById(R.id.main_init_ok).performClick();
        assertEquals(View.GONE, intro.getVisibility());
        Play.controller.pause().resume();
        // Pause and resume do not bring the intro back once both steps are done.
        assertEquals(View.GONE, intro.getVisibility());
    }
}
