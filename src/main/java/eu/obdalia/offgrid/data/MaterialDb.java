/*
 * Holds all materials of a game round in three lists by location: inventory, facility and ground.
 * add chooses the list once from the material's position and facility and stamps a sequential id
 * from matCounter; nothing here moves a material between lists later. Serialization and checksums
 * walk the lists in the order inventory, ground, facility, and loading re-adds each entry through
 * add. Most mutators change amounts in place without notifying, so callers invoke the trigger
 * methods, which mark the store dirty and post a timestamp to that list's LiveData; deleteAll,
 * clear and replace notify by themselves.
 */
package eu.obdalia.offgrid.data;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.obdalia.offgrid.util.Util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Materials collection
 */
public class MaterialDb  {
    /**
     * Copy-on-write lists let code iterate a snapshot while other code adds or removes; every
     * write copies the backing array.
     */
    private CopyOnWriteArrayList<Material> invMaterials;
    private CopyOnWriteArrayList<Material> facMaterials;
    private CopyOnWriteArrayList<Material> groundMaterials;
    boolean isDirty = false;
    
    /**
     * Next id handed out by add, starting at 1; replace raises it past the highest id it takes
     * over, and it never decreases.
     */
    private int matCounter = 1;

    /**
     * Values are System.currentTimeMillis() timestamps posted by the trigger methods.
     */
    private MutableLiveData<Long> invUpdated = new MutableLiveData<>();
    private MutableLiveData<Long> facUpdated = new MutableLiveData<>();
    private MutableLiveData<Long> groundUpdated = new MutableLiveData<>();

    MaterialDb() {
        invMaterials = new CopyOnWriteArrayList<>();
        facMaterials = new CopyOnWriteArrayList<>();
        groundMaterials = new CopyOnWriteArrayList<>();
    }

    /**
     * JSON array constructor
     */
    MaterialDb(int version, JSONArray json) throws JSONException {
        invMaterials = new CopyOnWriteArrayList<>();
        facMaterials = new CopyOnWriteArrayList<>();
        groundMaterials = new CopyOnWriteArrayList<>();

        // add replaces each id read from JSON with the next counter value, so after loading ids
        // run 1, 2, 3 in array order.
        for (int i = 0; i < json.length(); i++) {
            add(new Material(version, json.getJSONObject(i)));
        }
    }

    /**
     * Order is inventory, ground, facility; null entries are skipped and intPos keeps the array
     * indexes dense.
     */
    JSONArray toJSON() throws JSONException {
        JSONArray materialsJs = new JSONArray();
        int intPos = 0;
        for (Material material : invMaterials) {
            if (material != null) {
                materialsJs.put(intPos++, material.toJSON());
            }
        }
        for (Material material : groundMaterials) {
            if (material != null) {
                materialsJs.put(intPos++, material.toJSON());
            }
        }
        for (Material material : facMaterials) {
            if (material != null) {
                materialsJs.put(intPos++, material.toJSON());
            }
        }
        return materialsJs;
    }

    /**
     * Visits materials in the same order as toJSON; each Material call also clamps negative
     * amounts to 0, so computing a checksum changes data.
     */
    void calcChecksum(int version, MessageDigest md) {
        for (Material material : invMaterials) {
            if (material != null) {
                material.calcChecksum(version, md);
            }
        }
        for (Material material : groundMaterials) {
            if (material != null) {
                material.calcChecksum(version, md);
            }
        }
        for (Material material : facMaterials) {
            if (material != null) {
                material.calcChecksum(version, md);
            }
        }
    }

    /**
     * Remove decimals from inventory and ground amounts
     */
    void roundAmount() {
        for (Material material : invMaterials) {
            if (material != null) {
                material.roundAmount();
            }
        }
        for (Material material : groundMaterials) {
            if (material != null) {
                material.roundAmount();
            }
        }
        // Merge inventory materials of the same type
        for (int i = 0; i < invMaterials.size() - 1; i++) {
            Material kept = invMaterials.get(i);
            // j runs downward so removing index j does not shift entries still to be checked, and
            // size is reread each pass. Example: [cable 2, sand 5, cable 3] becomes [cable 5, sand
            // 5]. Merging after truncation keeps the sums whole.
            for (int j = invMaterials.size() - 1; j >= i + 1; j--) {
                if (kept.type == invMaterials.get(j).type) {
                    kept.amount += invMaterials.get(j).amount;
                    invMaterials.remove(j);
                }
            }
        }
    }

    public LiveData<Long> getUpdatedInv() {
        return invUpdated;
    }

    public LiveData<Long> getUpdatedFac() {
        return facUpdated;
    }

