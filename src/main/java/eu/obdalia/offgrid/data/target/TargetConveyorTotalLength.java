/*
 * A goal whose progress is the total length of conveyor-belt connections reported by the game
 * round's connection database. The configured length is the ceiling for that progress and the only
 * title argument. The constructor fixes the icon and the title resource. getDescription builds
 * three paragraphs separated by blank lines, and the middle paragraph names the conveyor-belt
 * material.
 */
package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Connection;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

/**
 * Goal reached by conveyor length; the icon and the material named in the description both use
 * Material.CONVEYOR_BELT.
 */
public class TargetConveyorTotalLength extends Target {
    int length;

    public TargetConveyorTotalLength(int id, int openAtLevel, int[] prerequisiteTargets, int length) {
        super(id, openAtLevel, prerequisiteTargets,
                Material.getImage(Material.CONVEYOR_BELT),
                R.string.targetConveyorLength);
        // The same length value is both the single title argument and the maximum progress, so the
        // number shown in the title matches the target the bar fills toward.
        this.length = length;
    }

    Object[] getTitleParameters() {
        return new Object[]{ length };
    }

    /**
     * Progress is whatever connectionDb.getCountLength(Connection.CONVEYOR_BELT) returns, compared
     * with length.
     */
    public int getProgress(GameRoundData data, Facility selectedFacility) {
        return data.connectionDb.getCountLength(Connection.CONVEYOR_BELT);
    }

    public int getMaxProgress(GameRoundData data) {
        return length;
    }

    public CharSequence getDescription() {
        // The SpannableStringBuilder is returned directly as the CharSequence. Each paragraph
        // after the first is preceded by "\n\n", which keeps the three localized texts visually
        // apart.
        SpannableStringBuilder result = new SpannableStringBuilder();
        OffGridApplication app = OffGridApplication.getInstance();
        result.append(app.getLocalizedString(R.string.targetGridConnectionUpgradeFirst));
        result.append("\n\n").append(app.getLocalizedString(
                R.string.targetGridConnectionUpgradeMaterial,
                Material.getMaterialName(Material.CONVEYOR_BELT)));
        result.append("\n\n").append(app.getLocalizedString(R.string.targetGridConnectionUpgradeDo));
        return result;
    }
}
