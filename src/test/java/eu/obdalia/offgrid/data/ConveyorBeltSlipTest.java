/*
 * Checks two conveyor-belt rules in a round's connection and grid data: incoming belts are counted
 * by the material they carry, and destroying a facility removes it, its belt and the facility at
 * the belt's other end from the grid's power use. setUp takes the round from Db before each test.
 * fac places facilities at offsets north of one fixed point and registers them. connect lays a
 * cable and then upgrades it, so every test connection is made in the same two steps.
 */
package eu.obdalia.offgrid.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ConveyorBeltSlipTest {
    private GameRoundData gd;

    @Before
    public void setUp() {
        // Runs before every test, ahead of the Db read below, so gd is taken from the environment
        // this call prepares.
        Host.setUp(false);
        gd = Db.getInstance().getGameRoundData();
    }

    /**
     * north is added to the latitude in degrees; 0.0004 puts a facility about 44 m north. The
     * facility is added to facilityDb here because addConnection is given facilityDb and the ids
     * of both ends.
     */
    private Facility fac(int type, double north) {
        Facility f = new Facility(new LatLng(59.3293 + north, 18.0686), type, 100, System.currentTimeMillis(), false);
        gd.facilityDb.add(f);
        return f;
    }

    /** A cable from a to b, upgraded as FacilityViewModel.upgradeConnection does. */
    private void connect(Facility a, Facility b, int type, int material) {
        // The new connection is looked up again by its two end ids before it is upgraded, so
        // connect relies on there being one connection between a and b.
        gd.connectionDb.addConnection(Connection.CABLE, a.getId(), b.getId(), gd.facilityDb);
        gd.connectionDb.getConnectionBetween(a.getId(), b.getId()).upgradeConnection(type, material);
    }

    @Test
    public void incomingBeltsAreCountedByTheMaterialTheyCarry() {
        // Trace: two copper belts carrying 5 and one iron belt carrying 2 end at target, a plain
        // cable ends there too, and one belt carrying 5 leaves it. The outgoing belt is not
        // counted, so the count for 5 is 2.
        Facility target = fac(FacilityType.WAREHOUSE, 0);
        connect(fac(FacilityType.COPPER_MINE, 0.0004), target, Connection.CONVEYOR_BELT, 5);
        connect(fac(FacilityType.COPPER_MINE, 0.0008), target, Connection.CONVEYOR_BELT, 5);
        connect(fac(FacilityType.IRON_MINE, 0.0012), target, Connection.CONVEYOR_BELT, 2);
        connect(fac(FacilityType.SOLAR_PANEL1, 0.0016), target, Connection.CABLE, 0);
        connect(target, fac(FacilityType.IRONWORKS, 0.002), Connection.CONVEYOR_BELT, 5);
        ConnectionDb db = gd.connectionDb;
        assertEquals(2, db.getInComingEnabledOnFacilityCount(target.getId(), 5));
        assertEquals(1, db.getInComingEnabledOnFacilityCount(target.getId(), 2));
        // Passing Connection.CABLE as the material gives 0, even though a cable ends at target.
        assertEquals(0, db.getInComingEnabledOnFacilityCount(target.getId(), Connection.CABLE));
    }

    @Test
    public void destroyingAFacilityTakesItsBeltsPowerOffTheGridOnce() {
        Facility mine = fac(FacilityType.COPPER_MINE, 0);
        Facility works = fac(FacilityType.COPPER_FACTORY, 0.0005);
        connect(mine, works, Connection.CONVEYOR_BELT, 1);
        // The two facilities must be merged into one grid first; mine.getInGrid() then names that
        // grid.
        gd.updateGridOnConnectedFacilities(mine.getId(), works.getId());
        Grid grid = gd.gridDb.get(mine.getInGrid());
        grid.updatePower(gd.facilityDb, gd.connectionDb);
        // A usage above the two facilities' sum shows that updatePower also counts the belt's
        // draw.
        assertTrue(grid.getPowerUsage() > mine.getPowerUsage() + works.getPowerUsage());

        gd.destroyFacility(mine, false);
        // Neither facility nor the belt is left in the grid
        assertEquals(0, works.getInGrid());
        // If the belt's draw were taken off twice, the usage would drop below zero and fail this
        // 1e-9 check.
        assertEquals(0, grid.getPowerUsage(), 1e-9);
    }
}
