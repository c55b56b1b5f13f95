/*
 * Schedules the login reminder through AlarmManager and asks for the notification permission on
 * Android 13 and up. A preference flag records that a reminder was scheduled, so later calls with
 * now = false do nothing. The permission answer returns to the activity under REQUEST_CODE.
 */
package app.notifications

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import com.evlemex.App
import com.evlemex.reminders.LoginReminderBroadcastReceiver

/** The login reminder (a notification from [LoginReminderBroadcastReceiver]) and the permission it needs. */
object NotificationPermissions {
    const val REQUEST_CODE = 1001
    /**
     * AlarmManager.INTERVAL_DAY is 24 hours in milliseconds.
     */
    private const val REMINDER_DELAY_MS = AlarmManager.INTERVAL_DAY

    /**
     * Schedules the login reminder a day from now. An already scheduled reminder is kept unless
     * [now] asks to schedule it again from now.
     */
    fun setReminder(context: Context, now: Boolean) {
        // Nothing here clears the flag, so once it is set only now = true schedules again.
        if (!now && App.sharedPreferences.getBoolean("login_reminder_notif_now", false)) return
        val intent = Intent(context, LoginReminderBroadcastReceiver::class.java)
        // The same intent and request code 0 give the same PendingIntent each time.
        // FLAG_UPDATE_CURRENT reuses it, so a new set replaces the earlier alarm instead of adding
        // a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REMINDER_DELAY_MS, pendingIntent)
        // commit = true writes synchronously, so the flag is stored before the method returns.
        App.sharedPreferences.edit(commit = true) { putBoolean("login_reminder_notif_now", true) }
    }

    /** Asks for the notification permission (Android 13+); the answer comes to the activity's onRequestPermissionsResult. */
    fun requestPermissions(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context is Activity &&
            !isPermissionGranted(context)
        ) {
            ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
        }
    }

    /**
     * Uses areNotificationsEnabled, so notifications the user turned off in settings also count as
     * not granted and lead to a request.
     */
    fun isPermissionGranted(activity: Activity): Boolean =
        NotificationManagerCompat.from(activity).areNotificationsEnabled()
}
