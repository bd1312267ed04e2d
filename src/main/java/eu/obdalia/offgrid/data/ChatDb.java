/*
 * Keeps the chat messages in arrival order, appending a new one only when its id continues the
 * list without a gap and otherwise asking Db for a resync. Observers learn of changes through the
 * updated LiveData, and lastSync lets callers skip a refresh within two minutes of the last feed.
 */
package eu.obdalia.offgrid.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatDb {

    private ArrayList<ChatMessage> list;
    private long lastSync = 0;

    /**
     * Fires when database is changed.
     */
    MutableLiveData<Long> updated= new MutableLiveData<>();

    public ChatDb() {
        list = new ArrayList<>();
    }

    public ArrayList<ChatMessage> getList() {
        return list;
    }

    public LiveData<Long> getUpdated() {
        return updated;
    }

    public int getLastId() {
        if(list.isEmpty()) {
            return 0;
        }
        else {
            return list.get(list.size() - 1).getId();
        }
    }

    public void add(JSONObject data, boolean onlyContinuation) throws JSONException{
        ChatMessage c = new ChatMessage(data);

        // An empty list accepts any first message unless onlyContinuation is set; a non-empty list
        // accepts only the next id, e.g. after id 5 only id 6 is appended, while id 8 or a
        // repeated id 5 is dropped and triggers syncChatMessages instead.
        if((list.isEmpty() && !onlyContinuation)
                || (!list.isEmpty() && getLastId() + 1 == c.getId())) {
            list.add(c);
            lastSync = System.currentTimeMillis();
            updated.setValue(System.currentTimeMillis());
        }
        else {
            Db.getInstance().syncChatMessages(null, null);
        }
    }

    public void add(JSONArray data) {
        // Stamped before the empty check, so an empty batch still counts as a recent sync.
        lastSync = System.currentTimeMillis();

        if (data == null || data.length() == 0) {
            return;
        }

        for (int i = 0; i < data.length(); i++) {
            try {
                add(data.getJSONObject(i), false);
            }
            catch (JSONException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        updated.setValue(System.currentTimeMillis());
    }


    public boolean isRecentlySynced() {
        // Two minutes: 1000 * 60 * 2 = 120000 ms after the last sync.
        return (lastSync + 1000 * 60 * 2) > System.currentTimeMillis();
    }
}
