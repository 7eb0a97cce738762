package com.brilalin.printer

import android.print.PrintJobId
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import com.brilalin.printer.data.bluetooth.BluetoothSppDriver
import com.brilalin.printer.data.datastore.PrinterPreferencesRepository
import com.brilalin.printer.domain.model.PrintResult
import com.brilalin.printer.printservice.PdfDocumentProcessor
import com.brilalin.printer.printservice.ThermalPrinterDiscoverySession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Android Print Framework Integration Service.
 * Receives PDF print jobs from Android apps and hands them to the
 * configured Bluetooth SPP printer.
 */
class BrilaLinPrintService : PrintService() {

    private lateinit var preferencesRepository: PrinterPreferencesRepository
    private lateinit var bluetoothDriver: BluetoothSppDriver
    /**
     * Main dispatcher because PrintJob methods must be called on the main thread. SupervisorJob
     * keeps one failed job from cancelling the scope for later jobs.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /** Each running job's coroutine, by job id, so that a cancel request can stop it. */
    private val printCoroutines = mutableMapOf<PrintJobId, Job>()

    override fun onCreate() {
        super.onCreate()
        // Built here, not at declaration, because applicationContext is not usable before
        // onCreate.
        preferencesRepository = PrinterPreferencesRepository(applicationContext)
        bluetoothDriver = BluetoothSppDriver(applicationContext)
    }

    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession {
        return ThermalPrinterDiscoverySession(this, preferencesRepository)
    }

    override fun onPrintJobQueued(printJob: PrintJob) {
        // A job may already have been cancelled before this runs. start() is only valid on a
        // queued job.
        if (!printJob.isQueued) return
        printJob.start()

        // Process the job asynchronously
        printCoroutines[printJob.id] = serviceScope.launch {
            // 1. Fetch current active configurations
            val config = preferencesRepository.getPrinterConfig()
            if (config == null) {
                printJob.fail("No hay ninguna impresora Bluetooth SPP configurada en BrilaLin Printer")
                return@launch
            }

            // Checked for each job because the permission can be revoked at runtime after
            // configuration.
            if (!bluetoothDriver.hasConnectPermission()) {
                printJob.fail("Permiso BLUETOOTH_CONNECT no concedido para imprimir")
                return@launch
            }

            // 2. Open the Print Document PDF File Descriptor
            val pfd = printJob.document.data
            if (pfd == null) {
                printJob.fail("No se recibieron datos del documento a imprimir")
                return@launch
            }

            // 3. Process and print the PDF document
            val result = PdfDocumentProcessor.processAndPrintPdf(
                applicationContext,
                pfd,
                config,
                bluetoothDriver
            )

            // 4. Complete or Fail the print job
            when (result) {
                is PrintResult.Success -> printJob.complete()
                is PrintResult.Error -> printJob.fail(result.message)
            }
        }.apply { invokeOnCompletion { printCoroutines.remove(printJob.id) } }
    }

    override fun onRequestCancelPrintJob(printJob: PrintJob) {
        // cancel() applies only to queued or started jobs. Completed, failed or already cancelled
        // jobs are left alone. The job's coroutine is cancelled too, so it sends nothing more once
        // its current step ends.
        if (printJob.isStarted || printJob.isQueued) {
            printCoroutines[printJob.id]?.cancel()
            printJob.cancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any print coroutines still running when the service is destroyed.
        serviceScope.cancel()
    }
}
