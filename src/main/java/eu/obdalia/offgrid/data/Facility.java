/*
 * Models one facility on the game map. It loads and saves itself as compact JSON, feeds its fields
 * to a checksum digest, advances its energy and material stock over elapsed hours, and builds the
 * text and overlay bitmaps the list and map show. Quality and efficiency multiply into one
 * performance factor that drives power output, production, storage, descriptions and the super
 * capacitor's capacity. The bitmap caches are static and shared by every instance.
 * getImageCacheKey fills them, so it has to run before getBitmap or getMapImage can return
 * anything.
 */
package eu.obdalia.offgrid.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.target.Target;
import eu.obdalia.offgrid.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A facility is one map item of a given FacilityType. Its per-instance state is the performance
 * percentages, stored energy, grid membership, improvement time and planning flags.
 */
public class Facility extends MapItem implements ListableWithBitmap {

    static final int DEFAULT_EFFICIENCY = 100;
    public static final int DEFAULT_QUALITY = 100;
    public static final int DEFAULT_CAPACITY = 2;

    /**
     * Stays 0 from the position-based constructor until setId assigns one. Material stock is
     * looked up in MaterialDb by this id.
     */
    int id = 0;
    int type;
    /**
     * efficiency and quality are both percentages, and their product gives the performance factor.
     * Improving a facility raises only efficiency.
     */
    int efficiency;
    int quality;
    private double energyMax;
    /**
     * Holds 0 when the facility is in no grid. Otherwise it is the key looked up in gridDb.
     */
    int inGrid;
    /**
     * Milliseconds, although JSON stores it in seconds.
     */
    long timeImproved;
    boolean enabled;
    int producedMaterialExtraStorageSteel;
    boolean plannedOnly;
    // Set when the player has decided to remove this facility
    boolean planToRemove;
    /**
     * Holds the material types on which auto mode is switched off. Null and an empty list both
     * mean auto mode is on for every material.
     */
    List<Integer> autoModeDisabledOnMaterial = null;

    double energy; // Double

    /**
     * Every key except "i", "l" and "ty" is optional and falls back to the defaults below. That
     * lets compact JSON, which omits default flags, load back into the same state.
     */
    public Facility(int version, JSONObject json) throws JSONException {
        id = json.getInt("i");
        pos = Util.jsonToLatLng(json, "l");
        type = json.getInt("ty");
        // The key "si" holds efficiency and "ef" holds quality, and toJSON writes them the same
        // way round.
        efficiency = json.optInt("si", Facility.DEFAULT_EFFICIENCY);
        quality = json.optInt("ef", Facility.DEFAULT_QUALITY);
        energy = json.optDouble("ev", 0);
        energyMax = json.optDouble("em", Facility.DEFAULT_CAPACITY);
        producedMaterialExtraStorageSteel = json.optInt("mpe", 0);
        inGrid = json.optInt("gi", 0);
        // Stored in seconds, so a stored 1700 becomes 1,700,000 ms. A missing key gives 0, which
        // puts the next improvement time in the past.
        timeImproved = json.optLong("ti", 0) * 1000;
        enabled = json.optBoolean("en", true);
        plannedOnly = json.optBoolean("po", false);
        planToRemove = json.optBoolean("pr", false);
        JSONArray autoModeArray = json.optJSONArray("au");
        if (autoModeArray != null) {
            autoModeDisabledOnMaterial = new ArrayList<>();
            for (int i = 0; i < autoModeArray.length(); i++) {
                autoModeDisabledOnMaterial.add(autoModeArray.getInt(i));
            }
        }
    }

    /**
     * Builds a new facility at default efficiency and capacity with no stored energy. Its id stays
     * 0 until setId is called.
     */
    public Facility(LatLng pos, int type, int quality, long timeTicked, boolean planned) {
        super();
        this.pos = pos;
        this.type = type;
        this.quality = quality;
        this.efficiency = DEFAULT_EFFICIENCY;
        this.energyMax = DEFAULT_CAPACITY;
        this.energy = 0;
        this.enabled = true;
        this.plannedOnly = planned;
        this.planToRemove = false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Writes the inverse of the JSON constructor. Booleans at their default value and an empty
     * auto-mode list are left out, because the reader restores those defaults itself.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("i", id);
        Util.latLngToJson(pos, json, "l");
        json.put("ty", type);
        json.put("si", efficiency);
        json.put("ef", quality);
        json.put("em", energyMax);
        // Energy is written through Util.format6dec rather than as the raw double.
        json.put("ev", Util.format6dec(energy));
        json.put("mpe", producedMaterialExtraStorageSteel);
        json.put("gi", inGrid);
        // The improvement time is kept only while it still falls inside the base wait
        // FACILITY_IMPROVE_TIME_PASS. Once dropped, it reloads as 0, which gives the same result
        // as a long-past time.
        if (timeImproved > 0 && timeImproved > System.currentTimeMillis() - Constants.FACILITY_IMPROVE_TIME_PASS) {
            json.put("ti", timeImproved / 1000);
        }
        if (!enabled) {
            json.put("en", enabled);
        }
        if (plannedOnly) {
            json.put("po", plannedOnly);
        }
        if (planToRemove) {
            json.put("pr", planToRemove);
        }
        if (autoModeDisabledOnMaterial != null && autoModeDisabledOnMaterial.size() > 0) {
            JSONArray array = new JSONArray();
            for (Integer i : autoModeDisabledOnMaterial) {
                array.put(i.intValue());
            }
            json.put("au", array);
        }
        return json;
    }

