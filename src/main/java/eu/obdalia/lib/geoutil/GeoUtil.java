package eu.obdalia.lib.geoutil;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Converts between meters and degrees around a given point and measures distances through
 * Location.distanceBetween. The meter-to-degree conversions are approximations.
 */
public class GeoUtil {

    static final double EARTH_RADIUS = 101397.61424384652;

    /**
     * Get the difference in latitude from the latitude at a given distance.
     * @param lat Latitude in degrees
     * @param distance Distance in meters
     * @return Difference of latitude in degrees
     */
    public static double latDiff(double lat, double distance) {
        // Meters per degree of latitude, linearly interpolated from the equator towards the poles
        return distance / (Math.abs(lat) / 90.0 * 1132.0 + 110567.0);
    }

    /**
     * Get the difference in longitude from the longitude at a given distance.
     */
    public static double lngDiff(double lat, double distance) {
        final double adjustment = 0.9088;
        // At latitude 0 the atan2 below reduces to d itself, so the result is distance * 0.9088 /
        // EARTH_RADIUS. As cos(lat) shrinks the result grows: at latitude 60 it is roughly twice
        // that for small distances.
        double d = (distance * adjustment) / EARTH_RADIUS;
            d = Math.toRadians(d);
        double h = Math.sin(d);
        double a = Math.cos(d) * Math.cos(Math.toRadians(lat));
        return Math.toDegrees(Math.atan2(h, a));
    }


    /**
     * @param center Center Latitude and longitude
     * @param distanceLongitude Distance in longitude direction in meters
     * @param distanceLatitude Distance in latitude direction in meters
     * @return Bounding box
     */
    public static LatLngBounds getBoundingBox(LatLng center, double distanceLongitude,
                                              double distanceLatitude) {
        // Absolute values keep the southwest corner below and west of the northeast corner even
        // for negative distances.
        double dLat = Math.abs(latDiff(center.latitude, distanceLatitude));
        double dLng = Math.abs(lngDiff(center.latitude, distanceLongitude));
        // The corners are not clamped to the valid latitude and longitude range here.
        return new LatLngBounds(new LatLng(center.latitude - dLat, center.longitude - dLng),
                new LatLng(center.latitude + dLat, center.longitude + dLng));
    }


    /**
     * Create a bounding box.
     * @param center Center Latitude and longitude
     * @param distance Distance in meters, used in both latitude and longitude direction
     * @return Bounding box
     */
    public static LatLngBounds getBoundingBox(LatLng center, double distance) {
        return getBoundingBox(center, distance, distance);
    }

    public static LatLngBounds getExtendedBoundingBox(LatLngBounds bounds, double lngDistance, double latDistance) {
        // The longitude step is computed at the latitude of the box center, not at either edge.
        double dLat = Math.abs(latDiff(bounds.getCenter().latitude, latDistance));
        double dLng = Math.abs(lngDiff(bounds.getCenter().latitude, lngDistance));
        return new LatLngBounds(new LatLng(bounds.southwest.latitude - dLat, bounds.southwest.longitude - dLng),
                new LatLng(bounds.northeast.latitude + dLat, bounds.northeast.longitude + dLng));
    }


    /**
     * Move a point on the world map.
     * @param latLng Original Latitude and longitude
     * @param dx Distance east in meters
     * @param dy Distance north in meters
     * @return New Latitude and longitude
     */
    public static LatLng getMovedLatLng(LatLng latLng, double dx, double dy) {
        // A null point gives null instead of throwing.
        if (latLng == null) return null;
        return new LatLng(latLng.latitude + latDiff(latLng.latitude, dy),
                latLng.longitude + lngDiff(latLng.latitude, dx));
    }


    public static float distance(LatLng p1, LatLng p2) {
        // A missing point counts as infinitely far, so it sorts after every real distance.
        if (p1 == null || p2 == null) return Float.POSITIVE_INFINITY;
        float[] result = new float[1];
        Location.distanceBetween(p1.latitude, p1.longitude, p2.latitude, p2.longitude, result);
        return result[0];
    }


    public static float distance(Location p1, LatLng p2) {
        if (p1 == null || p2 == null) return Float.POSITIVE_INFINITY;
        float[] result = new float[1];
        Location.distanceBetween(p1.getLatitude(), p1.getLongitude(), p2.latitude, p2.longitude, result);
        return result[0];
    }


    public static float distance(double lat1, double lng1, double lat2, double lng2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, result);
        return result[0];
    }


    /** Get x-coordinate by using a reference longitude */
    public static float lngToX(double refLng, LatLng latLng) {
        // A null point gives a large fixed value instead of throwing.
        if (latLng == null) return Integer.MAX_VALUE;
        return lngToX(refLng, latLng.latitude, latLng.longitude);
    }

    /** Get x-coordinate by using a reference longitude */
    public static float lngToX(double refLng, double lat, double lng) {
        int sign = 1;
        // Measured along the parallel at lat and truncated to whole meters. Points east of refLng
        // get a negative x.
        int distance = (int) distance(lat, refLng, lat, lng);
        if (refLng < lng) sign=-sign;
        return sign * distance;
    }

    /** Get y-coordinate by using a reference latitude */
    public static float latToY(double refLat, LatLng latLng) {
        if (latLng == null) return Integer.MAX_VALUE;
        return latToY(refLat, latLng.latitude, latLng.longitude);
    }

    /** Get y-coordinate by using a reference latitude */
    public static float latToY(double refLat, double lat, double lng) {
        int sign = 1;
        // Unlike lngToX this keeps the fractional meters. Points north of refLat get a negative y.
        float distance = distance(refLat,lng,lat,lng);
        if (refLat < lat) sign=-sign;

        return sign * distance;
    }



    /** Latitude is limited to the range -90.0 <= lat <= 90.0 */
    public static double normalizeLat(double lat) {
        if (lat > 90.0) return 90.0;
        if (lat < -90.0) return -90.0;
        return lat;
    }

    /** Longitude is limited to the range -180.0 <= lng <= 179.999999 */
    public static double normalizeLng(double lng) {
        // The upper bound stays just below 180, so 180 itself is never returned.
        if (lng > 179.999999) return 179.999999;
        if (lng < -180.0) return -180.0;
        return lng;
    }

}
