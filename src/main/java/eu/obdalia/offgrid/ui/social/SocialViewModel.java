/*
 * Connects the social screen to the shared Db singleton. It exposes the chat store's list and
 * update signal and keeps the chat direction as a persisted boolean UI preference. Both posting
 * and loading go through Db.syncChatMessages, which receives the text to post or null for a plain
 * load.
 */
package eu.obdalia.offgrid.ui.social;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.MainActivity;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.data.ChatMessage;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.GameRoundData;

import java.util.ArrayList;

public class SocialViewModel extends AndroidViewModel {
    Db db = Db.getInstance();
    GameRoundData gameRoundData = db.getGameRoundData();

    public SocialViewModel(Application app) {
        super(app);
    }

    LiveData<Long> getChatUpdated() {
        return db.chatDb.getUpdated();
    }

    ArrayList<ChatMessage> getChatList() {
        return db.chatDb.getList();
    }

    void toggleDirection() {
        // Reads the current value through getDirection and stores its negation, so each call flips
        // it; with nothing stored yet, the default false becomes true.
        Preferences.setBooleanUserPreference(OffGridApplication.getInstance(), Constants.PREF_UI,
                Constants.EVENT_DIRECTION, !getDirection());
    }

    boolean getDirection() {
        return Preferences.getBooleanUserPreference(OffGridApplication.getInstance(),
                Constants.PREF_UI, Constants.EVENT_DIRECTION, false);
    }

    void postMessage(MainActivity activity, final String message) {
        db.syncChatMessages(activity, message);
    }

    void loadChatMessagesIfNotRecent(MainActivity activity) {
        // Skips the sync when the chat store reports one as recent.
        if (!db.chatDb.isRecentlySynced()) {
            db.syncChatMessages(activity, null);
        }
    }
}
