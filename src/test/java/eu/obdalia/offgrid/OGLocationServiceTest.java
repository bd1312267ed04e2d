package eu.obdalia.offgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.ui.automode.AutoModeDialog;
import host.FusedLocation;

/**
 * Automatic mode as the player starts it in AutoModeDialog: OGLocationService and its auto actions
 * on each location fix. GenericLocationSingleton measures the 5 s a player must stay in range with
 * System.currentTimeMillis; instrumented, it reads the main looper's clock, so idleFor lets them pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "eu.obdalia.lib.location.GenericLocationSingleton")
public class OGLocationServiceTest {
    private ServiceController<OGLocationService> service;

    /** Opens AutoModeDialog from the top bar. */
    private static AutoModeDialog dialog() {
        Play.act.findViewById(R.id.main_top_bar_automatic).performClick();
        return Play.dialog(AutoModeDialog.class);
    }

    /** Runs the service intent the app started, as the system does (Robolectric only records it). */
    private void runStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null || shadowOf(service.get()).isStoppedBySelf())
            service = Robolectric.buildService(OGLocationService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        Play.idle();
    }

    /** The player walks to pos and stays there 5 s; then the next fix comes. */
    private static void stayAt(LatLng pos) {
        FusedLocation.moveTo(pos.latitude, pos.longitude);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        FusedLocation.moveTo(pos.latitude, pos.longitude);
        Play.idle();
    }

    private static long until() {
        return Preferences.getLongUserPreference(Play.act, Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, 0L);
    }

    @Test
    public void autoModeTakesEnergyNearAFacilityAsTheDialogChose() throws Exception {
        Play.start();
        Facility f = Play.build(1, 0.002, 0);
        f.modifyEnergy(2);
        // Energy moved by hand just now: the default delay of 30 s keeps auto mode off it.
        Play.data.eventDb.add(new Event(7).setFacility(f).setAmount(1));
        AutoModeDialog d = dialog();
        Play.click(d, R.id.automode_15min);
        runStartedService();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(2, n.actions.length);
        double energy = Play.data.userDb.getEnergy();

        stayAt(f.getPos());
        assertEquals(2, f.getEnergy(), 0.01);
        ((Spinner) Play.view(d, R.id.automode_fac_delay_time)).setSelection(0);
        Play.idle();
        stayAt(f.getPos());
        assertEquals(energy + 2, Play.data.userDb.getEnergy(), 0.01);
        assertEquals(0, f.getEnergy(), 0.01);

        // With its box off, auto mode leaves the energy.
        f.modifyEnergy(2);
        Play.view(d, R.id.automode_pick_energy).performClick();
        stayAt(f.getPos());
        assertEquals(2, f.getEnergy(), 0.01);

        // The notification's stop action ends auto mode.
        n.actions[1].actionIntent.send();
        runStartedService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, until());
    }

    /** A facility planned for removal is torn down when the player comes by, and its energy goes with it. */
    @Test
    public void autoModeTearsDownAPlannedRemoval() {
        Play.start();
        Facility f = Play.build(1, 0.002, 0);
        Play.click(dialog(), R.id.automode_15min);
        runStartedService();
        stayAt(f.getPos());
        f.modifyEnergy(2);
        f.setPlanToRemove(true);
        double energy = Play.data.userDb.getEnergy();
        FusedLocation.moveTo(f.getPos().latitude, f.getPos().longitude);
        Play.idle();
        assertNull(Play.data.facilityDb.get(f.getId()));
        assertEquals(energy, Play.data.userDb.getEnergy(), 0.01);
    }

    @Test
    public void serviceStopsAtTheEndOfAutoMode() {
        Play.start();
        Facility f = Play.build(1, 0.002, 0);
        Play.click(dialog(), R.id.automode_15min);
        runStartedService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // No fix reaches it any more.
        f.modifyEnergy(2);
        Preferences.setLongUserPreference(Play.act, Constants.PREF_UI, Constants.AUTO_MODE_FAC_IGNORE_TIME, 0L);
        stayAt(f.getPos());
        assertEquals(2, f.getEnergy(), 0.01);
    }
}
