/*
 * A timer task that hands the same bitmap to the view's setBitmap on every run.
 */
package pixel

import android.graphics.Bitmap
import com.ds.pixelate.PixelView
import java.util.TimerTask

/** Keeps the picture on the grid, each run. */
class BitmapTask(private val view: PixelView, private val bitmap: Bitmap) : TimerTask() {

    override fun run() {
        view.setBitmap(bitmap)
    }
}
