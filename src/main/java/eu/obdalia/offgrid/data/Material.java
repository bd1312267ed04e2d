/*
 * Models one stack of a material type and its amount, which sits on the ground at a map position,
 * in a facility identified by a positive id, or in the inventory when it has neither. The static
 * part maps each integer type code to its group, localized name, unit, icon, per-unit weight and
 * drop rule through switch tables, and caches map markers per type. Instances convert to and from
 * compact JSON and feed a MessageDigest for checksums. The constructors and the amount mutators
 * reject a NaN amount with a RuntimeException.
 */
package eu.obdalia.offgrid.data;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Could be on ground (dropped in the game), in inventory, or in a facility (equipment/storage).
 */
public class Material extends MapItem {
    /**
     * Type codes are stored in JSON under "ty" and used as keys of the image cache and of the
     * amount-per-type arrays, so changing a value changes what stored data means.
     */
    public static final int COPPER_ORE = 1;
    public static final int COPPER = 2;
    public static final int BIOPLASTIC = 3;
    public static final int CABLE = 4;
    public static final int LITHIUM = 5;
    public static final int GRAPHITE = 6;
    public static final int BATTERY = 7;
    public static final int SAND = 8;
    public static final int SILICON = 9;
    public static final int IRON_ORE = 10;
    public static final int IRON = 11;
    public static final int CARBON_FIBERS = 12;
    public static final int STEEL = 13;
    public static final int ELECTRONICS = 14;
    public static final int BEARING = 15;
    public static final int ELECTROMAGNET = 16;
    public static final int ENGINE = 17;
    public static final int CONVEYOR_BELT = 18;
    public static final int RESEARCH = 19;
    public static final int GLASS_TUBE = 20;
    public static final int HIGH_CAPACITY_CABLE = 21;
    /**
     * Lists each of the 21 type codes once; each code also appears in exactly one row of
     * materialGroups.
     */
    public static int[] ALL_TYPES = {
            COPPER_ORE, COPPER, BIOPLASTIC, CABLE, LITHIUM, GRAPHITE,
            BATTERY, SAND, SILICON, IRON_ORE, IRON, CARBON_FIBERS, STEEL,
            ELECTRONICS, BEARING, ELECTROMAGNET, ENGINE, CONVEYOR_BELT, RESEARCH,
            GLASS_TUBE, HIGH_CAPACITY_CABLE
    };
    /**
     * Slack of 0.001 kg added to the remaining inventory capacity in MaterialDb, so a load equal
     * to the maximum still leaves 0.001 rather than 0.
     */
    public static final double MARGIN_ON_WEIGHTS = 0.001d;

    // Material groups, with titles and member types
    public static int GROUP_RAW = 0;
    public static int GROUP_REFINED = 1;
    public static int GROUP_INFRA = 2;
    public static int GROUP_ADV = 3;
    /**
     * Indexed by the GROUP_ values and parallel to the rows of materialGroups, so both arrays must
     * keep the same order and length.
     */
    public static int[] materialGroupTitles = new int[]{
             R.string.materialGroupRaw,
             R.string.materialGroupRefined,
             R.string.materialGroupInfrastructure,
             R.string.materialGroupAdvanced,
    };
    /**
     * The row index is the group; sumMaterialInGroup reads a row directly, so an index outside 0
     * to 3 throws ArrayIndexOutOfBoundsException.
     */
    public static int[][] materialGroups = new int[][]{
            new int[]{LITHIUM, GRAPHITE, COPPER_ORE, BIOPLASTIC, SAND, IRON_ORE},
            new int[]{SILICON, COPPER, IRON, CARBON_FIBERS},
            new int[]{BATTERY, STEEL, CABLE, CONVEYOR_BELT, HIGH_CAPACITY_CABLE},
            new int[]{ENGINE, BEARING, ELECTRONICS, GLASS_TUBE, ELECTROMAGNET, RESEARCH, }
    };

    /**
     * Static cache shared by all instances, keyed by type code and filled lazily by
     * getBitmapDescriptor; entries live as long as the class stays loaded.
     */
    private static SparseArray<BitmapDescriptor> materialMapImages = new SparseArray<>();

    /**
     * Material amount in kg or unit
     */
    double amount;

    /**
     * Material type, one of the type constants above
     */
    int type;

    /**
     * Id of the facility (equipment or storage) the material is placed at, 0 if none
     */
    int atFacility;

