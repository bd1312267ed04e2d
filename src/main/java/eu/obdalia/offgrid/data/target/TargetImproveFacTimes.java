/*
 * Defines a target to improve a number of facilities a given number of times. The constructor and
 * getTitleParameters both test amount == 1 && times == 1, so the title string and its arguments
 * stay matched. Progress counts facilities from facilityDb.getCountImprovedEfficiency(times),
 * measured against amount.
 */
package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * Target to improve n facilities x number of times.
 */

public class TargetImproveFacTimes extends Target {

    /**
     * Number of facilities required; this is max progress.
     */
    int amount;
    /**
     * Number of improvements each facility needs; passed to the progress query, not used as a
     * goal.
     */
    int times;

    public TargetImproveFacTimes(int id, int openAtLevel, int[] prerequisiteTargets, int amount, int times) {
        super(id,openAtLevel,prerequisiteTargets, R.drawable.ic_fac_improveallowed,R.string.targetImproveNFacilitiesNTimes);
        this.amount = amount;
        this.times = times;
        // For one facility improved once, the title switches to targetImproveOneFacility, which
        // takes no arguments.
        if (amount == 1 && times == 1) {
            this.title = R.string.targetImproveOneFacility;
        }
    }

    @Override
    Object[] getTitleParameters() {
        // Must use the same test as the constructor: with amount 3 and times 2 this returns {3, 2}
        // for targetImproveNFacilitiesNTimes, and with 1 and 1 an empty array for the
        // single-facility title.
        if (amount == 1 && times == 1 ) {
            return new Object[]{};
        } else {
            return new Object[]{amount, times};
        }
    }


    @Override
    public int getProgress(GameRoundData data, Facility fac) {
        return data.facilityDb.getCountImprovedEfficiency(times);
    }

    @Override
    public int getMaxProgress(GameRoundData data) {
        return amount;
    }

    @Override
    public CharSequence getDescription() {
        OffGridApplication lang = OffGridApplication.getInstance();
        // Four paragraphs are joined with blank lines between them.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(lang.getLocalizedString(R.string.targetImproveInfo))
                .append("\n\n").append(lang.getLocalizedString(R.string.targetImproveHow))
                .append("\n\n").append(lang.getLocalizedString(R.string.targetImproveHowTime))
                .append("\n\n").append(lang.getLocalizedString(R.string.targetImproveStopBuild));
        return ssb;

    }
}
