/*
 * Adapts the shared location singleton to the game. It supplies the user range from Db and formats
 * range and waiting warnings, either as string resources or as plain text when no Context is
 * given. runAutoActions takes the current position and collects the facilities and ground material
 * near it. It keeps only those the user has stayed near and that saw no recent manual action, then
 * performs pickups, drops, builds, improvements and connection steps in two passes, logging each
 * as an automatic event. If anything changed, it fires the update triggers of the facility, grid,
 * event, user and material stores, marks the round for server sync and saves, then either posts a
 * notification or checks for a level-up.
 */
package eu.obdalia.offgrid;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.location.GenericLocationServiceSingleton;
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
import java.util.HashSet;
import java.util.List;

public class OGLocationServiceSingleton extends GenericLocationServiceSingleton {
    /**
     * Returns the one instance held by the base class, created through the no-argument constructor
     * on the first call, so every caller shares the same location history.
     */
    public static OGLocationServiceSingleton getInstance() {
        return getInstance(OGLocationServiceSingleton.class);
    }


    @Override
    protected int getUserRange() {
        // The stored range is truncated here, so 40.9 becomes 40 for the stationary check in
        // mayPerformActionAt, while runAutoActions builds its bounding boxes from the untruncated
        // value.
        return (int)Db.getInstance().getUserRange();
    }


    /**
     * When doubleRange is true the allowed distance is twice the user range, e.g. 40 becomes 80,
     * and the five-second stationary rule of the base class still applies at that distance.
     */
    public CharSequence getInRangeWarning(Context context, LatLng targetLoc, boolean doubleRange) {
        return super.getInRangeWarning(context, targetLoc, getUserRange() * (doubleRange ? 2 : 1));
    }

    @Override
    protected CharSequence getInRangeWarningDistance(Context context, float distanceNow, double range) {
        // Without a Context the warning is plain text such as "123.4>40.0"; mayPerformActionAt
        // uses this form and only tests the result for null.
        if (null == context) {
            return distanceNow + ">" + range;
        }
        // This distance can mean that no location is set.
        if (distanceNow > 25000000) {
            // Any distance above 25000000 gets the no-location message instead of a figure.
            return context.getString(R.string.generalDistanceNoLocation);
        }
        // The distance is rounded up and the range truncated for display, so 123.2 against a range
        // of 40.5 is shown as 124 and 40.
        return context.getString(R.string.generalDistanceToFar, (long)Math.ceil(distanceNow), (long)range);
    }

    @Override
    protected CharSequence getInRangeWarningTime(Context context, long remainingTime) {
        if (null == context) {
            // remainingTime is the whole seconds still to wait: with three seconds already spent
            // in range, the base class passes 5 - 3 = 2, giving "wait 2".
            return "wait " + remainingTime;
        }
        return context.getString(R.string.generalDistanceTimeRemaining, remainingTime);
    }

    /*

    == Background service auto actions ==
     */

