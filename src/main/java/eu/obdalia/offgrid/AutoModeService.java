/*
 * Runs the game's auto mode as an Android service: it subscribes to fused location updates about
 * once a second, stores each accepted fix and, while the AUTO_MODE_UNTIL preference lies in the
 * future, performs energy and material transfers, building and improvements at reachable
 * facilities on the user's behalf. Control arrives only as start intents carrying a COMMAND extra.
 * When the app pauses, the service goes foreground with a notification and a handler stops it at
 * the end time; on resume it leaves the foreground again. Game state lives in the shared Db round
 * data and LocationSingleton, and every change is saved and announced to listeners once per pass.
 */
package eu.obdalia.offgrid;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.data.ConnectionDb;
import eu.obdalia.offgrid.data.Db;
import eu.obdalia.offgrid.data.Event;
import eu.obdalia.offgrid.data.Facility;
import eu.obdalia.offgrid.data.FacilityType;
import eu.obdalia.offgrid.data.GameRoundData;
import eu.obdalia.offgrid.data.Grid;
import eu.obdalia.offgrid.data.LocationSingleton;
import eu.obdalia.offgrid.data.Material;

import java.util.Date;
import java.util.List;

/** Service for automode, updating location. */
public class AutoModeService extends Service
{
    /* Request codes for commands given to this service. See onStartCommand() method. */
    public static final int COMMAND_ON_RESUME = 1;
    public static final int COMMAND_ON_PAUSE = 2;
    public static final int COMMAND_STOP = 3;
    public static final int COMMAND_LOCATION_PERMISSION_ALLOWED = 4;
    public static final int COMMAND_TRIGGER_AUTORUN = 5;
    /**
     * Int extra key read by onStartCommand; an intent without it reads as 0, which falls to the
     * default branch and is only logged.
     */
    public static final String COMMAND = "command";

    private static final String TAG = "AutoModeService";

    /**
     * Channel id used when creating the notification channel on API 26+ and set on every
     * notification built there.
     */
    private static final String CHANNEL_ID = "channel_01";

    /** The desired interval for location updates. */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;

    /** The fastest rate for active location updates. If some other app using other interval somewhere else. */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * One id shared by startForeground and the later notify calls, so each refresh replaces the
     * same foreground notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 12345678;

    /** Timestamp of when service was made foreground. 0 when not foreground. */
    long autoModeTriggeredAt = 0;

    /**
     * Created in onCreate; requestLocationUpdates and removeLocationUpdates both use this client
     * with the same callback instance, so removal cancels exactly the subscription that was
     * requested.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    private NotificationManager mNotificationManager;

    /**
     * Used for auto stop of foreground service.
     * After COMMAND_ON_PAUSE the service keeps going in background until the auto mode end time.
     */
    Handler stopHandler = new Handler();

    /** @see #stopHandler */
    final Runnable stopRunnable = new Runnable()
    {
        public void run()
        {
            // Runs on the stopHandler looper once the end time scheduled in COMMAND_ON_PAUSE is
            // reached, saving data and ending the service.
            controlledStop();
        }
    };


    /** Stores the location updates callback. This is triggered in a loop. */
    private LocationCallback mLocationCallback;

    /**
     * Built once by createLocationRequest in onCreate and reused for every subscription.
     */
    private LocationRequest mLocationRequest;

    @Override
    public void onCreate()
    {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // The callback is kept in a field because removeLocationUpdates must be given the same
        // instance that was registered.
        mLocationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // Ignore mocked locations
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    // Before API 18 a fix carries no mock flag, so the global developer setting is
                    // read and every fix is dropped while it holds anything but "0".
                    if (!Settings.Secure.getString(getContentResolver(),
                            "mock_location").equals("0"))
                        return;
                }
                else
                {
                    // From API 18 each location has its own mock flag; only the last location of
                    // the batch is checked, which is also the only one forwarded below.
                    if (locationResult != null && locationResult.getLastLocation().isFromMockProvider())
                        return;
                }

