/*
 * postDelayed queues the redraw on the view's message queue, so it runs after onReceive returns
 * and at least delayMs later.
 */
package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ds.pixelate.PixelView

/** Redraws the clock on the time broadcasts, delayMs after each. */
class TimeReceiver(private val view: PixelView, private val delayMs: Long) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        view.postDelayed({ PixelView.updateTime(view) }, delayMs)
    }
}
