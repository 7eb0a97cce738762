package com.brilalin.printer.printservice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.brilalin.printer.data.bluetooth.BluetoothSppDriver
import com.brilalin.printer.data.escpos.EscPosBuilder
import com.brilalin.printer.data.escpos.FloydSteinbergDitherer
import com.brilalin.printer.domain.model.PrintResult
import com.brilalin.printer.domain.model.PrinterConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PdfDocumentProcessor {

    suspend fun processAndPrintPdf(
        context: Context,
        pfd: ParcelFileDescriptor?,
        config: PrinterConfig,
        bluetoothDriver: BluetoothSppDriver
    ): PrintResult = withContext(Dispatchers.IO) {
        // Returns before a temp file or renderer exists, so nothing needs cleanup.
        if (pfd == null) {
            return@withContext PrintResult.Error("No se recibió el descriptor del archivo PDF")
        }

        // Crear un archivo temporal local para procesar el PDF con PdfRenderer
        val tempFile = try {
            File.createTempFile("brilalin_print_", ".pdf", context.cacheDir)
        } catch (e: Exception) {
            // The finally below is not reached yet, so the received descriptor is closed here.
            try { pfd.close() } catch (_: Exception) {}
            return@withContext PrintResult.Error("No se pudo crear archivo temporal para procesar el PDF: ${e.localizedMessage}")
        }

        var renderer: PdfRenderer? = null
        var seekablePfd: ParcelFileDescriptor? = null

        try {
            // Copiar contenido del PFD recibido al archivo temporal seekable
            FileInputStream(pfd.fileDescriptor).use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                    output.flush()
                }
            }

            // Abrir el archivo temporal como ParcelFileDescriptor seekable
            seekablePfd = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(seekablePfd)
            val pageCount = renderer.pageCount

            if (pageCount == 0) {
                return@withContext PrintResult.Error("El documento PDF no contiene páginas")
            }

            // Rechazar el documento si alguna página supera el ancho máximo admitido
            val maxAllowedPoints = 850f
            // Every page is checked before anything is rendered or sent. 850 pt is about 299.9 mm
            // (850 / 72 × 25.4), while a Letter page is 612 pt.
            for (i in 0 until pageCount) {
                val page = renderer.openPage(i)
                val pageWidthPoints = page.width.toFloat()
                // PdfRenderer allows only one open page at a time, so the page is closed before
                // the next openPage.
                page.close()
                if (pageWidthPoints > maxAllowedPoints) {
                    val pageWidthMm = pageWidthPoints / 72f * 25.4f
                    return@withContext PrintResult.Error(
                        "Página ${i + 1} rechazada: Ancho de ${"%.1f".format(pageWidthMm)} mm (${"%.1f".format(pageWidthPoints)} pt) supera el tamaño máximo admitido (Carta / 110 mm / 80 mm / 58 mm)"
                    )
                }
            }

            // 1. Pre-render de la Cabecera (TextBlock)
            val headerRasterBytes = TextBlockRenderer.renderToEscPosRaster(config.headerBlock, config.paperWidth, TextBlockPlacement.HEADER)

            // 2. Soporte de Impresión Continua: Renderizar cada una de las hojas del PDF
            val pageRasterBytesList = mutableListOf<ByteArray>()
            for (i in 0 until pageCount) {
                val page = renderer.openPage(i)

                // Calcular dimensiones ajustadas al ancho del papel
                val targetWidthPx = config.paperWidth.dotsPerLine
                // Keeps the page aspect ratio at the printer width. With 576 dots, a 612×792 pt
                // page is 792 / 612 × 576 ≈ 745 px high.
                val targetHeightPx = (page.height.toFloat() / page.width * targetWidthPx).roundToInt()

                val pageBitmap = Bitmap.createBitmap(
                    targetWidthPx,
                    targetHeightPx,
                    Bitmap.Config.ARGB_8888
                )
                // A new ARGB_8888 bitmap is fully transparent, and rendering paints only page
                // content, so the background is filled white first.
                pageBitmap.eraseColor(Color.WHITE)

                page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                page.close()

                // Dithering -> Raster ESC/POS
                val pageRasterBytes = FloydSteinbergDitherer.convertBitmapToEscPosRaster(
                    pageBitmap,
                    config.paperWidth,
                    config.trimTrailingWhite
                )
                // Frees pixel memory page by page, so long documents do not hold every bitmap at
                // once.
                pageBitmap.recycle()

                pageRasterBytesList.add(pageRasterBytes)
            }

            // Pre-render del Pie de página (TextBlock)
            val footerRasterBytes = TextBlockRenderer.renderToEscPosRaster(config.footerBlock, config.paperWidth, TextBlockPlacement.FOOTER)

            // 3. Ensamblar y Enviar el Job completo a la impresora térmica por Bluetooth
            val finalEscPosBytes = assembleEscPosJob(
                headerRasterBytes = headerRasterBytes,
                pageRasterBytesList = pageRasterBytesList,
                footerRasterBytes = footerRasterBytes,
                feedLines = config.feedLines,
                cutPaper = config.cutPaper
            )

            bluetoothDriver.sendData(config.address, finalEscPosBytes)
        } catch (e: Exception) {
            // Turns any failure while copying, rendering or sending into an Error result instead
            // of throwing.
            PrintResult.Error(
                message = "Error al procesar documento PDF: ${e.localizedMessage ?: e.message}",
                throwable = e
            )
        } finally {
            // Closes the renderer before the descriptor it reads from. Each close has its own
            // guard so one failure does not skip the rest. Once the temp file exists, the received
            // descriptor is closed here on every path, including early returns.
            try { renderer?.close() } catch (_: Exception) {}
            try { seekablePfd?.close() } catch (_: Exception) {}
            try { pfd.close() } catch (_: Exception) {}
            try { if (tempFile.exists()) tempFile.delete() } catch (_: Exception) {}
        }
    }

    /**
     * Concatena los comandos ESC/POS de inicialización, cabecera, hojas renderizadas, pie de página y corte.
     */
    internal fun assembleEscPosJob(
        headerRasterBytes: ByteArray,
        pageRasterBytesList: List<ByteArray>,
        footerRasterBytes: ByteArray,
        feedLines: Int,
        cutPaper: Boolean
    ): ByteArray {
        val baos = ByteArrayOutputStream()

        // a) Enviar secuencia de reset/inicialización al inicio
        baos.write(EscPosBuilder().initialize().build())

        // b) Imprimir cabecera si no está vacía
        if (headerRasterBytes.isNotEmpty()) {
            baos.write(headerRasterBytes)
        }

        // c) Imprimir cada una de las páginas renderizadas del PDF
        var imprimidoContenido = false
        // Empty rasters are skipped and get no separator. Pages [A, empty, B] give A, one feed
        // line, B.
        for (pageRaster in pageRasterBytesList) {
            if (pageRaster.isNotEmpty()) {
                if (imprimidoContenido) {
                    // Separador de una línea en blanco entre páginas
                    baos.write(EscPosBuilder().feedLines(1).build())
                }
                baos.write(pageRaster)
                imprimidoContenido = true
            }
        }

        // d) Imprimir pie de página si no está vacío
        if (footerRasterBytes.isNotEmpty()) {
            baos.write(footerRasterBytes)
        }

        // e) Avanzar avance de papel y cortar si corresponde
        val cutBuilder = EscPosBuilder().feedLines(feedLines)
        if (cutPaper) {
            cutBuilder.cutPaper(fullCut = false)
        }
        baos.write(cutBuilder.build())

        return baos.toByteArray()
    }
}
