/*
 * Compose effect result that removes the held Firestore listener when the effect leaves
 * composition.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.firestore.ListenerRegistration

class ListenerDisposer65(private val listener: ListenerRegistration) : DisposableEffectResult {
    override fun dispose() {
        listener.remove()
    }
}
