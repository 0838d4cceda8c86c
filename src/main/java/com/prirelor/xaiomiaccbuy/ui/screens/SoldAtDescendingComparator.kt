/*
 * Orders products by a given comparator and breaks its ties by putting the newest first.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import com.prirelor.xaiomiaccbuy.models.Product

class SoldAtDescendingComparator(private val primaryOrder: Comparator<Product>) : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int {
        val primary = primaryOrder.compare(a, b)
        return if (primary != 0) {
            primary
        } else {
            // Newest first: b's time is compared against a's
            val timeB = (b.soldAt ?: b.submittedAt ?: b.createdAt)?.seconds ?: 0L
            val timeA = (a.soldAt ?: a.submittedAt ?: a.createdAt)?.seconds ?: 0L
            compareValues(timeB, timeA)
        }
    }
}
