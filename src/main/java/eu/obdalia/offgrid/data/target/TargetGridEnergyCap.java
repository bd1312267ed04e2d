/*
 * A goal to reach a given energy storage capacity within a grid. Progress is the largest grid
 * capacity the grid database reports, measured against capacity. The description combines the
 * grid-building text with the battery-improvement text.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

public class TargetGridEnergyCap extends Target {
    int capacity;

    public TargetGridEnergyCap(int id, int openAtLevel, int[] prerequisiteTargets, int capacity) {
        super(id, openAtLevel, prerequisiteTargets, R.drawable.ic_battery_charging_full_black_24dp,
                R.string.targetGridEnergyCap);
        this.capacity = capacity;
    }

    Object[] getTitleParameters() {
        return new Object[]{ capacity };
    }

    public int getProgress(GameRoundData data, Facility selectedFacility) {
        // Only the best single grid counts toward the goal; capacities in separate grids are not
        // added by this call.
        return data.gridDb.getMaxEnergyCapacity();
    }

    public int getMaxProgress(GameRoundData data) {
        return capacity;
    }

    public CharSequence getDescription() {
        OffGridApplication app = OffGridApplication.getInstance();
        return app.getLocalizedString(R.string.targetGridBuildInfo)
                + "\n\n" + app.getLocalizedString(R.string.targetBatteryFacImproveInfo);
    }
}
