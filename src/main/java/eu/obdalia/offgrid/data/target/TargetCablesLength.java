/*
 * A round-wide target, met when the count length from connectionDb reaches length, which is also
 * the title argument. The facility argument is ignored. The description joins five localized tips
 * with blank lines between them.
 */
package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

public class TargetCablesLength extends Target {
    int length;

    public TargetCablesLength(int id, int openAtLevel, int[] prerequisiteTargets, int length) {
        super(id, openAtLevel, prerequisiteTargets,
                R.drawable.ic_cable,
                R.string.targetTotalConnectionLength);
        this.length = length;
    }

    @Override
    Object[] getTitleParameters() {
        return new Object[]{length};
    }

    @Override
    public int getProgress(GameRoundData gameRoundData, Facility facility) {
        // e.g. with length 20, a count length of 12 shows as 12/20 and is not yet done.
        return gameRoundData.connectionDb.getCountLength();
    }

    @Override
    public int getMaxProgress(GameRoundData gameRoundData) {
        return length;
    }

    @Override
    public CharSequence getDescription() {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        OffGridApplication app = OffGridApplication.getInstance();

        // The order of the appends is the order in which the player reads the tips.
        ssb.append(app.getLocalizedString(R.string.targetGridConnectTip));
        ssb.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectHowCable));
        ssb.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectHowClickA));
        ssb.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectHowClickB));
        ssb.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectInfo));

        return ssb;
    }
}