    /**
     * Passes fields to m in a fixed order, so reordering these calls changes the result. Energy,
     * enabled, planToRemove and the auto-mode list are never passed.
     */
    public void calcChecksum(int version, MessageDigest m) {

        byte[] byteBufferInt = new byte[4];
        byte[] byteBufferDouble = new byte[8];

        // Each call reuses the same 4- or 8-byte array through a fresh ByteBuffer wrap.
        m.update(ByteBuffer.wrap(byteBufferInt).putInt(id));
        m.update(ByteBuffer.wrap(byteBufferDouble).putDouble(pos.latitude));
        m.update(ByteBuffer.wrap(byteBufferDouble).putDouble(pos.longitude));
        m.update(ByteBuffer.wrap(byteBufferInt).putInt(type));
        m.update(ByteBuffer.wrap(byteBufferInt).putInt(0));
        m.update(ByteBuffer.wrap(byteBufferInt).putInt(efficiency));
        m.update(ByteBuffer.wrap(byteBufferInt).putInt(quality));
        m.update(ByteBuffer.wrap(byteBufferDouble).putDouble(energyMax));
        m.update(ByteBuffer.wrap(byteBufferInt).putInt(inGrid));
        m.update(ByteBuffer.wrap(byteBufferDouble).putDouble(timeImproved));
        // Fields added in later save versions are included only from that version on: extra
        // storage steel from 9 and plannedOnly from 13. Older checksums therefore stay
        // reproducible.
        if (version >= 9) {
            m.update(ByteBuffer.wrap(byteBufferInt).putInt(producedMaterialExtraStorageSteel));
        }
        if (version >= 13) {
            m.update(ByteBuffer.wrap(new byte[] {plannedOnly ? (byte)1 : (byte)0}));
        }
    }

    public FacilityType getType() {
        return FacilityType.getInstance(type);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void toggleEnabled() {
        enabled = !enabled;
    }

    /**
     * Gives a short description by category: power plant, then raw-material producer, then
     * production plant, then super capacitor. The first match wins, and FacilityType's own text is
     * the fallback.
     */
    public CharSequence getSimpleDescription() {
        OffGridApplication app = OffGridApplication.getInstance();
        FacilityType type = getType();
        if (type.isPowerPlant()) {
            return app.getLocalizedString(R.string.facTypeDescPowerPlant);
        }
        if (type.isRawMaterialProducer()) {
            return app.getLocalizedString(R.string.facTypeDescMine, type.getProducedMaterial().getTitle());
        }
        if (type.isProductionPlant()) {
            return app.getLocalizedString(R.string.facTypeDescFactory, type.getProducedMaterial().getTitle());
        }
        if (type.getId() == FacilityType.SUPER_CAPACITOR) {
            return app.getLocalizedString(R.string.facTypeDescSuperCapacitor, (int) getEnergyMax());
        }
        return getType().getDescription(false);
    }

    /**
     * Unlike getSimpleDescription, this folds in live values. Power plants get their current
     * output, and types with inputs get the description scaled by the performance factor.
     */
    @Override
    public CharSequence getDescription() {
        OffGridApplication app = OffGridApplication.getInstance();
        FacilityType type = getType();
        if (type.isPowerPlant()) {
            return app.getLocalizedString(R.string.facDescPowerPlant, getPowerProduction());
        }
        if (type.getNeededMaterial().size() > 0) {
            return type.getDescription(true, getPerformanceFactor());
        }
        if (type.isProductionPlant()) {
            return app.getLocalizedString(R.string.facDescMine, type.getProducedMaterial().getTitle(), type.getProducedMaterial().getAmount() * getPerformanceFactor());
        }
        if (type.getId() == FacilityType.SUPER_CAPACITOR) {
            return app.getLocalizedString(R.string.facTypeDescSuperCapacitor, (int) getEnergyMax());
        }
        return getType().getDescription(true, getPerformanceFactor());
    }

    public int getQuality() {
        return quality;
    }

    public int getEfficiency() {
        return efficiency;
    }

    /**
     * For example, quality 90 and efficiency 110 give "99% (90% ⨯ 110%)". The breakdown appears
     * only for types with quality.
     */
    public CharSequence getPercentInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(getPerformancePercent());
        sb.append("%");
        if (getType().hasQuality()) {
            sb.append(" (");
            sb.append(quality);
            sb.append("% ⨯ ");
            sb.append(efficiency);
            sb.append("%)");
        }
        return sb;
    }

