package eu.obdalia.lib.location;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.ServiceCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

/**
 * Foreground location service. Started with action "start" it runs in the foreground until
 * runUntil(), passes each location to the singleton and then calls handleAutoRun() on the main
 * thread. Action "stop" ends it. It has its own location updates, since the singleton's stop
 * when the activity pauses.
 */
public abstract class GenericLocationService extends Service {
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;

    private GenericLocationSingleton singleton;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Stops the service at runUntil(). A later "start" reschedules it.
    private final Runnable stopAtEnd = this::stop;

    /**
     * Call from onCreate() instead of super.onCreate().
     */
    protected void onCreate(GenericLocationSingleton singleton) {
        super.onCreate();
        this.singleton = singleton;
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                // Mock locations are dropped, as in GenericLocationSingleton.
                if (location == null || location.isFromMockProvider())
                    return;
                // setLocation posts the value to the main thread, so handleAutoRun is posted after
                // it and reads the new location.
                GenericLocationService.this.singleton.setLocation(location);
                handler.post(() -> handleAutoRun());
            }
        };
        locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_IN_MILLISECONDS).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long until = runUntil();
        if (intent != null && "stop".equals(intent.getAction())) {
            handleStopAction();
            stop();
        } else if (until <= System.currentTimeMillis()) {
            stop();
        } else {
            ServiceCompat.startForeground(this, getNotificationId(), getNotification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            onStartForegroundService();
            try {
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            } catch (SecurityException ignored) {
            }
            handler.removeCallbacks(stopAtEnd);
            handler.postDelayed(stopAtEnd, until - System.currentTimeMillis());
        }
        return START_NOT_STICKY;
    }

    private void stop() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
        saveIfNeeded(this);
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        fusedLocationClient.removeLocationUpdates(locationCallback);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only by start intents.
        return null;
    }

    /** Returns whether or not this service is running in the foreground */
    public boolean serviceIsRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName()) && service.foreground)
                return true;
        }
        return false;
    }

    protected abstract int getNotificationId();

    protected abstract android.app.Notification getNotification();

    /** Epoch ms when the service stops; 0 or a past time means off. */
    protected abstract long runUntil();

    protected abstract void saveIfNeeded(Context context);

    /** Runs on the main thread after each location update. */
    protected abstract void handleAutoRun();

    /** Called for the "stop" action before the service stops. */
    protected abstract void handleStopAction();

    protected abstract void onStartForegroundService();
}
