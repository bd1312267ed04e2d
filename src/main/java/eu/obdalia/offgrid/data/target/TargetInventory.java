package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

/**
 * Target to have a certain amount of a type of material in inventory
 */

public class TargetInventory extends Target {

    int amount;
    /**
     * Selects the icon, the name in the title and the inventory being measured. The constructor
     * takes materialType before amount, while the title lists amount first.
     */
    int materialType;

    /**
     * @param id              The id of this target.
     * @param openAtLevel     The user level from which this target can open.
     * @param prerequisiteTargets The ids of the targets that must be done before this one.
     * @param materialType    The type of material to collect.
     * @param amount          The amount of material needed.
     */
    public TargetInventory(int id, int openAtLevel, int[] prerequisiteTargets, int materialType, int amount) {
        super(id, openAtLevel, prerequisiteTargets, Material.getImage(materialType), R.string.targetCollectNMaterial);
        this.amount = amount;
        this.materialType = materialType;
    }

    @Override
    Object[] getTitleParameters() {
        // Order matches the targetCollectNMaterial placeholders: amount, then material name.
        return new Object[]{
                amount, Material.getMaterialName(materialType)
    };
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {
        // Current holding, so using the material lowers progress again.
        return (int) data.materialDb.getAmountInInventory(materialType);
    }


    @Override
    public int getMaxProgress(GameRoundData data) {
        return amount;
    }


    @Override
    public CharSequence getDescription() {
        SpannableStringBuilder infoString = new SpannableStringBuilder();
        OffGridApplication app = OffGridApplication.getInstance();
        infoString.append(app.getLocalizedString(R.string.targetCollectMaterialHow));
        // Only material type Material.RESEARCH gets the extra paragraph, which names the material.
        if (materialType == Material.RESEARCH) {
            infoString.append("\n\n").append(app.getLocalizedString(R.string.targetCollectMaterialResearch,
                    Material.getMaterialName(materialType)));
        }
        return infoString;
    }
}
