/*
 * A goal to own a given total number of facilities, of any type. Progress is the plain facility
 * count, and the configured amount is both the maximum and the title argument.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

public class TargetFacCount extends Target {
    int amount;

    public TargetFacCount(int id, int openAtLevel, int[] prerequisiteTargets, int amount) {
        super(id, openAtLevel, prerequisiteTargets, R.drawable.ic_mine, R.string.targetBuildNFacilitiesTotal);
        this.amount = amount;
    }

    Object[] getTitleParameters() {
        return new Object[]{ amount };
    }

    public int getProgress(GameRoundData data, Facility selectedFacility) {
        // The count covers every facility regardless of type, unlike the type-filtered targets.
        return data.facilityDb.getCount();
    }

    public int getMaxProgress(GameRoundData data) {
        return amount;
    }

    public CharSequence getDescription() {
        OffGridApplication app = OffGridApplication.getInstance();
        return app.getLocalizedString(R.string.targetBuildNFacilitiesTotalInfo);
    }
}
