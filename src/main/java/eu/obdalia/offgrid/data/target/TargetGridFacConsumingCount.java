/*
 * A goal to have a given number of energy-consuming facilities in one grid. Progress is the
 * facility database's highest per-grid consumer count, and amount is both the maximum and the
 * title argument.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

public class TargetGridFacConsumingCount extends Target {
    int amount;

    public TargetGridFacConsumingCount(int id, int openAtLevel, int[] prerequisiteTargets, int amount) {
        super(id, openAtLevel, prerequisiteTargets, R.drawable.ic_factory, R.string.targetEnergyConsumersInGrid);
        this.amount = amount;
    }

    Object[] getTitleParameters() {
        return new Object[]{ amount };
    }

    public int getProgress(GameRoundData data, Facility selectedFacility) {
        // Taking the per-grid maximum means consumers spread across several grids do not add up.
        return data.facilityDb.getMaxConsumingCountInGrid();
    }

    public int getMaxProgress(GameRoundData data) {
        return amount;
    }

    public CharSequence getDescription() {
        return OffGridApplication.getInstance().getLocalizedString(R.string.targetGridBuildInfo);
    }
}
