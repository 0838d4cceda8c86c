/*
 * Pauses a signed-in user's running timer. It turns the end timestamp into the time left, saves
 * that in the user's Firestore document, and reports success or failure with a toast.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

suspend fun pauseTimer(
    authUser: FirebaseUser?,
    db: FirebaseFirestore,
    context: Context,
    isRunningState: MutableState<Boolean>,
    isActionLoadingState: MutableState<Boolean>,
    endTimeMsState: MutableState<Long?>,
    savedRemainingMsState: MutableState<Long>
) {
    authUser ?: return
    if (!isRunningState.value) return
    isActionLoadingState.value = true
    try {
        val currentTime = System.currentTimeMillis()
        val endTime = endTimeMsState.value
        // With no end time, the previously saved remainder is kept. For example, an end time
        // 10,000 ms after now gives 10,000.
        val newSavedRemaining = if (endTime != null) endTime - currentTime else savedRemainingMsState.value
        // An end time already past gives a negative difference, which is clamped to 0.
        val finalRemaining = newSavedRemaining.coerceAtLeast(0L)
        val docRef = db.collection("users").document(authUser.uid)
        docRef.update(
            "timer.isRunning", false,
            "timer.savedRemaining", finalRemaining,
            "timer.endTime", null
        ).await()
        Toast.makeText(context, "Timer Paused! \u23F8", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        // Runs after success and failure alike, so the loading flag is always cleared.
        isActionLoadingState.value = false
    }
}
