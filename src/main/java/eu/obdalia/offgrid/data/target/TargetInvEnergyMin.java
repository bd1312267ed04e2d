package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * Target to have a certain amount of energy in inventory
 */

public class TargetInvEnergyMin extends Target {

    int amount;

    /**
     * @param id              The id of this target.
     * @param openAtLevel     The user level from which this target can open.
     * @param prerequisiteTargets The ids of the targets that must be done before this one.
     * @param amount          The amount of energy needed.
     */
    public TargetInvEnergyMin(int id, int openAtLevel, int[] prerequisiteTargets, int amount) {
        super(id,openAtLevel,prerequisiteTargets, R.drawable.ic_battery_charging_full_black_24dp,R.string.targetCollectEnergyN);
        this.amount = amount;
    }


    @Override
    Object[] getTitleParameters() {
        return new Object[]{amount};
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {
        // Progress is the energy currently held, not a total collected, so spending energy lowers
        // it again.
        return (int) data.userDb.getEnergy();
    }


    @Override
    public int getMaxProgress(GameRoundData data) {
        return amount;
    }


    @Override
    public CharSequence getDescription() {
        SpannableStringBuilder infoString = new SpannableStringBuilder();
        OffGridApplication lang = OffGridApplication.getInstance();
        // Same user and facility battery paragraphs as TargetInvEnergyEmpty, without its opening
        // paragraph.
        infoString.append(lang.getLocalizedString(R.string.targetBatteryUserInfo));
        infoString.append("\n\n").append(lang.getLocalizedString(R.string.targetBatteryFacInfo));
        return infoString;

    }

}
