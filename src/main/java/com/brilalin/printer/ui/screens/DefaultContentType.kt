package com.brilalin.printer.ui.screens

/** Tipo de contenido por defecto de cada ítem: siempre null. */
object DefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item gives all items one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
