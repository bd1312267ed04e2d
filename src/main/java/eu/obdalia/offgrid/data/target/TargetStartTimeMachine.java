package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * Target to start a time machine.
 */

public class TargetStartTimeMachine extends Target {

    public TargetStartTimeMachine(int id, int openAtLevel, int[] prerequisiteTargets) {
        super(id,openAtLevel,prerequisiteTargets, FacilityType.getImage(FacilityType.TIME_MACHINE),R.string.targetStartFacility);
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {

        // 1 once an event of type Event.ENABLE_FAC is recorded at FacilityType.TIME_MACHINE, otherwise 0.
        return  (data.eventDb.containsTypeAtFac(Event.ENABLE_FAC, FacilityType.TIME_MACHINE)) ? 1:0;
    }

    @Override
    public int getMaxProgress(GameRoundData data) {
        return 1;
    }


    @Override
    public CharSequence getDescription() {
        // Reuses FacilityType.TIME_MACHINE's own description instead of a target-specific text.
        return FacilityType.getInstance(FacilityType.TIME_MACHINE).getDescription(false);
    }

    @Override
    Object[] getTitleParameters() {
        return new Object[]{FacilityType.getTypeName(FacilityType.TIME_MACHINE)};
    }

}
