/*
 * Maps a list position to its item's key through the given function.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
