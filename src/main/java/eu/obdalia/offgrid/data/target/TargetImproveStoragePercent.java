package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

/**
 * Target to improve the extra storage from energy facility upgrades to a certain percent.
 */

public class TargetImproveStoragePercent extends Target {

    int percent;

    /**
     * @param id              The id of this target.
     * @param openAtLevel     The user level from which this target can open.
     * @param prerequisiteTargets The ids of the targets that must be done before this one.
     * @param percent         The extra storage percent to reach.
     */
    public TargetImproveStoragePercent(int id, int openAtLevel, int[] prerequisiteTargets, int percent) {
        // Material.STEEL supplies the icon and is also named in the description text below.
        super(id,openAtLevel,prerequisiteTargets, Material.getImage(Material.STEEL),R.string.targetImproveStoragePercent);
        this.percent = percent;
    }


    @Override
    Object[] getTitleParameters() {
        return new Object[]{percent};
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {
        // Progress comes from getMaxExtraStoragePercent and is compared with percent. Both are
        // whole percents.
        return data.facilityDb.getMaxExtraStoragePercent();
    }


    @Override
    public int getMaxProgress(GameRoundData data) {
        return percent;
    }


    @Override
    public CharSequence getDescription() {
        OffGridApplication lang = OffGridApplication.getInstance();
        // The two localized strings are joined directly with no separator. The second string
        // embeds the localized label of the capacity-increase action.
        StringBuilder ssb = new StringBuilder()
                .append(lang.getLocalizedString(R.string.targetImproveStoragePercentInfo,
                Material.getMaterialName(Material.STEEL), 4))
                .append(lang.getLocalizedString(R.string.targetImproveStoragePercentHow,
                lang.getLocalizedString(R.string.facEnergyIncreaseCapacity)));
        return ssb;

    }

}
