/*
 * Posts a high-priority reminder notification when its broadcast arrives. The title and message
 * come from the intent's "title" and "message" extras, falling back to string resources. Tapping
 * the notification opens MainActivity in a fresh task.
 */
package com.evlemex.reminders

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import channels.ChannelBuilder
import channels.NotificationChannels
import com.evlemex.R
import com.evlemex.activities.MainActivity

class LoginReminderBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Returns without posting if the notification service is unavailable.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // Notification channels exist only from API 26 on; creating a channel that already exists
        // does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare()
            val channel = ChannelBuilder.build(context.getString(R.string.native_login_reminder_channel_name))
            notificationManager.createNotificationChannel(channel)
        }

        val title = intent.extras?.getString("title").orEmpty()
        val message = intent.extras?.getString("message").orEmpty()

        // ifEmpty covers both a missing extra and an empty one, since orEmpty already turned null
        // into "".
        val safeTitle = title.ifEmpty { context.getString(R.string.native_login_reminder_default_title) }
        val safeMessage = message.ifEmpty { context.getString(R.string.native_login_reminder_default_message) }

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE)

        val notificationBuilder = NotificationCompat.Builder(context, "pocket_reminder_id")
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(safeTitle)
            .setContentText(safeMessage)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // A time-based id lets reminders stack instead of replacing each other. Truncating
        // milliseconds to Int keeps the low bits, and two posts in the same millisecond share an
        // id.
        notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }
}
