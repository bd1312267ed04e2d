/*
 * A round-wide target, met when connectionDb's chained-connection count over facilityDb reaches 2.
 * The facility argument is ignored, and the maximum is fixed at 2, so the title takes no
 * parameters.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

public class TargetConveyorChain2 extends Target {
    public TargetConveyorChain2(int id, int openAtLevel, int[] prerequisiteTargets) {
        super(id, openAtLevel, prerequisiteTargets,
                Material.getImage(Material.CONVEYOR_BELT),
                R.string.targetConveyorBeltsInChain);
    }

    @Override
    public int getProgress(GameRoundData gameRoundData, Facility facility) {
        // e.g. a count of 1 shows as 1/2; any count of 2 or more is done.
        return gameRoundData.connectionDb.getChainedConnections(gameRoundData.facilityDb);
    }

    @Override
    public CharSequence getDescription() {
        return OffGridApplication.getInstance().getLocalizedString(R.string.targetConveyorBeltsInChainInfo);
    }

    @Override
    public int getMaxProgress(GameRoundData gameRoundData) {
        return 2;
    }
}