    /**
     * First line: the facility's own hourly power, with usage shown negative for production plants
     * and production shown positive for the rest. It reads 0 when disabled or planned. The second
     * line, shown only when a grid is given, is the grid's net production minus usage.
     */
    public CharSequence getPowerInfo(Grid grid) {
        OffGridApplication app = OffGridApplication.getInstance();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (enabled && !plannedOnly) {
            if (getType().isProductionPlant()) {
                sb.append("-" + getPowerUsage());
            } else {
                sb.append("+" + String.format("%.2f", getPowerProduction()));
            }
        } else {
            sb.append("0");
        }
        sb.append(" ").append(app.getLocalizedString(R.string.facPerHour));
        if (grid != null) {
            sb.append("\n");
            ImageUtil.addImage(OffGridApplication.getInstance(), sb, R.drawable.ic_grid_24dp, 12);
            // A negative net already carries its minus sign from formatting, so only positive
            // values get an explicit "+".
            double gridPower = grid.powerProduction - grid.powerUsage;
            sb.append(" ");
            if (gridPower > 0) {
                sb.append("+");
            }
            sb.append(String.format("%.2f", gridPower));
            sb.append(" ").append(app.getLocalizedString(R.string.facPerHour));
        }
        return sb;
    }

    public double getEnergy() {
        return energy;
    }

    public double getEnergyMax() {
        // Type FacilityType.SUPER_CAPACITOR takes its capacity from performance and ignores the
        // stored energyMax. With factor 1.2, capacity is 1.2 times SUPER_CAPACITOR_ENERGY_STORAGE.
        return type == FacilityType.SUPER_CAPACITOR ? getPerformanceFactor() * FacilityType.SUPER_CAPACITOR_ENERGY_STORAGE : energyMax;
    }

    /**
     * Counts the capacity above DEFAULT_CAPACITY, for example energyMax 5 gives 3. It reads the
     * stored energyMax, not getEnergyMax.
     */
    public int getExtraBatteries() {
        return (int) (energyMax - Facility.DEFAULT_CAPACITY);
    }

    /**
     * Without a grid, this shows the facility's own energy against its capacity. For a running
     * power plant that is not full, it adds the time until the next whole unit. Inside a grid,
     * only the grid's totals are shown.
     */
    public CharSequence getEnergyInfo(Grid grid) {
        OffGridApplication app = OffGridApplication.getInstance();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (grid == null) {
            sb.append(Integer.toString((int) energy))
                    .append(" / ")
                    .append(Integer.toString((int) getEnergyMax()));
            if (getType().isPowerPlant() && energy < getEnergyMax() && enabled) {
                // 1 minus the fractional part is the energy still missing for the next unit. For
                // example, energy 3.25 and production 0.5 per hour give 0.75 × 3,600,000 / 0.5 =
                // 5,400,000 ms, which is 1.5 h.
                sb.append("\n").append(app.getLocalizedString(R.string.facEnergyNextIn,
                        Util.formatTime((long) Math.ceil((1 - energy + (int)energy) * 60 * 60 * 1000 / getPowerProduction()), true)));
            }
        } else {
            ImageUtil.addImage(app, sb, R.drawable.ic_grid_24dp, 12);
            sb.append(" ").append(Integer.toString((int) grid.energy))
                    .append(" / ")
                    .append(Integer.toString((int) grid.energyMax));
        }
        return sb;
    }

    /**
     * Planned facilities can never be improved, however much time has passed.
     */
    public boolean mayImproveNow(long currentTime) {
        return nextImproveTime() < currentTime && !plannedOnly;
    }

    /**
     * The wait shrinks by 10% per "improveTime" upgrade. With two upgrades it is 0.81 of
     * FACILITY_IMPROVE_TIME_PASS after the last improvement.
     */
    public long nextImproveTime() {
        return timeImproved + (long)(Constants.FACILITY_IMPROVE_TIME_PASS * Math.pow(0.9, Db.getInstance().countUpgrades("improveTime")));
    }

    /**
     * The caller passes the time. Storing it restarts the wait computed by nextImproveTime.
     */
    public void improve(int increase, long time) {
        efficiency += increase;
        timeImproved = time;
    }

