/*
 * Represents a facility cluster as a map item at a fixed latitude and longitude, with fixed
 * placeholder title and description texts and the cluster drawable as its image.
 */
package eu.obdalia.offgrid.data;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

import eu.obdalia.lib.image.ImageUtil;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.R;

public class FacilityCluster extends MapItem {
    private static BitmapDescriptor imageDescriptorCache = null;

    public FacilityCluster(double lat, double lon) {
        super();
        pos = new LatLng(lat, lon);
    }

    @Override
    public CharSequence getTitle() {
        return "Cluster title";
    }

    @Override
    public CharSequence getDescription() {
        return "Cluster desc";
    }

    /**
     * Built once from the vector drawable using the application context, then shared by every
     * cluster through the static field.
     */
    public BitmapDescriptor getMapImage() {
        if (imageDescriptorCache == null) {
            Context ctx = OffGridApplication.getInstance().getApplicationContext();
            imageDescriptorCache = ImageUtil.vectorToBitmapDesc(ctx, R.drawable.ic_cluster);
        }
        return imageDescriptorCache;
    }

    @Override
    public int getImage() {
        return R.drawable.ic_cluster;
    }
}
