/*
 * Drives MainActivity through its Compose screens as a person would: it taps controls by their
 * shown Spanish text and waits for the text that should follow. Saved state is seeded and read
 * back through PrinterPreferencesRepository. Bluetooth comes from Robolectric's shadow adapter,
 * devices and permissions. Test-page bytes are read from the Printer object. Nodes are matched by
 * exact text, so changing a label or message on screen breaks the test that uses it.
 */
package com.brilalin.printer.ui

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import com.brilalin.printer.data.datastore.PrinterPreferencesRepository
import com.brilalin.printer.data.datastore.dataStore
import com.brilalin.printer.domain.model.PaperWidth
import com.brilalin.printer.domain.model.PrintFont
import com.brilalin.printer.domain.model.TextBlockConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import stubs.Printer

/** One test a job of the app, each through MainActivity as a person uses it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = RuntimeEnvironment.getApplication()
    private val repository by lazy { PrinterPreferencesRepository(app) }
    private val adapter get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Before
    fun clearPreferences() = runBlocking<Unit> { app.dataStore.edit { it.clear() } }

    /**
     * Polls the semantics tree for up to 5 s until some node shows exactly this text; on timeout
     * waitUntil throws and the test fails.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNodeWithText must match exactly one node, so a text shown twice, or not composed yet,
     * makes the click fail.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** Taps a control further down the scrolling settings. */
    private fun scrollAndTap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * These are the two permissions the scanner asks for; Robolectric grants none until told, so
     * tests that skip this see Bluetooth refused.
     */
    private fun grantBluetooth() =
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    private fun device(name: String, address: String): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    private fun savePrinter(width: PaperWidth = PaperWidth.WIDTH_58MM) = runBlocking {
        repository.savePrinterSelection("00:11:22:33:44:55", "Ticketera", width)
    }

    /**
     * first() reads the currently stored value once; config() is null while no printer is saved.
     */
    private fun config() = runBlocking { repository.printerConfigFlow.first() }
    private fun settings() = runBlocking { repository.printSettingsFlow.first() }

    @Test
    fun opensWithTopBarAndFourTabs() {
        waitForText("BrilaLin Printer")
        // mapOf keeps insertion order, so the tabs are visited in this order, and each is checked
        // by a text only its own screen shows.
        mapOf("Escáner" to "Buscar impresoras", "Ajustes" to "Ajustes de impresión", "Acerca de" to "Versión v1.1 Rev. 261123.1425")
            .forEach { (tab, shown) ->
                tap(tab)
                waitForText(shown)
            }
        tap("Inicio")
        tap("Imprimir página de prueba")
        // With preferences cleared, the test print reports that no printer is set up.
        waitForText("No hay ninguna impresora configurada")
    }

    @Test
    fun dashboardShowsTheSavedPrinterOrThatNoneIsSaved() {
        waitForText("No hay ninguna impresora guardada. Busque una en el escáner.")
        // Saving after launch must reach the dashboard already on screen; 80 mm is listed as 576
        // dots.
        savePrinter(PaperWidth.WIDTH_80MM)
        waitForText("Ticketera")
        rule.onNodeWithText("00:11:22:33:44:55").assertExists()
        rule.onNodeWithText("Papel: 80 mm (576 puntos)").assertExists()
        tap("Buscar impresoras")
        waitForText("Vinculados")
    }

    @Test
    fun printsTheTestPageOnTheSavedPrinter() {
        grantBluetooth()
        savePrinter()
        waitForText("Ticketera")
        // Emptying the printer bytes here leaves only what the test page sends.
        Printer.reset()
        tap("Imprimir página de prueba")
        waitForText("¡Página de prueba impresa con éxito!")
        val received = Printer.received
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0x01, 0x1B, 0x45, 0x01), received.copyOfRange(0, 8))
        // windows-1252 maps every byte to exactly one character, so the sent text can be searched
        // as a string.
        assertTrue(String(received, charset("windows-1252")).contains("Dispositivo: \u001B!\u0000Ticketera\n"))
    }

    @Test
    fun testPrintNeedsBluetoothConnect() {
        // Unlike the test above, nothing grants BLUETOOTH_CONNECT here.
        savePrinter()
        waitForText("Ticketera")
        tap("Imprimir página de prueba")
        waitForText("Permiso BLUETOOTH_CONNECT requerido")
    }

    @Test
    fun changesThePaperWidthFromTheDashboard() {
        savePrinter()
        waitForText("Ancho de papel: 58 mm (384 puntos)")
        tap("Ancho de papel: 58 mm (384 puntos)")
        tap("110 mm (832 puntos)")
        waitForText("Papel: 110 mm (832 puntos)")
        assertEquals(PaperWidth.WIDTH_110MM, config()?.paperWidth)
    }

    @Test
    fun listsAndRefreshesBondedDevices() {
        grantBluetooth()
        // Bonded devices come from the shadow adapter; tapping Vinculados makes the scanner list
        // them.
        shadowOf(adapter).setBondedDevices(setOf(device("Ticketera", "00:11:22:33:44:55")))
        tap("Escáner")
        tap("Vinculados")
        waitForText("Ticketera")
        rule.onNodeWithText("Vinculado").assertExists()
    }

    @Test
    fun scanAsksForPermissionsThenFindsAndStops() {
        tap("Escáner")
        tap("Buscar")
        waitForText("Permisos de Bluetooth necesarios no concedidos")
        tap("Conceder permisos")
        // Only the request itself is checked: no answer is delivered to the activity, so the
        // permissions are then granted straight on the shadow before searching again.
        assertEquals(
            listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList()
        )

        grantBluetooth()
        tap("Buscar")
        waitForText("Detener")
        assertTrue(adapter.isDiscovering)
        // A found device reaches the app only through this broadcast, sent here by hand.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("Cercana", "66:77:88:99:AA:BB")))
        waitForText("Cercana")
        tap("Detener")
        // Matching is exact, so another label that merely contains Buscar does not satisfy this
        // wait.
        waitForText("Buscar")
        assertFalse(adapter.isDiscovering)
    }

    @Test
    fun savesThePickedDeviceWithItsPaperWidth() {
        grantBluetooth()
        shadowOf(adapter).setBondedDevices(setOf(device("Ticketera", "00:11:22:33:44:55")))
        tap("Escáner")
        tap("Vinculados")
        waitForText("Ticketera")
        tap("Ticketera")
        tap("80 mm (576 puntos)")
        tap("Guardar")
        waitForText("Impresora guardada: Ticketera")
        val saved = config()!!
        assertEquals("00:11:22:33:44:55", saved.address)
        assertEquals(PaperWidth.WIDTH_80MM, saved.paperWidth)
        // Cutting is expected to be on for a newly saved printer, although nothing in this test
        // turned it on.
        assertTrue(saved.cutPaper)
    }

    @Test
    fun settingsChangeFeedCutAndTrim() {
        tap("Ajustes")
        tap("Cortar papel")
        waitForText("Opciones de impresión guardadas")
        tap("Recortar blanco final")
        tap("Líneas de avance: 1")
        tap("4")
        waitForText("Líneas de avance: 4")
        val saved = settings()
        // From cleared preferences, one tap on each toggle is expected to leave cutting on and
        // trimming off.
        assertTrue(saved.cutPaper)
        assertFalse(saved.trimTrailingWhite)
    }

    @Test
    fun settingsSaveHeaderAndFooter() {
        tap("Ajustes")
        rule.onNodeWithText("Texto del encabezado").performTextReplacement("Mi Tienda")
        tap("Fuente del encabezado: Sans Serif")
        tap("Monoespaciada Negrita")
        tap("Tamaño del encabezado: 10 pt")
        tap("14 pt")
        // The footer field lies below the visible area, so it is scrolled into view before its
        // text is replaced.
        rule.onNodeWithText("Texto del pie de página").performScrollTo().performTextReplacement("Gracias")
        scrollAndTap("Guardar encabezado y pie")
        waitForText("Encabezado y pie de página guardados")
        assertEquals(TextBlockConfig(PrintFont.MONOSPACE_BOLD, 14, "Mi Tienda"), settings().headerBlock)
        // The footer's font and size were left alone, so it must equal TextBlockConfig's defaults
        // with only the text set.
        assertEquals(TextBlockConfig(text = "Gracias"), settings().footerBlock)
    }

    @Test
    fun unlinksThePrinterAndKeepsTheSettings() {
        savePrinter(PaperWidth.WIDTH_80MM)
        tap("Ajustes")
        scrollAndTap("Desvincular impresora")
        waitForText("Impresora desvinculada")
        // Unlinking removes only the printer: the config reads null while the paper width and
        // cutting saved with it stay in the print settings.
        assertNull(config())
        assertEquals(PaperWidth.WIDTH_80MM, settings().paperWidth)
        assertTrue(settings().cutPaper)
    }

    @Test
    fun aboutShowsNameVersionAndLogo() {
        tap("Acerca de")
        waitForText("Versión v1.1 Rev. 261123.1425")
        rule.onNodeWithContentDescription("Logotipo").assertExists()
        rule.onNodeWithText("Impresora térmica Bluetooth SPP (ESC/POS)").assertExists()
    }
}