    @Override
    public String toString() {
        return "Facility{" +
        ", id=" + id +
        ", pos=" + pos +
        ", type=" + type +
        ", efficiency=" + efficiency +
        ", quality=" + quality +
        '}';
    }

    @Override
    public int getImage() {
        return Facility.getImage(type);
    }

    static int getImage(int type) {
        return FacilityType.getImage(type);
    }

    /**
     * Planned facilities are drawn desaturated to grey. Built ones get null, which means no
     * filter.
     */
    public ColorFilter getImageColorFilter() {
        return getImageColorFilter(plannedOnly);
    }

    /**
     * Created on first use and then shared by every planned facility.
     */
    static ColorFilter plannedOnlyColorFilter;
    static ColorFilter getImageColorFilter(boolean plannedOnly) {
        if (plannedOnly) {
            if (plannedOnlyColorFilter == null) {
                ColorMatrix mat = new ColorMatrix();
                mat.setSaturation(0);
                plannedOnlyColorFilter = new ColorMatrixColorFilter(mat);
            }
            return plannedOnlyColorFilter;
        }
        return null;
    }

    /**
     * Both maps are keyed by the string from the static getImageCacheKey and grow without
     * eviction. Facilities of the same type in the same state share one bitmap and one descriptor.
     */
    private static HashMap<String, Bitmap> imageCache = new HashMap<>();
    private static HashMap<String, BitmapDescriptor> imageDescriptorCache = new HashMap<>();

    /**
     * Returns only what getImageCacheKey has already cached, which happens here as a side effect
     * of computing the key.
     */
    @Override
    public Bitmap getBitmap(GameRoundData data, Context context) {
        String key = getImageCacheKey(data, context);
        return imageCache.get(key);
    }

    /**
     * lastMapImageKey remembers the last key handed out. The changed flag starts true so the first
     * caller always sees a change.
     */
    private String lastMapImageKey = null;
    private boolean lastMapImageKeyChanged = true;
    /**
     * Returns null if map descriptors could not be created yet. A later call retries, because the
     * descriptor cache is checked again on each key computation.
     */
    public BitmapDescriptor getMapImage(GameRoundData data, Context context) {
        String key = getImageCacheKey(data, context);
        if (lastMapImageKey == null || !lastMapImageKey.equals(key)) {
            lastMapImageKeyChanged = true;
        }
        lastMapImageKey = key;
        return imageDescriptorCache.get(key);
    }

    /**
     * Works out the state flags that choose the overlay: power, improvable, and whether inputs are
     * available and the output is not full. It then hands them to the static method, which also
     * renders missing images.
     */
    private String getImageCacheKey(GameRoundData data, Context context) {
        FacilityType type = getType();
        // Outside a grid, a power plant counts as powered. Any other facility counts as powered
        // only with stored energy.
        boolean hasPower = type.isPowerPlant() || energy > 0;
        int inGridIndex = getInGrid();
        Grid grid = inGridIndex == 0 ? null : data.gridDb.get(inGridIndex);
        if (grid != null) {
            // In a grid, only the grid's state counts
            hasPower = grid.energy > 0 || grid.powerProduction > grid.powerUsage;
        }
        boolean improvePossible = mayImproveNow(System.currentTimeMillis());
        // An input counts as missing only when none is stocked here and no enabled conveyor could
        // bring it. Conveyors are considered only when the user can build them.
        boolean hasNeededMaterial = true;
        ArrayList<Material> needed = getType().getNeededMaterial();
        if (needed.size() > 0) {
            for (Material m : needed) {
                if (data.materialDb.getAmountAtFacility(this.id, m.type) == 0
                        && (!data.userCanBuildConveyorBelt() || data.connectionDb.getAllEnabledOnFacilityWithMaterialType(id, m.type).size() == 0)) {
                    hasNeededMaterial = false;
                    break;
                }
            }
        }
        // A full output store is drawn the same way as missing input, with the no-material
        // overlay.
        if (hasNeededMaterial) {
            Material producing = type.getProducedMaterial();
            if (producing != null) {
                if (data.materialDb.getAmountAtFacility(this.id, producing.type) >= getStorageMax(producing.getType())) {
                    hasNeededMaterial = false;
                }
            }
        }
        return getImageCacheKey(this.type, plannedOnly, planToRemove, enabled, hasPower, improvePossible, hasNeededMaterial, context);
    }

