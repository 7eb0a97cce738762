// Stands in for the Bluetooth SPP thermal printer: a shadow of the RFCOMM socket hands whatever the
// app writes to Printer, which keeps the raw bytes and reads each ESC/POS `GS v 0` raster slice.
package stubs

import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers

/** One `GS v 0` raster slice: [height] rows of [widthBytes] bytes, 1 = black dot, MSB leftmost. */
class Slice(val widthBytes: Int, val height: Int, val data: ByteArray) {
    val widthDots get() = widthBytes * 8
    fun blackDots(): Int = data.sumOf { Integer.bitCount(it.toInt() and 0xFF) }
}

object Printer {
    private val bytes = ByteArrayOutputStream()
    private val drains = mutableListOf<Thread>()

    /** Everything received so far, over all connections (waits for closed connections to drain). */
    val received: ByteArray get() { awaitDrained(); return synchronized(bytes) { bytes.toByteArray() } }

    fun reset() {
        awaitDrained()
        synchronized(bytes) { bytes.reset() }
    }

    /** Waits until every connection whose socket was closed has been read to its end. */
    fun awaitDrained(timeoutMs: Long = 5000): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        for (t in synchronized(drains) { drains.toList() }) t.join((end - System.currentTimeMillis()).coerceAtLeast(1))
        return synchronized(drains) { drains.removeAll { !it.isAlive }; drains.isEmpty() }
    }

    internal fun drain(sink: java.io.InputStream) {
        val t = Thread {
            val buf = ByteArray(8192)
            try {
                while (true) {
                    val n = sink.read(buf)
                    if (n < 0) break
                    synchronized(bytes) { bytes.write(buf, 0, n) }
                }
            } catch (_: java.io.IOException) { // "Write end dead", "Pipe broken": the writer is gone
            }
        }
        t.isDaemon = true
        synchronized(drains) { drains += t }
        t.start()
    }

    /** The raster slices in [data]; other ESC/POS commands and text are skipped. */
    fun slices(data: ByteArray = received): List<Slice> {
        val out = mutableListOf<Slice>()
        var i = 0
        while (i + 8 <= data.size) {
            if (data[i] == 0x1D.toByte() && data[i + 1] == 0x76.toByte() && data[i + 2] == 0x30.toByte() && data[i + 3] == 0.toByte()) {
                val w = u(data[i + 4]) + u(data[i + 5]) * 256
                val h = u(data[i + 6]) + u(data[i + 7]) * 256
                val end = minOf(data.size, i + 8 + w * h)
                out += Slice(w, h, data.copyOfRange(i + 8, end))
                i = end
            } else i++
        }
        return out
    }

    /** Writes printer.bin (the raw bytes) and slice-NNN.pbm (each slice as a PBM P4 picture). */
    fun save(dir: File) {
        dir.mkdirs()
        val data = received
        File(dir, "printer.bin").writeBytes(data)
        slices(data).forEachIndexed { n, s ->
            File(dir, "slice-%03d.pbm".format(n)).writeBytes("P4\n${s.widthDots} ${s.height}\n".toByteArray() + s.data)
        }
    }

    private fun u(b: Byte) = b.toInt() and 0xFF
}

/**
 * RFCOMM socket whose connection drains into [Printer]; closing it closes the pipe's writer end.
 * Robolectric hands out one socket for every createRfcommSocketToServiceRecord; each connect()
 * uses it up, so the next call makes a new one, as a phone does. To fail the next connection:
 * `s = device.createRfcommSocketToServiceRecord(uuid); shadowOf(s).setConnectException(e); s.close()`.
 */
@Implements(BluetoothSocket::class)
class ShadowPrinterSocket : ShadowBluetoothSocket() {
    private var draining = false

    @Implementation
    override fun connect() {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        super.connect() // fails when closed, with the exception given to setConnectException
        if (!draining) { draining = true; Printer.drain(outputStreamSink) }
    }

    @Implementation
    override fun close() {
        super.close()
        if (draining) getOutputStream().close() // the drain thread then reads to -1
    }
}
