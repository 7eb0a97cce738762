/*
 * Publishes the single saved thermal printer to the Android print framework and keeps that entry
 * in step with stored preferences. Discovery starts a collector on the preferences flow, which
 * adds, replaces or withdraws the entry as the config changes. Validation and state-tracking
 * requests read the config once and re-add the printer only if its address-derived id matches.
 * buildPrinterInfo is the one place that turns a config into PrinterInfo with roll-paper
 * capabilities. All callbacks share one main-thread scope, and observationJob holds the only live
 * collector.
 */
package com.brilalin.printer.printservice

import android.print.PrintAttributes
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession

import com.brilalin.printer.data.datastore.PrinterPreferencesRepository
import com.brilalin.printer.domain.model.PaperWidth
import com.brilalin.printer.domain.model.PrinterConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Sesión de descubrimiento de impresoras para el PrintService térmico.
 * Expone la impresora configurada cuando hay una configuración guardada.
 */
class ThermalPrinterDiscoverySession(
    private val printService: PrintService,
    private val preferencesRepository: PrinterPreferencesRepository
) : PrinterDiscoverySession() {

    /**
     * The main dispatcher keeps addPrinters and removePrinters on the main thread, as
     * PrinterDiscoverySession requires.
     */
    private val sessionScope = CoroutineScope(Dispatchers.Main + Job())
    private var observationJob: Job? = null

    override fun onStartPrinterDiscovery(priorityList: MutableList<PrinterId>) {
        // Any earlier collector is cancelled first, so a restarted discovery never leaves two
        // collectors adding and removing entries at the same time.
        observationJob?.cancel()
        observationJob = sessionScope.launch {
            // Each emitted config re-adds the printer under its address-derived id, so changed
            // settings replace the listed entry, and a printer with another address is withdrawn.
            preferencesRepository.printerConfigFlow.collect { config ->
                if (config != null) {
                    val printerInfo = buildPrinterInfo(config)
                    // Filtering out the new id keeps that entry listed, so addPrinters updates it
                    // in place instead of removing and re-adding it.
                    val staleIds = printers.map { it.id }.filter { it != printerInfo.id }
                    if (staleIds.isNotEmpty()) {
                        removePrinters(staleIds)
                    }
                    addPrinters(listOf(printerInfo))
                } else {
                    // A null config means nothing is saved, so every listed printer is withdrawn.
                    // The empty check skips a call that would have nothing to remove.
                    val currentIds = printers.map { it.id }
                    if (currentIds.isNotEmpty()) {
                        removePrinters(currentIds)
                    }
                }
            }
        }
    }

    override fun onStopPrinterDiscovery() {
        observationJob?.cancel()
    }

    override fun onValidatePrinters(printerIds: MutableList<PrinterId>) {
        sessionScope.launch {
            // The config is read once rather than observed. Ids the framework asks about that do
            // not match the saved printer get no answer.
            val config = preferencesRepository.getPrinterConfig()
            if (config != null) {
                // The id is derived from the address, so an entry listed before an address change
                // no longer matches and is not validated.
                val id = printService.generatePrinterId(config.address)
                if (printerIds.contains(id)) {
                    addPrinters(listOf(buildPrinterInfo(config)))
                }
            }
        }
    }

    override fun onStartPrinterStateTracking(printerId: PrinterId) {
        sessionScope.launch {
            val config = preferencesRepository.getPrinterConfig()
            if (config != null) {
                val id = printService.generatePrinterId(config.address)
                // Re-adding here refreshes the tracked printer's info. Its status is always idle,
                // because buildPrinterInfo sets no other state.
                if (id == printerId) {
                    addPrinters(listOf(buildPrinterInfo(config)))
                }
            }
        }
    }

    override fun onStopPrinterStateTracking(printerId: PrinterId) {
        // No-op
    }

    override fun onDestroy() {
        // Only the discovery collector is cancelled here. Coroutines launched by the validation
        // and tracking callbacks are left to finish on their own.
        observationJob?.cancel()
    }

    fun buildPrinterInfo(config: PrinterConfig): PrinterInfo {
        val printerId = printService.generatePrinterId(config.address)

        // MediaSize takes width and height in thousandths of an inch. The configured roll becomes
        // the default entry below.
        val defaultMediaSize = when (config.paperWidth) {
            PaperWidth.WIDTH_58MM -> PrintAttributes.MediaSize("MEDIA_ROLL_58MM", "Rollo Térmico 58 mm", 2283, 100000)
            PaperWidth.WIDTH_80MM -> PrintAttributes.MediaSize("MEDIA_ROLL_80MM", "Rollo Térmico 80 mm", 3150, 100000)
            PaperWidth.WIDTH_110MM -> PrintAttributes.MediaSize("MEDIA_ROLL_110MM", "Rollo Térmico 110 mm", 4331, 100000)
        }

        // The resolution is declared as whole 203 DPI on both axes, while the renderer scales
        // fonts at 203.2 dots per inch.
        val resolution = PrintAttributes.Resolution("RES_203", "203 DPI", 203, 203)

        // Every roll width plus Letter and A4 is offered, but only the configured roll and the 203
        // DPI resolution are flagged as defaults. Colour support and the default colour mode are
        // both monochrome.
        val capabilities = PrinterCapabilitiesInfo.Builder(printerId)
            .addMediaSize(defaultMediaSize, true)
            .apply {
                // The configured roll is already listed as the default, so only the other rolls are
                // added here.
                if (config.paperWidth != PaperWidth.WIDTH_58MM) addMediaSize(PrintAttributes.MediaSize("MEDIA_ROLL_58MM", "Rollo Térmico 58 mm", 2283, 100000), false)
                if (config.paperWidth != PaperWidth.WIDTH_80MM) addMediaSize(PrintAttributes.MediaSize("MEDIA_ROLL_80MM", "Rollo Térmico 80 mm", 3150, 100000), false)
                if (config.paperWidth != PaperWidth.WIDTH_110MM) addMediaSize(PrintAttributes.MediaSize("MEDIA_ROLL_110MM", "Rollo Térmico 110 mm", 4331, 100000), false)
            }
            .addMediaSize(PrintAttributes.MediaSize.NA_LETTER, false)
            .addMediaSize(PrintAttributes.MediaSize.ISO_A4, false)
            .addResolution(resolution, true)
            .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME)
            .build()

        // The status is fixed at idle. The description combines the roll's display name with the
        // Bluetooth address.
        return PrinterInfo.Builder(printerId, config.name, PrinterInfo.STATUS_IDLE)
            .setDescription("Impresora Bluetooth (${config.paperWidth.displayName} - ${config.address})")
            .setCapabilities(capabilities)
            .build()
    }
}