    /**
     * Builds the key by plain concatenation. For example, type 5, built, enabled and powered, with
     * no improvement available and material present, gives "5falsefalsetruetruefalsetrue". On a
     * miss it composes the bitmap and caches it under that key.
     */
    private static String getImageCacheKey(int type, boolean plannedOnly, boolean planToRemove, boolean enabled, boolean hasPower, boolean improvePossible, boolean hasNeededMaterial, Context context) {
        String key = Integer.toString(type) + Boolean.toString(plannedOnly) + Boolean.toString(planToRemove) + Boolean.toString(enabled) + Boolean.toString(hasPower) + Boolean.toString(improvePossible) + Boolean.toString(hasNeededMaterial);

        Bitmap bitmap = imageCache.get(key);
        if (bitmap == null) {
            ColorFilter colorFilter = getImageColorFilter(plannedOnly);
            ImageUtil.ImageMerge merge = ImageUtil.startImageInMerge(context, Facility.getImage(type), colorFilter);
            // Planned facilities get only the grey base image, with no status overlays. Disabled,
            // no-material and no-power are mutually exclusive in that priority. The improve and
            // removal markers stack on top.
            if (!plannedOnly) {
                if (!enabled) {
                    if (!hasNeededMaterial) {
                        merge.applyImage(R.drawable.ic_fac_disabled_nomaterial);
                    } else {
                        merge.applyImage(R.drawable.ic_fac_disabled);
                    }
                } else if (!hasNeededMaterial) {
                    merge.applyImage(R.drawable.ic_fac_nomaterial);
                } else if (!hasPower) {
                    merge.applyImage(R.drawable.ic_fac_nopower);
                }
                if (improvePossible) {
                    merge.applyImage(R.drawable.ic_fac_improveallowed);
                }
                if (planToRemove) {
                    merge.applyImage(R.drawable.ic_fac_to_be_removed);
                }
            }
            bitmap = merge.getBitmap();
            imageCache.put(key, bitmap);
        }

        // Checked separately from the bitmap, so a descriptor that failed earlier is created once
        // the map is available.
        if (imageDescriptorCache.get(key) == null) {
            try {
                imageDescriptorCache.put(key, BitmapDescriptorFactory.fromBitmap(imageCache.get(key)));
            } catch (NullPointerException x) {
                // Maps not initialized yet, ignore
                Log.d("IMG", "Ignoring that maps not loaded when generating image");
            }
        }

        return key;
    }

    /**
     * Reports whether getMapImage produced a new key since the last call, then clears the flag.
     * Each change is therefore reported once.
     */
    public boolean getAndResetMapImageKeyChanged() {
        boolean ret = lastMapImageKeyChanged;
        lastMapImageKeyChanged = false;
        return ret;
    }

    @Override
    public CharSequence getTitle() {
        OffGridApplication app = OffGridApplication.getInstance();
        StringBuilder sb = new StringBuilder();
        if (isPlannedOnly()) {
            sb.append(app.getLocalizedString(R.string.facPlanned));
            sb.append(" ");
        }
        sb.append(getType().getTitle());

        if (Db.isShowFacilityId()) {
            sb.append(" (");
            sb.append(this.id);
            sb.append(")");
        }

        return sb;
    }

    /**
     * Energy is not clamped here. The caller must keep it within 0 and getEnergyMax.
     */
    public void modifyEnergy(double diff) {
        energy += diff;
    }

    public boolean isInGrid() {
        return inGrid > 0;
    }

    public int getInGrid() {
        return this.inGrid;
    }

    /**
     * Both are percentages, so for example 100 × 120 / 10,000 gives 1.2.
     */
    public double getPerformanceFactor() {
        return this.quality * this.efficiency / (100d * 100d);
    }

    /**
     * Integer division truncates, so 95 × 105 gives 9975 / 100 = 99.
     */
    public int getPerformancePercent() {
        return this.quality * this.efficiency / 100;
    }

    /**
     * Non-zero only for an enabled, built power plant, and then scaled by the performance factor.
     */
    public double getPowerProduction() {
        FacilityType type = getType();
        if (type.isPowerPlant() && isEnabled() && !plannedOnly) {
            return type.getPowerProduction() * getPerformanceFactor();
        } else {
            return 0;
        }
    }

    /**
     * Unlike production, usage is the type's flat value, not scaled by performance.
     */
    public double getPowerUsage() {
        if (isEnabled() && !plannedOnly) {
            return getType().getPowerUsage();
        } else {
            return 0.0d;
        }
    }

