/*
 * A goal to have a given number of facilities of one type in the same grid. The type sets the
 * icon, the first title argument and the filter for the database's per-grid count, while amount is
 * the second title argument and the maximum.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;

public class TargetGridFacTypeCount extends Target {
    int facType;
    int amount;

    public TargetGridFacTypeCount(int id, int openAtLevel, int[] prerequisiteTargets, int facType, int amount) {
        super(id, openAtLevel, prerequisiteTargets, FacilityType.getImage(facType),
                R.string.targetGridFacTypeCount);
        this.facType = facType;
        this.amount = amount;
    }

    Object[] getTitleParameters() {
        // The type name comes before the amount here, the reverse of TargetFacPowerProdCount's
        // plural title, to match this title's format.
        return new Object[]{ FacilityType.getTypeName(facType), amount };
    }

    public int getProgress(GameRoundData data, Facility selectedFacility) {
        // Only facilities of this type in a single grid count. Three of the type split two and one
        // across grids give progress 2, if the query counts per grid as its name suggests.
        return data.facilityDb.getCountMaxInSameGrid(facType);
    }

    public int getMaxProgress(GameRoundData data) {
        return amount;
    }

    public CharSequence getDescription() {
        return OffGridApplication.getInstance().getLocalizedString(R.string.targetGridBuildInfo);
    }
}
