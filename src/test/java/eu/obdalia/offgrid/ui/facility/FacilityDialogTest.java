/*
 * Exercises the facility dialog as a player would: each test runs with a new FacilityScene that
 * starts the app, signs in and puts the player at a fixed start. The test builds facilities a few
 * metres away, gets inventory from the debug dialog and opens the dialog from the facility's map
 * marker. Taps go through the scene, which fails a test if the view is hidden or disabled. Results
 * are read from the round data: facilities, grids, inventory, events and material left on the
 * ground.
 */
package eu.obdalia.offgrid.ui.facility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.Grid;
import eu.obdalia.offgrid.data.Material;
import eu.obdalia.offgrid.ui.event.EventDialog;
import eu.obdalia.offgrid.ui.map.MapViewModel;
import host.MapRenderer;

/** The facility dialog's own jobs, each from its button in the running app. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "eu.obdalia.lib.location")
public class FacilityDialogTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets a fresh activity,
     * round and player position from this field.
     */
    private final FacilityScene s = new FacilityScene();

    @Test
    public void powerSwitchChangesGridPower() {
        // One debug cable pays for the connect below, whose tryBuildConnection must succeed or the
        // scene's assertion fails.
        s.debug(R.id.debug_get_cable, 1);
        // The two stand 5 m north and 5 m south of the start, 10 m apart and both within the
        // player's reach.
        Facility solar = s.build(1, 5, false), mine = s.build(105, -5, false);
        s.connect(solar, mine);
        Grid grid = s.data.gridDb.get(solar.getInGrid());
        // Disabling the first facility below takes the grid from 1 to 0, so this unit of
        // production comes from that facility alone.
        assertEquals(1, grid.getPowerProduction(), 1e-9);
        s.open(solar);
        // view() applies findViewById once per id, so this taps the box button inside the power
        // section.
        s.click(R.id.facility_power, R.id.facility_box_button);
        assertFalse(solar.isEnabled());
        assertEquals(0, grid.getPowerProduction(), 1e-9);
        // event() returns the last event of type 3 only if it belongs to this facility, so null
        // means that event is gone.
        assertNotNull(s.event(3, solar));
        s.click(R.id.facility_power);
        // The full power panel is opened first; its enabled button switches the facility back on.
        s.click(R.id.facility_power_full_enabled);
        assertTrue(solar.isEnabled());
        assertEquals(1, grid.getPowerProduction(), 1e-9);
        // Switched back on at once: the off event is cancelled.
        assertNull(s.event(3, solar));
    }

    @Test
    public void energyMovesWithinTheStoreLimits() {
        s.debug(R.id.debug_get_material, 1);
        Facility mine = s.build(105, 5, false);
        s.open(mine);
        // The box puts all the player's energy, as much as the store of 2 takes.
        s.click(R.id.facility_energy, R.id.facility_box_button);
        // The player had 10; the store of 2 fills, leaving the player 8, and the type 7 event
        // records the 2 moved.
        assertEquals(2, mine.getEnergy(), 1e-9);
        assertEquals(8, s.data.userDb.getEnergy(), 1e-9);
        assertEquals(2, s.event(7, mine).getAmount(), 1e-9);
        s.click(R.id.facility_energy);
        // Putting one more is disabled because the store already holds its maximum of 2.
        assertFalse(s.enabled(R.id.facility_energy_full_transfer_fac_1));
        s.click(R.id.facility_energy_full_transfer_user_1);
        assertEquals(1, mine.getEnergy(), 1e-9);
        // Taking all returns the remaining 1, so the facility is empty and the player is back at
        // 10.
        s.click(R.id.facility_energy_full_transfer_user);
        assertEquals(0, mine.getEnergy(), 1e-9);
        assertEquals(10, s.data.userDb.getEnergy(), 1e-9);
        // Taking 1 is disabled once the facility holds nothing.
        assertFalse(s.enabled(R.id.facility_energy_full_transfer_user_1));
        s.close();

        // A solar panel's box takes what it produced, up to its store.
        Facility solar = s.build(1, -5, false);
        // The round's clock moves 3 forward. The player then goes from 10 to 12 while the panel
        // ends at 0, so the box takes everything the panel holds.
        s.data.fakeTime(3);
        s.open(solar);
        s.click(R.id.facility_energy, R.id.facility_box_button);
        assertEquals(0, solar.getEnergy(), 1e-9);
        assertEquals(12, s.data.userDb.getEnergy(), 1e-9);
    }

    @Test
    public void energyBoxDoesWhatItsLabelSays() {
        s.debug(R.id.debug_get_cable, 1);
        s.debug(R.id.debug_get_material, 1);
        // The expected label comes from the app's localized strings, so the check holds in any
        // locale.
        String put = OffGridApplication.getInstance().getLocalizedString(R.string.generalPut);
        // A grid that produces what it uses, and a store alone, take the player's energy.
        Facility solar = s.build(1, 5, false), mine = s.build(105, -5, false);
        s.connect(solar, mine);
        Grid grid = s.data.gridDb.get(solar.getInGrid());
        // The free space is measured before the put, so the player's expected energy is 10 minus
        // exactly what the grid could take.
        double room = grid.getEnergyMax() - grid.getEnergy();
        s.open(solar);
        assertEquals(put, ((TextView) s.view(R.id.facility_energy, R.id.facility_box_button)).getText().toString());
        s.click(R.id.facility_energy, R.id.facility_box_button);
        assertEquals(grid.getEnergyMax(), grid.getEnergy(), 1e-9);
        assertEquals(10 - room, s.data.userDb.getEnergy(), 1e-9);
        s.close();
        // This facility is connected to nothing, so the put fills only its own store of 2.
        Facility store = s.build(300, 0, false);
        s.open(store);
        assertEquals(put, ((TextView) s.view(R.id.facility_energy, R.id.facility_box_button)).getText().toString());
        s.click(R.id.facility_energy, R.id.facility_box_button);
        assertEquals(2, store.getEnergy(), 1e-9);
    }

    @Test
    public void improveWaitsForItsCooldown() {
        s.debug(R.id.debug_get_cable, 1);
        Facility solar = s.build(1, 5, false), mine = s.build(105, -5, false);
        s.connect(solar, mine);
        s.open(solar);
        // One improve raises efficiency from 100 to 101, and the grid's production of 1 from the
        // first test becomes 1.01.
        s.click(R.id.facility_performance, R.id.facility_box_button);
        assertEquals(101, solar.getEfficiency());
        assertEquals(1.01, s.data.gridDb.get(solar.getInGrid()).getPowerProduction(), 1e-9);
        assertNotNull(s.event(4, solar));
        assertFalse(s.enabled(R.id.facility_performance, R.id.facility_box_button));
        // At 9.9 after the improve the button is still off, and 0.2 more (10.1 in all) makes it
        // usable, so the cooldown ends between those times.
        s.data.fakeTime(9.9);
        assertFalse(s.enabled(R.id.facility_performance, R.id.facility_box_button));
        s.data.fakeTime(0.2);
        // The second improve is made from the full performance panel rather than the box button.
        s.click(R.id.facility_performance);
        s.click(R.id.facility_performance_full_improve);
        assertEquals(102, solar.getEfficiency());
    }

    @Test
    public void batteriesEnlargeTheEnergyStoreAndSteelTheOutputStore() {
        // Missions are finished until phase 4, which is needed for these capacity buttons to be
        // usable.
        s.phase(4);
        s.debug(R.id.debug_get_batteries, 1);
        s.debug(R.id.debug_get_material, 1);
        Facility mine = s.build(105, 5, false);
        s.open(mine);
        s.click(R.id.facility_energy);
        // Adding 10 raises the store from 2 to 12; add10 is then disabled because the remaining
        // material 7 no longer covers it.
        s.click(R.id.facility_energy_full_capacity_add10);
        assertEquals(12, mine.getEnergyMax(), 1e-9);
        assertFalse(s.enabled(R.id.facility_energy_full_capacity_add10));
        s.click(R.id.facility_energy_full_capacity_add1);
        assertEquals(13, mine.getEnergyMax(), 1e-9);
        // After the single add the inventory holds no material 7, so both add buttons end
        // disabled.
        assertEquals(0, s.inv(7), 1e-9);
        assertFalse(s.enabled(R.id.facility_energy_full_capacity_add1));
        // This close only shuts the energy popup; the dialog stays open for the output store.
        s.click(R.id.facility_close);

        assertEquals(50, mine.getStorageMax(5));
        s.click(R.id.facility_materialout);
        s.click(R.id.facility_material_full_capacity_add1);
        // One add1 on the output store raises the limit for material 5 from 50 to 52 and uses up
        // all of material 13.
        assertEquals(52, mine.getStorageMax(5));
        assertEquals(0, s.inv(13), 1e-9);
    }

    @Test
    public void materialMovesBetweenInventoryAndFacility() {
        s.debug(R.id.debug_get_material, 2);
        Facility factory = s.build(107, 5, false);
        s.open(factory);
        // The input's button puts the whole 2 of material 5 into the factory, and a type 6 event
        // records that amount.
        s.click(R.id.facility_materialin1, R.id.facility_material_button);
        assertEquals(2, s.data.materialDb.getAmountAtFacility(factory.getId(), 5), 1e-9);
        assertEquals(0, s.inv(5), 1e-9);
        assertEquals(2, s.event(6, factory).getAmount(), 1e-9);
        s.click(R.id.facility_materialin2);
        // The second input is material 6: one unit goes in, then taking all returns it, leaving 2
        // in the inventory.
        s.click(R.id.facility_material_full_transfer_fac_1);
        assertEquals(1, s.data.materialDb.getAmountAtFacility(factory.getId(), 6), 1e-9);
        s.click(R.id.facility_material_full_transfer_user);
        assertEquals(0, s.data.materialDb.getAmountAtFacility(factory.getId(), 6), 1e-9);
        assertEquals(2, s.inv(6), 1e-9);

        // Auto mode starts on; unticking it affects only the material of the open input, 6, while
        // material 5 keeps it.
        assertTrue(((CheckBox) s.view(R.id.facility_material_full_auto_checkbox)).isChecked());
        s.click(R.id.facility_material_full_auto_checkbox);
        assertFalse(factory.isAutoModeOnMaterial(new Material(6, 0.0)));
        assertTrue(factory.isAutoModeOnMaterial(new Material(5, 0.0)));
    }

    @Test
    public void upgradeTypeNeedsAndPaysItsCost() {
        s.phase(2);
        s.debug(R.id.debug_get_material, 4);
        Facility solar = s.build(1, 5, false);
        s.open(solar);
        s.click(R.id.facility_menu_button);
        // With four debug material clicks the type upgrade is disabled; one more click pays its
        // cost exactly, leaving no material 9.
        assertFalse(s.enabled(R.id.facility_upgrade_type));
        s.close();
        s.debug(R.id.debug_get_material, 1);
        s.open(solar);
        s.click(R.id.facility_menu_button);
        s.click(R.id.facility_upgrade_type);
        assertEquals(2, solar.getType().getId());
        assertEquals(0, s.inv(9), 1e-9);
        // The upgraded facility has type id 2 and produces 5, and a type 14 event is written for
        // it.
        assertEquals(5, solar.getPowerProduction(), 1e-9);
        assertNotNull(s.event(14, solar));
    }

    @Test
    public void tearDownAfterConfirmLeavesContentsOnTheGround() {
        s.debug(R.id.debug_get_material, 2);
        s.debug(R.id.debug_get_batteries, 1);
        s.debug(R.id.debug_get_cable, 1);
        Facility factory = s.build(107, 5, false), solar = s.build(1, -5, false);
        s.connect(factory, solar);
        s.open(factory);
        s.click(R.id.facility_materialin1, R.id.facility_material_button);
        s.click(R.id.facility_energy);
        s.click(R.id.facility_energy_full_capacity_add10);
        s.click(R.id.facility_close);
        s.click(R.id.facility_menu_button);
        // The first tap only arms the tear-down; the facility must still exist until confirm is
        // ticked and the button is tapped again.
        s.click(R.id.facility_menu_tear_down);
        assertNotNull(s.data.facilityDb.get(factory.getId()));
        s.click(R.id.facility_menu_tear_down_confirm);
        s.click(R.id.facility_menu_tear_down);
        assertNull(s.data.facilityDb.get(factory.getId()));
        // The dialog closes together with the facility, and a type 13 event records the removal.
        assertNull(s.fragment(FacilityDialog.class));
        assertNotNull(s.event(13, factory));
        // ground() sums material in a 200 m box around the start, which holds both facilities, so
        // their contents count here.
        assertEquals(2, s.ground(5), 1e-9);
        assertEquals(9, s.ground(7), 1e-9);
        // Its cable too, and the panel is alone again.
        assertEquals(9, s.ground(4), 1e-9);
        assertFalse(solar.isInGrid());
    }

    @Test
    public void removalIsPlannedFromAfarOnlyWithPlanning() throws Exception {
        Facility solar = s.build(1, 5, false);
        // At 60 m north the player is 55 m from the facility, too far to tear it down directly.
        s.moveTo(60);
        s.open(solar);
        s.click(R.id.facility_menu_button);
        assertFalse(s.enabled(R.id.facility_menu_tear_down));
        // The planning button stays hidden until billing reports the planning product as bought.
        assertFalse(s.view(R.id.facility_menu_tear_down_plan).isShown());
        s.close();
        FacilityScene.buy("upgrade_plan");
        s.open(solar);
        s.click(R.id.facility_menu_button);
        s.click(R.id.facility_menu_tear_down_plan);
        // Like tear-down, planning needs confirm ticked; a tap without it changes nothing, and a
        // later tap undoes the plan.
        assertFalse(solar.isPlannedToRemove());
        s.click(R.id.facility_menu_tear_down_confirm);
        s.click(R.id.facility_menu_tear_down_plan);
        assertTrue(solar.isPlannedToRemove());
        s.click(R.id.facility_menu_tear_down_plan);
        assertFalse(solar.isPlannedToRemove());
    }

    @Test
    public void plannedFacilityIsBuiltWithItsCost() {
        s.debug(R.id.debug_get_material, 4);
        // A planned-only facility gets no build event from build(); its power section stays hidden
        // and building it is disabled while its cost is not covered.
        Facility plan = s.build(2, 5, true);
        s.open(plan);
        assertFalse(s.view(R.id.facility_power).isShown());
        assertFalse(s.enabled(R.id.facility_plannedonly_build));
        s.close();
        s.debug(R.id.debug_get_material, 1);
        s.open(plan);
        s.click(R.id.facility_plannedonly_build);
        assertFalse(plan.isPlannedOnly());
        assertEquals(0, s.inv(9), 1e-9);
        // Building the plan writes the same type 1 event that build() writes for a facility built
        // at once.
        assertNotNull(s.event(1, plan));
        assertTrue(s.view(R.id.facility_power).isShown());
    }

    @Test
    public void measureFromHere() {
        Facility a = s.build(1, 5, false), b = s.build(1, -5, false);
        // The view model is fetched with the activity as owner, so it is the activity-scoped
        // instance the dialog set.
        MapViewModel map = new ViewModelProvider(s.activity).get(MapViewModel.class);
        s.open(a);
        s.click(R.id.facility_menu_button);
        s.click(R.id.facility_menu_measure);
        assertEquals(a.getPos(), map.getMeasureFrom().getValue());
        s.close();
        s.open(b);
        // The two facilities are 10 m apart, so the second one's dialog shows a distance
        // containing 10.
        assertTrue(((TextView) s.view(R.id.facility_measure_distance)).getText().toString().contains("10"));
        s.close();
        s.open(a);
        s.click(R.id.facility_menu_button);
        // Tapping measure again on the same facility clears the start point.
        s.click(R.id.facility_menu_measure);
        assertNull(map.getMeasureFrom().getValue());
    }

    @Test
    public void openFromItsEvent() {
        Facility solar = s.build(1, 5, false);
        // build() wrote a type 1 event for this facility, so it is the first row of the events
        // list.
        s.activity.findViewById(R.id.navigation_events).performClick();
        FacilityScene.idle();
        RecyclerView events = s.activity.findViewById(R.id.events_list);
        events.getChildAt(0).performClick();
        FacilityScene.idle();
        ((DialogFragment) s.fragment(EventDialog.class)).requireView().findViewById(R.id.event_open_facility).performClick();
        FacilityScene.idle();
        // The dialog was opened without open(), so it is stored by hand because view() and click()
        // read from this field.
        s.dialog = (FacilityDialog) s.fragment(FacilityDialog.class);
        assertEquals(solar.getTitle().toString(), ((TextView) s.view(R.id.facility_title)).getText().toString());
    }

    @Test
    public void showOnMapFromTheFacilitiesList() {
        Facility solar = s.build(1, 15, false);
        s.activity.findViewById(R.id.navigation_list).performClick();
        FacilityScene.idle();
        RecyclerView list = s.activity.findViewById(R.id.list_list);
        // The list has a single row, the facility built 15 m north.
        list.getChildAt(0).performClick();
        FacilityScene.idle();
        s.dialog = (FacilityDialog) s.fragment(FacilityDialog.class);
        s.click(R.id.facility_menu_button);
        s.click(R.id.facility_menu_goto_location);
        // Going to the location closes the dialog and brings back the map screen with its build
        // button.
        assertNull(s.fragment(FacilityDialog.class));
        assertNotNull(s.activity.findViewById(R.id.map_buildFab));
        CameraPosition camera = MapRenderer.current().getCamera();
        assertEquals(solar.getPos(), camera.target);
        // The camera ends on the facility at zoom 18.
        assertEquals(18, camera.zoom, 1e-6);
    }
}
