/*
 * Builds two solar panels, a graphite mine and one facility added straight to facilityDb, cables
 * the two panels into one grid, and then opens the list tab. It checks the row titles under the
 * type filter and the sort spinner, that a row opens a FacilityDialog, and that the action dialog
 * switches off and on only the chosen type. Power production and events confirm each switch.
 * rows() joins the adapter's titles so a whole list compares as one string.
 */
package eu.obdalia.offgrid.ui.facilities;

import static org.junit.Assert.*;
import static eu.obdalia.offgrid.Play.*;

import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.Grid;
import eu.obdalia.offgrid.ui.facility.FacilityDialog;

@RunWith(RobolectricTestRunner.class)
public class FacilitiesFragmentTest {

    /**
     * Reads titles through Play.title for every adapter position, so rows that are off screen
     * count too.
     */
    private static String rows(FacilitiesFragment f) {
        RecyclerView list = view(f, R.id.list_list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            s.append(title(f, R.id.list_list, i)).append(";");
        return s.toString();
    }

    /**
     * Setting the selection is not enough; idle lets the fragment run its listener and refresh the
     * list.
     */
    private static void select(FacilitiesFragment f, int spinner, int position) {
        ((Spinner) view(f, spinner)).setSelection(position);
        idle();
    }

    /** The list tab: filter by type, the three sort orders, a row opens its facility, all of a type off and on. */
    @Test
    public void listFilterSortOpenAndSwitchAll() {
        start();
        // Showing ids adds "(n)" to each title, so the sort order can be seen in the rows.
        Db.setShowFacilityId(true);
        Facility far = build(1, 0.002, 0);
        Facility near = build(1, 0.0001, 0);
        build(106, 0.001, 0);
        data.facilityDb.add(new Facility(new LatLng(HERE.latitude, HERE.longitude + 0.001), 1, 100, 0, true));
        far.improve(20, 0);
        cable(far, near);
        Grid grid = data.gridDb.get(far.getInGrid());
        // 2.2 is the production of the joined grid once far is improved, and it is checked again
        // after switching back on.
        assertEquals(2.2, grid.getPowerProduction(), 1e-9);

        ((BottomNavigationView) act.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_list);
        FacilitiesFragment f = dialog(FacilitiesFragment.class);
        // Only ids 1 to 3 are listed; the facility added straight to facilityDb has no row.
        assertEquals("Solar panel (1);Solar panel (2);Graphite mine (3);", rows(f));
        assertEquals(View.GONE, view(f, R.id.list_action).getVisibility());
        // Position 1 keeps only solar panels, and only a type filter shows the action button.
        select(f, R.id.list_title_spinner, 1);
        assertEquals("Solar panel (1);Solar panel (2);", rows(f));
        assertEquals("2 facilities", text(f, R.id.list_info));
        assertEquals(View.VISIBLE, view(f, R.id.list_action).getVisibility());
        // The sort spinner's positions 1 and 2 give opposite orders of the same two panels.
        select(f, R.id.list_sort_spinner, 1);
        assertEquals("Solar panel (2);Solar panel (1);", rows(f));
        select(f, R.id.list_sort_spinner, 2);
        assertEquals("Solar panel (1);Solar panel (2);", rows(f));
        clickRow(f, R.id.list_list, 1);
        FacilityDialog fd = dialog(FacilityDialog.class);
        assertNotNull(fd);
        fd.dismiss();

        click(f, R.id.list_action);
        FacilitiesActionDialog a = dialog(FacilitiesActionDialog.class);
        assertEquals("All facilities of type Solar panel", text(a, R.id.fac_act_title));
        // Disabling acts on the filtered type only: the mine stays on, production drops to 0, and
        // each panel logs one type 3 event.
        click(a, R.id.fac_act_power_disable);
        assertFalse(far.isEnabled() || near.isEnabled());
        assertTrue(data.facilityDb.get(3).isEnabled());
        assertEquals(0, grid.getPowerProduction(), 1e-9);
        assertEquals(2, data.eventDb.getAllOfType(3).size());
        click(a, R.id.fac_act_power_enable);
        assertTrue(far.isEnabled() && near.isEnabled());
        assertEquals(2.2, grid.getPowerProduction(), 1e-9);
        // The switch marks the round for the next server sync.
        assertTrue(data.isServerDirty());
    }
}
