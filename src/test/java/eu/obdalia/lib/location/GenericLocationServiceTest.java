/*
 * Drives the app's location service with Robolectric. A start with an end time one hour ahead goes
 * foreground, and faked fused locations reach the singleton. The stop action clears the end time,
 * leaves the foreground and stops the service so later locations are ignored. A new start with the
 * end time passed stops at once without a notification.
 */
package eu.obdalia.lib.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.OGLocationService;
import eu.obdalia.offgrid.OGLocationSingleton;
import host.FusedLocation;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class GenericLocationServiceTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private ServiceController<OGLocationService> start() {
        ServiceController<OGLocationService> sc = Robolectric.buildService(OGLocationService.class,
                new Intent("start")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return sc;
    }

    private double latitude() {
        shadowOf(Looper.getMainLooper()).idle();
        return OGLocationSingleton.getInstance().getUserLatLng().latitude;
    }

    @Test
    public void startGoesForegroundWithUpdatesStopOrAPastEndTimeEndsIt() {
        Host.setUp(true);
        // An end time an hour ahead makes runUntil lie in the future, so "start" goes foreground.
        Preferences.setLongUserPreference(c, "ui", "autoModeUntil", System.currentTimeMillis() + 3600000);
        ServiceController<OGLocationService> sc = start();
        ShadowService service = shadowOf(sc.get());
        // The notification id of the app's service implementation.
        assertEquals(12345678, service.getLastForegroundNotificationId());
        assertFalse(service.isForegroundStopped());
        FusedLocation.moveTo(59.331, 18.07);
        // The latitude reaches the singleton only after the main looper runs its posted tasks,
        // which latitude() does.
        assertEquals(59.331, latitude(), 1e-9);

        // The notification's stop action
        sc.withIntent(new Intent("stop")).startCommand(0, 2);
        // The stop action leaves the stored end time at 0, which runUntil treats as off.
        assertEquals(0, Preferences.getLongUserPreference(c, "ui", "autoModeUntil", -1));
        assertTrue(service.isForegroundStopped());
        assertTrue(service.isStoppedBySelf());
        FusedLocation.moveTo(59.332, 18.07);
        // Location updates were removed on stop, so the move to 59.332 is not seen.
        assertEquals(59.331, latitude(), 1e-9);

        // Started again with the end time (now 0) passed: it stops at once
        ShadowService late = shadowOf(start().get());
        // With the end time at 0, onStartCommand stops without calling startForeground, so no
        // notification was set.
        assertNull(late.getLastForegroundNotification());
        assertTrue(late.isStoppedBySelf());
    }
}
