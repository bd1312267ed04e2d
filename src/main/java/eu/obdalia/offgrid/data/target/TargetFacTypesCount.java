/*
 * A goal to build a given number of facilities drawn from a set of types that share one group
 * label. Progress is the facility database's count over all listed types, measured against amount.
 * The group name resource and the caller-chosen icon feed only the title and its display.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

public class TargetFacTypesCount extends Target {
    int amount;
    int[] facTypes;
    /**
     * A string resource id that is resolved to the group label each time getTitleParameters runs.
     */
    int facGroupName;

    public TargetFacTypesCount(int id, int openAtLevel, int[] prerequisiteTargets, int[] facTypes,
                               int iconId, int facGroupName, int amount) {
        super(id, openAtLevel, prerequisiteTargets, iconId, R.string.targetBuildNFacilitiesX);
        this.amount = amount;
        this.facTypes = facTypes;
        this.facGroupName = facGroupName;
    }

    Object[] getTitleParameters() {
        return new Object[]{ amount, OffGridApplication.getInstance().
                getLocalizedString(facGroupName)};
    }

    public int getProgress(GameRoundData data, Facility selectedFacility) {
        // Facilities of every listed type add to one total. For types {X, Y} with two X and one Y
        // built, progress would be the combined count the query reports for both.
        return data.facilityDb.getCountTypes(facTypes);
    }

    public int getMaxProgress(GameRoundData data) {
        return amount;
    }

    public CharSequence getDescription() {
        OffGridApplication app = OffGridApplication.getInstance();
        // Plain String concatenation is used here instead of a SpannableStringBuilder; the result
        // is still a CharSequence.
        return app.getLocalizedString(R.string.targetFacTypesCountInfo) + "\n\n"
                + app.getLocalizedString(R.string.targetProduceStatistics);
    }
}
