package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

/**
 * Target to produce a certain amount of a sum of materials in a group.
 */

public class TargetProdMaterial extends Target {

    /**
     * Index into Material.materialGroupTitles, also passed to sumMaterialInGroup. A value outside
     * that array throws ArrayIndexOutOfBoundsException when the title is built.
     */
    int group;
    int amount;

    /**
     * @param id              The id of this target.
     * @param openAtLevel     The user level from which this target can open.
     * @param prerequisiteTargets The ids of the targets that must be done before this one.
     * @param group           The material group to produce.
     * @param amount          The amount of material needed.
     */
    public TargetProdMaterial(int id, int openAtLevel, int[] prerequisiteTargets, int group, int amount) {
        super(id, openAtLevel, prerequisiteTargets, R.drawable.ic_material_bkgr_24dp, R.string.targetProduceNMaterialGroupX);
        this.group = group;
        this.amount = amount;
    }

    @Override
    Object[] getTitleParameters() {
        OffGridApplication app = OffGridApplication.getInstance();
        return new Object[]{
                amount,
                app.getLocalizedString(Material.materialGroupTitles[group])
        };
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {
        // Any mix of materials in the group counts. Example: 30 of one and 20 of another material
        // in the group give progress 50.
        return Material.sumMaterialInGroup(data.userDb.getProducedMaterial(), group);
    }


    @Override
    public int getMaxProgress(GameRoundData data) {
        return amount;
    }


    @Override
    public CharSequence getDescription() {
        SpannableStringBuilder infoString = new SpannableStringBuilder();
        OffGridApplication app = OffGridApplication.getInstance();
        // Same statistics text as TargetProdEnergy.
        infoString.append(app.getLocalizedString(R.string.targetProduceStatistics));
        return infoString;
    }
}
