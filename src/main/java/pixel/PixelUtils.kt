/*
 * Holds shared spinner state and scales pictures to the grid; with filter false,
 * createScaledBitmap gives hard nearest-neighbour edges.
 */
package pixel

import android.graphics.Bitmap

object PixelUtils {

    /** Step of the night-mode charging spinner. */
    var spinnerIndex = 0

    /** The picture scaled to exactly columns x rows, one pixel a cell. */
    fun scaleBitmap(pic: Bitmap, columns: Int, rows: Int): Bitmap {
        return Bitmap.createScaledBitmap(pic, columns, rows, false)
    }
}
