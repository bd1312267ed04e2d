/*
 * A view model that loads the current game round from the Db singleton, passes its user, material
 * and target values through to the screen, and schedules local notifications. Construction loads
 * the rounds and account info, takes the round data object, loads it and brings it up to date.
 * calcUpcomingNotifications predicts when facilities and grids will fill up, run dry or block on
 * materials, sorts these events by time and stores them as JSON in preferences. It then sets one
 * wake-up alarm for the earliest event. cancelUpcomingNotifications removes that alarm by building
 * the same broadcast PendingIntent.
 */
package eu.obdalia.offgrid;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import eu.obdalia.lib.message.Message;
import eu.obdalia.lib.message.MessageQueue;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.target.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainViewModel extends AndroidViewModel {

    /**
     * Scheduling and cancelling both use this request code with the same AlarmReceiver intent, so
     * they refer to the same PendingIntent and the same alarm.
     */
    private final int ALARM_REQUEST_CODE = 0;

    /**
     * Set once in the constructor; most getters read it, while checkLevelUp,
     * getDisplayLevelUpProgress and getOpenTargets fetch the round data from Db again.
     */
    private GameRoundData gameRoundData;

    public MainViewModel(Application application) {
        super(application);
        // The round data object is taken only after loadGameRounds and loadAccountInfo have run,
        // and it is loaded before updateIfNeeded acts on it.
        Db db = Db.getInstance();
        db.loadGameRounds();
        db.loadAccountInfo();
        gameRoundData = db.getGameRoundData();
        gameRoundData.load();
        gameRoundData.updateIfNeeded();
    }

    void save() {
        gameRoundData.saveIfDirty();
    }

    void updateIfNeeded() {
        gameRoundData.updateIfNeeded();
    }

    LiveData<Long> getUserUpdated() {
        return gameRoundData.userDb.getUpdated();
    }
    int getUserLevel() {
        // The level comes from the target data, not from the user data used by the neighbouring
        // getters.
        return gameRoundData.targetDb.getLevel();
    }

    double getUserEnergy() {
        return gameRoundData.userDb.getEnergy();
    }

    LiveData<Long> getInventoryUpdated() {
        return gameRoundData.materialDb.getUpdatedInv();
    }

    double getInventoryWeight() {
        return gameRoundData.materialDb.getInventoryWeight();
    }

    int getInventoryFillImage() {
        return gameRoundData.materialDb.getFillingImage();
    }
    
    /**
     * Each of the three preferences defaults to true when unset. Each enabled kind of event is
     * collected with an absolute wall-clock time in milliseconds.
     */
    void calcUpcomingNotifications() {

        Log.d("NOTIFICATION", "calcUpcomingNotifications");
        boolean notifyEnergyFull = Preferences.getBooleanUserPreference(getApplication(), Constants.PREF_UI, Constants.NOTIFY_ENERGY_FULL, true);
        boolean notifyEnergyEmpty = Preferences.getBooleanUserPreference(getApplication(), Constants.PREF_UI, Constants.NOTIFY_ENERGY_EMPTY, true);
        boolean notifyMaterial = Preferences.getBooleanUserPreference(getApplication(), Constants.PREF_UI, Constants.NOTIFY_MATERIAL, true);

        List<Event> list = new ArrayList<>();

        if (notifyEnergyFull) {
            // Going through standalone power plants
            // Calculate how long it takes to get full, add to the list
            List<Facility> powerStations = gameRoundData.facilityDb.getStandalonePowerStationsNotFullEnergy();
            for (var f : powerStations) {
                // Example: energyMax 100, energy 40 and production 20 per hour give 60 / 20 = 3 h,
                // which is 10,800 s and 10,800,000 ms.
                double energyTaken = f.getEnergyMax() - f.getEnergy();
                double time = energyTaken / f.getPowerProduction() * 3600;  // Time in seconds
                time = time * 1000;
                // Zero production makes the division infinite, so that station is skipped.
                if (time > Long.MAX_VALUE) continue;
                Event newEvent = new Event(Event.FACILITY_ENERGY_FULL).setDeviceTime(System.currentTimeMillis() + (long)time);
                newEvent.setFacility(f);
                list.add(newEvent);
            }
        }

        if (notifyEnergyEmpty) {
            // Going through standalone machines
            // Calculate how long it takes to get empty, add to the list
            List<Facility> productionPlants = gameRoundData.facilityDb.getStandaloneProductionPlantsNotEmptyEnergy();
            for (var f : productionPlants) {
                // Example: energy 5 with usage 2 per hour gives 2.5 h, which is 9,000,000 ms.
                double time = f.getEnergy() / f.getPowerUsage() * 3600;  // Time in seconds
                time = time * 1000;
                // With zero usage the energy never runs out: Infinity is skipped here.
                if (time > Long.MAX_VALUE) continue;
                Event newEvent = new Event(Event.FACILITY_ENERGY_EMPTY).setDeviceTime(System.currentTimeMillis() + (long) time);
                newEvent.setFacility(f);
                // Calculate if input/output comes first
                Event newEvent2 = f.getFirstInEmptyOutFullEvent(gameRoundData.materialDb, gameRoundData.connectionDb, false);
                if (newEvent2 != null && newEvent.getDeviceTime() >= newEvent2.getDeviceTime()) {
                    newEvent = newEvent2;
                }
                list.add(newEvent);
            }
        }

        var grids = gameRoundData.gridDb.getAll();
        for (var g : grids) {
            // Only a grid that uses more than it produces can run empty. A draining grid with no
            // energy left adds no events in this block.
            if (g.getPowerUsage() > g.getPowerProduction()) {
                if (g.getEnergy() > 0.0d) {
                    // The divisor is the net drain and is positive here. Example: energy 10, usage
                    // 6 and production 1 give 10 / 5 = 2 h, which is 7,200,000 ms.
                    double time = g.getEnergy() / (g.getPowerUsage() - g.getPowerProduction()) * 3600;  // Time in seconds
                    time = time * 1000;
                    if (notifyEnergyEmpty && time < Long.MAX_VALUE) {
                        Event newEvent = new Event(Event.GRID_ENERGY_EMPTY).setDeviceTime((long) time + System.currentTimeMillis());
                        list.add(newEvent);
                    }
                    if (notifyMaterial) {
                        List<Facility> gridFacilities = gameRoundData.facilityDb.getAllIn(g);
                        // Add input empty/output full events that happen before the grid runs out of energy
                        for (var f : gridFacilities) {
                            Event newEvent2 = f.getFirstInEmptyOutFullEvent(gameRoundData.materialDb, gameRoundData.connectionDb, true);
                            // Only material events that come before the grid runs out are kept,
                            // because after that point the facilities get no power.
                            if (newEvent2 != null && newEvent2.getDeviceTime() < System.currentTimeMillis() + time) {
                                list.add(newEvent2);
                            }
                        }
                    }
                }
            }
            else {
                // Production covers usage here, so the grid never drains and every material event
                // is kept.
                if (notifyMaterial) {
                    List<Facility> gridFacilities = gameRoundData.facilityDb.getAllIn(g);
                    // Grid does not run out of energy, add all input empty/output full events
                    for (var f : gridFacilities) {
                        Event newEvent2 = f.getFirstInEmptyOutFullEvent(gameRoundData.materialDb, gameRoundData.connectionDb, true);
                        if (newEvent2 != null) {
                            list.add(newEvent2);
                        }
                    }
                }
            }

            // This check is independent of the drain branch above. Example: energyMax 50, energy
            // 20, production 4 and usage 1 give 30 / 3 = 10 h, which is 36,000,000 ms.
            if (notifyEnergyFull && g.getPowerUsage() < g.getPowerProduction() && g.getEnergy() < g.getEnergyMax()) {
                // Calculate how long it takes for the grid to get full
                double time = (g.getEnergyMax() - g.getEnergy()) / (g.getPowerProduction() - g.getPowerUsage()) * 3600;  // Time in seconds
                time = time * 1000;
                if (time < Long.MAX_VALUE) {
                    Event newEvent = new Event(Event.GRID_ENERGY_FULL).setDeviceTime(System.currentTimeMillis() + (long) time);
                    list.add(newEvent);
                }
            }
        }

        // Sort
        Collections.sort(list, (e1, e2) -> Long.compare(e1.getDeviceTime(), e2.getDeviceTime()));

        // Save in prefs
        String json = toJsonString(list);
        // The list is written even when empty, which replaces any earlier stored list. The stored
        // value is null if serialization failed.
        Preferences.setStringUserPreference(getApplication(), Constants.PREF_DATA, Constants.FUTURE_EVENTS, json, false);
        // Set the first one
        if (list.size() > 0) {
            // Turns the absolute time of the earliest event into a delay. ELAPSED_REALTIME_WAKEUP
            // counts time since boot, so the delay is added to elapsedRealtime. Only this first
            // event gets an alarm; the rest stay in preferences.
            long nextTime = list.get(0).getDeviceTime() - System.currentTimeMillis();
            Log.d("NOTIFICATION", "Trigger first one in " + nextTime + " milliseconds.");
            Context context = getApplication();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The matching PendingIntent makes set replace any alarm already scheduled by an
            // earlier call.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE,
                    new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + nextTime, pendingIntent);
        }
    }

    /**
     * Writes a version number and the events in list order. On JSONException it queues a localized
     * message and returns null. AlarmReceiver stores what remains after an alarm with it too.
     */
    static String toJsonString(List<Event> list) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("version", 1);
            JSONArray a = new JSONArray();
            // Each event is put at the next array index, so the array keeps the sorted order.
            int i = 0;
            for (var e : list) {
                a.put(i++, e.toJSON());
            }
            jo.put("events", a);
            return jo.toString();
        }
        catch (JSONException e) {
            Log.e("MESSAGES", "While saving upcoming events", e);
            String text = OffGridApplication.getInstance().getLocalizedString(R.string.notificationStoreFail, e.getMessage(), -2);
            MessageQueue.addMessage(new Message(text));
            return null;
        }

    }

    /**
     * Builds an intent equal to the scheduled one so that cancel finds the alarm. Any exception is
     * only printed, so callers never see a failure.
     */
    void cancelUpcomingNotifications() {
        try {
            Intent intent = new Intent(getApplication().getApplicationContext(), AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    getApplication().getApplicationContext(),
                    ALARM_REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );

            AlarmManager alarmManager = (AlarmManager) getApplication().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }



    void checkLevelUp() {
        final Db db = Db.getInstance();
        final GameRoundData gameRoundData = db.getGameRoundData();
        // Works on the round data currently held by Db and does nothing when there is none.
        if (gameRoundData != null) gameRoundData.checkLevelUp();
    }

    boolean hasGameRoundData() {
        return gameRoundData.hasGameId();
    }


    LiveData<Float> getDisplayLevelUpProgress() {
        final Db db = Db.getInstance();
        final GameRoundData gameRoundData = db.getGameRoundData();
        // Reads the singleton's current round data rather than the field.
        return gameRoundData.targetDb.getBestProgress();
    }

    LiveData<ArrayList<Target>> getOpenTargets() {
        final Db db = Db.getInstance();
        final GameRoundData gameRoundData = db.getGameRoundData();
        return gameRoundData.targetDb.getOpenTargets();
    }

    LiveData<Boolean> getServerDirty() {
        return gameRoundData.getServerDirty();
    }

    boolean getServerDirtyLongTime() {
        long since = gameRoundData.getServerDirtySince();
        // Returns true when the dirty-since time is more than 3,600,000 ms before now. Example: a
        // time two hours ago returns true, and one thirty minutes ago returns false.
        if (since < System.currentTimeMillis() - 3600*1000) {
            return true;
        }
        return false;
    }


}
