/*
 * A goal to reach a minimum output percentage at a facility of one type or of a group of types.
 * Progress is the best output the facility database finds among those types, measured against
 * percent. The title shows either the first type's name or a localized group name, followed by the
 * percentage.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;

public class TargetFacOutputMin extends Target {
    int[] facTypes;
    int percent;
    /**
     * A resource id for a group name. It stays 0 when the single-type constructor is used, and 0
     * makes the title fall back to the first type's name.
     */
    int facGroupName = 0;

    public TargetFacOutputMin(int id, int openAtLevel, int[] prerequisiteTargets, int facType, int percent) {
        super(id, openAtLevel, prerequisiteTargets, R.drawable.ic_speed_24dp, R.string.targetFacOutputMin);
        this.facTypes = new int[] { facType };
        this.percent = percent;
    }

    public TargetFacOutputMin(int id, int openAtLevel, int[] prerequisiteTargets, int[] facTypes, int facGroupName, int percent) {
        super(id, openAtLevel, prerequisiteTargets, R.drawable.ic_speed_24dp, R.string.targetFacOutputMin);
        this.facTypes = facTypes;
        this.percent = percent;
        this.facGroupName = facGroupName;
    }

    Object[] getTitleParameters() {
        // Only a positive id counts as a group name. The argument order is name then percent in
        // both branches, so the title format sees the same layout either way.
        if (facGroupName > 0) {
            return new Object[]{ OffGridApplication.getInstance().getLocalizedString(facGroupName), percent};
        }
        return new Object[]{ FacilityType.getTypeName(facTypes[0]), percent };
    }

    public int getProgress(GameRoundData data, Facility selectedFacility) {
        // getBestOutput receives every listed type, so one well-performing facility of any listed
        // type is enough to satisfy the goal.
        return data.facilityDb.getBestOutput(facTypes);
    }

    public int getMaxProgress(GameRoundData data) {
        return percent;
    }

    public CharSequence getDescription() {
        return OffGridApplication.getInstance().getLocalizedString(R.string.targetFacOutputMinDesc);
    }
}
