/*
 * Links the shared Db data to the events screen. It exposes change signals from the event store
 * and the chat store, builds the visible event list from the current filter preferences, keeps the
 * list direction as a preference and starts chat syncs through Db. Preferences are read on every
 * call rather than cached, so changes from the filter dialog take effect the next time
 * getVisibleEvents runs.
 */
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

public class EventsViewModel extends AndroidViewModel {

    Db db;
    GameRoundData gameRoundData;

    public EventsViewModel(Application app) {
        super(app);
        // Db and the round data are fetched once, when the ViewModel is created, and reused by
        // every call.
        db = Db.getInstance();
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

        // Each flag is true when its category should be shown; the default of true and the keys
        // are the same ones the filter dialog writes.
        boolean filterBuilding = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_BUILDING, true);
        boolean filterConnecting = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_CONNECTING, true);
        boolean filterImproving = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_IMPROVING, true);
        boolean filterEnergyTransfer = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_ENERGY_TRANSFER, true);
        boolean filterMaterialTransfer = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_MATERIAL_TRANSFER, true);
        boolean filterUsers = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_USER, true);
        boolean filterAutomatic = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_AUTOMATIC, true);
        boolean filterManual = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.EVENT_FILTER_MANUAL, true);


        // Events keep the order that getAll returns; skipped ones are simply left out.
        for (Event e: gameRoundData.eventDb.getAll()) {
            if (!e.isVisibleToUser()) {
                continue;
            }
            // Performer filtering splits events into automatic and all the rest; with both boxes
            // off, no event passes.
            if (!filterAutomatic && e.isPerformer(Event.PERFORMER_AUTO)) {
                continue;
            }
            if (!filterManual && !e.isPerformer(Event.PERFORMER_AUTO)) {
                continue;
            }
            // Each category hides only the listed type numbers. Types in no group, such as USER_PHASE_UP,
            // are filtered only by visibility and performer.
            if (!filterBuilding && (e.isType(Event.BUILD_FAC) ||
                    e.isType(Event.DESTROY_FAC) ||
                    e.isType(Event.UPGRADE_FAC) ||
                    e.isType(Event.ENABLE_FAC) ||
                    e.isType(Event.DISABLE_FAC) ||
                    e.isType(Event.FAIL_ENABLE_FAC))
                    ) {
                continue;
            }
            if (!filterConnecting && (
                    e.isType(Event.START_NEW_CONNECTION) ||
                            e.isType(Event.FINISH_NEW_CONNECTION) ||
                            e.isType(Event.ABANDON_NEW_CONNECTION) ||
                            e.isType(Event.UPGRADE_CONNECTION) ||
                            e.isType(Event.REMOVE_CONNECTION) ||
                            e.isType(Event.ENABLED_CONNECTION) ||
                            e.isType(Event.DISABLED_CONNECTION)
            )) {
                continue;
            }
            if (!filterImproving && (
                    e.isType(Event.IMPROVE_FAC)
            )) {
                continue;
            }
            if (!filterEnergyTransfer && (
                    e.isType(Event.ENERGY_TRANSFER_USER_FAC) ||
                            e.isType(Event.ENERGY_TRANSFER_USER_GRID)
            )) {
                continue;
            }
            if (!filterMaterialTransfer && (
                    e.isType(Event.MATERIAL_TRANSFER_USER_FAC) ||
                            e.isType(Event.MATERIAL_TRANSFER_USER_GROUND)
            )) {
                continue;
            }
            // The user category covers only USER_LEVEL_UP.
            if (!filterUsers && e.isType(Event.USER_LEVEL_UP)) {
                continue;
            }
            events.add(e);
        }
        return events;
    }

    void toggleDirection() {
        // Reads the current value and stores its negation, so two taps bring back the starting
        // direction.
        Preferences.setBooleanUserPreference(OffGridApplication.getInstance(), Constants.PREF_UI, Constants.EVENT_DIRECTION, !getDirection());
    }

    boolean getDirection() {
        return Preferences.getBooleanUserPreference(OffGridApplication.getInstance(), Constants.PREF_UI, Constants.EVENT_DIRECTION, false);
    }

    /**
     * Both chat paths go through syncChatMessages: posting passes the text, while
     * loadChatMessagesIfNotRecent passes null.
     */
    void postMessage(MainActivity mainActivity, String text) {
        db.syncChatMessages(mainActivity, text);
    }

    void loadChatMessagesIfNotRecent(MainActivity mainActivity) {
        // Skips the sync when the chat store reports a recent one, so recreating the view does not
        // fetch chat every time.
        if (!db.chatDb.isRecentlySynced()) {
            db.syncChatMessages(mainActivity, null);
        }
    }
}