    /**
     * Advances a facility outside any grid by elapsedHourFraction hours. A production plant spends
     * its own stored energy and then produces only for the hours that energy covered. A power
     * plant charges up to its capacity. A negative span is rejected.
     */
    void updateStandaloneTo(double elapsedHourFraction, MaterialDb db, GameRoundData.UpdateCounter updateCounter) {
        if (elapsedHourFraction < 0) {
            throw new RuntimeException("Time going backwards");
        }
        if (!plannedOnly) {
            FacilityType type = getType();
            if (type.isProductionPlant() && isEnabled()) {
                // For example, energy 1, usage 2 per hour and a 1-hour step give 2 > 1, so power
                // lasts 1 / 2 = 0.5 h. This must be computed before energy is reduced.
                double elapsedHourFractionForPower = elapsedHourFraction * type.getPowerUsage() > energy ? energy / type.getPowerUsage() : elapsedHourFraction;
                // Subtracts the full step's usage and clamps at 0, so energy ends at 0 whenever
                // power ran out.
                energy -= elapsedHourFraction * type.getPowerUsage();
                if (energy < 0) {
                    energy = 0;
                }
                elapsedHourFraction = elapsedHourFractionForPower;
                updateProd(elapsedHourFraction, db, updateCounter);
            } else if (type.isPowerPlant()) {
                // For example, capacity 2, energy 1.8 and production 0.5 give the amount clamped
                // to 0.2. The counter records only what was really stored.
                double energyProduced = elapsedHourFraction * getPowerProduction();
                if (energy < getEnergyMax()) {
                    if (energy + energyProduced > getEnergyMax()) {
                        energyProduced = getEnergyMax() - energy;
                    }
                    energy += energyProduced;
                    updateCounter.energyProduced += energyProduced;
                }
            }
        }
    }

    /**
     * Produces for up to elapsedHourFraction hours. Time is cut to the scarcest input's stock and
     * then to the free output space. Inputs are consumed and output is added for the same
     * shortened span. Warehouses, disabled and planned facilities are skipped.
     */
    void
    updateProd(double elapsedHourFraction, MaterialDb db, GameRoundData.UpdateCounter updateCounter) {
        if (!plannedOnly) {
            FacilityType type = getType();
            if (isEnabled() && type.isProductionPlant() && !type.isWarehouse()) {
                List<Material> needed = type.getNeededMaterial();
                for (Material material : needed) {
                    // Stock divided by the hourly need gives the hours the input lasts. For
                    // example, 3 units at 2 per hour last 1.5 h.
                    double hoursOfInput = db.getAmountAtFacility(id, material.getType()) / material.amount;
                    if (hoursOfInput < elapsedHourFraction) {
                        elapsedHourFraction = hoursOfInput;
                    }
                }
                Material produced = type.getProducedMaterial();

                // Check amount produced does not go over storage
                double amountProduced = produced.getAmount() * elapsedHourFraction * getPerformanceFactor();
                double availableSpace = getAvailableSpaceInternal(produced.type, db);
                // Scales time down to just fill storage. For example, 10 per hour at factor 1.2
                // over 1 h gives 12, but with only 6 units of space the time halves to 0.5 h.
                if (amountProduced > availableSpace) {
                    elapsedHourFraction = elapsedHourFraction * availableSpace / amountProduced;
                }

                // A zero span means no input or no space, so nothing is written to the db or the
                // counter.
                if (elapsedHourFraction != 0) {
                    for (Material material : needed) {
                        db.addToFacility(this.id, material.getType(), -material.amount * elapsedHourFraction);
                    }
                    // Recomputed from the shortened time, so it never exceeds the available space.
                    // Inputs are used at their plain amount, without the performance factor.
                    amountProduced = produced.amount * elapsedHourFraction * getPerformanceFactor();
                    db.addToFacility(this.id, produced.getType(), amountProduced);

                    updateCounter.addMaterialProduced(produced.type, amountProduced);
                }

            }
        }
    }

    private boolean hasConveyorsForType(ConnectionDb connectionDb, int type) {
        return connectionDb.getAllEnabledOnFacilityWithMaterialType(id, type).size() > 0;
    }

    private boolean hasConveyorsForTypes(ConnectionDb connectionDb, List<Material> materials) {
        for (Material m : materials) {
            if (hasConveyorsForType(connectionDb, m.getType())) {
                return true;
            }
        }
        return false;
    }

    public void increaseEnergyMax(int value) {
        energyMax += value;
    }

    public void increaseMaterialStorageMax(int steel) {
        producedMaterialExtraStorageSteel += steel;
    }

    public int getProducedMaterialExtraStorageSteel() {
        return producedMaterialExtraStorageSteel;
    }

    public int getFillingImage(int materialType, MaterialDb materialDb) {
        return Util.getFillingImage(materialDb.getAmountAtFacility(this.id, materialType), getStorageMax(materialType));
    }

