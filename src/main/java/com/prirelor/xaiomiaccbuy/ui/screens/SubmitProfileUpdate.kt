/*
 * Saves a user's mobile number and Telegram handle, then sends an alert, shows a toast and calls
 * onSuccess, in that order. A failure at any step skips the steps after it and stores the
 * exception's message in errorMessage.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prirelor.xaiomiaccbuy.models.User
import com.prirelor.xaiomiaccbuy.repository.AuthRepository
import com.prirelor.xaiomiaccbuy.utils.TelegramHelper

internal suspend fun submitProfileUpdate(
    trimmedTelegram: String, trimmedMobile: String, user: User,
    context: Context, onSuccess: () -> Unit,
    errorMessage: MutableState<String?>, isLoading: MutableState<Boolean>
) {
    try {
        // Ensures exactly one leading @ is added: "alice" becomes "@alice", while "@alice" stays
        // as it is.
        val finalTelegram = if (trimmedTelegram.startsWith("@")) trimmedTelegram else "@$trimmedTelegram"

        val updates = mapOf("mobile" to trimmedMobile, "telegram" to finalTelegram)
        AuthRepository.updateProfile(user.uid, updates)

        TelegramHelper.sendProfileUpdateAlert(user.email, trimmedMobile, finalTelegram)

        Toast.makeText(context, "Welcome to Help Root! 🚀 Account Activated Successfully!", Toast.LENGTH_LONG).show()
        onSuccess()
    } catch (e: Exception) {
        errorMessage.value = e.message
    } finally {
        // Clears the loading flag on both success and failure.
        isLoading.value = false
    }
}
