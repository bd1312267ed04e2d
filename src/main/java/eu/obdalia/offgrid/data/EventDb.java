/*
 * Keeps the ordered list of game events, gives new events increasing ids and reports changes
 * through a LiveData timestamp. New events go through add(), which may cancel or merge them into
 * the newest entry instead of appending. The list is serialised, checksummed and archived in list
 * order. Queries scan the list, and the ones that walk backwards from the end stop at the first
 * event older than a cutoff, so they rely on later entries having later device times. Only
 * replace() posts an update itself; after other changes triggerUpdated() has to be called to set
 * isDirty and notify observers.
 */
package eu.obdalia.offgrid.data;

import android.text.SpannableStringBuilder;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

public class EventDb {
    /**
     * Each triggerUpdated() call posts the current wall-clock time here, so observers get a new
     * value on every change.
     */
    private MutableLiveData<Long> updated = new MutableLiveData<>();
    private ArrayList<Event> events = new ArrayList<>();
    /**
     * Next id to hand out. It starts at 1 and replace() raises it above every loaded id.
     */
    private int eventCounter = 1;
    boolean isDirty = false;

    EventDb() {
    }

    /**
     * Rebuilds the events in array order from JSON of the kind toJSON() writes, passing the
     * version on to each Event constructor.
     */
    EventDb(int version, JSONArray arr) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            Event event = new Event(version, arr.getJSONObject(i));
            events.add(event);
        }
    }

    public LiveData<Long> getUpdated() {
        return updated;
    }

    /**
     * Removes pairs of production total events (STAT_PRODUCED_ENERGY_TOTAL or
     * STAT_PRODUCED_MATERIAL_TOTAL) of the same type that lie less than five minutes apart
     */
    public void bugWorkaroundRemoveExcessEvents() {
        // Energy and material totals are tracked separately, so only two totals of the same kind
        // can remove each other.
        Event lastEnergyStat = null, lastMaterialStat = null;
        long intervalMillis = 5 * 60 * 1000;
        for (int i = 0; i < events.size(); i++) {
            Event e = events.get(i);
            if (e.isType(Event.STAT_PRODUCED_ENERGY_TOTAL)) {
                if (lastEnergyStat != null) {
                    long deltaMillis = e.deviceTime - lastEnergyStat.deviceTime;
                    // A total less than 300000 ms (5 minutes) after the previous one of its kind
                    // removes both. Each removal shifts later entries left, so i is lowered once
                    // per removal. With [A at 0 ms, B at 120000 ms] and i=1, removing B gives i=0
                    // and removing A gives i=-1. The loop increment then resumes at index 0, which
                    // now holds the element that followed B.
                    if (deltaMillis < intervalMillis) {
                        events.remove(i);
                        i--;
                        if (events.remove(lastEnergyStat)) {
                            i--;
                        }
                        // lastEnergyStat is not moved here, so the next energy total is still
                        // measured against the time of the removed one.
                        continue;
                    }
                }
                lastEnergyStat = e;
            } else if (e.isType(Event.STAT_PRODUCED_MATERIAL_TOTAL)) {
                if (lastMaterialStat != null) {
                    long deltaMillis = e.deviceTime - lastMaterialStat.deviceTime;
                    if (deltaMillis < intervalMillis) {
                        events.remove(i);
                        i--;
                        // Uses the same two-step removal and index correction as the energy
                        // branch.
                        if (events.remove(lastMaterialStat))
                            i--;
                        continue;
                    }
                }
                lastMaterialStat = e;
            }
        }
    }

    JSONArray toJSON() throws JSONException {
        return toJSON(events);
    }

    /**
     * Puts each event at its list index, so the array keeps list order.
     */
    static JSONArray toJSON(ArrayList<Event> events) throws JSONException {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < events.size(); i++) {
            arr.put(i, events.get(i).toJSON());
        }
        return arr;
    }

    boolean isArchiveNeeded() {
        // Archiving is needed only above 2500 events; exactly 2500 does not count.
        return events.size() > 2500;
    }

    ArrayList<Event> getEventsToArchive() {
        ArrayList<Event> archive = new ArrayList<>();
        // The cutoff is now minus two days, 172800000 ms, which still fits in int before it is
        // widened to long. Each event decides through canBeArchived whether it qualifies. The
        // chosen events stay in the list until they are removed, for example with removeAll().
        long ageStamp = System.currentTimeMillis() - 2 * 24 * 3600 * 1000;
        for (int i = 0; i < events.size(); i++) {
            Event e = events.get(i);
            if (e.canBeArchived(ageStamp)) {
                archive.add(e);
            }
        }
        return archive;
    }

    /**
     * Only the newest event is checked. If e cancels it, last is removed and e is never stored. If
     * e merges into last, e is dropped, and last is removed when the merge cancels it out. Only in
     * the remaining case does e get the next id and go to the end, so ids grow with list position.
     * An empty list skips both checks.
     */
    public void add(Event e) {
        Event last = null;
        if (events.size() > 0)
            last = events.get(events.size() - 1);
        if (last != null && last.cancelledByNextEvent(e)) {
            events.remove(last);
            return;
        }
        if (last != null && last.mergeIfAllowed(e)) {
            if (last.cancelledAfterMerge()) {
                events.remove(last);
            }
            return;
        }
        e.setId(eventCounter++);
        events.add(e);
    }

    public ArrayList<Event> getAll() {
        // Returns the backing list itself, so changes made by callers act on this store directly.
        return events;
    }

    /**
     * Feeds every event into the digest in list order, so reordering the list changes the
     * checksum.
     */
    void calcChecksum(int version, MessageDigest md) {
        for (int i = 0; i < events.size(); i++) {
            events.get(i).calcChecksum(version, md);
        }
    }

    /**
     * Takes over the other store's list object without copying it, then posts an update and sets
     * the round's server-dirty flag.
     */
    void replace(EventDb other) {
        this.events = other.events;
        triggerUpdated();
        Db.getInstance().getGameRoundData().setServerDirty(true);

        // Raises the counter above the highest loaded id so later adds do not reuse one. Ids 3 and
        // 7 with a counter of 1 give 8. The counter is never lowered here.
        for (Event e : this.events) {
            if (e.id >= eventCounter)
                eventCounter = e.id + 1;
        }
    }

    public void triggerUpdated() {
        isDirty = true;
        // postValue may be called from any thread. LiveData delivers on the main thread and keeps
        // only the latest of several posts made before delivery.
        updated.postValue(System.currentTimeMillis());

    }

    void removeAll(ArrayList<Event> c) {
        // Removes every element equal to one in c, and posts no update.
        events.removeAll(c);
    }

    void clear() {
        events.clear();
    }

    public Event getFirst() {
        if (events.size() > 0) {
            return events.get(0);
        }
        return null;
    }

    /**
     * Scans from the newest end, so the latest matching event is returned, or null when none
     * matches.
     */
    public Event getLastOfType(int type) {
        for (int i = events.size()-1; i >= 0; i--) {
            if (events.get(i).isType(type))
                return events.get(i);
        }
        return null;
    }


    public ArrayList<Event> getAllOfType(int type) {
        ArrayList<Event> filteredList = new ArrayList<>();
        for (Event e: events) {
            if (e.getType() == type)
                filteredList.add(e);
        }
        return filteredList;
    }

    /**
     * Lists only events strictly after the given time that are visible to the user, one title per
     * line with a trailing newline. The builder keeps any spans the titles carry.
     */
    public CharSequence getEventInfoSince(long deviceTimeMillis) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (Event e: events) {
            if ((e.getDeviceTime() > deviceTimeMillis) && e.isVisibleToUser()) {
                sb.append(e.getTitle()).append("\n");
            }
        }
        return sb;
    }

    /**
     * Returns null, not an empty set, when the list is empty or nothing matches. It walks back
     * from the newest event and stops at the first one older than now minus intervalMillis. Only
     * user-performed events with a facility count, and the set keeps each facility once.
     */
    public HashSet<Integer> getFacOfManualEventsSinceTime(long intervalMillis) {
        HashSet<Integer> facilities = null;
        if (events == null || events.size() == 0)
            return facilities;
        long deviceTimeMillis = System.currentTimeMillis() - intervalMillis;
        for (int i = events.size()-1; i >= 0; i--) {
            Event e = events.get(i);
            if (e.getDeviceTime() < deviceTimeMillis) {
                return facilities;
            }
            if (e.hasFacility() && e.isPerformer(Event.PERFORMER_USER)) {
                if (facilities == null)
                    facilities = new HashSet<>();
                facilities.add(e.getFacility());
            }
        }
        return facilities;
    }

    /**
     * Uses the same backward scan and early stop as getFacOfManualEventsSinceTime. Results come
     * newest first, and null is returned when nothing matches.
     */
    public ArrayList<Event> getManualMaterialPileEventsSinceTime(long intervalMillis) {
        ArrayList<Event> pileEvents = null;
        if (events == null || events.size() == 0)
            return pileEvents;
        long deviceTimeMillis = System.currentTimeMillis() - intervalMillis;
        for (int i = events.size()-1; i >= 0; i--) {
            Event e = events.get(i);
            if (e.getDeviceTime() < deviceTimeMillis) {
                return pileEvents;
            }
            if (e.isType(Event.MATERIAL_TRANSFER_USER_GROUND) && e.isPerformer(Event.PERFORMER_USER)) {
                if (pileEvents == null)
                    pileEvents = new ArrayList<>();
                pileEvents.add(e);
            }
        }
        return pileEvents;
    }

    public boolean containsType(int type) {
        for (Event e: events) {
            if (e.isType(type))
                return true;
        }
        return false;
    }

    /**
     * Search a single event for a specific performer
     *
     * @param performerId id to search for
     * @return true if found
     */
    public boolean containsByPerformer(int performerId) {
        for (Event e: events) {
            if (e.isPerformer(performerId))
                return true;
        }
        return false;
    }

    public boolean containsTypeAtFac(int type, int facilityType) {
        for (Event e: events) {
            if (e.isType(type) && e.getFacilityType() == facilityType)
                return true;
        }
        return false;
    }

    public boolean containsTypeAndLevel(int type, int level) {
        for (Event e: events) {
            if (e.isType(type) && e.getLevel() == level)
                return true;
        }
        return false;
    }

    /**
     * Removes the first level up event with the given target
     *
     * @param target target to search for
     */
    public void debugRemoveLevelUpWithTarget(int target) {
        // Only the first match is removed; later level-ups with the same target stay.
        Event foundEvent = null;
        for (Event e: events) {
            if (e.isType(Event.USER_LEVEL_UP) && e.getTarget() == target) {
                foundEvent = e;
                break;
            }
        }
        if (foundEvent != null)
            events.remove(foundEvent);
    }

    /**
     * Linear search by id that returns null when no event has it.
     */
    public Event get(int id) {
        for (Event e: events) {
            if (e.id == id)
                return e;
        }
        return null;
    }
}
