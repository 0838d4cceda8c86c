/*
 * Compose effect result that stops a Firestore listener when the effect is disposed; a null
 * listener does nothing.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.firestore.ListenerRegistration

class ListenerDisposer21(private val listener: ListenerRegistration?) : DisposableEffectResult {
    override fun dispose() {
        listener?.remove()
    }
}
