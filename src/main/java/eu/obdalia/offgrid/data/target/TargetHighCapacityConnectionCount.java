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
     * Required number of connections of type Connection.HIGH_CAPACITY_CABLE.
     */
    int amount;

    /**
     * @param id              The id of this target.
     * @param openAtLevel     The user level from which this target can open.
     * @param prerequisiteTargets The ids of the targets that must be done before this one.
     * @param amount          The number of high capacity connections needed.
     */
    public TargetHighCapacityConnectionCount(int id, int openAtLevel, int[] prerequisiteTargets, int amount) {
        // Material.HIGH_CAPACITY_CABLE supplies the icon and is also named in the description; keep
        // the two in step.
        super(id, openAtLevel, prerequisiteTargets, Material.getImage(Material.HIGH_CAPACITY_CABLE), R.string.targetConnectionTypeCount);
        this.amount = amount;
    }

    @Override
    Object[] getTitleParameters() {
        return new Object[]{
                Connection.getTypeName(Connection.HIGH_CAPACITY_CABLE), amount };
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {
        // Connection.HIGH_CAPACITY_CABLE here must match the type named in the title and
        // description, or the text describes a different count than the one measured.
        return data.connectionDb.getCountType(Connection.HIGH_CAPACITY_CABLE);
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
                        Connection.getTypeName(Connection.HIGH_CAPACITY_CABLE),
                        FacilityType.getTypeName(FacilityType.TIME_MACHINE),
                        FacilityType.getTypeName(FacilityType.FLUX_CAPACITOR),
                        FacilityType.getTypeName(FacilityType.SUPER_CAPACITOR)
                ));
        infoString.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectionUpgradeFirst));
        infoString.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectionUpgradeMaterial,
                Material.getMaterialName(Material.HIGH_CAPACITY_CABLE)));
        infoString.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectionUpgradeDo));
        return infoString;
    }
}
