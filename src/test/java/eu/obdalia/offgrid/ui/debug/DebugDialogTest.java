/*
 * Opens DebugDialog from the top bar in an activity prepared by EventsFragmentTest.round, with one
 * first event, then presses its buttons and checks the round. Gifts raise the inventory and mark
 * the round dirty for the server. The target buttons move the level and the last event 100's
 * target. The time buttons move the first event's device time back. Intro reset makes the intro
 * show again on resume. click runs each button and idles the loopers, so its effect is visible
 * before the assert.
 */
package eu.obdalia.offgrid.ui.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.ui.events.EventsFragmentTest;

/** DebugDialog from the top bar: material, target, time and intro buttons change the game. */
@RunWith(RobolectricTestRunner.class)
public class DebugDialogTest {
    /** Button, material, amount it adds to the inventory. */
    static final int[][] GIFTS = {{R.id.debug_get_material, 20, 1}, {R.id.debug_get_cable, 4, 50},
            {R.id.debug_get_conveyor_belt, 18, 50}, {R.id.debug_get_high_cap_cable, 21, 50},
            {R.id.debug_get_batteries, 7, 10}};

    @Test
    public void topBarDebugButtonsActOnTheGame() {
        EventsFragmentTest t = new EventsFragmentTest();
        Event first = new Event(1);
        GameRoundData g = t.round(first);
        MainActivity a = t.controller.get();
        assertTrue(a.findViewById(R.id.main_top_bar_debug).isShown());
        a.findViewById(R.id.main_top_bar_debug).performClick();
        EventsFragmentTest.idle();
        DebugDialog d = (DebugDialog) a.getSupportFragmentManager().findFragmentByTag(DebugDialog.class.getName());

        // Across all five gift buttons together, the user's energy rises by exactly 10.
        double energy = g.userDb.getEnergy();
        for (int[] gift : GIFTS) {
            // Cleared before each button, so the dirty check after it shows that this button set
            // it.
            g.setServerDirty(false);
            double before = g.materialDb.getAmountInInventory(gift[1]);
            click(d, gift[0]);
            assertEquals(before + gift[2], g.materialDb.getAmountInInventory(gift[1]), 1e-9);
            assertTrue(g.isServerDirty());
        }
        assertEquals(energy + 10, g.userDb.getEnergy(), 1e-9);

        int level = g.targetDb.getLevel();
        click(d, R.id.debug_finish_target);
        assertEquals(level + 1, g.targetDb.getLevel());
        // The first open target's id is typed into the input, so finishing it can be matched to
        // the last event 100.
        int id = g.targetDb.getOpenTargets().getValue().get(0).getId();
        ((EditText) d.getDialog().findViewById(R.id.debug_target_input)).setText("" + id);
        click(d, R.id.debug_target_finish);
        assertEquals(level + 2, g.targetDb.getLevel());
        assertEquals(id, g.eventDb.getLastOfType(100).getTarget());
        // Remove undoes the finish: the level falls back by one and the last event 100 no longer
        // names this id.
        click(d, R.id.debug_target_remove);
        assertEquals(level + 1, g.targetDb.getLevel());
        assertTrue(g.eventDb.getLastOfType(100).getTarget() != id);

        long time = first.getDeviceTime();
        click(d, R.id.debug_tick_time);
        assertEquals(time - 15 * 60000, first.getDeviceTime());
        click(d, R.id.debug_tick_time8);
        // The first button moves time 15 min back; the 8 button moves it 8 × 15 = 120 min, so 135
        // min in all.
        assertEquals(time - 135 * 60000, first.getDeviceTime());

        View intro = a.findViewById(R.id.main_init_background);
        a.findViewById(R.id.main_init_ok).performClick();
        // The intro is dismissed with two OK clicks before the reset.
        a.findViewById(R.id.main_init_ok).performClick();
        assertEquals(View.GONE, intro.getVisibility());
        // The reset clears INTRO_MY_LOCATION, and the intro shows again after the next resume.
        click(d, R.id.debug_intro_reset);
        assertFalse(Preferences.getBooleanUserPreference(a, Constants.PREF_INTRO, Constants.INTRO_MY_LOCATION, false));
        t.controller.pause().resume();
        assertEquals(View.VISIBLE, intro.getVisibility());
    }

    static void click(DebugDialog d, int id) {
        // performClick returns true only if the view has a click listener, so a button with no
        // handler fails here.
        assertTrue(d.getDialog().findViewById(id).performClick());
        EventsFragmentTest.idle();
    }
}
