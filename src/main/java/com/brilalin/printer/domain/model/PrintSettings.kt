package com.brilalin.printer.domain.model

/** Configuración de impresión */
data class PrintSettings(
    val paperWidth: PaperWidth = PaperWidth.WIDTH_58MM,
    val feedLines: Int = 1,
    val cutPaper: Boolean = false,
    val trimTrailingWhite: Boolean = true,
    val headerBlock: com.brilalin.printer.domain.model.TextBlockConfig = com.brilalin.printer.domain.model.TextBlockConfig(),
    val footerBlock: com.brilalin.printer.domain.model.TextBlockConfig = com.brilalin.printer.domain.model.TextBlockConfig()
)
