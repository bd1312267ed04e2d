/*
 * A per-facility target, met when the given facility has at least amount connections of
 * connectionType whose other end is a facility of type facType. The title shows the facility type
 * name, the amount and the connection type name. The image comes from the facility type.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;

public class FacTargetDirectConnectType extends Target {
    int facType;
    int amount;
    int connectionType;

    public FacTargetDirectConnectType(int id, int facType, int amount, int connectionType) {
        // Opens at level 0 with no prerequisite targets.
        super(id, 0, null,
                FacilityType.getImage(facType),
                R.string.facTargetDirectConnectType);
        this.facType = facType;
        this.amount = amount;
        this.connectionType = connectionType;
    }

    @Override
    Object[] getTitleParameters() {
        return new Object[]{FacilityType.getTypeName(facType), amount, Connection.getTypeName(connectionType)};
    }

    @Override
    public int getProgress(GameRoundData gameRoundData, Facility facility) {
        int count = 0;
        // Counts matching connections, not distinct facilities; e.g. three links of this type, two
        // of them to facType facilities, give progress 2.
        for (Connection c : gameRoundData.connectionDb.getConnectedOfType(facility.getId(), connectionType)) {
            Facility otherEnd = gameRoundData.facilityDb.get(c.getOtherEnd(facility.getId()));
            if (otherEnd.getType().getId() == facType)
                count++;
        }
        return count;
    }

    @Override
    public int getMaxProgress(GameRoundData gameRoundData) {
        return amount;
    }

    @Override
    public CharSequence getDescription() {
        return OffGridApplication.getInstance().getLocalizedString(R.string.facTargetInfo);
    }
}
