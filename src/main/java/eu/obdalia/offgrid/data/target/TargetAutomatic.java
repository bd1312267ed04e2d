/*
 * A target reached once the round's event database holds any event from the automatic performer.
 * Progress is 0 or 1 against a maximum of 1, and the given facility is ignored.
 */
package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

public class TargetAutomatic extends Target {
    public TargetAutomatic(int id, int openAtLevel, int[] prerequisiteTargets) {
        super(id, openAtLevel, prerequisiteTargets,
                R.drawable.menu_automode,
                R.string.targetAutomode);
    }

    @Override
    public int getProgress(GameRoundData gameRoundData, Facility facility) {
        // There is no partial progress; one automatic event is enough.
        return gameRoundData.eventDb.containsByPerformer(Event.PERFORMER_AUTO) ? 1 : 0;
    }

    @Override
    public CharSequence getDescription() {
        return OffGridApplication.getInstance().getLocalizedString(R.string.targetAutomodeDesc);
    }

    @Override
    public int getMaxProgress(GameRoundData gameRoundData) {
        return 1;
    }
}
