/*
 * Requests a password reset email for the entered address. On success it clears the error and
 * shows a long Toast; on failure it stores the exception message.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.prirelor.xaiomiaccbuy.repository.AuthRepository

suspend fun sendPasswordReset(
    context: Context,
    emailState: MutableState<String>,
    errorMessageState: MutableState<String?>
) {
    try {
        AuthRepository.resetPassword(emailState.value)
        // Clears any error left by an earlier attempt.
        errorMessageState.value = null
        Toast.makeText(context, "Password reset link sent to your email. Check your spam folder.", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        errorMessageState.value = e.message
    }
}
