/*
 * Shows a flag only while a pointer is held down, and repeats this for every press.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.trackCredentialPress(isVisibleState: MutableState<Boolean>) {
    while (true) {
        awaitFirstDown()
        isVisibleState.value = true
        // This returns on release or cancellation alike, so an interrupted gesture also clears the
        // flag.
        waitForUpOrCancellation()
        isVisibleState.value = false
    }
}
