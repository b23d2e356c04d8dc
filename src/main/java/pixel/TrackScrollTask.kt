/*
 * Moves a scroll offset that the clock redraw reads, one cell per timer run.
 */
package pixel

import com.ds.pixelate.PixelView
import java.util.TimerTask

/**
 * The track ticker: each run moves the title one cell left, back to 0 once the whole text has
 * passed, and redraws the clock, which draws the title from offset.
 */
class TrackScrollTask(private val view: PixelView, private val text: String) : TimerTask() {

    /**
     * Volatile, so a write made on the timer thread is seen by reads on other threads.
     */
    @Volatile
    var offset = 0f

    override fun run() {
        offset -= 1f
        // The test is greater or equal: with a width of 30, offset -30 resets to 0 before drawing,
        // so the last frame drawn is at -29.
        if (-offset >= view.measureText(text, 1f)) offset = 0f
        PixelView.updateTime(view)
    }
}
