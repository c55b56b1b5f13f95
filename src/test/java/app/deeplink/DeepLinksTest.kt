/*
 * Runs the app under Robolectric against the stub backend and checks what a view intent, a
 * cross-auth intent, a conversion callback or a new push token leave behind. The checks cover
 * fields on DeepLinkUtils, stored preferences, recorded analytics events and the first URL each
 * cabinet WebViewActivity loads. Work posted to the main looper is run by idling or waiting before
 * results are read. Static state and opened cabinets are reset after each test and recorded events
 * are cleared before each, so tests do not depend on their order.
 */
package app.deeplink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.account.TokenLifetime
import app.consent.ConsentState
import app.di.AppComponent
import com.evlemex.App
import com.evlemex.activities.MainActivity
import com.evlemex.activities.WebViewActivity
import com.evlemex.services.NotificationFirebaseMsgService
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import testing.StubBackendRule
import testing.idle
import testing.launchMain
import testing.launcherIntent
import testing.waitFor

/** Deep links, attribution and analytics events, through MainActivity, App's AppsFlyer listener and the cabinet. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingFirebaseAnalytics::class], instrumentedPackages = ["com.google.firebase.analytics"])
class DeepLinksTest {

    /**
     * Cabinet URLs are expected to begin with this rule's server baseUrl.
     */
    @get:Rule
    val backendRule = StubBackendRule()
    private val backend get() = backendRule.server
    /**
     * These are getters, so they always read the application Robolectric created for the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val component get() = app.generatedComponent() as AppComponent

    @Before
    fun clearRecordedEvents() {
        // The recorder's list is static, so without clearing it last() could return an event from
        // an earlier test.
        RecordingFirebaseAnalytics.events.clear()
    }

    @After
    fun stop() {
        // Each controller is paused, stopped and destroyed in that order, so every cabinet goes
        // through its normal shutdown.
        cabinets.forEach { it.pause().stop().destroy() }
        // The deep link state lives in objects that outlive one test.
        DeepLinkUtils.deepLink = null
        DeepLinkUtils.fromDeepLink = false
        DeepLinkUtils.deferredPending = false
        DeepLinkUtils.campaignParams = null
        DeepLinkUtils.utmParams = null
        DeepLinkUtils.savedLink = null
        DeepLinkUtils.linkFlagOne = false
        DeepLinkUtils.linkFlagTwo = false
        // The push token and consent flag are static too, and are reset for the same reason as the
        // deep-link fields.
        AnalyticsTracker.fcmToken = null
        ConsentState.isIdentified = false
    }

    private fun accounts() = component.accountRepository.get()

    private fun launch(intent: Intent): MainActivity = launchMain(intent).get()

    /**
     * The explicit class starts MainActivity whatever the URI's scheme is.
     */
    private fun viewIntent(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, MainActivity::class.java)

    /**
     * Robolectric's WebView shadow records the last URL passed to loadUrl instead of loading it.
     */
    private fun WebViewActivity.loadedUrl(): String? = shadowOf(mWebView).lastLoadedUrl

    /** Cabinets opened here; closed after each test, so none is left listening for the broadcasts. */
    private val cabinets = mutableListOf<ActivityController<WebViewActivity>>()

    private fun openCabinet(intent: Intent = Intent(app, WebViewActivity::class.java)): WebViewActivity {
        // The controller is recorded before setup(), so stop() closes it even if setup throws.
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).also { cabinets.add(it) }.setup().get()
        // Returns only after the WebView has been given a URL, so callers can read it at once.
        waitFor { activity.loadedUrl() != null }
        return activity
    }

    @Test
    fun deepLinkIntentStoresUtmParametersAndOpensThePageInTheCabinet() {
        // A signed-in account is set up first, so the activity MainActivity starts next is the
        // cabinet that receives the link.
        accounts().addAccount("trader@example.com", "tok-1", TokenLifetime.REUSABLE, null)
        val link = "exampleapp://app/deposit?utm_source=news&utm_campaign=spring"

        val main = launch(viewIntent(link))

        // The bundle is already filled when launch returns, before any looper time passes.
        val campaign = DeepLinkUtils.campaignParams!!
        assertEquals("news", campaign.getString("utm_source"))
        assertEquals("spring", campaign.getString("utm_campaign"))
        assertEquals(link, campaign.getString("full_deeplink_part1"))
        // The deep-link event goes out half a second after the start screen is decided.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        val event = RecordingFirebaseAnalytics.last("deeplink_open")!!
        assertEquals("news", event.getString("utm_source"))
        assertEquals("1", event.getString("is_screen_open"))

        // nextStartedActivity is the intent MainActivity started, so building the cabinet from it
        // carries the link over.
        val web = openCabinet(shadowOf(main).nextStartedActivity)
        val url = web.loadedUrl()!!
        assertTrue(url, url.startsWith(backend.baseUrl + "en/"))
        // The link's path and query come after the language segment:
        // deposit?utm_source=news&utm_campaign=spring follows baseUrl + "en/".
        assertTrue(url, url.contains("deposit?utm_source=news&utm_campaign=spring"))
    }

    /**
     * The email and token travel as extras beside the auth URI, not inside it.
     */
    private fun crossAuth(email: String, token: String) =
        viewIntent("potrade://auth").putExtra("email", email).putExtra("token", token)

    @Test
    fun crossAuthUriSignsInAndKeepsAnExistingNonDemoSession() {
        // Without a path extra.
        val main = launch(crossAuth("trader@example.com", "tok-cross"))
        waitFor { accounts().isSignedIn }
        assertEquals("tok-cross", accounts().getPassword())
        assertEquals(TokenLifetime.REUSABLE, accounts().getTokenLifetime())
        waitFor { main.isFinishing }
        assertEquals(WebViewActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // A second cross-auth while signed in must leave the first session in place. There is no
        // event to wait on, so the test sleeps 200 ms and then idles before checking.
        launch(crossAuth("other@example.com", "tok-other"))
        Thread.sleep(200)
        idle()
        assertEquals("tok-cross", accounts().getPassword())
    }

    @Test
    fun crossAuthPathIsTheCabinetsFirstPageOnce() {
        val main = launch(crossAuth("trader@example.com", "tok-cross").putExtra("path", "withdrawal"))
        waitFor { main.isFinishing }
        val url = openCabinet(shadowOf(main).nextStartedActivity).loadedUrl()!!
        // The path extra becomes the first cabinet page, with analytics parameters such as gaid in
        // its query; the plain second cabinet then falls back to the cabinet page.
        assertTrue(url, url.startsWith(backend.baseUrl + "en/withdrawal?"))
        assertTrue(url, url.contains("gaid="))
        val next = openCabinet().loadedUrl()!!
        assertTrue(next, next.startsWith(backend.baseUrl + "en/cabinet?"))
    }

    @Test
    fun appsFlyerConversionWithDeepLinkIsStoredBroadcastAndOpenedOnce() {
        accounts().addAccount("trader@example.com", "tok-1", TokenLifetime.REUSABLE, null)
        // The cabinet is already open when the conversion arrives, so it has to react to the
        // broadcast while running.
        val web = openCabinet()
        val received = mutableListOf<String>()
        // The receiver collects actions so the test can assert exactly one conversion broadcast.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                received.add(intent.action!!)
            }
        }, IntentFilter("analyticsAppsflyerConversionReceived"))

        AppsFlyerListener(app).onConversionDataSuccess(
            mutableMapOf("af_status" to "Non-organic", "media_source" to "fb_ads", "campaign" to "spring", "deep_link_value" to "deposit")
        )

        waitFor { web.loadedUrl()!!.contains("/en/deposit?") }
        assertEquals(listOf("analyticsAppsflyerConversionReceived"), received)
        assertEquals("deposit", DeepLinkUtils.deepLink)
        // media_source and campaign become utm_source and utm_campaign. The whole map is also
        // stored as a query string in mutableMapOf's insertion order.
        assertEquals("utm_source=fb_ads&utm_campaign=spring", App.sharedPreferences.getString("apfl_utm_labels", null))
        assertEquals("af_status=Non-organic&media_source=fb_ads&campaign=spring", App.sharedPreferences.getString("apfl_url_info", null))
        assertEquals("fb_ads", DeepLinkUtils.campaignParams!!.getString("utm_source"))
        assertEquals("deposit", DeepLinkUtils.campaignParams!!.getString("full_deeplink_part1"))

        // Nothing opens the link a second time.
        web.mWebView.loadUrl("about:blank")
        // A fixed sleep plus idle gives any second load time to happen; one would replace the
        // blank page in the shadow's record.
        Thread.sleep(300)
        idle()
        assertEquals("about:blank", web.loadedUrl())
    }

    @Test
    fun aDeepLinkWithAPercentThatStartsNoEscapeIsKeptAsItCame() {
        // %25 and %20 are complete escapes, but the final % has nothing after it, so any decoding
        // attempt would not be clean; the stored link must match the input exactly.
        val link = "deposit?note=50%25%20off&rate=100%"
        AppsFlyerListener(app).onConversionDataSuccess(mutableMapOf("af_status" to "Non-organic", "deep_link_value" to link))
        assertEquals(link, DeepLinkUtils.deepLink)
    }

    @Test
    fun organicConversionStoresOrganicUtmLabelsForCabinetUrls() {
        // With Organic status, media_source is not used and fixed organic labels are stored
        // instead.
        AppsFlyerListener(app).onConversionDataSuccess(
            mutableMapOf("af_status" to "Organic", "media_source" to "ignored", "af_cost_model" to "cpi")
        )

        assertEquals("utm_source=organic&utm_medium=organic", App.sharedPreferences.getString("apfl_utm_labels", null))
        assertEquals("en", RecordingFirebaseAnalytics.last("af_data_detect")!!.getString("lang"))
        // withAnalyticsParams appends the stored labels to any cabinet URL.
        val url = component.analyticsTracker.get().withAnalyticsParams(backend.baseUrl + "en/cabinet")
        assertTrue(url, url.contains("utm_source=organic&utm_medium=organic"))
    }

    @Test
    fun screenViewsCarryConsentTokenLanguageAndAppsFlyerId() {
        // The token is delivered through the messaging service before launch, so the first screen
        // view already carries it as fcm_token.
        Robolectric.buildService(NotificationFirebaseMsgService::class.java).create().get().onNewToken("push-1")

        launch(launcherIntent())

        val view = RecordingFirebaseAnalytics.last("screen_view")!!
        assertEquals("/", view.getString("screen_class"))
        assertEquals("push-1", view.getString("fcm_token"))
        assertEquals("0", view.getString("consent_granted"))
        assertEquals("en", view.getString("lang"))
        assertEquals("1.290", view.getString("app_ver"))
        assertNotNull(view.getString("af_id"))
    }
}
