package com.brilalin.printer.domain.model

/** Configuración de impresión */
data class PrintSettings(
    val paperWidth: PaperWidth = PaperWidth.WIDTH_58MM,
    val feedLines: Int = 1,
    val cutPaper: Boolean = false,
    val trimTrailingWhite: Boolean = true,
    val headerBlock: TextBlockConfig = TextBlockConfig(),
    val footerBlock: TextBlockConfig = TextBlockConfig()
)
