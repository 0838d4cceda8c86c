/*
 * Orders transactions newest first by submittedAt seconds; a missing timestamp counts as 0, so
 * those sort last.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import com.prirelor.xaiomiaccbuy.models.Transaction

class TransactionSubmittedAtDescending : Comparator<Transaction> {
    override fun compare(a: Transaction, b: Transaction): Int =
        compareValues(b.submittedAt?.seconds ?: 0L, a.submittedAt?.seconds ?: 0L)
}
