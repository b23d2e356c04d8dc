/*
 * Turns each FFT capture into a bar-chart bitmap and hands it to the view; waveform captures are
 * ignored.
 */
package pixel

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.audiofx.Visualizer
import com.ds.pixelate.PixelView
import kotlin.math.hypot
import kotlin.math.min

/**
 * Shows the spectrum: one bar a frequency bin, as high as the magnitude of that bin's
 * real/imaginary pair, on a black picture that setBitmap scales to the grid.
 */
class WaveCaptureListener(private val view: PixelView) : Visualizer.OnDataCaptureListener {

    /**
     * The picture's height in pixels, which is also the cap on each bar.
     */
    private val barHeight = 128

    override fun onWaveFormDataCapture(visualizer: Visualizer, waveform: ByteArray, samplingRate: Int) {
    }

    override fun onFftDataCapture(visualizer: Visualizer, fft: ByteArray, samplingRate: Int) {
        // The bytes are read as real/imaginary pairs, so a 1024-byte capture gives 512 bins and a
        // picture 512 pixels wide.
        val bins = fft.size / 2
        val bitmap = Bitmap.createBitmap(bins, barHeight, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmap)
        c.drawColor(Color.BLACK)
        val paint = Paint().also { it.color = Color.GREEN }
        for (bin in 0 until bins) {
            // Bytes are signed, so each part lies in -128..127 and the hypotenuse can reach about
            // 181; the cap keeps bars inside the picture. For example, a pair (3, 4) gives a bar 5
            // pixels tall, from y 123 to 128.
            val magnitude = min(hypot(fft[2 * bin].toFloat(), fft[2 * bin + 1].toFloat()), barHeight.toFloat())
            c.drawRect(bin.toFloat(), barHeight - magnitude, bin + 1f, barHeight.toFloat(), paint)
        }
        view.setBitmap(bitmap)
    }
}
