/*
 * Defines a target that counts, through data.gridDb.getCountMaxPowerUsageWithPosBalance(), how
 * many facilities run at maximum power usage while the balance stays positive, and measures that
 * count against the goal usage.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * Target to build a power grid with n facilities at their max usage and still have a positive balance.
 */
public class TargetGridPowerUsagePositiveBalance extends Target {

    /**
     * Number of facilities required, not a power value; it fills the title placeholder and is also
     * max progress.
     */
    int usage;

    public TargetGridPowerUsagePositiveBalance(int id, int openAtLevel, int[] prerequisiteTargets, int usage){
        super(id, openAtLevel, prerequisiteTargets, R.drawable.ic_energy_24dp, R.string.targetPowerUsagePositiveBalance);
        this.usage = usage;
    }

    @Override
    Object[] getTitleParameters() {
        return new Object[]{usage};
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {
        return data.gridDb.getCountMaxPowerUsageWithPosBalance();
    }

    @Override
    public int getMaxProgress(GameRoundData data) {
        return usage;
    }

    @Override
    public CharSequence getDescription() {
        return OffGridApplication.getInstance().getLocalizedString(R.string.targetGridBuildInfo);
    }
}
