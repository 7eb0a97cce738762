package com.brilalin.printer.data

import android.graphics.Bitmap
import android.graphics.Color
import com.brilalin.printer.data.escpos.FloydSteinbergDitherer
import com.brilalin.printer.domain.model.PaperWidth
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FloydSteinbergDithererTest {
    private fun bitmap(height: Int, blackRow: Int): Bitmap =
        Bitmap.createBitmap(384, height, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            for (x in 0 until 9) setPixel(x, blackRow, Color.BLACK)
        }

    private fun header(heightRows: Int) =
        byteArrayOf(0x1D, 0x76, 0x30, 0x00, 48, 0, (heightRows and 0xFF).toByte(), (heightRows shr 8).toByte())

    @Test
    fun rasterSlicesCarryGsV0HeadersAndLeftmostDotsInTheHighBit() {
        val raster = FloydSteinbergDitherer.convertBitmapToEscPosRaster(bitmap(300, 0), PaperWidth.WIDTH_58MM, false)

        assertEquals(8 + 48 * 256 + 8 + 48 * 44, raster.size)
        assertArrayEquals(header(256), raster.copyOfRange(0, 8))
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0x80.toByte(), 0), raster.copyOfRange(8, 11))
        assertArrayEquals(header(44), raster.copyOfRange(8 + 48 * 256, 16 + 48 * 256))
    }

    @Test
    fun trimmingKeepsFourRowsBelowTheLastInkAndDropsBlankPages() {
        val trimmed = FloydSteinbergDitherer.convertBitmapToEscPosRaster(bitmap(100, 10), PaperWidth.WIDTH_58MM, true)
        assertArrayEquals(header(14), trimmed.copyOfRange(0, 8))
        assertEquals(8 + 48 * 14, trimmed.size)

        val blank = Bitmap.createBitmap(384, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        assertEquals(0, FloydSteinbergDitherer.convertBitmapToEscPosRaster(blank, PaperWidth.WIDTH_58MM, true).size)
    }
}
