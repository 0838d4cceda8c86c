package com.prirelor.xaiomiaccbuy

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start in its host, Robolectric, as a device does at boot: `mvn -q test -Dtest=DeviceBoot`
 * prints every notification that the started service posts.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceBoot {
    @Test
    fun boot() {
        val service = bootDevice()
        for (posted in service.getSystemService(NotificationManager::class.java).activeNotifications) {
            val extras = posted.notification.extras
            println(
                "notification ${posted.id} on ${posted.notification.channelId}: " +
                    "${extras.getCharSequence(Notification.EXTRA_TITLE)} - ${extras.getCharSequence(Notification.EXTRA_TEXT)}"
            )
        }
    }
}

/**
 * Sends BOOT_COMPLETED as the device does, then creates and starts the service that its receiver
 * asked for, as the system would.
 */
fun bootDevice(): Service {
    val app = RuntimeEnvironment.getApplication()
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
    val started = shadowOf(app).nextStartedService ?: error("BOOT_COMPLETED started no service")
    @Suppress("UNCHECKED_CAST")
    val serviceClass = Class.forName(started.component!!.className) as Class<Service>
    return Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get()
}
