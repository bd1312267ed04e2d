package eu.obdalia.lib.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.geoutil.GeoUtil;

import java.util.ArrayList;

/**
 * Generic service to handle user location and alert etc.
 * Does not handle the permission/listener behavior which have to be handled by inheriting class.
 */
public abstract class GenericLocationServiceSingleton {
    /**
     * The one instance is created lazily by reflection, so a subclass needs a no-argument
     * constructor. Any failure is rethrown unchecked. The field is shared by every subclass, so
     * the first class requested decides which object all later calls return. The double check
     * relies on the field being volatile.
     */
    protected static <T extends GenericLocationServiceSingleton> T getInstance(Class<T> cls) {
        if (INSTANCE == null) {
            synchronized (cls) {
                if (INSTANCE == null) {
                    try {
                        INSTANCE = cls.getDeclaredConstructor().newInstance();
                    }
                    catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        return (T)INSTANCE;
    }
    private static volatile GenericLocationServiceSingleton INSTANCE;

    private MutableLiveData<Location> userLocation = new MutableLiveData<>();
    /**
     * Positions with their receive time in ms, newest last.
     */
    private ArrayList<LocationAndTime> lastLocations = new ArrayList<>();
    public LiveData<Location> getUserLocation() { return userLocation; }
    /**
     * Seconds the user must stay within range before an action is allowed.
     */
    final long IN_RANGE_SECONDS = 5;
    final long STORE_POS_SECONDS = 30;


    protected abstract int getUserRange();

    protected abstract CharSequence getInRangeWarningDistance(Context context, float distance, double range);

    protected abstract CharSequence getInRangeWarningTime(Context context, long remainingSecond);

    public long getLastLocationTime() {
        Location loc = userLocation.getValue();
        if (null == loc) {
            return 0;
        }
        return loc.getTime();
    }

    /**
     * Check if given location is within range of user position and for IN_RANGE_SECONDS.
     * Return value is a warning string to show the user. If null then action can be performed.
     * @param context Context (to get string resources) or null to get internal message.
     * @param targetLoc Location to check.
     * @return Warning or null.
     */
    public CharSequence getInRangeWarning(Context context, LatLng targetLoc) {
        return getInRangeWarning(context, targetLoc, getUserRange());
    }

    /**
     * Check if given location is within range of user position and for IN_RANGE_SECONDS.
     * Return value is a warning string to show the user. If null then action can be performed.
     * @param context Context (to get string resources) or null to get internal message.
     * @param targetLoc Location to check.
     * @param range Range to check within.
     * @return Warning or null.
     */
    public CharSequence getInRangeWarning(Context context, LatLng targetLoc, double range) {
        float distanceNow = GeoUtil.distance(userLocation.getValue(), targetLoc);
        if (distanceNow > range) {
            return getInRangeWarningDistance(context, distanceNow, range);
        }
        // We are in range, so we can check for secure location.
        long now = System.currentTimeMillis();
        long durationInRange = 0;
        // Walks newest to oldest and stops at the first sample outside range, so only the current
        // unbroken stay counts. Example: samples at -1 s, -3 s and -6 s all in range reach 6000 ms
        // at the third and return null.
        for (int i = lastLocations.size() - 1; i >= 0; i--) {
            if (GeoUtil.distance(lastLocations.get(i).location, targetLoc) < range) {
                durationInRange = now - lastLocations.get(i).time;
                if (durationInRange >= IN_RANGE_SECONDS * 1000) {
                    return null;
                }
            }
            else {
                break;
            }
        }
        // Remaining whole seconds: 3400 ms in range gives 5 - 3 = 2. With no sample in range it
        // reports the full 5.
        return getInRangeWarningTime(context, IN_RANGE_SECONDS - (int)(durationInRange / 1000));
    }

    /**
     * User position as LatLng.
     * @return LatLng or null if none provided.
     */
    public LatLng getUserLatLng() {
        Location loc = userLocation.getValue();
        if (null == loc) {
            return null;
        }
        return new LatLng(loc.getLatitude(), loc.getLongitude());
    }

    /**
     * Set user location as Location.
     */
    public void setLocation(Location loc) {
        // postValue delivers later on the main thread. getValue() right after this call can still
        // return the previous location, while the history already holds the new one.
        userLocation.postValue(loc);
        lastLocations.add(new LocationAndTime(loc, System.currentTimeMillis()));
        // Drops the oldest entry only while at least three remain and the second oldest is over 30
        // s old. One sample at or beyond the 30 s mark therefore stays. Example: samples at -40 s,
        // -35 s, -10 s and now: only -40 s is removed.
        while (lastLocations.size() > 2 && System.currentTimeMillis() - lastLocations.get(1).time > STORE_POS_SECONDS * 1000) {
            lastLocations.remove(0);
        }
    }

    /**
     * Only fine location permission counts.
     */
    public boolean hasLocationPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }


    private class LocationAndTime {
        public LocationAndTime(Location loc, long time) {
            this.location = loc;
            this.time = time;
        }
        Location location;
        long time;
    }
}
