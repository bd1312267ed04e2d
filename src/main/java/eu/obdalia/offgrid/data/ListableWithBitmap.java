/*
 * Listable items that can also build a Bitmap from a game round and a Context.
 */
package eu.obdalia.offgrid.data;

import android.content.Context;
import android.graphics.Bitmap;

public interface ListableWithBitmap extends Listable {
    Bitmap getBitmap( GameRoundData gameRound, Context context );
}
