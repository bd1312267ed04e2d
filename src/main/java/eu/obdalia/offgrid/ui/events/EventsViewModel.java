package eu.obdalia.offgrid.ui.events;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.data.ChatMessage;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.GameRoundData;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the events and chat data for EventsFragment and holds the list ordering preference.
 */
public class EventsViewModel extends AndroidViewModel {

    Db db;
    GameRoundData gameRoundData;

    public EventsViewModel(Application app) {
        super(app);
        db = Db.getInstance();
        // Captured once, so this model keeps reading this GameRoundData instance.
        gameRoundData = db.getGameRoundData();
    }

    LiveData<Long> getEventsUpdated() {
        return gameRoundData.eventDb.getUpdated();
    }

    LiveData<Long> getChatUpdated() {
        return db.chatDb.getUpdated();
    }

    ArrayList<ChatMessage> getChatList() { return db.chatDb.getList(); }

    List<Event> getVisibleEvents(Context context) {
        ArrayList<Event> events = new ArrayList<Event>();

        // true means the category is shown. Each key defaults to true, matching
        // EventsFilterDialog.
        boolean filterBuilding = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_BUILDING, true);
        boolean filterConnecting = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_CONNECTING, true);
        boolean filterImproving = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_IMPROVING, true);
        boolean filterEnergyTransfer = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_ENERGY_TRANSFER, true);
        boolean filterMaterialTransfer = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_MATERIAL_TRANSFER, true);
        boolean filterUsers = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_USER, true);
        boolean filterAutomatic = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_AUTOMATIC, true);
        boolean filterManual = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_MANUAL, true);


        for (Event e: gameRoundData.eventDb.getAll()) {
            if (!e.isVisibleToUser()) {
                continue;
            }
            // Automatic and manual split all events by performer, so unchecking both hides every
            // event.
            if (!filterAutomatic && e.isPerformer(Event.PERFORMER_AUTO)) {
                continue;
            }
            if (!filterManual && !e.isPerformer(Event.PERFORMER_AUTO)) {
                continue;
            }
            // Each category hides only the listed type numbers. Types in no group, such as 101,
            // are filtered only by visibility and performer.
            if (!filterBuilding && (e.isType(1) ||
                    e.isType(13) ||
                    e.isType(14) ||
                    e.isType(2) ||
                    e.isType(3) ||
                    e.isType(15))
                    ) {
                continue;
            }
            if (!filterConnecting && (
                    e.isType(20) ||
                            e.isType(21) ||
                            e.isType(22) ||
                            e.isType(23) ||
                            e.isType(24) ||
                            e.isType(25) ||
                            e.isType(26)
            )) {
                continue;
            }
            if (!filterImproving && (
                    e.isType(4)
            )) {
                continue;
            }
            if (!filterEnergyTransfer && (
                    e.isType(7) ||
                            e.isType(8)
            )) {
                continue;
            }
            if (!filterMaterialTransfer && (
                    e.isType(6) ||
                            e.isType(30)
            )) {
                continue;
            }
            if (!filterUsers && e.isType(100)) {
                continue;
            }
            // The result keeps the order of eventDb.getAll.
            events.add(e);
        }
        return events;
    }

    void toggleDirection() {
        // Read-then-write of one preference; the new value is the opposite of getDirection.
        Preferences.setBooleanUserPreference(OffGridApplication.getInstance(), Constants.PREF_UI, Constants.EVENT_DIRECTION, !getDirection());
    }

    boolean getDirection() {
        // Defaults to false, meaning no reversed layout.
        return Preferences.getBooleanUserPreference(OffGridApplication.getInstance(), Constants.PREF_UI, Constants.EVENT_DIRECTION, false);
    }

    void postMessage(MainActivity mainActivity, String text) {
        // The same sync call posts a message; a null text only loads.
        db.syncChatMessages(mainActivity, text);
    }

    void loadChatMessagesIfNotRecent(MainActivity mainActivity) {
        // Skips the load when chatDb reports a recent sync.
        if (!db.chatDb.isRecentlySynced()) {
            db.syncChatMessages(mainActivity, null);
        }
    }
}
