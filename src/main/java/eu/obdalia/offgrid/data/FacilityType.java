/*
 * Defines the building types of the game, each keyed by an integer id, and answers every per-type
 * question from that id: display name, icon, unlock phase, power produced or used, build cost,
 * input and output materials, spacing rules and location quality. A static block fills a registry
 * with one shared instance per id in the display-order array, plus one warehouse per material
 * type, and getInstance hands those out; the phase list methods build fresh instances instead.
 * Most lookups are switch statements over the id, and the id ranges carry meaning: below 100 is a
 * power plant, and 300 to 399 is a warehouse. Location-bound types get build spots from a
 * deterministic noise grid seeded by the game id, and getQuality scores a position by its distance
 * to those spots. getDescription assembles a styled text from these lookups and from the current
 * phase held in the game round data.
 */
package eu.obdalia.offgrid.data;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.target.FacTargetDirectConnectType;
import eu.obdalia.offgrid.data.target.FacTargetEnergyDirectConnectType;
import eu.obdalia.offgrid.data.target.Target;
import eu.obdalia.offgrid.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Instances carry only the id. Every property is computed from it on each call, so two instances
 * with the same id behave alike and compare equal.
 */
public class FacilityType extends ListableImpl {
    /**
     * Ids below 100 are power plants, because isPowerPlant tests id < 100. A new generator type
     * must stay below 100, and any other type must not.
     */
    public final static int SOLAR_PANEL1 = 1;
    public final static int SOLAR_PANEL2 = 2;
    public final static int SOLAR_PANEL3 = 3;
    public final static int WIND_TURBINE = 10;
    public final static int WIND_TURBINE2 = 11;

    /**
     * Producer ids start at 101 so they fail isPowerPlant. For the mines, getSuitableLocations
     * also feeds the id into its grid shift, noise threshold and spot offsets, so changing a
     * mine's id moves its build spots.
     */
    final static public int COPPER_MINE = 101;
    final static public int COPPER_FACTORY = 102;
    final static public int BIOPLASTIC_MINE = 103;
    final static public int CABLE_FACTORY = 104;
    final static public int LITHIUM_MINE = 105;
    final static public int GRAPHITE_MINE = 106;
    final static public int BATTERY_FACTORY = 107;
    final static public int IRON_MINE = 109;
    final static public int SANDPIT = 110;
    final static public int IRONWORKS = 111;
    final static public int STEELWORKS = 112;
    final static public int SILICON_FACTORY = 113;

    final static public int BEARING_FACTORY = 116;
    final static public int ELECTROMAGNET_FACTORY = 117;
    final static public int ENGINE_FACTORY = 118;
    final static public int CONVEYOR_BELT_FACTORY = 119;
    final static public int CARBON_FIBRE_FACTORY = 114;
    final static public int ELECTRONICS_FACTORY = 115;
    final static public int GLASS_FACTORY = 120;
    final static public int HIGH_CAPACITY_CABLE_FACTORY = 121;

    /**
     * Of these four, only RESEARCH_LAB produces a material; the other three fall to the fixed-text
     * branch of getDescription.
     */
    final static public int RESEARCH_LAB = 201;
    final static public int FLUX_CAPACITOR = 203;
    final static public int SUPER_CAPACITOR = 202;
    final static public int TIME_MACHINE = 204;

    /**
     * isWarehouse accepts ids from 300 to 399, so a material type must be below 100 for its
     * warehouse id to be recognised. 300 itself is the generic warehouse, which produces no
     * material.
     */
    final static public int WAREHOUSE = 300;
    // Warehouses for a single material have the id WAREHOUSE + material type.

    // The order of this array is also the UI order in facilities list.
    final private static int[] facilitiesInDisplayOrder = {
            SOLAR_PANEL1,
            SOLAR_PANEL2,
            SOLAR_PANEL3,
            WIND_TURBINE, WIND_TURBINE2,

            GRAPHITE_MINE,
            LITHIUM_MINE,
            SANDPIT,
            BIOPLASTIC_MINE,
            COPPER_MINE,
            IRON_MINE,

            BATTERY_FACTORY,
            SILICON_FACTORY,
            COPPER_FACTORY,
            CABLE_FACTORY,
            IRONWORKS,
            STEELWORKS,

            WAREHOUSE,

            BEARING_FACTORY,
            CONVEYOR_BELT_FACTORY,
            ENGINE_FACTORY,
            CARBON_FIBRE_FACTORY,

            ELECTRONICS_FACTORY,
            RESEARCH_LAB,
            ELECTROMAGNET_FACTORY,
            GLASS_FACTORY,

            HIGH_CAPACITY_CABLE_FACTORY,
            SUPER_CAPACITOR,
            FLUX_CAPACITOR,
            TIME_MACHINE
    };

    /**
     * Groupings of ids by kind. RAW_ANY lists the six mines, the same ones hasQuality accepts.
     * FACTORY_ANY holds exactly the fourteen types that getNeededMaterial gives a non-empty input
     * list.
     */
    public static int[] SOLAR_PANEL_ANY = {SOLAR_PANEL1, SOLAR_PANEL2, SOLAR_PANEL3};
    public static int[] WIND_TURBINE_ANY = {WIND_TURBINE, WIND_TURBINE2};
    public static int[] RAW_ANY = {GRAPHITE_MINE, LITHIUM_MINE, SANDPIT,
            COPPER_MINE, BIOPLASTIC_MINE, IRON_MINE};
    public static int[] FACTORY_ANY = {BATTERY_FACTORY, SILICON_FACTORY, COPPER_FACTORY,
            CABLE_FACTORY, IRONWORKS, STEELWORKS,
            BEARING_FACTORY, CONVEYOR_BELT_FACTORY, ENGINE_FACTORY,
            CARBON_FIBRE_FACTORY,
            ELECTRONICS_FACTORY, ELECTROMAGNET_FACTORY, GLASS_FACTORY,
            HIGH_CAPACITY_CABLE_FACTORY};

    /**
     * Passed as the format argument of the super capacitor description.
     */
    public static int SUPER_CAPACITOR_ENERGY_STORAGE = 100000;

    /**
     * Registry of shared instances, filled once by the static block below. SparseArray.get returns
     * null for a key never put, so unregistered ids have no instance.
     */
    private static SparseArray<FacilityType> preMade;
    // Defining all facility types in one place.
    static {
        preMade = new SparseArray<>();
        // Each display-order id gets one instance, including the generic WAREHOUSE.
        for (int typeId : facilitiesInDisplayOrder) {
            preMade.put(typeId, new FacilityType(typeId));
        }

        // Warehouses for all possible materials.
        for (int matType : Material.ALL_TYPES) {
            // For example, a material type 5 gives id 305, which getTypeName names through
            // facWarehouse and the name of material 5.
            int typeId = WAREHOUSE + matType;
            preMade.put(typeId, new FacilityType(typeId));
        }
    }

    private int id;

    /**
     * Private, so outside code obtains instances only through getInstance or the phase list
     * methods.
     */
    private FacilityType(int typeId) {
        id = typeId;
    }

    /**
     * Returns the shared instance, or null for an id the static block did not register, so callers
     * that pass unchecked ids must handle null.
     */
    public static FacilityType getInstance(int typeId) {
        return preMade.get(typeId);
    }

    @Override
    public CharSequence getTitle() {
        return getTypeName(id);
    }

    /**
     * Picks the string resource through getTypeNameId and supplies the format argument it needs.
     * Unknown types get the raw id. A per-material warehouse gets the material name of id minus
     * 300; for example, id 305 names material 5.
     */
    public static String getTypeName(int id) {
        OffGridApplication app = OffGridApplication.getInstance();
        int typeNameId = getTypeNameId(id);

        if (typeNameId == R.string.generalUnknownWithInteger)
            return app.getLocalizedString(typeNameId, id);
        if (typeNameId == R.string.facWarehouse)
            return app.getLocalizedString(typeNameId, Material.getMaterialName(id - WAREHOUSE));

        // All other resources are plain names without arguments, including facWarehouseAny for id
        // 300.
        return app.getLocalizedString(typeNameId);
    }

