/*
 * Exposes Bluetooth printer setup and test printing to the UI, combining a saved-preferences
 * repository, a Bluetooth SPP driver and an ESC/POS byte builder. Saved config and settings arrive
 * as StateFlows mirrored from the repository, while scanning and test-print progress live in local
 * MutableStateFlows. Every user action runs in viewModelScope and reports its outcome through
 * messageEvent. A test print reads the current printerConfig value, builds the bytes and sends
 * them to the saved address.
 */
package com.brilalin.printer.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilalin.printer.data.bluetooth.BluetoothSppDriver
import com.brilalin.printer.data.datastore.PrinterPreferencesRepository
import com.brilalin.printer.data.escpos.EscPosBuilder
import com.brilalin.printer.domain.model.BluetoothDeviceInfo
import com.brilalin.printer.domain.model.PaperWidth
import com.brilalin.printer.domain.model.PrintResult
import com.brilalin.printer.domain.model.PrintSettings
import com.brilalin.printer.domain.model.PrinterConfig
import com.brilalin.printer.domain.model.TextBlockConfig
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val preferencesRepository = PrinterPreferencesRepository(application)

    val bluetoothDriver = BluetoothSppDriver(application)

    // Estado de la impresora guardada y configuración persistente
    val printerConfig: StateFlow<PrinterConfig?> = preferencesRepository.printerConfigFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val printSettings: StateFlow<PrintSettings> = preferencesRepository.printSettingsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), PrintSettings())

    // Estado de la búsqueda de impresoras Bluetooth
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _discoveredDevices = MutableStateFlow<List<BluetoothDeviceInfo>>(emptyList())
    val discoveredDevices: StateFlow<List<BluetoothDeviceInfo>> = _discoveredDevices.asStateFlow()

    // Estado de prueba de impresión
    private val _isPrintingTest = MutableStateFlow(false)
    val isPrintingTest: StateFlow<Boolean> = _isPrintingTest.asStateFlow()

    // Mensajes de la interfaz de usuario
    private val _messageEvent = MutableSharedFlow<String>()
    /**
     * Has no replay or buffer, so a message emitted while nothing collects is dropped rather than
     * delivered later.
     */
    val messageEvent: SharedFlow<String> = _messageEvent.asSharedFlow()

    /**
     * This block runs before scanJob's initializer below, so it must not start a scan or the job
     * reference would be reset to null.
     */
    init {
        // Cargar dispositivos previamente emparejados de inmediato
        loadBondedDevices()
    }

    private var scanJob: Job? = null

    fun loadBondedDevices() {
        // Carga los dispositivos previamente emparejados sin escanear
        val bonded = bluetoothDriver.getBondedDevices()
        // Replaces the whole list, so any earlier scan results are discarded.
        _discoveredDevices.value = bonded
    }

    fun startScan() {
        if (!bluetoothDriver.hasScanPermission() || !bluetoothDriver.hasConnectPermission()) {
            viewModelScope.launch {
                _messageEvent.emit("Permisos de Bluetooth necesarios no concedidos")
            }
            return
        }

        // Cancelling the previous job means its own reset of the scanning flag never runs, so the
        // flag is set here instead.
        scanJob?.cancel()
        _isScanning.value = true
        
        scanJob = viewModelScope.launch {
            // Each emission is taken as the full device list and overwrites the previous one,
            // including the bonded devices loaded at startup.
            bluetoothDriver.discoverDevices().collect { devices ->
                _discoveredDevices.value = devices
            }
            // Reached only when the discovery flow completes on its own; after cancellation,
            // stopScan or a new startScan resets the flag.
            _isScanning.value = false
        }
    }

    fun stopScan() {
        scanJob?.cancel()
        _isScanning.value = false
    }

    fun selectAndSavePrinter(device: BluetoothDeviceInfo, paperWidth: PaperWidth) {
        viewModelScope.launch {
            preferencesRepository.savePrinterSelection(
                address = device.address,
                name = device.name,
                paperWidth = paperWidth
            )
            // Emitted only after the save has finished, so the message never comes before the
            // stored config.
            _messageEvent.emit("Impresora guardada: ${device.name}")
        }
    }

    fun updatePaperWidth(paperWidth: PaperWidth) {
        viewModelScope.launch {
            preferencesRepository.updatePaperWidth(paperWidth)
            _messageEvent.emit("Ancho de papel actualizado a ${paperWidth.displayName}")
        }
    }

    fun updateOptions(
        feedLines: Int,
        cutPaper: Boolean,
        trimTrailingWhite: Boolean
    ) {
        viewModelScope.launch {
            preferencesRepository.updateOptions(feedLines, cutPaper, trimTrailingWhite)
            _messageEvent.emit("Opciones de impresión guardadas")
        }
    }

    fun updateHeaderAndFooter(headerBlock: TextBlockConfig, footerBlock: TextBlockConfig) {
        viewModelScope.launch {
            preferencesRepository.updateHeaderAndFooter(headerBlock, footerBlock)
            _messageEvent.emit("Encabezado y pie de página guardados")
        }
    }

    fun disconnectPrinter() {
        viewModelScope.launch {
            // Only clears the stored printer; no Bluetooth connection is closed here.
            preferencesRepository.clearPrinter()
            _messageEvent.emit("Impresora desvinculada")
        }
    }

    fun printTestPage() {
        // Snapshot of the cached state; if nothing has collected printerConfig yet, this is still
        // the initial null and the print is refused.
        val config = printerConfig.value
        if (config == null) {
            viewModelScope.launch {
                _messageEvent.emit("No hay ninguna impresora configurada")
            }
            return
        }

        if (!bluetoothDriver.hasConnectPermission()) {
            viewModelScope.launch {
                _messageEvent.emit("Permiso BLUETOOTH_CONNECT requerido")
            }
            return
        }

        viewModelScope.launch {
            _isPrintingTest.value = true
            val testBytes = EscPosBuilder.buildTestPage(config)
            val result = bluetoothDriver.sendData(config.address, testBytes)
            // The flag is cleared before the result message is emitted, so the UI stops showing
            // progress even if no one collects the message.
            _isPrintingTest.value = false

            // Results that are neither Success nor Error produce no message.
            if (result is PrintResult.Success) {
                _messageEvent.emit("¡Página de prueba impresa con éxito!")
            } else if (result is PrintResult.Error) {
                _messageEvent.emit("Error de impresión: ${result.message}")
            }
        }
    }
}
