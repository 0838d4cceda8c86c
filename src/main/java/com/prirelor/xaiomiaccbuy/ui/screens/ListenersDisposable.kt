/*
 * Bundles two Firestore listener registrations so a Compose DisposableEffect can stop both
 * snapshot listeners together when the effect is disposed.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class ListenersDisposable(
    private val userListener: ListenerRegistration,
    private val txListener: ListenerRegistration
) : DisposableEffectResult {
    override fun dispose() {
        userListener.remove()
        txListener.remove()
    }
}
