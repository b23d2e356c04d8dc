package text

object GlyphText {

    /**
     * The token itself where it is printable, the fallback where there is nothing to draw: a
     * control character or an unassigned code point.
     */
    fun convert(token: String, fallback: String): String {
        val printable = token.codePoints().allMatch { Character.isDefined(it) && !Character.isISOControl(it) }
        return if (printable) token else fallback
    }
}
