/*
 * A key function that ignores its item and always returns null.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

object ItemKeyNull : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
