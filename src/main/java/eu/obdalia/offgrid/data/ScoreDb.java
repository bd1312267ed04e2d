/*
 * Caches score rows parsed from a JSON array, with the time they arrived published as LiveData.
 * update swaps in a new list, invalidate clears both list and time, and isOldData reports stale
 * data when no time is set.
 */
package eu.obdalia.offgrid.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ScoreDb {
    private MutableLiveData<Long> updated = new MutableLiveData<>();
    private ArrayList<ScoreItem> scoreItems = null;

    ScoreDb() { }

    /**
     * Builds the whole list first, so a JSONException part way through leaves the old list and
     * time in place.
     */
    public void update(JSONArray scoreArray) throws JSONException {
        ArrayList<ScoreItem> items = new ArrayList<>();
        for (int i = 0; i < scoreArray.length(); i++) {
            items.add(new ScoreItem(scoreArray.getJSONObject(i)));
        }
        this.scoreItems = items;
        this.updated.setValue(System.currentTimeMillis());
    }

    public boolean hasScoreItems() {
        return scoreItems != null;
    }

    /**
     * Stale after 4*60*60*1000 = 14,400,000 ms, which is four hours.
     */
    public boolean isOldData() {
        // Return true if data is absent or is too old
        return updated.getValue() == null || System.currentTimeMillis() > updated.getValue() + 4*60*60*1000;
    }

    public ArrayList<ScoreItem> getScoreItems() {
        return scoreItems;
    }

    public LiveData<Long> getUpdated() {
        return updated;
    }

    public void invalidate() {
        this.scoreItems = null;
        this.updated.setValue(null);
    }
}