    /**
     * Assigned by MaterialDb.add from its counter and written as "i" in JSON; a freshly
     * constructed material keeps 0 until then.
     */
    int id;

    /**
     * Builds an inventory material: position stays null and facility 0. NaN is rejected after the
     * fields are set, while infinite values pass.
     */
    public Material(int type, double amount) {
        this.type = type;
        this.amount = amount;
        if (Double.isNaN(amount)) {
            throw new RuntimeException("NaN!");
        }
    }

    /**
     * A non-null pos makes it a ground material; otherwise a positive atFacilityId places it at
     * that facility, and 0 leaves it in the inventory.
     */
    public Material(int materialType, double amount, LatLng pos, int atFacilityId) {
        this.type = materialType;
        this.amount = amount;
        if (Double.isNaN(amount)) {
            throw new RuntimeException("NaN!");
        }
        this.pos = pos;
        this.atFacility = atFacilityId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getAmount() {
        return amount;
    }

    public int getType() {
        return type;
    }

    /**
     * No lower bound is enforced, so adding a negative value can leave the amount below zero.
     */
    void addAmount(double addAmount) {
        amount += addAmount;
        if (Double.isNaN(amount)) {
            throw new RuntimeException("NaN!");
        }
    }

    public void removeAmount(double delta) {
        amount -= delta;
        if (Double.isNaN(amount)) {
            throw new RuntimeException("NaN!");
        }
    }

    /**
     * Requires a positive id, so asking about facility 0 returns false even for inventory
     * materials.
     */
    public boolean isAtFacility(int facilityId) {
        return atFacility > 0 && atFacility == facilityId;
    }

    public boolean isInInventory() {
        // A material with a position is never in the inventory; MaterialDb.add checks isAtGround
        // first, so pos decides the list even when atFacility is also set.
        return atFacility == 0 && pos == null;
    }

    public boolean isAtGround() {
        return pos != null;
    }

    /**
     * Keys are "i", "ty", "am", "l" for the position via Util, and "fac" only when a facility is
     * set; the JSON constructor reads a missing "fac" back as 0.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("i", id);
        json.put("ty", type);
        json.put("am", amount);
        Util.latLngToJson(pos, json, "l");
        if (atFacility != 0)
            json.put("fac", atFacility);
        return json;
    }

    public Material(int version, JSONObject json) throws JSONException {
        this.id = json.getInt("i");
        type = json.getInt("ty");
        amount = json.getDouble("am");
        if (Double.isNaN(amount)) {
            throw new RuntimeException("NaN!");
        }
        pos = Util.jsonToLatLng(json, "l");
        if (json.has("fac"))
            atFacility = json.getInt("fac");
    }

    /**
     * @param version client data version
     */
    public void calcChecksum(int version , MessageDigest md) {
        byte[] intBuffer = new byte[4];
        byte[] doubleBuffer = new byte[8];
        // Below version 4 nothing is handed to the digest. From version 4 the fields go in a fixed
        // order: id, type, amount, then latitude and longitude for ground materials or the
        // facility id for the rest.
        if (version >= 4) {
            md.update(ByteBuffer.wrap(intBuffer).putInt(id));
            md.update(ByteBuffer.wrap(intBuffer).putInt(type));
            md.update(ByteBuffer.wrap(doubleBuffer).putDouble(amount));
            if (pos != null) {
                md.update(ByteBuffer.wrap(doubleBuffer).putDouble(pos.latitude));
                md.update(ByteBuffer.wrap(doubleBuffer).putDouble(pos.longitude));
            } else {
                md.update(ByteBuffer.wrap(intBuffer).putInt(atFacility));
            }
        }
        // This clamp runs for every version and after the digest calls, so a negative amount
        // enters the checksum unclamped and is stored as 0 afterwards.
        if (amount < 0) {
            amount = 0;
        }
    }

    @Override
    public CharSequence getTitle() {
        return getMaterialName(type);
    }

    /**
     * Unknown codes get a non-localized fallback containing the number, e.g. 99 yields "(Unknown
     * material: 99)".
     */
    public static String getMaterialName(int type) {
        OffGridApplication app = OffGridApplication.getInstance();
        switch (type) {
            case Material.ELECTROMAGNET: return app.getLocalizedString(R.string.materialElectromagnet);
            case Material.ELECTRONICS: return app.getLocalizedString(R.string.materialElectronics);
            case Material.BEARING: return app.getLocalizedString(R.string.materialBearing);
            case Material.CARBON_FIBERS: return app.getLocalizedString(R.string.materialCarbonFiber);
            case Material.BATTERY: return app.getLocalizedString(R.string.materialBattery);
            case Material.BIOPLASTIC: return app.getLocalizedString(R.string.materialInsulator);
            case Material.GRAPHITE: return app.getLocalizedString(R.string.materialGraphite);
            case Material.COPPER: return app.getLocalizedString(R.string.materialCopper);
            case Material.COPPER_ORE: return app.getLocalizedString(R.string.materialCopperOre);
            case Material.LITHIUM: return app.getLocalizedString(R.string.materialLithium);
            case Material.CABLE: return app.getLocalizedString(R.string.materialCable);
            case Material.RESEARCH: return app.getLocalizedString(R.string.materialResearch);
            case Material.SAND: return app.getLocalizedString(R.string.materialSand);
            case Material.CONVEYOR_BELT: return app.getLocalizedString(R.string.materialConveyorBelt);
            case Material.SILICON: return app.getLocalizedString(R.string.materialSilicon);
            case Material.ENGINE: return app.getLocalizedString(R.string.materialEngine);
            case Material.GLASS_TUBE: return app.getLocalizedString(R.string.materialGlass);
            case Material.IRON_ORE: return app.getLocalizedString(R.string.materialIronOre);
            case Material.IRON: return app.getLocalizedString(R.string.materialIron);
            case Material.STEEL: return app.getLocalizedString(R.string.materialSteel);
            case Material.HIGH_CAPACITY_CABLE: return app.getLocalizedString(R.string.materialHighCapacityCable);
            default:
                return "(Unknown material: " + type + ")";
        }
    }

    public CharSequence getInfo() {
        return ""; // Weight is displayed in description
    }

    void roundAmount() {
        // The cast truncates toward zero: 2.9 becomes 2 and -1.5 becomes -1; values beyond the int
        // range saturate at Integer.MAX_VALUE or MIN_VALUE.
        amount = (int) amount;
        if (Double.isNaN(amount)) {
            throw new RuntimeException("NaN!");
        }
    }

    @Override
    public CharSequence getDescription() {
        OffGridApplication app = OffGridApplication.getInstance();
        String metricKg = app.getLocalizedString(R.string.materialAmountUnitKg);
        // Kg-measured types show only the rounded amount, e.g. 12.6 sand shows 13 and the kg unit;
        // other types append the weight from getWeight with two decimals, e.g. 3 engines show the
        // piece unit followed by 6.00 kg in parentheses.
        if (getMetric().equals(metricKg)) {
            return String.format("%.0f ", amount) + getMetric();
        } else {
            return String.format("%.0f ", amount) + getMetric() +
                    " (" +
                    String.format("%.2f " + metricKg, getWeight()) +
                    ")" ;
        }
    }

    public String getMetric() {
        OffGridApplication app = OffGridApplication.getInstance();
        String metricKg = app.getLocalizedString(R.string.materialAmountUnitKg);
        // Lengths use meters, countable items pieces, research knowledge units and bulk goods kg;
        // codes outside the list get an empty unit, which getDescription treats as non-kg and so
        // also shows a weight.
        switch (type) {
            case CABLE:
            case CONVEYOR_BELT:
            case HIGH_CAPACITY_CABLE:
                return app.getLocalizedString(R.string.materialAmountUnitMeter);
            case BATTERY:
            case ELECTRONICS:
            case BEARING:
            case ELECTROMAGNET:
            case ENGINE:
            case GLASS_TUBE:
                return app.getLocalizedString(R.string.materialAmountUnitPieces);
            case RESEARCH:
                return app.getLocalizedString(R.string.materialAmountUnitKnowledge);
            case COPPER_ORE:
            case COPPER:
            case BIOPLASTIC:
            case LITHIUM:
            case GRAPHITE:
            case SAND:
            case SILICON:
            case IRON_ORE:
            case IRON:
            case CARBON_FIBERS:
            case STEEL:
                return metricKg;
            default:
                return "";
        }
    }

    @Override
    public String toString() {
        return "Material{" +
                "id=" + id +
                ", type=" + type +
                ", amount=" + amount +
                ", pos=" + pos +
                ", atFacility=" + atFacility +
                '}';
    }

    /**
     * Id to an icon image
     */
    @Override
    public int getImage() {
        // Delegates to the static table, so unknown codes get the generic unknown icon.
        return getImage(type);
    }

    /**
     * @return Cached BitmapDescriptor for this material type
     */
    public BitmapDescriptor getBitmapDescriptor(Context context) {
        // A cache hit returns the shared descriptor; on a miss the vector drawable is converted
        // once with the given context and stored under the type.
        BitmapDescriptor matImage = materialMapImages.get(type);
        if (matImage != null)
            return matImage;
        matImage = ImageUtil.vectorToBitmapDesc(context, getImage());
        materialMapImages.put(type, matImage);
        return matImage;
    }

    public double getWeight() {
        return getWeight(type, amount);
    }


    /**
     * @return If this material may be dropped
     */
    public boolean mayBeDropped() {
        return mayBeDropped(type);
    }

    /**
     * Adds the values of all entries whose key is a member type of the group and truncates the sum
     * to int; keys of other groups are ignored. Example: the raw group with lithium 2.5 and sand
     * 3.7 sums to 6.2 and returns 6.
     */
    public static int sumMaterialInGroup(SparseArray<Double> amountPerType, int group) {
        List<Integer> matTypes = new ArrayList<>();
        for (int type : materialGroups[group]) {
            matTypes.add(type);
        }
        double sum = 0;
        for (int i = 0; i < amountPerType.size(); i++) {
            if (matTypes.contains(amountPerType.keyAt(i))) {
                sum += amountPerType.valueAt(i);
            }
        }
        return (int) sum;
    }

    public boolean isAnyTypeOf(int materialType1, int materialType2) {
        return type == materialType1 || type == materialType2;
    }

    public static int getImage(int type) {
        switch(type) {
            case Material.ELECTRONICS: return R.drawable.ic_electronics;
            case Material.ELECTROMAGNET: return R.drawable.ic_electromagnet;
            case Material.COPPER_ORE: return R.drawable.ic_copper_ore2;
            case Material.COPPER: return R.drawable.ic_copper;
            case Material.LITHIUM: return R.drawable.ic_lithium_24dp;
            case Material.BATTERY: return R.drawable.ic_battery_24dp;
            case Material.BIOPLASTIC: return R.drawable.ic_bioplastics;
            case Material.GRAPHITE: return R.drawable.ic_graphite;
            case Material.CABLE: return R.drawable.ic_cable;
            case Material.RESEARCH: return R.drawable.ic_research;
            case Material.SAND: return R.drawable.ic_sand;
            case Material.CONVEYOR_BELT: return R.drawable.ic_conveyor_belt;
            case Material.SILICON: return R.drawable.ic_silicon;
            case Material.ENGINE: return R.drawable.ic_engine;
            case Material.GLASS_TUBE: return R.drawable.ic_glass_tube;
            case Material.IRON_ORE: return R.drawable.ic_iron_ore;
            case Material.IRON: return R.drawable.ic_iron;
            case Material.CARBON_FIBERS: return R.drawable.ic_carbon_fiber;
            case Material.STEEL: return R.drawable.ic_steel;
            case Material.BEARING: return R.drawable.ic_bearing;
            case Material.HIGH_CAPACITY_CABLE: return R.drawable.ic_highcapcable;
        }
        return R.drawable.ic_unknown_black_24dp;
    }

    /**
     * Returns kg: meter and piece goods use per-unit factors, e.g. 5 m of cable weigh 0.5 and 3
     * engines 6.0; research weighs nothing, and every other code, unknown ones included, weighs
     * exactly its amount.
     */
    public static double getWeight(int type, double amount) {
        switch (type) {
            case Material.CABLE: return amount *  0.1;
            case Material.ELECTRONICS: return amount * 0.1;
            case Material.ELECTROMAGNET: return amount * 0.2;
            case Material.BEARING: return amount * 0.5;
            case Material.BATTERY: return amount * 0.1;
            case Material.CONVEYOR_BELT: return amount * 0.3;
            case Material.ENGINE: return amount * 2.0;
            case Material.RESEARCH: return 0;
            case Material.GLASS_TUBE: return amount * 0.2;
            default: return amount;
        }
    }

    /**
     * Only research is kept from being dropped; every other code, unknown ones included, returns
     * true.
     */
    public static boolean mayBeDropped(int type) {
        switch (type) {
            case Material.RESEARCH: return false;
            default: return true;
        }
    }
}
