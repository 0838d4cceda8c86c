package com.prirelor.xaiomiaccbuy.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import androidx.core.app.NotificationCompat

import java.util.concurrent.atomic.AtomicInteger

/**
 * Posts announcements and timer alerts on a channel of their own, each under a new id so that one
 * never replaces another.
 */
object NotificationHelper {
    private const val CHANNEL_ID = "ALERTS"

    // Seeded from the clock in seconds, so ids after a restart do not reuse earlier ones.
    private val nextId = AtomicInteger((System.currentTimeMillis() / 1000).toInt())

    fun showNotification(context: Context, title: String, message: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_HIGH)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        manager.notify(nextId.incrementAndGet(), notification)
    }
}
