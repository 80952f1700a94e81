/*
 * Maps a list index to the content type of the item there.
 */
package net.torlazo.radio.ui.screens

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
