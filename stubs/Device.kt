// Stand-in for the phone: runs the app on Robolectric as a person would and carries out the steps
// given in -Dsteps, separated by ';'. After each step it prints what the screen shows and saves a
// screenshot in target/device/; at the end it keeps what the printer stand-in received there too.
// Start: mvn test -Dtest=Device -Dsteps='pair:Ticketera@00:11:22:33:44:55;grant;tap:Escáner;...'
//   pair:NAME@ADDRESS    a device bonded to the phone
//   nearby:NAME@ADDRESS  a device that the next scan finds
//   grant / deny         the Bluetooth permissions, answering a pending request too
//   tap:TEXT             taps the control that shows TEXT
//   type:LABEL=TEXT      types TEXT into the field labelled LABEL
//   discover             the print dialog opens printer discovery through the spooler stand-in
//   print:FILE.pdf       the spooler queues FILE as a print job; the job's end state is printed
//   cancel:FILE.pdf      the spooler queues FILE and asks to cancel it at once
package stubs

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.brilalin.printer.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBluetoothDevice

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Device {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val out = File("target/device")
    private val app get() = RuntimeEnvironment.getApplication()
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val bonded = mutableSetOf<BluetoothDevice>()
    private val nearby = mutableListOf<BluetoothDevice>()
    private val permissions = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    private var answeredRequest: Any? = null

    @Test
    fun run() {
        out.deleteRecursively()
        out.mkdirs()
        show(0, "inicio")
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { index, step ->
                perform(step.substringBefore(':'), step.substringAfter(':', ""))
                show(index + 1, step)
            }
        Printer.save(out)
        println("Impresora: ${Printer.received.size} bytes recibidos, guardados en $out")
    }

    private fun perform(action: String, argument: String) {
        when (action) {
            "pair" -> {
                bonded += device(argument).also { shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED) }
                shadowOf(adapter).setBondedDevices(bonded)
            }
            "nearby" -> nearby += device(argument)
            "grant" -> answerPermissions(granted = true)
            "deny" -> answerPermissions(granted = false)
            "tap" -> rule.onNodeWithText(argument).apply { runCatching { performScrollTo() } }.performClick()
            "type" -> rule.onNodeWithText(argument.substringBefore('=')).performTextReplacement(argument.substringAfter('='))
            "discover" -> println("Impresoras: " + spooler.discover().joinToString { "${it.name} (${it.description})" })
            "print", "cancel" -> {
                val job = spooler.queue(File(argument))
                if (action == "cancel") spooler.cancel(job)
                val info = spooler.awaitJob(job)
                println("Trabajo ${File(argument).name}: ${PrintSpooler.stateName(info.state)} ${info.status ?: ""}")
            }
            else -> error("Paso desconocido: $action")
        }
        settle()
    }

    private val spooler by lazy { PrintSpooler.start() }

    private fun device(nameAtAddress: String): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(nameAtAddress.substringAfter('@'))
            .also { shadowOf(it).setName(nameAtAddress.substringBefore('@')) }

    /**
     * Unlike Android, where the user answers a request in the system dialog, grant and deny set
     * both permissions on the app at once and hand the answer straight to
     * onRequestPermissionsResult, answering each pending request only once.
     */
    private fun answerPermissions(granted: Boolean) {
        val shadowApp = shadowOf(app)
        if (granted) shadowApp.grantPermissions(*permissions) else shadowApp.denyPermissions(*permissions)
        val request = shadowOf(rule.activity).lastRequestedPermission
        if (request == null || request === answeredRequest) return
        answeredRequest = request
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result }
        )
    }

    /** Lets coroutines, DataStore writes and the radio settle; a running scan finds the nearby devices. */
    private fun settle() {
        repeat(3) {
            rule.waitForIdle()
            Thread.sleep(150)
            // Unlike a real adapter, which reports devices one by one during its inquiry, every
            // pass here announces all nearby devices at once and then the end of discovery while a
            // scan runs.
            if (adapter.isDiscovering) {
                nearby.forEach { app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, it)) }
                app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
            }
        }
        rule.waitForIdle()
    }

    private fun show(number: Int, step: String) {
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts)
        println("== $number. $step\n   " + texts.joinToString(" | "))
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "%02d.png".format(number)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::texts)
}
