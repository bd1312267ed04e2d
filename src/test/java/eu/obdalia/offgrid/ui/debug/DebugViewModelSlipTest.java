/*
 * Checks that each DebugViewModel.timeTick step moves game time by a quarter hour: an event's
 * device time drops by 15 minutes per tick, and later calls add to the earlier shift.
 */
package eu.obdalia.offgrid.ui.debug;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.GameRoundData;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class DebugViewModelSlipTest {

    @Test
    public void theTimeButtonsMoveGameTimeByQuarterHours() {
        Host.setUp(false);
        Db.getInstance().startNewGameRound();
        GameRoundData gd = Db.getInstance().getGameRoundData();
        Event event = new Event(Event.GRID_ENERGY_FULL);
        gd.eventDb.add(event);
        DebugViewModel vm = new DebugViewModel(RuntimeEnvironment.getApplication());

        long before = event.getDeviceTime();
        vm.timeTick(1);
        assertEquals(15 * 60 * 1000L, before - event.getDeviceTime());
        vm.timeTick(8);
        // The 1 and 8 ticks add up to 9 quarters, which is 135 minutes or 2 h 15 min before the
        // first reading.
        assertEquals(2 * 60 * 60 * 1000L + 15 * 60 * 1000L, before - event.getDeviceTime());
    }
}
