/*
 * Robolectric tests of PixelView, each starting MainActivity and sampling the drawn grid with the
 * helpers from MainActivityTest, covering what each feature draws and that it stops again.
 * Features driven by timer threads are waited for with Thread.sleep, while work posted to the
 * looper is run with idle or idleMainLooper. The audio visualizer is reached by reflection and fed
 * data through ShadowVisualizer sources.
 */
package com.ds.pixelate

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.media.audiofx.Visualizer
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVisualizer
import pixel.DriftOffset
import pixel.VisualizerHolder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1170dp-h540dp-land", shadows = [DeviceVisualizer::class])
class PixelViewTest {

    private val orange = 0xFFFF8000.toInt()
    /**
     * An 8x8 solid orange icon; orange is used by no other check here, so finding it in the grid
     * shows the icon was drawn.
     */
    private val icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(orange) }

    @Test
    fun weatherGoesOnTheSecondLineAndOff() {
        val view = view(start())
        view.setWeather(icon, 21, 45)
        idle()
        // Rows from two below the battery band down to the bottom, which form the second line.
        val secondLine = batteryRow(view) + 2 until 64
        var shown = colours(dots(view), secondLine)
        assertTrue(Color.BLUE in shown && orange in shown && Color.YELLOW in shown)
        view.setWeather(null, 21, 45)
        idle()
        shown = colours(dots(view), secondLine)
        // With a null icon, only black and magenta remain on the second line, so the temperature,
        // icon and yellow parts are gone.
        assertEquals(setOf(Color.BLACK, Color.MAGENTA), shown)
    }

    @Test
    fun notificationIconBesideTheTimeAndOff() {
        val view = view(start())
        view.setNotification(icon)
        idle()
        // "Beside the time" means anywhere above the battery band.
        assertTrue(orange in colours(dots(view), 0 until batteryRow(view)))
        view.setNotification(null)
        idle()
        assertFalse(orange in colours(dots(view), 0 until 64))
    }

    @Test
    fun trackScrollsWithTheLevelBarUntilItEnds() {
        // The permission is granted first so that setting a track can create the visualizer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val view = view(start())
        view.currTrack = "Song"
        var released = false
        // Unsigned 8-bit samples: 128 is silence, 64 is half the swing below it.
        var sample = 128.toByte()
        // The source replaces the captured audio, and release records that the holder let go of
        // it.
        Shadow.extract<ShadowVisualizer>(visualizer(view).visualizer).setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getWaveForm(waveform: ByteArray): Int {
                waveform.fill(sample)
                return 0
            }

            override fun release() {
                released = true
            }
        })
        Thread.sleep(350)
        // After 350 ms of silence, the level band must have no full-strength cells.
        assertEquals(0, bright(dots(view), batteryRow(view)))
        sample = 64
        // 700 ms at the new level gives the bar time to settle before it is sampled.
        Thread.sleep(700)
        val before = dots(view)
        Thread.sleep(300)
        val after = dots(view)
        val band = batteryRow(view)
        val bottom = band + 2 until 64
        // The rows below the band must differ between two snapshots 300 ms apart, which shows the
        // title has scrolled.
        assertNotEquals(before.map { it.slice(bottom) }, after.map { it.slice(bottom) })
        // A steady level of 64 fills the right half of the band.
        assertEquals(0.5 * after.size, bright(after, band).toDouble(), 0.1 * after.size)
        // The bar fills from the right, so the last column is lit and the first is dark.
        assertTrue(bright(arrayOf(after.last()), band) == 1 && bright(arrayOf(after.first()), band) == 0)

        // Clearing the track must release the visualizer at once and stop the ticker, so two
        // snapshots 300 ms apart must then match.
        view.currTrack = ""
        assertTrue(released)
        Thread.sleep(200)
        val stopped = dots(view)
        Thread.sleep(300)
        assertEquals(stopped.map { it.toList() }, dots(view).map { it.toList() })
    }

    @Test
    fun nightModeDrawsInGrayAndReturnsToTheDayClock() {
        battery(45, BatteryManager.BATTERY_STATUS_CHARGING)
        val view = view(start())
        view.nightMode = true
        view.currTrack = "Song"
        // The shared drift state is reset to zero, with its last move set to now, before sampling.
        DriftOffset.lastMove = System.currentTimeMillis()
        DriftOffset.dx = 0f
        DriftOffset.dy = 0f
        // In night mode only gray may be drawn, even with a track playing and the battery
        // charging.
        assertEquals(setOf(Color.BLACK, Color.GRAY), colours(dots(view), 0 until 64))
        view.nightMode = false
        assertTrue(Color.CYAN in colours(dots(view), 0 until 64))
    }

    @Test
    fun chargingBlinksTheColonAndTheOnePercentSegment() {
        battery(45, BatteryManager.BATTERY_STATUS_CHARGING)
        val view = view(start())
        val band = batteryRow(view)
        val first = dots(view)
        // Advancing the main looper by one second must flip the colon, so it is white in exactly
        // one of the two frames.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val second = dots(view)
        val colonFirst = Color.WHITE in colours(first, 0 until band - 1)
        assertNotEquals(colonFirst, Color.WHITE in colours(second, 0 until band - 1))
        val (shown, hidden) = if (colonFirst) first to second else second to first
        // The frame with the colon shown must also have more full-strength cells in the band than
        // the frame without it.
        assertTrue(bright(shown, band) > bright(hidden, band))
    }

    @Test
    fun scrollTextMovesLeftUntilCancelled() {
        val view = view(start())
        // The scroll runs on a timer thread, so real time has to pass, which is why the test
        // sleeps.
        PixelView.startScrollText(view, "Hello")
        Thread.sleep(300)
        val before = rightmostLit(dots(view))
        Thread.sleep(300)
        // Moving left means the rightmost lit column index falls.
        assertTrue(rightmostLit(dots(view)) < before)
        view.cancelTextTask()
        // The 100 ms wait lets a run already under way finish; after that, the picture must hold
        // still.
        Thread.sleep(100)
        val stopped = rightmostLit(dots(view))
        Thread.sleep(200)
        assertEquals(stopped, rightmostLit(dots(view)))
    }

    @Test
    fun spectrumShowsFftBarsUntilStopped() {
        val view = view(start())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        view.startVisualizer()
        var released = false
        val shadow = Shadow.extract<ShadowVisualizer>(visualizer(view).visualizer)
        shadow.setSource(object : ShadowVisualizer.VisualizerSource {
            override fun getFft(fft: ByteArray): Int {
                // Bin n gets a real part of n and an imaginary part of 0, so bars rise from left
                // to right and bin 0 has no bar.
                for (bin in 0 until fft.size / 2) fft[2 * bin] = bin.toByte()
                return 0
            }

            override fun release() {
                released = true
            }
        })
        // Delivers one capture to the listener, which draws the bars.
        shadow.triggerDataCapture()
        val grid = dots(view)
        val lit = grid.map { column -> column.count { it == Color.GREEN } }
        assertEquals(0, lit.first())
        // Bar height grows with the bin across the scaled grid, so the middle column is lit and
        // the last has more.
        assertTrue(lit.last() > lit[lit.size / 2] && lit[lit.size / 2] > 0)
        view.stopVisualizer()
        assertTrue(released)
    }

    @Test
    fun visualizerNeedsRecordAudio() {
        val view = view(start())
        view.startVisualizer()
        // Without RECORD_AUDIO, neither starting the visualizer nor setting a track creates it.
        assertFalse(visualizer(view).created)
        view.currTrack = "Song"
        assertFalse(visualizer(view).created)
    }

    @Test
    fun pictureIsScaledToTheGridAndTextColouredAcrossLines() {
        val view = view(start())
        // The 2x1 picture is stretched over the grid, so the first column is red and the last is
        // blue.
        view.setBitmap(Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888).apply {
            setPixel(0, 0, Color.RED)
            setPixel(1, 0, Color.BLUE)
        })
        var grid = dots(view)
        assertEquals(setOf(Color.RED), colours(arrayOf(grid.first()), 0 until 64))
        assertEquals(setOf(Color.BLUE), colours(arrayOf(grid.last()), 0 until 64))

        // The per-glyph colours override the yellow passed before them. The bell character and the
        // unassigned U+0378 each have a cyan slot, but the checks below allow no cyan, so neither
        // is drawn in its colour, while A, B, C and D take red, green, blue and magenta.
        PixelView.renderText(
            view, "AB\nC\u0007\u0378D", Color.YELLOW, Color.BLACK,
            arrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.CYAN, Color.MAGENTA)
        )
        grid = dots(view)
        assertEquals(setOf(Color.BLACK, Color.RED, Color.GREEN), colours(grid, 0 until 30))
        // Rows 30 to 33 are skipped as the gap between the two lines.
        assertEquals(setOf(Color.BLACK, Color.BLUE, Color.MAGENTA), colours(grid, 34 until 64))
    }

    /**
     * Index of the last column with any non-black cell, or -1 for a dark grid.
     */
    private fun rightmostLit(grid: Array<IntArray>) = grid.indexOfLast { column -> column.any { it != Color.BLACK } }
}

internal fun visualizer(view: PixelView): VisualizerHolder {
    // Kotlin stores a lazy property in a field named with a $delegate suffix; reading Lazy.value
    // forces the holder to be created.
    val field = PixelView::class.java.getDeclaredField("visual\$delegate").also { it.isAccessible = true }
    return (field.get(view) as Lazy<*>).value as VisualizerHolder
}

/** Robolectric's Visualizer stand-in with the capture sizes that a device offers, which its own leaves out. */
@Implements(Visualizer::class)
class DeviceVisualizer : ShadowVisualizer() {
    companion object {
        @JvmStatic
        @Implementation
        fun getCaptureSizeRange(): IntArray = intArrayOf(128, 1024)
    }
}
