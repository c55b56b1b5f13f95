/*
 * Keeps the push token and the identification flag in shared singletons and builds analytics
 * parameters from them. updateToken either registers the token with Customer.io and marks it
 * registered, or only marks it unregistered; getParams packs the token and flag into a bundle. The
 * other members are aliases, so consentGranted and isIdentified read and write one value.
 */
package app.consent

import android.os.Bundle
import app.deeplink.AnalyticsTracker
import app.deeplink.DeviceRegistry
import io.customer.sdk.CustomerIO

/** Analytics identity and consent state. */
object ConsentState {
    /** Set once the user is identified to Customer.io. */
    var isIdentified = false

    /** The same flag under the name the cabinet's page handler uses. */
    var consentGranted by this::isIdentified

    /**
     * Keeps the push token. A full update also registers it with Customer.io when the user is
     * identified; a soft one only marks it unregistered, so the next identification registers it.
     */
    fun updateToken(token: String, softUpdate: Boolean) {
        // Stored in every case, so getParams has the token even when registration waits.
        AnalyticsTracker.fcmToken = token
        // Registration waits on a soft update or while no user is identified; only softUpdate
        // false with isIdentified true registers.
        if (softUpdate || !isIdentified) {
            DeviceRegistry.tokenRegistered = false
        } else {
            CustomerIO.instance().registerDeviceToken(token)
            DeviceRegistry.tokenRegistered = true
        }
    }

    /** Parameters for analytics events: the push token and the consent; null until the token is known. */
    fun getParams(): Bundle? {
        val token = AnalyticsTracker.fcmToken ?: return null
        return Bundle().apply {
            putString("fcm_token", token)
            // The flag is sent as the string 1 or 0.
            putString("consent_granted", if (consentGranted) "1" else "0")
        }
    }

    /** [getParams] under the name the conversion listener uses. */
    fun getAnalyticsParams(): Bundle? = getParams()

    /** [updateToken] under the name the messaging service uses. */
    fun saveToken(token: String, softUpdate: Boolean) = updateToken(token, softUpdate)
}
