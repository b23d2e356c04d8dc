/*
 * One drift state for the whole process, because a Kotlin object is a single instance.
 */
package pixel

/**
 * The night-mode drift of the whole picture, in pixels, and when it last moved (ms).
 */
object DriftOffset {
    var lastMove = 0L
    var dx = 0f
    var dy = 0f
}
