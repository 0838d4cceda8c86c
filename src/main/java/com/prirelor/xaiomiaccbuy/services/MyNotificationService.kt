/*
 * Runs a foreground service that watches two Firestore sources and raises local notifications
 * through NotificationHelper: the ten newest "notifications" documents, and the "timer" map on the
 * signed-in user's document. onCreate starts the low-priority channel and the foreground
 * notification first, then attaches both snapshot listeners. The IDs of shown announcements and
 * the last notified timer end are kept in the "app_prefs" preferences, so a restarted service does
 * not repeat them. onStartCommand, onTaskRemoved and onDestroy each arrange for the service to
 * come back, through alarms or a broadcast to BootReceiver.
 */
package com.prirelor.xaiomiaccbuy.services

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.prirelor.xaiomiaccbuy.firebase.FirebaseManager
import com.prirelor.xaiomiaccbuy.utils.NotificationHelper

class MyNotificationService : Service() {

    private val CHANNEL_ID = "PERSISTENT_SERVICE"
    /**
     * Bound to the main looper, so the timer callback posted here runs on the main thread.
     */
    private var handler = Handler(Looper.getMainLooper())
    /**
     * Holds the one pending timer callback, so a later snapshot can cancel it before posting a new
     * one.
     */
    private var timerRunnable: Runnable? = null
    private var notificationsRegistration: ListenerRegistration? = null
    private var userRegistration: ListenerRegistration? = null
    private var lastNotificationId: String? = null

    private var isFirstCallback = true

    override fun onCreate() {
        super.onCreate()
        // Runs before the listeners, which read FirebaseManager.db and FirebaseManager.auth.
        FirebaseManager.initialize(this)
        createPersistentChannel()
        startForegroundService()
        startFirestoreListener()
        startUserTimerListener()
    }

    private fun createPersistentChannel() {
        // Creating a channel with an ID that already exists does not add a second channel, so
        // repeated onCreate calls are harmless.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Background Service",
            NotificationManager.IMPORTANCE_MIN
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun startForegroundService() {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Background Service")
            .setContentText("Checking for live updates...")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .build()

        // The fixed ID 1001 means the call from onStartCommand replaces this same notification
        // rather than adding another.
        startForeground(1001, notification)
    }

    private fun startFirestoreListener() {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)

        // The first snapshot reports all of the current ten documents as ADDED; later snapshots
        // report only the changes.
        notificationsRegistration = FirebaseManager.db.collection("notifications")
            .orderBy("sentAt", Query.Direction.DESCENDING)
            .limit(10)
            .addSnapshotListener { snapshots, error ->
                if (error != null) {
                    Log.e("NotifService", "Firestore Connection Error: ${error.message}")
                    return@addSnapshotListener
                }

                if (snapshots != null) {
                    // Puraane shown ID load karein
                    val shownIds = prefs.getStringSet("shown_notifications", emptySet())?.toMutableSet() ?: mutableSetOf()
                    // An empty stored set is treated as a first run: every current document is
                    // recorded without a notification, so old announcements are not replayed. For
                    // example, a fresh install that sees 10 documents saves 10 IDs and shows
                    // nothing.
                    val isFirstRunEver = shownIds.isEmpty()
                    var stateChanged = false

                    // Only ADDED changes count. A document that drops out of the top ten and later
                    // comes back arrives as ADDED again, but its stored ID stops a repeat.
                    for (dc in snapshots.documentChanges) {
                        if (dc.type == DocumentChange.Type.ADDED) {
                            val doc = dc.document
                            val docId = doc.id

                            // Check karein ki kya ye ID pehle se save hai?
                            if (!shownIds.contains(docId)) {

                                if (isFirstRunEver) {
                                    // SAFE MODE: Sirf ID save hogi, notification nahi jayega
                                    shownIds.add(docId)
                                    stateChanged = true
                                    continue
                                }

                                // A missing title falls back to a default. A stored blank title
                                // skips the notification, but its ID is still saved below.
                                val title = doc.getString("title") ?: "New Announcement"
                                val message = doc.getString("message") ?: ""

                                if (title.isNotBlank()) {
                                    NotificationHelper.showNotification(this, title, message)
                                }

                                shownIds.add(docId)
                                stateChanged = true
                            }
                        }
                    }

                    if (stateChanged) {
                        // Writes a new set built from the mutable copy, and only when an ID was
                        // added.
                        prefs.edit().putStringSet("shown_notifications", shownIds).apply()
                    }
                }
            }
    }

