/*
 * Runs the print service under Robolectric as PrintSpooler drives it through its binder, covering
 * printer discovery and queued PDF jobs. Each test first saves its preferences through the
 * repository, then builds a PDF with PDFBox and queues it. It waits on the main looper until the
 * job ends, then checks the job's state and status and the bytes the Printer object collected.
 */
package com.brilalin.printer.printservice

import android.Manifest
import android.print.PrintAttributes
import android.print.PrintJobInfo
import androidx.datastore.preferences.core.edit
import com.brilalin.printer.data.datastore.PrinterPreferencesRepository
import com.brilalin.printer.data.datastore.dataStore
import com.brilalin.printer.domain.model.PaperWidth
import com.brilalin.printer.domain.model.TextBlockConfig
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.PrintSpooler
import stubs.Printer
import stubs.status

/** The print service as Android's print spooler drives it, printing to the printer stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BrilaLinPrintServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = PrinterPreferencesRepository(app)

    @Before
    fun setUp() = runBlocking {
        // Every test starts with no saved printer, no received bytes and BLUETOOTH_CONNECT
        // granted; the permission test revokes it itself.
        app.dataStore.edit { it.clear() }
        Printer.reset()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    private fun savePrinter() = runBlocking {
        repository.savePrinterSelection("00:11:22:33:44:55", "Ticketera", PaperWidth.WIDTH_58MM)
    }

    /** A PDF whose pages, [widthPt] wide, each hold a black bar. */
    private fun pdf(pages: Int, widthPt: Float = 164f): File = File.createTempFile("job", ".pdf").apply {
        PDDocument().use { document ->
            repeat(pages) {
                // PDF y counts up from the bottom, so on this 200 pt page the 40 pt bar spans 60
                // to 100 pt from the top with 10 pt margins at each side, and everything below it
                // stays white.
                val page = PDPage(PDRectangle(widthPt, 200f)).also(document::addPage)
                PDPageContentStream(document, page).use { it.addRect(10f, 100f, widthPt - 20f, 40f); it.fill() }
            }
            document.save(this)
        }
    }

    /**
     * Each call binds a fresh service, and because no discovery runs first, the job carries the
     * placeholder printer id from PrintSpooler.queue.
     */
    private fun print(file: File): PrintJobInfo = PrintSpooler.start().run { awaitJob(queue(file)) }

    @Test
    fun discoveryReportsTheSavedPrinterAndWithdrawsItWhenUnlinked() {
        savePrinter()
        val spooler = PrintSpooler.start()
        val printer = spooler.discover().single()
        assertEquals("Ticketera", printer.name)
        val capabilities = printer.capabilities!!
        assertEquals("MEDIA_ROLL_58MM", capabilities.defaults.mediaSize!!.id)
        assertTrue(capabilities.mediaSizes.map { it.id }.containsAll(listOf("MEDIA_ROLL_80MM", "MEDIA_ROLL_110MM")))
        assertEquals(203, capabilities.resolutions.single().horizontalDpi)
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, capabilities.colorModes)

        // The same spooler is kept so that its open discovery session sees the service withdraw
        // the printer; awaitUntil allows ten seconds by default.
        runBlocking { repository.clearPrinter() }
        assertTrue(spooler.awaitUntil { spooler.printers.isEmpty() })
    }

    @Test
    fun printsEachPageBetweenHeaderAndFooterThenFeedsAndCuts() {
        savePrinter()
        runBlocking {
            repository.updateOptions(feedLines = 3, cutPaper = true, trimTrailingWhite = true)
            repository.updateHeaderAndFooter(TextBlockConfig(text = "Mi Tienda"), TextBlockConfig(text = "Gracias"))
        }

        val job = print(pdf(pages = 2))

        assertEquals(PrintJobInfo.STATE_COMPLETED, job.state)
        val received = Printer.received
        // Bytes 2 to 5 are the raster-slice header that Printer.slices looks for, so the first
        // slice starts two bytes in.
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1D, 0x76, 0x30, 0x00), received.copyOfRange(0, 6))
        // The 3 in these last six bytes is the feed count saved above.
        assertArrayEquals(byteArrayOf(0x1B, 0x64, 3, 0x1D, 0x56, 1), received.copyOfRange(received.size - 6, received.size))
        val slices = Printer.slices(received)
        // Two pages between a header and a footer are expected to give four slices, which puts the
        // first page at index 1.
        assertEquals(4, slices.size)
        assertTrue(slices.all { it.widthDots == 384 && it.blackDots() > 0 })
        // Each page is trimmed 4 dots below its bar, which ends 100 pt down the 164 pt wide page.
        assertEquals(100 * 384 / 164.0 + 4, slices[1].height.toDouble(), 2.0)
    }

    @Test
    fun failsWithItsMessageWithoutPrinterPermissionOrForTooWidePages() {
        assertEquals("No hay ninguna impresora Bluetooth SPP configurada en BrilaLin Printer", print(pdf(1)).status)

        savePrinter()
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals("Permiso BLUETOOTH_CONNECT no concedido para imprimir", print(pdf(1)).status)

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val tooWide = print(pdf(1, widthPt = 900f))
        assertEquals(PrintJobInfo.STATE_FAILED, tooWide.state)
        // 900 pt is 900 / 72 × 25.4 = 317.5 mm, far wider than the 58 mm roll saved above.
        assertTrue(tooWide.status!!.startsWith("Página 1 rechazada: Ancho de 317.5 mm (900.0 pt)"))
        // setUp emptied the printer bytes, so none of the three failed jobs sent anything.
        assertEquals(0, Printer.received.size)
    }

    @Test
    fun cancelsAQueuedJob() {
        savePrinter()
        val spooler = PrintSpooler.start()
        val id = spooler.queue(pdf(1))
        // queue and cancel each idle the main looper after their binder call, so the cancel
        // request reaches the service just after the job is queued and before awaitJob runs.
        spooler.cancel(id)
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.awaitJob(id).state)
    }
}
