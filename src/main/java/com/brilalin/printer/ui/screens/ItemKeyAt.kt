/*
 * Turns an item-level key function into an index lookup over the list.
 */
package com.brilalin.printer.ui.screens

class ItemKeyAt(
    private val key: (Any?) -> Any, private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