    private fun startUserTimerListener() {
        // With no signed-in user when the service starts, no timer listener is attached for this
        // instance.
        val user = FirebaseManager.auth.currentUser ?: return
        val uid = user.uid

        userRegistration = FirebaseManager.db.collection("users").document(uid)
            .addSnapshotListener { snapshot, error ->
                if (error != null || snapshot == null) return@addSnapshotListener
                val data = snapshot.data ?: return@addSnapshotListener
                val timerMap = data["timer"] as? Map<*, *> ?: return@addSnapshotListener

                val isRunning = timerMap["isRunning"] as? Boolean ?: false
                val endTime = (timerMap["endTime"] as? Number)?.toLong() ?: 0L
                val currentTime = System.currentTimeMillis()

                // Three cases apply. Running and already past endTime notifies now. Running with
                // endTime ahead posts a delayed check, for example endTime = now + 60000 fires
                // after 60000 ms. Stopped but past endTime also notifies.
                if (isRunning && endTime > 0L) {
                    if (currentTime >= endTime) {
                        checkAndShowTimerReadyNotification(uid, endTime)
                    } else {
                        // Cancels the earlier callback so that only the latest endTime stays
                        // scheduled.
                        timerRunnable?.let { handler.removeCallbacks(it) }
                        timerRunnable = Runnable { checkAndShowTimerReadyNotification(uid, endTime) }
                        handler.postDelayed(timerRunnable!!, endTime - currentTime)
                    }
                } else if (!isRunning && endTime > 0L && currentTime >= endTime) {
                    checkAndShowTimerReadyNotification(uid, endTime)
                }
            }
    }

    private fun checkAndShowTimerReadyNotification(uid: String, endTime: Long) {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val lastNotifiedEndTime = prefs.getLong("last_notified_timer_end", 0L)

        // Deduplicates by end time. If the stored value is 5000, an endTime of 5000 is skipped and
        // 9000 notifies, so repeated snapshots for the same timer alert only once.
        if (endTime > lastNotifiedEndTime) {
            NotificationHelper.showNotification(
                context = this,
                title = "Ready to Unlock! \u2705",
                message = "Your bootloader unlock waiting period is officially over. You can now proceed!"
            )
            prefs.edit().putLong("last_notified_timer_end", endTime).apply()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundService()
        scheduleKeepAlive()
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    // Periodically pings BootReceiver so the service gets restarted if it was killed
    private fun scheduleKeepAlive() {
        // The explicit intent reaches BootReceiver with the boot action. Request code 2 keeps it
        // apart from the restart intent that uses code 1.
        val intent = Intent(applicationContext, BootReceiver::class.java).apply {
            action = Intent.ACTION_BOOT_COMPLETED
        }
        val pendingIntent = PendingIntent.getBroadcast(
            applicationContext, 2, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The first alarm fires after 300000 ms, then about every 300000 ms; inexact timing lets
        // the system batch it. FLAG_UPDATE_CURRENT makes each onStartCommand reuse the same
        // PendingIntent instead of stacking alarms.
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + (5 * 60 * 1000),
            (5 * 60 * 1000).toLong(),
            pendingIntent
        )
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // When the task is swiped away, a one-shot alarm 2000 ms later starts this service again.
        val restartIntent = Intent(applicationContext, MyNotificationService::class.java)
        val restartPendingIntent = PendingIntent.getService(
            applicationContext, 1, restartIntent,
            PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, restartPendingIntent)
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches both listeners and the pending timer so that no callbacks run after
        // destruction.
        notificationsRegistration?.remove()
        userRegistration?.remove()
        timerRunnable?.let { handler.removeCallbacks(it) }
        // Sends the boot action straight to BootReceiver as a last step of teardown.
        val restartIntent = Intent(applicationContext, BootReceiver::class.java).apply {
            action = Intent.ACTION_BOOT_COMPLETED
        }
        sendBroadcast(restartIntent)
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
