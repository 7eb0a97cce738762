/*
 * Lists print fonts as a family name plus a bold flag, with lookup by constant name.
 */
package com.brilalin.printer.domain.model

/** Fuentes disponibles para la impresión. */
enum class PrintFont(
    val displayName: String,
    val familyName: String,
    val isBold: Boolean
) {
    SANS_SERIF("Sans Serif", "sans-serif", false),
    SANS_SERIF_BOLD("Sans Serif Negrita", "sans-serif", true),
    MONOSPACE("Monoespaciada", "monospace", false),
    MONOSPACE_BOLD("Monoespaciada Negrita", "monospace", true),
    SERIF("Serif", "serif", false),
    SERIF_BOLD("Serif Negrita", "serif", true);

    companion object {
        /**
         * Null or unmatched names, including a wrong case, fall back to SANS_SERIF.
         */
        fun fromName(name: String?): PrintFont = entries.find { it.name == name } ?: SANS_SERIF
    }
}
