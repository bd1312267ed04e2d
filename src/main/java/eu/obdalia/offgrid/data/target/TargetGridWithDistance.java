/*
 * Defines a target on how far apart facilities in the same grid are: getProgress asks
 * facilityDb.distanceInSameGrid with the goal distance, and getMaxProgress returns that same
 * distance.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * Target to have facilities in the same power grid a certain distance apart.
 */
public class TargetGridWithDistance extends Target {

    /**
     * Required distance; it is the title parameter, the argument to the progress query and the max
     * progress.
     */
    int distance;

    public TargetGridWithDistance(int id, int openAtLevel, int[] prerequisiteTargets, int distance){
        super(id, openAtLevel, prerequisiteTargets, R.drawable.ic_grid_24dp, R.string.targetDistanceInGrid);
        this.distance = distance;
    }

    @Override
    Object[] getTitleParameters() {
        return new Object[]{distance};
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {
        return data.facilityDb.distanceInSameGrid(distance);
    }

    @Override
    public int getMaxProgress(GameRoundData data) {
        return distance;
    }

    @Override
    public CharSequence getDescription() {
        return OffGridApplication.getInstance().getLocalizedString(R.string.targetGridBuildInfo);
    }
}