    /**
     * Rounds partial space up, for example 2.3 gives 3.
     */
    public int getAvailableSpace(int type, MaterialDb materialDb) {
        return (int) Math.ceil(getAvailableSpaceInternal(type, materialDb));
    }
    /**
     * Returns 0 rather than a negative value when stock has reached or passed the maximum.
     */
    private double getAvailableSpaceInternal(int type, MaterialDb materialDb) {
        double space = materialDb.getAmountAtFacility(this.id, type);
        int max = getStorageMax(type);
        if (space < max) {
            return max - space;
        } else {
            return 0;
        }
    }

    /**
     *
     * @param checkConveyors if true, no event is returned when conveyors are connected for the materials
     * @return The earliest event of output storage full or input material empty, or null.
     */
    public Event getFirstInEmptyOutFullEvent(MaterialDb materialDb, ConnectionDb connectionDb, boolean checkConveyors) {
        // Stops early, returning no event, for disabled or planned facilities, types without
        // output, conveyors on the output (when checked), a full output store, conveyors on any
        // input (when checked), or any input already at zero.
        if (!isEnabled() || plannedOnly) {
            return null;
        }

        FacilityType type = getType();
        Material producedMaterial = type.getProducedMaterial();
        if (producedMaterial == null) {
            return null;
        }

        // Ignore if able to supply facilities
        if (checkConveyors && hasConveyorsForType(connectionDb, producedMaterial.getType())) {
            return null;
        }

        double availableSpace = getAvailableSpace(producedMaterial.getType(), materialDb);
        if (availableSpace > 0) {
            // Hours to fill at the output rate, converted to ms and added to now. For example,
            // space 30 at 10 per hour and factor 1.0 gives 3 h.
            long timeToFull = (long) (availableSpace / (producedMaterial.getAmount() * getPerformanceFactor()) * 60 * 60 * 1000) + System.currentTimeMillis();

            Event ret = new Event(Event.FACILITY_MATERIAL_FULL, Event.PERFORMER_CLIENT).setDeviceTime(timeToFull).setFacility(this).setMaterialType(producedMaterial.getType());

            // Check for out of consumables
            List<Material> needed = type.getNeededMaterial();
            // Ignore if able as supply
            if (checkConveyors && hasConveyorsForTypes(connectionDb, needed)) {
                return null;
            }
            for (Material material : needed) {
                double amountAtFacility = materialDb.getAmountAtFacility(this.id, material.getType());
                if (amountAtFacility > 0) {
                    long timeToEmpty = (long) (amountAtFacility / material.getAmount() * 60 * 60 * 1000) + System.currentTimeMillis();
                    if (ret == null || timeToEmpty < ret.getDeviceTime()) {
                        // An empty-input event (Event.FACILITY_MATERIAL_EMPTY) replaces the
                        // full-output event (Event.FACILITY_MATERIAL_FULL) when it comes sooner.
                        // Inputs are used at their plain amount, without the performance factor,
                        // matching updateProd.
                        ret = new Event(Event.FACILITY_MATERIAL_EMPTY, Event.PERFORMER_CLIENT).setDeviceTime(timeToEmpty).setFacility(this).setMaterialType(material.getType());
                    }
                } else {
                    // An input already at zero means production has stopped, so no future event is
                    // produced.
                    return null;
                }
            }

            return ret;
        }

        return null;
    }

    /**
     * The produced material uses the performance-scaled rate. Inputs use their plain hourly
     * amount, which matches updateProd.
     */
    public double getAmountPerHour(int materialType) {
        FacilityType type = getType();
        Material producedMaterial = type.getProducedMaterial();
        if (producedMaterial == null) {
            return 0;
        }
        if (producedMaterial.getType() == materialType) {
            return producedMaterial.getAmount() * getPerformanceFactor();
        } else {
            List<Material> needed = type.getNeededMaterial();
            for (Material material : needed) {
                if (material.getType() == materialType) {
                    return material.getAmount();
                }
            }
            return 0;
        }
    }

    public void upgradeTo(FacilityType type) {
        this.type = type.getId();
    }

    /**
     * Storage is counted in units of hourly output or need. For a warehouse the capacity applies
     * to any material and is checked before plannedOnly, so a planned warehouse still reports
     * storage.
     */
    public int getStorageMax(int materialType) {
        FacilityType type = getType();

        // Special case of warehouse which holds everything
        if (getType().isWarehouse()) {
            // For example, factor 1.0 and extra steel 5 give (50 + 10) times the material's
            // default production.
            double warehouseMax = (getPerformanceFactor() * 50.0d + 2 * producedMaterialExtraStorageSteel) * FacilityType.getDefaultProduction(materialType);
            return (int) warehouseMax;
        }

        Material producedMaterial = type.getProducedMaterial();
        if (producedMaterial == null || plannedOnly) {
            return 0;
        }

        if (producedMaterial.getType() == materialType) {
            // Holds 50 hours of output plus 2 hours per extra steel. For example, amount 10 and
            // steel 3 give 500 + 60 = 560. The amount is truncated to int before multiplying.
            return (int)producedMaterial.getAmount() * 50 + (int)producedMaterial.getAmount() * 2 * producedMaterialExtraStorageSteel;
        } else {
            List<Material> needed = type.getNeededMaterial();
            for (Material material : needed) {
                if (material.getType() == materialType) {
                    // Inputs get 50 hours of need and no extra storage from steel.
                    return (int)material.getAmount() * 50;
                }
            }
            return 0;
        }
    }

