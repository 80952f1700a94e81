/*
 * Resolves an index to its item and returns that item's content type.
 */
package net.torlazo.radio.ui.screens

internal class ItemContentTypeLookupAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
