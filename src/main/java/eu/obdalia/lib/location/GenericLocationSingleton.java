package eu.obdalia.lib.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import eu.obdalia.lib.geoutil.GeoUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Location singleton.
 * Keeps current location for the user.
 * Used with Google's fused location provider API
 */

public abstract class GenericLocationSingleton {
    /**
     * The first class passed to getInstance decides the type of this one instance, which every
     * subclass shares.
     */
    private static volatile GenericLocationSingleton INSTANCE = null;

    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    /**
     * Half the update interval: 1000 / 2 = 500 ms.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private LocationRequest mLocationRequest;
    // The entry point to the Fused Location Provider.
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * time is the wall clock when setLocation ran, not the fix time stored in the Location.
     */
    private class LocationAndTime {
        Location location;
        long time; // time of retrieval
        public LocationAndTime(Location location, long time) {
            this.location = location;
            this.time = time;
        }
    }

    /**
     * Ordered oldest to newest. setLocation trims it to cover roughly the last STORE_POS_SECONDS.
     */
    private ArrayList<LocationAndTime> lastLocations = new ArrayList<>();

    private LocationCallback mLocationCallback; // for location requests
    private MutableLiveData<Location> userLocation = new MutableLiveData<>(); // current position
    WeakReference<Context> applicationContextRef; // only used for string translations!

    protected static <T extends GenericLocationSingleton> T
        getInstance(Class<T> cls) {
        if (INSTANCE == null) {
            synchronized (cls) {
                if (INSTANCE == null) {
                    try {
                        // The subclass needs a no-argument constructor reachable by reflection.
                        // Any reflection failure is rethrown unchecked.
                        INSTANCE = cls.getDeclaredConstructor().newInstance();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return (T) INSTANCE;
    }
    /** Returns 0 if time is not available */
    public long getLastLocationTime() {
        Location l = userLocation.getValue();
        if (l == null)
            return 0;
        // This is the fix time reported by the Location, not the time it was received.
        return l.getTime();
    }

    protected abstract int getUserRange();

    public CharSequence getInRangeWarning(LatLng position) {
        return getInRangeWarning(position,getUserRange());
    }

    /**
     * Check if location closer than in range.
     * If too far away, return warning text, else null
     */
    public CharSequence getInRangeWarning(LatLng position, double radius) {
        float distance = GeoUtil.distance(userLocation.getValue(),position);
        if(distance> radius)
            // Too far away
            return getInRangeWarningDistance(applicationContextRef.get(),distance,radius);

        // Near but was it too long ago?
        long now = System.currentTimeMillis();
        long seconds = 0;

        // Walks from newest to oldest and stops at the first entry outside the radius. seconds
        // ends as the age of the oldest unbroken in-radius entry. It stays 0 if the newest entry
        // is already outside.
        for (int i = lastLocations.size()-1; i >= 0; i--) {
            LocationAndTime entry = lastLocations.get(i);
            if (GeoUtil.distance(entry.location, position) < radius) {
                // Is in same area
                seconds = now - entry.time;
                if (seconds >= IN_RANGE_SECONDS * 1000)
                    // All peaces of time are within radius
                    return null;
            } else {
                // Not in same area
                break;
            }
        }
        // Let time be (0..IN_RANGE_SECONDS]
        seconds = IN_RANGE_SECONDS - (int) (seconds / 1000);

        return getInRangeWarningTime(applicationContextRef.get(),seconds);
    }

    /**
     * Time is a value within (0..IN_RANGE_SECONDS]
     */
    protected abstract CharSequence getInRangeWarningTime(Context context,long secondsToSpare);

    /**
     * Distance is a value greater than the radius
     */
    protected abstract CharSequence getInRangeWarningDistance(Context context,float distanceMeters,double radiusMeters);

    public LiveData<Location> getUserLocation() {
        return userLocation;
    }

    public LatLng getUserLatLng() {
        Location location = userLocation.getValue();
        if(location == null)
            return null;
        return new LatLng(location.getLatitude(),location.getLongitude());
    }


    /**
     * Both values are in seconds and are multiplied by 1000 where compared with millisecond times.
     */
    final long IN_RANGE_SECONDS = 5; // Seconds in radius to regard as close
    final long STORE_POS_SECONDS = 30; // Seconds to store location "in memory"

    /**
     * Store the user position and keep a short history of recent positions.
     */
    public void setLocation(Location position) {
        // postValue delivers on the main thread later, so getValue can still return the previous
        // location right after this call. The history below updates at once.
        userLocation.postValue(position);

        // Only keep "history" for last STORE_POS_SECONDS seconds
        lastLocations.add(new LocationAndTime(position, System.currentTimeMillis()));
        // At least two entries are kept. The oldest is dropped only while the second oldest is
        // over 30 s old. Example: entries at 0, 10 and 35 s, now 41 s: the 0 s entry goes and the
        // 10 s entry stays.
        while (lastLocations.size() > 2 &&
                (System.currentTimeMillis() - lastLocations.get(1).time) > STORE_POS_SECONDS * 1000) {
            lastLocations.remove(0);
        }
    }

    /**
     * Call the first time to setup listener for current location
     */
    public void setupLocationHandling(Context context) {
        applicationContextRef = new WeakReference<>(context.getApplicationContext());

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                if(locationResult==null)
                    return;

                // Mock locations are dropped, so they reach neither userLocation nor the history.
                if(locationResult!=null && locationResult.getLastLocation().isFromMockProvider())
                    return;

                setLocation(locationResult.getLastLocation());
            }
        };

        // The callback and request must exist before startLocationUpdates is called.
        mLocationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_IN_MILLISECONDS).build();
    }

    public boolean hasLocationPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context,android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request location updates. Requires the ACCESS_FINE_LOCATION permission.
     */

    public void startLocationUpdates() {
        try {
            // Updates are delivered on the calling thread's looper. Without the fine location
            // permission the SecurityException is swallowed and no updates arrive.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback,
                    Looper.myLooper());
        } catch (SecurityException unlikely) {
        }
    }

    public void stopLocationUpdates() {
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        } catch (SecurityException unlikely) {
            try {
                // Crashlytics failures are ignored so the log line below is still written.
                FirebaseCrashlytics.getInstance().recordException(unlikely);
            } catch (Exception ignored) {}
            Log.e("LOCATION", "Lost location permission. Could not remove updates. " + unlikely);
        }
    }

    /** Is given position within radius (within time)
     * If too far away, return warning text, else null
     */

    public CharSequence getInRangeWarning(Context ctx, LatLng position, double radius) {
        // Same check as the overload above, but with the caller's context instead of the stored
        // application context.
        float distance = GeoUtil.distance(userLocation.getValue(),position);
        if(distance> radius)
            // Too far away
            return getInRangeWarningDistance(ctx,distance,radius);

        // Near but was it too long ago?
        long now = System.currentTimeMillis();
        long seconds = 0;

        for (int i = lastLocations.size()-1; i >= 0; i--) {
            LocationAndTime entry = lastLocations.get(i);
            if (GeoUtil.distance(entry.location, position) < radius) {
                // Is in same area
                seconds = now - entry.time;
                if (seconds >= IN_RANGE_SECONDS * 1000)
                    // All peaces of time are within radius
                    return null;
            } else {
                // Not in same area
                break;
            }
        }
        // Let time be (0..IN_RANGE_SECONDS]
        seconds = IN_RANGE_SECONDS - (int) (seconds / 1000);

        return getInRangeWarningTime(ctx,seconds);
   }

    public CharSequence getInRangeWarning(Context ctx, LatLng position)  {
        return getInRangeWarning(ctx,position,getUserRange());
    }
 }
