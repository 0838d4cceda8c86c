/*
 * Robolectric tests for the timer screen's suspend jobs, which write the timer map inside the
 * signed-in user's users/{uid} document. The map holds isRunning, endTime in epoch milliseconds,
 * savedRemaining and totalBase, and the helpers read it back straight after each job. Jobs that
 * take state holders report through them and through toasts; saveTimerEdit instead lets its
 * failure propagate. A user without a document makes each update fail with NOT_FOUND, which covers
 * the error paths.
 */
package com.prirelor.xaiomiaccbuy.ui.screens

import androidx.compose.runtime.mutableStateOf
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast

@RunWith(RobolectricTestRunner::class)
class TimerJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = FirebaseFirestore.getInstance()
    private val loading = mutableStateOf(true)
    /**
     * 72 h in milliseconds: 72 × 3,600 × 1,000 = 259,200,000.
     */
    private val hours72 = 259_200_000L

    /** Signs [email] in; with [timer], its users/{uid} document holds that timer. */
    private fun user(email: String, timer: Map<String, Any?>? = null): FirebaseUser {
        val auth = FirebaseAuth.getInstance()
        auth.signInWithEmailAndPassword(email, "secret")
        // set replaces the whole document, so each timer starts exactly as given.
        timer?.let { db.collection("users").document(auth.currentUser!!.uid).set(mapOf("timer" to it)) }
        return auth.currentUser!!
    }

    /**
     * Null when the document or its timer field is absent.
     */
    private fun timer(user: FirebaseUser) =
        db.collection("users").document(user.uid).get().result.data?.get("timer") as Map<*, *>?

    private fun msToEnd(user: FirebaseUser) = timer(user)!!["endTime"] as Long - System.currentTimeMillis()

    @Test
    fun startTimerResumesTheRemainderOrStartsFromTheBase() = runBlocking {
        val settings = mutableStateOf(true)
        val paused = user("paused@example.com", mapOf("isRunning" to false))
        // With 5,000 ms remaining, the timer resumes, and endTime becomes now plus 5,000. The
        // settings panel closes, loading is cleared, and the start toast is shown.
        startTimer(paused, db, app, loading, mutableStateOf(5_000L), mutableStateOf(hours72), settings)
        assertEquals(true, timer(paused)!!["isRunning"])
        assertTrue(msToEnd(paused) in 4_000..5_000)
        assertFalse(settings.value || loading.value)
        assertEquals("Timer Started! \uD83D\uDE80", getTextOfLatestToast())

        // With nothing remaining, the timer starts from the base instead, so endTime is about 72 h
        // ahead.
        startTimer(paused, db, app, loading, mutableStateOf(0L), mutableStateOf(hours72), settings)
        assertTrue(msToEnd(paused) in hours72 - 1_000..hours72)

        settings.value = true
        // With no document, the update fails with NOT_FOUND: the panel stays open, the error is
        // toasted and loading is still cleared.
        startTimer(user("nodoc@example.com"), db, app, loading, mutableStateOf(0L), mutableStateOf(hours72), settings)
        assertTrue(settings.value && getTextOfLatestToast().startsWith("Error: NOT_FOUND"))
        assertFalse(loading.value)
    }

    @Test
    fun pauseTimerStoresWhatIsLeftOfARunningTimer() = runBlocking {
        val running = user("running@example.com", mapOf("isRunning" to true))
        val isRunning = mutableStateOf(true)
        val left = mutableStateOf(0L)
        // With the end 50 s ahead, pausing stores about 50,000 ms as savedRemaining, sets
        // isRunning to false, and keeps an endTime key with a null value.
        pauseTimer(running, db, app, isRunning, loading, mutableStateOf(System.currentTimeMillis() + 50_000), left)
        assertEquals(false, timer(running)!!["isRunning"])
        assertTrue(timer(running)!!.containsKey("endTime") && timer(running)!!["endTime"] == null)
        assertTrue(timer(running)!!["savedRemaining"] as Long in 49_000..50_000)

        // An end already in the past stores 0, not a negative remainder.
        pauseTimer(running, db, app, isRunning, loading, mutableStateOf(System.currentTimeMillis() - 1), left)
        assertEquals(0L, timer(running)!!["savedRemaining"])

        isRunning.value = false
        // When the isRunning state is false, no remainder is stored: savedRemaining stays 0
        // instead of becoming about 9,000.
        pauseTimer(running, db, app, isRunning, loading, mutableStateOf(System.currentTimeMillis() + 9_000), left)
        assertEquals(0L, timer(running)!!["savedRemaining"])
    }

    @Test
    fun resetTimerTo72HoursStopsWithTheFullTime() = runBlocking {
        val running = user("reset@example.com", mapOf("isRunning" to true, "endTime" to 1L))
        resetTimerTo72Hours(running, db, app, loading)
        // The whole timer map is replaced by exactly these four keys, so the old endTime of 1 is
        // cleared.
        assertEquals(
            mapOf("isRunning" to false, "endTime" to null, "savedRemaining" to hours72, "totalBase" to hours72),
            timer(running)
        )
        assertEquals("Timer Reset to 72H!", getTextOfLatestToast())

        loading.value = true
        // Without a user the job returns at once and does not touch loading.
        resetTimerTo72Hours(null, db, app, loading)
        assertTrue(loading.value)
    }

    @Test
    fun saveTimerEditClosesTheDialogOnlyAfterTheWrite() = runBlocking {
        val edited = user("edit@example.com", mapOf("isRunning" to true))
        val dialog = mutableStateOf(true)
        // Both savedRemaining and totalBase become 3,600,000 ms (1 h), isRunning is kept, and the
        // dialog closes only once the write has finished.
        saveTimerEdit(edited, db, 3_600_000L, dialog)
        assertEquals(mapOf("isRunning" to true, "savedRemaining" to 3_600_000L, "totalBase" to 3_600_000L), timer(edited))
        assertFalse(dialog.value)

        dialog.value = true
        // The NOT_FOUND failure is thrown to the caller, and the dialog stays open.
        val failure = runCatching { saveTimerEdit(user("noedit@example.com"), db, 1L, dialog) }.exceptionOrNull()
        assertTrue(failure!!.message!!.startsWith("NOT_FOUND") && dialog.value)
    }

    @Test
    fun updateTimerStoppedLeavesNothingRemaining() = runBlocking {
        val running = user("stop@example.com", mapOf("isRunning" to true, "savedRemaining" to 7L, "endTime" to 9L))
        updateTimerStopped(running, db)
        // Stopping sets isRunning to false, clears endTime and sets savedRemaining to 0.
        assertEquals(mapOf("isRunning" to false, "savedRemaining" to 0L, "endTime" to null), timer(running))

        val absent = user("nostop@example.com")
        // Without a document the call returns without throwing, and no timer is created.
        updateTimerStopped(absent, db)
        assertNull(timer(absent))
    }
}
