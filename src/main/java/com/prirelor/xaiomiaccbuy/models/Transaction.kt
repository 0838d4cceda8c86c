package com.prirelor.xaiomiaccbuy.models

import com.google.firebase.Timestamp

/**
 * A user's transaction, listed newest first by submittedAt.
 */
data class Transaction(
    val submittedAt: Timestamp? = null
)
