package pixel

import android.media.audiofx.Visualizer

class VisualizerHolder {

    lateinit var v: Visualizer
    var created = false

    fun setEnabled(enabled: Boolean) {
        if (created) v.setEnabled(enabled)
    }

    fun isEnabled(): Boolean {
        return created && v.getEnabled()
    }

    fun release() {
        if (created) {
            v.release()
            created = false
        }
    }
}
