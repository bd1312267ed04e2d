/*
 * Calls FacilityViewModel.upgradeConnection directly on round data, without any dialog. A copper
 * mine and a copper factory about 55 m apart are joined by a plain cable added without paying.
 * With an inventory that covers one upgrade's materials but not another's, each failing attempt
 * must return the localized not-enough message naming the material that is short, and the cable's
 * type must stay as it was.
 */
package eu.obdalia.offgrid.ui.facility;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class FacilityViewModelSlipTest {

    @Test
    public void anUnpaidCableUpgradeNamesTheMaterialItLacks() {
        Host.setUp(false);
        GameRoundData gd = Db.getInstance().getGameRoundData();
        Facility a = new Facility(new LatLng(59.3293, 18.0686), FacilityType.COPPER_MINE, 100, 0, false);
        Facility b = new Facility(new LatLng(59.3298, 18.0686), FacilityType.COPPER_FACTORY, 100, 0, false);
        gd.facilityDb.add(a);
        gd.facilityDb.add(b);
        // The connection is added straight to the database, so nothing is taken from the
        // inventory; get(0) is the only connection on the mine.
        gd.connectionDb.addConnection(Connection.CABLE, a.getId(), b.getId(), gd.facilityDb);
        Connection cable = gd.connectionDb.getAllOnFacility(a.getId()).get(0);
        FacilityViewModel vm = new FacilityViewModel(RuntimeEnvironment.getApplication());
        OffGridApplication app = OffGridApplication.getInstance();

        // Enough for a conveyor belt (17 and 18) but no high-capacity cable (21)
        gd.materialDb.addToInventory(17, 1);
        gd.materialDb.addToInventory(18, 100);
        // The high-capacity upgrade fails on material 21, and the next assertion checks that the
        // cable type is unchanged after the refused upgrade.
        assertEquals(app.getLocalizedString(R.string.generalNotEnoughX, Material.getMaterialName(21)),
                vm.upgradeConnection(cable, 5, Connection.HIGH_CAPACITY_CABLE).toString());
        assertEquals(Connection.CABLE, cable.getType());

        // With the single unit of 17 removed, the belt upgrade now names 17 even though 18 is
        // still at 100.
        gd.materialDb.removeFromInventory(17, 1);
        assertEquals(app.getLocalizedString(R.string.generalNotEnoughX, Material.getMaterialName(17)),
                vm.upgradeConnection(cable, 5, Connection.CONVEYOR_BELT).toString());
    }
}
