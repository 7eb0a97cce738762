/*
 * Holds a text block's font, point size and text, with helpers that clamp the size and unify line
 * breaks.
 */
package com.brilalin.printer.domain.model

data class TextBlockConfig(
    val font: PrintFont = PrintFont.SANS_SERIF,
    val fontSizePt: Int = DEFAULT_FONT_SIZE_PT,
    val text: String = "",
) {
    val isEnabled: Boolean
        get() = text.isNotBlank()

    /**
     * Clamps the size into 8..24, so 30 becomes 24.
     */
    fun normalized(): TextBlockConfig = copy(
        fontSizePt = fontSizePt.coerceIn(
            minimumValue = MIN_FONT_SIZE_PT,
            maximumValue = MAX_FONT_SIZE_PT,
        ),
    )

    /**
     * CRLF is replaced first so it yields one newline, not two.
     */
    fun normalizedText(): String = text
        .replace("\r\n", "\n")
        .replace('\r', '\n')

    companion object {
        const val MIN_FONT_SIZE_PT: Int = 8
        const val MAX_FONT_SIZE_PT: Int  = 24
        const val DEFAULT_FONT_SIZE_PT: Int = 10
        val AVAILABLE_FONT_SIZES: List<Int> = (MIN_FONT_SIZE_PT..MAX_FONT_SIZE_PT).toList()
    }
}
