/*
 * Wraps a Visualizer that may never be made: created guards every call, so enable, query and
 * release do nothing until it is true, and a second release is skipped.
 */
package pixel

import android.media.audiofx.Visualizer

class VisualizerHolder {

    lateinit var visualizer: Visualizer
    var created = false

    fun setEnabled(enabled: Boolean) {
        if (created) visualizer.setEnabled(enabled)
    }

    fun isEnabled(): Boolean {
        return created && visualizer.getEnabled()
    }

    fun release() {
        if (created) {
            visualizer.release()
            created = false
        }
    }
}
