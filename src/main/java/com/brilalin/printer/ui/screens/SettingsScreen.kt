package com.brilalin.printer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.brilalin.printer.domain.model.PrintFont
import com.brilalin.printer.domain.model.PrintSettings
import com.brilalin.printer.domain.model.TextBlockConfig

private val FEED_LINE_OPTIONS = (0..10).toList()

/** Ajustes: avance, corte y recorte del papel; encabezado y pie de página; desvincular. */
@Composable
internal fun SettingsScreen(
    settings: PrintSettings,
    onChange: (Int, Boolean, Boolean) -> Unit,
    onSave: (TextBlockConfig, TextBlockConfig) -> Unit,
    onReset: () -> Unit
) {
    var headerBlock by remember(settings.headerBlock) { mutableStateOf(settings.headerBlock) }
    var footerBlock by remember(settings.footerBlock) { mutableStateOf(settings.footerBlock) }
    Column(
        modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Papel", style = MaterialTheme.typography.titleMedium)
        OptionMenu("Líneas de avance", FEED_LINE_OPTIONS, settings.feedLines, { it.toString() }) {
            onChange(it, settings.cutPaper, settings.trimTrailingWhite)
        }
        SwitchRow("Cortar papel", settings.cutPaper) { onChange(settings.feedLines, it, settings.trimTrailingWhite) }
        SwitchRow("Recortar blanco final", settings.trimTrailingWhite) { onChange(settings.feedLines, settings.cutPaper, it) }
        TextBlockEditor("Encabezado", "del encabezado", headerBlock) { headerBlock = it }
        TextBlockEditor("Pie de página", "del pie de página", footerBlock) { footerBlock = it }
        Button(onClick = { onSave(headerBlock, footerBlock) }) { Text("Guardar encabezado y pie") }
        OutlinedButton(onClick = onReset) { Text("Desvincular impresora") }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun TextBlockEditor(title: String, ofBlock: String, block: TextBlockConfig, onChange: (TextBlockConfig) -> Unit) {
    Text(title, style = MaterialTheme.typography.titleMedium)
    OptionMenu("Fuente $ofBlock", PrintFont.entries, block.font, { it.displayName }) { onChange(block.copy(font = it)) }
    OptionMenu("Tamaño $ofBlock", TextBlockConfig.AVAILABLE_FONT_SIZES, block.fontSizePt, { "$it pt" }) {
        onChange(block.copy(fontSizePt = it))
    }
    OutlinedTextField(
        value = block.text,
        onValueChange = { onChange(block.copy(text = it)) },
        label = { Text("Texto $ofBlock") },
        modifier = Modifier.fillMaxWidth()
    )
}
