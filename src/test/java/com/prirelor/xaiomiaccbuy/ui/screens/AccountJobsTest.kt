/*
 * Robolectric tests for the account screen's suspend jobs: email login, password reset, Google
 * sign-in and the profile update that also sends a Telegram alert. Each job reports through
 * Compose state holders and callbacks, not through return values. The error and loading holders
 * start with values that no job leaves behind, so each assertion shows what the job wrote. Auth
 * and Firestore calls here complete before they return, so a test can read currentUser or a
 * document on the very next line.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import androidx.compose.runtime.mutableStateOf
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.prirelor.xaiomiaccbuy.firebase.FirebaseManager
import com.prirelor.xaiomiaccbuy.models.User
import com.prirelor.xaiomiaccbuy.utils.TelegramHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import org.telegram.botapi.BotApiServer

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Starts non-null, so the reset test can see the job clear it.
     */
    private val error = mutableStateOf<String?>("earlier error")
    /**
     * Starts true; every login must leave it false, whether it succeeds or fails.
     */
    private val loading = mutableStateOf(true)
    private var succeeded = false

    @Before
    fun startApp() {
        // The jobs reach Firebase through FirebaseManager, so it must be initialized before each
        // test.
        FirebaseManager.initialize(app)
        auth.signOut()
    }

    /** Makes [email]'s account as the admin side would, with [profile] as its users/{uid} document. */
    private fun account(email: String, profile: Map<String, Any>?): User {
        auth.signInWithEmailAndPassword(email, "secret")
        val uid = auth.currentUser!!.uid
        // With a null profile the account has no users document, which is the deleted-account
        // case.
        profile?.let { FirebaseFirestore.getInstance().collection("users").document(uid).set(it) }
        auth.signOut()
        return User(uid, email)
    }

    /**
     * Clears succeeded first, so a success left over from an earlier attempt cannot pass the next
     * check.
     */
    private fun login(email: String, password: String) = runBlocking {
        succeeded = false
        loginWithEmail({ succeeded = true }, mutableStateOf(email), mutableStateOf(password), error, loading)
        assertFalse(loading.value)
    }

    @Test
    fun loginWithEmailLetsInOnlyAnExistingUnbannedProfile() {
        account("member@example.com", mapOf("isBanned" to false))
        account("banned@example.com", mapOf("isBanned" to true))
        account("deleted@example.com", null)

        login("member@example.com", "secret")
        assertTrue(succeeded)
        assertEquals("member@example.com", auth.currentUser?.email)

        login("banned@example.com", "secret")
        // A banned profile is signed out again after Auth accepts the password, and the blocked
        // message is shown.
        assertFalse(succeeded || auth.currentUser != null)
        assertEquals("Your account has been blocked by the Administrator. Please contact support.", error.value)

        login("deleted@example.com", "secret")
        assertFalse(succeeded || auth.currentUser != null)
        // An existing account without a profile document is signed out again, and the deleted
        // message is shown.
        assertEquals("This account has been deleted by the Administrator. Please contact support.", error.value)

        login("member@example.com", "")
        assertFalse(succeeded)
        // The empty password is rejected by Auth itself, and its exception message becomes the
        // error text unchanged.
        assertEquals("Given String is empty or null", error.value)
    }

    @Test
    fun sendPasswordResetClearsTheErrorOrShowsTheFailure() = runBlocking {
        sendPasswordReset(app, mutableStateOf("member@example.com"), error)
        assertNull(error.value)
        assertEquals("Password reset link sent to your email. Check your spam folder.", ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // An empty email sets the exception message as the error and shows no toast.
        sendPasswordReset(app, mutableStateOf(""), error)
        assertEquals("Given String is empty or null", error.value)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun signInWithGoogleTokenSignsInOrShowsTheError() = runBlocking {
        signInWithGoogleToken("google-id-token", { succeeded = true }, error)
        assertTrue(succeeded && auth.currentUser != null)

        auth.signOut()
        succeeded = false
        signInWithGoogleToken("", { succeeded = true }, error)
        assertFalse(succeeded || auth.currentUser != null)
        // A failed Google sign-in puts "Login Error: " before the exception message.
        assertEquals("Login Error: Must specify an idToken or an accessToken.", error.value)
    }

    @Test
    fun submitProfileUpdateStoresTheHandleThenAlertsTelegram() = runBlocking {
        val user = account("profile@example.com", mapOf("email" to "profile@example.com"))
        val doc = FirebaseFirestore.getInstance().collection("users").document(user.uid)
        // A local Bot API server that takes this token and chat id and records every message it
        // receives; use closes it at the end.
        BotApiServer("bot-token", "42").use { telegram ->
            TelegramHelper.apiUrl = telegram.url
            TelegramHelper.botToken = "bot-token"
            TelegramHelper.chatId = "42"
            suspend fun submit(handle: String, to: User = user) {
                succeeded = false
                submitProfileUpdate(handle, "5550100", to, app, { succeeded = true }, error, loading)
                assertFalse(loading.value)
            }

            // Both handles are stored as "@abc", so an "@" is added when it is missing and not
            // doubled when it is there.
            for (handle in listOf("abc", "@abc")) {
                submit(handle)
                assertTrue(succeeded)
                assertEquals(listOf("@abc", "5550100"), listOf("telegram", "mobile").map { doc.get().result.getString(it) })
            }
            // One message per successful submit, and the first one carries the email, the mobile
            // number and the stored handle.
            assertEquals(2, telegram.messages.size)
            assertTrue(listOf("profile@example.com", "5550100", "@abc").all { it in telegram.messages[0] })
            assertEquals("Welcome to Help Root! 🚀 Account Activated Successfully!", ShadowToast.getTextOfLatestToast())

            // An account without a users document fails the Firestore update with NOT_FOUND, so
            // the job reports no success.
            submit("nobody", account("nodoc@example.com", null))
            assertFalse(succeeded)
            assertTrue(error.value!!.startsWith("NOT_FOUND"))

            TelegramHelper.botToken = "revoked-token"
            submit("@changed")
            assertFalse(succeeded)
            assertEquals("@changed", doc.get().result.getString("telegram"))
            assertTrue(error.value!!.contains("401"))
            assertEquals(2, telegram.messages.size)
        }
    }
}