    @Override
    public CharSequence getDescription() {
        // Includes build cost and upgrade preview at multiple 1.0, so produced amounts print as
        // whole numbers.
        return getDescription(true);
    }

    /**
     * Return the description of this facility type, optionally including build cost and
     * available upgrades.
     */
    public CharSequence getDescription(boolean includeBuildCost) {
        return getDescription(includeBuildCost, 1.0);
    }

    /**
     * Builds the text in two parts: first what the type does (power plant, producer, or a fixed
     * text), then, if requested, its build cost and upgrade preview. The result is a
     * SpannableStringBuilder that may carry the warning colour span added below, so callers should
     * keep it as a CharSequence rather than converting it to a String.
     */
    public CharSequence getDescription(boolean includeBuildCost, double upgradeLevelMultiple) {
        OffGridApplication app = OffGridApplication.getInstance();
        SpannableStringBuilder buf = new SpannableStringBuilder();
        // Power plants are tested first. Ids below 100 never produce material, so this branch and
        // the producer branch never overlap.
        if (isPowerPlant()) {
            buf.append(app.getLocalizedString(R.string.facTypeDescPowerPlant)).append("\n");
            // Production is cast to int; for example, 300.0 for WIND_TURBINE2 prints as 300.
            buf.append(Integer.toString((int) getPowerProduction()));
            ImageUtil.addImage(app, buf, R.drawable.ic_energy_24dp, 16);
            buf.append(" ").append(app.getLocalizedString(R.string.facTypeDescLocDep));
        } else if (isProductionPlant()) {
            // A non-empty input list separates factories from raw producers. RESEARCH_LAB and the
            // per-material warehouses have no inputs, so they take the raw-producer branch below.
            if (getNeededMaterial().size() > 0) {
                // Production plant.
                Material produced = getProducedMaterial();
                buf.append(app.getLocalizedString(R.string.facTypeDescFactory,
                        produced.getTitle())).append("\n");
                // Above 1, the scaled amount is shown with two decimals; for example,
                // CABLE_FACTORY's 10 at multiple 1.5 gives 15.00. At 1 or below, the unscaled
                // amount is cast to int.
                if (upgradeLevelMultiple > 1)
                    buf.append(String.format("%.2f", produced.getAmount() * upgradeLevelMultiple))
                            .append("\u2a2f");
                else
                    buf.append(Integer.toString((int)produced.getAmount())).append("\u2a2f");
                ImageUtil.addImage(OffGridApplication.getInstance(), buf, produced.getImage(), 16);
                // Opens the bracket listing the inputs. The power usage appended after the if/else
                // closes it for both producer branches.
                buf.append(" (").append(app.getLocalizedString(R.string.facTypeDescNeed)).append(" ");
                for (Material mat : getNeededMaterial()) {
                    // Input amounts are printed unscaled, whatever upgradeLevelMultiple is.
                    buf.append(Integer.toString((int) mat.getAmount())).append("\u2a2f");
                    ImageUtil.addImage(OffGridApplication.getInstance(), buf, mat.getImage(), 16);
                    buf.append(" ");
                }
            } else {
                // Raw material producer.
                Material produced = getProducedMaterial();
                buf.append(app.getLocalizedString(R.string.facTypeDescMine,
                        produced.getTitle())).append("\n");
                if (upgradeLevelMultiple > 1)
                    buf.append(String.format("%.2f", produced.getAmount() * upgradeLevelMultiple))
                            .append("\u2a2f");
                else
                    buf.append(Integer.toString((int)produced.getAmount())).append("\u2a2f");
                // Raw producers use icon size 14 here, where the factory branch uses 16.
                ImageUtil.addImage(OffGridApplication.getInstance(), buf, produced.getImage(), 14);
                if (hasQuality())
                    buf.append(" ").append(app.getLocalizedString(R.string.facTypeDescLocDep));
                // For raw producers, the bracket holds only the power usage; for example, SANDPIT
                // shows 4.
                buf.append(" (").append(app.getLocalizedString(R.string.facTypeDescNeed)).append(" ");
            }
            // For BATTERY_FACTORY, the text ends with the lithium and graphite inputs, then power
            // usage 2 with the energy icon, then the closing bracket.
            buf.append(" ");
            buf.append(Integer.toString((int) getPowerUsage()));
            ImageUtil.addImage(OffGridApplication.getInstance(), buf, R.drawable.ic_energy_24dp, 16);
            buf.append(")");
        } else {
            // Only these four ids add text here. Any other id that reaches this switch leaves the
            // first part empty.
            switch (id) {
                case SUPER_CAPACITOR:
                    buf.append(app.getLocalizedString(R.string.facTypeDescSuperCapacitor,
                            SUPER_CAPACITOR_ENERGY_STORAGE));
                    break;
                case FLUX_CAPACITOR:
                    buf.append(app.getLocalizedString(R.string.facTypeDescFluxCapacitor));
                    break;
                case TIME_MACHINE:
                    buf.append(app.getLocalizedString(R.string.facTypeDescTimeMachine));
                    break;
                case WAREHOUSE:
                    buf.append(app.getLocalizedString(R.string.facTypeDescWarehouse));
                    break;
            }
        }

        // Build cost comes first. getBuildCost gives the shared empty list for types built without
        // material, such as SOLAR_PANEL1 and every mine or factory, and then no cost line appears.
        if (includeBuildCost) {
            ArrayList<Material> buildCost = getBuildCost();
            if (buildCost.size() > 0) {
                buf.append("\n").append(app.getLocalizedString(R.string.mapBuildCost));
                Util.formatSimpleCost(app, buf, buildCost);
            }

            // Only the base solar panel previews its upgrades, and the preview starts one phase
            // early. SOLAR_PANEL2 (phase 2) appears from phase 1, and SOLAR_PANEL3 (phase 5) from
            // phase 4.
            if (id == FacilityType.SOLAR_PANEL1) {
                // See if solar panel upgrades are available in this phase.
                GameRoundData gameRoundData = Db.getInstance().getGameRoundData();
                FacilityType nextType = FacilityType.getInstance(FacilityType.SOLAR_PANEL2);
                int currentPhase = gameRoundData.targetDb.getPhase();
                if (currentPhase >= nextType.getPhase() - 1) {
                    // The upgrade is available now or in the next phase.
                    buf.append("\n\n").append(app.getLocalizedString(R.string.facTypeDescUpgrades));
                    buf.append("\n");
                    ImageUtil.addImage(app, buf, nextType.getImage(), 16);
                    buf.append(nextType.getTitle()).append(", ");
                    buf.append(Integer.toString((int) nextType.getPowerProduction()));
                    ImageUtil.addImage(app, buf, R.drawable.ic_energy_24dp, 16);
                    // When the upgrade is only one phase away, it is marked in the warning colour
                    // instead of showing its cost; for example, SOLAR_PANEL2 at phase 1.
                    if (currentPhase < nextType.getPhase()) {
                        buf.append("\n");
                        ForegroundColorSpan redColor = new ForegroundColorSpan(
                                ContextCompat.getColor(app, R.color.colorWarning));
                        CharSequence availableNextPhase =
                                app.getLocalizedString(R.string.generalAvailableInNextPhase);
                        // The span covers exactly the text appended after stPos.
                        // SPAN_INCLUSIVE_EXCLUSIVE lets text inserted at its start take the
                        // colour, but not text appended after its end.
                        int stPos = buf.length();
                        buf.append(availableNextPhase);
                        buf.setSpan(redColor, stPos, buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    } else {
                        // Once unlocked, the upgrade's own step cost is shown, not the merged
                        // total from getTotalBuildCost.
                        ArrayList<Material> buildCost2 = nextType.getBuildCost();
                        buf.append("\n").append(app.getLocalizedString(R.string.mapBuildCost));
                        Util.formatSimpleCost(app, buf, buildCost2);
                    }

                    // Checked only inside the SOLAR_PANEL2 block, so SOLAR_PANEL3 is previewed
                    // only after SOLAR_PANEL2 is announced. With phases 2 and 5, this already
                    // holds whenever this code runs.
                    FacilityType nextType2 = FacilityType.getInstance(FacilityType.SOLAR_PANEL3);
                    if (currentPhase >= nextType2.getPhase() - 1) {
                        buf.append("\n");
                        ImageUtil.addImage(app, buf, nextType2.getImage(), 16);
                        buf.append(nextType2.getTitle()).append(", ");
                        buf.append(Integer.toString((int) nextType2.getPowerProduction()));
                        ImageUtil.addImage(app, buf, R.drawable.ic_energy_24dp, 16);
                        if (currentPhase < nextType2.getPhase()) {
                            buf.append("\n");
                            ForegroundColorSpan redColor = new ForegroundColorSpan(
                                    ContextCompat.getColor(app, R.color.colorWarning));
                            CharSequence availableNextPhase =
                                    app.getLocalizedString(R.string.generalAvailableInNextPhase);
                            int stPos = buf.length();
                            buf.append(availableNextPhase);
                            buf.setSpan(redColor, stPos, buf.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        } else {
                            ArrayList<Material> buildCost3 = nextType2.getBuildCost();
                            buf.append("\n").append(app.getLocalizedString(R.string.mapBuildCost));
                            Util.formatSimpleCost(app, buf, buildCost3);
                        }
                    }
                }
            }

            // Unlike the solar panels, the WIND_TURBINE2 upgrade shows only once its phase 6 is
            // reached, with no advance notice and no warning text.
            if (id == FacilityType.WIND_TURBINE) {
                // See if wind turbine upgrades are available in this phase.
                GameRoundData gameRoundData = Db.getInstance().getGameRoundData();
                FacilityType nextType = FacilityType.getInstance(FacilityType.WIND_TURBINE2);
                int currentPhase = gameRoundData.targetDb.getPhase();
                if (currentPhase >= nextType.getPhase()) {
                    buf.append("\n\n").append(app.getLocalizedString(R.string.facTypeDescUpgrades));
                    buf.append("\n");
                    ImageUtil.addImage(app, buf, nextType.getImage(), 16);
                    buf.append(nextType.getTitle()).append(", ");
                    buf.append(Integer.toString((int) nextType.getPowerProduction()));
                    ImageUtil.addImage(app, buf, R.drawable.ic_energy_24dp, 16);
                    ArrayList<Material> buildCost2 = nextType.getBuildCost();
                    buf.append("\n").append(app.getLocalizedString(R.string.mapBuildCost));
                    Util.formatSimpleCost(app, buf, buildCost2);
                }
            }
        }
        return buf;
    }


    public int getId() {
        return id;
    }

    /**
     * Relies on the id layout: the five power plant ids are 1, 2, 3, 10 and 11, and all other ids
     * are 101 or more.
     */
    public boolean isPowerPlant() {
        return (id < 100);
    }

    /**
     * True for mines, factories, RESEARCH_LAB and each per-material warehouse, since all of these
     * return a produced material. The generic WAREHOUSE returns null and is excluded.
     */
    public boolean isProductionPlant() {
        return (getProducedMaterial() != null);
    }

    /**
     * True for mines, RESEARCH_LAB and per-material warehouses, as none of them has input
     * materials.
     */
    public boolean isRawMaterialProducer() {
        return (getProducedMaterial() != null && getNeededMaterial().size() == 0);
    }

    /**
     * Builds the list shown to the player: types unlocked at currentPhase, plus types of the next
     * phase as inactive entries. SOLAR_PANEL2, SOLAR_PANEL3 and WIND_TURBINE2 never appear;
     * upgradeTo leads to them instead.
     */
    public static ArrayList<FacilityType> getDisplayedAtPhase(int currentPhase) {
        ArrayList<FacilityType> list = new ArrayList<>();
        OffGridApplication app = OffGridApplication.getInstance();

        // Show possible facilities that will be constructed in the next phase.
        int maxPhase = currentPhase + 1;

        // Don't reveal the time machine in advance.
        if (maxPhase >= FacilityType.getInstance(FacilityType.TIME_MACHINE).getPhase())
            maxPhase = currentPhase;

        // With TIME_MACHINE at phase 6, the look-ahead stops once it would reach phase 6. At phase
        // 4, the phase 5 types appear inactive. At phase 5, maxPhase stays 5, so phase 6 types
        // such as GLASS_FACTORY stay hidden. At phase 6, HIGH_CAPACITY_CABLE_FACTORY (phase 7)
        // stays hidden too.
        for (int typeId : facilitiesInDisplayOrder) {
            // A fresh instance per entry, not the shared one from getInstance, so the setInactive
            // call below acts on an object that belongs to this list only.
            FacilityType facilityType = new FacilityType(typeId);

            if (facilityType.getPhase() <= maxPhase) {
                if (facilityType.getId() != SOLAR_PANEL2 && facilityType.getId() != SOLAR_PANEL3 &&
                        facilityType.getId() != WIND_TURBINE2) {
                    // Only look-ahead entries get the "available in next phase" marker; types
                    // already unlocked are added unmarked.
                    if (currentPhase < facilityType.getPhase())
                        facilityType.setInactive(app.getLocalizedString(
                                R.string.generalAvailableInNextPhase));
                    list.add(facilityType);
                }
            }
        }
        return list;
    }

    /**
     * Return all facilities that is available at specific phase.
     */
    public static ArrayList<FacilityType> getAvailableAtPhase(int currentPhase) {
        // Unlike getDisplayedAtPhase, this includes upgrade types and does not look ahead. Ids
        // outside the display order, such as per-material warehouses, are never listed.
        ArrayList<FacilityType> list = new ArrayList<>();
        for (int typeId : facilitiesInDisplayOrder) {
            FacilityType facilityType = new FacilityType(typeId);

            if (facilityType.getPhase() <= currentPhase)
                 list.add(facilityType);
        }
        return list;
    }

    /**
     * Return all facilities that become available in this specific phase.
     */
    public static ArrayList<FacilityType> getNewInPhase(int phase) {
        // Exact phase match. Phase 1, for example, gives GRAPHITE_MINE, LITHIUM_MINE and
        // BATTERY_FACTORY, in display order.
        ArrayList<FacilityType> list = new ArrayList<>();
        for (int typeId : facilitiesInDisplayOrder) {
            FacilityType facilityType = new FacilityType(typeId);

            if (facilityType.getPhase() == phase)
                list.add(facilityType);
        }
        return list;
    }

    @Override
    public int getImage() {
        return getImage(id);
    }

    /**
     * Maps an id to its drawable. A per-material warehouse whose material has no case here gets
     * the unknown icon, not the generic warehouse icon.
     */
    public static int getImage(int typeId) {
        switch (typeId) {
            case SOLAR_PANEL1:
                return R.drawable.ic_solar_cell1;
            case SOLAR_PANEL2:
                return R.drawable.ic_solar_cell2;
            case SOLAR_PANEL3:
                return R.drawable.ic_solar_cell3;
            case WIND_TURBINE:
                return R.drawable.ic_windmill_32;
            case WIND_TURBINE2:
                return R.drawable.ic_windmill2_32;
            case IRON_MINE:
                return R.drawable.iron_mine;
            case COPPER_MINE:
                return R.drawable.copper_mine;
            case COPPER_FACTORY:
                return R.drawable.copper_refinery;
            case CABLE_FACTORY:
                return R.drawable.cable_manufacturer;
            case BIOPLASTIC_MINE:
                return R.drawable.bioplastics_producer;
            case BATTERY_FACTORY:
                return R.drawable.battery_factory;
            case LITHIUM_MINE:
                return R.drawable.lithium_extractor;
            case GRAPHITE_MINE:
                return R.drawable.graphite_mine;
            case SANDPIT:
                return R.drawable.sand_mine;
            case IRONWORKS:
                return R.drawable.ironworks;
            case STEELWORKS:
                return R.drawable.steelworks;
            case SILICON_FACTORY:
                return R.drawable.silicon_factory;
            case CARBON_FIBRE_FACTORY:
                return R.drawable.carbon_fiber_factory;
            case ELECTRONICS_FACTORY:
                return R.drawable.electronics_factory;
            case BEARING_FACTORY:
                return R.drawable.bearing_factory;
            case ELECTROMAGNET_FACTORY:
                return R.drawable.electromagnet_factory;
            case ENGINE_FACTORY:
                return R.drawable.engine_factory;
            case CONVEYOR_BELT_FACTORY:
                return R.drawable.conveyor_belt_factory;
            case GLASS_FACTORY:
                return R.drawable.glass_factory;
            case HIGH_CAPACITY_CABLE_FACTORY:
                return R.drawable.cable_high_cap_manufacturer;
            case RESEARCH_LAB:
                return R.drawable.research_lab;
            case SUPER_CAPACITOR:
                return R.drawable.capacitor;
            case FLUX_CAPACITOR:
                return R.drawable.flux_cap;
            case TIME_MACHINE:
                return R.drawable.ic_time_machine;
            case WAREHOUSE:
                return R.drawable.warehouse;
            case WAREHOUSE + Material.COPPER_ORE:
                return R.drawable.warehouse_copper_ore;
            case WAREHOUSE + Material.COPPER:
                return R.drawable.warehouse_copper;
            case WAREHOUSE + Material.BIOPLASTIC:
                return R.drawable.warehouse_bioplastics;
            case WAREHOUSE + Material.CABLE:
                return R.drawable.warehouse_cable;
            case WAREHOUSE + Material.LITHIUM:
                return R.drawable.warehouse_lithium;
            case WAREHOUSE + Material.GRAPHITE:
                return R.drawable.warehouse_graphite;
            case WAREHOUSE + Material.BATTERY:
                return R.drawable.warehouse_battery;
            case WAREHOUSE + Material.SAND:
                return R.drawable.warehouse_sand;
            case WAREHOUSE + Material.SILICON:
                return R.drawable.warehouse_silicon;
            case WAREHOUSE + Material.IRON_ORE:
                return R.drawable.warehouse_iron_ore;
            case WAREHOUSE + Material.IRON:
                return R.drawable.warehouse_iron;
            case WAREHOUSE + Material.CARBON_FIBERS:
                return R.drawable.warehouse_carbon_fiber;
            case WAREHOUSE + Material.STEEL:
                return R.drawable.warehouse_steel;
            case WAREHOUSE + Material.ELECTRONICS:
                return R.drawable.warehouse_electronics;
            case WAREHOUSE + Material.BEARING:
                return R.drawable.warehouse_bearing;
            case WAREHOUSE + Material.ELECTROMAGNET:
                return R.drawable.warehouse_electromagnet;
            case WAREHOUSE + Material.ENGINE:
                return R.drawable.warehouse_engine;
            case WAREHOUSE + Material.CONVEYOR_BELT:
                return R.drawable.warehouse_conveyor_belt;
            case WAREHOUSE + Material.GLASS_TUBE:
                return R.drawable.warehouse_glass_tube;
            case WAREHOUSE + Material.HIGH_CAPACITY_CABLE:
                return R.drawable.warehouse_high_cap_cable;

            default:
                return R.drawable.ic_unknown_black_24dp;
        }
    }

    /**
     * Unlisted ids get generalUnknownWithInteger, which getTypeName fills with the id. Ids 301 to
     * 399 map to facWarehouse; 300 has its own case above.
     */
    public static int getTypeNameId(int typeId) {
        switch (typeId) {
            case SOLAR_PANEL1:
                return R.string.facSolarPanel1;
            case SOLAR_PANEL2:
                return R.string.facSolarPanel2;
            case SOLAR_PANEL3:
                return R.string.facSolarPanel3;
            case WIND_TURBINE:
                return R.string.facWindTurbine;
            case WIND_TURBINE2:
                return R.string.facWindTurbine2;
            case IRON_MINE:
                return R.string.facIronMine;
            case COPPER_MINE:
                return R.string.facCopperMine;
            case COPPER_FACTORY:
                return R.string.facCopperFactory;
            case CABLE_FACTORY:
                return R.string.facCableFactory;
            case BIOPLASTIC_MINE:
                return R.string.facInsulatorMine;
            case BATTERY_FACTORY:
                return R.string.facBatteryFactory;
            case LITHIUM_MINE:
                return R.string.facLithiumMine;
            case GRAPHITE_MINE:
                return R.string.facGraphiteMine;
            case SANDPIT:
                return R.string.facSandMine;
            case IRONWORKS:
                return R.string.facIronFactory;
            case STEELWORKS:
                return R.string.facSteelFactory;
            case SILICON_FACTORY:
                return R.string.facSiliconFactory;
            case WAREHOUSE:
                return R.string.facWarehouseAny;
            case CARBON_FIBRE_FACTORY:
                return R.string.facCarbonFibreFactory;
            case ELECTRONICS_FACTORY:
                return R.string.facElectronicsFactory;
            case RESEARCH_LAB:
                return R.string.facResearch;
            case BEARING_FACTORY:
                return R.string.facBearingFactory;
            case ELECTROMAGNET_FACTORY:
                return R.string.facElectromagnetFactory;
            case GLASS_FACTORY:
                return R.string.facGlassFactory;
            case HIGH_CAPACITY_CABLE_FACTORY:
                return R.string.facHighCapacityCableFactory;
            case SUPER_CAPACITOR:
                return R.string.facSuperCapacitor;
            case FLUX_CAPACITOR:
                return R.string.facFluxCapacitor;
            case TIME_MACHINE:
                return R.string.facTimeMachine;
            case CONVEYOR_BELT_FACTORY:
                return R.string.facConveyorBeltFactory;
            case ENGINE_FACTORY:
                return R.string.facEngineFactory;

            default:
                // The same 301 to 399 range that getProducedMaterial treats as per-material
                // warehouses.
                if (typeId > WAREHOUSE && typeId < (WAREHOUSE + 100))
                    return R.string.facWarehouse;
        }
        return R.string.generalUnknownWithInteger;
    }

    // Facility types whose output depends on where they are built.
    public boolean hasQuality() {
        // The five power plants and the six mines. For every other type, getSuitableLocations
        // returns null and getQuality returns 1.
        return (id == SOLAR_PANEL1 || id == SOLAR_PANEL2 || id == SOLAR_PANEL3 ||
                id == WIND_TURBINE || id == WIND_TURBINE2|| id == COPPER_MINE ||
                id == BIOPLASTIC_MINE || id == LITHIUM_MINE || id == GRAPHITE_MINE ||
                id == IRON_MINE || id == SANDPIT);
    }

    /**
     * Calculate how close any 2 facilities of types thisType and argType must be built in the game.
     */
    public double getOtherBlockRadius(FacilityType argType) {
        // More upgrades allows facilities to be closer.
        double upgradeFactor = Math.pow(0.9, Db.getInstance().countUpgrades("facDist"));
        // Each counted upgrade shrinks every distance by 10%; for example, two upgrades give 0.9^2
        // = 0.81. Branch order matters: the warehouse-and-producer case is tested before producer
        // pairs, and since per-material warehouses are producers too, two of them get a sixth of
        // FAC_DISTANCE. The result is symmetric in this and argType, and the final clamp lifts
        // small values to 2; for example, the fallback 10 * 0.9^20 is about 1.22 and becomes 2.
        double dist;
        if (isWarehouse() && argType.isProductionPlant() ||
                this.isProductionPlant() && argType.isWarehouse()) {
            // Factory and warehouse must be physical close to each other.
            dist = Constants.FAC_DISTANCE / 6.0 * upgradeFactor;
        } else if (this.isProductionPlant() && argType.isProductionPlant()) {
            // Production plant can't be too close to each other.
            dist = Constants.FAC_DISTANCE / 3.0 * upgradeFactor;
        } else if (this.isSolarPanel() && argType.isSolarPanel()) {
            // Allow solar panels to be close to each other.
            dist = Constants.FAC_DISTANCE / 10.0 * upgradeFactor;
        } else if (this.isWindTurbine() && argType.isWindTurbine()) {
            // Wind turbine pairs keep the full FAC_DISTANCE, the widest spacing of all cases.
            dist = Constants.FAC_DISTANCE * upgradeFactor;
        } else {
            // Other combinations only need a small distance.
            dist = upgradeFactor * 10.0;
        }
        // Don't allow it to approach zero.
        return dist < 2 ? 2 : dist;
    }

    /**
     * Covers the generic WAREHOUSE (300) and every per-material warehouse up to 399.
     */
    boolean isWarehouse() {
        return (id >= WAREHOUSE && id < (WAREHOUSE +100));
    }

    private boolean isSolarPanel() {
        return (id == SOLAR_PANEL1 || id == SOLAR_PANEL2 || id == SOLAR_PANEL3);
    }

    private boolean isWindTurbine() {
        return (id == WIND_TURBINE || id == WIND_TURBINE2);
    }

    /**
     * A candidate build spot, holding the noise grid tile id and the spot's position. Equality
     * compares only the tile id.
     */
    public static class SuitableLocation {
        int id;
        LatLng pos;
        /**
         * Shared reach of a spot: getSuitableLocations widens its search box by this amount, and
         * getQuality adds bonus only within this distance.
         */
        static int range = 200;

        SuitableLocation(int id, LatLng pos) {
            this.id = id;
            this.pos = pos;
        }

        public int getId() {
            return id;
        }

        public LatLng getPos() {
            return pos;
        }

        static int getRange() {
            return range;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SuitableLocation && id == ((SuitableLocation) o).id;
        }
    }

    /**
     * Solar panels upgrade in two steps and wind turbines in one; any other type returns null.
     */
    public FacilityType upgradeTo() {
        switch (id) {
            case SOLAR_PANEL1:
                return FacilityType.getInstance(FacilityType.SOLAR_PANEL2);
            case SOLAR_PANEL2:
                return FacilityType.getInstance(FacilityType.SOLAR_PANEL3);
            case WIND_TURBINE:
                return FacilityType.getInstance(FacilityType.WIND_TURBINE2);
        }

        // Can't be upgraded.
        return null;
    }

    /**
     * Inverse of upgradeTo; returns null for base types and for types that cannot be upgraded.
     */
    public FacilityType upgradeFrom() {
        switch (id) {
            case SOLAR_PANEL2:
                return FacilityType.getInstance(FacilityType.SOLAR_PANEL1);
            case SOLAR_PANEL3:
                return FacilityType.getInstance(FacilityType.SOLAR_PANEL2);
            case WIND_TURBINE2:
                return FacilityType.getInstance(FacilityType.WIND_TURBINE);
        }

        // Not an upgrade of another type.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so a fresh instance from the phase lists equals the shared one from
        // getInstance.
        return o instanceof FacilityType && id == ((FacilityType) o).id;
    }

    /**
     * Returns null for types without location quality. Returns an empty list when there is no game
     * id or the area is too large or inverted. Otherwise, each tile of a 0.002 degree grid around
     * the area is tested against a sine noise seeded by the game id and the type, and each passing
     * tile yields one spot, jittered from its tile corner.
     */
    public ArrayList<SuitableLocation> getSuitableLocations(LatLngBounds area) {
        if (!hasQuality())
            return null;

        // Calculate the good places to build this type using a noise function.
        int facSet = id;
        if (facSet == FacilityType.SOLAR_PANEL2 || facSet == FacilityType.SOLAR_PANEL3)
            facSet = FacilityType.SOLAR_PANEL1;     // Upgrades don't get a new location.
        if (facSet == FacilityType.WIND_TURBINE2)
            facSet = FacilityType.WIND_TURBINE;

        // Shift the grid per game and per facility type.
        double lngShift = Db.getInstance().gameRoundData.getInitialSeed();
        // Only a non-zero seed gets the per-type shift of id/50 degrees, for example 0.02 for
        // SOLAR_PANEL1 and 0.2 for WIND_TURBINE, so different types sample different grids. With a
        // zero seed, all types use the same unshifted tiles.
        if (lngShift != 0) {
            lngShift += facSet / 50.0;
        }

        // The area is shifted east by lngShift to sample the grid, and each found spot is shifted
        // back before it is stored, so callers receive real coordinates.
        LatLngBounds shiftedArea = new LatLngBounds(
                new LatLng(area.southwest.latitude, area.southwest.longitude + lngShift),
                new LatLng(area.northeast.latitude, area.northeast.longitude + lngShift));

        ArrayList<SuitableLocation> locations = new ArrayList<>();

        String gameId = Db.getInstance().getGameRoundData().getGameId();
        if (gameId == null)
            return locations;
        // UUID.fromString throws IllegalArgumentException if the game id is not in UUID form.
        UUID gameIdNo = UUID.fromString(gameId);

        // Tiles of 1/500 degree covering the area with some margin.
        int minx = (int) ((shiftedArea.southwest.latitude + 90) * 500.0) - 6;
        // Here x indexes latitude and y longitude, each as a count of 0.002 degree steps from -90
        // and -180. For example, latitude 52.0 gives 142 * 500 = 71000, so minx is 70994 after the
        // 6-tile margin. The cast truncates, which for these non-negative values equals floor.
        int miny = (int) ((shiftedArea.southwest.longitude + 180) * 500.0);
        // The inner loop starts six tiles west of the area, while miny itself stays without margin
        // for seeding columnFraction.
        int firstTileY = miny - 6;
        int maxx = (int) ((shiftedArea.northeast.latitude + 90) * 500.0) + 6;
        int maxy = (int) ((shiftedArea.northeast.longitude + 180) * 500.0) + 6;
        // The noise threshold grows with the type id: 0.05 for SOLAR_PANEL1 and 0.5 for
        // WIND_TURBINE. Any id of 20 or more gives at least 1, which a sine never exceeds, so for
        // the mines every kept column becomes a spot.
        double threshold = facSet * 0.05;
        LatLngBounds extendedBbox = GeoUtil.getExtendedBoundingBox(shiftedArea,
                SuitableLocation.getRange(), SuitableLocation.getRange());

        // bbox area cannot be to huge, performance problem.
        if (Math.cos(shiftedArea.getCenter().latitude * 2 * Math.PI / 360.0) *
                Math.abs(maxx - minx) * Math.abs(maxy - firstTileY) > 800 || maxx < minx || maxy < firstTileY)
            return locations;

        // Render suitable locations on map.
        int idx = 0;
        // The latitude-weighted tile area above must not exceed 800; a single point gives 13 by 13
        // tiles, weighted cos(lat) * 12 * 12, at most 144. depth caps the loop separately: it
        // counts every tile visited, including skipped columns, and after 801 tiles it logs and
        // returns what it has found so far.
        final int depth = 800;

        // Each row is one latitude step, and pX is the row's southern latitude in degrees; for
        // example, tileX 71000 gives 52.0.
        for (int tileX = minx; tileX <= maxx; tileX++) {
            double pX = tileX / 500.0 - 90.0;
            double tileWidth = Math.cos(pX * 2 * Math.PI / 360.0); // Degrees to m
            // This seeds columnFraction with the fraction for the column before the first one visited
            // (firstTileY is miny - 6), so the first addition below gives that column's own
            // fraction.
            double columnFraction = (miny - 7) * tileWidth % 1;

            for (int tileY = firstTileY; tileY <= maxy; tileY++) {
                if (idx++ > depth) {
                    Log.e("SUITABLE", "******* TOO MANY!!! ********* ");
                    return locations;
                }
                // Skip tiles so that the horizontal spacing follows the latitude.
                columnFraction += tileWidth;
                // columnFraction holds the fractional part of tileY times tileWidth, so a column is kept each
                // time that product passes a whole number. At latitude 60° tileWidth is 0.5 and
                // every second column is kept, while at the equator every column is. The choice
                // depends only on the absolute column, so panning the map keeps the same columns.
                if (columnFraction < 1)
                    continue;
                // Subtracting 1 keeps only the remainder, which also feeds the longitude jitter
                // below.
                columnFraction = columnFraction - 1;

                // Combined tile index. It also becomes the spot id that SuitableLocation.equals
                // compares.
                int tileId = 180000 * tileX + tileY;
                // A tile holds a location when the noise stays at or below the threshold.
                if (Math.sin(tileId + (gameIdNo.getLeastSignificantBits()
                        + gameIdNo.getMostSignificantBits()) % Integer.MAX_VALUE) > threshold)
                    continue;

                int typeOffset = facSet * 1117;
                // Longitude jitter: up to 0.002 degrees from the column remainder, plus up to 0.01
                // from a cosine of the tile and type. A spot can therefore land past the eastern
                // edge of its own tile.
                double dx = (1 - columnFraction) * 0.002 + Math.abs(Math.cos(tileX + tileY + typeOffset)) * 0.01;
                // Latitude jitter of up to 0.01 degrees. It depends only on the column and the
                // type, so all spots in one column share the same offset from their row.
                double dy = Math.abs(Math.sin(typeOffset + tileY)) * 0.01;
                LatLng pos = new LatLng(dy + pX, tileY / 500.0 - 180 + dx);
                // Spots outside the area widened by range are dropped. The margin keeps spots just
                // outside the area that can still raise quality inside it.
                if (extendedBbox.contains(pos)) {
                    locations.add(new SuitableLocation(tileId, new LatLng(
                            pos.latitude, pos.longitude - lngShift)));
                }
            }
        }
        return locations;
    }

    /**
     * Searches a zero-size box at the point. The grid margins and the range-widened box still
     * collect the spots that can reach it.
     */
    public float getQuality(LatLng coordinates) {
        LatLngBounds box = new LatLngBounds(coordinates, coordinates);
        ArrayList<SuitableLocation> locations = getSuitableLocations(box);
        if (locations == null) {
            // Facility has no location requirement, quality is always ok.
            return 1;
        }
        return getQuality(coordinates, locations);
    }

    public float getQuality(LatLng coordinates, ArrayList<SuitableLocation> locations) {
        // Starts at a floor of 0.05 and adds up to 0.5 per spot in range, falling linearly with
        // distance. At distance 50 with range 200, a spot adds 150 * 0.5 / 200 = 0.375, so one
        // such spot gives 0.425. The sum is capped at 1; with no spots in range, the result is
        // 0.05.
        float quality = 0.05f;

        for(SuitableLocation loc : locations) {
            float dist = GeoUtil.distance(loc.pos, coordinates);
            if(dist < SuitableLocation.getRange()) {
                quality += ((SuitableLocation.getRange() - dist) *0.5 / SuitableLocation.getRange());
            }
        }
        return (quality > 1) ? 1 : quality;
    }

    /**
     * Only producers use power, and only those listed; per-material warehouses, other unlisted
     * types and power plants get 0.
     */
    public double getPowerUsage() {
        if (isProductionPlant()) {
            switch (id) {
                case SILICON_FACTORY:
                case COPPER_FACTORY:
                case IRONWORKS:
                case STEELWORKS:
                    return 10;
                case CABLE_FACTORY:
                    return 10;
                case LITHIUM_MINE:
                case GRAPHITE_MINE:
                    return 1;
                case BATTERY_FACTORY:
                    return 2;
                case FLUX_CAPACITOR:
                    return 1;
                case RESEARCH_LAB:
                    return 100;
                case ENGINE_FACTORY:   return 50;
                case CONVEYOR_BELT_FACTORY:    return 30;
                case CARBON_FIBRE_FACTORY:  return 20;
                case BEARING_FACTORY:  return 20;
                case HIGH_CAPACITY_CABLE_FACTORY: return 50;
                case ELECTRONICS_FACTORY:   return 100;
                case GLASS_FACTORY:    return 100;
                case ELECTROMAGNET_FACTORY: return 100;

                case SANDPIT:
                case IRON_MINE:
                case BIOPLASTIC_MINE:
                case COPPER_MINE:
                    return 4;
            }
        }
        // Power Plants return 0, everything else too.
        return 0;
    }

    /**
     * Power plants only; for example, SOLAR_PANEL1 gives 1 and WIND_TURBINE2 gives 300. Every
     * other type gives 0.
     */
    public double getPowerProduction() {
        if (isPowerPlant()) {
            switch (id) {
                case SOLAR_PANEL1:
                    return 1;
                case SOLAR_PANEL2:
                    return 5;
                case SOLAR_PANEL3:
                    return 20;
                case WIND_TURBINE:
                    return 100;
                case WIND_TURBINE2:
                    return 300;
            }
        }
        return 0;
    }

    /**
     * Unlock phase per type. Unlisted ids, including per-material warehouses, get
     * Integer.MAX_VALUE, so the phase list methods never include them.
     */
    public int getPhase() {
        switch (id) {
            case SOLAR_PANEL1:
                return 0;
            case LITHIUM_MINE:
            case GRAPHITE_MINE:
            case BATTERY_FACTORY:
                return 1;
            case SANDPIT:
            case SOLAR_PANEL2:
            case SILICON_FACTORY:
                return 2;
            case SOLAR_PANEL3:
                return 5;
            case BIOPLASTIC_MINE:
            case CABLE_FACTORY:
            case COPPER_FACTORY:
            case COPPER_MINE:
                return 3;
            case IRONWORKS:
            case STEELWORKS:
            case IRON_MINE:
                return 4;
            case WIND_TURBINE:
                return 4;
            case WIND_TURBINE2:
                return 6;
            case WAREHOUSE:
                return 4;
            case ENGINE_FACTORY:
            case CONVEYOR_BELT_FACTORY:
            case BEARING_FACTORY:
                return 4;
            case CARBON_FIBRE_FACTORY:
                return 4;
            case ELECTRONICS_FACTORY:
                return 5;
            case GLASS_FACTORY:
            case ELECTROMAGNET_FACTORY:
                return 6;
            case HIGH_CAPACITY_CABLE_FACTORY:
                return 7;
            case RESEARCH_LAB:
                return 5;
            case FLUX_CAPACITOR:
            case SUPER_CAPACITOR:
            case TIME_MACHINE:
                return 6;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Returns the shared static list, not a copy, so a caller that changes it changes the cost for
     * every later call. Types without a case, such as SOLAR_PANEL1 and every mine and factory, get
     * the shared empty list.
     */
    public ArrayList<Material> getBuildCost() {
        switch (id) {
            case SOLAR_PANEL2:
                return buildSolar2List;
            case SOLAR_PANEL3:
                return buildSolar3List;
            case WIND_TURBINE:
                return buildWindTurbineList;
            case WIND_TURBINE2:
                return buildWindTurbine2List;
            case RESEARCH_LAB:
                return buildResearchLabList;
            case TIME_MACHINE:
                return buildTimeMachineList;
            case WAREHOUSE:
                return buildWarehouseList;
            case FLUX_CAPACITOR:
                return buildFluxCapacitorList;
            case SUPER_CAPACITOR:
                return buildSuperCapacitorList;

            default:
                // Per-material warehouses share the generic warehouse's cost of 25 steel.
                if (id >= WAREHOUSE && id < WAREHOUSE + 100)
                    return buildWarehouseList;
        }
        return emptyMaterialList;
    }

    /**
     * For the last upgrade steps, merges both steps' costs through Util.mergeCost: SOLAR_PANEL3
     * adds SOLAR_PANEL2's cost, and WIND_TURBINE2 adds WIND_TURBINE's. All other types return
     * getBuildCost unchanged.
     */
    public ArrayList<Material> getTotalBuildCost() {
        switch (id) {
            case SOLAR_PANEL3:
                return Util.mergeCost(buildSolar2List, buildSolar3List);
            case WIND_TURBINE2:
                return Util.mergeCost(buildWindTurbineList, buildWindTurbine2List);
            default:
                return getBuildCost();
        }
    }

    /**
     * Factory inputs. Every other type, including the mines and RESEARCH_LAB, gets the shared
     * empty list, which isRawMaterialProducer and getDescription use to tell raw producers apart.
     */
    public ArrayList<Material> getNeededMaterial() {
        switch (id) {
            case IRONWORKS:
                return ironWorksInList;
            case STEELWORKS:
                return steelWorksInList;
            case CABLE_FACTORY:
                return cableManufacturerInList;
            case SILICON_FACTORY:
                return siliconFactoryInList;
            case COPPER_FACTORY:
                return copperRefineryInList;
            case BATTERY_FACTORY:
                return batteryFactoryInList;
            case BEARING_FACTORY:
                return bearingFactoryInList;
            case CARBON_FIBRE_FACTORY:
                return carbonFibreFactoryInList;
            case ELECTRONICS_FACTORY:
                return electronicsFactoryInList;
            case ENGINE_FACTORY:
                return engineFactoryInList;
            case ELECTROMAGNET_FACTORY:
                return electromagnetFactoryInList;
            case CONVEYOR_BELT_FACTORY:
                return conveyorBeltFactoryInList;
            case GLASS_FACTORY:
                return glassFactoryInList;
            case HIGH_CAPACITY_CABLE_FACTORY:
                return highCapacityCableFactoryInList;

            default:
                return emptyMaterialList;
        }
    }

    /**
     * A warehouse accepts only its own material; for example, id 305 accepts type 5. Other types
     * accept any material in their input list.
     */
    public boolean mayImportMaterial(int typeId) {
        if (isWarehouse())
            // A warehouse only imports its own material.
            return (id-WAREHOUSE == typeId);
        ArrayList<Material> list = getNeededMaterial();
        if (list == null)
            return false;
        for(Material m : list) {
            if (m.getType() == typeId)
                return true;
        }
        return false;
    }

    /**
     * Producers get shared static Material objects. Only per-material warehouses get a fresh
     * Material of amount 0 on each call, and that non-null result is what makes them production
     * plants.
     */
    public Material getProducedMaterial() {
        switch (id) {
            case IRONWORKS:
                return ironWorksOut;
            case STEELWORKS:
                return steelWorksOut;
            case CABLE_FACTORY:
                return cableManufacturerOut;
            case BIOPLASTIC_MINE:
                return bioPlasticProducerOut;
            case LITHIUM_MINE:
                return lithiumExtractorOut;
            case GRAPHITE_MINE:
                return graphiteMineOut;
            case IRON_MINE:
                return ironMineOut;
            case COPPER_MINE:
                return copperMineOut;
            case COPPER_FACTORY:
                return copperRefineryOut;
            case BATTERY_FACTORY:
                return batteryFactoryOut;
            case SANDPIT:
                return sandMineOut;
            case SILICON_FACTORY:
                return siliconFactoryOut;
            case GLASS_FACTORY:
                return glassFactoryOut;
            case BEARING_FACTORY:
                return bearingFactoryOut;
            case CARBON_FIBRE_FACTORY:
                return carbonFibreFactoryOut;
            case ELECTRONICS_FACTORY:
                return electronicsFactoryOut;
            case ENGINE_FACTORY:
                return engineFactoryOut;
            case ELECTROMAGNET_FACTORY:
                return electromagnetFactoryOut;
            case CONVEYOR_BELT_FACTORY:
                return conveyorBeltFactoryOut;
            case RESEARCH_LAB:
                return researchLabOut;
            case HIGH_CAPACITY_CABLE_FACTORY:
                return highCapacityCableFactoryOut;

            default:
                // The range starts above 300, so the generic WAREHOUSE produces nothing while ids
                // 301 to 399 do.
                if (id > WAREHOUSE && id < (WAREHOUSE +100))
                    // A material warehouse exports its own material.
                    return new Material(id - WAREHOUSE, 0.0);
        }
        return null;
    }

    /**
     * Looks up the first producer of a material in display order, with caching; for example, SAND
     * finds SANDPIT and 5.0. Throws RuntimeException when no type in the display order produces
     * the material, which includes materials handed out only by warehouses.
     */
    public static double getDefaultProduction(int matType) {
        Double prod = defaultProduction.get(matType);

        if (prod != null)
            return prod;
        for (int typeId : facilitiesInDisplayOrder) {
            FacilityType fac = FacilityType.getInstance(typeId);
            Material m = fac.getProducedMaterial();
            if (m == null)
                continue;
            if (m.getType() == matType) {
                // Caches the amount so later calls skip the scan.
                defaultProduction.put(matType, m.getAmount());
                return m.getAmount();
            }
        }
        throw new RuntimeException("Missing material");
    }

    /**
     * Shared empty list returned for types without inputs or build cost. Being a mutable
     * ArrayList, it must never be added to, or every such type would change.
     */
    private static ArrayList<Material> emptyMaterialList = new ArrayList<>();
    /**
     * Recipe tables. Each *InList is a factory's inputs and each *Out its output with amount; for
     * example, the battery factory takes 1 lithium and 1 graphite and yields 2 batteries.
     */
    static private ArrayList<Material> batteryFactoryInList = new ArrayList<>(Arrays.asList(
            new Material(Material.LITHIUM, 1.0),
            new Material(Material.GRAPHITE, 1.0)));
    static private Material lithiumExtractorOut = new Material(Material.LITHIUM, 1.0);
    static private Material graphiteMineOut = new Material(Material.GRAPHITE, 1.0);
    static private Material batteryFactoryOut = new Material(Material.BATTERY, 2.0);

    static private ArrayList<Material> siliconFactoryInList = new ArrayList<>(Arrays.asList(
            new Material(Material.SAND, 10.0)));
    static private Material sandMineOut = new Material(Material.SAND, 5.0);
    static private Material siliconFactoryOut = new Material(Material.SILICON, 1.0);

    static private ArrayList<Material> copperRefineryInList = new ArrayList<>(Arrays.asList(
            new Material(Material.COPPER_ORE, 10.0)));
    static private ArrayList<Material> cableManufacturerInList = new ArrayList<>(Arrays.asList(
            new Material(Material.COPPER, 1.0),
            new Material(Material.BIOPLASTIC, 1.0)));
    static private Material copperMineOut = new Material(Material.COPPER_ORE, 3.0);
    static private Material copperRefineryOut = new Material(Material.COPPER, 1.0);
    static private Material bioPlasticProducerOut = new Material(Material.BIOPLASTIC, 1.0);
    static private Material cableManufacturerOut = new Material(Material.CABLE, 10.0);

    static private ArrayList<Material> ironWorksInList = new ArrayList<>(Arrays.asList(
            new Material(Material.IRON_ORE, 10.0)));
    static private ArrayList<Material> steelWorksInList = new ArrayList<>(Arrays.asList(
            new Material(Material.IRON, 2.0),
            new Material(Material.GRAPHITE, 1.0)));
    static private Material ironMineOut = new Material(Material.IRON_ORE, 3.0);
    static private Material ironWorksOut = new Material(Material.IRON, 1.0);
    static private Material steelWorksOut = new Material(Material.STEEL, 2.0);

    /**
     * Build cost tables, read by getBuildCost and getTotalBuildCost.
     */
    static private ArrayList<Material> buildSolar2List = new ArrayList<>(Arrays.asList(
            new Material(Material.SILICON, 5.0)));
    static private ArrayList<Material> buildWarehouseList = new ArrayList<>(Arrays.asList(
            new Material(Material.STEEL, 25.0)));

    static private ArrayList<Material> bearingFactoryInList = new ArrayList<>(Arrays.asList(
            new Material(Material.STEEL, 2.0)));
    static private ArrayList<Material> conveyorBeltFactoryInList = new ArrayList<>(Arrays.asList(
            new Material(Material.BIOPLASTIC, 5.0),
            new Material(Material.BEARING, 1.0)));
    static private ArrayList<Material> engineFactoryInList = new ArrayList<>(Arrays.asList(
            new Material(Material.IRON, 2.0),
            new Material(Material.CABLE, 20.0)));
    static private Material bearingFactoryOut = new Material(Material.BEARING, 2.0);
    static private Material conveyorBeltFactoryOut = new Material(Material.CONVEYOR_BELT, 5.0);
    static private Material engineFactoryOut = new Material(Material.ENGINE, 1.0);

    static private ArrayList<Material> carbonFibreFactoryInList = new ArrayList<>(Arrays.asList(
            new Material(Material.GRAPHITE, 10.0)));
    static private ArrayList<Material> buildWindTurbineList = new ArrayList<>(Arrays.asList(
            new Material(Material.CARBON_FIBERS, 50.0),
            new Material(Material.BEARING, 10.0)));
    static private Material carbonFibreFactoryOut = new Material(Material.CARBON_FIBERS, 1.0);

    static private ArrayList<Material> electronicsFactoryInList = new ArrayList<>(Arrays.asList(
            new Material(Material.SILICON, 1.0),
            new Material(Material.COPPER, 1.0)));
    static private ArrayList<Material> buildResearchLabList = new ArrayList<>(Arrays.asList(
            new Material(Material.ELECTRONICS, 50.0)));
    static private ArrayList<Material> buildSolar3List = new ArrayList<>(Arrays.asList(
            new Material(Material.ELECTRONICS, 10.0)));

    static private Material researchLabOut = new Material(Material.RESEARCH, 1.0);
    static private Material electronicsFactoryOut = new Material(Material.ELECTRONICS, 1.0);

    static private ArrayList<Material> glassFactoryInList = new ArrayList<>(Arrays.asList(
            new Material(Material.SAND, 10.0)));
    static private ArrayList<Material> electromagnetFactoryInList = new ArrayList<>(Arrays.asList(
            new Material(Material.IRON, 1.0),
            new Material(Material.CABLE, 5.0)));

    static private ArrayList<Material> highCapacityCableFactoryInList = new ArrayList<>(Arrays.asList(
            new Material(Material.GLASS_TUBE, 3.0),
            new Material(Material.COPPER, 1.0)));
    static private ArrayList<Material> buildFluxCapacitorList = new ArrayList<>(Arrays.asList(
            new Material(Material.GLASS_TUBE, 10.0),
            new Material(Material.ELECTROMAGNET, 10.0)));
    static private ArrayList<Material> buildTimeMachineList = new ArrayList<>(Arrays.asList(
            new Material(Material.STEEL, 40.0), new Material(Material.ENGINE, 10.0),
            new Material(Material.BATTERY, 30.0), new Material(Material.CABLE, 100.0),
            new Material(Material.ELECTRONICS, 40.0), new Material(Material.CARBON_FIBERS, 20.0)));

    static private ArrayList<Material> buildSuperCapacitorList = new ArrayList<>(Arrays.asList(
            new Material(Material.ELECTRONICS, 2.0), new Material(Material.BATTERY, 100.0),
            new Material(Material.LITHIUM, 5.0),
            new Material(Material.BIOPLASTIC, 5.0)));

    static private ArrayList<Material> buildWindTurbine2List = new ArrayList<>(Arrays.asList(
            new Material(Material.ELECTROMAGNET, 10.0), new Material(Material.CARBON_FIBERS, 50.0),
            new Material(Material.ELECTRONICS, 30.0), new Material(Material.BEARING, 10.0),
            new Material(Material.BATTERY, 20.0)));

    static private Material electromagnetFactoryOut = new Material(Material.ELECTROMAGNET, 1.0);
    static private Material glassFactoryOut = new Material(Material.GLASS_TUBE, 1.0);
    static private Material highCapacityCableFactoryOut = new Material(Material.HIGH_CAPACITY_CABLE, 1.0);


    /**
     * Cache for getDefaultProduction, keyed by material type and filled on first lookup.
     */
    static SparseArray<Double> defaultProduction = new SparseArray<>();

    /**
     * Target set returned for the time machine while targetDb reports no run attempt.
     */
    static ArrayList<Target> timeMachineTargets1 = new ArrayList<>();
    static {
        timeMachineTargets1.add(new FacTargetDirectConnectType(1,
                FacilityType.FLUX_CAPACITOR, 1, Connection.CABLE));
        timeMachineTargets1.add(new FacTargetEnergyDirectConnectType(1,
                100000, Connection.CABLE));
    }

    /**
     * Second target set, returned by getTargets once targetDb reports a run attempt.
     */
    static ArrayList<Target> timeMachineTargets2 = new ArrayList<>();
    static {
        timeMachineTargets2.add(new FacTargetDirectConnectType(1, FacilityType.FLUX_CAPACITOR,
                5, Connection.HIGH_CAPACITY_CABLE));
        timeMachineTargets2.add(new FacTargetEnergyDirectConnectType(1,
                1210000, Connection.HIGH_CAPACITY_CABLE));
    }

    /**
     * Only TIME_MACHINE has targets; every other type returns null. The choice between the two
     * sets reads the current game round data on each call.
     */
    public ArrayList<Target> getTargets() {
        if (id == FacilityType.TIME_MACHINE) {
            if (Db.getInstance().getGameRoundData().targetDb.hasUserTriedToRunTimeMachine())
                return timeMachineTargets2;
            else
                return timeMachineTargets1;
        }
        return null;
    }

    /**
     * Scans the registry in ascending id order, which SparseArray.valueAt follows, and returns the
     * first producer's amount cast to int, or 0 if none. Per-material warehouses come last (ids
     * above 300) and only report 0. Unlike getDefaultProduction, it neither caches nor throws.
     */
    public static int getProductionOf(int typeId) {
        for (int i=0; i < preMade.size(); i++) {
            FacilityType facType = preMade.valueAt(i);
            Material m = facType.getProducedMaterial();
            if (m != null && typeId == m.type)
                return (int) m.amount;
        }
        return 0;
    }

    /**
     * True only for SUPER_CAPACITOR, whose storage figure SUPER_CAPACITOR_ENERGY_STORAGE appears
     * in its description.
     */
    public boolean improveAffectGridEnergyMax() {
        return getId() == FacilityType.SUPER_CAPACITOR;
    }

    /**
     * Output counterpart of mayImportMaterial: warehouses export their own material, producers the
     * material they make, and every other type nothing. SANDPIT, for example, may export only
     * SAND.
     */
    public boolean mayExport(int typeId) {
        if (isWarehouse())
            // A warehouse only exports its own material.
            return id - WAREHOUSE == typeId;

        Material m = getProducedMaterial();
        return m != null && (m.type == typeId);
    }
}
