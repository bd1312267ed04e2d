/*
 * Event records one game action or state change: its type, device, server and location times, user
 * and event positions, facility, material, amount, level, target and performer. An event is either
 * read back from a stored JSON object or created fresh with the current time and last known user
 * location, then filled in through chained setters. toJSON writes the same short keys the JSON
 * constructor reads, storing times in seconds while fields hold milliseconds. calcChecksum passes
 * the fields to a MessageDigest in a fixed, version-gated order. The remaining methods pick the
 * list icon and localized title, and decide merging, cancelling and archiving of neighbouring
 * events.
 */
package eu.obdalia.offgrid.data;

import android.text.SpannableStringBuilder;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.offgrid.OGLocationSingleton;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.target.Target;
import eu.obdalia.offgrid.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

// Represents a single event involved in the timeline of the game.
// Some events does not have a location representation, instead they apply to a facility.
public class Event extends ListableImpl {
    // The types are part of the checksum for older versions.
    // Therefore they have to remain identical for those versions.
    public static final int BUILD_FAC = 1;
    public static final int ENABLE_FAC = 2;
    public static final int DISABLE_FAC = 3;
    public static final int IMPROVE_FAC = 4;
    public static final int EXTEND_FAC_ENERGY_STORAGE = 5;
    public static final int MATERIAL_TRANSFER_USER_FAC = 6;
    public static final int ENERGY_TRANSFER_USER_FAC = 7;
    public static final int ENERGY_TRANSFER_USER_GRID = 8;
    public static final int FACILITY_ENERGY_EMPTY = 9;
    public static final int FACILITY_ENERGY_FULL = 10;
    public static final int FACILITY_MATERIAL_EMPTY = 11;
    public static final int FACILITY_MATERIAL_FULL = 12;
    public static final int DESTROY_FAC = 13;
    public static final int UPGRADE_FAC = 14;
    public static final int FAIL_ENABLE_FAC = 15;
    /**
     * Connection types start at 20, leaving a gap after the facility types; new types must not
     * reuse any number listed here.
     */
    public static final int START_NEW_CONNECTION = 20;
    public static final int FINISH_NEW_CONNECTION = 21;
    public static final int ABANDON_NEW_CONNECTION = 22;
    public static final int UPGRADE_CONNECTION = 23;
    public static final int REMOVE_CONNECTION = 24;
    public static final int ENABLED_CONNECTION = 25;
    public static final int DISABLED_CONNECTION = 26;

    public static final int MATERIAL_TRANSFER_USER_GROUND = 30;
    public static final int MATERIAL_DISPOSE = 31;

    public static final int GRID_ENERGY_EMPTY = 40;
    public static final int GRID_ENERGY_FULL = 41;

    /**
     * Both statistics types sit above VISIBLE_TO_USER_LIMIT, so they are hidden from the event
     * list, and canBeArchived never lets them be archived.
     */
    public static final int STAT_PRODUCED_ENERGY_TOTAL = 200;
    public static final int STAT_PRODUCED_MATERIAL_TOTAL = 201;

    /**
     * User progress types are numbered below VISIBLE_TO_USER_LIMIT, so they show in the list, and
     * canBeArchived keeps all three.
     */
    public static final int USER_LEVEL_UP = 100;
    public static final int USER_PHASE_UP = 101;
    public static final int USER_BONUS_MISSION_DONE = 102;

    static public final int USER_LOCATION = 110;
    /**
     * Only types numbered below 110 appear in the user's event list. The location, device and
     * server-time types stay hidden, and so do the statistics types STAT_PRODUCED_ENERGY_TOTAL and
     * STAT_PRODUCED_MATERIAL_TOTAL. A new visible type needs a number below USER_LOCATION.
     */
    public static final int VISIBLE_TO_USER_LIMIT = USER_LOCATION;
    static public final int CHECK_DEVICE = 111;
    static public final int CHECK_CELL_TOWERS = 112;
    static public final int SERVER_TIME = 113;


    /**
     * Performer codes are compared with the int field performedBy; Event(int) defaults to
     * PERFORMER_USER, and getTitle prefixes an icon only for PERFORMER_AUTO.
     */
    public static byte PERFORMER_UNKNOWN = 0;
    public static byte PERFORMER_USER = 1;
    public static byte PERFORMER_AUTO = 2;
    public static byte PERFORMER_CLIENT = 3;

