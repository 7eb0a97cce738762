package com.brilalin.printer.data.escpos

import android.graphics.Bitmap
import android.graphics.Color
import com.brilalin.printer.domain.model.PaperWidth
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Conversor de Bitmaps a datos raster manejando Dithering Floyd-Steinberg (Blanco y Negro).
 * Incluye trimming automático de espacios en blanco al final del ticket,
 * y fragmentación en slices de hasta 256 líneas.
 */
object FloydSteinbergDitherer {

    // Altura máxima en pixeles por slice
    private const val MAX_SLICE_HEIGHT = 256

    /**
     * Convierte un Bitmap a un arreglo de bytes raster.
     * Ajusta el ancho a los puntos disponibles del papel.
     *
     * @param source Origen Bitmap de Android
     * @param paperWidth Ancho
     * @param trimTrailingWhite Si es true, recorta automáticamente los píxeles vacíos al final
     * @return ByteArray con los slices raster concatenados.
     */
    fun convertBitmapToEscPosRaster(
        source: Bitmap,
        paperWidth: PaperWidth,
        trimTrailingWhite: Boolean = true
    ): ByteArray {
        val targetWidth = paperWidth.dotsPerLine
        
        // Escalar el bitmap conservando la proporción si su ancho original es distinto
        val targetHeight = (source.height.toFloat() / source.width.toFloat() * targetWidth).roundToInt()
        val resizedBitmap = if (source.width != targetWidth || source.height != targetHeight) {
            Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true)
        } else {
            source
        }

        // 1. Convertir a píxeles y aplicar Dithering Floyd-Steinberg
        val ditheredBits = applyFloydSteinbergDithering(resizedBitmap, targetWidth, targetHeight)
        
        // Liberar memoria del bitmap escalado si fue creado internamente
        if (resizedBitmap != source) {
            resizedBitmap.recycle()
        }

        // 2. Hacer Trim de los píxeles en blanco al final (fila por fila de abajo hacia arriba)
        var trimmedHeight = targetHeight
        if (trimTrailingWhite) {
            var firstNonWhiteRowFromBottom = -1
            for (y in targetHeight - 1 downTo 0) {
                var hasBlack = false
                for (x in 0 until targetWidth) {
                    if (ditheredBits[y][x]) {
                        hasBlack = true
                        break
                    }
                }
                if (hasBlack) {
                    firstNonWhiteRowFromBottom = y
                    break
                }
            }
            
            if (firstNonWhiteRowFromBottom >= 0) {
                // Agregar un pequeño margen de 4 puntos debajo del último píxel
                trimmedHeight = (firstNonWhiteRowFromBottom + 4).coerceAtMost(targetHeight)
            } else {
                // Todo el ticket es blanco. Devolver un arreglo vacío.
                return byteArrayOf()
            }
        }

        // 3. Empaquetar los bits en bytes empaquetados (8 píxeles = 1 byte)
        val outputStream = ByteArrayOutputStream()
        val widthBytes = (targetWidth + 7) / 8

        // 4. Dividir la imagen en rebanadas (slices) si excede MAX_SLICE_HEIGHT
        var currentY = 0
        while (currentY < trimmedHeight) {
            val sliceHeight = (trimmedHeight - currentY).coerceAtMost(MAX_SLICE_HEIGHT)
            
            val sliceBytes = generateRasterSlice(
                ditheredBits,
                targetWidth,
                widthBytes,
                currentY,
                sliceHeight
            )
            outputStream.write(sliceBytes)
            currentY += sliceHeight
        }

        return outputStream.toByteArray()
    }

    /**
     * Aplica el algoritmo de Dithering Floyd-Steinberg sobre un Bitmap de Android,
     * convirtiéndolo a blanco y negro de forma determinística.
     *
     * @return Matriz de bits por fila (true = punto negro).
     */
    private fun applyFloydSteinbergDithering(bitmap: Bitmap, width: Int, height: Int): Array<BooleanArray> {
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // Buffer en escala de grises flotante para aplicar errores de FS
        val gray = Array(height) { y ->
            FloatArray(width) { x ->
                val color = pixels[y * width + x]
                val r = Color.red(color)
                val g = Color.green(color)
                val b = Color.blue(color)
                val a = Color.alpha(color)
                if (a < 128) {
                    255f // Transparente -> Blanco (no se imprime)
                } else {
                    (0.299f * r + 0.587f * g + 0.114f * b)
                }
            }
        }

        // Bandera de bits resultante (true = color negro / punto impreso, false = blanco / sin punto)
        val result = Array(height) { BooleanArray(width) }

        for (y in 0 until height) {
            for (x in 0 until width) {
                val oldVal = gray[y][x]
                
                // Umbral simple 128
                val isBlack = oldVal < 128f
                val newVal = if (isBlack) 0f else 255f
                result[y][x] = isBlack
                
                // Calcular error de cuantización
                val error = oldVal - newVal
                
                // Distribuir error a vecinos (Filtro de Floyd-Steinberg)
                // * x+1, y+0  => 7 / 16
                if (x + 1 < width) {
                    gray[y][x + 1] += error * (7f / 16f)
                }
                // * x-1, y+1  => 3 / 16
                if (y + 1 < height) {
                    if (x - 1 >= 0) {
                        gray[y + 1][x - 1] += error * (3f / 16f)
                    }
                    // * x, y+1    => 5 / 16
                    gray[y + 1][x] += error * (5f / 16f)
                    // * x+1, y+1  => 1 / 16
                    if (x + 1 < width) {
                        gray[y + 1][x + 1] += error * (1f / 16f)
                    }
                }
            }
        }
        return result
    }

    /**
     * Empaqueta los bytes del slice tras el header.
     */
    private fun generateRasterSlice(
        ditheredBits: Array<BooleanArray>,
        widthDots: Int,
        widthBytes: Int,
        startY: Int,
        sliceHeight: Int
    ): ByteArray {
        // GS v 0: modo 0, ancho en bytes y alto en líneas, ambos little-endian
        val header = byteArrayOf(
            0x1D, 0x76, 0x30, 0x00,
            (widthBytes and 0xFF).toByte(), (widthBytes shr 8).toByte(),
            (sliceHeight and 0xFF).toByte(), (sliceHeight shr 8).toByte()
        )

        val dataSize = widthBytes * sliceHeight
        val buffer = ByteArray(header.size + dataSize)
        System.arraycopy(header, 0, buffer, 0, header.size)
        
        var offset = header.size
        for (y in startY until (startY + sliceHeight)) {
            val row = ditheredBits[y]
            for (byteIdx in 0 until widthBytes) {
                var byteVal = 0
                // Empaquetar 8 píxeles por byte de forma secuencial
                for (bit in 0 until 8) {
                    val dotX = byteIdx * 8 + bit
                    if (dotX < widthDots) {
                        val isBlack = row[dotX]
                        if (isBlack) {
                            // Prender el bit correspondiente (bit 7 es el píxel más a la izquierda)
                            byteVal = byteVal or (1 shl (7 - bit))
                        }
                    }
                }
                buffer[offset++] = byteVal.toByte()
            }
        }
        return buffer
    }
}
