/*
 * Covers three system entry points: the Firebase messaging service, the login reminder (its alarm
 * and receiver) and the account authenticator service. Services are built and created through
 * Robolectric.buildService and then called directly. Posted notifications are read through the
 * shadow NotificationManager, and their PendingIntents are unwrapped to the intents they hold.
 * AnalyticsTracker.fcmToken, ConsentState.isIdentified and DeviceRegistry.tokenRegistered are
 * static fields that outlive each test instance, so reset puts them back after every test.
 * CustomerIO metrics are read through CustomerIO.instance(), so tests compare the last entry or a
 * count rather than expecting an empty list.
 */
package com.evlemex.services

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import app.consent.ConsentState
import app.deeplink.AnalyticsTracker
import app.deeplink.DeviceRegistry
import app.di.AppComponent
import app.locale.LanguageManager
import backend.StubBackend
import com.facebook.AccessToken
import com.facebook.internal.FacebookInitProvider
import com.evlemex.App
import com.evlemex.R
import com.evlemex.activities.MainActivity
import com.evlemex.reminders.LoginReminderBroadcastReceiver
import com.google.firebase.messaging.RemoteMessage
import io.customer.sdk.CustomerIO
import io.customer.sdk.data.request.MetricEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import signin.SignInService
import testing.launchMain

