package eu.obdalia.offgrid.ui.map;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/**
 * Grid overlay from zoom 10 up. Every tile at one zoom level gets the same bitmap, so x and y are
 * never used.
 */
public class FrameTileProvider implements TileProvider {
    private static final int TILE_DIM = 64;

    // Cache
    Bitmap[] cache = new Bitmap[30];

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Below zoom 10 nothing is drawn. This also keeps (zoom - 10) from going negative in the
        // colour.
        if (zoom < 10) return NO_TILE;

        Bitmap bmp = colorize(x, y, zoom);
        if (bmp == null) return null;
        return convertBitmap(bmp);
    }

    /**
     * Generate the frame tile for the zoom level, cached per zoom level.
     *
     * @param x    x coordinate of tile.
     * @param y    y coordinate of tile.
     * @param zoom zoom level.
     * @return Bitmap.
     */
    private Bitmap colorize(int x, int y, int zoom) {
        int colorDens = 0x11000000;
        Bitmap cached = cache[zoom];
        if (cached != null) return cached;

        // Alpha rises by 0x11 per zoom step above 10. Zoom 10 is fully transparent, zoom 12 gives
        // 0x22775500 and zoom 25 reaches 0xFF775500.
        int color = 0x00775500 + ((zoom - 10) * colorDens);

        int[] pixels = new int[TILE_DIM * TILE_DIM];

        for (int i = 0; i < TILE_DIM * TILE_DIM; i++) pixels[i] = 0;
        // Draws the top row, the left column and the centre column and row. The neighbouring tiles
        // supply the right and bottom edges, so each tile shows as four cells.
        for (int i = 0; i < TILE_DIM * TILE_DIM; i++) {
            if (i < TILE_DIM) pixels[i] = color;
            if ((i % TILE_DIM) == 0) pixels[i] = color;
            if ((i % TILE_DIM) == TILE_DIM / 2) pixels[i] = color;
            if (i / TILE_DIM == TILE_DIM / 2) pixels[i] = color;
        }

        Bitmap bitmap = Bitmap.createBitmap(TILE_DIM, TILE_DIM, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, TILE_DIM, 0, 0, TILE_DIM, TILE_DIM);
        // Zoom levels of 30 or more are not cached and are regenerated on every call.
        if (zoom < cache.length) cache[zoom] = bitmap;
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
        return new Tile(TILE_DIM, TILE_DIM, byteArray);
    }


}
