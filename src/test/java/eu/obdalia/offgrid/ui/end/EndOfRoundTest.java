/*
 * Plays a full end of round through the UI with the Play helpers. Targets are finished through the
 * debug call, then a time machine is cabled to flux capacitors and powered twice. The first try,
 * on a small grid, fails and leaves the machine disabled and unconnected. The second try, with
 * five capacitors on upgraded cables and 1.3 M energy, finishes the final target. Closing both
 * TryEndDialogs brings up EndDialog. The upgrade chosen there is read back from the server's saved
 * game and takes effect in a new round.
 */
package eu.obdalia.offgrid.ui.end;

import static org.junit.Assert.*;
import static eu.obdalia.offgrid.Play.*;

import android.view.View;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.Grid;
import eu.obdalia.offgrid.data.target.Target;
import eu.obdalia.offgrid.ui.facility.FacilityDialog;
import eu.obdalia.offgrid.ui.gameround.GameRoundDialog;
import eu.obdalia.offgrid.ui.inventory.InventoryDialog;
import eu.obdalia.offgrid.ui.map.build.BuildDialog;
import eu.obdalia.offgrid.ui.tryend.TryEndDialog;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class EndOfRoundTest {

    /**
     * Scans the round's open targets each call, so the finishing loop stops as soon as 613 turns
     * open.
     */
    private static boolean open(int target) {
        for (Target t : data.targetDb.getOpenTargets().getValue())
            if (t.getId() == target) return true;
        return false;
    }

    /** The activity's dialogs of the class, oldest first. */
    private static <T> List<T> all(Class<T> cls) {
        List<T> l = new ArrayList<>();
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f)) l.add(cls.cast(f));
        return l;
    }

    /** The time machine's power button in its FacilityDialog. */
    private static void power(Facility tm) {
        FacilityDialog.newInstance(tm).show(act.getSupportFragmentManager(), FacilityDialog.class.getName());
        idle();
        click(dialog(FacilityDialog.class), R.id.facility_power_full_enabled);
    }

    /** Whether BuildDialog offers planning. */
    private static boolean plan() {
        BuildDialog.newInstance(FacilityType.getInstance(1), HERE).show(act.getSupportFragmentManager(), "b");
        BuildDialog b = dialog(BuildDialog.class);
        // The visibility is read before dismiss, while the dialog's views still exist.
        boolean p = view(b, R.id.build_plan).getVisibility() == View.VISIBLE;
        b.dismiss();
        // Runs the queued dismissal so a later dialog lookup does not find this BuildDialog.
        idle();
        return p;
    }

    /**
     * The time machine's first try fails, the second with its targets met ends the round; the
     * upgrade chosen in EndDialog is saved and counts in the next round, where planning is offered.
     */
    @Test
    public void timeMachineEndsTheRound() throws Exception {
        start();
        assertFalse(plan());
        // The debug dialog's "finish next target", up to the time machine's try.
        for (int i = 0; i < 200 && !open(613); i++)
            data.targetDb.debugFinishNextTarget();
        // The machine starts disabled even though it is built; it only switches on through
        // power().
        Facility tm = build(204, 0.0001, 0);
        Facility flux = build(203, 0.0002, 0);
        assertFalse(tm.isEnabled());
        flux.increaseEnergyMax(100000);
        cable(tm, flux);
        // The grid is looked up after cabling because the machine's grid id comes from the
        // connection.
        Grid grid = data.gridDb.get(tm.getInGrid());
        // The maximum is recomputed from the facilities first, so it counts the capacitor's raised
        // maximum before energy is added.
        grid.updateEnergyMax(data.facilityDb);
        grid.modifyEnergy(100000);
        power(tm);
        // all() lists dialogs oldest first, so index 0 is the failed try's dialog, and it stays
        // open.
        TryEndDialog fail = all(TryEndDialog.class).get(0);
        assertTrue(text(fail, R.id.tryend_screen).startsWith("**** TIME MACHINE V1"));
        assertFalse(view(fail, R.id.tryend_close).isEnabled());
        assertEquals(1, data.eventDb.getAllOfType(15).size());
        assertTrue(data.targetDb.hasUserTriedToRunTimeMachine());
        // The failed try removed every connection on the machine, so the second try needs new
        // cables.
        assertEquals(0, data.connectionDb.getAllOnFacility(tm.getId()).size());
        assertFalse(tm.isEnabled());

        // Five flux capacitors on high-capacity cables and 1.21 M in the grid.
        for (int i = 0; i < 5; i++) {
            Facility f = build(203, 0.0003 + i * 0.0001, 0.0001);
            f.increaseEnergyMax(250000);
            cable(tm, f);
        }
        for (Connection c : data.connectionDb.getAllOnFacility(tm.getId()))
            c.upgradeConnection(3, 0);
        // The grid is fetched again because the new cables and their upgrades changed the
        // machine's grid.
        grid = data.gridDb.get(tm.getInGrid());
        grid.updateEnergyMax(data.facilityDb);
        grid.modifyEnergy(1.3e6);
        // Saved now because starting the new round changes the game id, and the server save is
        // looked up by this one.
        String round = data.getGameId();
        power(tm);
        assertTrue(tm.isEnabled());
        assertTrue(data.targetDb.hasFinishedFinal());
        // Index 1 is the second TryEndDialog, opened by the successful try.
        TryEndDialog success = all(TryEndDialog.class).get(1);
        assertTrue(text(success, R.id.tryend_screen).startsWith("**** TIME MACHINE V2"));
        // The close buttons come on when the animations end.
        until(() -> view(success, R.id.tryend_close).isEnabled() && view(fail, R.id.tryend_close).isEnabled());
        click(fail, R.id.tryend_close);
        click(success, R.id.tryend_close);
        // Exactly one EndDialog appears once both try dialogs are closed.
        assertEquals(1, all(EndDialog.class).size());

        EndDialog end = dialog(EndDialog.class);
        assertEquals(View.GONE, view(end, R.id.end_after_selecting).getVisibility());
        ((Spinner) view(end, R.id.end_select_upgrade_spinner)).setSelection(1);
        idle();
        click(end, R.id.end_select_upgrade_button);
        until(() -> view(end, R.id.end_after_selecting).getVisibility() == View.VISIBLE);
        // Spinner position 1 stores "storage" under user.endu in the server's copy of the round.
        assertEquals("storage", Host.getServer().savedGame(round).getJSONObject("user").getString("endu"));
        click(end, R.id.end_show_games);
        click(dialog(GameRoundDialog.class), R.id.game_rounds_new);
        assertNotEquals(round, data.getGameId());

        // The next round: 10 kg more to carry, and planning.
        assertEquals(1, Db.getInstance().countUpgrades("storage"));
        act.findViewById(R.id.main_top_bar_inventory).performClick();
        // 110 kg is the 100 kg shown before plus 10 kg for the single storage upgrade.
        assertEquals("Weight: 0.0 / 110 kg", text(dialog(InventoryDialog.class), R.id.inventory_text));
        dialog(InventoryDialog.class).dismiss();
        assertTrue(plan());
    }
}
