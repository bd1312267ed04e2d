/*
 * Runs the game's automatic mode inside a location service: while the auto-mode deadline stored in
 * preferences lies in the future and a user position is known, each auto-run tick performs the
 * player's enabled actions on facilities and ground material in range. runAutoActions first
 * narrows the candidate facilities by range, permission and recent manual edits, and destroys
 * facilities planned for removal. It then loops twice over building, improving, energy and
 * material transfers and connection building, logging each step as an auto-performed event. If
 * anything changed, it marks the data updated and dirty and saves, then either refreshes the
 * foreground notification or checks for a level-up.
 */
package eu.obdalia.offgrid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.location.GenericLocationService;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.data.ConnectionDb;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Grid;
import eu.obdalia.offgrid.data.Material;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class OGLocationService extends GenericLocationService {

    private static final String TAG = "OGLocationService";

    /**
     * Wall-clock millis set in onStartForegroundService; the notification summary lists events
     * since this time, and it stays 0 until the service first goes to the foreground.
     */
    long foregroundServiceStartedAt;
    /**
     * OffGridApplication creates this channel at startup, so it exists before the service posts
     * its notification.
     */
    protected static final String CHANNEL_ID = "channel_01";
    /**
     * Returned by getNotificationId and reused by the notify call in runAutoActions, so the
     * updated summary replaces the notification posted under this id instead of adding a second
     * one.
     */
    static final int NOTIFICATION_ID = 12345678;

    @Override
    public void onCreate() {
        // Passes the app's location singleton to the generic service; runAutoActions reads the
        // user position from the same instance.
        super.onCreate(OGLocationSingleton.getInstance());
    }

    @Override
    protected int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    protected Notification getNotification() {
        // The plain service notification has no extra text; only runAutoActions adds the event
        // summary.
        return getNotification(getApplicationContext(), null);
    }

    /**
     * Static so it can build the notification from any context; the text shows the auto-mode end
     * time, and the two actions open MainActivity or send a "stop" request to this service.
     * extraText may be null.
     */
    protected static Notification getNotification(Context context, CharSequence extraText) {
        PendingIntent launchAppPendingIntent = eu.obdalia.lib.notification.Notification.createOpenAppIntent(context, MainActivity.class);
        PendingIntent stopPendingIntent = eu.obdalia.lib.notification.Notification.createServicePendingIntent(context, OGLocationService.class, "stop");

        // This is the stored AUTO_MODE_UNTIL value; after a stop it is 0, and new Date(0) is the
        // epoch.
        long until = runUntil(context);
        return eu.obdalia.lib.notification.Notification.getForegroundServiceNotification(
                context, CHANNEL_ID, R.mipmap.ic_launcher,
                context.getString(R.string.automodeNotification, new Date(until)),
                extraText,
                new NotificationCompat.Action(R.drawable.ic_arrow_right, context.getString(R.string.serviceLaunchApp), launchAppPendingIntent),
                new NotificationCompat.Action(R.drawable.ic_stop, context.getString(R.string.serviceStop), stopPendingIntent)
        );
    }

    @Override
    protected long runUntil() {
        return runUntil(getApplicationContext());
    }

    /**
     * Epoch millis with a default of 0; isAutoModeEnabled compares the same preference against the
     * current time.
     */
    protected static long runUntil(Context context) {
        return Preferences.getLongUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, 0L);
    }

    @Override
    protected void saveIfNeeded(Context context) {
        // There is nothing to save
    }

    @Override
    protected void handleAutoRun() {
        // The foreground flag decides the follow-up after changes: a summary notification when
        // true, a level-up check when false.
        runAutoActions(getApplicationContext(), serviceIsRunningInForeground(this));
    }

    @Override
    protected void handleStopAction() {
        // Writing 0 makes isAutoModeEnabled false at any current time, so later runAutoActions
        // calls return at once.
        Preferences.setLongUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, 0L);
    }

    @Override
    protected void onStartForegroundService() {
        // Start time. We save local time
        foregroundServiceStartedAt = System.currentTimeMillis();
    }

    /**
     * Order matters: the candidate lists are filtered first, planned removals happen before any
     * transfer so destroyed facilities drop out of nearby, and all change triggers and the save
     * run once at the end, only if something changed.
     */
    void runAutoActions(Context context, boolean foreground) {
        LatLng userPosition = OGLocationSingleton.getInstance().getUserLatLng();
        // Without a known position or with the deadline passed, nothing is read or changed.
        if (userPosition == null || !isAutoModeEnabled(context)) {
            return;
        }
        boolean showNotification = false;
        Db db = Db.getInstance();
        GameRoundData gd = db.getGameRoundData();
        double userRange = db.getUserRange();

        // Find nearby facilities
        List<Facility> nearby = gd.facilityDb.getAllIn(GeoUtil.getBoundingBox(userPosition, userRange));
        // Uses twice the user range and is not filtered by mayPerformActionAt or by recent edits,
        // so planned removals reach further than the other actions.
        List<Facility> destroySoon = gd.facilityDb.getAllIn(GeoUtil.getBoundingBox(userPosition, userRange * 2));

        // Remove those that we are not allowed to interact with
        if (!nearby.isEmpty()) {
            // Iterates from the end so that removing by index never shifts an element that has not
            // been checked yet.
            for (int i = nearby.size() - 1; i >= 0; i--) {
                if (!OGLocationSingleton.getInstance().mayPerformActionAt(nearby.get(i).getPos())) {
                    nearby.remove(i);
                }
            }
        }
        // Remove recently manually edited facilities
        long facIgnoreTime = Preferences.getLongUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_FAC_IGNORE_TIME, 30L) * 1000L;
        // The preference is in seconds and is turned into millis, so the default 30 becomes 30000;
        // a setting of 0 disables this filter.
        if (!nearby.isEmpty() && facIgnoreTime > 0) {
            HashSet<Integer> recentlyEditedFacIds = gd.eventDb.getFacOfManualEventsSinceTime(facIgnoreTime);
            // A null or empty result leaves the list unchanged.
            if (recentlyEditedFacIds != null && recentlyEditedFacIds.size() > 0) {
                for (int i = nearby.size() - 1; i >= 0; i--) {
                    if (recentlyEditedFacIds.contains(nearby.get(i).getId())) {
                        nearby.remove(i);
                    }
                }
            }
        }

        gd.updateIfNeeded();
        // Fetched once through db.getGameRoundData() after updateIfNeeded; the conveyor check in
        // the loop uses this reference, while connection building reads gd.connectionDb.
        ConnectionDb connectionDb = db.getGameRoundData().connectionDb;

        // Remove buildings that should be removed
        for (Facility f : destroySoon) {
            // remove(f) matches by equality, so a destroyed facility is not handled later; it does
            // nothing if f lay outside the smaller box or was already filtered out.
            if (f.isPlannedToRemove()) {
                gd.destroyFacility(f, true);
                nearby.remove(f);
                showNotification = true;
            }
        }
        // What to do with the energy
        boolean autoPickupEnergyFac = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_PICK_ENERGY, true);
        boolean autoDropEnergyFac = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_DROP_ENERGY, true);
        boolean autoPickUpEnergyGrid = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_PICK_ENERGY_GRID, true);
        boolean autoDropEnergyGrid = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_DROP_ENERGY_GRID, true);

        // What to do with materials
        boolean autoPickupMaterial = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_PICK_MATERIAL, true);
        boolean autoDropMaterial = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_DROP_MATERIAL, true);
        boolean autoBuildPlannedFacility = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_BUILD_PLANNED, true);
        // Dropping at disabled facilities and picking up from the ground default to off; every
        // other auto action defaults to on.
        boolean autoDropAtDisabledFacility = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_DROP_AT_DISABLED, false);
        boolean autoPickUpFromGround = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_PICKUP_GROUND, false);
        boolean autoBuildConnection = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_BUILD_CONNECTION, true);

        // Get nearby free material if needed.
        List<Material> nearbyMaterial = null;
        // nearbyMaterial stays null when ground pickup is off, which is why the pass loop checks
        // both the flag and null.
        if (autoPickUpFromGround) {
            nearbyMaterial = gd.materialDb.getAllIn(GeoUtil.getBoundingBox(userPosition, userRange));
            if (!nearbyMaterial.isEmpty()) {
                for (int i = nearbyMaterial.size() - 1; i >= 0; i--) {
                    if (!OGLocationSingleton.getInstance().mayPerformActionAt(nearbyMaterial.get(i).getPos())) {
                        nearbyMaterial.remove(i);
                    }
                }
            }
            // If material is part of recent manual events, remove it from the list
            if (!nearbyMaterial.isEmpty() && facIgnoreTime > 0) {
                // A ground pile is skipped when any recent manual pile event has the same material
                // type and exactly the same position.
                ArrayList<Event> recentPileEvents = gd.eventDb.getManualMaterialPileEventsSinceTime(facIgnoreTime);
                if (recentPileEvents != null && recentPileEvents.size() > 0) {
                    for (int i = nearbyMaterial.size() - 1; i >= 0; i--) {
                        for (Event event : recentPileEvents) {
                            // Re-read on each inner step; the break after a removal keeps index i
                            // from being checked again against a different element.
                            Material m = nearbyMaterial.get(i);
                            if (event.getMaterialType() == m.getType() &&
                                    event.getEventPos().equals(m.getPos())) {
                                nearbyMaterial.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Action timestamp for buildings
        long actionTimestamp = System.currentTimeMillis();

        // Run all actions twice
        for (int pass = 0; pass < 2; pass++) {
            // Both passes use the same actionTimestamp and the lists built above, so in the second
            // pass, for example, energy taken from a producer late in nearby can reach a consumer
            // earlier in the list.
            if (autoPickUpFromGround && nearbyMaterial != null) {
                for (Material material : nearbyMaterial) {
                    // Recomputed for each pile because every pickup uses up inventory capacity.
                    double invRem = gd.materialDb.getRemainingInventoryWeight(gd);
                    int amountToMove = (int) material.getAmount();
                    double weight = Material.getWeight(material.getType(), amountToMove);
                    if (weight > invRem) {
                        // Scales the amount to the free weight, truncated to int: 10 units
                        // weighing 20 with 5 free gives 10 * 0.25 = 2.5, so 2 units move.
                        amountToMove *= invRem / weight;
                    }
                    // A free capacity worth less than one unit, or a pile already emptied in the
                    // first pass, moves nothing.
                    if (amountToMove >= 1) {
                        material.removeAmount(amountToMove);
                        gd.materialDb.addToInventory(material.getType(), amountToMove);
                        gd.eventDb.add(new Event(Event.MATERIAL_TRANSFER_USER_GROUND, Event.PERFORMER_AUTO).setEventLocation(material.getPos()).setAmount(-amountToMove).setMaterialType(material.getType()));
                        showNotification = true;
                    }
                }
            }
            for (Facility fac : nearby) {
                // A planned facility is built only when auto-build is on and the inventory covers
                // its build cost; otherwise every other action skips it.
                if (fac.isPlannedOnly()) {
                    if (autoBuildPlannedFacility && gd.materialDb.hasCost(fac.getType().getBuildCost())) {
                        // Build it now, reduce material cost!
                        fac.buildFromPlanned(Event.PERFORMER_AUTO);
                    } else {
                        // Don't do anything
                        continue;
                    }
                }

                // Handle auto size
                if (fac.mayImproveNow(actionTimestamp)) {
                    // Size it
                    fac.improve(gd.targetDb.getImproveBonus(fac.getType().getId()) + 1, actionTimestamp);
                    // After improving by the target bonus plus one, a grid whose maximum depends
                    // on this facility type recomputes that maximum from facilityDb.
                    if (fac.getType().improveAffectGridEnergyMax() && fac.isInGrid()) {
                        Grid grid = db.getGameRoundData().gridDb.get(fac.getInGrid());
                        grid.updateEnergyMax(db.getGameRoundData().facilityDb);
                    }
                    gd.eventDb.add(new Event(Event.IMPROVE_FAC, Event.PERFORMER_AUTO).setFacility(fac));
                    OGSoundSingleton.getInstance().playSound(context, MainActivity.S_IMPROVE);
                    showNotification = true;
                }
                FacilityType fType = fac.getType();

                // Auto pickup energy from building
                if (autoPickupEnergyFac && !fac.isInGrid() && fType.getPowerProduction() > 0) {
                    // Only producers outside a grid give energy here; grid members use the grid
                    // block below. Example: facility energy 7.8 truncates to 7 and room 3.2 rounds
                    // up to 4, so 4 units move.
                    int amountToMove = (int) fac.getEnergy();
                    int roomForEnergy = (int) Math.ceil(gd.userDb.getEnergyMaxToAdd());
                    if (amountToMove > roomForEnergy) amountToMove = roomForEnergy;
                    if (amountToMove > 0) {
                        showNotification = true;
                        OGSoundSingleton.getInstance().playSound(context, MainActivity.S_CHARGE1);
                        fac.modifyEnergy(-amountToMove);
                        gd.userDb.modifyEnergy(amountToMove);
                        // Event amounts are negative when energy or material goes to the user and
                        // positive when it goes to the facility or grid.
                        gd.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_FAC, Event.PERFORMER_AUTO).setFacility(fac).setAmount(-amountToMove));

                    }
                }

                // Auto drop energy to building
                if (autoDropEnergyFac && !fac.isInGrid() && fType.getPowerUsage() > 0 && (fac.isEnabled() || autoDropAtDisabledFacility)) {
                    // The need rounds up and the user's energy rounds down: maximum 10 and energy
                    // 6.5 need 4, but a user holding 2.7 gives 2.
                    int amountToMove = (int) Math.ceil(fac.getEnergyMax() - fac.getEnergy());
                    if (gd.userDb.getEnergy() < amountToMove) amountToMove = (int) gd.userDb.getEnergy();
                    if (amountToMove > 0) {
                        showNotification = true;
                        fac.modifyEnergy(amountToMove);
                        OGSoundSingleton.getInstance().playSound(context, MainActivity.S_CHARGE1);
                        gd.userDb.modifyEnergy(-amountToMove);
                        gd.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_FAC, Event.PERFORMER_AUTO).setFacility(fac).setAmount(amountToMove));
                    }
                }

                // Auto move grid energy
                if (fac.isInGrid() && (autoDropEnergyGrid || autoPickUpEnergyGrid)) {
                    // Pickup needs production above usage and drop needs usage above production,
                    // so a balanced grid is left alone; each in-range facility of the same grid
                    // reaches the grid again, with less left to move each time.
                    Grid grid = gd.gridDb.get(fac.getInGrid());
                    if (autoPickUpEnergyGrid && grid.getPowerProduction() > grid.getPowerUsage()) {
                        int amountToMove = (int) grid.getEnergy();
                        int roomForEnergy = (int) Math.ceil(gd.userDb.getEnergyMaxToAdd());
                        if (amountToMove > roomForEnergy) amountToMove = roomForEnergy;
                        if (amountToMove > 0) {
                            showNotification = true;
                            OGSoundSingleton.getInstance().playSound(context, MainActivity.S_CHARGE1);
                            grid.modifyEnergy(-amountToMove);
                            gd.userDb.modifyEnergy(amountToMove);
                            gd.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_GRID, Event.PERFORMER_AUTO).setFacility(fac).setAmount(-amountToMove));
                        }
                    }
                    if (autoDropEnergyGrid && grid.getPowerProduction() < grid.getPowerUsage()) {
                        int amountToMove = (int) Math.ceil(grid.getEnergyMax() - grid.getEnergy());
                        if (amountToMove > gd.userDb.getEnergy())
                            amountToMove = (int) gd.userDb.getEnergy();
                        if (amountToMove > 0) {
                            showNotification = true;
                            OGSoundSingleton.getInstance().playSound(context, MainActivity.S_CHARGE1);
                            grid.modifyEnergy(amountToMove);
                            gd.userDb.modifyEnergy(-amountToMove);
                            gd.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_GRID, Event.PERFORMER_AUTO).setFacility(fac).setAmount(amountToMove));
                        }
                    }
                }

                // Auto drop needed material to the facility
                if (autoDropMaterial && (fac.isEnabled() || autoDropAtDisabledFacility)) {
                    // Only needed materials with auto mode on for this facility move, limited
                    // first by the truncated inventory amount and then by the facility's free
                    // space.
                    for (Material material : fType.getNeededMaterial()) {
                        if (fac.isAutoModeOnMaterial(material)) {
                            int amountToMove = (int) gd.materialDb.getAmountInInventory(material.getType());
                            if (amountToMove > 0) {
                                int roomForMaterial = fac.getAvailableSpace(material.getType(), gd.materialDb);
                                if (amountToMove > roomForMaterial) amountToMove = roomForMaterial;
                                if (amountToMove > 0) {
                                    OGSoundSingleton.getInstance().playSound(context, MainActivity.S_TRANSFER1);
                                    showNotification = true;
                                    gd.materialDb.removeFromInventory(material.getType(), amountToMove);
                                    gd.materialDb.addToFacility(fac.getId(), material.getType(), amountToMove);
                                    gd.eventDb.add(new Event(Event.MATERIAL_TRANSFER_USER_FAC, Event.PERFORMER_AUTO).setFacility(fac).setAmount(amountToMove).setMaterialType(material.getType()));
                                }
                            }
                        }
                    }
                }

                // Auto pickup produced material from building. Only if conveyor is not connected
                Material producedMat = fType.getProducedMaterial();
                // Produced material is collected only when no active conveyor carries that
                // material from this facility, and the amount is cut down to the free inventory
                // weight just as for ground piles.
                if (autoPickupMaterial && producedMat != null && !connectionDb.hasActiveConveyorOfMaterial(fac.getId(), producedMat.getType())
                        && fac.isAutoModeOnMaterial(producedMat)) {
                    int amountToMove = (int) gd.materialDb.getAmountAtFacility(fac.getId(), producedMat.getType());
                    if (amountToMove > 0) {
                        double invRem = gd.materialDb.getRemainingInventoryWeight(gd);
                        double weight = Material.getWeight(producedMat.getType(), amountToMove);
                        if (weight > invRem) {
                            amountToMove = (int) (amountToMove * invRem / weight);
                        }
                        if (amountToMove > 0) {
                            OGSoundSingleton.getInstance().playSound(context, MainActivity.S_TRANSFER1);
                            showNotification = true;
                            gd.materialDb.addToInventory(producedMat.getType(), amountToMove);
                            // Removes the material from the facility by adding a negative amount.
                            gd.materialDb.addToFacility(fac.getId(), producedMat.getType(), -amountToMove);
                            gd.eventDb.add(new Event(Event.MATERIAL_TRANSFER_USER_FAC, Event.PERFORMER_AUTO).setFacility(fac).setAmount(-amountToMove).setMaterialType(producedMat.getType()));
                        }
                    }
                }

                // Build planned connection
                if (autoBuildConnection) {
                    // A start id of null or 0 means no connection is started: the first facility
                    // in range with a planned connection becomes the start, and a later one with a
                    // planned connection from that start gets it built.
                    Integer startConId = gd.getStartConnectionFromFacility().getValue();
                    if (startConId == null || startConId == 0) {
                        // Find a connection from this place
                        if (gd.connectionDb.hasPlannedConnection(fac.getId())) {
                            // Start planning from here
                            gd.setStartConnectionFromFacility(fac.getId());
                            gd.eventDb.add(new Event(Event.START_NEW_CONNECTION, Event.PERFORMER_AUTO).setFacility(fac));
                            gd.eventDb.triggerUpdated();
                            showNotification = true;
                        }
                    } else {
                        if (gd.connectionDb.hasPlannedConnection(startConId, fac.getId())) {
                            // Build the planned connection
                            if (gd.tryBuildConnection(fac, true)) {
                                showNotification = true;
                            }
                        }
                    }
                }
            }
        }

        // Save to the db if something was updated
        if (showNotification) {
            // Every data set is flagged and the server marked dirty before saveIfDirty, so any
            // single change triggers a save of the whole round data.
            gd.facilityDb.triggerUpdated();
            gd.gridDb.triggerUpdated();
            gd.eventDb.triggerUpdated();
            gd.userDb.triggerUpdated();
            gd.materialDb.triggerUpdatedGround();
            gd.materialDb.triggerUpdatedFac();
            gd.materialDb.triggerUpdatedInv();
            gd.setServerDirty(true);
            gd.saveIfDirty();
            // In the foreground the notification is refreshed only when NOTIFY_AUTOMODE_ACTIONS is
            // on (default on); in the background a level-up check runs instead.
            if (foreground) {
                // Show a notification
                if (Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.NOTIFY_AUTOMODE_ACTIONS, true)) {
                    CharSequence info = gd.eventDb.getEventInfoSince(foregroundServiceStartedAt);
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.notify(NOTIFICATION_ID, getNotification(context, info));
                }
            } else {
                gd.checkLevelUp();
            }
        }
    }

    private boolean isAutoModeEnabled(Context context) {
        long until = Preferences.getLongUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, 0L);
        // A strict comparison, so a deadline equal to the current time already counts as off.
        return until > System.currentTimeMillis();
    }
}
