package com.brilalin.printer.data

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import com.brilalin.printer.data.bluetooth.BluetoothSppDriver
import com.brilalin.printer.domain.model.BluetoothDeviceInfo
import com.brilalin.printer.domain.model.PrintResult
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
class BluetoothSppDriverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val driver = BluetoothSppDriver(app)

    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    private fun device(name: String, address: String): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    private fun found(device: BluetoothDevice) =
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    @Test
    fun discoveryListsBondedFirstThenEachNewDeviceOnceAndEndsWithTheDiscovery() = runBlocking {
        shadowOf(adapter).setBondedDevices(setOf(device("Vinculada", "00:00:00:00:00:01")))
        val emitted = mutableListOf<List<BluetoothDeviceInfo>>()
        val collector = launch { driver.discoverDevices().toList(emitted) }
        repeat(5) { yield() }
        assertTrue(adapter.isDiscovering)
        found(device("Cercana", "00:00:00:00:00:02"))
        found(device("Cercana", "00:00:00:00:00:02"))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        shadowOf(Looper.getMainLooper()).idle()
        collector.join()

        assertEquals(
            listOf(
                listOf(BluetoothDeviceInfo("Vinculada", "00:00:00:00:00:01", true)),
                listOf(
                    BluetoothDeviceInfo("Vinculada", "00:00:00:00:00:01", true),
                    BluetoothDeviceInfo("Cercana", "00:00:00:00:00:02", false)
                )
            ),
            emitted
        )
        assertFalse(adapter.isDiscovering)
    }

    @Test
    fun sendDataReportsAFailedConnectionAsAnError() = runBlocking {
        // The shadow device hands out one socket; closed, it refuses to connect.
        adapter.getRemoteDevice("00:00:00:00:00:03").createRfcommSocketToServiceRecord(BluetoothSppDriver.SPP_UUID).close()

        val result = driver.sendData("00:00:00:00:00:03", byteArrayOf(0x1B, 0x40))

        assertTrue((result as PrintResult.Error).message.startsWith("No se pudo conectar con la impresora 00:00:00:00:00:03"))
    }
}