/** Push notifications, the login reminder and the system account's authenticator. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private val app get() = RuntimeEnvironment.getApplication() as App
    private val manager get() = app.getSystemService(NotificationManager::class.java)
    private val notifications get() = shadowOf(manager)

    /**
     * Runs after every test so one test's token or identification state cannot leak into the next.
     */
    @After
    fun reset() {
        AnalyticsTracker.fcmToken = null
        ConsentState.isIdentified = false
        DeviceRegistry.tokenRegistered = false
    }

    /**
     * Each call builds a new service instance and runs its onCreate.
     */
    private fun service() = Robolectric.buildService(NotificationFirebaseMsgService::class.java).create().get()

    /**
     * Builds a RemoteMessage from a Bundle of string extras, with one key per pair.
     */
    private fun message(vararg entries: Pair<String, String>) =
        RemoteMessage(Bundle().apply { entries.forEach { (key, value) -> putString(key, value) } })

    @Test
    fun dataMessagePostsANewsNotificationOpeningTheLinkAndTracksDelivery() {
        // A message with data keys title, body and link becomes a News notification. The two CIO
        // delivery keys are copied onto the open intent and recorded as a delivered metric.
        service().onMessageReceived(
            message(
                "from" to "sender", "title" to "Market news", "body" to "Gold is up", "link" to "https://example.com/news/1",
                "CIO-Delivery-ID" to "delivery-1", "CIO-Delivery-Token" to "cio-token-1",
            )
        )

        // single() fails unless exactly one notification was posted.
        val posted = notifications.allNotifications.single()
        assertEquals("News", posted.channelId)
        assertEquals("Market news", shadowOf(posted).contentTitle)
        assertEquals("Gold is up", shadowOf(posted).contentText)
        // The shadow exposes the intent saved inside the PendingIntent that the notification
        // opens.
        val opens = shadowOf(posted.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, opens.action)
        assertEquals("https://example.com/news/1", opens.dataString)
        assertEquals("delivery-1", opens.getStringExtra("CIO-Delivery-ID"))
        assertEquals("cio-token-1", opens.getStringExtra("CIO-Delivery-Token"))
        // The metric carries the delivery id, the delivered event and the delivery token, in that
        // order.
        assertEquals(CustomerIO.Metric("delivery-1", MetricEvent.delivered, "cio-token-1"), CustomerIO.instance().metrics.last())
    }

    @Test
    fun notificationPayloadPostsInItsChannel() {
        // Notification-payload keys carry the title, an HTML body and the channel id. The markup
        // is stripped, so "<b>50%</b> more" shows as "50% more".
        service().onMessageReceived(
            message(
                "from" to "sender", "campaign" to "7", "gcm.n.e" to "1", "gcm.n.title" to "Bonus",
                "gcm.n.body" to "<b>50%</b> more", "gcm.n.android_channel_id" to "promo",
            )
        )

        val posted = notifications.allNotifications.single()
        assertEquals("promo", posted.channelId)
        assertEquals("Bonus", shadowOf(posted).contentTitle)
        assertEquals("50% more", shadowOf(posted).contentText.toString())
        // The "promo" channel exists after posting, so it is created on demand under the id the
        // message names.
        assertEquals("promo", manager.getNotificationChannel("promo").id)
    }

    @Test
    fun messagesWithoutDataOrForUninstallTrackingPostNothing() {
        // Baseline count, since the metrics list can already hold earlier entries; an unchanged
        // count shows nothing was recorded.
        val metrics = CustomerIO.instance().metrics.size

        service().onMessageReceived(message("from" to "sender", "gcm.n.e" to "1", "gcm.n.title" to "Bonus"))
        // Even with a title and a body, a message carrying the af-uinstall-tracking key posts
        // nothing.
        service().onMessageReceived(message("from" to "sender", "af-uinstall-tracking" to "x", "title" to "t", "body" to "b"))

        assertTrue(notifications.allNotifications.isEmpty())
        assertEquals(metrics, CustomerIO.instance().metrics.size)
    }

    @Test
    fun newTokenIsStoredAndRegisteredWhenTheUserIsIdentified() {
        // A new token is stored in AnalyticsTracker and added to the consent parameters under
        // fcm_token.
        service().onNewToken("push-2")

        assertEquals("push-2", AnalyticsTracker.fcmToken)
        assertEquals("push-2", ConsentState.getParams()!!.getString("fcm_token"))
        val analytics = (app.generatedComponent() as AppComponent).analyticsTracker.get()
        // Identifying a user afterwards hands both the identifier and the stored token to
        // CustomerIO.
        analytics.identifyUser("trader@example.com", null)
        assertEquals("trader@example.com", CustomerIO.instance().identifier)
        assertEquals("push-2", CustomerIO.instance().deviceToken)
    }

    @Test
    fun firstLaunchSchedulesTheLoginReminderWhichOpensMainActivity() {
        // A real stub backend is started and its URL set as the api.url property for the launch.
        // The finally block stops it even if launchMain throws, and the alarm checks run after it
        // is down.
        val backend = StubBackend().start()
        System.setProperty("api.url", backend.baseUrl)
        try {
            launchMain()
        } finally {
            backend.stop()
        }

        // single() requires exactly one scheduled alarm, and it must lie in the future.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        val reminder = shadowOf(alarm.operation).savedIntent
        assertEquals(LoginReminderBroadcastReceiver::class.java.name, reminder.component?.className)

        // The receiver is called directly with the alarm's saved intent instead of waiting for the
        // alarm to fire.
        LoginReminderBroadcastReceiver().onReceive(app, reminder)

        val posted = notifications.allNotifications.single()
        assertEquals("pocket_reminder_id", posted.channelId)
        assertEquals(app.getString(R.string.native_login_reminder_default_title), shadowOf(posted).contentTitle)
        assertEquals(app.getString(R.string.native_login_reminder_default_message), shadowOf(posted).contentText)
        assertEquals(
            app.getString(R.string.native_login_reminder_channel_name),
            manager.getNotificationChannel("pocket_reminder_id").name
        )
        // Tapping the reminder opens MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
    }

    /** The authenticator as AccountManager reaches it: bound through the service's intent filter. */
    private fun authenticator(): IAccountAuthenticator {
        // Binds with ACTION_AUTHENTICATOR_INTENT and wraps the returned binder as
        // IAccountAuthenticator. The test then calls the binder interface that AccountManager
        // would use.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        val bind = Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
        val service = Robolectric.buildService(AuthenticatorService::class.java, bind).create().get()
        return IAccountAuthenticator.Stub.asInterface(service.onBind(bind))
    }

    /**
     * Records the result Bundle. onError throws AssertionError, so any error reported by the
     * authenticator fails the test.
     */
    private class Answer : IAccountAuthenticatorResponse.Stub() {
        var result: Bundle? = null
        override fun onResult(value: Bundle) { result = value }
        override fun onRequestContinued() {}
        override fun onError(errorCode: Int, errorMessage: String?) = throw AssertionError(errorMessage)
    }

    @Test
    fun addingTheAppsAccountOpensMainActivity() {
        val answer = Answer()

        // addAccount answers with a bundle whose KEY_INTENT starts MainActivity.
        authenticator().addAccount(answer, app.packageName, null, null, Bundle())

        val intent = answer.result!!.getParcelable(AccountManager.KEY_INTENT, Intent::class.java)!!
        assertEquals(MainActivity::class.java.name, intent.component?.className)
    }

    @Test
    fun removingTheAppsAccountSignsOutEverywhere() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://example.com", "session=tok-1")
        // commit writes synchronously, so the value is in place before removal runs.
        App.sharedPreferences.edit().putBoolean("user_login", true).commit()
        // Puts a Google sign-in in place through SignInService, so removal has one to clear.
        SignInService.answer(SignInService.GOOGLE, "trader@example.com")
        SignInService.signIn(androidx.fragment.app.Fragment(), SignInService.GOOGLE, 1)
        LanguageManager.cachedCode = "de"
        // Android starts the manifest's content providers before the app, Robolectric does not: the
        // Facebook SDK's init provider is started here with its manifest authority.
        val facebook = app.packageManager.resolveContentProvider("${app.packageName}.FacebookInitProvider", 0)!!
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, facebook.authority)
        // A current Facebook access token is set for the app's own facebook_app_id. This only
        // works once the init provider above has started the SDK.
        AccessToken.setCurrentAccessToken(AccessToken("fb-1", app.getString(R.string.facebook_app_id), "42", null, null, null, null, null, null, null))
        val answer = Answer()

        // Removal is allowed, and granting it must clear every sign-in kept above.
        authenticator().getAccountRemovalAllowed(answer, Account("trader@example.com", app.packageName))

        assertTrue(answer.result!!.getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
        assertFalse(cookies.hasCookies())
        // The default is true, so a missing key would also fail; only a stored false passes.
        assertFalse(App.sharedPreferences.getBoolean("user_login", true))
        assertNull(SignInService.signedIn(SignInService.GOOGLE))
        assertNull(LanguageManager.cachedCode)
        assertNull(AccessToken.getCurrentAccessToken())
    }
}
