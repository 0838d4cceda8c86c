// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which no registry here serves.
// The sign-in service is not rebuilt: any non-blank email and password, or Google ID token, signs in as
// a user whose uid is derived from it, and a blank one fails as the real service does.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.completedTask
import java.util.UUID

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = completedTask {
        require(email.isNotBlank() && password.isNotBlank()) { EMPTY }
        signIn(FirebaseUser(uidOf("password:$email"), email))
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        completedTask { signIn(FirebaseUser(uidOf("google:${credential.idToken}"), null)) }

    fun sendPasswordResetEmail(email: String): Task<Void?> = completedTask {
        require(email.isNotBlank()) { EMPTY }
        null
    }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(user: FirebaseUser) = AuthResult(user).also { currentUser = user }

    private fun uidOf(key: String) = UUID.nameUUIDFromBytes(key.toByteArray()).toString().replace("-", "")

    companion object {
        private const val EMPTY = "Given String is empty or null"
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?)

class AuthResult internal constructor(val user: FirebaseUser)

class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential {
        require(!idToken.isNullOrBlank()) { "Must specify an idToken or an accessToken." }
        return AuthCredential(idToken)
    }
}
