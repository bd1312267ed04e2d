/*
 * A one-shot goal tied to destroying any facility. getProgress reads only the round's event log
 * and returns 0 or 1, and the fixed maximum of 1 means a single destroy event fills it.
 * getDescription chains five localized paragraphs with blank lines between them, inserting the
 * destroy button's label into one of them.
 */
package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * One-shot goal: met once the event log holds at least one event of type Event.DESTROY_FAC.
 */
public class TargetDestroyFacility extends Target {

    public TargetDestroyFacility(int id, int openAtLevel, int[] prerequisiteTargets) {
        // The icon comes from the destroy event type's image rather than from a drawable resource,
        // so it matches how that event is pictured elsewhere.
        super(id, openAtLevel, prerequisiteTargets, Event.getImage(Event.DESTROY_FAC, 0, 0),
                R.string.targetDestroyOneFacility);
    }

    /**
     * Any single Event.DESTROY_FAC event counts, so progress jumps from 0 straight to 1.
     */
    public int getProgress(GameRoundData data, Facility selectedFacility) {
        if (data.eventDb.containsType(Event.DESTROY_FAC))
            return 1;
        return 0;
    }

    /**
     * The fixed 1 pairs with the 0-or-1 progress above; a second destroy event changes nothing.
     */
    public int getMaxProgress(GameRoundData data) {
        return 1;
    }

    public CharSequence getDescription() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        OffGridApplication app = OffGridApplication.getInstance();

        result.append(app.getLocalizedString(R.string.targetDestroyInfo));
        result.append("\n\n").append(app.getLocalizedString(R.string.targetDestroyInfoImprovements));
        result.append("\n\n").append(app.getLocalizedString(R.string.targetFacTopRightBars));
        // The facDestroy label is resolved first and passed as the format argument of
        // targetDestroyHow2, so the instructions show the same wording as the button.
        result.append("\n\n").append(app.getLocalizedString(R.string.targetDestroyHow2,
                app.getLocalizedString(R.string.facDestroy)));
        result.append("\n\n").append(app.getLocalizedString(R.string.targetImproveStopBuild));

        return result;
    }
}
