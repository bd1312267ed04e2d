package eu.obdalia.offgrid.data.target;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * Target to test removing a connection.
 */

public class TargetRemoveConnection extends Target {

    public TargetRemoveConnection(int id, int openAtLevel, int[] prerequisiteTargets) {
        super(id,openAtLevel,prerequisiteTargets, Event.getImage(Event.REMOVE_CONNECTION,0,0),R.string.targetRemoveConnection);
    }

    @Override
    public int getProgress(GameRoundData data, Facility fac) {

        // Progress is 0 or 1 to match max progress 1. It becomes 1 once any event of type
        // Event.REMOVE_CONNECTION is in eventDb. Event.REMOVE_CONNECTION also supplies the icon.
        return  (data.eventDb.containsType(Event.REMOVE_CONNECTION)) ? 1:0;
    }

    @Override
    public int getMaxProgress(GameRoundData data) {
        return 1;
    }


    @Override
    public CharSequence getDescription() {
        CharSequence infoString;
        OffGridApplication lang = OffGridApplication.getInstance();

        infoString = new StringBuilder().append(lang.getLocalizedString(R.string.targetRemoveConnectionHow,
                    lang.getLocalizedString(R.string.facConnectionRemoveButton)));

        return infoString;
    }
}
