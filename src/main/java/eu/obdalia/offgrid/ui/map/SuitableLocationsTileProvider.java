/*
 * Draws a heat map over map tiles showing how suitable each spot is for one facility type. For a
 * tile at zoom 13 or more, it turns the tile coordinates into a latitude/longitude box using the
 * Web Mercator tile scheme and asks the facility type for suitable locations there. If there are
 * any, it samples the quality on a 64 by 64 grid and maps each value to a translucent color. The
 * constructor picks the palette once from the colorblind preference, so a changed preference only
 * applies to a new provider.
 */
package eu.obdalia.offgrid.ui.map;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import eu.obdalia.lib.preferences.Preferences;
import eu.obdalia.offgrid.Constants;
import eu.obdalia.offgrid.OffGridApplication;
import eu.obdalia.offgrid.data.FacilityType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class SuitableLocationsTileProvider implements TileProvider {
    private static final int TILE_DIM = 64;
    FacilityType facilityType;
    int[] heatColors;

    public SuitableLocationsTileProvider(FacilityType facilityType) {
        this.facilityType = facilityType;
        heatColors = new int[]{
                0x110000FF, 0x220033CC, 0x33006699, 0x44009966, 0x5500CC33,
                0x5500FF00, 0x6633CC00, 0x66669900,
                0x77996600, 0x77CC3300, 0x77FF0000,
        };
        if (Preferences.getBooleanUserPreference(OffGridApplication.getInstance(), Constants.PREF_UI, Constants.COLORBLIND, false)) {
            // Colorblind friendly palette.
            heatColors = new int[]{
                    0x11FFFFCC, 0x22FFEDA0, 0x33FED976, 0x44FEB24C, 0x55FD8D3C,
                    0x66FC4E2A, 0x77E31A1C, 0x77BD0026, 0x77800026,
            };
        }
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (zoom < 13) return NO_TILE;

        Bitmap bmp = colorize(x, y, zoom);
        if (bmp == null) return null;   // No suitable locations in tile
        return convertBitmap(bmp);
    }

    /**
     * Generate the requested tile by testing its position.
     *
     * @param x    x coordinate of tile.
     * @param y    y coordinate of tile.
     * @param zoom zoom level.
     * @return Bitmap.
     */
    private Bitmap colorize(int x, int y, int zoom) {
        // Tiles per axis at this zoom. At zoom 13 there are 8192, so tile x 4096 spans longitude 0
        // to about 0.044 degrees.
        double mapTileSize = 1 << zoom;
        double minLng = (double) x / mapTileSize * 360.0 - 180;
        double maxLng = (double) (x + 1) / mapTileSize * 360.0 - 180.0;

        // Inverse Mercator: latitude is atan(sinh(n)). Tile row y is the northern edge, so it
        // gives maxLat, and row y + 1 gives minLat. For y = 0, n = π and maxLat is about 85.05
        // degrees.
        double n = Math.PI - 2.0 * Math.PI * y / mapTileSize;
        double maxLat = Math.toDegrees(Math.atan(0.5 * (Math.exp(n) - Math.exp(-n))));

        n = Math.PI - 2.0 * Math.PI * (y + 1) / mapTileSize;
        double minLat = Math.toDegrees(Math.atan(0.5 * (Math.exp(n) - Math.exp(-n))));

        LatLng min = new LatLng(minLat, minLng);
        LatLng max = new LatLng(maxLat, maxLng);
        LatLngBounds bounds = (new LatLngBounds(min, max));
        ArrayList<FacilityType.SuitableLocation> suitableLocations = facilityType.getSuitableLocations(bounds);
        if ((suitableLocations == null) || (suitableLocations.size() < 1)) return null;   // No suitable locations in tile

        int[] pixels = new int[TILE_DIM * TILE_DIM];

        for (int i = 0; i < TILE_DIM; i++) {
            for (int j = 0; j < TILE_DIM; j++) {
                // Bitmap row 0 is the top, so TILE_DIM - 1 - i maps it to the northern end.
                // Samples are spaced linearly in latitude, not in Mercator y, and start at the
                // western and southern edges.
                double lat = minLat + (maxLat - minLat) * (TILE_DIM - 1 - i) / TILE_DIM;
                double lng = minLng + (maxLng - minLng) * j / TILE_DIM;
                LatLng pos = new LatLng(lat, lng);
                float quality = facilityType.getQuality(pos, suitableLocations);
                // Quality is scaled by the palette length. With the 11-color palette, 0.5 gives
                // index 5; a quality of 1.0 gives 11, which is clamped to the last color.
                int index = (int) (heatColors.length * quality);
                if (index >= heatColors.length) index = heatColors.length - 1;
                pixels[i * TILE_DIM + j] = heatColors[index];
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(TILE_DIM, TILE_DIM, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, TILE_DIM, 0, 0, TILE_DIM, TILE_DIM);
        return bitmap;
    }

    /**
     * Convert bitmap to Tile.
     *
     * @param bitmap Bitmap to convert.
     * @return Tile.
     */
    private static Tile convertBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        // The TILE_DIM by TILE_DIM size matches the bitmap.
        return new Tile(TILE_DIM, TILE_DIM, byteArray);
    }


}
