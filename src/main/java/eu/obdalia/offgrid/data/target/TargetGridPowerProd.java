/*
 * Defines a target met by power production in the grid data: getProgress reads
 * data.gridDb.getMaxPowerProd() and getMaxProgress returns the fixed goal prod.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * Target to build a grid with certain power production.
 */

public class TargetGridPowerProd extends Target {

    /**
     * Required power production, used both as the only title parameter and as max progress, so the
     * number shown in the title is the goal.
     */
    int prod;

    public TargetGridPowerProd(int id, int openAtLevel, int[] prerequisiteTargets, int prod){
        super(id, openAtLevel, prerequisiteTargets, R.drawable.ic_energy_24dp, R.string.targetGridPowerProd);
        this.prod = prod;
    }

    @Override
    Object[] getTitleParameters() {
        return new Object[]{prod};
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {
        return data.gridDb.getMaxPowerProd();
    }

    @Override
    public int getMaxProgress(GameRoundData data) {
        return prod;
    }

    @Override
    public CharSequence getDescription() {
        return OffGridApplication.getInstance().getLocalizedString(R.string.targetGridBuildInfo);
    }
}
