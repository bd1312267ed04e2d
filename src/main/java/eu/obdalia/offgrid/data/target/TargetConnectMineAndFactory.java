/*
 * A round-wide yes/no target. Progress is 1 when connectionDb reports a mine-and-factory
 * connection among facilityDb's facilities, else 0, against a maximum of 1. The image is the cable
 * material, and the description suggests starting with the cable connection type.
 */
package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

public class TargetConnectMineAndFactory extends Target {
    public TargetConnectMineAndFactory(int id, int openAtLevel, int[] prerequisiteTargets) {
        // The image uses Material.CABLE and the description names Connection.CABLE. Keep them in step
        // with what hasConnectMineAndFactory checks.
        super(id, openAtLevel, prerequisiteTargets,
                Material.getImage(Material.CABLE),
                R.string.targetConnectMineAndFactory);
    }

    @Override
    public int getProgress(GameRoundData gameRoundData, Facility facility) {
        // The facility argument is ignored, so this target shows the same result for every
        // facility.
        return gameRoundData.connectionDb.hasConnectMineAndFactory(gameRoundData.facilityDb) ? 1 : 0;
    }

    @Override
    public CharSequence getDescription() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        OffGridApplication app = OffGridApplication.getInstance();

        // The second paragraph fills the cable connection type name into a format string.
        ssb.append(app.getLocalizedString(R.string.targetGridConnectionUpgradeMatch))
                .append("\n\n")
                .append(app.getLocalizedString(
                        R.string.targetGridConnectionStartWithX,
                        Connection.getTypeName(Connection.CABLE)));

        return ssb;
    }

    @Override
    public int getMaxProgress(GameRoundData gameRoundData) {
        return 1;
    }
}