    /**
     * A type without targets is fulfilled. Otherwise every target must report done for the current
     * round data and this facility.
     */
    public boolean targetsFulfilled() {
        ArrayList<Target> targets = getType().getTargets();
        if (targets == null) {
            return true;
        }
        for (Target t : targets) {
            if (!t.isDoneNow(Db.getInstance().getGameRoundData(), this)) {
                return false;
            }
        }
        return true;
    }

    public boolean isEnergyConsumer() {
        return getType().getPowerUsage() > 0;
    }

    /**
     * True when either facility's output can be imported by the other, so the link can run in
     * either direction.
     */
    public boolean isSuitableForConveyor(Facility facility) {
        // Only if not under construction
        if (plannedOnly) {
            return false;
        }
        return ((facility.getType().getProducedMaterial() != null && getType().mayImportMaterial(facility.getType().getProducedMaterial().getType())) ||
                (getType().getProducedMaterial() != null && facility.getType().mayImportMaterial(getType().getProducedMaterial().getType())));
    }

    public boolean isSuitableForHighCapacityCable(Facility facility) {
        // One end must be of type FacilityType.TIME_MACHINE, the other of type
        // FacilityType.SUPER_CAPACITOR or FacilityType.FLUX_CAPACITOR

        // Only if not under construction
        if (plannedOnly) {
            return false;
        }

        return (getType().getId() == FacilityType.TIME_MACHINE && (facility.getType().getId() == FacilityType.FLUX_CAPACITOR || facility.getType().getId() == FacilityType.SUPER_CAPACITOR))
                || (facility.getType().getId() == FacilityType.TIME_MACHINE && (getType().getId() == FacilityType.FLUX_CAPACITOR || getType().getId() == FacilityType.SUPER_CAPACITOR));
    }

    /**
     * Auto mode is on unless this material's type is in the disabled list.
     */
    public boolean isAutoModeOnMaterial(Material material) {
        return autoModeDisabledOnMaterial == null || !autoModeDisabledOnMaterial.contains(material.type);
    }

    /**
     * Returns false and changes nothing when the state already matches. The list is created on
     * demand when a change is needed.
     */
    public boolean setAutoModeOnMaterial(Material material, boolean toActive) {
        if (isAutoModeOnMaterial(material) == toActive) {
            return false;
        } else {
            if (autoModeDisabledOnMaterial == null) {
                autoModeDisabledOnMaterial = new ArrayList<>();
            }
            if (toActive) {
                // The Integer cast makes remove match by value, not by index.
                autoModeDisabledOnMaterial.remove((Integer)material.type);
            } else {
                autoModeDisabledOnMaterial.add(material.type);
            }
            return true;
        }
    }

    public boolean isPlannedOnly() {
        return plannedOnly;
    }

    public boolean isPlannedToRemove() {
        return planToRemove;
    }

    public void setPlanToRemove(boolean planToRemove) {
        this.planToRemove = planToRemove;
    }

    /**
     * Turns a planned facility into a built one. Round data is brought up to date first, so the
     * time before building is still counted as planned and produces nothing. The facility is then
     * disabled if its targets are not met, the build is logged, the build cost is taken from
     * inventory, and the round is saved and flagged for the server.
     */
    public void buildFromPlanned(int performer) {
        Db db = Db.getInstance();
        GameRoundData data = db.gameRoundData;
        data.updateIfNeeded();

        plannedOnly = false;
        if (!targetsFulfilled() && isEnabled()) {
            toggleEnabled();
        }
        data.facilityDb.triggerUpdated();

        data.eventDb.add(new Event(Event.BUILD_FAC, performer).setFacility(this));
        data.eventDb.triggerUpdated();

        // Each cost amount is truncated to int before it is removed from inventory.
        ArrayList<Material> material = getType().getBuildCost();
        if (material.size() > 0) {
            for (Material m : material) {
                data.materialDb.removeFromInventory(m.getType(), (int) m.getAmount());
            }
            data.materialDb.triggerUpdatedInv();
        }
        data.checkLevelUp();
        data.saveIfDirty();
        data.setServerDirty(true);
    }
}
