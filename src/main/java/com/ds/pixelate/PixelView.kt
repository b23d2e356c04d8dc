/*
 * Draws a clock face as a grid of colored dots. Text, weather and notification icons, a scrolling
 * track name, an audio level bar and a battery bar are first drawn into an off-screen bitmap with
 * one pixel per cell. setBitmap then copies that bitmap into pixelColors, and onDraw paints one
 * circle per cell. The companion's updateTime composes each frame. The setters, setWeather,
 * setNotification, onSizeChanged and setListening call or post it, but only after
 * setListening(true) has set attached. Layout depends on shared state: nightMode, smallScreen,
 * charsPerLine, glyphSize and whether currTrack is empty.
 */
package com.ds.pixelate

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.media.audiofx.Visualizer
import android.os.BatteryManager
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import pixel.BitmapTask
import pixel.DriftOffset
import pixel.PixelUtils
import pixel.TrackScrollTask
import pixel.TextScrollTask
import pixel.VisualizerHolder
import pixel.WaveCaptureListener
import receiver.TimeReceiver
import text.GlyphText

/**
 * A View whose drawing is a dot grid: the shorter side always has cellCount cells, and the longer
 * side is scaled to the view's aspect ratio.
 */
@Suppress("deprecation")
class PixelView(context: Context, attrs: AttributeSet?) : View(context, attrs, 0) {

    /**
     * Cell count of the shorter grid side. In onSizeChanged a 1080x1920 view gets 64 columns and
     * 64*1920/1080 = 113 rows, because of integer division.
     */
    private val cellCount = 64
    /**
     * Pixels taken off the cell pitch to get a dot's diameter, which leaves a gap between
     * neighbouring dots.
     */
    private val dotPadding = 4
    /**
     * Base text size in bitmap pixels, and so in cells, since each bitmap pixel becomes one dot.
     * getPaint multiplies it by scale.
     */
    private val textSize = 30f
    private val visual: VisualizerHolder by lazy { VisualizerHolder() }
    private val font: Typeface by lazy { Typeface.MONOSPACE }
    /**
     * A null icon selects the layouts without weather in updateTime and suppresses the icon and
     * the night temperature.
     */
    private var weatherIcon: Bitmap? = BitmapFactory.decodeResource(resources, R.drawable.ic_clear_day)
    /**
     * Shown in the second line and in the night label until setWeather supplies a value.
     */
    private var temperature = 100
    private var humidity = -99
    private var notificationIcon: Bitmap? = null
    /**
     * Changing the track while attached redraws with stopScroll = true. That either starts a new
     * TrackScrollTask and visualizer, or, for an empty track, stops them.
     */
    @Volatile
    var currTrack = ""
        set(value) {
            if (field != value) {
                field = value
                if (attached) updateTime(this, true)
            }
        }
    /**
     * Changing the mode picks the glyph size for the current screen class. While attached it
     * redraws, restarting the track scroll only when leaving night mode. While detached it only
     * invalidates.
     */
    var nightMode = false
        set(value) {
            if (field != value) {
                field = value
                glyphSize = if (nightMode) {
                    if (smallScreen) smallNightGlyphSize else nightGlyphSize
                } else {
                    if (smallScreen) smallGlyphSize else normalGlyphSize
                }
                if (attached) {
                    updateTime(this, !nightMode)
                } else {
                    handler?.post { invalidate() }
                }
            }
        }
    /**
     * One Timer thread runs both the track and text scroll tasks at fixed rates.
     */
    private val timer = Timer()
    /**
     * Icon side lengths in cells: normal and night for large grids, with the small variants used
     * when smallScreen is set.
     */
    private val normalGlyphSize = 26
    private val nightGlyphSize = 22
    private val smallGlyphSize = 16
    private val smallNightGlyphSize = 12
    private var glyphSize = normalGlyphSize
    /**
     * Number of monospace "X" characters that fit across the grid. It is set in onSizeChanged and
     * picks shorter formats on narrow grids.
     */
    private var charsPerLine = 8
    /**
     * Volatile because timer tasks and the UI thread may read the grid size while onSizeChanged
     * rewrites it.
     */
    @Volatile
    private var rows = cellCount
    @Volatile
    private var columns = cellCount
    @Volatile
    private var pixelColors: Array<Array<Int>> = Array(columns) { Array(rows){ 0 } }
    /**
     * Cache for the one paint that getPaint reuses: white at scale 1.
     */
    private var textPaintWhite: Paint? = null
    /**
     * Audio level of the previous frame. Half of it is carried into the next one, so the bar
     * decays rather than dropping at once.
     */
    private var smoothedLevel = 0f
    /**
     * True while the once-a-second charging redraw chain is running. It also makes the colon
     * blink.
     */
    private var chargingState = false
    private var colonVisible = true
    /**
     * Rightmost column and lowest row holding a non-black dot, from the last setBitmap. onDraw
     * uses them to limit the night-mode drift.
     */
    private var peakColumn = 0
    private var peakRow = 0
    private var scrollTask: TrackScrollTask? = null
    /**
     * True only between setListening(true) and setListening(false). The setters redraw only while
     * it is set.
     */
    private var attached = false
    private var bitmapTask: BitmapTask? = null
    private var textTask: TextScrollTask? = null
    /**
     * Registered in setListening(true) for time tick, time, timezone and date change broadcasts,
     * and unregistered in setListening(false).
     */
    private val timeReceiver = TimeReceiver(this, 10)
    /**
     * True when "XX:XXDD" is wider than the grid. That switches to the compact layouts and smaller
     * icons.
     */
    @Volatile
    private var smallScreen = false

