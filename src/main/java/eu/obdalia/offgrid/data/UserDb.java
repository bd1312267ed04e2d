/*
 * Keeps the player's persisted state: current energy, total energy produced, amounts produced per
 * material id, and the chosen end-of-game upgrade. The state is read from JSON with migrations
 * chosen by storage version and written back by toJSON. calcChecksum feeds the fields into a
 * MessageDigest in an order that also depends on that version. Changes made through triggerUpdated
 * mark the object dirty and post a timestamp to LiveData observers. Maximum energy and weight are
 * not stored; they are derived from the count of "storage" upgrades.
 */
package eu.obdalia.offgrid.data;

import android.util.Log;
import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import eu.obdalia.offgrid.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDb {
    /**
     * Set true on every triggerUpdated call.
     */
    boolean isDirty = false;

    /**
     * Read from JSON only for storage versions before 11 and checksummed only for those; toJSON
     * writes the target database's level instead.
     */
    private int level = 1;
    /**
     * Loaded and checksummed only for storage versions before 8; getEnergyMax computes the limit
     * from upgrades and never returns this.
     */
    private double energyMax = 100;
    private double energy = 0;

    // The user score
    double totalProducedEnergy = 0;
    double totalProducedMaterial = 0;
    // The selected end-of-game upgrade
    String endOfGameUpgrade = null;

    private MutableLiveData<Long> updated = new MutableLiveData<>();

    // Produced amount per material id
    SparseArray<Double> producedMaterial;

    UserDb() { }

    /**
     * storageVersion decides which legacy keys are read. Missing keys fall back to the defaults
     * given, and a missing "sma" produces an empty SparseArray rather than null.
     */
    UserDb(int storageVersion, JSONObject json) throws JSONException {
        // Migrate from pre 11
        if (storageVersion < 11)
            level= json.optInt("le", 1);

        // Migrate from pre 8
        if (storageVersion < 8)
            energyMax = json.optDouble("em", 100);

        energy = json.optDouble("ev", 0.0);
        totalProducedEnergy = json.optDouble("set", 0.0);
        // Migrate from pre 11
        if (storageVersion < 11)
            totalProducedMaterial = json.optDouble("smt", 0.0);

        producedMaterial = json2Sa(json.optJSONArray("sma"));
        // A missing key leaves the field null, which matches toJSON omitting "endu" when the field
        // is null.
        endOfGameUpgrade = json.optString("endu", null);
    }

    /**
     * Writes each entry as {"i": key, "v": value} in the SparseArray's ascending key order;
     * json2Sa reads that form back. A null array gives an empty JSON array.
     */
    private JSONArray sa2Json(SparseArray<Double> sa) throws JSONException {
        JSONArray array = new JSONArray();
        if (sa != null) {
            for (int idx = 0; idx < sa.size(); idx++) {
                JSONObject entry = new JSONObject();
                entry.put("i", sa.keyAt(idx));
                entry.put("v", sa.valueAt(idx));
                array.put(entry);
            }
        }
        return array;
    }

    private SparseArray<Double> json2Sa(JSONArray array) throws JSONException {
        SparseArray<Double> sa = new SparseArray<>();
        if (array != null)
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // A repeated id keeps the last value, because put overwrites the earlier one.
                sa.put(entry.getInt("i"), entry.getDouble("v"));
            }
        return sa;
    }


    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // The level comes from the target database, not from this object's level field.
        json.put("le", Db.getInstance().gameRoundData.targetDb.getLevel());
        json.put("ev", Util.format6dec(energy));
        json.put("set", Util.format6dec(totalProducedEnergy));
        json.put("sma", sa2Json(producedMaterial));
        if (endOfGameUpgrade != null)
            json.put("endu", endOfGameUpgrade);
        return json;
    }

    /**
     * Order matters: level before version 11, energyMax before version 8, then energy. The totals
     * are included only from version 5, and per-material entries only from version 11. Any
     * reordering changes the resulting digest.
     */
    void calcChecksum(int storageVersion, MessageDigest md) {
        byte[] intBytes = new byte[Integer.BYTES];
        byte[] doubleBytes = new byte[Double.BYTES];

        if (storageVersion < 11)
            md.update(ByteBuffer.wrap(intBytes).putInt(level));
        if (storageVersion < 8)
            md.update(ByteBuffer.wrap(doubleBytes).putDouble(energyMax));
        md.update(ByteBuffer.wrap(doubleBytes).putDouble(energy));
        if (storageVersion < 5)
            // Older versions do not include stat counters
            return;
        md.update(ByteBuffer.wrap(doubleBytes).putDouble(totalProducedEnergy));
        md.update(ByteBuffer.wrap(doubleBytes).putDouble(totalProducedMaterial));

        if (storageVersion < 11)
            // Stop here for older stored game data
            return;
        if (producedMaterial != null)
            for (int idx = 0; idx < producedMaterial.size(); idx++) {
                md.update(ByteBuffer.wrap(intBytes).putInt(producedMaterial.keyAt(idx)));
                md.update(ByteBuffer.wrap(doubleBytes).putDouble(producedMaterial.valueAt(idx)));
            }
    }

    public LiveData<Long> getUpdated() {
        return updated;
    }

    public void triggerUpdated() {
        isDirty = true;
        // postValue can be called from any thread; observers see only the latest of several quick
        // posts.
        updated.postValue(System.currentTimeMillis());
    }

    public double getEnergy() {
        return energy;
    }

    public double getEnergyMax() {
        // A base of 100 plus 10 per storage upgrade; e.g. 3 upgrades give 130.
        return 100 + 10*Db.getInstance().countUpgrades("storage");
    }

    public double getEnergyMaxToAdd() {
        // e.g. a cap of 110 with energy 120 gives a delta of -10, which is returned as 0.
        double delta = getEnergyMax()-energy;
        // If energyMax gets reduced do not take energy
        if (delta < 0)
            return 0;
        return delta;
    }

    public double getWeightMax() {
        Log.d("UPGRADES", "getWeightMax");
        // Uses the same formula as getEnergyMax, so the weight and energy limits grow together.
        return 100 + 10*Db.getInstance().countUpgrades("storage");
    }

    public void modifyEnergy(double energy) {
        // Takes a signed delta; no bounds are applied here.
        this.energy += energy;
    }

    /**
     * Copies energy, total energy, the upgrade and the material array reference, so both objects
     * then share one SparseArray. Level and totalProducedMaterial are not copied. Observers are
     * notified afterwards.
     */
    void replace(UserDb other) {
        this.energy = other.energy;
        this.totalProducedEnergy = other.totalProducedEnergy;
        this.producedMaterial = other.producedMaterial;
        this.endOfGameUpgrade = other.endOfGameUpgrade;
        triggerUpdated();
    }

    // Reset stats
    void clear() {
        // Unlike replace, this does not call triggerUpdated, so observers are not notified and
        // isDirty stays unchanged.
        energy = 0;
        totalProducedEnergy = 0;
        producedMaterial = new SparseArray<>();
        endOfGameUpgrade = null;
    }

    /**
     * Adds the counter's produced energy to the total and hands producedMaterial to from.addTo; no
     * update is triggered.
     */
    void addUpdateCounter(GameRoundData.UpdateCounter from) {
        totalProducedEnergy += from.energyProduced;
        from.addTo(producedMaterial);
    }

    public double getTotalProducedEnergy() {
        return totalProducedEnergy;
    }

    public double getTotalProducedMaterial() {
        // Summed from producedMaterial on each call, not read from the totalProducedMaterial
        // field; e.g. entries 2.5 and 4.0 give 6.5. producedMaterial must have been set, either by
        // the JSON constructor or by clear.
        double totalMaterial = 0;
        for (int idx = 0; idx < producedMaterial.size(); idx++)
            totalMaterial += producedMaterial.valueAt(idx);
        return totalMaterial;
    }

    public boolean hasSelectedEndOfGameUpgrade() {
        return endOfGameUpgrade != null;
    }

    public void setEndOfGameUpgrade(String endOfGameUpgrade) {
        this.endOfGameUpgrade = endOfGameUpgrade;

        triggerUpdated();
    }

    public SparseArray<Double> getProducedMaterial() {
        return producedMaterial;
    }
}
