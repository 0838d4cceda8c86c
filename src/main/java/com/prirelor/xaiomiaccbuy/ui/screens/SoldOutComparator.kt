/*
 * Orders products by isSoldOut, with false before true, so unsold ones come first.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import com.prirelor.xaiomiaccbuy.models.Product

class SoldOutComparator : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(a.isSoldOut, b.isSoldOut)
}