    private boolean isAutoModeEnabled(Context context) {
        // The preference holds an expiry time in milliseconds; the default 0 keeps auto mode off,
        // and it turns off by itself once the current time passes the stored value.
        long enabledUntil = Preferences.getLongUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, 0);
        return enabledUntil > System.currentTimeMillis();
    }


    /**
     * Start time of the foreground service, passed to getEventInfoSince so a notification
     * summarises every event since then; stays 0 until onStartForegroundService runs.
     */
    long foregroundServiceStartedAt = 0;
    protected void onStartForegroundService() {
        foregroundServiceStartedAt = System.currentTimeMillis();
    }

    /**
     * These are indexes into soundIds, not SoundPool sample ids, and must stay below its length of
     * 10.
     */
    static final int SOUND_IMPROVEMENT = 5;
    static final int SOUND_PICKUP = 6;
    static final int SOUND_CHARGE = 7;

    /**
     * Null until initSounds runs; playSound uses that to load the samples once, on first use.
     */
    int soundIds[] = null;
    SoundPool sp;


    /**
     * sendNotifications decides what follows a change: true posts a notification, false runs the
     * level-up check instead.
     */
    void runAutoActions(Context context, boolean sendNotifications) {
        LatLng myPos = getUserLatLng();
        if (null == myPos) {
            return;
        }
        if (!isAutoModeEnabled(context)) {
            return;
        }

        Db db = Db.getInstance();
        GameRoundData grd = db.getGameRoundData();
        double range = db.getUserRange();
        // The box spans range around the user; facilities planned for removal are looked up in a
        // box of twice that range and skip the stationary check.
        LatLngBounds bounds = GeoUtil.getBoundingBox(myPos, range);
        List<Facility> facilitiesInRange = grd.facilityDb.getAllIn(bounds);
        List<Facility> facilitiesWithinLocks = grd.facilityDb.getAllIn(GeoUtil.getBoundingBox(myPos, range * 2));

        // Filter for location secure only when inside normal range.
        if (!facilitiesInRange.isEmpty()) {
            // Iterates backwards so removing by index does not skip the element that follows.
            for (int i = facilitiesInRange.size() - 1; i >= 0; i--) {
                // Keeps a facility only if it lies within the truncated user range and the
                // recorded locations show the user near it for at least five seconds.
                if (!mayPerformActionAt(facilitiesInRange.get(i).getPos())) {
                    facilitiesInRange.remove(i);
                }
            }
        }
        // Remove facilities that have had manual actions in the last X seconds.
        long recentIgnoreTimeMillis = 1000L * Preferences.getLongUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_FAC_IGNORE_TIME, 30L);
        // The preference is in seconds, so the default 30 gives 30000 ms; zero or a negative value
        // turns this filter off.
        if (!facilitiesInRange.isEmpty() && recentIgnoreTimeMillis > 0) {
            // Facilities whose ids appear here get no auto action in this run, leaving things the
            // user just handled manually as they are.
            HashSet<Integer> idsWithManualActions = grd.eventDb.getFacOfManualEventsSinceTime(recentIgnoreTimeMillis);
            if (null != idsWithManualActions && idsWithManualActions.size() > 0) {
                for (int i = facilitiesInRange.size() - 1; i >= 0; i--) {
                    if (idsWithManualActions.contains(facilitiesInRange.get(i).getId())) {
                        facilitiesInRange.remove(i);
                    }
                }
            }
        }

        // Brought up to date before any of the changes below read facility or grid state.
        grd.updateIfNeeded();

        boolean hasUpdated = false;

        ConnectionDb connectionDb = db.getGameRoundData().connectionDb;

        // Planned removals happen without the stationary check, and the destroyed facility is also
        // taken out of facilitiesInRange so the action loop never touches it.
        for (Facility facility : facilitiesWithinLocks) {
            if (facility.isPlannedToRemove()) {
                grd.destroyFacility(facility, true);
                facilitiesInRange.remove(facility);
                hasUpdated = true;
            }
        }

        // Each auto action has its own switch; all default to on except dropping at disabled
        // facilities and picking material from the ground.
        boolean shouldPickupEnergy = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_PICK_ENERGY, true);
        boolean shouldDropEnergy = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_DROP_ENERGY, true);
        boolean shouldPickupEnergyGrid = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_PICK_ENERGY_GRID, true);
        boolean shouldDropEnergyGrid = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_DROP_ENERGY_GRID, true);
        boolean shouldPickMaterial = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_PICK_MATERIAL, true);
        boolean shouldDropMaterial = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_DROP_MATERIAL, true);
        boolean shouldBuildPlanned = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_BUILD_PLANNED, true);
        boolean shouldDropAtDisabledFacility = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_DROP_AT_DISABLED, false);
        boolean shouldPickupMaterialFromGround = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_PICKUP_GROUND, false);
        boolean shouldBuildConnection = Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.AUTO_MODE_BUILD_CONNECTION, true);

        List<Material> materialsClose = null;
        if (shouldPickupMaterialFromGround) {
            // Ground material uses the normal range box and then the same stationary filter as
            // facilities.
            materialsClose = grd.materialDb.getAllIn(bounds);
            // Remove the ones outside secure zone.
            if (!materialsClose.isEmpty()) {
                for (int i = materialsClose.size() - 1; i >= 0; i--) {
                    if (!mayPerformActionAt(materialsClose.get(i).getPos())) {
                        materialsClose.remove(i);
                    }
                }
            }
            // Remove materials that have had manual actions in the last X seconds.
            if (!materialsClose.isEmpty() && recentIgnoreTimeMillis > 0) {
                ArrayList<Event> recentPileEvents = grd.eventDb.getManualMaterialPileEventsSinceTime(recentIgnoreTimeMillis);
                if (null != recentPileEvents && recentPileEvents.size() > 0) {
                    for (int i = materialsClose.size() - 1; i >= 0; i--) {
                        for (Event pileEvent : recentPileEvents) {
                            Material material = materialsClose.get(i);
                            // A pile counts as recently handled when a manual event matches both
                            // its material type and its exact position; the break stops the inner
                            // loop so the removed index is not read again.
                            if (pileEvent.getMaterialType() == material.getType() && pileEvent.getEventPos().equals(material.getPos())) {
                                materialsClose.remove(i);
                                break;
                            }
                        }
                    }
                }
            }
        }
        // One timestamp serves both passes, so mayImproveNow and improve see the same time.
        long nowTime = System.currentTimeMillis();
        // Run the actions in two passes.
        for (int i = 0; i < 2; i++) {
            // Pick-up material from ground first.
            if (shouldPickupMaterialFromGround && materialsClose != null) {
                // Everything below runs in both passes, so results of the first can be used in the
                // second, e.g. material picked from a facility late in the list can be dropped at
                // one earlier in the list.
                for (Material material : materialsClose) {
                    double weightAvailable = grd.materialDb.getRemainingInventoryWeight(grd);
                    int amountWanted = (int)material.getAmount();
                    double weightWanted = Material.getWeight(material.getType(), amountWanted);
                    // Pickup is scaled to the free inventory weight: 10 units weighing 20 with 5
                    // free gives 10 * (5 / 20) = 2.5, truncated to 2; below 1 the pile is skipped.
                    int amountToPick = weightWanted > weightAvailable ? (int)(amountWanted * (weightAvailable / weightWanted)) : amountWanted;
                    if (amountToPick < 1) {
                        continue;
                    }
                    material.removeAmount(amountToPick);
                    grd.materialDb.addToInventory(material.getType(), amountToPick);
                    // The negative amount records material leaving the ground.
                    grd.eventDb.add(new Event(Event.MATERIAL_TRANSFER_USER_GROUND, Event.PERFORMER_AUTO)
                            .setEventLocation(material.getPos())
                            .setAmount(-amountToPick)
                            .setMaterialType(material.getType()));
                    hasUpdated = true;
                }
            }
            // Handle the rest of auto actions.
            for (Facility facility : facilitiesInRange) {
                if (facility.isPlannedOnly()) {
                    // A planned facility is built only when the switch is on and the inventory
                    // covers its cost; once built it falls through to the remaining actions in the
                    // same iteration.
                    if (!shouldBuildPlanned || !grd.materialDb.hasCost(facility.getType().getBuildCost())) {
                        continue;
                    }
                    facility.buildFromPlanned(Event.PERFORMER_AUTO);
                }
                if (facility.mayImproveNow(nowTime)) {
                    // The improvement step is the target bonus for this facility type plus one.
                    facility.improve(grd.targetDb.getImproveBonus(facility.getType().getId()) + 1, nowTime);
                    if (facility.getType().improveAffectGridEnergyMax() && facility.isInGrid()) {
                        // When this type's improvement changes grid capacity, the grid maximum is
                        // recomputed from the facility store.
                        db.getGameRoundData().gridDb.get(facility.getInGrid()).updateEnergyMax(db.getGameRoundData().facilityDb);
                    }
                    grd.eventDb.add(new Event(Event.IMPROVE_FAC, Event.PERFORMER_AUTO)
                            .setFacility(facility));
                    playSound(context, SOUND_IMPROVEMENT);
                    hasUpdated = true;
                }

                FacilityType facilityType = facility.getType();
                if (shouldPickupEnergy && !facility.isInGrid() && facilityType.getPowerProduction() > 0) {
                    // For a standalone producer the stored energy is truncated and capped at the
                    // rounded-up room left with the user: 12.7 stored and 8.2 room give min(12, 9)
                    // = 9.
                    int transfer = (int)facility.getEnergy();
                    int maxTransfer = (int)Math.ceil(grd.userDb.getEnergyMaxToAdd());
                    if (transfer > maxTransfer) {
                        transfer = maxTransfer;
                    }
                    if (transfer > 0) {
                        playSound(context, SOUND_CHARGE);
                        facility.modifyEnergy(-transfer);
                        grd.userDb.modifyEnergy(transfer);
                        // A negative amount means energy moved from the facility to the user; the
                        // drops below record it as positive.
                        grd.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_FAC, Event.PERFORMER_AUTO)
                                .setFacility(facility)
                                .setAmount(-transfer));
                        hasUpdated = true;
                    }
                }
                if ( shouldDropEnergy && !facility.isInGrid() && facilityType.getPowerUsage() > 0 &&
                        (facility.isEnabled() || shouldDropAtDisabledFacility)) {
                    // Fills the facility to its maximum, rounded up, limited by the user's
                    // truncated energy: maximum 50 and 47.5 stored ask for 3, but a user holding
                    // 1.9 gives 1.
                    int transfer = (int) Math.ceil(facility.getEnergyMax() - facility.getEnergy());
                    if (grd.userDb.getEnergy() < transfer) {
                        transfer = (int)grd.userDb.getEnergy();
                    }
                    if (transfer > 0) {
                        facility.modifyEnergy(transfer);
                        playSound(context, SOUND_CHARGE);
                        grd.userDb.modifyEnergy(-transfer);
                        grd.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_FAC, Event.PERFORMER_AUTO)
                                .setFacility(facility)
                                .setAmount(transfer));
                        hasUpdated = true;
                    }
                }
                // Grid members trade with the grid itself: a grid producing more than it uses is
                // drained into the user, one using more is topped up, and one with equal
                // production and usage is left alone.
                if (facility.isInGrid() && (shouldDropEnergyGrid || shouldPickupEnergyGrid)) {
                    // Several facilities of one grid may be in range, and each repeats these
                    // checks against the grid's current energy.
                    Grid grid = grd.gridDb.get(facility.getInGrid());
                    if (shouldPickupEnergyGrid && grid.getPowerProduction() > grid.getPowerUsage()) {
                        int transfer = (int)grid.getEnergy();
                        int maxTransfer = (int)Math.ceil(grd.userDb.getEnergyMaxToAdd());
                        if (transfer > maxTransfer) {
                            transfer = maxTransfer;
                        }
                        if (transfer > 0) {
                            playSound(context, SOUND_CHARGE);
                            grid.modifyEnergy(-transfer);
                            grd.userDb.modifyEnergy(transfer);
                            grd.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_GRID, Event.PERFORMER_AUTO)
                                    .setFacility(facility)
                                    .setAmount(-transfer));
                            hasUpdated = true;
                        }
                    }
                    if (shouldDropEnergyGrid && grid.getPowerProduction() < grid.getPowerUsage()) {
                        int transfer = (int) Math.ceil(grid.getEnergyMax() - grid.getEnergy());
                        if (transfer > grd.userDb.getEnergy()) {
                            transfer = (int) grd.userDb.getEnergy();
                        }
                        if (transfer > 0) {
                            playSound(context, SOUND_CHARGE);
                            grid.modifyEnergy(transfer);
                            grd.userDb.modifyEnergy(-transfer);
                            grd.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_GRID, Event.PERFORMER_AUTO)
                                    .setFacility(facility)
                                    .setAmount(transfer));
                            hasUpdated = true;
                        }
                    }
                }
                if (shouldDropMaterial && (facility.isEnabled() || shouldDropAtDisabledFacility)) {
                    for (Material materialNeeded : facilityType.getNeededMaterial()) {
                        // Only needed materials with auto mode on for this facility are delivered,
                        // and never more than its free space for that type.
                        if (!facility.isAutoModeOnMaterial(materialNeeded)) {
                            continue;
                        }
                        int availableAtUser = (int)grd.materialDb.getAmountInInventory(materialNeeded.getType());
                        if (availableAtUser <= 0) {
                            continue;
                        }
                        int availablePlace = facility.getAvailableSpace(materialNeeded.getType(), grd.materialDb);
                        if (availableAtUser > availablePlace) {
                            availableAtUser = availablePlace;
                        }
                        if (availableAtUser > 0) {
                            playSound(context, SOUND_PICKUP);
                            grd.materialDb.removeFromInventory(materialNeeded.getType(), availableAtUser);
                            grd.materialDb.addToFacility(facility.getId(), materialNeeded.getType(), availableAtUser);
                            grd.eventDb.add(new Event(Event.MATERIAL_TRANSFER_USER_FAC, Event.PERFORMER_AUTO)
                                    .setFacility((facility))
                                    .setAmount(availableAtUser)
                                    .setMaterialType(materialNeeded.getType()));
                            hasUpdated = true;
                        }
                    }
                }
                Material producedMaterial = facilityType.getProducedMaterial();
                // Produced material is left in place when an active conveyor of that material
                // leaves this facility.
                if (shouldPickMaterial && producedMaterial != null &&
                        !connectionDb.hasActiveConveyorOfMaterial(facility.getId(), producedMaterial.getType()) &&
                        facility.isAutoModeOnMaterial(producedMaterial)) {
                    int availableAtFac = (int)grd.materialDb.getAmountAtFacility(facility.getId(), producedMaterial.getType());
                    if (availableAtFac > 0) {
                        double weightAvailable = grd.materialDb.getRemainingInventoryWeight(grd);
                        double weightWanted = Material.getWeight(producedMaterial.getType(), availableAtFac);
                        if (weightWanted > weightAvailable) {
                            // Same proportional weight cap as the ground pickup: 30 units weighing
                            // 60 with 20 free give 30 * 20 / 60 = 10.
                            availableAtFac = (int) ((availableAtFac * weightAvailable) / weightWanted);
                        }
                        if (availableAtFac > 0) {
                            playSound(context, SOUND_PICKUP);
                            grd.materialDb.addToInventory(producedMaterial.getType(), availableAtFac);
                            grd.materialDb.addToFacility(facility.getId(), producedMaterial.getType(), -availableAtFac);
                            grd.eventDb.add(new Event(Event.MATERIAL_TRANSFER_USER_FAC, Event.PERFORMER_AUTO)
                                    .setFacility((facility))
                                    .setAmount(-availableAtFac)
                                    .setMaterialType(producedMaterial.getType()));
                            hasUpdated = true;
                        }
                    }
                }
                if (shouldBuildConnection) {
                    // The facility a connection is being built from; null or 0 means none is set.
                    Integer buildFromFacId = grd.getStartConnectionFromFacility().getValue();
                    if (null != buildFromFacId && buildFromFacId != 0) {
                        // With a start set, only a facility with a planned connection from that
                        // start gets tryBuildConnection.
                        if (grd.connectionDb.hasPlannedConnection(buildFromFacId, facility.getId())) {
                            if (grd.tryBuildConnection(facility, true)) {
                                hasUpdated = true;
                            }
                        }
                    }
                    else {
                        // Without a start, the first facility in the list that has a planned
                        // connection becomes the start, so later facilities in the same loop or
                        // pass can complete it.
                        if (grd.connectionDb.hasPlannedConnection(facility.getId())) {
                            grd.setStartConnectionFromFacility(facility.getId());
                            hasUpdated = true;
                            grd.eventDb.add(new Event(Event.START_NEW_CONNECTION, Event.PERFORMER_AUTO)
                                    .setFacility((facility)));
                            // The event store is triggered at once here, while the other stores
                            // wait for the common trigger at the end.
                            grd.eventDb.triggerUpdated();
                        }
                    }
                }
            }
        }
        if (hasUpdated) {
            // All stores are triggered together whenever anything changed, whichever action caused
            // it.
            grd.facilityDb.triggerUpdated();
            grd.gridDb.triggerUpdated();
            grd.eventDb.triggerUpdated();
            grd.userDb.triggerUpdated();
            grd.materialDb.triggerUpdatedGround();
            grd.materialDb.triggerUpdatedFac();
            grd.materialDb.triggerUpdatedInv();

            // Marks the round for server sync, then saves it.
            grd.setServerDirty(true);
            grd.saveIfDirty();

            if (sendNotifications) {
                if (Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.NOTIFY_AUTOMODE_ACTIONS, true)) {
                    // The summary covers every event since foregroundServiceStartedAt, not just
                    // those of this run.
                    CharSequence eventInfo = grd.eventDb.getEventInfoSince(foregroundServiceStartedAt);
                    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = OGLocationService.getNotification(context, eventInfo);
                    nm.notify(OGLocationService.NOTIFICATION_ID, notification);
                }
            }
            else{
                // The level-up check runs only on changes made without sending notifications.
                grd.checkLevelUp();
            }
        }
    }

    /**
     * id is one of the SOUND_ constants; samples load on the first call even when background sound
     * is off, while playback follows that preference, which defaults to on.
     */
    public void playSound(Context context, int id) {
        if (null == soundIds) {
            initSounds(context);
        }
        if (Preferences.getBooleanUserPreference(context, Constants.PREF_UI, Constants.SOUND_BACKGROUND, true)) {
            // Plays at full volume on both channels, priority 1, no loop and normal rate.
            sp.play(soundIds[id], 1, 1, 1, 0, 1f);
        }
    }

    void initSounds(Context context) {
        soundIds = new int[10];
        // The pool plays at most one stream at a time, on the music stream.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // load returns the pool's own sample id, stored at the index named by the constant.
        soundIds[SOUND_IMPROVEMENT] = sp.load(context, R.raw.myimprove, 1);
        soundIds[SOUND_PICKUP] = sp.load(context, R.raw.mytransfer, 1);
        soundIds[SOUND_CHARGE] = sp.load(context, R.raw.mycharge1, 1);
    }

    /**
     * Check if user may perform actions at given location.
     * This checks is the user has been sitting still in range for some time.
     * @param facLatLng Location to check.
     * @return True if action at the location is allowed.
     */
    public boolean mayPerformActionAt(LatLng facLatLng) {
        // With a null context the warning is plain text and only its presence counts: e.g. records
        // 1 s and 3 s old in range and one 6 s old out of range give a wait of 2, so false; a 6 s
        // old record in range gives null, so true.
        return null == getInRangeWarning(null, facLatLng);
    }
}
