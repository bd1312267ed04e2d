package host;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the fused location provider of a device, used by the host and the tests; not part
 * of the app. A Robolectric shadow of LocationServices.getFusedLocationProviderClient (named in
 * robolectric.properties) hands out a FusedLocationProviderClient that knows
 * requestLocationUpdates(LocationRequest, LocationCallback, Looper) and removeLocationUpdates. The
 * device starts at System properties "offgrid.lat"/"offgrid.lon"; moveTo
 * moves it. Each registered callback gets the position when it registers and after each move, on
 * its looper. Without a location permission the client throws SecurityException, as on a device.
 */
@Implements(LocationServices.class)
public class FusedLocation {
    private static Location position;
    private static final Map<LocationCallback, Handler> callbacks = Collections.synchronizedMap(new LinkedHashMap<>());

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client(context);
    }

    /** Back to the start position, with no callbacks registered (a new run). */
    static void reset() {
        callbacks.clear();
        position = null;
    }

    public static synchronized Location getPosition() {
        if (position == null)
            position = location(Double.parseDouble(System.getProperty("offgrid.lat", "59.3293")),
                    Double.parseDouble(System.getProperty("offgrid.lon", "18.0686")));
        return position;
    }

    /** Moves the device and delivers the new position to every registered callback. */
    public static void moveTo(double lat, double lon) {
        synchronized (FusedLocation.class) {
            position = location(lat, lon);
        }
        synchronized (callbacks) {
            for (Map.Entry<LocationCallback, Handler> e : callbacks.entrySet())
                deliver(e.getKey(), e.getValue());
        }
    }

    private static Location location(double lat, double lon) {
        Location l = new Location("fused");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    private static void deliver(LocationCallback callback, Handler handler) {
        LocationResult result = LocationResult.create(Collections.singletonList(getPosition()));
        handler.post(() -> {
            if (callbacks.get(callback) == handler)
                callback.onLocationResult(result);
        });
    }

    private static FusedLocationProviderClient client(Context context) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocation.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
            String call = method.getName() + method.getParameterCount();
            switch (call) {
                case "requestLocationUpdates3":
                    if (args[1] instanceof LocationCallback && (args[2] == null || args[2] instanceof Looper)) {
                        checkPermission(context);
                        Looper looper = args[2] != null ? (Looper) args[2] : Looper.myLooper();
                        Handler handler = new Handler(looper);
                        callbacks.put((LocationCallback) args[1], handler);
                        deliver((LocationCallback) args[1], handler);
                        return Tasks.forResult(null);
                    }
                    break;
                case "removeLocationUpdates1":
                    if (args[0] instanceof LocationCallback) {
                        callbacks.remove(args[0]);
                        return Tasks.forResult(null);
                    }
                    break;
                case "hashCode0":
                    return System.identityHashCode(proxy);
                case "equals1":
                    return proxy == args[0];
                case "toString0":
                    return "FusedLocation client";
            }
            throw new UnsupportedOperationException("Stand-in location provider: " + method);
        });
    }

    private static void checkPermission(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Location permission not granted");
    }
}
