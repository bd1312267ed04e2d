/*
 * Holds the id of the event chosen for display and republishes that event from eventDb as LiveData
 * whenever setSelectedEvent is called or eventDb signals an update. The update observer is
 * registered forever in the constructor and removed in onCleared, so the subscription lasts
 * exactly as long as the view model.
 */
package eu.obdalia.offgrid.ui.event;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.GameRoundData;

public class EventViewModel extends AndroidViewModel {

    private int selectedEventId;
    private MutableLiveData<Event> selectedEvent = new MutableLiveData<>();
    private GameRoundData gameRoundData = Db.getInstance().getGameRoundData();

    private Observer<Long> eventObserver = new Observer<Long>() {
        @Override
        public void onChanged(Long newData) {
            // Looks the event up again by id on every update, so changes to the stored event reach
            // the dialog; postValue lets this run from any thread.
            selectedEvent.postValue(gameRoundData.eventDb.get(selectedEventId));
        }
    };

    public EventViewModel(Application sourceApp) {
        super(sourceApp);
        gameRoundData.eventDb.getUpdated().observeForever(eventObserver);
    }

    LiveData<Event> getSelectedEvent() {
        return selectedEvent;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        gameRoundData.eventDb.getUpdated().removeObserver(eventObserver);
    }

    void setSelectedEvent(int eventId) {
        selectedEventId = eventId;
        this.selectedEvent.postValue(gameRoundData.eventDb.get(selectedEventId));
    }
}