    public LiveData<Long> getUpdatedGround() {
        return groundUpdated;
    }


    /**
     * postValue hands the value to the main thread, so it may be called from any thread; several
     * posts before delivery reach observers as the latest one only.
     */
    public void triggerUpdatedFac() {
        isDirty = true;
        facUpdated.postValue(System.currentTimeMillis());
    }

    public void triggerUpdatedInv() {
        isDirty = true;
        invUpdated.postValue(System.currentTimeMillis());
    }

    public void triggerUpdatedGround() {
        isDirty = true;
        groundUpdated.postValue(System.currentTimeMillis());
    }

    /**
     * A position means ground, else facility 0 means inventory, else the facility list, which also
     * takes a negative facility id. Any id already set is overwritten.
     */
    public void add(Material m) {
        m.setId(matCounter++);
        if (m.isAtGround()) {
            groundMaterials.add(m);
        } else {
            if (m.isInInventory()) {
                invMaterials.add(m);
            } else {
                facMaterials.add(m);
            }
        }
    }

    /**
     * Posts each list's update right after clearing it; clear has the same effect but notifies
     * after all three lists are empty.
     */
    public void deleteAll() {
        groundMaterials.clear();
        triggerUpdatedGround();
        invMaterials.clear();
        triggerUpdatedInv();
        facMaterials.clear();
        triggerUpdatedFac();
    }

    public List<Material> getAllAtFacility(int facilityId) {
        List<Material> matList = new ArrayList<>();
        for (Material mat : facMaterials) {
            if (mat.isAtFacility(facilityId)) {
                matList.add(mat);
            }
        }
        return matList;
    }

    /**
     * A null bounds yields an empty list; ground entries with zero or negative amount are left out
     * even when visible.
     */
    public List<Material> getAllIn(LatLngBounds mapsVisibleBoundsExtended) {
        List<Material> matList = new ArrayList<>();
        if (mapsVisibleBoundsExtended != null) {
            for (Material material : groundMaterials) {
                if (material != null && isAllowedToPickup(material, mapsVisibleBoundsExtended)) {
                    matList.add(material);
                }
            }
        }
        return matList;
    }

    private boolean isAllowedToPickup(Material material, LatLngBounds mapsVisibleBoundsExtended) {
        return material != null && material.amount > 0 && mapsVisibleBoundsExtended.contains(material.getPos());
    }

    /**
     * @return Material at facility, creates if not available
     */
    public Material getTypeAtFacility(int facilityId, int materialType) {
        for (Material material : facMaterials) {
            if (material.atFacility == facilityId && material.type == materialType) {
                return material;
            }
        }
        // Bypasses add, so the counter is untouched; any lookup for a missing facility and type
        // pair leaves a zero-amount entry in the facility list.
        Material material = new Material(materialType, 0, null, facilityId);
        facMaterials.add(material);
        return material;
    }

    /**
     * Read-only counterpart of getTypeAtFacility: returns the first match and creates nothing.
     */
    public double getAmountAtFacility(int facilityId, int materialType) {
        for (Material material : facMaterials) {
            if (material.atFacility == facilityId && material.type == materialType) {
                return material.getAmount();
            }
        }
        return 0;
    }

    public void addToFacility(int facilityId, int materialType, double amount) {
        // Returning early keeps a zero amount from creating an empty facility entry; negative
        // amounts subtract through addAmount.
        if (amount == 0)
            return;
        Material material = getTypeAtFacility(facilityId, materialType);
        if (material == null) {
            add(new Material(materialType, amount, null, facilityId));
        } else {
            material.addAmount(amount);
        }
    }

    /**
     * Entries below 1 are hidden, e.g. 0.4 kg left after paying costs; getInventoryWeight uses
     * this list, so they weigh nothing there either.
     */
    public List<Material> getAllInInventory() {
        List<Material> matList = new ArrayList<>();
        for (Material material : invMaterials) {
            if (material.amount >= 1) {
                matList.add(material);
            }
        }
        return matList;
    }

    /**
     * Linear search over inventory, ground, then facility; returns null when no id matches.
     */
    public Material get(int materialId) {
        for (Material m : invMaterials) {
            if (m.getId() == materialId) {
                return m;
            }
        }
        for (Material m : groundMaterials) {
            if (m.getId() == materialId) {
                return m;
            }
        }
        for (Material m : facMaterials) {
            if (m.getId() == materialId) {
                return m;
            }
        }
        return null;
    }