                if (locationResult != null) {
                    // Earlier fixes in the same batch are ignored; only the latest reaches the
                    // game logic.
                    onNewLocation(locationResult.getLastLocation());
                }
            }
        };

        // Must run before any requestLocationUpdates call, which passes mLocationRequest to the
        // client.
        createLocationRequest();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; getNotification sets the same channel id
        // on those versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.appName);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // A single stream, so at most one of the transfer or improve sounds plays at a time even
        // when one pass triggers many.
        sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        // Only indexes S_IMPROVE, S_TRANSFER1 and S_CHARGE1 hold loaded sounds; playSound callers
        // use just these.
        soundIds[MainActivity.S_IMPROVE] = sp.load(getApplicationContext(), R.raw.myimprove, 1);
        soundIds[MainActivity.S_TRANSFER1] = sp.load(getApplicationContext(), R.raw.mytransfer, 1);
        soundIds[MainActivity.S_CHARGE1] = sp.load(getApplicationContext(), R.raw.mycharge1, 1);
    }


    SoundPool sp;
    /**
     * Indexed by the MainActivity sound constants, which must stay below 10; entries never loaded
     * keep the value 0.
     */
    int[] soundIds = new int[10];

    /** Play sound id specified by soundIndex. */
    public void playSound(int soundIndex)
    {
        // The background-sound preference is read on each call, default on, so a change takes
        // effect at once; the sound plays at full left and right volume, priority 1, no loop,
        // normal rate.
        if (Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.SOUND_BACKGROUND, true))
            sp.play(soundIds[soundIndex], 1, 1,
                1, 0, 1);
    }

    /**
     * Intents for this service can specify {@link #COMMAND} id to specify what to do. See the COMMAND_* constants for possible values.
     *
     * @param startId identifier for this service invocation, not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // An intent with no extra, such as the one requestLocationUpdates sends to this service,
        // yields 0 and reaches the default branch.
        final int action = intent.getIntExtra(AutoModeService.COMMAND, 0);
        switch(action)
        {
            case AutoModeService.COMMAND_ON_RESUME:
            {
                // Back in the app: if auto mode had made the service foreground, leave that state
                // and remove its notification while keeping the running location subscription;
                // otherwise start location updates now.
                if (serviceIsRunningInForeground(getApplicationContext()))
                {
                    stopForeground(true);
                }
                else
                {
                    requestLocationUpdates();
                }

                // Cancels the pending auto stop so the service is not stopped while the app is
                // open, and clearing the timestamp marks the service as no longer foreground for
                // event summaries.
                stopHandler.removeCallbacks(stopRunnable);
                autoModeTriggeredAt = 0;
                break;
            }
            case AutoModeService.COMMAND_ON_PAUSE:
            {
                // The service stays alive in the background only while the stored end time is
                // later than now; the default 0 or a past time stops it at once.
                long autoModeUntil = Preferences.getLongUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, 0);
                if (autoModeUntil > System.currentTimeMillis())
                {
                    // The notification's Stop action sends COMMAND_STOP back to this service.
                    startForeground(NOTIFICATION_ID, getNotification(autoModeUntil, null));
                    autoModeTriggeredAt = System.currentTimeMillis();

                    // The delay is the time left until the end: for an end time 30 minutes away
                    // the stop is posted 1,800,000 ms ahead.
                    stopHandler.postDelayed(stopRunnable, autoModeUntil - System.currentTimeMillis());
                }
                else
                    controlledStop();
                break;
            }
            case AutoModeService.COMMAND_LOCATION_PERMISSION_ALLOWED:
            {
                requestLocationUpdates();
                break;
            }
            case AutoModeService.COMMAND_STOP:
            {
                // Clearing the end time turns isAutoModeEnabled false and makes a later pause stop
                // the service instead of going foreground again.
                Preferences.setLongUserPreference(getApplication(), Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, 0);
                controlledStop();
                break;
            }
            case AutoModeService.COMMAND_TRIGGER_AUTORUN:
            {
                // Acts at the last stored location without waiting for a new fix; nothing happens
                // if no fix has been stored yet.
                tryAutoRun();
                break;
            }
            default:
            {
                Log.i(TAG, "onStartCommand, unknown command:" + action);
            }
        }

        // Not sticky: if the system kills the service it is not recreated on its own, so the app
        // has to send a command again.
        return Service.START_NOT_STICKY;
    }

    /** Saves pending data, stops location updates and stops the service. */
    private void controlledStop()
    {
        // Removing the queued stop first keeps stopRunnable from calling this method a second time
        // after the service has already stopped.
        stopHandler.removeCallbacks(stopRunnable);
        // Pending game changes from the background run are saved before updates end and the
        // service stops.
        Db.getInstance().getGameRoundData().saveIfDirty();
        removeLocationUpdates();
        stopSelf();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The sounds loaded in onCreate go with the service.
        sp.release();
    }

    /** Sets up requests for updated from LocationServices. */
    public void requestLocationUpdates()
    {
        Log.i(TAG, "Requesting location updates");
        // Moves the service into the started state so it keeps running on its own; the intent has
        // no command extra, so onStartCommand only logs it.
        startService(new Intent(getApplicationContext(), AutoModeService.class));
        try
        {
            // Looper.myLooper() makes the callback run on the calling thread's looper, which for
            // command-driven calls is the service's main thread.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
        }
        catch (SecurityException unlikely)
        {
            // Without permission the service keeps running with no updates;
            // COMMAND_LOCATION_PERMISSION_ALLOWED repeats the request later.
            Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
        }
    }

    /** Removes updates from LocationServices. */
    public void removeLocationUpdates()
    {
        Log.i(TAG, "Removing location updates");
        try
        {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            // Stopping the service also happens here, inside the try, so it is skipped when
            // removal throws; controlledStop calls stopSelf again afterwards.
            stopSelf();
        }
        catch (SecurityException unlikely)
        {
            Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
        }
    }

    /** Get Automode notification. */
    private Notification getNotification(long autoModeUntil, CharSequence subText)
    {
        Intent intent = new Intent(this, AutoModeService.class);
        // The end time is formatted into the title through the string resource, so the
        // notification shows when auto mode ends.
        final String text = getString(R.string.automodeNotification,
            new Date(autoModeUntil));
        // Extra to help us figure out if we arrived in onStartCommand via the notification or not.
        intent.putExtra(COMMAND, COMMAND_STOP);
        // The PendingIntent to stop the service from the notification
        PendingIntent servicePendingIntent;
        // FLAG_IMMUTABLE exists only from API 23, hence the version branches; the service and
        // activity intents share request code 0 but are of different kinds, so neither replaces
        // the other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            servicePendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        else
            servicePendingIntent = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent intentLaunchMainActivity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            intentLaunchMainActivity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        else
            intentLaunchMainActivity = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                0);

        // Two actions, opening MainActivity or stopping auto mode; ongoing keeps the user from
        // swiping it away, and the shown time is reset on each rebuild.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this)
            .addAction(R.drawable.ic_arrow_right, getString(R.string.serviceLaunchApp),
                intentLaunchMainActivity)
                .addAction(R.drawable.ic_stop, getString(R.string.serviceStop),
                    servicePendingIntent)
                .setContentTitle(text)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(text)
                .setWhen(System.currentTimeMillis());

        // subText carries the event summary when tryAutoRun refreshes the notification; the first
        // foreground notification has none.
        if (subText != null)
            b.setContentText(subText);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            b.setChannelId(CHANNEL_ID);


        return b.build();
    }

    /** Whether automode is enabled by user (time not passed). */
    private boolean isAutoModeEnabled()
    {
        boolean trigger = false;
        // True only while AUTO_MODE_UNTIL lies strictly after now; the default 0 means auto mode
        // is off.
        long autoModeUntil = Preferences.getLongUserPreference(OffGridApplication.getInstance(), Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, 0);
        if (autoModeUntil > System.currentTimeMillis())
        {
            trigger = true;
        }
        return trigger;
    }

    private void onNewLocation(Location location)
    {
        // The fix is stored where tryAutoRun and the facility access checks read it, so auto
        // actions run once per accepted fix, about every second.
        LocationSingleton.getInstance().setLocation(location);

        tryAutoRun();
    }

    /** Try make user perform autoactions. */
    private void tryAutoRun()
    {
        LatLng pos = LocationSingleton.getInstance().getUserLatLng();
        // Before the first fix there is no position, so no action is attempted.
        if (pos == null)
            return;

        if (isAutoModeEnabled())
        {
            Db db = Db.getInstance();

            GameRoundData gameRoundData = db.getGameRoundData();
            // A box around the user sized by the user's range selects candidates;
            // mayPerformActionAt then narrows them to those the user may act on now.
            LatLngBounds bounds = GeoUtil.getBoundingBox(pos, db.getUserRange());
            List<Facility> facilitiesInRange = gameRoundData.facilityDb.getAllIn(bounds);

            // Filter out facilities user not currently may access
            if (!facilitiesInRange.isEmpty())
                for (int i = facilitiesInRange.size() - 1 ; i >= 0 ; i--)
                {
                    // Walking from the end lets remove(i) drop entries without shifting those
                    // still to be checked; the list returned by getAllIn is changed in place.
                    if (!LocationSingleton.getInstance().mayPerformActionAt(facilitiesInRange.get(i).getPos()))
                        facilitiesInRange.remove(i);
                }

            // Called after the candidate lists are built and before any action, so the actions
            // work on the round data as refreshed here.
            gameRoundData.updateIfNeeded();

            // Used only to skip pickup of produced material that an active conveyor already
            // carries away.
            ConnectionDb connectionDb = db.getGameRoundData().connectionDb;

            // Each toggle is read once per pass; drop-at-disabled and ground pickup default to
            // off, the others to on.
            boolean doPickupEnergy = Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.AUTO_MODE_PICK_ENERGY, true);
            boolean doDropEnergy = Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.AUTO_MODE_DROP_ENERGY, true);
            boolean doPickupEnergyGrid = Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.AUTO_MODE_PICK_ENERGY_GRID, true);
            boolean doDropEnergyGrid = Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.AUTO_MODE_DROP_ENERGY_GRID, true);
            boolean doPickupMaterial = Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.AUTO_MODE_PICK_MATERIAL, true);
            boolean doDropMaterial = Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.AUTO_MODE_DROP_MATERIAL, true);
            boolean doBuildPlanned = Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.AUTO_MODE_BUILD_PLANNED, true);
            boolean doDropAtDisabled = Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.AUTO_MODE_DROP_AT_DISABLED, false);
            boolean doPickupMaterialGround = Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.AUTO_MODE_PICKUP_GROUND, false);

            List<Material> materialsInRange = null;
            // Ground material is queried only when that option is on; otherwise materialsInRange
            // stays null and the ground step is skipped.
            if (doPickupMaterialGround)
            {
                materialsInRange = gameRoundData.materialDb.getAllIn(bounds);
                if (!materialsInRange.isEmpty())
                    for (int i = materialsInRange.size() - 1 ; i >= 0 ; i--)
                    {
                        if (!LocationSingleton.getInstance().mayPerformActionAt(materialsInRange.get(i).getPos()))
                            materialsInRange.remove(i);
                    }
            }

            // One timestamp for the whole pass, so every improvement check in both rounds uses the
            // same time.
            long now = System.currentTimeMillis();
            // Set by any action; decides whether listeners are notified, data saved and the
            // notification refreshed after both rounds.
            boolean bDirty = false;

            // The actions are run in two rounds.
            for (int round = 0 ; round < 2 ; round++)
            {
                // Pickup material from ground
                if (doPickupMaterialGround && materialsInRange != null)
                {
                    for (Material m : materialsInRange)
                    {
                        // Room is read again for each pile because every earlier pickup lowers it.
                        double invRoomLeft = gameRoundData.materialDb.getRemainingInventoryWeight(gameRoundData);
                        int toAdd = (int)m.getAmount();
                        double weightToAdd = Material.getWeight(m.getType(), toAdd);
                        // A pile too heavy to fit is scaled to the weight room and truncated: 10
                        // units weighing 20 with room 5 become (int)(10 * 0.25) = 2.
                        if (weightToAdd > invRoomLeft)
                            toAdd *= (invRoomLeft / weightToAdd);
                        // If not even one whole unit fits, the pile stays on the ground.
                        if (toAdd >= 1)
                        {
                            m.removeAmount(toAdd);

                            gameRoundData.materialDb.addToInventory(m.getType(), toAdd);
                            // The negative amount records material leaving the ground.
                            gameRoundData.eventDb.add(new Event(Event.MATERIAL_TRANSFER_USER_GROUND,
                                Event.PERFORMER_AUTO).setEventLocation(m.getPos()).setAmount(-toAdd).setMaterialType(m.getType()));
                            bDirty = true;
                        }
                    }
                }

                // Because this pass runs in both rounds, material or energy picked up at a
                // facility later in the list can be dropped at an earlier one in the second round.
                for (Facility f : facilitiesInRange)
                {
                    if (f.isPlannedOnly())
                    {
                        // A planned facility is built only when building is on and the inventory
                        // covers its cost; otherwise every later step is skipped for it in this
                        // round.
                        if (!doBuildPlanned || !gameRoundData.materialDb.hasCost(f.getType().getBuildCost()))
                            continue;

                        f.buildFromPlanned(Event.PERFORMER_AUTO);
                    }

                    // Improve
                    if (f.mayImproveNow(now))
                    {
                        // The improvement step is 1 plus the target bonus for this facility type;
                        // improving may raise the energy maximum of the grid the facility belongs
                        // to.
                        f.improve(gameRoundData.targetDb.getImproveBonus(f.getType().getId()) + 1, now);
                        // Update grid energy max.
                        if (f.getType().improveAffectGridEnergyMax()
                            && f.isInGrid())
                            db.getGameRoundData().gridDb.get(f.getInGrid())
                                .updateEnergyMax(db.getGameRoundData().facilityDb);
                        gameRoundData.eventDb.add(new Event(Event.IMPROVE_FAC,
                            Event.PERFORMER_AUTO).setFacility(f));
                        playSound(MainActivity.S_IMPROVE);
                        bDirty = true;
                    }

                    FacilityType type = f.getType();

                    // Pickup energy
                    if (doPickupEnergy && !f.isInGrid() && type.getPowerProduction() > 0)
                    {
                        // Only power producers outside a grid give energy here; grid members are
                        // handled by the grid step. Whole units: energy 7.8 gives 7, capped at the
                        // user's free room rounded up, so with 3.2 free the transfer is 4.
                        int amount = (int) f.getEnergy();
                        int maxAmountToTransfer = (int) Math.ceil(gameRoundData.userDb.getEnergyMaxToAdd());
                        if (amount > maxAmountToTransfer)
                            amount = maxAmountToTransfer;
                        if (amount > 0)
                        {
                            playSound(MainActivity.S_CHARGE1);
                            // The event stores the facility side of the change, so a pickup is
                            // recorded as negative.
                            double negatedAmount = -amount;
                            f.modifyEnergy(negatedAmount);
                            gameRoundData.userDb.modifyEnergy(amount);
                            gameRoundData.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_FAC,
                                Event.PERFORMER_AUTO).setFacility(f).setAmount(negatedAmount));
                            bDirty = true;
                        }
                    }

                    // Drop energy
                    if (doDropEnergy && !f.isInGrid() && type.getPowerUsage() > 0
                        && (f.isEnabled() || doDropAtDisabled) )
                    {
                        // Fills consumers outside a grid up to their maximum, rounded up, but only
                        // as much as the user holds in whole units: max 10 and energy 6.5 ask
                        // ceil(3.5) = 4; holding 2.9 drops 2.
                        int amount = (int) (Math.ceil(f.getEnergyMax() - f.getEnergy()));
                        if (gameRoundData.userDb.getEnergy() < amount)
                            amount = (int) gameRoundData.userDb.getEnergy();
                        if (amount > 0)
                        {
                            f.modifyEnergy(amount);
                            playSound(MainActivity.S_CHARGE1);
                            gameRoundData.userDb.modifyEnergy(-amount);
                            gameRoundData.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_FAC,
                                Event.PERFORMER_AUTO).setFacility(f).setAmount(amount));
                            bDirty = true;
                        }
                    }

                    // Pickup/drop from grid
                    if (f.isInGrid() && (doDropEnergyGrid || doPickupEnergyGrid))
                    {
                        // Every facility in range that belongs to this grid runs this step again
                        // against the same grid, each time with the grid and user energy left by
                        // the previous one.
                        Grid grid = gameRoundData.gridDb.get(f.getInGrid());

                        // Pickup grid
                        if (doPickupEnergyGrid && grid.getPowerProduction() > grid.getPowerUsage())
                        {
                            // Pickup only from grids producing more than they use and drop only
                            // into grids using more, so a balanced grid is left alone; caps match
                            // the standalone case.
                            int amount = (int) grid.getEnergy();
                            int maxAmountToTransfer = (int) Math.ceil(gameRoundData.userDb.getEnergyMaxToAdd());
                            if (amount > maxAmountToTransfer)
                                amount = maxAmountToTransfer;
                            if (amount > 0 )
                            {
                                playSound(MainActivity.S_CHARGE1);
                                double negatedAmount = -amount;
                                grid.modifyEnergy(negatedAmount);
                                gameRoundData.userDb.modifyEnergy(amount);
                                gameRoundData.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_GRID,
                                    Event.PERFORMER_AUTO).setFacility(f).setAmount(negatedAmount));
                                bDirty = true;
                            }
                        }

                        // Drop grid
                        if (doDropEnergyGrid && grid.getPowerProduction() < grid.getPowerUsage() )
                        {
                            // Fills the grid to its maximum, rounded up, limited to the user's
                            // whole energy, as in the standalone drop.
                            int amount = (int) (Math.ceil(grid.getEnergyMax() - grid.getEnergy()));
                            if (amount > gameRoundData.userDb.getEnergy())
                                amount = (int) gameRoundData.userDb.getEnergy();
                            if (amount > 0)
                            {
                                playSound(MainActivity.S_CHARGE1);
                                grid.modifyEnergy(amount);
                                gameRoundData.userDb.modifyEnergy(-amount);
                                gameRoundData.eventDb.add(new Event(Event.ENERGY_TRANSFER_USER_GRID,
                                    Event.PERFORMER_AUTO).setFacility(f).setAmount(amount));
                                bDirty = true;
                            }
                        }
                    }

                    // Material goes only to enabled facilities unless drop-at-disabled is on, and
                    // only for needed types with auto mode switched on for this facility.
                    if (doDropMaterial && (f.isEnabled() || doDropAtDisabled) )
                    {
                        // Drop material to facility.
                        for (Material m : type.getNeededMaterial())
                        {
                            if (!f.isAutoModeOnMaterial(m))
                                continue;
                            // Whole units only; the count is then capped by the facility's free
                            // space for that type.
                            int amountInInv = (int) gameRoundData.materialDb.getAmountInInventory(m.getType());
                            if (amountInInv > 0)
                            {
                                int maxAmount = f.getAvailableSpace(m.getType(), gameRoundData.materialDb);
                                if (amountInInv > maxAmount)
                                    amountInInv = maxAmount;
                                if (amountInInv > 0)
                                {
                                    playSound(MainActivity.S_TRANSFER1);
                                    gameRoundData.materialDb.removeFromInventory(m.getType(), amountInInv);
                                    gameRoundData.materialDb.addToFacility(f.getId(), m.getType(), amountInInv);
                                    gameRoundData.eventDb.add(new Event(Event.MATERIAL_TRANSFER_USER_FAC,
                                        Event.PERFORMER_AUTO).setFacility(f).setAmount(amountInInv).setMaterialType(m.getType()));
                                    bDirty = true;
                                }
                            }
                        }
                    }

                    // Pickup material if this facility produces a material (and it does not have an outgoing connection of the same material).
                    Material produced = type.getProducedMaterial();
                    // Produced material is taken only when no active conveyor of that type leaves
                    // the facility, so auto mode does not compete with the conveyor.
                    if (doPickupMaterial && produced != null)
                    {
                        if (!connectionDb.hasActiveConveyorOfMaterial(f.getId(), produced.getType())
                        && f.isAutoModeOnMaterial(produced))
                        {
                            int amountInFac = (int) gameRoundData.materialDb.getAmountAtFacility(f.getId(), produced.getType());
                            if (amountInFac > 0)
                            {

                                double invRoomLeft = gameRoundData.materialDb.getRemainingInventoryWeight(gameRoundData);
                                double maxWeight = Material.getWeight(produced.getType(), amountInFac);

                                if (maxWeight > invRoomLeft)
                                    amountInFac = (int) (amountInFac * invRoomLeft / maxWeight);
                                if (amountInFac > 0)
                                {
                                    playSound(MainActivity.S_TRANSFER1);
                                    gameRoundData.materialDb.addToInventory(produced.getType(), amountInFac);
                                    // Removal from the facility is done by adding a negative
                                    // amount.
                                    gameRoundData.materialDb.addToFacility(f.getId(), produced.getType(), -amountInFac);
                                    gameRoundData.eventDb.add(new Event(Event.MATERIAL_TRANSFER_USER_FAC,
                                        Event.PERFORMER_AUTO).setFacility(f).setAmount(-amountInFac).setMaterialType(produced.getType()));

                                    bDirty = true;
                                }
                            }
                        }
                    }
                }

            }

            if (bDirty)
            {
                // Listeners are told once per pass, after both rounds, rather than after each
                // action; the round is then marked for server sync and saved.
                gameRoundData.facilityDb.triggerUpdated();
                gameRoundData.gridDb.triggerUpdated();
                gameRoundData.eventDb.triggerUpdated();
                gameRoundData.userDb.triggerUpdated();
                gameRoundData.materialDb.triggerUpdatedGround();
                gameRoundData.materialDb.triggerUpdatedFac();
                gameRoundData.materialDb.triggerUpdatedInv();
                gameRoundData.setServerDirty(true);
                gameRoundData.saveIfDirty();
                // Update notification
                if (serviceIsRunningInForeground(this))
                {
                    // Possibly disabled.
                    if (Preferences.getBooleanUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.NOTIFY_AUTOMODE_ACTIONS, true))
                    {
                        // Lists events since the service went foreground, so the notification sums
                        // up the whole background session.
                        CharSequence events = gameRoundData.eventDb.getEventInfoSince(autoModeTriggeredAt);

                        // The same id replaces the foreground notification; the end time is read
                        // again from preferences for the title.
                        mNotificationManager.notify(NOTIFICATION_ID, getNotification(Preferences.getLongUserPreference(getApplicationContext(), Constants.PREF_UI, Constants.AUTO_MODE_UNTIL, 0), events));
                    }
                }
                else
                {
                    // Check for level up
                    gameRoundData.checkLevelUp();
                }
            }
        }
    }

    /** Sets up the location request. */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // Sets the desired interval for active location updates. This interval is
        // inexact. You may not receive updates at all if no location sources are available, or
        // you may receive them slower than requested. You may also receive updates faster than
        // requested if other applications are requesting location at a faster interval.
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

        // Sets the fastest rate for active location updates. This interval is exact, and your
        // application will never receive updates faster than this value.
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

        // High accuracy asks the fused provider for the most precise fixes it can give.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /** Returns whether or not this service is running in the foreground */
    public boolean serviceIsRunningInForeground(Context context)
    {
        // Scans every running service, with no cap, for one with this class name and returns its
        // foreground flag; COMMAND_ON_RESUME and tryAutoRun rely on this check.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not offered; the service is driven only through start intents.
        return null;
    }
}
