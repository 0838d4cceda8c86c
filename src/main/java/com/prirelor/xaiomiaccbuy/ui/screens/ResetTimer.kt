/*
 * Stops the signed-in user's Firestore timer and resets it to 72 hours, holding a loading flag
 * meanwhile and toasting the result.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.tasks.await

suspend fun resetTimerTo72Hours(
    authUser: FirebaseUser?,
    db: FirebaseFirestore,
    context: Context,
    isActionLoading: MutableState<Boolean>
) {
    // With no signed-in user it returns without touching the loading flag.
    authUser ?: return
    isActionLoading.value = true
    try {
        val base = TimeUnit.HOURS.toMillis(72)
        // Dotted paths change only these timer map fields and leave the rest intact; 72 h =
        // 259,200,000 ms.
        db.collection("users").document(authUser.uid).update(
            "timer.isRunning", false,
            "timer.savedRemaining", base,
            "timer.totalBase", base,
            "timer.endTime", null
        ).await()
        Toast.makeText(context, "Timer Reset to 72H!", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
    } finally {
        // Cleared on every exit path, including cancellation.
        isActionLoading.value = false
    }
}
