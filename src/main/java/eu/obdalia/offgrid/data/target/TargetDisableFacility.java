/*
 * A one-shot goal tied to disabling any facility. Progress is 0 or 1, depending only on whether
 * the event log holds a disable event, and it is measured against a fixed maximum of 1.
 * getDescription returns three paragraphs, and the disable and enable labels are inserted into the
 * how-to texts.
 */
package eu.obdalia.offgrid.data.target;

import android.text.SpannableStringBuilder;

import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * One-shot goal: met once the event log holds at least one event of type Event.DISABLE_FAC.
 */
public class TargetDisableFacility extends Target {

    public TargetDisableFacility(int id, int openAtLevel, int[] prerequisiteTargets) {
        // The icon is taken from the disable event type's image, not from a drawable resource.
        super(id, openAtLevel, prerequisiteTargets, Event.getImage(Event.DISABLE_FAC, 0, 0),
                R.string.targetDisableOneFacility);
    }

    /**
     * Progress is 0 or 1 and never partial; it tracks only whether an Event.DISABLE_FAC event exists.
     */
    public int getProgress(GameRoundData data, Facility selectedFacility) {
        if (data.eventDb.containsType(Event.DISABLE_FAC))
            return 1;
        return 0;
    }

    public int getMaxProgress(GameRoundData data) {
        return 1;
    }

    public CharSequence getDescription() {
        SpannableStringBuilder result = new SpannableStringBuilder();
        OffGridApplication app = OffGridApplication.getInstance();

        result.append(app.getLocalizedString(R.string.targetDisableInfo));
        // The facDisable label and then the facEnable label are resolved and inserted as format
        // arguments, so the steps quote the real button texts.
        result.append("\n\n").append(app.getLocalizedString(R.string.targetDisableHow1,
                app.getLocalizedString(R.string.facDisable)));
        result.append("\n\n").append(app.getLocalizedString(R.string.targetDisableHow2,
                app.getLocalizedString(R.string.facEnable)));

        return result;
    }
}