    private int type;
    private LatLng eventPos; // Where the event took place
    private LatLng eventOtherPos; // To have a second position available, used for connections
    private LatLng userPos; // Where the user was, may be null if unknown.
    /**
     * Stays 0 for events built with Event(int) or Event(int, int) until setId is called; it is
     * written as "i" and always passed to the checksum from version 7.
     */
    int id;
    /**
     * Milliseconds in memory but seconds in JSON, so sub-second precision is lost on a round trip:
     * 1234567 ms is saved as 1234 and read back as 1234000.
     */
    long deviceTime; // [milliseconds] When event was created on device.
    /**
     * User transfer titles show -amount, so a stored amount of -5 displays as 5; dispose and
     * statistics titles show the amount unchanged.
     */
    private double amount; // Depending on type.
    private int materialType; // Only used by material events
    private int facility; // If event belongs to a specific facility.
    private int facilityType;
    private int level; // User level or phase for level/phase events, else 0.
    // If a user target is completed during this event
    private int target;
    private int performedBy; // 0 unknown, 1 self, 2 autobot, 3 client
    /**
     * 0 means no server time; toJSON then omits "ts" and the JSON constructor restores 0.
     */
    long serverTime; // The time when the server received the event
    long locationTime; // The time when position was retrieved

    /**
     * Only "i", "ty" and "td" are required and throw JSONException when absent; every other key
     * falls back to 0 or to whatever Util.jsonToLatLng yields for a missing position.
     */
    public Event(int version, JSONObject json) throws JSONException {
        id = json.getInt("i");
        type = json.getInt("ty");
        // JSON stores whole seconds, so "td": 1500 becomes 1500000 ms here; "ts" and "tl" are
        // converted the same way.
        deviceTime = json.getLong("td") * 1000L;
        serverTime = json.optLong("ts", 0) * 1000L;
        locationTime = json.optLong("tl", 0) * 1000L;
        userPos = Util.jsonToLatLng(json, "pu");
        level = json.optInt("ul", 0);
        target = json.optInt("ut", 0);
        eventPos = Util.jsonToLatLng(json, "pe");
        eventOtherPos = Util.jsonToLatLng(json, "po");
        facility = json.optInt("fi", 0);
        facilityType = json.optInt("ft", 0);
        materialType = json.optInt("mt", 0);
        amount = json.optDouble("am", 0);
        performedBy = json.optInt("pb", 0);
    }

    /**
     * Saves below version 7 contribute nothing. From 7 on, id, type, deviceTime and performedBy
     * are always passed, while optional fields are passed only when set, so an absent field and a
     * zero field give the same sequence. eventOtherPos is never passed.
     */
    public void calcChecksum(int version, MessageDigest md) {
        // Included from version 7
        if (version >= 7) {
            // Two scratch arrays are reused; each call wraps one afresh, so every put starts at
            // index 0 of a new buffer.
            byte[] cInt = new byte[4];
            byte[] cLng = new byte[8];
            md.update(ByteBuffer.wrap(cInt).putInt(id));
            md.update(ByteBuffer.wrap(cInt).putInt(type));
            md.update(ByteBuffer.wrap(cLng).putLong(deviceTime));
            // Server and location times only join from version 12, which keeps checksums of older
            // saves unchanged.
            if (version >= 12) {
                md.update(ByteBuffer.wrap(cLng).putLong(serverTime));
                md.update(ByteBuffer.wrap(cLng).putLong(locationTime));
            }
            if (userPos != null) {
                md.update(ByteBuffer.wrap(cLng).putDouble(userPos.latitude));
                md.update(ByteBuffer.wrap(cLng).putDouble(userPos.longitude));
            }
            // level, facility, facilityType and materialType are only passed when positive, amount
            // only when non-zero.
            if (level > 0) md.update(ByteBuffer.wrap(cInt).putInt(level));
            // target is only passed from version 11.
            if (version >= 11 && target > 0) md.update(ByteBuffer.wrap(cInt).putInt(target));
            if (eventPos != null) {
                md.update(ByteBuffer.wrap(cLng).putDouble(eventPos.latitude));
                md.update(ByteBuffer.wrap(cLng).putDouble(eventPos.longitude));
            }
            if (facility > 0) md.update(ByteBuffer.wrap(cInt).putInt(facility));
            if (facilityType > 0) md.update(ByteBuffer.wrap(cInt).putInt(facilityType));
            if (materialType > 0) md.update(ByteBuffer.wrap(cInt).putInt(materialType));
            if (amount != 0d) md.update(ByteBuffer.wrap(cLng).putDouble(amount));
            md.update(ByteBuffer.wrap(cInt).putInt(performedBy));
        }
    }

