/*
 * Turns an item-level content-type function into an index lookup over the given list.
 */
package com.brilalin.printer.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
