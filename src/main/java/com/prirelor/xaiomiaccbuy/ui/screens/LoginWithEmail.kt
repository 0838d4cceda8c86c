/*
 * Signs in with the entered email and password, then loads the profile. A missing or banned
 * profile is logged out again with an explanatory message; any other profile calls onLoginSuccess.
 * Any exception's message goes to errorMessageState.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import androidx.compose.runtime.MutableState

import com.prirelor.xaiomiaccbuy.repository.AuthRepository

suspend fun loginWithEmail(
    onLoginSuccess: () -> Unit,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    errorMessageState: MutableState<String?>,
    isLoadingState: MutableState<Boolean>
) {
    try {
        val email = emailState.value
        val password = passwordState.value
        AuthRepository.login(email, password)
        val profile = AuthRepository.getUserProfile()
        when {
            // A null profile is treated as a deleted account, and logging out ensures that no
            // session is left behind.
            profile == null -> { AuthRepository.logout(); errorMessageState.value = "This account has been deleted by the Administrator. Please contact support." }
            profile.isBanned -> { AuthRepository.logout(); errorMessageState.value = "Your account has been blocked by the Administrator. Please contact support." }
            else -> onLoginSuccess()
        }
    } catch (e: Exception) {
        errorMessageState.value = e.message
    } finally {
        // Runs on every path, including failures, so the loading state always clears.
        isLoadingState.value = false
    }
}
