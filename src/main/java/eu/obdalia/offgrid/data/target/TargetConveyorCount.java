/*
 * A round-wide target, met when the number of conveyor belt connections reaches amount. The title
 * is formatted with the conveyor belt connection type name and the amount. The description walks
 * through upgrading a connection and names the conveyor belt material.
 */
package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

public class TargetConveyorCount extends Target {
    /**
     * Serves as both the title argument and the maximum progress; e.g. 3 means the target is done
     * at three belts.
     */
    int amount;

    public TargetConveyorCount(int id, int openAtLevel, int[] prerequisiteTargets, int amount) {
        // Type Connection.CONVEYOR_BELT appears in the title, the progress count and the
        // description, and Material.CONVEYOR_BELT is both the image and the named material. Change
        // them together.
        super(id, openAtLevel, prerequisiteTargets,
                Material.getImage(Material.CONVEYOR_BELT),
                R.string.targetConnectionTypeCount);
        this.amount = amount;
    }

    @Override
    Object[] getTitleParameters() {
        return new Object[]{
                Connection.getTypeName(Connection.CONVEYOR_BELT),
                amount};
    }

    @Override
    public int getProgress(GameRoundData gameRoundData, Facility facility) {
        // Counts every connection of type Connection.CONVEYOR_BELT in the round, whichever facility
        // is given.
        return gameRoundData.connectionDb.getCountType(Connection.CONVEYOR_BELT);
    }

    @Override
    public int getMaxProgress(GameRoundData gameRoundData) {
        // A count above amount still prints in full, e.g. 4/3, because getView writes the raw
        // progress and maximum.
        return amount;
    }

    @Override
    public CharSequence getDescription() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        OffGridApplication app = OffGridApplication.getInstance();

        // Four localized paragraphs joined by blank lines; only the third takes an argument, the
        // material name.
        ssb.append(app.getLocalizedString(R.string.targetGridConnectionUpgradeMatch));
        ssb.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectionUpgradeFirst));
        ssb.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectionUpgradeMaterial, Material.getMaterialName(Material.CONVEYOR_BELT)));
        ssb.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectionUpgradeDo));

        return ssb;
    }
}
