/*
 * Marks whether a rendered text block is a header or a footer.
 */
package com.brilalin.printer.printservice

enum class TextBlockPlacement {
    HEADER,
    FOOTER,
}
