/*
 * Keeps the game's catalog of missions and tracks which of them the player has finished. The
 * constructor fills a primary list and a bonus list of targets, plus the key ids that getPhase
 * tests. initializeFromEvents rebuilds the done-id lists from recorded events. checkIfMissionDone
 * extends those lists as targets are met and writes an event for each completion. Both methods
 * then republish, through LiveData, the targets whose level and prerequisites are met and that are
 * not yet done. The level is one more than the number of ids in doneMissions, and the phase
 * follows from which key ids are among them.
 */
package eu.obdalia.offgrid.data;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.snackbar.Snackbar;

import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.data.target.Target;
import eu.obdalia.offgrid.data.target.TargetAutomatic;
import eu.obdalia.offgrid.data.target.TargetCablesLength;
import eu.obdalia.offgrid.data.target.TargetConnectMineAndFactory;
import eu.obdalia.offgrid.data.target.TargetConveyorChain2;
import eu.obdalia.offgrid.data.target.TargetConveyorCount;
import eu.obdalia.offgrid.data.target.TargetConveyorTotalLength;
import eu.obdalia.offgrid.data.target.TargetDestroyFacility;
import eu.obdalia.offgrid.data.target.TargetDisableFacility;
import eu.obdalia.offgrid.data.target.TargetFacBuilt;
import eu.obdalia.offgrid.data.target.TargetFacCount;
import eu.obdalia.offgrid.data.target.TargetFacOutputMin;
import eu.obdalia.offgrid.data.target.TargetFacPowerProdCount;
import eu.obdalia.offgrid.data.target.TargetFacTypesCount;
import eu.obdalia.offgrid.data.target.TargetFacWithBatteries;
import eu.obdalia.offgrid.data.target.TargetFacsWithBattery;
import eu.obdalia.offgrid.data.target.TargetGridEnergyCap;
import eu.obdalia.offgrid.data.target.TargetGridFacConsumingCount;
import eu.obdalia.offgrid.data.target.TargetGridFacCount;
import eu.obdalia.offgrid.data.target.TargetGridFacTypeCount;
import eu.obdalia.offgrid.data.target.TargetGridPowerProd;
import eu.obdalia.offgrid.data.target.TargetGridPowerUsagePositiveBalance;
import eu.obdalia.offgrid.data.target.TargetGridWithDistance;
import eu.obdalia.offgrid.data.target.TargetHighCapacityConnectionCount;
import eu.obdalia.offgrid.data.target.TargetImproveFacTimes;
import eu.obdalia.offgrid.data.target.TargetImproveStoragePercent;
import eu.obdalia.offgrid.data.target.TargetInvEnergyEmpty;
import eu.obdalia.offgrid.data.target.TargetInvEnergyMin;
import eu.obdalia.offgrid.data.target.TargetInventory;
import eu.obdalia.offgrid.data.target.TargetProdEnergy;
import eu.obdalia.offgrid.data.target.TargetProdMaterial;
import eu.obdalia.offgrid.data.target.TargetRemoveConnection;
import eu.obdalia.offgrid.data.target.TargetStartTimeMachine;
import eu.obdalia.offgrid.data.target.TargetTryStartTimeMachine;

import java.util.ArrayList;

/**
 * The Target objects are built once per instance and shared by every list and caller.
 * getDoneTargets and updateOpenTargets both set the done flag on these same objects, so the flag
 * shows the last of those calls.
 */
public class TargetDb {

    /**
     * Ids of finished targets that are not bonus missions, in the order they were recorded. Its
     * size drives getLevel and its key ids drive getPhase. initializeFromEvents and
     * debugTargetDone check for an id before adding it, so neither adds a repeat.
     */
    ArrayList<Integer> doneMissions = new ArrayList<>();
    /**
     * Ids of finished bonus missions. Only these feed getImproveBonus, and updateOpenTargets also
     * counts them as met prerequisites for bonus targets.
     */
    ArrayList<Integer> doneBonusMissions = new ArrayList<>();

    /**
     * Holds null until updateOpenTargets first runs, and the constructor does not run it. Readers
     * of getValue() below must allow for null.
     */
    MutableLiveData<ArrayList<Target>> openTargets = new MutableLiveData<>();

    /**
     * Order matters here: getTarget returns the first match, and updateOpenTargets and
     * checkIfOneMissionsDone walk the targets in this order.
     */
    ArrayList<Target> targets = new ArrayList<>();
    /**
     * getTarget searches this list only after the primary one, so a bonus id equal to a primary id
     * would resolve to the primary target.
     */
    ArrayList<Target> bonusTargets = new ArrayList<>();

    /**
     * The highest progress among the open missions
     */
    MutableLiveData<Float> bestProgress = new MutableLiveData<>();

