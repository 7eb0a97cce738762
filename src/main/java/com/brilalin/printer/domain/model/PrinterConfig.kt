package com.brilalin.printer.domain.model

/** Configuración completa de una impresora */
data class PrinterConfig(
    val address: String,
    val name: String,
    val paperWidth: PaperWidth = PaperWidth.WIDTH_58MM,
    val feedLines: Int = 1,
    val cutPaper: Boolean = false,
    val trimTrailingWhite: Boolean = true,
    val headerBlock: TextBlockConfig = TextBlockConfig(),
    val footerBlock: TextBlockConfig = TextBlockConfig()
)
