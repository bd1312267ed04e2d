/*
 * Each test drives one FacilityScene: phase() sets the round's phase, debug() hands out items
 * through the debug dialog, build() places a facility at a metre offset, and open/click/close work
 * the FacilityDialog. Cable length is paid from inventory item 4: a 10 m link leaves 40 of the 50
 * from one debug cable, and a 65 m link leaves 35 of 100. Connections are then turned into
 * conveyor belts or high-capacity cables from the dialog's list row, with inventory, grid power
 * and events checked after each step.
 */
package eu.obdalia.offgrid.ui.facility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.Grid;

/** Cables and conveyor belts from the facility dialog's connection box and list. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "eu.obdalia.lib.location")
public class FacilityCableTest {
    /**
     * JUnit makes a new test instance per test, so each test starts with its own scene.
     */
    private final FacilityScene s = new FacilityScene();

    private void row(int button) {
        // Clicks the button inside the first row of the connections list.
        s.click(R.id.facility_connections_full_list, button);
    }

    @Test
    public void cableIsStartedAndConnectedPaidByLength() {
        s.phase(3);
        s.debug(R.id.debug_get_cable, 1);
        Facility solar = s.build(1, 5, false), mine = s.build(105, -5, false);
        s.open(solar);
        // The first click starts a cable at the solar panel, logged as event 20; the same button
        // on the mine completes it.
        s.click(R.id.facility_connections, R.id.facility_box_button);
        assertNotNull(s.event(20, solar));
        s.close();
        s.open(mine);
        s.click(R.id.facility_connections, R.id.facility_box_button);
        assertTrue(s.data.connectionDb.hasConnection(solar.getId(), mine.getId()));
        // The two facilities are 10 m apart, so 50 - 10 leaves 40.
        assertEquals(40, s.inv(4), 1e-9);
        assertTrue(solar.isInGrid());
        assertEquals(solar.getInGrid(), mine.getInGrid());
        assertNotNull(s.event(21, mine));
    }

    @Test
    public void connectingNeedsRangeAndCableForTheLength() {
        s.phase(3);
        s.debug(R.id.debug_get_cable, 1);
        Facility solar = s.build(1, 5, false), mine = s.build(105, -60, false);
        s.open(solar);
        s.click(R.id.facility_connections, R.id.facility_box_button);
        s.close();
        // 65 m away, with 50 m of cable
        s.moveTo(-60);
        s.open(mine);
        assertFalse(s.enabled(R.id.facility_connections, R.id.facility_box_button));
        s.close();
        s.debug(R.id.debug_get_cable, 1);
        // Out of range
        s.moveTo(0);
        s.open(mine);
        assertFalse(s.enabled(R.id.facility_connections, R.id.facility_box_button));
        s.close();
        s.moveTo(-60);
        s.open(mine);
        s.click(R.id.facility_connections, R.id.facility_box_button);
        assertTrue(s.data.connectionDb.hasConnection(solar.getId(), mine.getId()));
        // Two debug cables give 100, and the 65 m link takes 65, leaving 35.
        assertEquals(35, s.inv(4), 1e-9);
    }

    @Test
    public void cableIsPlannedOnlyWithPlanning() throws Exception {
        s.phase(3);
        Facility solar = s.build(1, 5, false), mine = s.build(105, -5, false);
        s.open(solar);
        s.click(R.id.facility_connections);
        assertFalse(s.view(R.id.facility_connections_plan_button).isShown());
        s.close();
        // Buying the planning upgrade is what makes the plan button show.
        FacilityScene.buy("upgrade_plan");
        s.open(solar);
        s.click(R.id.facility_connections);
        s.click(R.id.facility_connections_plan_button);
        s.close();
        s.open(mine);
        s.click(R.id.facility_connections);
        s.click(R.id.facility_connections_plan_button);
        assertTrue(s.data.connectionDb.hasPlannedConnection(solar.getId(), mine.getId()));
        assertFalse(s.data.connectionDb.hasConnection(solar.getId(), mine.getId()));
        // A planned cable goes at once.
        row(R.id.con_item_remove_image);
        assertFalse(s.data.connectionDb.hasPlannedConnection(solar.getId(), mine.getId()));
    }

    @Test
    public void cableIsRemovedAfterConfirmLeavingMostOfIt() {
        s.debug(R.id.debug_get_cable, 1);
        Facility solar = s.build(1, 5, false), mine = s.build(105, -5, false);
        s.connect(solar, mine);
        s.open(mine);
        s.click(R.id.facility_connections);
        row(R.id.con_item_remove_image);
        // Without the confirm tick the remove does nothing; once confirmed, both facilities leave
        // the grid and an event 24 is logged.
        row(R.id.con_item_remove_do);
        assertTrue(s.data.connectionDb.hasConnection(solar.getId(), mine.getId()));
        row(R.id.con_item_remove_confirm);
        row(R.id.con_item_remove_do);
        assertFalse(s.data.connectionDb.hasConnection(solar.getId(), mine.getId()));
        assertFalse(solar.isInGrid());
        assertFalse(mine.isInGrid());
        assertNotNull(s.event(24, mine));
        // The 10 m cable leaves 9 on the ground.
        assertEquals(9, s.ground(4), 1e-9);
    }

    @Test
    public void cableBecomesAConveyorThatFlipsAndSwitches() {
        s.phase(3);
        s.debug(R.id.debug_get_cable, 1);
        s.debug(R.id.debug_get_conveyor_belt, 1);
        Facility store1 = s.build(305, 5, false), store2 = s.build(305, -5, false);
        s.connect(store1, store2);
        s.open(store1);
        s.click(R.id.facility_connections);
        row(R.id.con_item_toggle_upgrade_button);
        // A conveyor belt also takes an engine.
        assertFalse(s.enabled(R.id.facility_connections_full_list, R.id.con_item_upgrade_do));
        s.close();
        s.debug(R.id.debug_get_material, 1);
        s.open(store1);
        s.click(R.id.facility_connections);
        row(R.id.con_item_toggle_upgrade_button);
        row(R.id.con_item_upgrade_do);
        Connection belt = s.data.connectionDb.getAllOnFacility(store1.getId()).get(0);
        assertEquals(Connection.CONVEYOR_BELT, belt.getType());
        assertEquals(5, belt.getMaterialType());
        // The upgrade takes its items from inventory, as these counts show.
        assertEquals(41, s.inv(18), 1e-9);
        assertEquals(0, s.inv(17), 1e-9);
        assertNotNull(s.event(23, store1));
        Grid grid = s.data.gridDb.get(store1.getInGrid());
        // A running belt draws 1 from the grid; disabling it drops usage to 0 and logs an event
        // 26.
        assertEquals(1, grid.getPowerUsage(), 1e-9);

        int start = belt.getStart();
        row(R.id.con_item_toggle_direction);
        // Flipping direction swaps which facility is the belt's start.
        assertNotEquals(start, belt.getStart());
        row(R.id.con_item_enable);
        assertFalse(belt.isEnabled());
        assertEquals(0, grid.getPowerUsage(), 1e-9);
        assertNotNull(s.event(26, store1));
        row(R.id.con_item_enable);
        assertTrue(belt.isEnabled());
        assertEquals(1, grid.getPowerUsage(), 1e-9);
    }

    @Test
    public void highCapacityCableJoinsTimeMachineAndCapacitor() {
        // Phase 7 is set before the time machine and capacitor are built.
        s.phase(7);
        s.debug(R.id.debug_get_cable, 1);
        s.debug(R.id.debug_get_high_cap_cable, 1);
        Facility machine = s.build(204, 5, false), capacitor = s.build(202, -5, false);
        s.connect(machine, capacitor);
        s.open(capacitor);
        s.click(R.id.facility_connections);
        row(R.id.con_item_toggle_upgrade_button);
        row(R.id.con_item_upgrade_do);
        Connection cable = s.data.connectionDb.getAllOnFacility(capacitor.getId()).get(0);
        assertEquals(Connection.HIGH_CAPACITY_CABLE, cable.getType());
        // The upgrade uses high-capacity cable from the one debug batch, leaving 40 of item 21.
        assertEquals(40, s.inv(21), 1e-9);
    }
}