    public LiveData<ArrayList<Target>> getOpenTargets() { return openTargets; }
    public LiveData<Float> getBestProgress() { return bestProgress; }
    /**
     * Example: with three ids in doneMissions the level is 4. Bonus completions do not raise it.
     */
    public int getLevel() {
        return doneMissions.size() + 1;
    }
    public boolean hasDoneAnyMission() {
        return doneMissions.size() > 0;
    }

    /**
     * Builds a fresh list, primary ids first, and marks each shared Target as done. Ids that match
     * no target are skipped.
     */
    public ArrayList<Target> getDoneTargets() {
        ArrayList<Target> targets = new ArrayList<>();
        for (int missionId : doneMissions) {
            Target target = getTarget(missionId);
            if (null != target) {
                target.setDone(true);
                targets.add(target);
            }
        }
        for (int missionId : doneBonusMissions) {
            Target target = getTarget(missionId);
            if (null != target) {
                target.setDone(true);
                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * Only done bonus missions grant improve bonuses. Each adds what it reports for facType, so
     * two done bonuses giving 1 each on that type yield 2.
     */
    public int getImproveBonus(int facType) {
        int result = 0;
        for (int id : doneBonusMissions) {
            Target target = getTarget(id);
            // Logs every done bonus id, including ids that match no target.
            Log.d("BONUS", "ImprBonus: Done bonus mission:" + id);
            if (null != target) {
                result += target.getImproveBonusOnFacType(facType);
            }
        }
        return result;
    }

    /** Looks up a target among both the primary and the bonus targets. */
    public Target getTarget(int id) {
        for (Target target : targets) {
            if (target.getId() == id) {
                return target;
            }
        }
        for (Target target : bonusTargets) {
            if (target.getId() == id) {
                return target;
            }
        }
        // Returned when the id is in neither list. The callers in this class that use the result
        // test it for null first.
        return null;
    }

    /**
     * Initialize at the beginning of a game, get done missions from eventDb.
     */
    void initializeFromEvents(EventDb eventDb) {
        // Clearing first means a repeated call rebuilds the lists from the events instead of
        // appending to earlier results.
        doneMissions.clear();
        doneBonusMissions.clear();
        // The target itself decides the list it joins, so an event of type USER_LEVEL_UP for a bonus target
        // still lands in doneBonusMissions. Ids of 0 or less and ids with no matching target are
        // ignored.
        for (Event event : eventDb.getAllOfType(Event.USER_LEVEL_UP)) {
            if (event.getTarget() > 0) {
                // Only doneMissions is checked, so a repeated USER_LEVEL_UP event for a primary
                // target is recorded once.
                if (!doneMissions.contains(event.getTarget())) {
                    Target target = getTarget(event.getTarget());
                    if (null != target) {
                        if (target.isBonusMission()) {
                            doneBonusMissions.add(event.getTarget());
                        }
                        else {
                            doneMissions.add(event.getTarget());
                        }
                    }
                }
            }
        }
        // This is the same pass for USER_BONUS_MISSION_DONE events, which checkIfMissionDone writes for bonus
        // missions.
        for (Event event : eventDb.getAllOfType(Event.USER_BONUS_MISSION_DONE)) {
            if (event.getTarget() > 0) {
                if (!doneMissions.contains(event.getTarget())) {
                    Target target = getTarget(event.getTarget());
                    if (null != target) {
                        if (target.isBonusMission()) {
                            doneBonusMissions.add(event.getTarget());
                        }
                        else {
                            doneMissions.add(event.getTarget());
                        }
                    }
                }
            }
        }
        // Publishes the open list for the rebuilt done lists. Until this runs, openTargets may
        // still be null.
        updateOpenTargets();
    }

    private void updateOpenTargets() {
        ArrayList<Target> result = new ArrayList<>();
        // The level is read through Db.getInstance()'s game round data, not from this instance. It
        // equals this.getLevel() only when that data holds this TargetDb.
        int currentUserLevel = Db.getInstance().gameRoundData.targetDb.getLevel();
        // A target in the primary list opens when it is not done, its open level is at or below
        // the current level, and all its prerequisites are in doneMissions. Bonus completions
        // never unlock these targets.
        for (Target target : targets) {
            if (doneMissions.contains(target.getId())) {
                continue;
            }
            if (target.getOpenAtLevel() <= currentUserLevel) {
                if (hasAll(target.getPrerequisiteTargets(), doneMissions, null)) {
                    // Resets the shared object's done flag, which getDoneTargets may have set to
                    // true.
                    target.setDone(false);
                    result.add(target);
                }
            }
        }
        // Bonus targets may take prerequisites from either done list. For example, 2020 needs 511,
        // a primary id, and 412 needs 411.
        for (Target target : bonusTargets) {
            if (doneBonusMissions.contains(target.getId())) {
                continue;
            }
            if (target.getOpenAtLevel() <= currentUserLevel) {
                if (hasAll(target.getPrerequisiteTargets(), doneMissions, doneBonusMissions)) {
                    target.setDone(false);
                    result.add(target);
                }
            }
        }

        // Make sure that this is not null
        openTargets.setValue(result);
    }

    /**
     * True if every prerequisite is found in one of the done lists.
     */
    private boolean hasAll(int[] prerequisites, ArrayList<Integer> done, ArrayList<Integer> extraDone) {
        // A null list and an empty array both mean there are no prerequisites. Example: {key01,
        // key02} with only 111 done fails on 112.
        if (prerequisites == null) {
            return true;
        }
        for (int id : prerequisites) {
            // An id counts as met when it is in done or, if extraDone is given, in extraDone. A
            // null extraDone limits the search to done.
            if (!done.contains(id) && (extraDone == null || !extraDone.contains(id))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Has the player done all mandatory missions?
     */
    public boolean hasFinishedFinal() {
        // keyFinish is 619, set in setUpTargets. This returns true only once that id is in
        // doneMissions.
        return (doneMissions.contains(keyFinish));
    }

    /**
     * Records every open target that is met right now and writes one event per completion. It then
     * queues at most one phase message and exactly one mission message for the whole batch, and
     * republishes best progress even when nothing finished.
     */
    void checkIfMissionDone() {
        GameRoundData gameRoundData = Db.getInstance().gameRoundData;

        // Only open targets are tested. A target with unmet prerequisites or a level above the
        // current one cannot complete here, even if its condition already holds.
        Target target = checkIfOneMissionsDone(gameRoundData);

        ArrayList<Target> doneTargets = null;
        boolean hasDonePrimaryMission = false;

        // Each pass records one target. Because the open list is refreshed before the next search,
        // targets unlocked by this completion are tested in the same call, so a chain of met
        // targets completes together.
        while (null != target) {
            // Collect the finished targets
            if (null == doneTargets) {
                doneTargets = new ArrayList<>();
            }
            doneTargets.add(target);
            if (target.isBonusMission()) {
                doneBonusMissions.add(target.getId());
                // Event - Bonus mission
                int level = gameRoundData.targetDb.getLevel();
                // A bonus completion leaves the level unchanged, so this event carries the current
                // level.
                Event event = new Event(Event.USER_BONUS_MISSION_DONE)
                        .setUserLevelAndTarget(level, target.getId());
                gameRoundData.eventDb.add(event);
            }
            else {
                doneMissions.add(target.getId());
                // Event - Mission finished
                int level = gameRoundData.targetDb.getLevel();
                // doneMissions already holds the new id, so the event carries the raised level:
                // the first primary completion is recorded at level 2.
                Event event = new Event(Event.USER_LEVEL_UP)
                        .setUserLevelAndTarget(level, target.getId());
                gameRoundData.eventDb.add(event);

                // This flag decides below whether the mission message names a level.
                hasDonePrimaryMission = true;
            }
            // Update the open targets so the finished one is not found again
            updateOpenTargets();
            target = checkIfOneMissionsDone(gameRoundData);
        }
        if (null != doneTargets) {
            OffGridApplication offGridApplication = OffGridApplication.getInstance();
            // The phase is computed once, after the whole batch. Two key missions finished
            // together therefore produce only one message, for the final phase.
            int newPhase = getPhase();
            // Phase 0 never produces a message.
            if (newPhase > 0) {
                // The phase message is skipped when an event of type USER_PHASE_UP already carries this
                // phase as its level, so a phase is announced at most once.
                if (!gameRoundData.eventDb.containsTypeAndLevel(Event.USER_PHASE_UP, newPhase)) {
                    String message = offGridApplication.getLocalizedString(R.string.generalPhaseN, newPhase);
                    OGMessage ogMessage = new OGMessage(message, Snackbar.LENGTH_INDEFINITE)
                            .setType(OGMessage.TYPE_PHASE_UP)
                            .setExtraInt(newPhase);
                    MessageQueue.addMessage(ogMessage);
                }
            }
            // When the batch held only bonus targets, the message is built without a level
            // argument and carries no extra int.
            if (!hasDonePrimaryMission) {
                String message = offGridApplication.getLocalizedString(R.string.eventFinishedMission);
                OGMessage ogMessage = new OGMessage(message, Snackbar.LENGTH_INDEFINITE)
                        .setType(OGMessage.TYPE_LEVEL_UP);
                MessageQueue.addMessage(ogMessage);
            } else {
                // This shows the level after the whole batch: with 3 ids done before and two
                // primary completions now, it shows 6.
                String message = offGridApplication.getLocalizedString(R.string.eventFinishedMission,
                        gameRoundData.targetDb.getLevel());
                OGMessage ogMessage = new OGMessage(message, Snackbar.LENGTH_INDEFINITE)
                        .setExtraInt(gameRoundData.targetDb.getLevel())
                        .setType(OGMessage.TYPE_LEVEL_UP);
                MessageQueue.addMessage(ogMessage);
            }
            // Called once, after all events of the batch have been added.
            gameRoundData.eventDb.triggerUpdated();
        }
        // Runs whether or not anything finished, so progress toward open targets is republished on
        // every check.
        updateBestProgress(gameRoundData);
    }

    /**
     * Takes the highest progress-to-maximum ratio among the open targets. Example: targets at 3 of
     * 10 and 1 of 2 give 0.5. The value starts at 0, so a null or empty open list publishes 0. A
     * maximum of 0 makes the float division give infinity or NaN, and Math.max passes NaN on.
     */
    void updateBestProgress(GameRoundData gameRoundData) {
        float progress = 0;
        ArrayList<Target> targets = openTargets.getValue();
        if (null != targets) {
            for (Target target : targets) {
                progress = Math.max(progress,
                        ((float) target.getProgress(gameRoundData, null) / (float) target.getMaxProgress(gameRoundData)));
            }
        }
        bestProgress.setValue(progress);
    }

    /**
     * Returns the first met target in open-list order, which puts primary targets before bonus
     * ones. Returns null when none is met or the list has not been set yet.
     */
    private Target checkIfOneMissionsDone(GameRoundData gameRoundData) {
        if (null != openTargets.getValue()) {
            for (Target target : openTargets.getValue()) {
                if (target.isDoneNow(gameRoundData, null)) {
                    return target;
                }
            }
        }
        return null;
    }

    /**
     * Builds the catalog phase by phase. The int arrays name ids of earlier targets, so each key
     * field must be assigned before any array that reads it; read earlier, it would still be 0.
     * From phase 2 on, the second argument is 0, a fixed number, or an offset from k, the target
     * count at the start of the phase.
     */
    private void setUpTargets() {
        /** Phase 1 targets */

        targets.add(new TargetFacPowerProdCount(110, 0, null,
                FacilityType.SOLAR_PANEL1,
                1).setPrimary());
        // getPhase needs both key01 and key02 done to leave phase 0, and 113 below waits for both.
        key01 = 111;
        targets.add(new TargetImproveFacTimes(key01, 0,  new int[]{110},
                1,
                1).setPrimary());
        key02 = 112;
        targets.add(new TargetFacPowerProdCount(key02, 0,  new int[]{110},
                FacilityType.SOLAR_PANEL1,
                5).setPrimary());

        targets.add(new TargetFacBuilt(113, 0, new int[]{key01, key02},
                new Integer[]{FacilityType.LITHIUM_MINE, FacilityType.GRAPHITE_MINE})
                .setPrimary());
        targets.add(new TargetInvEnergyMin(114, 0, new int[]{113}, 1).setPrimary());
        targets.add(new TargetInvEnergyEmpty(115, 0, new int[]{114}).setPrimary());

        targets.add(new TargetFacBuilt(116, 0, new int[]{115}, FacilityType.BATTERY_FACTORY).setPrimary());
        targets.add(new TargetInventory(117, 0, new int[]{115},
                Material.GRAPHITE,
                1).setPrimary());
        targets.add(new TargetInventory(118, 0, new int[]{115},
                Material.LITHIUM,
                1).setPrimary());
        key11 = 119;
        targets.add(new TargetInventory(key11, 0, new int[]{116, 117, 118},
                Material.BATTERY,
                1).setPrimary());

        // Extra missions
        targets.add(new TargetFacOutputMin(1100, 2, null,
                FacilityType.SOLAR_PANEL1,
                50));
        // These targets lack setPrimary but sit in the primary list. updateOpenTargets therefore
        // checks their prerequisites against doneMissions only.
        targets.add(new TargetDestroyFacility(1101, 3, new int[]{key02}));
        targets.add(new TargetAutomatic(1102, 3, new int[]{key01, key02}));
        targets.add(new TargetDisableFacility(1103, 3, new int[]{115}));

        /** Phase 2 targets */
        int k = targets.size();
        // Phase 1 adds fourteen targets, so k is 14 and m is 15 here. As a result 212 gets 20 and
        // 990 gets 15, and all these offsets shift if an earlier phase gains or loses a target.
        int m = k + 1;  // Mission nr
        Log.d("TARGET", "Phase 2:m=" + m + ", e=" + (m + 10));

        // Phase 2 starts from key11, 119, the inventory target for Material.BATTERY. Targets 210
        // to 213 form a chain that ends in key21.
        targets.add(new TargetFacsWithBattery(210, 0, new int[]{key11}, 5).setPrimary());
        targets.add(new TargetFacWithBatteries(211, 0, new int[]{210}, 10).setPrimary());
        targets.add(new TargetInvEnergyMin(212, k + 6, new int[]{211}, 50).setPrimary());
        key21 = 213;
        targets.add(new TargetInvEnergyEmpty(key21, 0, new int[]{212}).setPrimary());

        targets.add(new TargetFacBuilt(220, 0, new int[]{key11},
                new Integer[]{FacilityType.SANDPIT, FacilityType.SILICON_FACTORY}).setPrimary());
        targets.add(new TargetInventory(221, 0, new int[]{220},
                Material.SILICON,
                1).setPrimary());
        key22 = 222;
        targets.add(new TargetFacPowerProdCount(key22, 0, new int[]{221},
                FacilityType.SOLAR_PANEL2,
                1).setPrimary());

        // Extra mission
        targets.add(new TargetProdEnergy(910, k + 2,  new int[]{key11}, 300));
        targets.add(new TargetProdMaterial(970, k + 3,  new int[]{key11}, Material.GROUP_RAW, 100));
        targets.add(new TargetImproveFacTimes(990, m,
                new int[]{key11}, 2, 2));
        targets.add(new TargetImproveFacTimes(991, k + 4,
                new int[]{990},
                4, 4));

        /** Phase 3 targets */
        k = targets.size();
        // Phase 2 adds eleven targets, so k is 25 and m is 26 here. For example, 940 gets 40.
        m = k + 1;  // Mission nr
        Log.d("TARGET", "Phase 3:m=" + m + ", e=" + (m + 19));

        targets.add(new TargetFacBuilt(310, 0, new int[]{key21, key22},
                new Integer[]{FacilityType.COPPER_MINE, FacilityType.COPPER_FACTORY}).setPrimary());
        targets.add(new TargetInventory(311, 0, new int[]{310}, Material.CABLE, 10).setPrimary());
        key31 = 312;
        targets.add(new TargetGridFacCount(key31, 0, new int[]{311}, 2).setPrimary());
        targets.add(new TargetGridFacCount(940, k + 15, new int[]{key31}, 10));
        targets.add(new TargetInvEnergyMin(320, k + 13, new int[]{key21, key22}, 100).setPrimary());
        key32 = 321;
        targets.add(new TargetInvEnergyEmpty(key32, 0, new int[]{320}).setPrimary());

        key33 = 920;
        targets.add(new TargetGridPowerProd(key33, k + 15, new int[]{key21, key22}, 30).setPrimary());
        targets.add(new TargetGridEnergyCap(930, k + 11, new int[]{key21, key22}, 50));

        // Mines
        targets.add(new TargetFacOutputMin(1300, m,  new int[]{key21, key22}, FacilityType.RAW_ANY, R.string.facRawAny, 101));
        // Facility count
        targets.add(new TargetFacCount(960, k + 6,  new int[]{key21, key22}, 50));

        // Energy production
        targets.add(new TargetProdEnergy(911, m,  new int[]{key21, key22, 910}, 1000));
        targets.add(new TargetProdEnergy(912, k + 13,  new int[]{key21, key22}, 3000));
        // Improve level
        targets.add(new TargetImproveFacTimes(992, m,
                new int[]{key21, key22, 991}, 6, 6));
        targets.add(new TargetImproveFacTimes(993, k + 8,
                new int[]{992},
                8, 8));
        // Raw materials
        targets.add(new TargetProdMaterial(971, m,  new int[]{key21, key22, 970}, Material.GROUP_RAW, 1000));
        targets.add(new TargetProdMaterial(980, k + 3,  new int[]{key21, key22}, Material.GROUP_REFINED, 50));

        targets.add(new TargetGridFacConsumingCount(950, k + 3, new int[]{key21, key22}, 3));

        // Cables
        targets.add(new TargetCablesLength(770, k + 15,  new int[]{key21, key22}, 50));
        targets.add(new TargetGridPowerUsagePositiveBalance(880, k + 14,  new int[]{key21, key22}, 30));

        // Extra
        targets.add(new TargetRemoveConnection(1202, 3, new int[]{key21, key22, 311}));

        /** Phase 4 targets */
        k = targets.size();
        // Phase 3 adds twenty targets, so k is 45 and m is 46 here. For example, 750 gets m + 20,
        // which is 66.
        m = k + 1;  // Mission nr
        Log.d("TARGET", "Phase 4:m=" + m + ", e=" + (m + 34));

        // Storage
        targets.add(new TargetImproveStoragePercent(410, 0, new int[]{key31, key32, key33}, 4).setPrimary());
        key41 = 411;
        targets.add(new TargetImproveStoragePercent(key41, k + 25, new int[]{410}, 50).setPrimary());

        targets.add(new TargetInventory(420, 0, new int[]{key31, key32, key33}, Material.BEARING, 10).setPrimary());
        targets.add(new TargetFacPowerProdCount(421, 0, new int[]{420},
                FacilityType.WIND_TURBINE,
                1).setPrimary());
        key42 = 422;
        targets.add(new TargetGridFacTypeCount(key42, k + 28, new int[]{421},
                FacilityType.WIND_TURBINE,
                2).setPrimary());

        // Item conveyors
        targets.add(new TargetConnectMineAndFactory(430, 0, new int[]{key31, key32, key33}).setPrimary());
        targets.add(new TargetInventory(431, 0, new int[]{430},
                Material.ENGINE,
                1).setPrimary());
        targets.add(new TargetInventory(432, 0, new int[]{431, 420},
                Material.CONVEYOR_BELT,
                50).setPrimary());
        targets.add(new TargetConveyorCount(433, 0, new int[]{432}, 1).setPrimary());
        targets.add(new TargetConveyorChain2(434, k + 27, new int[]{433}).setPrimary());
        key43 = 435;
        targets.add(new TargetConveyorCount(key43, k + 28, new int[]{434}, 5).setPrimary());

        // Extra missions: Mines
        targets.add(new TargetFacTypesCount(760, k + 13, new int[]{key31, key32, key33},
                FacilityType.RAW_ANY,
                R.drawable.ic_mine,
                R.string.facRawAny,
                20));
        targets.add(new TargetGridWithDistance(750, m + 20, new int[]{key31, key32, key33}, 500));


        // Extra missions: Distribution
        targets.add(new TargetGridPowerProd(921, k + 8, new int[]{key31, key32, key33, 920}, 100));
        targets.add(new TargetGridPowerProd(922, k + 18, new int[]{921}, 300));

        targets.add(new TargetGridPowerUsagePositiveBalance(881, k + 13, new int[]{key31, key32, key33, 880}, 200));
        targets.add(new TargetGridEnergyCap(931, k + 4, new int[]{key31, key32, key33, 930}, 100));

        // Facility count
        targets.add(new TargetFacCount(961, k + 20, new int[]{key31, key32, key33, 960}, 200));

        // Energy production
        targets.add(new TargetProdEnergy(913, k + 1, new int[]{key31, key32, key33, 912}, 10000));
        targets.add(new TargetProdEnergy(914, k + 13, new int[]{913}, 30000));
        targets.add(new TargetProdEnergy(915, k + 20, new int[]{914}, 100000));

        // Level
        targets.add(new TargetImproveFacTimes(994, 0,
                new int[]{key31, key32, key33, 993}, 10, 10));
        targets.add(new TargetImproveFacTimes(995, k + 8,
                new int[]{994},
                12, 12));
        targets.add(new TargetImproveFacTimes(996, k + 16,
                new int[]{995},
                14, 14));
        targets.add(new TargetImproveFacTimes(997, k + 24,
                new int[]{996},
                16, 16));

        // Raw materials
        targets.add(new TargetProdMaterial(972, k + 3,  new int[]{key31, key32, key33, 971}, Material.GROUP_RAW, 5000));
        targets.add(new TargetProdMaterial(973, k + 20,  new int[]{972}, Material.GROUP_RAW, 10000));
        targets.add(new TargetProdMaterial(981, k + 4,  new int[]{key31, key32, key33, 980}, Material.GROUP_REFINED, 300));
        targets.add(new TargetProdMaterial(982, k + 21,  new int[]{981}, Material.GROUP_REFINED, 1000));

        // Grid facilities
        targets.add(new TargetGridFacCount(941, k + 27, new int[]{key31, key32, key33, 940}, 30));
        targets.add(new TargetGridFacConsumingCount(951, k + 6, new int[]{key31, key32, key33, 950}, 3));

        // Cables
        targets.add(new TargetCablesLength(771, k + 11,  new int[]{key31, key32, key33, 770}, 1000));
        targets.add(new TargetCablesLength(772, k + 23,  new int[]{771}, 3000));

        // Extra mission
        targets.add(new TargetFacOutputMin(1400, k + 25,  new int[]{key31, key32, key33}, FacilityType.FACTORY_ANY, R.string.facFactoryAny, 120));
        targets.add(new TargetFacOutputMin(1401, m,  new int[]{key31, key32, key33}, FacilityType.SOLAR_PANEL_ANY, R.string.facSolarPanelAny, 100));


        /** Phase 5 targets */
        k = targets.size();
        // Phase 4 adds thirty-five targets, so k is 80 here. The bonus targets below use k - 1,
        // which is 79. Adding to bonusTargets does not change k, which counts only the primary
        // list.
        m = k + 1;  // Mission nr
        Log.d("TARGET", "Phase 5:m=" + m + ", e=" + (m + 13));

        targets.add(new TargetFacBuilt(510, 0, new int[]{key41, key42, key43},
                FacilityType.RESEARCH_LAB).setPrimary());

        // Targets in bonusTargets leave the open list once their id is in doneBonusMissions, and
        // either done list can meet their prerequisites.
        bonusTargets.add(new TargetInventory(2010, k - 1, new int[]{510},
                Material.RESEARCH,
                100).setImproveBonus(
                        FacilityType.RESEARCH_LAB,
                        FacilityType.getTypeNameId(FacilityType.RESEARCH_LAB),
                1));
        bonusTargets.add(new TargetFacWithBatteries(2001, k - 1, new int[]{510, 211}, 100)
                .setImproveBonus(FacilityType.SOLAR_PANEL_ANY, R.string.facSolarPanelAny, 1));

        key51 = 511;
        targets.add(new TargetInventory(key51, k - 1, new int[]{510},
                Material.RESEARCH, 1000).setPrimary());
        bonusTargets.add(new TargetInventory(2020, k - 1, new int[]{key51},
                Material.RESEARCH,
                2000).setImproveBonus(
                        FacilityType.WIND_TURBINE_ANY,
                        R.string.facWindTurbineAny,
                1));

        // Extra
        targets.add(new TargetFacPowerProdCount(1500, k + 9, new int[]{key41, key42, key43},
                FacilityType.SOLAR_PANEL3, 10));
        targets.add(new TargetConveyorTotalLength(1501, k + 3, new int[]{key41, key42, key43}, 700));

        // Cables
        targets.add(new TargetGridWithDistance(751, k + 8, new int[]{key41, key42, key43, 750}, 1000));

        targets.add(new TargetGridPowerUsagePositiveBalance(882, k + 9, new int[]{key41, key42, key43, 881}, 500));
        targets.add(new TargetGridPowerProd(923, k + 13, new int[]{key41, key42, key43, 922}, 700));
        targets.add(new TargetProdEnergy(916, k + 11, new int[]{key41, key42, key43, 915}, 300000));

        targets.add(new TargetImproveFacTimes(998, 0,
                new int[]{key41, key42, key43, 997}, 18, 18));
        targets.add(new TargetProdMaterial(974, k + 4,
                new int[]{key41, key42, key43, 973}, Material.GROUP_RAW, 30000));
        targets.add(new TargetProdMaterial(983, k + 5,
                new int[]{key41, key42, key43, 982}, Material.GROUP_REFINED, 2000));
        targets.add(new TargetGridFacCount(942, 0, new int[]{key41, key42, key43, 941}, 70));
        targets.add(new TargetGridFacConsumingCount(952, 0, new int[]{key41, key42, key43, 951}, 20));
        targets.add(new TargetFacOutputMin(1503, m,  new int[]{key41, key42, key43}, FacilityType.WIND_TURBINE_ANY, R.string.facWindTurbineAny, 100));

        /**
         * Phase 6 targets
         */
        targets.add(new TargetFacBuilt(610, 0, new int[]{key51},
                FacilityType.TIME_MACHINE).setPrimary());
        // 613 is the id tested by getPhase and hasUserTriedToRunTimeMachine. Once it and every
        // earlier key id are done, getPhase returns at least 7, which turns on
        // mayBuildHighCapacityCable.
        keyTriedToRunTimeMachine = 613;
        targets.add(new TargetTryStartTimeMachine(keyTriedToRunTimeMachine, 0, new int[]{610}).setPrimary());
        targets.add(new TargetGridEnergyCap(932, 0, new int[]{610}, 500000));
        // Finish
        keyFinish = 619;
        // 619 opens only after 613, and hasFinishedFinal reports its completion.
        targets.add(new TargetStartTimeMachine(keyFinish, 0, new int[]{613}).setPrimary());
        targets.add(new TargetHighCapacityConnectionCount(720, 0, new int[]{613}, 1));

        // Bonus missions
        bonusTargets.add(new TargetImproveStoragePercent(412, 90,
                new int[]{411}, 500).setImproveBonus(FacilityType.WIND_TURBINE_ANY, R.string.facWindTurbineAny, 1));
        bonusTargets.add(new TargetGridWithDistance(752, 90, new int[]{751}, 2000)
                .setImproveBonus(FacilityType.SOLAR_PANEL_ANY, R.string.facSolarPanelAny,1));


        // Verify that no duplicated exist
        for (int n=0; n < targets.size() - 1; n++) {
            for (int i = n+1; i < targets.size(); i++) {
                if (targets.get(n).getId() == targets.get(i).getId()) {
                    String error = "Duplicate targets:" + targets.get(n).getId();
                    throw new RuntimeException(error);
                }
            }
        }
    }

    /** Phase 0 */
    int key01;
    int key02;
    /** Phase 1 */
    int key11;
    /** Phase 2 */
    int key21;
    int key22;
    /** Phase 3 */
    int key31;
    int key32;
    int key33;
    /** Phase 4 */
    int key41;
    int key42;
    int key43;
    /** Phase 5 */
    int key51;
    /** Tried to start the time machine */
    int keyTriedToRunTimeMachine;
    /** Phase 7 */
    int key71;

    /**
     * Set to 619 in setUpTargets and tested by hasFinishedFinal.
     */
    int keyFinish;

    /**
     * Java runs the field initializers before this body, so the lists exist when setUpTargets
     * fills them. Neither the done lists nor openTargets are filled here.
     */
    public TargetDb() {
        setUpTargets();
    }

    public boolean hasUserTriedToRunTimeMachine() {
        return doneMissions.contains(keyTriedToRunTimeMachine);
    }

    /**
     * True once getPhase reaches 7, that is, when 613 and every earlier key id are done.
     */
    public boolean mayBuildHighCapacityCable() {
        return getPhase() >= 7;
    }

    /**
     * Phases are tested in order, so a later key counts only when all earlier keys are done.
     * Example: with 111, 112 and 119 done but not 213, this returns 2. With 111 and 119 done but
     * not 112, it returns 0.
     */
    public int getPhase() {
        if (doneMissions.contains(key01) && doneMissions.contains(key02)) {
            // Completed phase 0
            if (!doneMissions.contains(key11)) {
                // Phase 1 lasts until key11, 119, is done.
                return 1;
            }
            else if (doneMissions.contains(key21) && doneMissions.contains(key22)) {
                // Completed phase 2
                if (doneMissions.contains(key31) && doneMissions.contains(key32) && doneMissions.contains(key33)) {
                    // Completed phase 3
                    if (doneMissions.contains(key41) && doneMissions.contains(key42) && doneMissions.contains(key43)) {
                        // Completed phase 4
                        if (!doneMissions.contains(key51)) {
                            // Phase 5 lasts until key51, 511, is done.
                            return 5;
                        }
                        else if (!doneMissions.contains(keyTriedToRunTimeMachine)) {
                            return 6;
                        }
                        else if (!doneMissions.contains(key71)) {
                            return 7;
                        }
                        else {
                            return 8;
                        }
                    }
                    else {
                        return 4;
                    }
                }
                else {
                    return 3;
                }
            }
            else {
                return 2;
            }
        }
        else {
            return 0;
        }
    }

    /**
     * Forces the first open target, a primary one if any remain, to count as done. openTargets is
     * read without a null or empty check, so a prior updateOpenTargets and at least one open
     * target are needed, otherwise get(0) throws.
     */
    public void debugFinishNextTarget() {
        ArrayList<Target> openTargets = this.openTargets.getValue();
        // The event records the level before the id is added, unlike checkIfMissionDone. It is a
        // USER_LEVEL_UP event and the id goes into doneMissions even when the target is a bonus
        // one.
        Event event = new Event(Event.USER_LEVEL_UP)
                .setUserLevelAndTarget(getLevel(), openTargets.get(0).getId());
        Db.getInstance().getGameRoundData().eventDb.add(event);
        doneMissions.add(openTargets.get(0).getId());
        checkIfMissionDone();
        // checkIfMissionDone refreshes the open list only when it finds a met target. If it finds
        // none, this call is what drops the forced target from the open list.
        updateOpenTargets();
    }

    /**
     * Adds the id only if it is absent, without writing an event or refreshing the open list. The
     * change shows up at the next updateOpenTargets.
     */
    public void debugTargetDone(int id) {
        if (!doneMissions.contains(id)) {
            doneMissions.add(id);
        }
    }

    public void debugTargetUndone(int targetId) {
        // The Integer cast selects remove(Object), so the id is removed by value instead of being
        // used as a list index. Only its first occurrence is removed, and nothing is refreshed.
        doneMissions.remove((Integer) targetId);
    }
}
