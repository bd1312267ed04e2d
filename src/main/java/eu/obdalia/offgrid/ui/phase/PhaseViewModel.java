/*
 * Holds the phase number shown by the phase dialog, lists the facility types new in it, and
 * records a one-time seen event for it in the game round's event store.
 */
package eu.obdalia.offgrid.ui.phase;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;

import java.util.ArrayList;

public class PhaseViewModel extends AndroidViewModel {
    private GameRoundData gameRoundData = Db.getInstance().getGameRoundData();

    int phase;

    public PhaseViewModel(Application app) {
        super(app);
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public int getPhase() {
        return phase;
    }

    /**
     * Adds the event and notifies listeners only when containsTypeAndLevel finds no USER_PHASE_UP
     * entry for this phase, so repeated calls add nothing.
     */
    void markRead() {
        // Event type USER_PHASE_UP marks a phase as seen
        if (!gameRoundData.eventDb.containsTypeAndLevel(Event.USER_PHASE_UP, phase)) {
            gameRoundData.eventDb.add(new Event(Event.USER_PHASE_UP).setPhase(phase));
            gameRoundData.eventDb.triggerUpdated();
        }
    }

    ArrayList<FacilityType> getNewFacilityTypes() {
        return FacilityType.getNewInPhase(phase);
    }
}
