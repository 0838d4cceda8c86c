/*
 * Starts or resumes the timer by turning the remaining duration into an absolute end time and
 * storing it in the user's Firestore document. The settings panel is hidden only after that write
 * succeeds.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

suspend fun startTimer(
    authUser: FirebaseUser?,
    db: FirebaseFirestore,
    context: Context,
    isActionLoadingState: MutableState<Boolean>,
    savedRemainingMsState: MutableState<Long>,
    totalBaseMsState: MutableState<Long>,
    isSettingsVisibleState: MutableState<Boolean>
) {
    authUser ?: return
    isActionLoadingState.value = true
    try {
        val docRef = db.collection("users").document(authUser.uid)
        val savedRemaining = savedRemainingMsState.value
        // A saved remainder of zero or less leaves nothing to resume, so the full base duration is
        // used. For example, saved 0 and base 60,000 gives 60,000 ms.
        val effectiveRemaining = if (savedRemaining > 0) savedRemaining else totalBaseMsState.value
        // pauseTimer later subtracts the current time from this end time to recover the remainder.
        val newEndTime = System.currentTimeMillis() + effectiveRemaining
        docRef.update(
            "timer.isRunning", true,
            "timer.endTime", newEndTime,
            "timer.savedRemaining", effectiveRemaining
        ).await()
        isSettingsVisibleState.value = false
        Toast.makeText(context, "Timer Started! \uD83D\uDE80", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        isActionLoadingState.value = false
    }
}
