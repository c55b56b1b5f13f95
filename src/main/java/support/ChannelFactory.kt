/*
 * Builds notification channel objects for Android O and later. Registering them with
 * NotificationManager is left to the caller.
 */
package support

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi
import channels.NotificationChannels

/** A push channel under the id a message names; the id is also its name. */
@RequiresApi(Build.VERSION_CODES.O)
object ChannelFactory {
    /**
     * The id doubles as the name shown to users, and every channel gets default importance.
     */
    fun createNotificationChannel(id: String): NotificationChannel =
        NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT)
}

/** The channel of pushes that name none. */
@RequiresApi(Build.VERSION_CODES.O)
object DefaultChannel {
    fun createNotificationChannel(): NotificationChannel =
        ChannelFactory.createNotificationChannel(NotificationChannels.NEWS)
}
