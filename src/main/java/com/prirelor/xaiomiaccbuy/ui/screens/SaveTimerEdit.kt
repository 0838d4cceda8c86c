/*
 * Stores an edited millisecond duration as the user's remaining and base timer values, then closes
 * the edit dialog.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

suspend fun saveTimerEdit(
    authUser: FirebaseUser?,
    db: FirebaseFirestore,
    ms: Long,
    showEditTimerDialog: MutableState<Boolean>
) {
    authUser ?: return
    db.collection("users").document(authUser.uid).update(
        "timer.savedRemaining", ms,
        "timer.totalBase", ms
    ).await()
    // Reached only after the write succeeds, so a failure throws out and leaves the dialog open.
    showEditTimerDialog.value = false
}
