/*
 * Applies debug changes directly to the current game round data: granting materials and energy,
 * completing or undoing targets, shifting the game clock and clearing intro preferences. The
 * inventory methods share one pattern: add to materialDb, fire triggerUpdatedInv once so observers
 * refresh, then mark the round dirty for the server.
 */
package eu.obdalia.offgrid.ui.debug;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Material;

public class DebugViewModel extends AndroidViewModel {

    /**
     * Read once in the constructor, so this view model keeps acting on the round data that was
     * current when it was created.
     */
    private GameRoundData db;

    public DebugViewModel(Application application) {
        super(application);
        this.db = Db.getInstance().getGameRoundData();
    }

    /**
     * Adds one unit of each of twenty materials before firing a single inventory update. It then
     * adds 10 energy and notifies userDb observers separately, because energy lives in userDb
     * rather than materialDb.
     */
    void addSampleToInventory() {
        db.materialDb.addToInventory(Material.GRAPHITE, 1);
        db.materialDb.addToInventory(Material.LITHIUM, 1);
        db.materialDb.addToInventory(Material.COPPER_ORE, 1);
        db.materialDb.addToInventory(Material.COPPER, 1);
        db.materialDb.addToInventory(Material.BIOPLASTIC, 1);
        db.materialDb.addToInventory(Material.CABLE, 1);
        db.materialDb.addToInventory(Material.BATTERY, 1);
        db.materialDb.addToInventory(Material.SAND, 1);
        db.materialDb.addToInventory(Material.SILICON, 1);
        db.materialDb.addToInventory(Material.IRON_ORE, 1);
        db.materialDb.addToInventory(Material.IRON, 1);
        db.materialDb.addToInventory(Material.CARBON_FIBERS, 1);
        db.materialDb.addToInventory(Material.STEEL, 1);
        db.materialDb.addToInventory(Material.ELECTROMAGNET, 1);
        db.materialDb.addToInventory(Material.ELECTRONICS, 1);
        db.materialDb.addToInventory(Material.BEARING, 1);
        db.materialDb.addToInventory(Material.ENGINE, 1);
        db.materialDb.addToInventory(Material.CONVEYOR_BELT, 1);
        db.materialDb.addToInventory(Material.RESEARCH, 1);
        db.materialDb.addToInventory(Material.GLASS_TUBE, 1);
        db.materialDb.triggerUpdatedInv();
        db.userDb.modifyEnergy(10);
        db.userDb.triggerUpdated();
        db.setServerDirty(true);
    }

    void addSampleCableToInventory() {
        db.materialDb.addToInventory(Material.CABLE, 50);
        db.materialDb.triggerUpdatedInv();
        db.setServerDirty(true);
    }

    void addToInventory(int matId, int amount) {
        db.materialDb.addToInventory(matId, amount);
        db.materialDb.triggerUpdatedInv();
        db.setServerDirty(true);
    }

    void addSampleHighCapCableToInventory() {
        db.materialDb.addToInventory(Material.HIGH_CAPACITY_CABLE, 50);
        db.materialDb.triggerUpdatedInv();
        db.setServerDirty(true);
    }

    void addSampleConveyorBeltToInventory() {
        db.materialDb.addToInventory(Material.CONVEYOR_BELT, 50);
        db.materialDb.triggerUpdatedInv();
        db.setServerDirty(true);
    }

    /**
     * Unlike the other methods here, this makes no trigger or setServerDirty call of its own.
     */
    void finishTarget() {
        db.targetDb.debugFinishNextTarget();
    }

    void finishTarget(int targetId) {
        // Records a USER_LEVEL_UP event with level 0 for the target, which is the same type
        // EndViewModel.getGameTime reads as the end event. triggerUpdated runs last so observers
        // see both the event and the done flag.
        db.eventDb.add(new Event(Event.USER_LEVEL_UP).setUserLevelAndTarget(0, targetId));
        db.targetDb.debugTargetDone(targetId);
        db.eventDb.triggerUpdated();
    }

    /**
     * Undoes finishTarget(int): drops the level-up event recorded for the target and clears its
     * done flag. The event update fires last so observers see both changes.
     */
    void removeTarget(int targetId) {
        db.eventDb.debugRemoveLevelUpWithTarget(targetId);
        db.targetDb.debugTargetUndone(targetId);
        db.eventDb.triggerUpdated();
    }

    /**
     * Dividing by four turns the quarter-hour count into the value fakeTime receives, for example
     * 1 becomes 0.25 and 8 becomes 2.0.
     */
    void timeTick(int quarterHours) {
        db.fakeTime(quarterHours / 4.0);
    }

    /**
     * Resets all preferences under Constants.PREF_INTRO through the application instance.
     */
    void resetIntro() {
        Preferences.resetAll(OffGridApplication.getInstance(), Constants.PREF_INTRO);
    }
}
