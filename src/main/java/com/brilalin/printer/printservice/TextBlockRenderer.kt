/*
 * Turns a text block into ESC/POS raster bytes. The block's text is laid out with a StaticLayout
 * across the paper's dot width, drawn black on a white ARGB bitmap with fixed margins, and then
 * dithered into raster data. renderToEscPosRaster runs this whole path and owns the temporary
 * bitmap. renderToBitmap and the calculate helpers are internal, so the geometry can be exercised
 * on its own. Placement changes only which vertical edge gets the larger gap.
 */
package com.brilalin.printer.printservice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import com.brilalin.printer.data.escpos.FloydSteinbergDitherer
import com.brilalin.printer.domain.model.PaperWidth
import com.brilalin.printer.domain.model.PrintFont
import com.brilalin.printer.domain.model.TextBlockConfig

import java.io.IOException

object TextBlockRenderer {
    @Throws(IOException::class)
    fun renderToEscPosRaster(
        block: TextBlockConfig,
        paperWidth: PaperWidth,
        placement: TextBlockPlacement
    ): ByteArray {
        // A disabled block produces an empty array instead of a blank strip, so it adds no bytes
        // to the output.
        if (!block.isEnabled) return ByteArray(0)

        val bitmap = renderToBitmap(block, paperWidth, placement)
        return try {
            FloydSteinbergDitherer.convertBitmapToEscPosRaster(
                bitmap,
                paperWidth,
                false
            )
        } finally {
            // The bitmap is created here and never handed out, so it is recycled in finally even
            // when conversion throws.
            bitmap.recycle()
        }
    }

    internal fun renderToBitmap(
        block: TextBlockConfig,
        paperWidth: PaperWidth,
        placement: TextBlockPlacement
    ): Bitmap {
        val normalizedBlock = block.normalized()
        val normalizedText = normalizedBlock.normalizedText()

        val renderWidthPx = paperWidth.dotsPerLine
        val contentWidthPx = calculateContentWidthPx(renderWidthPx)

        val textPaint = TextPaint().apply {
            color = Color.BLACK
            isAntiAlias = true
            typeface = resolveTypeface(normalizedBlock.font)
            textSize = calculateFontSizePx(normalizedBlock.fontSizePt)
        }

        val textLayout = createStaticLayout(
            text = normalizedText,
            textPaint = textPaint,
            widthPx = contentWidthPx
        )

        // A header gets the 4-dot padding above and the 14-dot gap below, and a footer gets the
        // reverse. For 100 px of laid-out text, either placement gives a bitmap 118 px tall.
        val topPadding = when (placement) {
            TextBlockPlacement.HEADER -> INNER_VERTICAL_PADDING_PX
            TextBlockPlacement.FOOTER -> BLOCK_SEPARATOR_GAP_PX
        }
        val bottomPadding = when (placement) {
            TextBlockPlacement.HEADER -> BLOCK_SEPARATOR_GAP_PX
            TextBlockPlacement.FOOTER -> INNER_VERTICAL_PADDING_PX
        }

        // Bitmap.createBitmap rejects a zero height, so empty text still yields a 1-pixel-high
        // bitmap.
        val totalHeightPx = (textLayout.height + topPadding + bottomPadding).coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(renderWidthPx, totalHeightPx, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)

        Canvas(bitmap).apply {
            save()
            // The shift puts the layout's left edge at the 4-dot margin. The layout width is the
            // content width, so the same margin is left on the right. The save/restore pair keeps
            // the translation from outliving the draw.
            translate(HORIZONTAL_PADDING_PX.toFloat(), topPadding.toFloat())
            textLayout.draw(this)
            restore()
        }

        return bitmap
    }

    internal fun calculateFontSizePx(fontSizePt: Int): Float {
        // Convierte puntos tipográficos a puntos de impresión (203.2 DPI)
        val safePt = fontSizePt.coerceIn(TextBlockConfig.MIN_FONT_SIZE_PT, TextBlockConfig.MAX_FONT_SIZE_PT)
        // Example: 10 pt becomes 10 × about 2.822, or about 28.2 px, provided 10 lies inside the
        // config's allowed range; values outside the range are clamped first.
        return safePt * DOTS_PER_POINT
    }

    internal fun calculateContentWidthPx(dotsPerLine: Int): Int {
        // Example: 384 dots per line leave 376 for text. The floor of 1 keeps the StaticLayout
        // width positive if the line is narrower than both margins.
        return (dotsPerLine - (2 * HORIZONTAL_PADDING_PX)).coerceAtLeast(1)
    }

    private fun resolveTypeface(font: PrintFont): Typeface {
        val baseTypeface = when (font) {
            PrintFont.SANS_SERIF, PrintFont.SANS_SERIF_BOLD -> Typeface.SANS_SERIF
            PrintFont.MONOSPACE, PrintFont.MONOSPACE_BOLD -> Typeface.MONOSPACE
            PrintFont.SERIF, PrintFont.SERIF_BOLD -> Typeface.SERIF
        }
        // Bold variants share their family with the plain ones and differ only in this style flag.
        val style = if (font.isBold) Typeface.BOLD else Typeface.NORMAL
        return Typeface.create(baseTypeface, style)
    }

    private fun createStaticLayout(
        text: CharSequence,
        textPaint: TextPaint,
        widthPx: Int
    ): StaticLayout {
        // Both branches build the same layout: normal alignment, no extra line spacing, and font
        // padding included so the first and last lines are not clipped. The older constructor
        // takes the spacing multiplier before the additive amount.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(text, 0, text.length, textPaint, widthPx)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0f, 1f)
                .setIncludePad(true)
                .build()
        } else {
            @Suppress("DEPRECATION")
            StaticLayout(
                text,
                textPaint,
                widthPx,
                Layout.Alignment.ALIGN_NORMAL,
                1f,
                0f,
                true
            )
        }
    }

    const val THERMAL_DPI = 203.2f
    /**
     * About 2.822 dots per typographic point, since a point is 1/72 inch.
     */
    const val DOTS_PER_POINT = THERMAL_DPI / 72f
    const val HORIZONTAL_PADDING_PX = 4
    const val INNER_VERTICAL_PADDING_PX = HORIZONTAL_PADDING_PX
    const val BLOCK_SEPARATOR_GAP_PX = 14
}
