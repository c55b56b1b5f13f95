/*
 * Creates the app's notification channels on Android 8 and up: the default news channel and the
 * high-importance login reminder channel, whose id is REMINDER.
 */
package channels

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi
import com.evlemex.App
import com.evlemex.R
import support.DefaultChannel

/** The notification channels the app posts to (Android 8+). */
@RequiresApi(Build.VERSION_CODES.O)
object NotificationChannels {
    const val NEWS = "News"
    /**
     * Notifications must post to these ids; a changed id creates a new channel and leaves the old
     * one with its user settings.
     */
    const val REMINDER = "pocket_reminder_id"

    /** Registers the app's two fixed channels, news and the login reminder; repeating it only updates them. */
    fun prepare() {
        val notificationManager = App.appContext.getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(DefaultChannel.createNotificationChannel())
        notificationManager.createNotificationChannel(
            ChannelBuilder.build(App.appContext.getString(R.string.native_login_reminder_channel_name))
        )
    }
}

/** The login reminder's channel under the given (localized) name. */
@RequiresApi(Build.VERSION_CODES.O)
object ChannelBuilder {
    /**
     * Android ignores a later importance change for an existing channel, so only the name is
     * refreshed on repeat calls.
     */
    fun build(name: String): NotificationChannel =
        NotificationChannel(NotificationChannels.REMINDER, name, NotificationManager.IMPORTANCE_HIGH)
}
