package com.prirelor.xaiomiaccbuy.models

import com.google.firebase.Timestamp

/**
 * A listed product; lists order it by availability, then by its newest of soldAt, submittedAt and
 * createdAt.
 */
data class Product(
    val isSoldOut: Boolean = false,
    val soldAt: Timestamp? = null,
    val submittedAt: Timestamp? = null,
    val createdAt: Timestamp? = null
)
