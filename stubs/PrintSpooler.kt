// Stands in for Android's print spooler: it drives a print service through the IPrintService binder
// that onBind() returns, and is the service's IPrintServiceClient (printers, jobs, job data).
package stubs

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ParceledListSlice
import android.graphics.drawable.Icon
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import android.printservice.PrintService
import com.brilalin.printer.BrilaLinPrintService
import java.io.File
import java.io.FileOutputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/** The job's status message (a failed job's reason), as the print dialog would show it. */
val PrintJobInfo.status: String? get() = getStatus(RuntimeEnvironment.getApplication().packageManager)?.toString()

class PrintSpooler(binder: IBinder) : IPrintServiceClient.Stub() {
    companion object {
        /** Creates the print service as Android does, binds to it and becomes its client. */
        fun start(service: Class<out PrintService> = BrilaLinPrintService::class.java) =
            PrintSpooler(Robolectric.setupService(service).onBind(Intent(PrintService.SERVICE_INTERFACE))!!)

        /** "QUEUED", "STARTED", "COMPLETED", "FAILED", "CANCELED", ... */
        fun stateName(state: Int): String = PrintJobInfo.stateToString(state).removePrefix("STATE_")
    }

    val service: IPrintService = IPrintService.Stub.asInterface(binder)
    /** Printers the service reports now, by id. */
    val printers = LinkedHashMap<PrinterId, PrinterInfo>()
    val jobs = LinkedHashMap<PrintJobId, PrintJobInfo>()
    private val data = HashMap<PrintJobId, ByteArray>()

    init { call { service.setClient(this) } }

    /** Opens a discovery session (once) and starts discovery; returns the printers reported within [waitMs]. */
    fun discover(waitMs: Long = 2000): List<PrinterInfo> {
        if (!session) call { service.createPrinterDiscoverySession() }
        session = true
        call { service.startPrinterDiscovery(ArrayList()) } // the binder would hand an ArrayList
        awaitUntil(waitMs) { printers.isNotEmpty() }
        return printers.values.toList()
    }
    private var session = false

    /** Queues [pdf] (null: a job with no data) on [printer] (default: the first reported); returns its id. */
    fun queue(pdf: File?, printer: PrinterId = printers.keys.firstOrNull() ?: PrinterId(ComponentName("stubs", "none"), "none")): PrintJobId {
        val id = PrintJobId()
        val label = pdf?.name ?: "job"
        val info = PrintJobInfo().apply {
            setId(id); state = PrintJobInfo.STATE_QUEUED; this.label = label; setPrinterId(printer); copies = 1
            documentInfo = PrintDocumentInfo.Builder(label).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
        }
        jobs[id] = info
        if (pdf != null) data[id] = pdf.readBytes()
        call { service.onPrintJobQueued(PrintJobInfo(info)) }
        return id
    }

    fun cancel(id: PrintJobId) = call { service.requestCancelPrintJob(PrintJobInfo(jobs.getValue(id))) }

    fun state(id: PrintJobId): Int = jobs.getValue(id).state

    /** Runs the main looper until [id] is COMPLETED, FAILED or CANCELED. */
    fun awaitJob(id: PrintJobId, timeoutMs: Long = 30000): PrintJobInfo {
        val ended = setOf(PrintJobInfo.STATE_COMPLETED, PrintJobInfo.STATE_FAILED, PrintJobInfo.STATE_CANCELED)
        check(awaitUntil(timeoutMs) { state(id) in ended }) { "job still ${stateName(state(id))}" }
        return jobs.getValue(id)
    }

    /** Runs the main looper (with short sleeps for background work) until [done] or the timeout. */
    fun awaitUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun call(block: () -> Unit) { block(); idle() }

    // IPrintServiceClient: what the service asks of the spooler.
    override fun getPrintJobInfos(): List<PrintJobInfo> = jobs.values.map { PrintJobInfo(it) }
    override fun getPrintJobInfo(id: PrintJobId): PrintJobInfo? = jobs[id]?.let { PrintJobInfo(it) }

    override fun setPrintJobState(id: PrintJobId, state: Int, error: String?): Boolean {
        val info = jobs[id] ?: return false
        if (info.state == PrintJobInfo.STATE_COMPLETED || info.state == PrintJobInfo.STATE_CANCELED) return false // final
        info.state = state
        if (error != null) info.setStatus(error)
        return true
    }

    override fun setPrintJobTag(id: PrintJobId, tag: String?): Boolean { jobs[id]?.tag = tag; return true }

    /**
     * Robolectric's pipe is a temp file, so the bytes are all written before returning. A real
     * ParcelFileDescriptor.close() fails on JDK 17 without --add-opens java.base/java.io, and
     * PrintDocument.getData() closes this sink right after, on the main thread: so it is marked closed.
     */
    override fun writePrintJobData(fd: ParcelFileDescriptor, id: PrintJobId) {
        FileOutputStream(fd.fileDescriptor).use { it.write(data[id] ?: ByteArray(0)) }
        ReflectionHelpers.setField(Shadow.extract(fd), "closed", true)
    }

    override fun setProgress(id: PrintJobId, progress: Float) { jobs[id]?.progress = progress }
    override fun setStatus(id: PrintJobId, status: CharSequence?) { jobs[id]?.setStatus(status) }
    override fun setStatusRes(id: PrintJobId, res: Int, pkg: CharSequence) { jobs[id]?.setStatus(res, pkg) }

    override fun onPrintersAdded(list: ParceledListSlice<*>) {
        list.list.forEach { (it as PrinterInfo).let { p -> printers[p.id] = p } }
    }
    override fun onPrintersRemoved(list: ParceledListSlice<*>) { list.list.forEach { printers.remove(it) } }
    // The icon is dropped here, whereas Android's spooler keeps a loaded custom icon for its
    // printer.
    override fun onCustomPrinterIconLoaded(id: PrinterId?, icon: Icon?) {}
}
