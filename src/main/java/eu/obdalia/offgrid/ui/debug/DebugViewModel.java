package eu.obdalia.offgrid.ui.debug;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.GameRoundData;

/**
 * Debug-only actions that edit the current game round directly. Inventory changes are followed by
 * a trigger so observers refresh, and they mark the round server-dirty so it gets saved.
 */
public class DebugViewModel extends AndroidViewModel {

    private GameRoundData db;

    public DebugViewModel(Application application) {
        super(application);
        this.db = Db.getInstance().getGameRoundData();
    }

    void addSampleToInventory() {
        db.materialDb.addToInventory(6, 1);
        db.materialDb.addToInventory(5, 1);
        db.materialDb.addToInventory(1, 1);
        db.materialDb.addToInventory(2, 1);
        db.materialDb.addToInventory(3, 1);
        db.materialDb.addToInventory(4, 1);
        db.materialDb.addToInventory(7, 1);
        db.materialDb.addToInventory(8, 1);
        db.materialDb.addToInventory(9, 1);
        db.materialDb.addToInventory(10, 1);
        db.materialDb.addToInventory(11, 1);
        db.materialDb.addToInventory(12, 1);
        db.materialDb.addToInventory(13, 1);
        db.materialDb.addToInventory(16, 1);
        db.materialDb.addToInventory(14, 1);
        db.materialDb.addToInventory(15, 1);
        db.materialDb.addToInventory(17, 1);
        db.materialDb.addToInventory(18, 1);
        db.materialDb.addToInventory(19, 1);
        db.materialDb.addToInventory(20, 1);
        // A single trigger after all twenty additions, not one per material.
        db.materialDb.triggerUpdatedInv();
        // Also grants 10 energy, with its own trigger.
        db.userDb.modifyEnergy(10);
        db.userDb.triggerUpdated();
        db.setServerDirty(true);
    }

    void addSampleCableToInventory() {
        db.materialDb.addToInventory(4, 50);
        db.materialDb.triggerUpdatedInv();
        db.setServerDirty(true);
    }

    void addToInventory(int matId, int amount) {
        db.materialDb.addToInventory(matId, amount);
        db.materialDb.triggerUpdatedInv();
        db.setServerDirty(true);
    }

    void addSampleHighCapCableToInventory() {
        db.materialDb.addToInventory(21, 50);
        db.materialDb.triggerUpdatedInv();
        db.setServerDirty(true);
    }

    void addSampleConveyorBeltToInventory() {
        db.materialDb.addToInventory(18, 50);
        db.materialDb.triggerUpdatedInv();
        db.setServerDirty(true);
    }

    void finishTarget() {
        db.targetDb.debugFinishNextTarget();
    }

    void finishTarget(int targetId) {
        // Records a type-100 event with level 0 for the target, which is the same type
        // EndViewModel.getGameTime reads as the end event. triggerUpdated runs last so observers
        // see both the event and the done flag.
        db.eventDb.add(new Event(100).setUserLevelAndTarget(0, targetId));
        db.targetDb.debugTargetDone(targetId);
        db.eventDb.triggerUpdated();
    }

    void removeTarget(int targetId) {
        // Reverses finishTarget(int): removes the matching event, then clears the done flag.
        db.eventDb.debugRemoveLevelUpWithTarget(targetId);
        db.targetDb.debugTargetUndone(targetId);
        db.eventDb.triggerUpdated();
    }

    /**
     * Unit is quarter hours, so 4 means one hour.
     */
    void timeTick(int quarterHours) {
        db.fakeTime(quarterHours / 4.0);
    }

    void resetIntro() {
        // Clears the preferences stored under Constants.PREF_INTRO.
        Preferences.resetAll(OffGridApplication.getInstance(), Constants.PREF_INTRO);
    }
}
