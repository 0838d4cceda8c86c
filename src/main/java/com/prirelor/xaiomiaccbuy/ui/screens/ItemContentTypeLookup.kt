/*
 * Maps a list position to its item's content type through the given function.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
