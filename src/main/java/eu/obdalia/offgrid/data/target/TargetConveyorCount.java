package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

public class TargetConveyorCount extends Target {
    int amount;

    public TargetConveyorCount(int id, int openAtLevel, int[] prerequisiteTargets, int amount) {
        // Type 2 appears in the title, the progress count and the description, and material 18 is
        // both the image and the named material. Change them together.
        super(id, openAtLevel, prerequisiteTargets,
                Material.getImage(18),
                R.string.targetConnectionTypeCount);
        this.amount = amount;
    }

    @Override
    Object[] getTitleParameters() {
        return new Object[]{
                Connection.getTypeName(2),
                amount};
    }

    @Override
    public int getProgress(GameRoundData gameRoundData, Facility facility) {
        // Counts every connection of type 2 in the round, whichever facility is given.
        return gameRoundData.connectionDb.getCountType(2);
    }

    @Override
    public int getMaxProgress(GameRoundData gameRoundData) {
        return amount;
    }

    @Override
    public CharSequence getDescription() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        OffGridApplication app = OffGridApplication.getInstance();

        ssb.append(app.getLocalizedString(R.string.targetGridConnectionUpgradeMatch));
        ssb.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectionUpgradeFirst));
        ssb.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectionUpgradeMaterial, Material.getMaterialName(18)));
        ssb.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectionUpgradeDo));

        return ssb;
    }
}
