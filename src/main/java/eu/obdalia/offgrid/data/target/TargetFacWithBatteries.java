/*
 * A goal to improve one facility with at least a given number of batteries. minBatteries is both
 * the title argument and the maximum, and it is also passed into the database query that computes
 * progress.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

public class TargetFacWithBatteries extends Target {
    int minBatteries;

    public TargetFacWithBatteries(int id, int openAtLevel, int[] prerequisiteTargets, int minBatteries) {
        super(id, openAtLevel, prerequisiteTargets, R.drawable.ic_battery_charging_full_black_24dp,
                R.string.targetImproveNBatteriesAtFacility);
        this.minBatteries = minBatteries;
    }

    Object[] getTitleParameters() {
        return new Object[]{ minBatteries };
    }

    public int getProgress(GameRoundData data, Facility selectedFacility) {
        // The threshold itself is handed to getMaxImprovedEnergyStorage, so the query sees the
        // target value as well as the caller comparing against it.
        return data.facilityDb.getMaxImprovedEnergyStorage(minBatteries);
    }

    public int getMaxProgress(GameRoundData data) {
        return minBatteries;
    }

    public CharSequence getDescription() {
        return OffGridApplication.getInstance().getLocalizedString(R.string.targetBatteryFacImproveInfo);
    }
}
