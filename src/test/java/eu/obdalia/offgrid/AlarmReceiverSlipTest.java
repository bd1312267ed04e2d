package eu.obdalia.offgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.obdalia.lib.preferences.Preferences;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverSlipTest {

    @Test
    public void passedEventsOfATypeShareOneNotificationCountedOnlyWhenMore() {
        Application app = RuntimeEnvironment.getApplication();
        long s = System.currentTimeMillis() / 1000;
        // As MainViewModel stores the upcoming events: two grids got full, one ran empty, one later
        Preferences.setStringUserPreference(app, "data", "futureEvents", "{\"version\":1,\"events\":["
                + "{\"i\":0,\"ty\":41,\"td\":" + (s - 600) + "},{\"i\":1,\"ty\":40,\"td\":" + (s - 300) + "},"
                + "{\"i\":2,\"ty\":41,\"td\":" + (s - 60) + "},{\"i\":3,\"ty\":40,\"td\":" + (s + 3600) + "}]}", true);
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(nm).size());
        assertEquals("2 x " + app.getString(R.string.eventGridEnergyFull),
                shadowOf(nm).getNotification(41).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.eventGridEnergyEmpty),
                shadowOf(nm).getNotification(40).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Armed again for the one still to come
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
