/*
 * Stores the selected thermal printer and its print options in a Preferences DataStore and exposes
 * them as flows. Both read flows map the same DataStore data through extractPrintSettings, so the
 * defaults for missing keys are defined in one place. Each write is a suspend function that runs a
 * single edit transaction and touches only its own keys. Header and footer blocks go through
 * normalized() both when written and when read. A stored address is what makes printerConfigFlow
 * emit a config, and clearPrinter removes only the address and name, so print options outlive the
 * printer that was selected.
 */
package com.brilalin.printer.data.datastore

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.brilalin.printer.domain.model.PaperWidth
import com.brilalin.printer.domain.model.PrintFont
import com.brilalin.printer.domain.model.PrintSettings
import com.brilalin.printer.domain.model.PrinterConfig
import com.brilalin.printer.domain.model.TextBlockConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class PrinterPreferencesRepository(private val context: Context) {

    /**
     * These string names identify the values on disk, so renaming one leaves any value already
     * saved under the old name unread.
     */
    private object PreferencesKeys {
        val PRINTER_ADDRESS = stringPreferencesKey("printer_address")
        val PRINTER_NAME = stringPreferencesKey("printer_name")
        val PAPER_WIDTH = stringPreferencesKey("paper_width")
        val FEED_LINES = intPreferencesKey("feed_lines")
        val CUT_PAPER = booleanPreferencesKey("cut_paper")
        val TRIM_TRAILING_WHITE = booleanPreferencesKey("trim_trailing_white")
        val HEADER_FONT = stringPreferencesKey("header_font")
        val HEADER_FONT_SIZE = intPreferencesKey("header_font_size")
        val HEADER_TEXT = stringPreferencesKey("header_text")
        val FOOTER_FONT = stringPreferencesKey("footer_font")
        val FOOTER_FONT_SIZE = intPreferencesKey("footer_font_size")
        val FOOTER_TEXT = stringPreferencesKey("footer_text")
    }

    /**
     * Emits null until an address is saved, and again after clearPrinter. Otherwise it combines
     * the stored name, or the fallback name, with the shared settings. It re-emits whenever the
     * stored preferences change.
     */
    val printerConfigFlow: Flow<PrinterConfig?> = context.dataStore.data.map { preferences ->
        val address = preferences[PreferencesKeys.PRINTER_ADDRESS]
        if (address == null) {
            null
        } else {
            val name = preferences[PreferencesKeys.PRINTER_NAME] ?: "Impresora Térmica"
            val settings = extractPrintSettings(preferences)
            PrinterConfig(
                address = address,
                name = name,
                paperWidth = settings.paperWidth,
                feedLines = settings.feedLines,
                cutPaper = settings.cutPaper,
                trimTrailingWhite = settings.trimTrailingWhite,
                headerBlock = settings.headerBlock,
                footerBlock = settings.footerBlock
            )
        }
    }

    /**
     * Emits settings whether or not an address is saved, using the same defaults as
     * printerConfigFlow.
     */
    val printSettingsFlow: Flow<PrintSettings> = context.dataStore.data.map { preferences ->
        extractPrintSettings(preferences)
    }

    /**
     * Defaults used when a key is absent are 1 feed line, no cut and trailing-white trimming on.
     * The paper width name may be null and is passed to PaperWidth.fromName, which decides the
     * fallback.
     */
    private fun extractPrintSettings(preferences: Preferences): PrintSettings {
        return PrintSettings(
            paperWidth = PaperWidth.fromName(preferences[PreferencesKeys.PAPER_WIDTH]),
            feedLines = preferences[PreferencesKeys.FEED_LINES] ?: 1,
            cutPaper = preferences[PreferencesKeys.CUT_PAPER] ?: false,
            trimTrailingWhite = preferences[PreferencesKeys.TRIM_TRAILING_WHITE] ?: true,
            headerBlock = readTextBlock(
                preferences,
                PreferencesKeys.HEADER_FONT,
                PreferencesKeys.HEADER_FONT_SIZE,
                PreferencesKeys.HEADER_TEXT
            ),
            footerBlock = readTextBlock(
                preferences,
                PreferencesKeys.FOOTER_FONT,
                PreferencesKeys.FOOTER_FONT_SIZE,
                PreferencesKeys.FOOTER_TEXT
            )
        )
    }

    private fun readTextBlock(
        preferences: Preferences,
        fontKey: Preferences.Key<String>,
        sizeKey: Preferences.Key<Int>,
        textKey: Preferences.Key<String>
    ): TextBlockConfig {
        // An absent font name reaches PrintFont.fromName as null, the size defaults to 10 pt and
        // the text to empty. normalized() is applied here as well as in writeTextBlock, so
        // whatever it enforces also holds for values read back.
        return TextBlockConfig(
            font = PrintFont.fromName(preferences[fontKey]),
            fontSizePt = preferences[sizeKey] ?: 10,
            text = preferences[textKey] ?: ""
        ).normalized()
    }

    /**
     * Returns a single snapshot, because first() takes the current emission and stops collecting.
     */
    suspend fun getPrinterConfig(): PrinterConfig? {
        return printerConfigFlow.first()
    }

    suspend fun savePrinter(config: PrinterConfig) {
        // Overwrites every option key in one transaction, unlike savePrinterSelection, which
        // leaves existing options alone.
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.PRINTER_ADDRESS] = config.address
            preferences[PreferencesKeys.PRINTER_NAME] = config.name
            preferences[PreferencesKeys.PAPER_WIDTH] = config.paperWidth.name
            preferences[PreferencesKeys.FEED_LINES] = config.feedLines
            preferences[PreferencesKeys.CUT_PAPER] = config.cutPaper
            preferences[PreferencesKeys.TRIM_TRAILING_WHITE] = config.trimTrailingWhite
            writeTextBlock(
                preferences,
                config.headerBlock,
                PreferencesKeys.HEADER_FONT,
                PreferencesKeys.HEADER_FONT_SIZE,
                PreferencesKeys.HEADER_TEXT
            )
            writeTextBlock(
                preferences,
                config.footerBlock,
                PreferencesKeys.FOOTER_FONT,
                PreferencesKeys.FOOTER_FONT_SIZE,
                PreferencesKeys.FOOTER_TEXT
            )
        }
    }

    suspend fun savePrinterSelection(
        address: String,
        name: String,
        paperWidth: PaperWidth
    ) {
        // Changes the address, name and width, and keeps any stored feed, trim and header or
        // footer settings.
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.PRINTER_ADDRESS] = address
            preferences[PreferencesKeys.PRINTER_NAME] = name
            preferences[PreferencesKeys.PAPER_WIDTH] = paperWidth.name
            // Only set a default cut option the first time; wide paper cuts by default
            if (!preferences.contains(PreferencesKeys.CUT_PAPER)) {
                val defaultAutoCut = paperWidth == PaperWidth.WIDTH_80MM || paperWidth == PaperWidth.WIDTH_110MM
                preferences[PreferencesKeys.CUT_PAPER] = defaultAutoCut
            }
        }
    }

    /**
     * Changes only the width. The cut default chosen in savePrinterSelection is not re-evaluated
     * here.
     */
    suspend fun updatePaperWidth(paperWidth: PaperWidth) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.PAPER_WIDTH] = paperWidth.name
        }
    }

    suspend fun updateOptions(feedLines: Int, cutPaper: Boolean, trimTrailingWhite: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[PreferencesKeys.FEED_LINES] = feedLines
            preferences[PreferencesKeys.CUT_PAPER] = cutPaper
            preferences[PreferencesKeys.TRIM_TRAILING_WHITE] = trimTrailingWhite
        }
    }

    suspend fun updateHeaderAndFooter(
        headerBlock: TextBlockConfig,
        footerBlock: TextBlockConfig
    ) {
        context.dataStore.edit { preferences ->
            writeTextBlock(
                preferences,
                headerBlock,
                PreferencesKeys.HEADER_FONT,
                PreferencesKeys.HEADER_FONT_SIZE,
                PreferencesKeys.HEADER_TEXT
            )
            writeTextBlock(
                preferences,
                footerBlock,
                PreferencesKeys.FOOTER_FONT,
                PreferencesKeys.FOOTER_FONT_SIZE,
                PreferencesKeys.FOOTER_TEXT
            )
        }
    }

    private fun writeTextBlock(
        preferences: MutablePreferences,
        block: TextBlockConfig,
        fontKey: Preferences.Key<String>,
        sizeKey: Preferences.Key<Int>,
        textKey: Preferences.Key<String>
    ) {
        // Normalizing before storing keeps the saved values consistent with what readTextBlock
        // returns for them.
        val normalized = block.normalized()
        // The font is stored by enum name so that PrintFont.fromName can map it back. If a
        // constant is renamed, fromName receives a name it does not know.
        preferences[fontKey] = normalized.font.name
        preferences[sizeKey] = normalized.fontSizePt
        preferences[textKey] = normalized.text
    }

    suspend fun clearPrinter() {
        // Paper width, options and text blocks remain. printerConfigFlow then emits null while
        // printSettingsFlow keeps emitting the stored settings, and a stored cut option stays in
        // effect for the next selection.
        context.dataStore.edit { preferences ->
            preferences.remove(PreferencesKeys.PRINTER_ADDRESS)
            preferences.remove(PreferencesKeys.PRINTER_NAME)
        }
    }
}
