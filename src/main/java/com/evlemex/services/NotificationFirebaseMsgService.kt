/*
 * Turns Firebase messages into local notifications and reports each accepted message as delivered.
 * It drops messages that have an empty data map, an "af-uinstall-tracking" key or no sender. A
 * message with a notification payload is shown on that payload's channel, or on "News". Otherwise
 * the data map must hold a non-empty title and body, and an optional link opens a view intent that
 * carries the delivery attributes. New push tokens are stored through ConsentState.
 */
package com.evlemex.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import channels.NotificationChannels
import com.google.firebase.messaging.RemoteMessage
import com.evlemex.R
import io.customer.sdk.CustomerIO
import io.customer.sdk.data.request.MetricEvent
import app.locale.TextHelper
import com.google.firebase.messaging.FirebaseMessagingService
import app.consent.ConsentState
import support.ChannelFactory
import support.DefaultChannel

class NotificationFirebaseMsgService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Because of this check, a message with only a notification payload and no data is not
        // shown.
        if (remoteMessage.data.isEmpty()) {
            return
        }
        if (remoteMessage.data.containsKey("af-uinstall-tracking")) {
            // A labeled return, which behaves the same as the plain return above.
            return@onMessageReceived
        }
        if (remoteMessage.from == null) {
            return@onMessageReceived
        }
        val backNotification = remoteMessage.notification
        if (backNotification != null) {
            // A time-based id, so notifications stack; two in the same millisecond would share an
            // id.
            val notificationId = System.currentTimeMillis().toInt()

            // Falls back to "News" when the payload names no channel.
            var channelId = "News"
            backNotification.channelId?.let { id ->
                channelId = id
            }

            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.notification_icon)
                .setAutoCancel(true)

            // Title and body are set only when present. An empty payload still posts a
            // notification with just the icon.
            if (!backNotification.title.isNullOrEmpty())
                notificationBuilder.setContentTitle(backNotification.title)

            if (!backNotification.body.isNullOrEmpty())
                // The body is passed through the HTML helper, so markup in it is rendered rather
                // than shown raw.
                notificationBuilder.setContentText(TextHelper.fromHtmlCompat(backNotification.body))

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannels.prepare()
                // Creates the channel named by channelId, which may be the payload's own id rather
                // than "News".
                notificationManager.createNotificationChannel(ChannelFactory.createNotificationChannel(channelId))
            }
            notificationManager.notify(notificationId, notificationBuilder.build())
        } else {
            val messageData = remoteMessage.data
            val notificationId = System.currentTimeMillis().toInt()

            val messageTitle = readValue("title", messageData)
            val messageBody = readValue("body", messageData)
            // Both fields are required. When either is missing no notification is posted, but
            // delivery is still reported below.
            if (messageTitle != null && messageTitle.isNotEmpty() && messageBody != null && messageBody.isNotEmpty()) {
                val notificationBuilder = NotificationCompat.Builder(this, "News")
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)

                // Values in a Map<String, String> are non-null, so once the key is present link is
                // set; Uri.parse does not validate it.
                if (messageData.containsKey("link")) {
                    val link = readValue("link", messageData)
                    link?.let {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(it)

                        // Pass the CIO delivery tracking attributes on to the launched activity
                        val cioDeliveryToken = readValue("CIO-Delivery-Token", messageData)
                            ?.takeIf { c -> c.isNotEmpty() }
                        // The delivery attributes are copied only when non-empty, so the launched
                        // activity can pass them on.
                        cioDeliveryToken?.let {
                            intent.putExtra("CIO-Delivery-Token", cioDeliveryToken)
                        }
                        val cioDeliveryId = readValue("CIO-Delivery-ID", messageData)
                            ?.takeIf { c -> c.isNotEmpty() }
                        cioDeliveryId?.let {
                            intent.putExtra("CIO-Delivery-ID", it)
                        }

                        // FLAG_IMMUTABLE exists from API 23 on. With request code 0 and
                        // UPDATE_CURRENT, a later message with the same link reuses this pending
                        // intent and replaces its extras.
                        val pendingIntent = PendingIntent.getActivity(
                            this,
                            0,
                            intent,
                            if (Build.VERSION.SDK_INT >= 23) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        notificationBuilder.setContentIntent(pendingIntent)
                    }
                }

                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannels.prepare()
                    notificationManager.createNotificationChannel(DefaultChannel.createNotificationChannel())
                }
                notificationManager.notify(notificationId, notificationBuilder.build())
            }
        }

        // Report delivery tracking
        val cioDeliveryId = readValue("CIO-Delivery-ID", remoteMessage.data)
        val metricEvent = MetricEvent.delivered
        val cioDeliveryToken = readValue("CIO-Delivery-Token", remoteMessage.data)
        CustomerIO.instance().trackMetric(cioDeliveryId.orEmpty(), metricEvent, cioDeliveryToken.orEmpty())
    }

    /** A value of the message's data payload. */
    private fun readValue(key: String, data: Map<String, String>): String? = data[key]

    /**
     * Each refreshed token is saved through ConsentState with the flag set to true.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        ConsentState.saveToken(token, true)
    }
}
