/*
 * A timer task that scrolls text across the view one cell per run by redrawing it through
 * PixelView.renderText at a falling x offset.
 */
package pixel

import com.ds.pixelate.PixelView
import java.util.TimerTask

/**
 * Draws the text one cell further left each run, from 0 until it has passed out at the left
 * edge; then starts over with repeat, and cancels itself without.
 */
class TextScrollTask(private val repeat: Boolean, private val view: PixelView, private val text: String) : TimerTask() {

    private var offset = 0f

    override fun run() {
        PixelView.renderText(view, text, xOffset = offset)
        offset -= 1f
        // The test is strictly greater: with a text width of 30, the run that draws at -30 leaves
        // offset at -31, and only then does the task restart or cancel.
        if (-offset > view.measureText(text, 1f)) {
            if (repeat) offset = 0f else cancel()
        }
    }
}
