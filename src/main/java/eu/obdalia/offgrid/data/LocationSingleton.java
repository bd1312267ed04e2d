package eu.obdalia.offgrid.data;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.geoutil.GeoUtil;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;

import java.util.ArrayList;

/**
 * Process-wide holder of the user's current location and a short history of recent positions, used
 * to decide whether the user has stayed within range of a point.
 */
public class LocationSingleton {
    private static volatile LocationSingleton INSTANCE;

    private LocationSingleton() {}

    /**
     * Double-checked locking; INSTANCE is volatile, so a thread that sees it non-null also sees a
     * fully constructed object.
     */
    public static LocationSingleton getInstance() {
        if (INSTANCE == null) {
            synchronized (LocationSingleton.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LocationSingleton();
                }
            }
        }
        return INSTANCE;
    }

    // Stores a list of locations and time, used for calculating time in range
    private class LocationAndTime {
        Location location;
        long time;
        public LocationAndTime(Location location, long time) {
            this.location = location;
            this.time = time;
        }
    };

    /**
     * Ordered oldest first, because setLocation only appends. The range checks walk it backwards
     * from the newest entry.
     */
    private ArrayList<LocationAndTime> lastLocations = new ArrayList<>();

    private MutableLiveData<Location> userLocation = new MutableLiveData<>();

    public long getLastLocationTime() {
        Location location = userLocation.getValue();
        if (location == null)
            return 0L;
        return location.getTime();
    }

    // Gets a warning if the user is not in range or has not been in range long enough.
    // Gets null if action can be performed.
    // Otherwise gets the time remaining.
    final long IN_RANGE_SECONDS = 5;
    public CharSequence getInRangeWarning(Context context, LatLng location, boolean doubleRange) {
        Log.d("LocationSingleton", "getInRangeWarning");
        OffGridApplication app = OffGridApplication.getInstance();
        // Is user too far away?
        float distance = GeoUtil.distance(userLocation.getValue(), location);
        double maxDistanceM = Db.getInstance().getUserRange();
        if (doubleRange) {
            maxDistanceM = maxDistanceM * 2;
        }
        if (distance > maxDistanceM) {
            // Distances above 25,000 km get the "no location" text instead of a "too far" text
            // with a distance.
            if (distance > 25000000.0) {
                return app.getLocalizedString(R.string.generalDistanceNoLocation);
            } else {
                return app.getLocalizedString(R.string.generalDistanceToFar, (long) Math.ceil(distance), (long) maxDistanceM);
            }
        }

        //
        // The user is in range now
        // Check for how long the last locations has been there
        //

        long currTimeMs = System.currentTimeMillis();
        long timeInRangeMs = 0;

        // Only the unbroken run of newest in-range positions counts. The first position at or
        // beyond range ends the search. That check uses >=, while the current-location check above
        // uses >, so a position exactly on the edge passes above but ends the run here.
        for (int i = lastLocations.size() - 1; i >= 0; i--) {
            // Check if out of range
            distance = GeoUtil.distance(lastLocations.get(i).location, location);
            if (distance >= maxDistanceM) {
                break;
            }
            // Keep track of the time range
            timeInRangeMs = currTimeMs - lastLocations.get(i).time;
            // IN_RANGE_SECONDS * 1000 = 5000 ms.
            if (timeInRangeMs >= IN_RANGE_SECONDS * 1000) {
                // Done and good to go
                return null;
            }
        }

        // Wait for a given number of seconds
        int timeInRange = (int) (timeInRangeMs / 1000);
        return app.getLocalizedString(R.string.generalDistanceTimeRemaining, IN_RANGE_SECONDS - timeInRange);
    }

    // Checks if the user has been in range for a sufficient time
    public boolean mayPerformActionAt(LatLng location) {
        long currTimeMs = System.currentTimeMillis();
        double maxDistanceM = Db.getInstance().getUserRange();

        for (int i = lastLocations.size() - 1; i >= 0; i--) {
            // Check if out of range
            float distance = GeoUtil.distance(lastLocations.get(i).location, location);
            if (distance >= maxDistanceM) {
                break;
            }
            // Keep track of the time range
            long timeInRangeMs = currTimeMs - lastLocations.get(i).time;
            if (timeInRangeMs >= IN_RANGE_SECONDS * 1000) {
                // Done and good to go
                return true;
            }
        }

        // User has not been in range
        return false;
    }

    public LiveData<Location> getUserLocation() {
        return userLocation;
    }

    public LatLng getUserLatLng() {
        Location location = userLocation.getValue();
        if (location == null)
            return null;
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    // How long old positions are kept
    final long STORE_POS_SECONDS = 30;

    public void setLocation(Location location) {
        // postValue delivers on the main thread later, while the history entry below is added at
        // once. getUserLocation().getValue() may still hold the previous location right after this
        // call.
        userLocation.postValue(location);
        lastLocations.add(new LocationAndTime(location, System.currentTimeMillis()));

        // Clean up old locations but keep at least two and one more than needed to help setting range
        while (lastLocations.size() > 2) {
            LocationAndTime firstInTime = lastLocations.get(1);
            long timeRangeMs = System.currentTimeMillis() - firstInTime.time;
            if (timeRangeMs > STORE_POS_SECONDS * 1000) {
                lastLocations.remove(0);
            } else {
                break;
            }
        }
    }
}
