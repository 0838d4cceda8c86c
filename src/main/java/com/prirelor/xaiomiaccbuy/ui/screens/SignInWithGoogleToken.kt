/*
 * Signs in with a Google ID token and calls onLoginSuccess. A failure stores the exception message
 * prefixed with "Login Error: ".
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import androidx.compose.runtime.MutableState

import com.prirelor.xaiomiaccbuy.repository.AuthRepository

suspend fun signInWithGoogleToken(
    idToken: String,
    onLoginSuccess: () -> Unit,
    errorMessageState: MutableState<String?>
) {
    try {
        AuthRepository.googleSignIn(idToken)
        onLoginSuccess()
    } catch (e: Exception) {
        errorMessageState.value = "Login Error: ${e.message}"
    }
}