    /**
     * Takes over the other store's list objects, so both stores share them afterwards; the counter
     * is then raised to one above the highest id so later add calls do not reuse one.
     */
    void replace(MaterialDb other) {
        invMaterials = other.invMaterials;
        facMaterials = other.facMaterials;
        groundMaterials = other.groundMaterials;
        triggerUpdatedInv();
        triggerUpdatedFac();
        triggerUpdatedGround();
        for (Material m : invMaterials) {
            if (m.getId() >= matCounter) matCounter = m.getId() + 1;
        }
        for (Material m : facMaterials) {
            if (m.getId() >= matCounter) matCounter = m.getId() + 1;
        }
        for (Material m : groundMaterials) {
            if (m.getId() >= matCounter) matCounter = m.getId() + 1;
        }
    }

    /**
     * Reads only the first inventory entry of the type; further entries of that type count only
     * once roundAmount has merged them.
     */
    public double getAmountInInventory(int materialType) {
        Material material = getTypeFromInventory(materialType);
        if (material != null) {
            return material.getAmount();
        }
        return 0;
    }


    /**
     * Returns the first inventory material of the given type
     */
    private Material getTypeFromInventory(int materialType) {
        for (Material mat : invMaterials) {
            if (mat.isInInventory() && mat.type == materialType) {
                return mat;
            }
        }
        return null;
    }

    /**
     * Adds directly to the field, so the NaN guard of addAmount is not involved; with no entry
     * yet, a new one is created through add.
     */
    public void addToInventory(int materialType, int addAmount) {
        Material material = getTypeFromInventory(materialType);
        if (material == null) {
            add(new Material(materialType, addAmount));
        } else {
            material.amount += addAmount;
        }
    }

    /**
     * Always creates a separate ground entry, even beside one of the same type; a null position
     * throws a RuntimeException.
     */
    public Material addToGround(int type, int amount, LatLng pos) {
        if (pos == null) {
            throw new RuntimeException("Can not drop on null pos on ground");
        }
        Material material = new Material(type, amount, pos, 0);
        add(material);
        return material;
    }

    public double getRemainingInventoryWeight(GameRoundData gameRoundData) {
        // Example: a maximum of 20 kg and a carried weight of 19.5 give 0.501; results below zero
        // are clamped to 0.
        double remaining = gameRoundData.userDb.getWeightMax() - getInventoryWeight() + Material.MARGIN_ON_WEIGHTS;
        if (remaining < 0) return 0;
        return remaining;
    }

    public double getInventoryWeight() {
        double sum = 0;
        for (Material material : getAllInInventory()) {
            sum += material.getWeight();
        }
        return sum;
    }

    public int getFillingImage() {
        // Takes the weight maximum from the Db singleton's current round rather than from a
        // parameter.
        return Util.getFillingImage(getInventoryWeight(),  Db.getInstance().gameRoundData.userDb.getWeightMax());
    }

    /**
     * All or nothing: when the stored amount is short nothing changes and false is returned, as it
     * is when no entry exists.
     */
    public boolean removeFromInventory(int materialType, int amount) {
        Material mat = getTypeFromInventory(materialType);
        if (mat != null) {
            if (mat.amount < amount) return false;
            mat.amount -= amount;
            return true;
        }
        return false;
    }

    /**
     * A shortfall sets the amount to zero instead of failing, and types with no entry are skipped;
     * call hasCost first when partial payment must not happen.
     */
    public void removeFromInventory(List<Material> cost) {
        for (Material resMat : cost) {
            Material mat = getTypeFromInventory(resMat.getType());
            if (mat != null) {
                if (mat.amount < resMat.getAmount()) {
                    mat.amount = 0;
                } else {
                    mat.amount -= resMat.getAmount();
                }
            }
        }
    }

    /**
     * Removes the object from whichever list holds it; a null argument is ignored.
     */
    public void remove(Material material) {
        if (material == null) return;
        groundMaterials.remove(material);
        invMaterials.remove(material);
        facMaterials.remove(material);
    }

    void clear() {
        groundMaterials.clear();
        invMaterials.clear();
        facMaterials.clear();
        triggerUpdatedInv();
        triggerUpdatedFac();
        triggerUpdatedGround();
    }

    /**
     * Each cost entry is compared on its own with the first inventory entry of its type; an empty
     * list is always affordable.
     */
    public boolean hasCost(List<Material> cost) {
        if (cost.size() == 0) return true;
        for (Material mat : cost) {
            if (getAmountInInventory(mat.getType()) < mat.getAmount()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A zero amount counts as affordable even when no entry of that type exists.
     */
    public boolean hasCost(int materialType, int amount) {
        if (amount == 0) return true;
        return getAmountInInventory(materialType) >= amount;
    }
}
