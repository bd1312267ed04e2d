package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

/**
 * Target to have a certain number of high capacity connections.
 */

public class TargetHighCapacityConnectionCount extends Target {

    /**
     * Required number of connections of type 3.
     */
    int amount;

    /**
     * @param id              The id of this target.
     * @param idPrerequisite  The id of the requirement target that aid in completing this target.
     * @param tools           The fac types that aid in completing this target.
     * @param amount          The number of high capacity connections needed.
     */
    public TargetHighCapacityConnectionCount(int id, int idPrerequisite, int[] tools, int amount) {
        // Material 21 supplies the icon and is also named in the description; keep the two in
        // step.
        super(id, idPrerequisite, tools, Material.getImage(21), R.string.targetConnectionTypeCount);
        this.amount = amount;
    }

    @Override
    Object[] getTitleParameters() {
        return new Object[]{
                Connection.getTypeName(3), amount };
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {
        // Connection type 3 here must match the type named in the title and description, or the
        // text describes a different count than the one measured.
        return data.connectionDb.getCountType(3);
    }


    @Override
    public int getMaxProgress(GameRoundData data) {
        return amount;
    }


    @Override
    public CharSequence getDescription() {
        SpannableStringBuilder infoString = new SpannableStringBuilder();
        OffGridApplication app = OffGridApplication.getInstance();
        // The four names fill the placeholders of targetGridConnectionUpgradeMatchTM in this
        // order, so reordering them changes the sentence. Each later paragraph is separated by a
        // blank line.
        infoString.append(
                app.getLocalizedString(R.string.targetGridConnectionUpgradeMatchTM,
                        Connection.getTypeName(3),
                        FacilityType.getTypeName(204),
                        FacilityType.getTypeName(203),
                        FacilityType.getTypeName(202)
                ));
        infoString.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectionUpgradeFirst));
        infoString.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectionUpgradeMaterial,
                Material.getMaterialName(21)));
        infoString.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectionUpgradeDo));
        return infoString;
    }
}
