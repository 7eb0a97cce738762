package com.brilalin.printer.data.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.brilalin.printer.domain.model.BluetoothDeviceInfo
import com.brilalin.printer.domain.model.PrintResult
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext

/**
 * Controlador Bluetooth clásico (SPP/RFCOMM): permisos, dispositivos vinculados, búsqueda de
 * dispositivos cercanos y envío de bytes crudos a la impresora.
 */
@SuppressLint("MissingPermission")
class BluetoothSppDriver(private val context: Context) {

    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasConnectPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isGranted(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            isGranted(Manifest.permission.BLUETOOTH)
        }

    fun hasScanPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isGranted(Manifest.permission.BLUETOOTH_SCAN)
        } else {
            isGranted(Manifest.permission.BLUETOOTH_ADMIN) &&
                isGranted(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun getBondedDevices(): List<BluetoothDeviceInfo> {
        val bluetoothAdapter = adapter ?: return emptyList()
        if (!hasConnectPermission()) return emptyList()
        return bluetoothAdapter.bondedDevices.orEmpty().map { it.toInfo(isBonded = true) }
    }

    /**
     * Emite la lista creciente: primero los vinculados, luego cada dispositivo encontrado (sin
     * repetir dirección). Termina cuando acaba la búsqueda; al dejar de recolectar se cancela.
     */
    fun discoverDevices(): Flow<List<BluetoothDeviceInfo>> = callbackFlow {
        val devices = LinkedHashMap<String, BluetoothDeviceInfo>()
        getBondedDevices().forEach { devices[it.address] = it }
        trySend(devices.values.toList())

        val bluetoothAdapter = adapter
        if (bluetoothAdapter == null) {
            close()
            return@callbackFlow
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        @Suppress("DEPRECATION")
                        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        if (device != null && device.address !in devices) {
                            devices[device.address] =
                                device.toInfo(device.bondState == BluetoothDevice.BOND_BONDED)
                            trySend(devices.values.toList())
                        }
                    }
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> close()
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        bluetoothAdapter.startDiscovery()
        awaitClose {
            context.unregisterReceiver(receiver)
            bluetoothAdapter.cancelDiscovery()
        }
    }

    /** Abre un socket RFCOMM al servicio SPP, envía todos los bytes y lo cierra. */
    suspend fun sendData(address: String, data: ByteArray): PrintResult = withContext(Dispatchers.IO) {
        val bluetoothAdapter = adapter
            ?: return@withContext PrintResult.Error("Bluetooth no disponible en este dispositivo")
        var socket: BluetoothSocket? = null
        try {
            socket = bluetoothAdapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID)
            // Discovery slows down an RFCOMM connection.
            bluetoothAdapter.cancelDiscovery()
            try {
                socket.connect()
            } catch (e: Exception) {
                return@withContext PrintResult.Error("No se pudo conectar con la impresora $address: ${e.message}", e)
            }
            socket.outputStream.apply {
                write(data)
                flush()
            }
            PrintResult.Success
        } catch (e: Exception) {
            PrintResult.Error("Error al enviar datos a la impresora $address: ${e.message}", e)
        } finally {
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    private fun BluetoothDevice.toInfo(isBonded: Boolean) =
        BluetoothDeviceInfo(name = name ?: address, address = address, isBonded = isBonded)

    companion object {
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