    companion object {

        const val ZERO = 0

        /**
         * Ascent is negative in Paint.FontMetrics, so both magnitudes are added to get the full
         * line height. The result is never negative.
         */
        fun textHeight(textPaint: Paint): Float {
            val top = abs(textPaint.fontMetrics.ascent)
            return max(top + abs(textPaint.fontMetrics.descent), 0f)
        }

        /**
         * The previous text task is cancelled first so only one text scroll runs. The new one
         * starts at once and repeats every 50 ms on the shared timer.
         */
        fun startScrollText(view: PixelView, text: String) {
            view.textTask?.cancel()
            view.textTask = TextScrollTask(false, view, text).also { view.timer.scheduleAtFixedRate(it, 0L, 50L) }
        }

        /**
         * Draws text into a new bitmap the size of the grid, over a filled background, and
         * publishes it through setBitmap before returning it. The first line sits with its ascent
         * at the top. Every later line is drawn on a baseline at the bottom of the grid.
         * Characters are colored in order from overrideCharColors, counting across all lines and
         * skipping the newlines. For example, "12:34\nMon" takes colors 0 to 4 for the time and 5
         * to 7 for "Mon". Any character past the array's end uses finalTextColor.
         */
        fun renderText(
            view: PixelView,
            textString: String,
            finalTextColor: Int = if (view.nightMode) Color.GRAY else Color.WHITE,
            backgroundColor: Int = Color.BLACK,
            overrideCharColors: Array<Int> = arrayOf(),
            scale: Float = 1f,
            xOffset: Float = 0f
        ): Bitmap {
            val textPaintLocal = view.getPaint(finalTextColor, scale)
            val bitmap = Bitmap.createBitmap(view.columns, view.rows, Bitmap.Config.ARGB_8888)
            val c = Canvas(bitmap)

            val bkgPaint = Paint(textPaintLocal)
            bkgPaint.style = Paint.Style.FILL
            bkgPaint.color = backgroundColor
            c.drawRect(0f, 0f, view.columns.toFloat(), view.rows.toFloat(), bkgPaint)
            var i = 0
            // Baseline of the first line: the line height minus the descent equals the ascent, so
            // the tops of the glyphs touch row 0.
            var y = textHeight(textPaintLocal) - textPaintLocal.fontMetrics.descent
            textString.split("\n").forEach { s ->
                // separate every character (symbols kept whole) with a NUL so each one can be colored
                val newText = Pattern.compile("(\\p{So}|.)").matcher(s).replaceAll("$1\u0000")
                // The replacement leaves a NUL after the last character, so the final token is
                // empty and is skipped below.
                val tokens: Array<String> = newText.split(Regex("\u0000")).toTypedArray()
                var x = xOffset
                for (token in tokens) {
                    if (token != "") {
                        val glyph: String = GlyphText.convert(token, "")
                        textPaintLocal.color =
                            if (overrideCharColors.size > i) overrideCharColors[i]
                            else finalTextColor
                        c.drawText(glyph, x, y, textPaintLocal)
                        // The pen advances by the width of the source token, not the converted
                        // glyph, so spacing follows the monospace font.
                        x += textPaintLocal.measureText(token)
                        i++
                    }
                }
                // Every line after the first is drawn with its descent ending on the bottom row.
                y = view.rows - textPaintLocal.fontMetrics.descent
            }
            view.setBitmap(bitmap)
            return bitmap
        }

        /**
         * Composes one full frame in a fixed order: the time text, the weather icon or night
         * temperature, the notification icon, the track name, the audio bar or visualizer setup,
         * and the battery bar or label. It then publishes the result with setBitmap. Each layer
         * draws over the ones before it, which is why the notification icon clears its own
         * background. stopScroll restarts the track scroll. refreshSignalState tells an outside
         * call apart from the self-posted charging refresh.
         */
        fun updateTime(view: PixelView, stopScroll: Boolean = false, refreshSignalState: Boolean = true) {
            var bitmap: Bitmap
            // Night text is enlarged by 1.2 on large grids only. Night mode on a small grid keeps
            // scale 1.
            val nightScale = if (view.smallScreen) 1f else 1.2f
            // A half-size gray paint is used for the night temperature, the night track name and
            // the battery label.
            val grayPaint = view.getPaint(Color.GRAY, 0.5f)
            val calendar = Calendar.getInstance()

            // While the charging loop runs, each call flips the colon, so it blinks at the loop's
            // one-second rate. Otherwise the colon stays visible.
            if (view.chargingState) view.colonVisible = !view.colonVisible else view.colonVisible = true
            if (!view.nightMode) {
                if (!view.smallScreen) {
                    // The day name goes on its own second line when there is neither a track nor
                    // weather, or when a notification is shown. Otherwise it follows the time on
                    // the first line, padded by "%2s" to at least two characters; an empty day
                    // becomes two spaces.
                    val dateOrNotice =
                        if (view.currTrack.isEmpty() && view.weatherIcon == null || view.notificationIcon != null) {
                            "\n%s"
                        } else {
                            "%2s"
                        }
                    // The second line shows weather values only when no track is playing. It holds
                    // the temperature left-aligned in three places, plus the humidity
                    // right-aligned when more than 7 characters fit. For example, 21 and 55 give
                    // "21    55".
                    val secondLine = if (view.currTrack.isEmpty() && view.weatherIcon != null) {
                        if (view.charsPerLine > 7) "\n%-3d  %3d" else "\n%-3d"
                    } else {
                        ""
                    }
                    // With both a notification and weather, no day is shown. With weather only,
                    // the day is cut to charsPerLine - 5 characters, clamped to 1 to 3; for
                    // example, 7 characters per line gives "Mo". With neither weather nor a track,
                    // the whole short name is shown.
                    val day = if (view.notificationIcon == null || view.weatherIcon == null) {
                        if (view.weatherIcon != null) {
                            calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)
                                .substring(0, max(1, min(3, view.charsPerLine - 5)))
                        } else if (view.currTrack.isEmpty()) {
                            calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH)
                        } else {
                            ""
                        }
                    } else {
                        ""
                    }
                    // Any format arguments left over (day, temperature or humidity) are ignored by
                    // String.format. The color array colors the five time characters first and
                    // then the characters that follow them. With a notification, the last three
                    // entries differ and the array is shorter.
                    bitmap = renderText(
                        view,
                        ("%02d:%02d" + dateOrNotice + secondLine).format(
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            day,
                            view.temperature,
                            view.humidity
                        ).replace(':', if (view.colonVisible) ':' else ' '),
                        Color.YELLOW,
                        Color.BLACK,
                        if (view.notificationIcon == null)
                            arrayOf(
                                0xFF2299FF.toInt(),
                                Color.CYAN,
                                Color.WHITE,
                                Color.GREEN,
                                Color.YELLOW,
                                Color.MAGENTA,
                                Color.MAGENTA,
                                Color.MAGENTA,
                                Color.BLUE,
                                Color.BLUE,
                                Color.BLUE
                            )
                        else
                            arrayOf(
                                0xFF2299FF.toInt(),
                                Color.CYAN,
                                Color.WHITE,
                                Color.GREEN,
                                Color.YELLOW,
                                0xFF4499FF.toInt(),
                                0xFF4499FF.toInt(),
                                0xFF4499FF.toInt(),
                            ), 1f
                    )
                } else {
                    // On small grids the colon is kept only when at least 5 characters fit. The
                    // second line carries the day name, followed by the temperature when weather
                    // is known, and only while no track is playing.
                    val format =
                            (if (view.charsPerLine >= 5) {
                                "%02d:%02d\n"
                            } else {
                                "%02d%02d\n"
                            }) + (
                                    if (view.currTrack.isEmpty()) {
                                        if (view.weatherIcon != null) "%s% -3d" else "%s"
                                    } else
                                        ""
                                    )
                    bitmap = renderText(
                        view,
                        format.format(
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE),
                            calendar.getDisplayName(
                                Calendar.DAY_OF_WEEK,
                                Calendar.SHORT,
                                Locale.ENGLISH
                            ),
                            view.temperature
                        ).replace(':', if (view.colonVisible) ':' else ' '),
                        Color.YELLOW, Color.BLACK,
                        arrayOf(
                            0xFF2299FF.toInt(),
                            Color.CYAN,
                            Color.WHITE,
                            Color.GREEN,
                            Color.YELLOW,
                            Color.MAGENTA,
                            Color.MAGENTA,
                            Color.MAGENTA,
                            Color.BLUE,
                            Color.BLUE,
                            Color.BLUE
                        )
                    )
                }
            } else {
                //render the night Text
                if (!view.smallScreen) {
                    // Night time uses a space instead of a colon, so the colon blink does not
                    // apply here.
                    bitmap = renderText(
                        view, ("%02d %02d").format(
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE)
                        ),
                        scale = nightScale
                    )
                } else {
                    // Small night grids drop the separator so the four digits fit.
                    bitmap = renderText(
                        view, "%02d%02d".format(
                            calendar.get(Calendar.HOUR_OF_DAY),
                            calendar.get(Calendar.MINUTE)
                        ),
                        scale = nightScale
                    )
                }
            }
            // Render the Weather Icon, or the temperature in night mode
            val c = Canvas(bitmap)
            // Copied into a local so the null check and the drawing use the same reference.
            val weatherIcon = view.weatherIcon
            // The weather layer appears only when no track takes the lower area, or in night mode,
            // where it is drawn as text.
            if (weatherIcon != null && (view.currTrack.isEmpty() || view.nightMode)) {
                if (!view.nightMode) {
                    if (!view.smallScreen) {
                        // On large grids the icon sits on the second line, three character widths
                        // in, between the temperature and humidity columns, 4 pixels below the
                        // first line.
                        val smallIcon =
                            Bitmap.createScaledBitmap(weatherIcon, view.glyphSize, view.glyphSize, true)
                        c.drawBitmap(
                            smallIcon,
                            view.measureText("XXX", 1f),
                            view.getLineHeight(1f) + 4,
                            Paint(),
                        )
                    } else {
                        // On small grids the icon goes on the first row, right after the time, and
                        // only when it still fits inside the grid width.
                        val text = if (view.charsPerLine >= 5) "XX:XX" else "XXXX"
                        if (view.measureText(text, 1f) + view.glyphSize < view.columns) {
                            val smallIcon = Bitmap.createScaledBitmap(weatherIcon, view.glyphSize, view.glyphSize, true)
                            c.drawBitmap(
                                smallIcon,
                                view.measureText(text, 1f),
                                4f,
                                Paint(),
                            )
                        }
                    }
                } else {
                    // In night mode the temperature is drawn as small gray text after the width of
                    // two large digits, plus a space on large grids, on a baseline just under the
                    // time.
                    val label = "% 3d°C".format(view.temperature)
                    val weatherTextWidth = view.measureText("XX" + if (!view.smallScreen) " " else "", nightScale)
                    val baseline =
                        view.getLineHeight(nightScale) - view.getPaint(Color.WHITE, nightScale).descent()
                    val y = textHeight(grayPaint) + baseline - grayPaint.descent()
                    c.drawText(label, weatherTextWidth, y, grayPaint)
                }
            }
            // Render the Notification Icon bitmap (overlaps Icon)
            val notificationIcon = view.notificationIcon
            // The icon is centered in the space right of the time, or, in night mode, vertically
            // centered on the time line. For example, with a time 90 cells wide, 128 columns and a
            // 26-cell icon, x = 90 + 38/2 - 13 = 96. Since 96 + 26 fits within 128, the icon stays
            // on the first row.
            if (notificationIcon != null) {
                val y =
                    if (!view.nightMode) 0f
                    else view.getLineHeight(nightScale) / 2f - view.glyphSize / 2f +
                            view.getPaint(Color.WHITE, nightScale).fontMetrics.descent / 2f
                var x: Float
                if (!view.nightMode) {
                    x = view.measureText("XX:XX", 1f) +
                            (
                                    (view.columns - view.measureText("XX:XX", 1f)) / 2
                                    ) - view.glyphSize / 2
                } else {
                    x = view.measureText("XX XX", nightScale) +
                            (
                                    (view.columns - view.measureText("XX XX", nightScale)) / 2
                                    ) - view.glyphSize / 2
                }
                // the icon does not fit beside the time: move it below, to the left edge
                val yOut =
                    if (x + view.glyphSize > view.columns) {
                        // The icon moves to the left edge, just below the time line: 5 pixels
                        // below in day mode and 2 pixels below in night mode.
                        x = 0f
                        if (!view.nightMode) view.getLineHeight(1f) + 5f
                        else view.getLineHeight(nightScale) + 2f
                    } else
                        y
                // Blanks everything from the icon's left edge to the right border at the icon's
                // height, so the day text drawn earlier does not show around the icon.
                c.drawRect(
                    x, yOut,
                    view.columns.toFloat(), yOut + view.glyphSize,
                    Paint().also {
                        it.style = Paint.Style.FILL
                        it.color = Color.BLACK // background
                    }
                )
                val icon =
                    Bitmap.createScaledBitmap(notificationIcon, view.glyphSize, view.glyphSize, true)
                c.drawBitmap(
                    icon,
                    x, yOut,
                    Paint(),
                )
            }
            //Render the Scrolling Text on Bottom, Track Name, audio level bar, and battery level bar
            if (stopScroll || view.nightMode) {
                // The old scroll task is always cancelled, so restarting never leaves two tasks
                // moving the same text.
                view.scrollTask?.cancel()
                if (view.currTrack.isNotEmpty() && !view.nightMode) {
                    // A new scroll task runs every 70 ms. Its offset is read by the branch below
                    // on later calls that pass stopScroll = false.
                    view.scrollTask = TrackScrollTask(view, "  " + view.currTrack).also {
                        view.timer.scheduleAtFixedRate(it, 0L, 70L)
                    }
                    // This visualizer uses the largest capture size and no capture listener. Its
                    // waveform is polled in the other branch instead. Each configuration call is
                    // wrapped on its own, so a rejected setting leaves the default and the
                    // visualizer is still enabled.
                    if (!view.visual.isEnabled() && view.canRecordAudio()) {
                        // Any previous instance is released before a new Visualizer is created on
                        // audio session 0, the output mix.
                        view.visual.release()
                        view.visual.visualizer = Visualizer(0)
                        view.visual.created = true
                        view.visual.setEnabled(false)
                        try {
                            view.visual.visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1])
                        } catch (e: Exception) {
                        }
                        try {
                            view.visual.visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS)
                        } catch (e: Exception) {
                        }
                        try {
                            view.visual.visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED)
                        } catch (e: Exception) {
                        }
                        view.visual.setEnabled(true)
                    }
                } else {
                    // With no track, or in night mode, the visualizer is stopped and scrollTask is
                    // cleared. A null scrollTask is also what allows the charging redraw loop.
                    view.stopVisualizer()
                    view.scrollTask = null
                }
                // When Night Mode show Track Name on Bottom
                if (view.nightMode) {
                    // The night track name is drawn once, unscrolled, in gray below the
                    // temperature line.
                    val y =
                        view.getLineHeight(nightScale) - view.getPaint(
                            Color.WHITE,
                            nightScale
                        ).descent()
                    val baseline = textHeight(grayPaint) + y - grayPaint.descent() * 2
                    c.drawText(
                        view.currTrack,
                        0f, textHeight(grayPaint) + baseline,
                        grayPaint
                    )
                }
            } else {
                // This is the per-frame path (stopScroll false, day mode). The bottom area below
                // the first line is cleared, and the track is redrawn at the scroll task's current
                // offset.
                if (view.currTrack.isNotEmpty() && view.scrollTask != null) {
                    val y = view.getLineHeight(1f) + 2
                    c.drawRect(
                        0f,
                        y,
                        view.columns.toFloat(),
                        view.rows.toFloat(),
                        Paint().also {
                            it.color = Color.BLACK // background
                            it.style = Paint.Style.FILL
                        }
                    )

                    // Red up to 15% of the width, fading to yellow by 20%, yellow to 60%, fading
                    // to green by 80%, then green. The pattern repeats every grid width.
                    val mShader: Shader = LinearGradient(
                        0f, 0f, view.columns.toFloat(), 0f,
                        intArrayOf(Color.RED, Color.RED, Color.YELLOW, Color.YELLOW,Color.GREEN),
                        floatArrayOf(0f,.15f,.2f,.6f,.8f),
                        Shader.TileMode.REPEAT
                    )
                    val offset = view.scrollTask!!.offset
                    val textY =
                        view.rows -
                                view.getPaint(Color.WHITE, 1f).descent()
                    // The track is drawn three times in a row, so the moving offset from
                    // TrackScrollTask shows a continuous band instead of a gap.
                    c.drawText(
                        "  " + view.currTrack + "  " + view.currTrack + "  " + view.currTrack,
                        offset, textY,
                        view.getPaint(Color.MAGENTA, 1f).also {
                            it.shader = mShader
                        }
                    )
                }
                // The enabled state is checked again before getWaveForm, because the visualizer
                // may be released in between.
                if (view.visual.isEnabled()) {
                    val captureSize = try {
                        view.visual.visualizer.captureSize
                    } catch (e: Exception) {
                        -1
                    }
                    val buffer = ByteArray(captureSize)
                    if (view.visual.isEnabled()) {
                        try {
                            view.visual.visualizer.getWaveForm(buffer)
                        } catch (e: Exception) {
                        }
                    }
                    val mShader: Shader = LinearGradient(
                        0f, 0f, view.columns.toFloat(), 0f,
                        intArrayOf(Color.RED, Color.RED, Color.YELLOW, Color.YELLOW, Color.GREEN),
                        floatArrayOf(0f, .15f, .2f, .6f, .8f),
                        Shader.TileMode.REPEAT
                    )
                    val squaredSamples = ArrayList<Int>(captureSize)
                    for (i in 0 until captureSize)
                        squaredSamples.add((buffer[i].toUByte().toInt() - 128).let { it * it })
                    var wavePower = 0
                    for (power in squaredSamples)
                        wavePower += power
                    // RMS of the unsigned 8-bit samples around their midpoint 128, halved. A squared
                    // sample is at most 16384, so the Int sum holds for any capture under 131072
                    // samples.
                    val rmsLevel = sqrt(wavePower.toFloat() / captureSize) * 0.5f
                    // The level is half the previous level plus the current RMS. For example, 40
                    // then 10 gives 30. The RMS is at most 64, so a level starting at 128 or less
                    // never exceeds 0.5*128 + 64 = 128.
                    val level = view.smoothedLevel * 0.5f + rmsLevel
                    // The lit bar grows from the right edge. On 64 columns a level of 64 gives x =
                    // 32, which lights the right half, and a level of 128 lights all of it.
                    val x = view.columns - level / 128f * view.columns
                    // A 2-pixel bar just under the time line. The same rows hold the battery bar
                    // when no visualizer exists.
                    val top = view.getLineHeight(1f) - view.getPaint(Color.WHITE, 1f).descent() / 2f + 1f
                    val bottom = view.getLineHeight(1f) - view.getPaint(Color.WHITE, 1f).descent() / 2f + 3f
                    // A dim full-width track at alpha 80 is drawn under the lit part.
                    c.drawRect(
                        0f, top,
                        view.columns * 1f, bottom,
                        Paint().also {
                            it.shader = mShader
                            it.alpha = 80
                        }
                    )
                    c.drawRect(
                        x, top,
                        view.columns * 1f, bottom,
                        Paint().also { it.shader = mShader }
                    )
                    view.smoothedLevel = level
                }
            }
            // While a visualizer has been created in day mode, the audio bar owns this row, so the
            // battery bar and the charging loop are skipped.
            if (view.visual.created && !view.nightMode) {
                view.chargingState = false
            } else {
                // Registering a null receiver for the sticky battery broadcast only returns the
                // last battery Intent; nothing stays registered.
                val batteryStatus = view.context.registerReceiver(
                    null,
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                )
                val isCharging = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ==
                        BatteryManager.BATTERY_STATUS_CHARGING
                // The percentage is level * 100 / scale. For example, 45 out of 100 gives 45.0.
                val batteryLevel = batteryStatus?.let { intent ->
                    val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                    val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                    level * 100 / scale.toFloat()
                }

                // while charging, redraw every second so the charge indicator blinks
                if (isCharging
                    && view.scrollTask == null
                    && (refreshSignalState && !view.chargingState || !refreshSignalState && view.chargingState)
                ) {
                    // The posted refresh uses the default stopScroll = false, so it never restarts
                    // the track scroll.
                    view.postDelayed({ updateTime(view, refreshSignalState = false) }, 1000L)
                    view.chargingState = isCharging
                } else if (!isCharging) {
                    view.chargingState = false
                }
                if (!view.nightMode) {
                    val linearGradient = LinearGradient(
                        0f, 0f, view.columns.toFloat(), 0f,
                        intArrayOf(Color.RED, Color.RED, Color.YELLOW, Color.YELLOW, Color.GREEN),
                        floatArrayOf(0f, .15f, .2f, .6f, .8f),
                        Shader.TileMode.REPEAT
                    )
                    // A dim full-width track, then the filled part up to the percentage. For
                    // example, 45% on 64 columns fills 28.8 cells.
                    if (batteryLevel != null) {
                        val y =
                            view.getLineHeight(1f) - view.getPaint(
                                Color.WHITE,
                                1f
                            ).descent() / 2f + 1f
                        val bottom =
                            view.getLineHeight(1f) - view.getPaint(
                                Color.WHITE,
                                1f
                            ).descent() / 2f + 3f
                        c.drawRect(
                            0f, y,
                            view.columns.toFloat(), bottom,
                            Paint().also {
                                it.shader = linearGradient
                                it.alpha = 80
                            }
                        )
                        c.drawRect(
                            0f, y,
                            batteryLevel * view.columns / 100f, bottom,
                            Paint().also {
                                it.shader = linearGradient
                            }
                        )
                        // While charging, the fill grows by one percent whenever the colon is
                        // visible, so its end blinks in step with the colon.
                        if (isCharging && view.colonVisible) {
                            c.drawRect(
                                0f, y,
                                (batteryLevel + 1f) * view.columns / 100f, bottom,
                                Paint().also {
                                    it.shader = linearGradient
                                }
                            )
                        }
                    }
                } else {
                    // In night mode the battery shows as a gray percentage. While charging, a
                    // spinner character replaces the percent sign, advanced through the shared
                    // PixelUtils.spinnerIndex on each redraw.
                    val label = "%3d%c".format(
                        batteryLevel?.toInt(),
                        if (isCharging) {
                            "\\|/-"[PixelUtils.spinnerIndex++ % 4]
                        } else {
                            '%'
                        }
                    )
                    val y =
                        view.getLineHeight(nightScale) - view.getPaint(
                            Color.WHITE,
                            nightScale
                        ).descent()
                    c.drawText(label, 0f, textHeight(grayPaint) + y - grayPaint.descent(), grayPaint)
                }
            }
            // Publishes the finished frame, replacing the text-only bitmap that renderText already
            // published.
            view.setBitmap(bitmap)
        }
    }

    /**
     * The height of one line of the white text at the given scale. The layout offsets in
     * updateTime build on it.
     */
    fun getLineHeight(scale: Float): Float {
        return textHeight(getPaint(Color.WHITE, scale))
    }

    /**
     * The same instance is returned for every white, unscaled request, so any change a caller
     * makes to it carries into later calls. Every other color or scale gets a new Paint.
     */
    fun getPaint(textColor: Int, scale: Float): Paint {
        val textPaint: Paint

        if (textPaintWhite != null && textColor == Color.WHITE && scale == 1f) {
            textPaint = textPaintWhite!!
        } else {
            textPaint = Paint()
            // With anti-aliasing off, glyph pixels are fully set or unset, so each dot gets a
            // solid color.
            textPaint.isAntiAlias = false
            textPaint.isSubpixelText = true
            textPaint.isLinearText = true
            textPaint.typeface = font
            textPaint.style = Paint.Style.FILL_AND_STROKE
            textPaint.color = textColor
            textPaint.textSize = textSize * scale
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.strokeWidth = 0f
            if (textColor == Color.WHITE && scale == 1f)
                textPaintWhite = textPaint
        }
        return textPaint
    }

    /**
     * Measured with the white paint at the given scale. Color does not change the width in this
     * monospace font.
     */
    fun measureText(s: String, scale: Float): Float {
        return getPaint(Color.WHITE, scale).measureText(s)
    }

    /**
     * Synchronized with onDraw and onSizeChanged, so the grid is not read or resized while it is
     * being filled. A bitmap of another size, for example one made before a resize, is scaled to
     * the current grid first.
     */
    @Synchronized
    fun setBitmap(pic: Bitmap) {
        val bitmap = if (pic.width != columns || pic.height != rows) {
            PixelUtils.scaleBitmap(pic, columns, rows)
        } else {
            pic
        }
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        peakColumn = 0
        peakRow = 0
        for (column in pixelColors.indices) {
            for (row in pixelColors[column].indices) {
                // pixelColors is indexed [column][row]. Cells outside the bitmap stay black, and
                // peakColumn/peakRow end up as the rightmost and lowest non-black cell.
                pixelColors[column][row] =
                    if (bitmap.width > column && bitmap.height > row)
                        // The pixels array is row-major, so the cell (column, row) is at column +
                        // row * width.
                        pixels[column + row * bitmap.width]
                    else
                        Color.BLACK
                if (pixelColors[column][row] != Color.BLACK) {
                    peakColumn = max(peakColumn, column)
                    peakRow = max(peakRow, row)
                }
            }
        }
        // Posted so invalidate runs on the view's thread whichever thread called. While the view
        // has no handler, nothing is invalidated.
        handler?.post { invalidate() }
    }

    /**
     * A null icon switches updateTime to the layouts without weather. The redraw happens only
     * while listening.
     */
    fun setWeather(weatherIcon: Bitmap?, temp: Int, hum: Int) {
        this.weatherIcon = weatherIcon
        this.temperature = temp
        this.humidity = hum
        if (attached)
            handler?.post { updateTime(this) }
    }

    /**
     * Passing null removes the icon on the next redraw. A non-null icon moves the day name to its
     * own line.
     */
    fun setNotification(notificationIcon: Bitmap?) {
        this.notificationIcon = notificationIcon
        if (attached)
            handler?.post { updateTime(this) }
    }

    /**
     * Listening registers the time receiver and resets the colon and charging state, then draws a
     * frame. attached is set only after that first frame, so the setters start redrawing from then
     * on. Stopping unregisters the receiver, ignoring any failure, cancels the track scroll and
     * fills the whole grid with cyan.
     */
    @Suppress("deprecation")
    fun setListening(listening: Boolean) {
        if (listening) {
            val intentFilter = IntentFilter().also {
                it.addAction(Intent.ACTION_TIME_TICK)
                it.addAction(Intent.ACTION_TIME_CHANGED)
                it.addAction(Intent.ACTION_TIMEZONE_CHANGED)
                it.addAction(Intent.ACTION_DATE_CHANGED)
            }
            context.registerReceiver(timeReceiver, intentFilter)
            colonVisible = true
            chargingState = false
            // The scroll restarts only when a track is already known.
            updateTime(this, currTrack.isNotEmpty())
            attached = true

        } else {
            try {
                context.unregisterReceiver(timeReceiver)
            } catch (e: Throwable) {
            }
            scrollTask?.cancel()
            // Empty text drawn on a cyan background turns every dot cyan.
            renderText(this, "", Color.CYAN, Color.CYAN)
            attached = false
        }
    }

    fun cancelBitmapTask(){
        bitmapTask?.cancel()
    }
    fun cancelTextTask(){
        textTask?.cancel()
    }

    /**
     * Unlike the setup in updateTime, this visualizer delivers waveform data at the maximum rate
     * to a WaveCaptureListener, without FFT, and uses the smallest capture size. Any existing
     * visualizer is released first. Without RECORD_AUDIO permission nothing is created.
     */
    @Synchronized
    fun startVisualizer() {
        stopVisualizer()
        if (!canRecordAudio()) {
            return
        }

        visual.visualizer = Visualizer(0)
        visual.created = true
        visual.setEnabled(false)
        try {
            visual.visualizer.setDataCaptureListener(
                WaveCaptureListener(this),
                Visualizer.getMaxCaptureRate(),
                false,
                true,
            )
        } catch (e: Exception) {
        }
        try {
            visual.visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[0])
        } catch (e: Exception) {
        }
        try {
            visual.visualizer.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS)
        } catch (e: Exception) {
        }
        try {
            visual.visualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED)
        } catch (e: Exception) {
        }
        visual.setEnabled(true)
    }

    /** A Visualizer on the output mix needs RECORD_AUDIO. */
    private fun canRecordAudio() = ContextCompat.checkSelfPermission(
        context.applicationContext,
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Synchronized with startVisualizer, so a release cannot interleave with a setup.
     */
    @Synchronized
    fun stopVisualizer() {
        visual.release()
    }

    /**
     * The shorter side gets cellCount cells and the longer side is scaled by the aspect ratio. For
     * example, 1080x1920 gives 64 columns and 113 rows. The new array keeps the colors of cells
     * that still exist and fills new cells with 0. smallScreen and charsPerLine are then
     * recomputed before a redraw is posted.
     */
    @Synchronized
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rows = if (h > w)
            cellCount * h / w
        else cellCount

        columns = if (h > w)
            cellCount
        else
            cellCount * w / h

        // Every column gets rows entries, keeping the cells that still fit.
        pixelColors = Array(columns) { x ->
            Array(rows) { y -> pixelColors.getOrNull(x)?.getOrNull(y) ?: 0 }
        }

        setSmallScreen(measureText("XX:XXDD", 1f) > columns)
        // Two extra pixels are allowed, so a final character whose advance ends just past the edge
        // still counts.
        charsPerLine = ((columns + 2f) / measureText("X", 1f)).toInt()
        // While listening, the clock is drawn again for the new grid.
        handler?.post { if (attached) updateTime(this) else invalidate() }
    }

    /**
     * glyphSize is recalculated only when the screen class actually changes, using the current
     * night mode.
     */
    private fun setSmallScreen(newSmallScreen: Boolean) {
        if (smallScreen != newSmallScreen){
            glyphSize = if (nightMode) {
                if (newSmallScreen) smallNightGlyphSize else nightGlyphSize
            } else {
                if (newSmallScreen) smallGlyphSize else normalGlyphSize
            }
        }
        smallScreen = newSmallScreen
    }

    /**
     * pitch is the integer pixel size of one cell, and the grid is centered in the view. For
     * example, 1080x1920 with 113 rows gives a pitch of 16 and a top margin of (1920 - 1808) / 2 =
     * 56.
     */
    @Synchronized
    override fun onDraw(canvas: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.style = Paint.Style.FILL
            it.color = Color.BLACK
        }
        val pitch = (min(height, width) / cellCount)
        if (nightMode) {
            // move the picture to a random place once a minute
            if (System.currentTimeMillis() - DriftOffset.lastMove >= 60000) {
                val deltaX = when {
                    columns - peakColumn >= 12 -> (Math.random() * pitch * (columns - peakColumn))
                    else -> (Math.random() * pitch * 12 - pitch * 6)
                }
                DriftOffset.dx = deltaX.toFloat()
                val deltaY = when {
                    rows - peakRow >= 12 -> (Math.random() * pitch * (rows - peakRow))
                    else -> (Math.random() * pitch * 12 - pitch * 6)
                }
                DriftOffset.dy = deltaY.toFloat()
                DriftOffset.lastMove = System.currentTimeMillis()
            }
            canvas.translate(DriftOffset.dx, DriftOffset.dy)
        }
        val cornerX = ((width - columns * pitch) / 2)
        val end = cornerX + columns * pitch
        val cornerY = ((height - rows * pitch) / 2)

        var column = 0
        // The row and column counters stop at the last index, so extra loop steps repeat the last
        // cell instead of running past the array.
        for (x in cornerX until end step pitch) {
            var row = 0
            for (y in cornerY until rows * pitch + cornerY step pitch) {
                // Each dot's radius is half the pitch minus the padding, with its center offset
                // from the cell's corner by half the padding.
                canvas.drawCircle(
                    x + dotPadding / 2f, y + dotPadding / 2f,
                    (pitch - dotPadding) / 2f,
                    paint.also {
                        it.color = pixelColors[column][row]
                    })
                if (row < pixelColors[column].size - 1) row++
            }
            if (column < pixelColors.size - 1) column++
        }
    }
}
