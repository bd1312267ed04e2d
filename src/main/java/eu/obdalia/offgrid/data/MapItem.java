/*
 * Listable item with a LatLng position; pos has no setter and stays null until package code
 * assigns it.
 */
package eu.obdalia.offgrid.data;

import com.google.android.gms.maps.model.LatLng;

public abstract class MapItem extends ListableImpl {
    public LatLng getPos() {
        return pos;
    }

    LatLng pos;
}
