/*
 * Compose effect result that detaches the products Firestore listener whenever the effect is
 * disposed or restarted.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.firestore.ListenerRegistration

class ProductsListenerDisposer(
    private val productsListener: ListenerRegistration
) : DisposableEffectResult {

    override fun dispose() {
        productsListener.remove()
    }
}
