package com.prirelor.xaiomiaccbuy.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts MyNotificationService at boot, and again whenever the service's keep-alive alarm or its
 * onDestroy broadcast arrives.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        context.startForegroundService(Intent(context, MyNotificationService::class.java))
    }
}
