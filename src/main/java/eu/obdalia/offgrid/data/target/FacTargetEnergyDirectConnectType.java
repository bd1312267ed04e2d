/*
 * A per-facility target that measures how much energy the facility can pass on over conType
 * connections. That is the energy available to it, capped by the summed energy capacity of the
 * facilities at the far end of those links. Progress is compared against amount.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

public class FacTargetEnergyDirectConnectType extends Target {
    int amount;
    int conType;

    public FacTargetEnergyDirectConnectType(int id, int amount, int conType) {
        super(id, 0, null,
                R.drawable.ic_battery_charging_full_black_24dp,
                R.string.facTargetEnergyDirectConnectType);
        this.amount = amount;
        this.conType = conType;
    }

    @Override
    Object[] getTitleParameters() {
        return new Object[]{amount, Connection.getTypeName(conType)};
    }

    @Override
    public int getProgress(GameRoundData gameRoundData, Facility facility) {
        // First get the energy available in the grid
        int energy = energyInGrid(gameRoundData, facility);
        // Cap by energy capacity of directly connected facilities
        int cap = 0;
        // e.g. grid energy 150 and two neighbours with capacities 40 and 60 give min(150, 100) =
        // 100; with no such links the cap stays 0, so progress is 0.
        for (Connection c : gameRoundData.connectionDb.getConnectedOfType(facility.getId(), conType)) {
            Facility otherEnd = gameRoundData.facilityDb.get(c.getOtherEnd(facility.getId()));
            cap += otherEnd.getEnergyMax();
        }
        return Math.min(energy, cap);
    }

    private int energyInGrid(GameRoundData gameRoundData, Facility facility) {
        // A grid id of 0 means the facility is in no grid, so its own energy is used; the double
        // is truncated to int.
        int gridId = facility.getInGrid();
        return (int) (gridId == 0
                ? facility.getEnergy()
                : gameRoundData.gridDb.get(gridId).getEnergy());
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
