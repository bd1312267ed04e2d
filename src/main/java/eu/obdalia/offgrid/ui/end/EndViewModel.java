package eu.obdalia.offgrid.ui.end;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * Holds the upgrade index chosen in the end dialog and derives the round's play time from its
 * events.
 */
public class EndViewModel extends AndroidViewModel {

    private MutableLiveData<Integer> selectedUpgrade;
    GameRoundData gameRoundData;

    public EndViewModel(Application application) {
        super(application);
        // Starts without a value (null), which the dialog treats as no selection.
        selectedUpgrade = new MutableLiveData<>();
        gameRoundData = Db.getInstance().getGameRoundData();
    }

    LiveData<Integer> getSelectedUpgrade() {
        return selectedUpgrade;
    }

    void setSelectedUpgrade(int upgradeIdx) {
        selectedUpgrade.setValue(upgradeIdx);
    }

    long getGameTime() {
        // Get the game time and ensure we have both start and end events
        Event eventEnd = gameRoundData.eventDb.getLastOfType(Event.USER_LEVEL_UP);
        // The result is in milliseconds, from the first event to the last USER_LEVEL_UP event, measured
        // by device time.
        Event eventStart = gameRoundData.eventDb.getFirst();
        if (eventStart == null || eventEnd == null) return 0;
        else return eventEnd.getDeviceTime() - eventStart.getDeviceTime();
    }

}
