package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * Target to start a time machine.
 */

public class TargetStartTimeMachine extends Target {

    public TargetStartTimeMachine(int id, int idPrerequisite, int[] tools) {
        super(id,idPrerequisite,tools, FacilityType.getImage(204),R.string.targetStartFacility);
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {

        // 1 once an event of type 2 is recorded at facility type 204, otherwise 0.
        return  (data.eventDb.containsTypeAtFac(2, 204)) ? 1:0;
    }

    @Override
    public int getMaxProgress(GameRoundData data) {
        return 1;
    }


    @Override
    public CharSequence getDescription() {
        // Reuses facility type 204's own description instead of a target-specific text.
        return FacilityType.getInstance(204).getDescription(false);
    }

    @Override
    Object[] getTitleParameters() {
        return new Object[]{FacilityType.getTypeName(204)};
    }

}
