/*
 * Defines a target that rewards draining the user's stored energy. Progress grows as energy falls:
 * it is energy max minus current energy, clamped at 0, and the goal is energy max, so the target
 * is at full progress when energy is 0.
 */
package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * Target to empty the energy in the inventory.
 */

public class TargetInvEnergyEmpty extends Target {

    public TargetInvEnergyEmpty(int id, int openAtLevel, int[] prerequisiteTargets) {
        super(id,openAtLevel,prerequisiteTargets, R.drawable.ic_battery_charging_full_black_24dp,R.string.targetEmptyEnergy);
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {
        // Both values are cast to int before subtracting, truncating fractions: max 100.7 and
        // energy 30.2 give 100 - 30 = 70 toward a goal of 100. Math.max keeps progress at 0 if
        // energy is above max.
        return Math.max(0, (int)data.userDb.getEnergyMax() - (int)data.userDb.getEnergy());
    }

    @Override
    public int getMaxProgress(GameRoundData data) {
        // Truncated the same way as in getProgress, so an empty inventory gives progress equal to
        // this value.
        return (int) data.userDb.getEnergyMax();
    }

    @Override
    public CharSequence getDescription() {
        // Three paragraphs separated by blank lines.
        SpannableStringBuilder infoString = new SpannableStringBuilder();
        OffGridApplication lang = OffGridApplication.getInstance();

        infoString.append(lang.getLocalizedString(R.string.targetBatteryUserEmptyInfo));
        infoString.append("\n\n").append(lang.getLocalizedString(R.string.targetBatteryUserInfo));
        infoString.append("\n\n").append(lang.getLocalizedString(R.string.targetBatteryFacInfo));

        return infoString;
    }
}
