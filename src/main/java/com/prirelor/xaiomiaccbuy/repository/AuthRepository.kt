/*
 * Wraps Firebase Auth sign-in, sign-out and password-reset calls, and reads and writes users/{uid}
 * documents, through FirebaseManager's shared instances, so FirebaseManager.initialize must have
 * run first. Each suspend function awaits its Task, so a failed call reaches the caller as a
 * thrown exception. getUserProfile joins the signed-in Auth account with its profile document,
 * which shares the account's uid as its id.
 */
package com.prirelor.xaiomiaccbuy.repository

import com.google.firebase.auth.GoogleAuthProvider
import com.prirelor.xaiomiaccbuy.firebase.FirebaseManager
import com.prirelor.xaiomiaccbuy.models.User

import kotlinx.coroutines.tasks.await

/**
 * Sign-in and profile calls over FirebaseManager's Auth and the users collection.
 */
object AuthRepository {
    suspend fun login(email: String, password: String) {
        FirebaseManager.auth.signInWithEmailAndPassword(email, password).await()
    }

    /**
     * The signed-in user's users/{uid} document, or null when nobody is signed in or it does not
     * exist.
     */
    suspend fun getUserProfile(): User? {
        val user = FirebaseManager.auth.currentUser ?: return null
        val doc = FirebaseManager.db.collection("users").document(user.uid).get().await()
        if (!doc.exists()) return null
        return User(
            uid = user.uid,
            email = doc.getString("email") ?: user.email.orEmpty(),
            isBanned = doc.getBoolean("isBanned") ?: false
        )
    }

    fun logout() {
        FirebaseManager.auth.signOut()
    }

    suspend fun resetPassword(email: String) {
        FirebaseManager.auth.sendPasswordResetEmail(email).await()
    }

    suspend fun googleSignIn(idToken: String) {
        // Only the ID token is passed; an empty one fails with "Must specify an idToken or an
        // accessToken."
        FirebaseManager.auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await()
    }

    suspend fun updateProfile(uid: String, updates: Map<String, Any>) {
        // A Firestore update on a document that does not exist fails with NOT_FOUND instead of
        // creating it.
        FirebaseManager.db.collection("users").document(uid).update(updates).await()
    }
}
