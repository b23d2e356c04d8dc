/*
 * Robolectric tests that start MainActivity on a simulated screen and check what the PixelView
 * draws by rendering it to a bitmap and sampling one pixel per cell. The helpers below, which
 * PixelViewTest shares, build and idle the activity, send time-tick and battery broadcasts, and
 * read the grid back as colours by column and row. The sampling assumes a grid of 64 cells along
 * the short side, centred in the view.
 */
package com.ds.pixelate

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.BatteryManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import receiver.TimeReceiver
import java.time.Duration
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1170dp-h540dp-land")
class MainActivityTest {

    @Test
    fun startShowsTheDayClockAndTheBatteryBar() {
        // The broadcast is sent before start; being sticky, it still reaches a receiver that
        // registers later.
        battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING)
        val view = view(start())
        val grid = dots(view)
        val band = batteryRow(view)
        // These are the rows above the battery band, which is the first text line.
        val firstLine = colours(grid, 0 until band - 1)
        for (colour in listOf(0xFF2299FF.toInt(), Color.CYAN, Color.WHITE, Color.GREEN, Color.YELLOW, Color.MAGENTA)) {
            assertTrue(Integer.toHexString(colour), colour in firstLine)
        }
        // A 45% charge should light about 45% of the band's cells; the tolerance of 1.5 cells
        // allows for rounding at the bar's end.
        assertEquals(0.45 * grid.size, bright(grid, band).toDouble(), 1.5)
    }

    @Test
    fun stopLeavesTheGridCyanAndStopsTheClock() {
        val controller = start()
        val view = view(controller)
        controller.pause()
        assertEquals(setOf(Color.CYAN), colours(dots(view), 0 until 64))
        // Pausing must also unregister the time receiver, which is checked through Robolectric's
        // list of registered receivers.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.none { it.broadcastReceiver is TimeReceiver })
        // A second setListening(false) followed by a tick must leave the stopped grid unchanged.
        view.setListening(false)
        tick()
        assertEquals(setOf(Color.CYAN), colours(dots(view), 0 until 64))
    }

    @Test
    fun timeTickRedrawsTheClock() {
        val view = view(start())
        // A red 1x1 picture fills the whole grid, so a clock redraw shows up as the red
        // disappearing.
        view.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })
        assertEquals(setOf(Color.RED), colours(dots(view), 0 until 64))
        // The test passes only if the tick's delayed redraw has replaced the picture with the
        // clock.
        tick()
        val shown = colours(dots(view), 0 until 64)
        assertTrue(Color.CYAN in shown)
        assertFalse(Color.RED in shown)
    }

    @Test
    @Config(qualifiers = "w540dp-h1170dp-port")
    fun portraitShowsTheBottomLine() {
        val view = view(start())
        val grid = dots(view)
        // In portrait there are 64 columns and more than 100 rows, so the grid reaches well below
        // the text lines.
        assertTrue(grid[0].size > 100)
        assertTrue(colours(grid, grid[0].size - 30 until grid[0].size).any { it != Color.BLACK })
    }
}

/**
 * setup runs the lifecycle through resume, so the view is already listening; idle then runs
 * whatever that posted.
 */
internal fun start(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

internal fun view(controller: ActivityController<MainActivity>): PixelView =
    controller.get().findViewById<PixelView>(R.id.pixel_view)!!

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Idles first so the receiver's post is queued and run, then advances the looper clock by 20 ms so
 * that redraws posted with a delay up to that length run too.
 */
internal fun tick() {
    RuntimeEnvironment.getApplication().sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
    idle()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
}

/**
 * Fakes a battery state as a sticky broadcast, with the level given out of a scale of 100.
 */
internal fun battery(level: Int, status: Int) {
    RuntimeEnvironment.getApplication().sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, status)
    )
}

/** The drawn dots read back: the colour at the centre of each cell, as [column][row]. */
internal fun dots(view: PixelView): Array<IntArray> {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // The cell pitch comes from the short side split into 64 cells. For example, a 2340x1080 px
    // view gives a pitch of 16, 138 columns, and a corner at (66, 28).
    val pitch = min(view.width, view.height) / 64
    val columns = if (view.height > view.width) 64 else 64 * view.width / view.height
    val rows = if (view.height > view.width) 64 * view.height / view.width else 64
    val cornerX = (view.width - columns * pitch) / 2
    val cornerY = (view.height - rows * pitch) / 2
    // Each cell is sampled 2 px in from its top-left, away from the cell edge.
    return Array(columns) { c -> IntArray(rows) { r -> bitmap.getPixel(cornerX + c * pitch + 2, cornerY + r * pitch + 2) } }
}

/**
 * The distinct colours found in the given rows across all columns.
 */
internal fun colours(grid: Array<IntArray>, rows: IntRange): Set<Int> =
    grid.flatMap { column -> rows.map { column[it] } }.toSet()

/** The middle row of the band under the first line that the battery and level bars share. */
internal fun batteryRow(view: PixelView): Int =
    (view.getLineHeight(1f) - view.getPaint(Color.WHITE, 1f).descent() / 2f + 2f).toInt()

/** How many cells of the row are lit at full strength, not dimmed. */
internal fun bright(grid: Array<IntArray>, row: Int): Int =
    grid.count { maxOf(Color.red(it[row]), Color.green(it[row]), Color.blue(it[row])) > 160 }
