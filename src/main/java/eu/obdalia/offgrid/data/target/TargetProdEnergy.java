/*
 * Defines a target on the cumulative energy produced: getProgress reads
 * data.userDb.getTotalProducedEnergy() and getMaxProgress returns the fixed amount, which is also
 * the title's only argument.
 */
package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * Target for producing a certain amount of energy. Note only produced, not used.
 */

public class TargetProdEnergy extends Target {

    /**
     * Energy to produce; used both as the title parameter and as max progress.
     */
    int amount;

    public TargetProdEnergy(int id, int openAtLevel, int[] prerequisiteTargets, int amount) {
        super(id,openAtLevel,prerequisiteTargets, R.drawable.ic_energy_24dp,R.string.targetProduceEnergy);
        this.amount = amount;
    }


    @Override
    Object[] getTitleParameters() {
        return new Object[]{amount};
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {
        // The cast to int drops any fraction, so 99.9 produced counts as 99 toward a goal of 100.
        return (int) data.userDb.getTotalProducedEnergy();
    }


    @Override
    public int getMaxProgress(GameRoundData data) {
        return amount;
    }


    @Override
    public CharSequence getDescription() {
        SpannableStringBuilder infoString = new SpannableStringBuilder();
        OffGridApplication lang = OffGridApplication.getInstance();
        // The only paragraph points to the production statistics; fac and the round data are not
        // used here.
        infoString.append(lang.getLocalizedString(R.string.targetProduceStatistics));
        return infoString;
    }
}
