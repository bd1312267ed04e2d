/*
 * Stores facilities in a SparseArray keyed by id, which keeps keys sorted, so JSON output,
 * checksums and every query walk them in ascending id order. New facilities get ids from a
 * counter, and replace() moves that counter past the highest key. updateProdInGridTo handles one
 * grid, running production before conveyor transfers, and updateStandaloneTo handles facilities
 * outside any grid; both change amounts in the MaterialDb passed in. Most counting queries skip
 * planned-only facilities. A cached maximum grid distance is kept until replace(), clear() or
 * clearCountCaches() drops it.
 */
package eu.obdalia.offgrid.data;

import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLngBounds;

import eu.obdalia.lib.geoutil.GeoUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FacilityDb {
    private MutableLiveData<Long> updated = new MutableLiveData<>();
    private SparseArray<Facility> facilities = new SparseArray<>();
    /**
     * Next id for add(). It only grows here, and replace() sets it one past the highest key.
     */
    private int facCounter = 1;
    boolean isDirty = false;

    FacilityDb() {
    }

    /**
     * Uses each stored id as key. SparseArray keeps keys sorted even when the JSON is not in id
     * order, at the cost of a slower insert in that case.
     */
    FacilityDb(int version, JSONArray arr) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            Facility facility = new Facility(version, arr.getJSONObject(i));
            facilities.append(facility.getId(), facility);
        }
    }

    /**
     * Writes facilities by ascending id, not in the order they were loaded.
     */
    JSONArray toJSON() throws JSONException {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < facilities.size(); i++) {
            arr.put(i, facilities.valueAt(i).toJSON());
        }
        return arr;
    }

    /**
     * Digest input follows ascending id order, so the checksum does not depend on insertion order.
     */
    void calcChecksum(int version, MessageDigest messageDigest) {
        for (int i = 0; i < facilities.size(); i++) {
            facilities.valueAt(i).calcChecksum(version, messageDigest);
        }
    }

    public LiveData<Long> getUpdated() {
        return updated;
    }

    public void triggerUpdated() {
        isDirty = true;
        updated.postValue(System.currentTimeMillis());
    }

    /**
     * Overwrites any id the facility already had. Because the counter only rises, the new key is
     * normally the largest, which append handles without a search.
     */
    public void add(Facility fac) {
        fac.setId(facCounter++);
        facilities.append(fac.getId(), fac);
    }

    public int getSize() {
        return facilities.size();
    }

    /**
     * Returns the backing array, so changes made by callers affect this store.
     */
    public SparseArray<Facility> getAll() {
        return facilities;
    }

    /**
     * A null bounds gives an empty list, not every facility.
     */
    public List<Facility> getAllIn(LatLngBounds bounds) {
        ArrayList<Facility> filteredPoints = new ArrayList<>();
        if (bounds != null) {
            for (int i = 0; i < facilities.size(); i++) {
                Facility facility = facilities.valueAt(i);
                if (bounds.contains(facility.getPos()))
                    filteredPoints.add(facility);
            }
        }
        return filteredPoints;
    }

    /**
     * A null grid or grid id 0 gives an empty list; otherwise facilities are matched on their
     * inGrid field.
     */
    public List<Facility> getAllIn(Grid grid) {
        ArrayList<Facility> filteredPoints = new ArrayList<>();
        if (grid != null && grid.id != 0) {
            for (int i = 0; i < facilities.size(); i++) {
                Facility facility = facilities.valueAt(i);
                if (facility.inGrid == grid.id)
                    filteredPoints.add(facility);
            }
        }
        return filteredPoints;
    }

    public List<Facility> getStandaloneProductionPlantsNotEmptyEnergy() {
        ArrayList<Facility> filteredPoints = new ArrayList<>();
        for (int i = 0; i < facilities.size(); i++) {
            Facility facility = facilities.valueAt(i);
            if (!facility.isInGrid() && facility.getEnergy() > 0.0 && facility.getType().isProductionPlant() && facility.isEnabled())
                filteredPoints.add(facility);
        }
        return filteredPoints;
    }

    public List<Facility> getStandalonePowerStationsNotFullEnergy() {
        ArrayList<Facility> filteredPoints = new ArrayList<>();
        for (int i = 0; i < facilities.size(); i++) {
            Facility facility = facilities.valueAt(i);
            if (!facility.isInGrid() && facility.getEnergy() < facility.getEnergyMax() && facility.getPowerProduction() > 0.0 && facility.isEnabled())
                filteredPoints.add(facility);
        }
        return filteredPoints;
    }


    public Facility get(int id) {
        return facilities.get(id);
    }

    /**
     * Takes over the other store's array, drops the distance cache computed for the old set and
     * posts an update. With keys 2, 5 and 9, keyAt(size-1) is the largest key and the counter
     * becomes 10. An empty array leaves the counter unchanged.
     */
    void replace(FacilityDb other) {
        this.facilities = other.facilities;
        clearCountCaches();
        triggerUpdated();
        if (this.facilities.size() > 0) {
            facCounter = this.facilities.keyAt(this.facilities.size()-1) + 1;
        }
    }

    /**
     * Production runs first in a fixed type-then-id order. Only after that is material moved along
     * CONVEYOR_BELT connections in this grid.
     */
    void updateProdInGridTo(int gridId, double newMins, double lastMins, MaterialDb materialDb, ConnectionDb connectionDb, GameRoundData.UpdateCounter counter) {
        // Production runs before any transfer, so material made in this step can already travel
        // along belts in the same step.
        ArrayList<Facility> facs = getFacilitiesInGridOrderByType(gridId);
        for(Facility f: facs) {
            f.updateProd(newMins, materialDb, counter);
        }
        // Move materials in connections
        ArrayList<Connection> connections =  connectionDb.getAllOfTypeInGrid(Connection.CONVEYOR_BELT, gridId, this);
        for (Connection c:connections) {
            // Planned or disabled belts move nothing.
            if (!c.isPlanned() && c.isEnabled()) {
                // Maximum transfer in mins for connection
                double canMove = FacilityType.getDefaultProduction(c.materialType) * 2.0 * newMins;
                // Housed enough?
                double housed = materialDb.getAmountAtFacility(c.getStart(), c.materialType);
                int n = connectionDb.getOutGoingEnabledOnFacilityCount(c.getStart(), c.materialType);
                if (n > 1)
                    housed /= n;
                if (canMove > housed)
                    canMove = housed;
                // Large enough storage?
                double freeSpace = facilities.get(c.end).getAvailableSpace(c.materialType, materialDb);
                n = connectionDb.getInComingEnabledOnFacilityCount(c.getEnd(), c.materialType);
                if (n > 1)
                    freeSpace /= n;
                if (canMove > freeSpace)
                    canMove = freeSpace;
                // Belts are handled one after another and each moves material at once, so later
                // belts see stock and space already changed by earlier ones. A cap of zero or
                // below moves nothing.
                if (canMove > 0) {
                    materialDb.addToFacility(c.getStart(), c.materialType, -canMove);
                    materialDb.addToFacility(c.getEnd(), c.materialType, canMove);
                }
            }
        }
    }

    /**
     * Return a list of facilities ordered by type
     *
     * @param gridId grid
     * @return ordered Facilities
     */
    private ArrayList<Facility> getFacilitiesInGridOrderByType(int gridId) {
        ArrayList<Facility> ordered = new ArrayList<>();
        for(int i = 0; i < facilities.size(); i++) {
            Facility fac = facilities.valueAt(i);
            if (fac.inGrid == gridId)
                ordered.add(fac);
        }
        // Sort by type, then by id, so the update runs in a fixed order
        Collections.sort(ordered, new Comparator<Facility>() {
            @Override
            public int compare(Facility facility, Facility t1) {
                return (facility.type != t1.type) ? facility.type - t1.type : facility.id - t1.id;
            }
        });
        return ordered;
    }

    /**
     * Only facilities without a grid are advanced here; grid members are left to
     * updateProdInGridTo.
     */
    void updateStandaloneTo(double newMins, MaterialDb materialDb, ConnectionDb connectionDb, GameRoundData.UpdateCounter counter) {
        // Update standalone
        for (int j = 0; j < facilities.size(); j++) {
            Facility facility = facilities.valueAt(j);
            if (!facility.isInGrid()) {
                facility.updateStandaloneTo(newMins, materialDb, counter);
            }
        }
    }

    void clear() {
        facilities.clear();
        // The cache is reset so it does not keep a distance measured over facilities that are
        // gone.
        clearCountCaches();
    }

    /**
     * Count all non-planned facilities whose type is in the list
     *
     * @param types types to count
     * @return count
     */
    public int getCountTypes(int[] types) {
        // Counts by the facility's type field. A type listed twice still counts each facility
        // once.
        ArrayList<Integer> arr = new ArrayList<>();
        for (int i: types)
            arr.add(i);
        int result = 0;
        for (int i = 0; i < facilities.size(); i++) {
            Facility facility = facilities.valueAt(i);
            if (!facility.isPlannedOnly() && arr.contains(facility.type)) {
                result++;
            }
        }
        return result;
    }

    public int getCountTypeInGrid(int gridid, int type) {
        int result = 0;
        for (int i = 0; i < facilities.size(); i++) {
            Facility facility = facilities.valueAt(i);
            if (!facility.isPlannedOnly() && facility.type == type && facility.getInGrid() == gridid) {
                result++;
            }
        }
        return result;
    }

    public int getCount() {
        int sum = 0;
        for (int i = 0; i < facilities.size(); i++) {
            Facility facility = facilities.valueAt(i);
            if (!facility.isPlannedOnly()) {
                sum++;
            }
        }
        return sum;
    }

    /**
     * Find highest number of facilities in a grid
     *
     * @return max facilities in single grid
     */
    public int getCountMaxInSameGrid() {
        return getCountMaxInSameGrid(0);
    }

    /**
     * facType 0 means any type. Only grid ids above 0 are tallied, so standalone facilities never
     * count. Example: grid 4 with 3 members and grid 9 with 5 gives 5; with no grid members the
     * result is 0.
     */
    public int getCountMaxInSameGrid(int facType) {
        // Sum grid members
        SparseIntArray gridSizes = new SparseIntArray();
        for (int i = 0; i < facilities.size(); i++) {
            Facility f = facilities.valueAt(i);
            if (!f.isPlannedOnly() && (facType == 0 || f.getType().getId() == facType)) {
                int g = f.getInGrid();
                if (g > 0) {
                    gridSizes.put(g, gridSizes.get(g, 0) + 1);
                }
            }
        }
        // Find grid with most facilities
        int highest = 0;
        for (int i = 0; i < gridSizes.size(); i++) {
            if (gridSizes.valueAt(i) > highest)
                highest = gridSizes.valueAt(i);
        }
        return highest;
    }


    /**
     * Count the facilities which have improved efficiency
     *
     * @param improvementPercent minimum improvement in percent
     * @return count
     */
    public int getCountImprovedEfficiency(int improvementPercent) {
        int count = 0;
        for (int i = 0; i < facilities.size(); i++) {
            Facility facility = facilities.valueAt(i);
            // Efficiency is compared with 100 plus the given percent, so 20 requires at least 120.
            if (!facility.isPlannedOnly() && facility.efficiency >= improvementPercent + 100)
                count++;
        }
        return count;
    }

    public int getCountImprovedEnergyStorage() {
        int count = 0;
        for (int i = 0; i < facilities.size(); i++) {
            Facility facility = facilities.valueAt(i);
            if (!facility.isPlannedOnly() && facility.getExtraBatteries() > 0)
                count++;
        }
        return count;
    }

    /**
     * Stops at the first non-planned facility that reaches maxEvaluated and returns its value,
     * which can be below the overall maximum. With maxEvaluated 3 and extras 2, 5 and 8 in id
     * order, it returns 5.
     */
    public int getMaxImprovedEnergyStorage(int maxEvaluated) {
        int maxIncrease = 0;
        for (int i = 0; i < facilities.size(); i++) {
            Facility facility = facilities.valueAt(i);
            if (!facility.isPlannedOnly()) {
                if (facility.getExtraBatteries() > maxIncrease)
                    maxIncrease = facility.getExtraBatteries();
                if (maxIncrease >= maxEvaluated)
                    return maxIncrease;
            }
        }
        return maxIncrease;
    }

    /**
     * Find any one of list of facilities
     *
     * @param types list of facilities to find
     * @return number of found types in the facilities list
     */
    public int getCountHasTypes(Integer[] types) {
        // A mutable copy is needed because found types are struck off the list.
        ArrayList<Integer> arr = new ArrayList<>(Arrays.asList(types));
        for (int i = 0; i < facilities.size(); i++) {
            Facility facility = facilities.valueAt(i);
            if (!facility.isPlannedOnly()) {
                if (arr.contains(facility.getType().getId()))
                    arr.remove((Integer)facility.getType().getId());
                if (arr.size() == 0) {
                    // All found - no further search necessary
                    break;
                }
            }
        }
        return types.length - arr.size();
    }

    public void remove(Facility fac) {
        // Removes by the facility's id. An id that is not present leaves the array unchanged.
        facilities.remove(fac.getId());
    }

    public int getBestOutput(int[] types) {
        ArrayList<Integer> arr = new ArrayList<>();
        for (int i: types)
            arr.add(i);
        int maxOut = 0;
        for (int i = 0; i < facilities.size(); i++) {
            Facility f = facilities.valueAt(i);
            if (!f.isPlannedOnly() && arr.contains(f.getType().getId())) {
                // The performance factor is turned into a whole percent by truncation, so 1.257
                // becomes 125. With no matching facility the result is 0.
                if ((f.getPerformanceFactor() * 100) > maxOut)
                    maxOut = (int) (f.getPerformanceFactor() * 100);
            }
        }
        return maxOut;
    }


    /**
     * Counts the non-planned, energy-consuming members of each grid and returns the largest count,
     * or 0.
     */
    public int getMaxConsumingCountInGrid() {
        SparseIntArray gridSizes = new SparseIntArray();
        for (int i = 0; i < facilities.size(); i++) {
            Facility f = facilities.valueAt(i);
            if (!f.isPlannedOnly() && f.isEnergyConsumer() && f.isInGrid()) {
                gridSizes.put(f.getInGrid(), gridSizes.get(f.getInGrid(), 0) + 1);
            }
        }
        // Find grid with most facilities
        int highest = 0;
        for (int i = 0; i < gridSizes.size(); i++) {
            if (gridSizes.valueAt(i) > highest)
                highest = gridSizes.valueAt(i);
        }
        return highest;
    }

    /**
     * A value of -1 marks an empty cache. The threshold records the maxDistIncrease the cached
     * value was computed for.
     */
    int maxDistInSameGridCache = -1;
    int maxDistInSameGridCacheThreshold = 0;

    public void clearCountCaches() {
        maxDistInSameGridCache = -1;
        maxDistInSameGridCacheThreshold = 0;
    }


    /**
     * Reuses the cached value when the requested threshold is no higher than the cached one. The
     * scan compares every ordered pair in the same grid, self-pairs included. It returns as soon
     * as the largest distance so far exceeds maxDistIncrease, so the result is then only some
     * value past the threshold, not necessarily the true maximum. Example: threshold 500 with a
     * first pair at 700 returns 700 and caches it for thresholds up to 500.
     */
    public int distanceInSameGrid(int maxDistIncrease) {
        if (maxDistInSameGridCache >= 0 && maxDistIncrease <= maxDistInSameGridCacheThreshold)
            return maxDistInSameGridCache;
        // Fewer than two facilities return 0 without touching the cache.
        if (facilities.size() < 2)
            return 0;
        float dist = 0;
        for (int i = 0; i < facilities.size(); i++) {
            Facility f0 = facilities.valueAt(i);
            if (!f0.isPlannedOnly() && f0.isInGrid()) {
                for (int j = 0; j < facilities.size(); j++) {
                    Facility f1 = facilities.valueAt(j);
                    if (!f1.isPlannedOnly() && f1.isInGrid() && (f0.getInGrid() == f1.getInGrid())) {
                        float d = GeoUtil.distance(f0.getPos(), f1.getPos());
                        if (d > dist)
                            dist = d;
                        if (dist > maxDistIncrease) {
                            // We are beyond the required distance. Calculating further will just increase
                            // time spent with no benefit
                            maxDistInSameGridCacheThreshold = maxDistIncrease;
                            maxDistInSameGridCache = (int) dist;
                            return maxDistInSameGridCache;
                        }
                    }
                }
            }
        }
        maxDistInSameGridCacheThreshold = maxDistIncrease;
        maxDistInSameGridCache = (int) dist;
        return maxDistInSameGridCache;
    }

    /**
     * Get max possible amount of storage improvements
     *
     * @return Storage value (times 4)
     */
    public int getMaxExtraStoragePercent() {
        // Check all facilities if any is using max extra storage
        int maxMaterialSteel = 0;
        for (int j = 0; j < facilities.size(); j++) {
            Facility facility = facilities.valueAt(j);
            if (!facility.isPlannedOnly()) {
                int extraStorageSteel = facility.getProducedMaterialExtraStorageSteel();
                if ( extraStorageSteel > maxMaterialSteel)
                    maxMaterialSteel = extraStorageSteel;
            }
        }
        // Multiplies the largest extra steel storage among non-planned facilities by 4, so 3
        // returns 12. With no such facility the result is 0.
        return maxMaterialSteel * 4;
    }
}
