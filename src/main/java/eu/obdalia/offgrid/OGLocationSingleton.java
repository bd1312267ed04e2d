/*
 * Adapts the generic location singleton to the game: the allowed action range is Db's user range
 * truncated to int, range warnings are formatted from string resources, and mayPerformActionAt
 * turns the warning check into a yes-or-no answer that OGLocationService uses to filter facilities
 * and ground material.
 */
package eu.obdalia.offgrid;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.location.GenericLocationSingleton;
import eu.obdalia.offgrid.data.Db;

public class OGLocationSingleton extends GenericLocationSingleton {

    public static OGLocationSingleton getInstance() {
        return getInstance(OGLocationSingleton.class);
    }

    @Override
    protected int getUserRange() {
        return (int) Db.getInstance().getUserRange();
    }

    @Override
    protected CharSequence getInRangeWarningDistance(Context context, float distance, double maxDistance) {
        // With no context no resources can be read, so a raw text such as "120.0>50.0" is
        // returned.
        if (context == null) return ""+distance + ">" + maxDistance;
        // Distances above 25000000 get the no-location text instead of a number.
        if (distance > 25000000) {
            return context.getString(R.string.generalDistanceNoLocation);
        } else {
            return context.getString(R.string.generalDistanceToFar, (long)Math.ceil(distance), (long)maxDistance);
        }
    }

    @Override
    protected CharSequence getInRangeWarningTime(Context context, long time) {
        if (context == null) return "wait "+time;
        return context.getString(R.string.generalDistanceTimeRemaining, time);
    }

    /**
     * Check if the user is allowed to perform actions at that position.
     * Returns a warning if not allowed, null otherwise.
     */
    public CharSequence getInRangeWarning(Context context, LatLng targetPos, boolean doubleRange) {
        // doubleRange multiplies the int range by two, so a range of 50 becomes 100.
        return super.getInRangeWarning(context, targetPos, getUserRange() * (doubleRange ? 2 : 1));
    }

    /**
     * Passes no context and only checks whether any warning came back, so the warning text never
     * matters here.
     */
    public boolean mayPerformActionAt(LatLng pos) {
        return getInRangeWarning(null, pos) == null;
    }
}
