/*
 * Resets the stored timer to stopped with nothing remaining. It does nothing when there is no
 * user.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

suspend fun updateTimerStopped(authUser: FirebaseUser?, db: FirebaseFirestore) {
    val uid = authUser?.uid ?: return
    try {
        db.collection("users")
            .document(uid)
            .update("timer.isRunning", false, "timer.savedRemaining", 0L, "timer.endTime", null)
            .await()
    } catch (e: Exception) {
        // Failures are only printed, not rethrown, so callers get no error signal.
        e.printStackTrace()
    }
}
