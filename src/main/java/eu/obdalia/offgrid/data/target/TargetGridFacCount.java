/*
 * A goal to connect a given number of facilities into the same grid. Progress is the largest count
 * of facilities sharing one grid, and amount is the maximum and the title argument. getDescription
 * lists five localized paragraphs separated by blank lines, covering how to lay cable and select
 * both ends.
 */
package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

public class TargetGridFacCount extends Target {
    int amount;

    public TargetGridFacCount(int id, int openAtLevel, int[] prerequisiteTargets, int amount) {
        super(id, openAtLevel, prerequisiteTargets, R.drawable.ic_grid_24dp,
                R.string.targetGridConnectN);
        this.amount = amount;
    }

    Object[] getTitleParameters() {
        return new Object[]{ amount };
    }

    public int getProgress(GameRoundData data, Facility selectedFacility) {
        // The overload without arguments counts facilities of every type; TargetGridFacTypeCount
        // uses the overload that takes a type.
        return data.facilityDb.getCountMaxInSameGrid();
    }

    public int getMaxProgress(GameRoundData data) {
        return amount;
    }

    public CharSequence getDescription() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        OffGridApplication app = OffGridApplication.getInstance();
        // The paragraphs are appended in the order the player follows them, and each one after the
        // first is preceded by a blank line.
        result.append(app.getLocalizedString(R.string.targetGridConnectTip));
        result.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectHowCable));
        result.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectHowClickA));
        result.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectHowClickB));
        result.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectInfo));
        return result;
    }
}
