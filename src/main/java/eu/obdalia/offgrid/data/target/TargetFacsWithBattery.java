/*
 * A goal to have a given number of facilities each carrying a battery improvement. Progress is the
 * database's count of improved energy storage, and amount is the maximum and the title argument.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

public class TargetFacsWithBattery extends Target {
    int amount;

    public TargetFacsWithBattery(int id, int openAtLevel, int[] prerequisiteTargets, int amount) {
        super(id, openAtLevel, prerequisiteTargets, R.drawable.ic_battery_charging_full_black_24dp,
                R.string.targetImproveBatteryAtNFacilities);
        this.amount = amount;
    }

    Object[] getTitleParameters() {
        return new Object[]{ amount };
    }

    public int getProgress(GameRoundData data, Facility selectedFacility) {
        // Unlike TargetFacWithBatteries, this counts facilities rather than batteries at one
        // facility, and the query takes no threshold.
        return data.facilityDb.getCountImprovedEnergyStorage();
    }

    public int getMaxProgress(GameRoundData data) {
        return amount;
    }

    public CharSequence getDescription() {
        return OffGridApplication.getInstance().getLocalizedString(R.string.targetBatteryFacImproveInfo);
    }
}
