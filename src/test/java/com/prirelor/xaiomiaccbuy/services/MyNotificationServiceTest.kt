/*
 * Robolectric tests that drive MyNotificationService through its lifecycle against the in-process
 * Firestore and Auth, and then read back what it posted or scheduled. Announcements come from the
 * notifications collection and are remembered in the app_prefs set shown_notifications. Timer
 * alerts follow the signed-in user's users/{uid} timer map. Restarts come from an AlarmManager
 * keep-alive, onTaskRemoved and onDestroy, and are checked through the shadow's queue of started
 * services.
 */
package com.prirelor.xaiomiaccbuy.services

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.prirelor.xaiomiaccbuy.bootDevice
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyNotificationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, not a stored value, so each read picks up the new instance that getInstance gives
     * after freshFirestore has terminated the previous one.
     */
    private val db get() = FirebaseFirestore.getInstance()
    private val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    @Before
    fun freshFirestore() {
        // Services from earlier tests keep their listeners; a new instance leaves them behind.
        FirebaseFirestore.getInstance().terminate()
    }

    private fun startService() = Robolectric.buildService(MyNotificationService::class.java).create().startCommand(0, 1)

    /** Titles of what was posted beside the persistent notification, in order of title. */
    private fun alerts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId != "PERSISTENT_SERVICE" }
        .map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.sorted()

    /**
     * Pops the next queued start, so each call checks only the most recent restart, or gives null
     * when none is queued.
     */
    private fun nextStartedService() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun bootCompletedStartsTheForegroundService() {
        val service = bootDevice()

        assertTrue(service is MyNotificationService)
        // The service runs in the foreground under id 1001 on the PERSISTENT_SERVICE channel;
        // alerts() leaves that channel out.
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertEquals("PERSISTENT_SERVICE", shadowOf(service).lastForegroundNotification.channelId)
    }

    @Test
    fun newAnnouncementsNotifyOnceEach() {
        val notifications = db.collection("notifications")
        fun announce(id: String, title: String, sentAt: Long) = notifications.document(id)
            .set(mapOf("title" to title, "message" to "About $id", "sentAt" to Timestamp(sentAt, 0)))
        // Eleven announcements with sentAt 1000 to 1010; old0, the oldest, is the one left out of
        // the recorded ten.
        for (i in 0..10) announce("old$i", "Old $i", 1000L + i)

        val first = startService()

        // A fresh install only records the ten newest, and shows none of them.
        assertEquals((1..10).map { "old$it" }.toSet(), prefs.getStringSet("shown_notifications", null))
        assertEquals(emptyList<String>(), alerts())

        announce("sale", "Sale", 2000)
        announce("restock", "Restock", 2001)
        // A blank title is recorded as shown but posts no alert.
        announce("blank", " ", 2002)
        // sentAt 500 is older than everything already recorded, so it is neither posted nor
        // recorded.
        announce("late", "Too old", 500)
        // alerts() sorts titles, so this check does not depend on which announcement posts first.
        assertEquals(listOf("Restock", "Sale"), alerts())
        val shown = prefs.getStringSet("shown_notifications", null)!!
        assertTrue("blank" in shown && "sale" in shown && "late" !in shown)

        // A destroyed service posts nothing; the one started after it catches up.
        first.destroy()
        announce("news", "News", 2003)
        assertEquals(listOf("Restock", "Sale"), alerts())
        startService()
        // The new service posts only News; the ids already in shown_notifications are not posted
        // again.
        assertEquals(listOf("News", "Restock", "Sale"), alerts())
    }

    @Test
    fun timerEndPostsReadyOncePerEndTime() {
        val auth = FirebaseAuth.getInstance()
        // Signing in gives the address a uid for its users document; signing out again leaves the
        // first service with nobody to watch.
        auth.signInWithEmailAndPassword("timer@example.com", "secret")
        val user = db.collection("users").document(auth.currentUser!!.uid)
        auth.signOut()
        val ready = "Ready to Unlock! \u2705"

        // Nobody signed in: the service watches no timer, even one that has ended.
        startService()
        user.set(mapOf("timer" to mapOf("isRunning" to false, "endTime" to System.currentTimeMillis() - 1)))
        assertEquals(emptyList<String>(), alerts())

        // A stopped timer whose end has passed posts at once.
        auth.signInWithEmailAndPassword("timer@example.com", "secret")
        val watching = startService()
        assertEquals(listOf(ready), alerts())

        val endTime = System.currentTimeMillis() + 10_000
        // The end is set 10 s ahead: idling 9 s posts nothing, and the last 1 s posts the second
        // alert.
        user.update("timer.isRunning", true, "timer.endTime", endTime)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9_000))
        assertEquals(listOf(ready), alerts())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        assertEquals(listOf(ready, ready), alerts())

        // A change to another field of the same document leaves the end time as it was, so nothing
        // is posted again.
        user.update("mobile", "123")
        assertEquals(listOf(ready, ready), alerts())

        // A destroyed service neither keeps its pending wait nor watches the timer.
        user.update("timer.endTime", System.currentTimeMillis() + 10_000)
        watching.destroy()
        user.update("timer.endTime", System.currentTimeMillis() + 10_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11_000))
        assertEquals(listOf(ready, ready), alerts())
        auth.signOut()
    }

    @Test
    fun keepAliveAlarmsAndDestroyStartTheServiceAgain() {
        val startedAt = System.currentTimeMillis()
        val service = startService()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

        val keepAlive = alarms.scheduledAlarms.single()
        // The keep-alive repeats every 5 minutes, and the first trigger falls 300,000 ms after
        // start, allowing up to 1 s of slack.
        assertEquals(5 * 60 * 1000L, keepAlive.intervalMs)
        assertTrue(keepAlive.triggerAtMs - startedAt in 300_000..301_000)
        // The alarm broadcasts BOOT_COMPLETED, so BootReceiver handles it as it does a real boot.
        assertEquals(Intent.ACTION_BOOT_COMPLETED, shadowOf(keepAlive.operation).savedIntent.action)
        alarms.fireAlarm(keepAlive)
        // Idling delivers the broadcast, and the receiver then queues the service start.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MyNotificationService::class.java.name, nextStartedService())

        val removedAt = System.currentTimeMillis()
        // Removing the task schedules a one-shot alarm (interval 0) 2–3 s later that starts the
        // service directly, not through a broadcast.
        service.get().onTaskRemoved(null)
        val restart = alarms.scheduledAlarms.single { it.intervalMs == 0L }
        assertTrue(restart.triggerAtMs - removedAt in 2_000..3_000)
        assertTrue(shadowOf(restart.operation).isServiceIntent)
        alarms.fireAlarm(restart)
        assertEquals(MyNotificationService::class.java.name, nextStartedService())

        service.destroy()
        // onDestroy sends a broadcast, and idling lets BootReceiver queue the restart.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(MyNotificationService::class.java.name, nextStartedService())
    }
}
