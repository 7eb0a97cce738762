/*
 * Lists the supported paper widths, each with a label, physical and printable millimetres and dots
 * per line, plus lookup by constant name.
 */
package com.brilalin.printer.domain.model

enum class PaperWidth(
    val displayName: String,
    val widthMm: Float,
    val printableWidthMm: Float,
    val dotsPerLine: Int
) {
    /**
     * The PDF page limit for this width is 58 / 25.4 × 72 + 1 ≈ 165.4 points.
     */
    WIDTH_58MM(
        displayName = "58 mm (384 puntos)",
        widthMm = 58f,
        printableWidthMm = 48f,
        dotsPerLine = 384
    ),
    WIDTH_80MM(
        displayName = "80 mm (576 puntos)",
        widthMm = 80f,
        printableWidthMm = 72f,
        dotsPerLine = 576
    ),
    WIDTH_110MM(
        displayName = "110 mm (832 puntos)",
        widthMm = 110f,
        printableWidthMm = 104f,
        dotsPerLine = 832
    );

    /** Ancho máximo de página PDF en puntos (1/72 inch), con 1 pt adicional. */
    fun getMaxPdfWidthPoints(): Float = (widthMm / 25.4f * 72f) + 1f

    companion object {
        fun fromName(name: String?): PaperWidth {
            // Only an exact constant name matches, so null, unknown or differently cased names
            // give WIDTH_58MM.
            return entries.find { it.name == name } ?: WIDTH_58MM
        }
    }
}