    /**
     * Without an explicit performer the event counts as performed by the user.
     */
    public Event(int type) {
        this(type, PERFORMER_USER);
    }

    /**
     * Reads the location singleton at construction, so userPos and locationTime describe the last
     * known fix, not necessarily where the action happened. id and serverTime remain 0.
     */
    public Event(int type, int performedBy) {
        this.type = type;
        deviceTime = System.currentTimeMillis(); // ms from here, divide by 1000 if stored as seconds (server).
        locationTime = OGLocationSingleton.getInstance().getLastLocationTime();
        userPos = OGLocationSingleton.getInstance().getUserLatLng();
        this.performedBy = performedBy;
    }

    /**
     * Mirrors the JSON constructor: zero and null optional fields are left out so that the
     * constructor's defaults restore them.
     */
    public JSONObject toJSON() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("i", id);
        json.put("ty", type);
        // Integer division truncates; 1999 ms is written as 1 second.
        json.put("td", deviceTime / 1000);  // [seconds]
        if (serverTime != 0) json.put("ts", serverTime / 1000);  // [seconds]
        if (locationTime != 0) json.put("tl", locationTime / 1000);  // [seconds]
        Util.latLngToJson(userPos, json, "pu");
        if (level != 0) json.put("ul", level);
        if (target != 0) json.put("ut", target);
        Util.latLngToJson(eventPos, json, "pe");
        if (eventOtherPos != null) Util.latLngToJson(eventOtherPos, json, "po");
        // Only positive ids are written, while hasFacility treats any non-zero id as a facility.
        if (facility > 0) json.put("fi", facility);
        if (facilityType > 0) json.put("ft", facilityType);
        if (materialType > 0) json.put("mt", materialType);
        // The amount is written as Util.format6dec returns it, not as the raw double.
        if (amount != 0d) json.put("am", Util.format6dec(amount));
        json.put("pb", performedBy);
        return json;
    }

    public int getType() { return type; }

    public Event setDeviceTime(long deviceTime) {
        this.deviceTime = deviceTime;
        return this;
    }

    public Event setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return this;
    }

    public long getDeviceTime() { return deviceTime; }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    /**
     * Copies id, type and position from the facility, so eventPos is replaced; calling
     * setEventLocation afterwards is the only way to keep a different event position.
     */
    public Event setFacility(Facility facility) {
        this.facility = facility.getId();
        this.facilityType = facility.type;
        eventPos = facility.getPos();
        return this;
    }

    public Event setUserPos(LatLng userPos) {
        this.userPos = userPos;
        return this;
    }

    public double getAmount() { return amount; }

    public Event setAmount(double amount) {
        this.amount = amount;
        return this;
    }

    public Event setEventLocation(LatLng eventPos) {
        this.eventPos = eventPos;
        return this;
    }

    public Event setEventOtherLocation(LatLng eventOtherPos) {
        this.eventOtherPos = eventOtherPos;
        return this;
    }

    public Event setMaterialType(int materialType) {
        this.materialType = materialType;
        return this;
    }

    /**
     * The phase shares the level field, which is why USER_PHASE_UP titles read level.
     */
    public Event setPhase(int phase) {
        this.level = phase;
        return this;
    }
    

    /**
     * target is the id looked up in the round's target list when the title is built.
     */
    public Event setUserLevelAndTarget(int level, int target) {
        this.level = level;
        this.target = target;
        return this;
    }

    // The level or phase the event refers to, else 0.
    public int getLevel() {
        return level;
    }

    // List interface methods
    @Override
    public int getImage() {
        return getImage(type, materialType, facilityType);
    }

    /**
     * Static so an icon can be chosen from raw values. Facility build events use the facility
     * type's icon, material events use the material's icon, and connection enable/disable use the
     * conveyor belt material's icon. Types not listed, including the hidden location, device and
     * server types, fall to the unknown icon.
     */
    public static int getImage(int type, int materialType, int facilityType) {
        switch (type) {
            case BUILD_FAC:
                return FacilityType.getImage(facilityType);
            case ENABLE_FAC:
            case DISABLE_FAC:
                return R.drawable.ic_fac_disabled;
            case IMPROVE_FAC:
                return R.drawable.ic_add_black_24dp;
            case MATERIAL_TRANSFER_USER_FAC:
            case FACILITY_MATERIAL_EMPTY:
            case FACILITY_MATERIAL_FULL:
                return Material.getImage(materialType);
            case ENERGY_TRANSFER_USER_FAC:
            case ENERGY_TRANSFER_USER_GRID:
                return R.drawable.ic_energy_24dp;
            case FACILITY_ENERGY_EMPTY:
                return R.drawable.ic_fac_nopower;
            case FACILITY_ENERGY_FULL:
                return R.drawable.ic_energy_24dp;
            case DESTROY_FAC:
                return R.drawable.ic_clear_black_24dp;
            case UPGRADE_FAC:
                return R.drawable.ic_upgradeclient;
            case FAIL_ENABLE_FAC:
                return R.drawable.ic_fac_disabled;
            case START_NEW_CONNECTION:
            case FINISH_NEW_CONNECTION:
            case ABANDON_NEW_CONNECTION:
                return R.drawable.ic_connections_24dp;
            case UPGRADE_CONNECTION:
                return R.drawable.ic_upgradeclient;
            case REMOVE_CONNECTION:
                return R.drawable.ic_clear_black_24dp;
            case ENABLED_CONNECTION:
            case DISABLED_CONNECTION:
                return Material.getImage(Material.CONVEYOR_BELT);
            case MATERIAL_TRANSFER_USER_GROUND:
                return Material.getImage(materialType);
            case MATERIAL_DISPOSE:
                return R.drawable.ic_clear_black_24dp;
            case GRID_ENERGY_EMPTY:
                return R.drawable.ic_fac_nopower;
            case GRID_ENERGY_FULL:
                return R.drawable.ic_energy_24dp;
            case STAT_PRODUCED_ENERGY_TOTAL:
            case STAT_PRODUCED_MATERIAL_TOTAL:
                return R.drawable.menu_chart;
            case USER_LEVEL_UP:
            case USER_BONUS_MISSION_DONE:
                return R.drawable.ic_target;

            case USER_PHASE_UP:
                return R.drawable.ic_phase;
            default:
                return R.drawable.ic_unknown_black_24dp;
        }
    }

    /**
     * Automated events get a 16-sized auto-mode icon prepended; the SpannableStringBuilder keeps
     * the image span in front of the plain title.
     */
    @Override
    public CharSequence getTitle() {
        CharSequence title = getTitleInternal();
        // If performed by autobot
        if (performedBy == PERFORMER_AUTO) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            ImageUtil.addImage(OffGridApplication.getInstance(), text, R.drawable.menu_automode, 16);
            return text.append(title);
        }
        return title;
    }

    /**
     * Each case formats a localized string with the facility type name, material name, amount or
     * level as its type needs. Unknown types show the generic unknown text with the type number.
     */
    CharSequence getTitleInternal() {
        OffGridApplication application = OffGridApplication.getInstance();
        switch (type) {
            case BUILD_FAC:
                return application.getLocalizedString(R.string.eventBuilt, FacilityType.getTypeName(facilityType));
            case ENABLE_FAC:
                return application.getLocalizedString(R.string.eventEnabled, FacilityType.getTypeName(facilityType));
            case DISABLE_FAC:
                return application.getLocalizedString(R.string.eventDisabled, FacilityType.getTypeName(facilityType));
            case IMPROVE_FAC:
                // The bonus is appended only above 1.0 and truncated: amount 3.7 adds " +3",
                // amount 1.0 adds nothing.
                return application.getLocalizedString(R.string.eventImproved, FacilityType.getTypeName(facilityType))
                        + (amount > 1.0 ? " +" + (int)amount : "");
            case MATERIAL_TRANSFER_USER_FAC:
                // The amount is negated for display, so a stored -5 reads as 5 units.
                return application.getLocalizedString(R.string.eventTransferMaterialFac, -amount, Material.getMaterialName(materialType), FacilityType.getTypeName(facilityType));
            case ENERGY_TRANSFER_USER_FAC:
                return application.getLocalizedString(R.string.eventTransferEnergyFac, -amount, FacilityType.getTypeName(facilityType));
            case ENERGY_TRANSFER_USER_GRID:
                return application.getLocalizedString(R.string.eventTransferEnergyGrid, -amount);
            case FACILITY_ENERGY_EMPTY:
                return application.getLocalizedString(R.string.eventFacEnergyEmpty, FacilityType.getTypeName(facilityType));
            case FACILITY_ENERGY_FULL:
                return application.getLocalizedString(R.string.eventFacEnergyFull, FacilityType.getTypeName(facilityType));
            case FACILITY_MATERIAL_EMPTY:
                return application.getLocalizedString(R.string.eventFacMaterialEmpty, FacilityType.getTypeName(facilityType), Material.getMaterialName(materialType));
            case FACILITY_MATERIAL_FULL:
                return application.getLocalizedString(R.string.eventFacMaterialFull, FacilityType.getTypeName(facilityType), Material.getMaterialName(materialType));
            case DESTROY_FAC:
                return application.getLocalizedString(R.string.eventDestroyed, FacilityType.getTypeName(facilityType));
            case UPGRADE_FAC:
                return application.getLocalizedString(R.string.eventUpgraded, FacilityType.getTypeName(facilityType));
            case FAIL_ENABLE_FAC:
                return application.getLocalizedString(R.string.eventEnableFailed, FacilityType.getTypeName(facilityType));
            case START_NEW_CONNECTION:
                return application.getLocalizedString(R.string.eventConnectionStarted, FacilityType.getTypeName(facilityType));
            case FINISH_NEW_CONNECTION:
                return application.getLocalizedString(R.string.eventConnectionFinished, FacilityType.getTypeName(facilityType));
            case ABANDON_NEW_CONNECTION:
                return application.getLocalizedString(R.string.eventConnectionAbandoned);
            case UPGRADE_CONNECTION:
                return application.getLocalizedString(R.string.eventConnectionUpgraded);
            case REMOVE_CONNECTION:
                return application.getLocalizedString(R.string.eventConnectionRemove);
            case ENABLED_CONNECTION:
                return application.getLocalizedString(R.string.eventConnectionEnabled);
            case DISABLED_CONNECTION:
                return application.getLocalizedString(R.string.eventConnectionDisabled);
            case USER_LEVEL_UP:
            case USER_BONUS_MISSION_DONE:
                // The target is looked up in the current game round's target list; if no target
                // has that id, the title falls back to the unknown text with the target number.
                Target target = Db.getInstance().getGameRoundData().targetDb.getTarget(this.target);
                String targetTitle = null;
                if (target != null) targetTitle = target.getTitle().toString();
                else targetTitle = application.getLocalizedString(R.string.generalUnknownWithInteger, this.target);
                return application.getLocalizedString(
                        type == USER_LEVEL_UP ? R.string.eventUserLevel : R.string.eventFinishedMission, level)
                        + ". " + targetTitle;
            case USER_PHASE_UP:
                return application.getLocalizedString(R.string.generalPhaseN, level);
            case MATERIAL_TRANSFER_USER_GROUND:
                return application.getLocalizedString(R.string.eventTransferMaterialGround, -amount, Material.getMaterialName(materialType));
            case MATERIAL_DISPOSE:
                return application.getLocalizedString(R.string.eventDisposeMaterial, amount, Material.getMaterialName(materialType));
            case GRID_ENERGY_EMPTY:
                return application.getLocalizedString(R.string.eventGridEnergyEmpty);
            case GRID_ENERGY_FULL:
                return application.getLocalizedString(R.string.eventGridEnergyFull);
            case STAT_PRODUCED_ENERGY_TOTAL:
                return application.getLocalizedString(R.string.eventStatEnergyTotal, amount);
            case STAT_PRODUCED_MATERIAL_TOTAL:
                return application.getLocalizedString(R.string.eventStatMaterialTotal, amount);
            default:
                return application.getLocalizedString(R.string.generalUnknownWithInteger, type);
        }
    }

    @Override
    public CharSequence getDescription() {
        // The description is the device time formatted by the datetime string resource.
        final Date date = new Date(deviceTime);
        return OffGridApplication.getInstance().getLocalizedString(R.string.datetime, date);
    }

    // Merges consecutive material and energy transfers of the same kind into this event.
    public boolean mergeIfAllowed(Event event) {
        // The argument is meant to be the later event: the check passes when it is at most 10000
        // ms after this one, e.g. 1000 and 11000 merge but 1000 and 11001 do not. Only the amount
        // of this event changes, and types not listed return false.
        if (type == event.getType() && event.getDeviceTime() - getDeviceTime() <= 10000) {
            switch (type)
            {
                case MATERIAL_TRANSFER_USER_FAC:
                    // Material transfers merge only for the same facility and material; amounts
                    // add, so -5 then +5 leaves 0 and cancelledAfterMerge then reports true.
                    if (facility == event.facility && materialType == event.materialType) {
                        amount += event.amount;
                        return true;
                    }
                    return false;

                case ENERGY_TRANSFER_USER_FAC:
                case ENERGY_TRANSFER_USER_GRID:
                    // Energy transfers only need the same facility id, as energy has no material
                    // type.
                    if (facility == event.facility) {
                        amount += event.amount;
                        return true;
                    }
                    return false;

                case MATERIAL_TRANSFER_USER_GROUND:
                    // Ground transfers have no facility, so they must match the material and the
                    // exact event position.
                    if (materialType == event.materialType && eventPos.equals(event.eventPos)) {
                        amount += event.amount;
                        return true;
                    }
                    return false;
            }
        }
        return false;
    }

    // If this next event should cause the current to be cancelled
    boolean cancelledByNextEvent(Event nextEvent) {
        // The same 10-second window as mergeIfAllowed. Within it, an enable followed by the
        // matching disable, or the reverse, cancels this event; for example DISABLE_FAC at t and
        // ENABLE_FAC for the same facility at t+4000 returns true.
        if (nextEvent.getDeviceTime() - getDeviceTime() > 10000) {
            // Events more than 10 seconds apart never cancel each other
            return false;
        }
        switch (type) {
            case ENABLED_CONNECTION:
                // A connection is identified by its facility plus the other end's position, so
                // both must match.
                return (nextEvent.isType(DISABLED_CONNECTION) && facility == nextEvent.facility && eventOtherPos.equals(nextEvent.eventOtherPos));
            case DISABLED_CONNECTION:
                return (nextEvent.isType(ENABLED_CONNECTION) && facility == nextEvent.facility && eventOtherPos.equals(nextEvent.eventOtherPos));
            case ENABLE_FAC:
                return (nextEvent.isType(DISABLE_FAC) && facility == nextEvent.facility);
            case DISABLE_FAC:
                return (nextEvent.isType(ENABLE_FAC) && facility == nextEvent.facility);
        }
        return false;
    }

    // If this transfer event has become empty after a merge.
    boolean cancelledAfterMerge() {
        // Only the four transfer types can empty out through merging; the exact comparison with 0
        // relies on the summed amounts cancelling exactly.
        switch (type) {
            case MATERIAL_TRANSFER_USER_FAC:
            case ENERGY_TRANSFER_USER_FAC:
            case ENERGY_TRANSFER_USER_GRID:
            case MATERIAL_TRANSFER_USER_GROUND:
                return amount == 0d;
        }
        return false;
    }

    public boolean isType(int type) {
        return this.type == type;
    }

    public boolean isPerformer(int performer) {
        return performedBy == performer;
    }

    public int getTarget() { return target; }

    public int getFacilityType() { return facilityType; }

    /**
     * Equivalent to type < USER_LOCATION, so location, device, server-time and statistics types
     * return false.
     */
    public boolean isVisibleToUser() {
        return type < VISIBLE_TO_USER_LIMIT;
    }

    // Archive oldest events. Never archive user progress or statistics events.
    boolean canBeArchived(long deviceTimeNewest) {
        // Only events strictly older than deviceTimeNewest qualify, so an event with exactly that
        // time is kept; user progress and statistics events are always kept.
        if (deviceTime < deviceTimeNewest
                && type != USER_LEVEL_UP
                && type != USER_PHASE_UP
                && type != USER_BONUS_MISSION_DONE
                && type != STAT_PRODUCED_ENERGY_TOTAL
                && type != STAT_PRODUCED_MATERIAL_TOTAL
                )
            return true;
        return false;
    }

    public boolean hasEventLocation() { return eventPos != null; }
    /**
     * The facility id is the test, not eventPos; hasEventLocation checks the position separately.
     */
    public boolean hasFacility() { return facility != 0; }

    public LatLng getEventPos() { return eventPos; }
    public int getFacility() { return facility; }

    public int getMaterialType() {
        return materialType;
    }
}
