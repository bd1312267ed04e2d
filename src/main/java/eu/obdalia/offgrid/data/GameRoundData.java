/*
 * Holds one game round's state in seven stores (materials, facilities, connections, grids, user,
 * events, targets), saves it as a checksummed JSON file and advances production over elapsed time.
 * Saving runs toJSON on a background task that writes data.json. On a good read, load renames
 * data.json to workingdata.json and the previous working copy to olddata.json; when a file is
 * missing or unreadable it falls back through those copies. updateTo steps grids and facilities in
 * 10-minute chunks and adds the production to userDb. Building and destroying connections or
 * facilities rework grids, put refunds on the ground through closeFreePosNear, log events, save
 * and mark the server copy dirty; targetDb is never saved and is rebuilt from events.
 */
package eu.obdalia.offgrid.data;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;
import eu.obdalia.offgrid.util.Network;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GameRoundData {
    /**
     * Only this name is ever written. load renames it to WORKING_FILENAME after a good read, which
     * pushes the previous working copy to OLD_WORKING_FILENAME.
     */
    final static String FILENAME = "data.json";
    final static String WORKING_FILENAME = "workingdata.json";
    final static String OLD_WORKING_FILENAME = "olddata.json";


    /**
     * The six stores from materialDb to eventDb carry an isDirty flag that isDirty reads and
     * setNoDirty clears; targetDb is not consulted for either.
     */
    public MaterialDb materialDb = new MaterialDb();
    public FacilityDb facilityDb = new FacilityDb();
    public ConnectionDb connectionDb = new ConnectionDb();
    public GridDb gridDb = new GridDb();
    public UserDb userDb = new UserDb();
    public EventDb eventDb = new EventDb();
    public TargetDb targetDb = new TargetDb();

    /**
     * Unset (null) counts as dirty in isServerDirty, so a fresh instance reports dirty until a
     * load or setServerDirty(false) gives it a value.
     */
    MutableLiveData<Boolean> serverDirty = new MutableLiveData<>();
    /**
     * Millis of the first switch to dirty; kept across repeated setServerDirty(true) calls and
     * reset to 0 on false.
     */
    long serverDirtySince = 0;

    /**
     * Simulation clock in millis. toJSON stores it in whole seconds, so after a reload up to 999
     * ms of the last step is simulated again.
     */
    private long timeUpdated;
    /**
     * Millis of the last time updateTo logged production totals as events; also saved in whole
     * seconds.
     */
    private long lastScoreCalc;
    /**
     * Facility id a cable connection starts from; null or 0 means none. It is written with
     * postValue, so a new value appears only after the main thread runs the posted update.
     */
    private MutableLiveData<Integer> startConnectionFromFacility = new MutableLiveData<>();
    private MutableLiveData<Integer> startPlanConnectionFromFacility = new MutableLiveData<>();
    /**
     * Set by save and cleared in the task's finally block; a save requested in between is dropped,
     * not queued.
     */
    private boolean isSaving = false;
    /**
     * Guards archiveIfNeeded against re-entry; cleared when that method returns.
     */
    boolean isArchiving = false;

    private String gameId;
    /**
     * Random value in [0, 1) drawn by restart and stored as seed; the checksum includes it only
     * for save version 10 and later.
     */
    private double initialSeed;

    GameRoundData() {
    }

    /**
     * The game counts as dirty when any one of the six persisted stores is; targetDb is not
     * checked because it is not saved.
     */
    private boolean isDirty() {
        if (materialDb.isDirty) {
            return true;
        }
        if (facilityDb.isDirty) {
            return true;
        }
        if (connectionDb.isDirty) {
            return true;
        }
        if (gridDb.isDirty) {
            return true;
        }
        if (userDb.isDirty) {
            return true;
        }
        if (eventDb.isDirty) {
            return true;
        }

        return false;
    }

    /**
     * Called once the stores match what is on disk: after a checksum-verified load and after the
     * background write.
     */
    private void setNoDirty() {
        materialDb.isDirty = false;
        facilityDb.isDirty = false;
        connectionDb.isDirty = false;
        gridDb.isDirty = false;
        userDb.isDirty = false;
        eventDb.isDirty = false;
    }

    /**
     * Null, the value before anything is set, is read as dirty.
     */
    public boolean isServerDirty() {
        return serverDirty.getValue() == null || serverDirty.getValue();
    }

    /**
     * Example: true at t=1000 and then true at t=5000 keeps serverDirtySince at 1000, and false
     * resets it to 0. LiveData.setValue must run on the main thread.
     */
    public void setServerDirty(boolean isServerDirty) {
        if (isServerDirty && serverDirtySince == 0) {
            serverDirtySince = System.currentTimeMillis();
        }
        if (!isServerDirty) {
            serverDirtySince = 0;
        }
        this.serverDirty.setValue(isServerDirty);
    }

    public long getServerDirtySince() {
        return serverDirtySince;
    }

    /**
     * Entry point for callers after a change; nothing is written when every persisted store is
     * clean.
     */
    public void saveIfDirty() {
        Log.d("OGIO", "GRD saveIfDirty");
        if (isDirty()) {
            save();
        }
    }

    /**
     * Returns at once. The JSON is built and written on an AsyncTask thread, and a second call
     * before that finishes does nothing.
     */
    void save() {
        if (isSaving) {
            return;
        }
        isSaving = true;

        Log.d("OGIO", "GRD save started");
        // Execute asynchronously
        new SaveAsyncTask().execute();
    }

    /**
     * Minimal game reference sent with archive requests.
     */
    public JSONObject toJSONIdOnly() throws JSONException {
        Log.d("OGIO", "GRD toJSONIdOnly");
        JSONObject root = new JSONObject();
        root.put("id", gameId);
        return root;
    }

    /**
     * Each store adds its own bytes to one MD5 digest through calcChecksum before its JSON goes
     * in. The hex digest is stored under cs, and loadFromJson recomputes it. The fields from
     * updated to id are stored but not hashed, so they can differ without failing the check.
     */
    public JSONObject toJSON() throws JSONException, NoSuchAlgorithmException {
        Log.d("OGIO", "GRD toJSON");
        JSONObject root = new JSONObject();

        MessageDigest digest = MessageDigest.getInstance("MD5");
        // Scratch arrays reused for every number fed to the digest; each wrap writes the new value
        // into them.
        byte [] intBytes = new byte[4];
        byte [] longBytes = new byte[8];

        root.put("ver", Constants.SAVE_VERSION);//version of serialization of this db
        digest.update(ByteBuffer.wrap(intBytes).putInt(Constants.SAVE_VERSION));

        long timeNow = System.currentTimeMillis();
        root.put("time", timeNow);
        digest.update(ByteBuffer.wrap(longBytes).putLong(timeNow));

        materialDb.calcChecksum(Constants.SAVE_VERSION, digest);
        root.put("mat", materialDb.toJSON());

        facilityDb.calcChecksum(Constants.SAVE_VERSION, digest);
        root.put("fac", facilityDb.toJSON());

        connectionDb.calcChecksum(Constants.SAVE_VERSION, digest);
        root.put("conn", connectionDb.toJSON());

        gridDb.calcChecksum(Constants.SAVE_VERSION, digest);
        root.put("grid", gridDb.toJSON());

        userDb.calcChecksum(Constants.SAVE_VERSION, digest);
        root.put("user", userDb.toJSON());

        eventDb.calcChecksum(Constants.SAVE_VERSION, digest);
        root.put("events", eventDb.toJSON());

        //save full seconds for timeUpdated
        root.put("updated", timeUpdated / 1000);
        root.put("updsc", lastScoreCalc / 1000);
        // org.json drops the key when the value is null, and loadFromJson then falls back to 0,
        // which also means no start facility.
        root.put("stateStartFac", startConnectionFromFacility.getValue());
        // Null is dropped the same way and reloads as false.
        root.put("serverDirty", serverDirty.getValue());
        root.put("serverDirtySince", serverDirtySince);

        // A null id is dropped too and is read back as null, so the round stays without an id.
        root.put("id", gameId);
        Log.d("ACCOUNT", "Wrote gameId to json:" + gameId);
        root.put("seed", initialSeed);
        digest.update(ByteBuffer.wrap(longBytes).putDouble(initialSeed));

        //Calculate and set checksum
        StringBuilder checksum = new StringBuilder();
        // Two lowercase hex digits per byte, so MD5's 16 bytes give a 32-character string; a
        // negative byte such as -1 prints as ff.
        for (byte b : digest.digest()) {
            checksum.append(String.format("%02x", b));
        }
        root.put("cs", checksum.toString());

        return root;
    }

    /**
     * Deletes all three save copies. The boolean results of delete are not checked, and the
     * in-memory state is left unchanged.
     */
    public static void clearFiles() {
        Log.d("OGIO", "GRD removing files");
        File dir = OffGridApplication.getInstance().getFilesDir();
        File tmp = new File(dir, OLD_WORKING_FILENAME);
        if (tmp.exists()) {
            tmp.delete();
        }

        tmp = new File(dir, WORKING_FILENAME);
        if (tmp.exists()) {
            tmp.delete();
        }


        tmp = new File(dir, FILENAME);
        if (tmp.exists()) {
            tmp.delete();
        }
    }

    /**
     * Tries data.json, then workingdata.json, then olddata.json. An IOException from reading, or a
     * parse error reported inside loadFromJsonString, moves on to the next file. A checksum
     * mismatch is reported inside loadFromJson and returns normally, so it counts as loaded here.
     * If no file exists, the state is left as it is and no message is shown.
     */
    public void load() {
        Log.d("OGIO", "GRD starting load");
        try {
            try {
                tryLoad(FILENAME);
                Log.d("FILE OGIO", "Successfully loaded data from latest save file");
                //We have successfully loaded latest file
                //Rotate files: working copy becomes old copy, latest becomes working copy
                File dir = OffGridApplication.getInstance().getFilesDir();
                // Clearing the oldest copy first leaves its name free for the working copy's
                // rename.
                File oldTmp = new File(dir, OLD_WORKING_FILENAME);
                if (oldTmp.exists()) {
                    oldTmp.delete();
                }
                File workTmp = new File(dir, WORKING_FILENAME);
                if (workTmp.exists()) {
                    workTmp.renameTo(oldTmp);
                }
                // After this rename data.json is gone until the next save. A later load that finds
                // no new save therefore reaches workingdata.json through FileNotFoundException.
                File latestTmp = new File(dir, FILENAME);
                if (latestTmp.exists()) {
                    latestTmp.renameTo(workTmp);
                }

            } catch (FileNotFoundException toTest) {
                try {
                    tryLoad(WORKING_FILENAME);
                    Log.d("FILE OGIO", "Successfully loaded data from known working file");
                } catch (FileNotFoundException old) {
                    //Last resort load the known good copy
                    try {
                        tryLoad(OLD_WORKING_FILENAME);
                        Log.d("FILE OGIO", "Successfully loaded data from old working file");
                    } catch (FileNotFoundException e) {
                        //No save file found
                    } catch (IOException e) {
                        // When the last copy fails, its message stays up indefinitely and the
                        // in-memory state stays as it was.
                        String msg = OffGridApplication.getInstance().getLocalizedString(R.string.dbLoadFailOld, e.getMessage());
                        MessageQueue.addMessage(new Message(msg, Snackbar.LENGTH_INDEFINITE));
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    // The working copy failed, so a shorter message is shown and the oldest copy
                    // is tried next.
                    String msg = OffGridApplication.getInstance().getLocalizedString(R.string.dbLoadFailTested, e.getMessage());
                    MessageQueue.addMessage(new Message(msg, Snackbar.LENGTH_LONG));
                    e.printStackTrace();
                    try {
                        tryLoad(OLD_WORKING_FILENAME);
                        Log.d("FILE OGIO", "Successfully loaded data from old working file");
                    } catch (FileNotFoundException e2) {
                        //No old save file found
                    } catch (IOException e2) {
                        String msg2 = OffGridApplication.getInstance().getLocalizedString(R.string.dbLoadFailOld, e2.getMessage());
                        MessageQueue.addMessage(new Message(msg2, Snackbar.LENGTH_INDEFINITE));
                        e2.printStackTrace();
                    }
                }
            }

        } catch (IOException e) {
            // For a data.json that fails to parse, the user has already seen dbLoadFail from
            // loadFromJsonString; this adds a second message before running the same fallback
            // chain as above.
            String msg = OffGridApplication.getInstance().getLocalizedString(R.string.dbLoadFailLatest, e.getMessage());
            MessageQueue.addMessage(new Message(msg));
            e.printStackTrace();

            try {
                tryLoad(WORKING_FILENAME);
                Log.d("FILE OGIO", "Successfully loaded data from known working file");
            } catch (FileNotFoundException old) {
                //Last resort load the known good copy
                try {
                    tryLoad(OLD_WORKING_FILENAME);
                    Log.d("FILE OGIO", "Successfully loaded data from old working file");
                } catch (FileNotFoundException e2) {
                    //No old save file found
                } catch (IOException e3) {
                    String msg2 = OffGridApplication.getInstance().getLocalizedString(R.string.dbLoadFailOld, e3.getMessage());
                    MessageQueue.addMessage(new Message(msg2, Snackbar.LENGTH_INDEFINITE));
                    e3.printStackTrace();
                }
            } catch (IOException e2) {
                String msg2 = OffGridApplication.getInstance().getLocalizedString(R.string.dbLoadFailTested, e2.getMessage());
                MessageQueue.addMessage(new Message(msg2, Snackbar.LENGTH_LONG));
                e2.printStackTrace();
                try {
                    tryLoad(OLD_WORKING_FILENAME);
                    Log.d("FILE OGIO", "Successfully loaded data from old working file");
                } catch (FileNotFoundException e3) {
                    //No old save file found
                } catch (IOException e3) {
                    String msg3 = OffGridApplication.getInstance().getLocalizedString(R.string.dbLoadFailOld, e3.getMessage());
                    MessageQueue.addMessage(new Message(msg3, Snackbar.LENGTH_INDEFINITE));
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * load treats a FileNotFoundException from here as a missing copy and any other IOException as
     * a broken one.
     */
    private void tryLoad(String filename) throws IOException {
        Log.d("FILE OGIO", "Trying to load from " + filename);
        loadFromJsonString(Db.readFromFile(filename));
    }

    /**
     * Turns parse and digest errors into an IOException after queueing dbLoadFail, so load moves
     * on to the next copy. A checksum mismatch throws nothing and never reaches this catch.
     */
    private void loadFromJsonString(String dbString) throws IOException {
        try {
            loadFromJson(new JSONObject(dbString));
        } catch (JSONException | NoSuchAlgorithmException e) {
            String msg = OffGridApplication.getInstance().getLocalizedString(R.string.dbLoadFail, e.getMessage());
            MessageQueue.addMessage(new Message(msg));
            e.printStackTrace();
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Every store is first built as a candidate, and the live stores change only if the recomputed
     * checksum matches cs, so a rejected file leaves the current game untouched. A missing ver,
     * time, mat, fac, conn, grid, events, user or cs key throws JSONException. serverDirty is set
     * with setValue, so this must run on the main thread.
     */
    public void loadFromJson(JSONObject root) throws NoSuchAlgorithmException, JSONException {
        Log.d("OGIO", "GRD reading from json");
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte [] intBytes = new byte[4];
        byte [] longBytes = new byte[8];

        int version = root.getInt("ver");

        digest.update(ByteBuffer.wrap(intBytes).putInt(version));

        long jsonTime = root.getLong("time");
        digest.update(ByteBuffer.wrap(longBytes).putLong(jsonTime));

        MaterialDb matDbCandidate = new MaterialDb(version, root.getJSONArray("mat"));
        matDbCandidate.calcChecksum(version, digest);
        matDbCandidate.roundAmount();

        FacilityDb facDbCandidate = new FacilityDb(version, root.getJSONArray("fac"));
        facDbCandidate.calcChecksum(version, digest);

        // The connection and grid candidates are built from facDbCandidate, so facilities must be
        // parsed first and the grid after the connections.
        ConnectionDb connDbCandidate = new ConnectionDb(version, root.getJSONArray("conn"), facDbCandidate);
        connDbCandidate.calcChecksum(version, digest);
        connDbCandidate.adjustDirectionIfNeeded(facDbCandidate);

        GridDb gridDbCandidate = new GridDb(version, root.getJSONArray("grid"));
        gridDbCandidate.calcChecksum(version, digest);
        gridDbCandidate.initializePowerFromFacAndConn(facDbCandidate, connDbCandidate);

        EventDb eventDbCandidate = new EventDb(version, root.getJSONArray("events"));
        eventDbCandidate.calcChecksum(version, digest);
        eventDbCandidate.bugWorkaroundRemoveExcessEvents();

        UserDb userDbCandidate = new UserDb(version, root.getJSONObject("user"));
        userDbCandidate.calcChecksum(version, digest);

        // updated is in whole seconds. If that value times 1000 exceeds ten times the current
        // clock, the file is rejected with a JSONException, which load treats as a broken file.
        long candidateTime = root.optLong("updated", 0) * 1000;
        if (candidateTime > System.currentTimeMillis() * 10) {
            throw new JSONException("Invalid checksum of data. Can not load it.");
        }
        long updscTime = root.optLong("updsc", 0) * 1000;
        // Missing keys fall back to 0 or false, which matches the keys toJSON drops for null
        // values.
        int stateStartFac = root.optInt("stateStartFac", 0);
        boolean serverDirty = root.optBoolean("serverDirty", false);
        long serverDirtySince = root.optLong("serverDirtySince", 0);

        String gameId = root.optString("id", null);
        Log.d("ACCOUNT", "Read gameId from json:" + gameId);

        double seed = root.optDouble("seed", 0);
        // For files below version 10, for example version 9, the seed is still read, but the check
        // does not catch a changed seed.
        if (version >= 10) {
            //the seed is part of the checksum from version 10
            digest.update(ByteBuffer.wrap(longBytes).putDouble(seed));
        }

        String ourChecksum = root.getString("cs");
        StringBuilder checksum = new StringBuilder();
        for (byte b : digest.digest()) {
            checksum.append(String.format("%02x", b));
        }
        // After the swap, targetDb is rebuilt from the event candidate. setNoDirty marks the
        // stores clean because they now equal the file.
        if (ourChecksum.equals(checksum.toString())) {
            Log.d("OGIO", "Parsed json. Loaded " + facDbCandidate.getSize() + " facilities");
            this.gameId = gameId;
            this.initialSeed = seed;
            materialDb.replace(matDbCandidate);
            facilityDb.replace(facDbCandidate);
            connectionDb.replace(connDbCandidate);
            gridDb.replace(gridDbCandidate);
            userDb.replace(userDbCandidate);
            eventDb.replace(eventDbCandidate);
            targetDb.initializeFromEvents(eventDbCandidate);
            setNoDirty();
            timeUpdated = candidateTime;
            lastScoreCalc = updscTime;
            // Posted rather than set, so observers see the restored start facility only after the
            // main thread handles it. A 0 is posted as is, and tryBuildConnection treats it as
            // none.
            startConnectionFromFacility.postValue(stateStartFac);
            this.serverDirtySince = serverDirtySince;
            this.serverDirty.setValue(serverDirty);
            checkLevelUp();
        } else {
            //checksum mismatch
            OffGridApplication app = OffGridApplication.getInstance();
            MessageQueue.addMessage(new Message(app.getLocalizedString(R.string.dbLoadFailChecksum)));
            Log.d("LIVETEST", "Checksum was incorrect");
        }
    }

    private void updateToNow() {
        Log.d("OGIO", "GRD updateToNow");
        long timeNow = System.currentTimeMillis();
        updateTo(timeNow);
    }

    /**
     * Skipped when there is no game id or the last step was under 60 s ago. For example, 30 s
     * after timeUpdated nothing happens; 90 s after it, one 90 s chunk runs.
     */
    public void updateIfNeeded() {
        long timeNow = System.currentTimeMillis();
        //no reason to update until the game has an id
        if (hasGameId() && !updatedRecently(timeNow)) {
            updateTo(timeNow);
            materialDb.triggerUpdatedFac();
            facilityDb.triggerUpdated();
        }
    }

    private boolean updatedRecently(long timeNow) {
        return timeUpdated > timeNow - 60 * 1000;
    }

    /**
     * Splits the gap since timeUpdated into chunks of at most 10 minutes. For example, 25 minutes
     * gives chunks of 10, 10 and 5 minutes, which is 0.1667, 0.1667 and 0.0833 hours. A gap of 0
     * still runs one chunk of 0 hours because the loop is do-while. A timeTo before timeUpdated
     * throws.
     */
    private void updateTo(long timeTo) {
        double hours = (timeTo - timeUpdated) / 3600000.0;
        if (hours < 0) {
            throw new RuntimeException("Time going backwards");
        }


        final long millisperupdate = 10 * 60 * 1000;//update in 10minute chunks;
        // Collects material and energy produced over all chunks; it is handed to userDb once at
        // the end.
        UpdateCounter diff = new UpdateCounter();
        long newTimeUpdated = timeUpdated;
        do {
            long updatetime = Math.min(millisperupdate, timeTo - newTimeUpdated);
            hours = updatetime / 3600000.0;
            newTimeUpdated += updatetime;

            // In each chunk every grid runs first. Its producers advance only when the grid
            // reports a nonzero hoursUsed, and facilities outside grids follow.
            for (Grid grid : gridDb.getAll()) {
                double hoursUsed = grid.updateTo(hours, diff);
                if (hoursUsed != 0) {
                    //grid has used power. Now update producers
                    facilityDb.updateProdInGridTo(grid.getId(), hoursUsed, hours, materialDb, connectionDb, diff);
                }
            }

            facilityDb.updateStandaloneTo(hours, materialDb, connectionDb, diff);
        } while (newTimeUpdated < timeTo);

        //Add produced counters to userDb
        userDb.addUpdateCounter(diff);

        // At most one stats pass per 4 hours of game clock. The events carry userDb's running
        // totals, and amounts not above 1.0 / Constants.JSON_POS_DECIMALS are skipped.
        if (timeTo > lastScoreCalc + 4 * 60 * 60 * 1000) {
            //Add energy and mat to score if it is time
            if (userDb.getTotalProducedEnergy() > 1.0 / Constants.JSON_POS_DECIMALS) {
                eventDb.add(new Event(Event.STAT_PRODUCED_ENERGY_TOTAL, Event.PERFORMER_CLIENT).setAmount(userDb.getTotalProducedEnergy()));
            }
            if (userDb.getTotalProducedMaterial() > 1.0 / Constants.JSON_POS_DECIMALS) {
                eventDb.add(new Event(Event.STAT_PRODUCED_MATERIAL_TOTAL, Event.PERFORMER_CLIENT).setAmount(userDb.getTotalProducedMaterial()));
            }

            lastScoreCalc = timeTo;
        }

            //Done and set the new update time
        timeUpdated = timeTo;
        // Observers are notified only after timeUpdated has moved to timeTo.
        facilityDb.triggerUpdated();
        gridDb.triggerUpdated();
        materialDb.triggerUpdatedFac();
        materialDb.triggerUpdatedGround();
        materialDb.triggerUpdatedInv();
        userDb.triggerUpdated();
    }

    /**
     * Per-update tally passed down to grids and facilities; material amounts are keyed by material
     * type.
     */
    class UpdateCounter {
        public SparseArray<Double> materialProduced;
        double energyProduced;

        UpdateCounter() {
            materialProduced = new SparseArray<>();
            energyProduced = 0;
        }

        /**
         * A type seen for the first time starts at 0.0; adding 2.5 twice to type 3 leaves 5.0.
         */
        public void addMaterialProduced(int materialType, double amount) {
            materialProduced.put(materialType,
                    materialProduced.get(materialType, 0.0) + amount);
        }

        /**
         * Adds into the destination per key without clearing it, so existing entries grow and new
         * keys are created.
         */
        public void addTo(SparseArray<Double> destMatDiff) {
            for (int i = 0 ; i < materialProduced.size(); i++) {
                int key = materialProduced.keyAt(i);

                destMatDiff.put(key,
                        destMatDiff.get(key, 0.0) + materialProduced.valueAt(i));
            }
        }
    }
    /**
     * Moves timeUpdated, lastScoreCalc, positive facility timeImproved values and every event's
     * deviceTime back by the given hours, then simulates up to now, so the game behaves as if that
     * time had passed. Example: hours 2 subtracts 7,200,000 ms from each.
     */
    public void fakeTime(double hours) {
        Log.e("FAKE", "Fake time:" + hours);
        timeUpdated -= hours * 3600 * 1000;
        lastScoreCalc -= hours * 3600 * 1000;
        SparseArray<Facility> facs = facilityDb.getAll();
        for (int i = 0 ; i < facs.size(); i++) {
            if (facs.valueAt(i).timeImproved > 0) {
                facs.valueAt(i).timeImproved -= hours * 3600 * 1000;
            }
        }
        for (Event ev : eventDb.getAll()) {
            ev.deviceTime -= hours * 3600 * 1000;
        }
        this.updateToNow();
    }

    /**
     * A grid id of 0 or below means the facility is in no grid. If both share a grid, only its
     * energy maximum is recomputed. If they are in two grids, b's grid merges into a's and is
     * removed. If only one is in a grid, the other facility joins it. If neither is, a new grid
     * holds both.
     */
    public void updateGridOnConnectedFacilities(int aFacId, int bFacId) {
        long time = System.currentTimeMillis();

        Facility aFac = facilityDb.get(aFacId);
        Facility bFac = facilityDb.get(bFacId);
        if (aFac.getInGrid() == bFac.getInGrid() && aFac.getInGrid() > 0) {
            //inside the same grid. Only have to update the grid
            Grid grid = gridDb.get(aFac.getInGrid());
            grid.updateEnergyMax(facilityDb);
        } else if (aFac.getInGrid() > 0 && bFac.getInGrid() > 0) {
            //merge grids
            Grid grida = gridDb.get(aFac.getInGrid());
            Grid gridb = gridDb.get(bFac.getInGrid());

            grida.merge(gridb, facilityDb);
            grida.updateEnergyMax(facilityDb);
            // gridb is dropped only after its facilities have been merged into grida.
            gridDb.remove(gridb);

        } else if (aFac.getInGrid() > 0) {
            //append facility to existing grid
            Grid grid = gridDb.get(aFac.getInGrid());

            grid.addFac(bFac);
            grid.updateEnergyMax(facilityDb);

        } else if (bFac.getInGrid() > 0) {
            //append facility to existing grid
            Grid grid = gridDb.get(bFac.getInGrid());

            grid.addFac(aFac);
            grid.updateEnergyMax(facilityDb);

        } else {
            //make new grid
            Grid grid = gridDb.add();
            grid.addFac(aFac);
            grid.addFac(bFac);
            grid.updateEnergyMax(facilityDb);
        }
        facilityDb.triggerUpdated();
        gridDb.triggerUpdated();
    }

    public LiveData<Integer> getStartConnectionFromFacility() {
        return startConnectionFromFacility;
    }

    /**
     * 0 clears the selection by posting null. postValue applies the value later on the main
     * thread, so a getValue right after this call on that thread still returns the previous id.
     */
    public void setStartConnectionFromFacility(int startConnectionFromFacilityFacId) {
        if (startConnectionFromFacilityFacId == 0) {
            this.startConnectionFromFacility.postValue(null);
        } else {
            this.startConnectionFromFacility.postValue(startConnectionFromFacilityFacId);
        }
    }

    public LiveData<Integer> getStartPlannedConnectionFromFacility() {
        return startPlanConnectionFromFacility;
    }

    /**
     * Follows the same 0-to-null rule and delayed postValue as setStartConnectionFromFacility, for
     * the planned-connection selection.
     */
    public void setStartPlannedConnectionFromFacility(int startConnectionFromFacilityFacId) {
        if (startConnectionFromFacilityFacId == 0) {
            this.startPlanConnectionFromFacility.postValue(null);
        } else {
            this.startPlanConnectionFromFacility.postValue(startConnectionFromFacilityFacId);
        }
    }

    /**
     * Needs a start facility, where null and 0 both mean none. Fails when bFac is null, is the
     * start facility, lies so close that the distance truncates to 0, or when the inventory holds
     * less of Material.CABLE than the length.
     */
    public boolean tryBuildConnection(Facility bFac, boolean auto) {
        if (getStartConnectionFromFacility().getValue() == null || getStartConnectionFromFacility().getValue() == 0) {
            //no start facility selected
            return false;
        } else {
            //Building a connection
            if (bFac == null) {
                //user clicked empty space
                return false;
            } else {
                //Make sure the two facilities are not the same
                if (getStartConnectionFromFacility().getValue() != bFac.getId()) {

                    Facility aFac = facilityDb.get(getStartConnectionFromFacility().getValue());

                    // The distance is truncated to whole units: 0.7 gives 0 and is rejected, and
                    // 120.9 needs 120 cable.
                    int length = (int) GeoUtil.distance(aFac.getPos(),
                            bFac.getPos());
                    if (length == 0) {
                        //impossible connection
                        return false;
                    }

                    // One unit of Material.CABLE per unit of length, so a length of 120 needs at
                    // least 120.
                    double materialAmount = materialDb.getAmountInInventory(Material.CABLE);
                    if (materialAmount < length) {
                        //not enough material to build this connection
                        return false;
                    }


                    // Production up to now is applied before the new connection changes the grids,
                    // so the elapsed time is simulated on the old layout.
                    updateIfNeeded();
                    //Its a different facilities
                    boolean built = connectionDb.addConnection(Connection.CABLE,
                            getStartConnectionFromFacility().getValue(), bFac.getId(), facilityDb);
                    if (built) {
                        //we avoided planning a connection and now build it
                        connectionDb.removePlannedConnection(getStartConnectionFromFacility().getValue(), bFac.getId());
                        connectionDb.triggerUpdated();
                        materialDb.removeFromInventory(Material.CABLE, length);
                        materialDb.triggerUpdatedInv();

                        // When this runs on the main thread the cleared value is not yet visible,
                        // so the getValue in the next call still yields the start facility id.
                        setStartConnectionFromFacility(0);

                        updateGridOnConnectedFacilities(bFac.getId(), getStartConnectionFromFacility().getValue());
                        eventDb.add(new Event(Event.FINISH_NEW_CONNECTION,
                                auto ? Event.PERFORMER_AUTO : Event.PERFORMER_USER).setFacility(bFac));

                        eventDb.triggerUpdated();
                        checkLevelUp();
                        setServerDirty(true);
                        saveIfDirty();
                        return true;
                    }

                    // A refused addConnection leaves the selection as it is and still saves any
                    // pending changes.
                    saveIfDirty();
                }

                //Either failure or connecting two of the same facilities
                return false;
            }
        }
    }

    /**
     * Clears the six persisted stores, rebuilds targets from the now empty events, drops the game
     * id and draws a new seed. Files are not touched. With no id, updateIfNeeded and
     * archiveIfNeeded do nothing until generateGameIdIfNeeded runs.
     */
    public void restart() {
        materialDb.clear();
        facilityDb.clear();
        connectionDb.clear();
        gridDb.clear();
        userDb.clear();
        eventDb.clear();
        OffGridApplication app = OffGridApplication.getInstance();
        MessageQueue.addMessage(new Message(app.getLocalizedString(R.string.debugRestart)));

        facilityDb.triggerUpdated();
        connectionDb.triggerUpdated();
        gridDb.triggerUpdated();
        userDb.triggerUpdated();
        eventDb.triggerUpdated();
        targetDb.initializeFromEvents(eventDb);

        gameId = null;
        initialSeed = (new Random()).nextDouble();
        Log.d("ACCOUNT", "restart:Set gameId to null");
    }

    /**
     * Keeps an existing id, but always saves and marks the server data dirty. A new id starts the
     * round's clock now.
     */
    void generateGameIdIfNeeded() {
        if (gameId == null) {
            //create id for this game
            gameId = UUID.randomUUID().toString();
            // Starting the clock here stops the first updateTo from simulating the whole span
            // since the previous timeUpdated, which is 0 on a fresh instance.
            timeUpdated = System.currentTimeMillis();
        }
        Log.d("ACCOUNT", "generate: New gameId:" + gameId);
        save();
        setServerDirty(true);
        checkLevelUp();
    }

    /**
     * Also runs after each load, connection build and non-planned destroy, so mission progress
     * follows the stored events.
     */
    public void checkLevelUp() {
        targetDb.checkIfMissionDone();
    }

    /**
     * Finds a spot at least Constants.MIN_DISTANCE from every material and facility within the
     * user's range of position. The position itself is returned when its nearest item is farther
     * than that. Otherwise rings of radius range/10, 2·range/10 and so on up to range are tried at
     * 32 angles each, 11.25° apart, and the first free point is returned. With forceFound, a
     * random point on the range/5 ring is returned instead of null, without a collision check.
     */
    public LatLng closeFreePosNear(LatLng position, boolean forceFound) {
        double range = Db.getInstance().getUserRange();
        LatLngBounds bounds = GeoUtil.getBoundingBox(position, range);

        List<LatLngDist> itemDists = new ArrayList<>();
        for (Material mat : materialDb.getAllIn(bounds)) {
            itemDists.add(new LatLngDist(mat.getPos(), GeoUtil.distance(position, mat.getPos())));
        }

        for (Facility fac : facilityDb.getAllIn(bounds)) {
            itemDists.add(new LatLngDist(fac.getPos(), GeoUtil.distance(position, fac.getPos())));
        }

        // Sorted by ascending distance, so the first entry decides the quick check below and the
        // inner loop can stop early.
        Collections.sort(itemDists, new Comparator<LatLngDist>() {
            @Override
            public int compare(LatLngDist matDist, LatLngDist t1) {
                return Float.compare(matDist.distance, t1.distance);
            }
        });

        if (itemDists.size() == 0 || itemDists.get(0).distance > Constants.MIN_DISTANCE) {
            return position;
        }

        double searchStep = range / 10;
        for (double ringRange = searchStep; ringRange <= range; ringRange += searchStep) {
            // Latitude and longitude spans for the ring, computed at this latitude; sin and cos of
            // the angle scale them to place each candidate point.
            double latRange = GeoUtil.latDiff(position.latitude, ringRange);
            double lngRange = GeoUtil.lngDiff(position.latitude, ringRange);

            double searchStepAngle = Math.PI * 2 / 32;
            for (double angle = 0; angle < 2 * Math.PI; angle += searchStepAngle) {
                LatLng mayBePos = new LatLng(position.latitude + Math.sin(angle) * latRange,
                        position.longitude + Math.cos(angle) * lngRange);

                // Items are sorted by distance, and a candidate lies about ringRange from
                // position. An item at MIN_DISTANCE + ringRange or more therefore cannot be within
                // MIN_DISTANCE of it, so the loop stops there, or as soon as the candidate
                // collides.
                for (int i = 0; i < itemDists.size() && mayBePos != null && itemDists.get(i).distance < Constants.MIN_DISTANCE + ringRange; i++) {
                    LatLng p = itemDists.get(i).latLng;
                    if (GeoUtil.distance(mayBePos, p) < Constants.MIN_DISTANCE) {
                        //collides
                        mayBePos = null;
                    }
                }

                if (mayBePos != null) {
                    return mayBePos;
                }
            }
        }

        if (forceFound) {
            //No free position found, fall back to a random position around the given one
            double ringRange = range / 5;
            double latRange = GeoUtil.latDiff(position.latitude, ringRange);
            double lngRange = GeoUtil.lngDiff(position.latitude, ringRange);

            double angle = (new Random()).nextDouble() * 2 * Math.PI;
            return new LatLng(position.latitude + Math.sin(angle) * latRange,
                    position.longitude + Math.cos(angle) * lngRange);


        }
        return null;
    }

    public boolean hasGameId() {
        return gameId != null;
    }

    public String getGameId() {
        return gameId;
    }

    /**
     * Pairs an item position with its distance from the query point for sorting.
     */
    private class LatLngDist {
        LatLng latLng;
        float distance;

        LatLngDist(LatLng latLng, float distance) {
            this.latLng = latLng;
            this.distance = distance;
        }
    }

    public LiveData<Boolean> getServerDirty() {
        return serverDirty;
    }

    public long getTimeUpdated() {
        return timeUpdated;
    }

    public double getInitialSeed() {
        return initialSeed;
    }

    /**
     * Builds and writes the JSON off the main thread. Any failure, including OutOfMemoryError, is
     * rethrown as RuntimeException after finally has cleared isSaving, and the dirty flags then
     * stay set.
     */
    private class SaveAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("OGIO", "GRD save task started");

                JSONObject json = toJSON();
                Log.d("OGIO", "GRD save task has made json");
                String jsonString = json.toString();
                Log.d("OGIO", "GRD save task has made json string");
                // Only data.json is written here; load handles the rotation to the working and old
                // copies.
                Db.writeToFile(jsonString, OffGridApplication.getInstance(), FILENAME);
                setNoDirty();

                Log.d("OGIO", "GRD save task done");
            } catch (JSONException | NoSuchAlgorithmException | IOException | OutOfMemoryError e) {
                throw new RuntimeException("Failed saving game to device.", e);
            } finally {
                isSaving = false;
            }

            return null;
        }
    }

    /**
     * Sends the events from eventDb.getEventsToArchive to the server once at least 100 are ready;
     * with 99 the call ends without a request. On success they are removed locally and the game is
     * saved. isArchiving is cleared in finally once the request has been handed to Network, not
     * when the response arrives.
     */
    public void archiveIfNeeded() {
        if (!hasGameId() || !eventDb.isArchiveNeeded() || isArchiving) {
            return;
        }
        isArchiving = true;
        //Archive unimportant events to the server

        //Get events to archive. If less than 100 just abort
        final ArrayList<Event> movingEvents = eventDb.getEventsToArchive();
        if (movingEvents.size() < 100) {
            isArchiving = false;
            return;
        }


        Network network = Network.getInstance();
        try {
            JSONObject request = network.getBaseRequest();

            JSONObject json = new JSONObject();
            json.put("game", toJSONIdOnly());
            json.put("archiveevents", EventDb.toJSON(movingEvents));

            request.put("data", json);

            // No error listener is given, so on failure the events remain in eventDb.
            network.performNetworkRequest(request,
                    "a_archivedata.php", 0,
                    new Network.ResponseSuccessListener() {
                        @Override
                        public void OnSuccess(JSONObject response) {
                            eventDb.removeAll(movingEvents);
                            save();
                        }
                    }, null);
        } catch (OutOfMemoryError | JSONException e) {
            // Failures while building the request are only recorded to Crashlytics; nothing is
            // sent and the events stay.
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            isArchiving = false;
        }
    }

    /**
     * Connections become available once the target phase reaches the cable factory's phase;
     * conveyor belts follow the same rule with their own factory.
     */
    public boolean userCanBuildConnection() {
        return targetDb.getPhase()
                >= FacilityType.getInstance(FacilityType.CABLE_FACTORY).getPhase();
    }

    public boolean userCanBuildConveyorBelt() {
        return targetDb.getPhase()
                >= FacilityType.getInstance(FacilityType.CONVEYOR_BELT_FACTORY).getPhase();
    }

    /**
     * Visible one phase early: with whole-number phases, a steelworks phase of 3 shows it from
     * phase 2.
     */
    public boolean userCanSeeSteelworks() {
        return targetDb.getPhase() + 1 > FacilityType.getInstance(FacilityType.STEELWORKS).getPhase();
    }

    /**
     * A planned-only facility is simply removed, with no refunds, event or grid work. A built one
     * is first brought up to date and loses its planned and real connections. It also leaves its
     * grid and drops its stored material, extra batteries, extra steel storage and 80% of its
     * build cost on the ground. Both kinds save if dirty and mark the server copy dirty.
     */
    public void destroyFacility(Facility fac, boolean auto) {
        if (fac == null) {
            return;
        }

        if (!fac.isPlannedOnly()) {
            //Only do regular destroy of facility if not planned only
            updateIfNeeded();

            //Remove planned attached connections
            List<Connection> conns = connectionDb.getAllPlannedOnFacility(fac.getId());
            if (conns.size() > 0) {
                for (Connection conn : conns) {
                    connectionDb.removePlannedConnection(conn.start,
                            conn.end);
                }
                connectionDb.triggerUpdated();
            }

            // The grid's energy maximum is refreshed before the connections go, and the grid is
            // passed to gridDb.updateGrid after the facility has left it.
            if (fac.isInGrid()) {
                Grid grid = gridDb.get(fac.getInGrid());
                //If in grid, update it before removing
                grid.updateEnergyMax(facilityDb);

                //Remove connections attached; doRemoveConnection also removes their power usage
                List<Connection> conn = connectionDb.getAllOnFacility(fac.getId());
                for (Connection connection : conn) {
                    doRemoveConnection(fac, connection);
                }

                grid.removeFac(fac, false);

                gridDb.updateGrid(grid.getId(), facilityDb, connectionDb);
                gridDb.triggerUpdated();
                connectionDb.triggerUpdated();
            }


            //Create the materials on ground, if any was inside
            List<Material> findAtFacility = materialDb.getAllAtFacility(fac.getId());
            for (Material mat : findAtFacility) {
                // Stored amounts are truncated to whole units, so 7.9 drops 7, and each lot gets
                // its own spot from closeFreePosNear.
                materialDb.addToGround(mat.getType(), (int) mat.getAmount(),
                        closeFreePosNear(fac.getPos(), true));
                materialDb.remove(mat);
            }

            //If we had extra battery put that on ground
            int extraBatt = fac.getExtraBatteries();
            if (extraBatt > 0) {
                //risk of losing batteries
                extraBatt *= 0.90;
                if (extraBatt < 1) {
                    extraBatt = 1;
                }
                materialDb.addToGround(Material.BATTERY, extraBatt, closeFreePosNear(fac.getPos(), true));
            }

            //If we had extra produced storage put that on ground
            int extraStorage = fac.getProducedMaterialExtraStorageSteel();
            if (extraStorage > 0) {
                //risk of losing storage
                extraStorage *= 0.90;
                if (extraStorage < 1) {
                    extraStorage = 1;
                }
                materialDb.addToGround(Material.STEEL, extraStorage, closeFreePosNear(fac.getPos(), true));
            }

            //Create some of the build material used for the facility on the ground
            List<Material> buildMaterials = fac.getType().getTotalBuildCost();
            for (Material buildMaterial : buildMaterials) {
                // 80% rounded down for each build material: 4 gives 3, while 1 gives 0 and is
                // skipped.
                int amountDestroyed = (int) (buildMaterial.getAmount() * 0.8);
                if (amountDestroyed > 0) {
                    materialDb.addToGround(buildMaterial.getType(), amountDestroyed,
                            closeFreePosNear(fac.getPos(), true));
                }
            }
        }

        //Remove the facility
        facilityDb.remove(fac);
        // Planned-only facilities change no ground material and log no event, so those steps are
        // skipped for them.
        if (!fac.isPlannedOnly()) {
            materialDb.triggerUpdatedGround();
        }
        facilityDb.triggerUpdated();
        if (!fac.isPlannedOnly()) {
            eventDb.add(new Event(Event.DESTROY_FAC,
                    auto ? Event.PERFORMER_AUTO : Event.PERFORMER_USER).setFacility(fac));
            eventDb.triggerUpdated();
            checkLevelUp();
        }
        saveIfDirty();

        // Set even for planned-only facilities.
        setServerDirty(true);
    }

    /**
     * Does nothing when startFacility is null. Refunds are 90% of the length rounded down, so
     * length 55 returns 49 of each material, placed near the far end. Type Connection.CONVEYOR_BELT
     * also returns one Material.ENGINE near startFacility.
     */
    public void doRemoveConnection(Facility startFacility, Connection connection) {
        //Remove connection and add back some material on the other end of the connection
        if (startFacility != null) {
            // Read before connectionDb.remove, while the connection still knows both ends.
            LatLng otherPos = connection.getOtherEndPos(startFacility.getId());

            //Actually remove the connection from db
            connectionDb.remove(connection);

            //Put 90% of the connection material on ground
            materialDb.addToGround(Material.CABLE,
                    (int) (connection.getLength() * 0.9), closeFreePosNear(otherPos, true));

            // Cable is refunded for every connection type; the branches below add each type's own
            // material on top.
            if (connection.getType() == Connection.CONVEYOR_BELT) {
                //Put 90% of the extra connection material on ground
                materialDb.addToGround(Material.CONVEYOR_BELT,
                        (int) (connection.getLength() * 0.9), closeFreePosNear(otherPos, true));
                //Put one back at the start facility
                materialDb.addToGround(Material.ENGINE, 1, closeFreePosNear(startFacility.getPos(), true));

                // The conveyor belt's power usage is removed from the grid the start facility is
                // in.
                gridDb.get(startFacility.getInGrid()).removePowerUsageFromConnection(connection);
            }
            // High-capacity cables return no engine and leave grid power unchanged.
            if (connection.getType() == Connection.HIGH_CAPACITY_CABLE) {
                //Put 90% of the extra connection material on ground
                materialDb.addToGround(Material.HIGH_CAPACITY_CABLE,
                        (int) (connection.getLength() * 0.9), closeFreePosNear(otherPos, true));
            }
        }
    }
}
