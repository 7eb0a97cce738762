package com.brilalin.printer.data

import androidx.datastore.preferences.core.edit
import com.brilalin.printer.data.datastore.PrinterPreferencesRepository
import com.brilalin.printer.data.datastore.dataStore
import com.brilalin.printer.domain.model.PaperWidth
import com.brilalin.printer.domain.model.PrintFont
import com.brilalin.printer.domain.model.TextBlockConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrinterPreferencesRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val repository = PrinterPreferencesRepository(app)

    @Before
    fun clear() = runBlocking<Unit> { app.dataStore.edit { it.clear() } }

    private suspend fun cutAfterFirstSelection(width: PaperWidth): Boolean {
        app.dataStore.edit { it.clear() }
        repository.savePrinterSelection("00:11:22:33:44:55", "Ticketera", width)
        return repository.printSettingsFlow.first().cutPaper
    }

    @Test
    fun firstSelectionCutsOnlyWidePaperAndLaterSelectionsKeepTheCut() = runBlocking {
        assertFalse(cutAfterFirstSelection(PaperWidth.WIDTH_58MM))
        assertTrue(cutAfterFirstSelection(PaperWidth.WIDTH_110MM))
        assertTrue(cutAfterFirstSelection(PaperWidth.WIDTH_80MM))

        repository.updateOptions(feedLines = 3, cutPaper = false, trimTrailingWhite = true)
        repository.savePrinterSelection("66:77:88:99:AA:BB", "Otra", PaperWidth.WIDTH_110MM)
        assertFalse(repository.getPrinterConfig()!!.cutPaper)
    }

    @Test
    fun fontSizesAreClampedWhenSaved() = runBlocking {
        repository.updateHeaderAndFooter(
            TextBlockConfig(PrintFont.SERIF, 30, "Arriba"),
            TextBlockConfig(PrintFont.MONOSPACE, 5, "Abajo")
        )
        val settings = repository.printSettingsFlow.first()
        assertEquals(TextBlockConfig(PrintFont.SERIF, 24, "Arriba"), settings.headerBlock)
        assertEquals(TextBlockConfig(PrintFont.MONOSPACE, 8, "Abajo"), settings.footerBlock)
    }
}
