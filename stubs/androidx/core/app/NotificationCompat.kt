// Stand-in for androidx.core's NotificationCompat (androidx.core:core), which no registry here serves:
// the constants and Builder members this app calls, handing on to android.app.Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.content.Context

object NotificationCompat {
    const val PRIORITY_MIN = -2
    const val PRIORITY_HIGH = 1
    const val VISIBILITY_SECRET = Notification.VISIBILITY_SECRET

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }

        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }

        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }

        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }

        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }

        fun build(): Notification = builder.build()
    }
}
