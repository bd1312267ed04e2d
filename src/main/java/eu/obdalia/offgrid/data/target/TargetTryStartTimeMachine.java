package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * Target to try to start the time machine.
 */

public class TargetTryStartTimeMachine extends Target {

    public TargetTryStartTimeMachine(int id, int openAtLevel, int[] prerequisiteTargets) {
        super(id,openAtLevel,prerequisiteTargets, FacilityType.getImage(FacilityType.TIME_MACHINE),R.string.targetTryStartFacility);
    }


    @Override
    public int getProgress(GameRoundData data, Facility fac) {

        // Differs from TargetStartTimeMachine only in the event type checked, Event.FAIL_ENABLE_FAC
        // here and Event.ENABLE_FAC there, both at FacilityType.TIME_MACHINE.
        return  (data.eventDb.containsTypeAtFac(Event.FAIL_ENABLE_FAC, FacilityType.TIME_MACHINE)) ? 1:0;
    }

    @Override
    public int getMaxProgress(GameRoundData data) {
        return 1;
    }


    @Override
    public CharSequence getDescription() {
        OffGridApplication app = OffGridApplication.getInstance();
        return app.getLocalizedString(R.string.targetTryStartPrerequisites);
    }

    @Override
    Object[] getTitleParameters() {
        // The type name of FacilityType.TIME_MACHINE fills the single placeholder of
        // targetTryStartFacility.
        return new Object[]{FacilityType.getTypeName(FacilityType.TIME_MACHINE)};
    }

}
