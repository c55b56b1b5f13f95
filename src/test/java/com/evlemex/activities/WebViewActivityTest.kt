/*
 * Exercises WebViewActivity against the stub backend. It covers how the activity loads the cabinet
 * for a signed-in account or the web login for a web-only one, and how its WebViewClient treats
 * page starts, link clicks, subresource requests and load errors. The backend rule runs first
 * (order 0) so the server exists when the WebViewActivities rule (order 1) opens cabinets. Most
 * tests take the client off the WebView's Robolectric shadow and call its callbacks directly, as
 * the page would, then read the started intent, the last loaded URL or an overlay's visibility.
 */
package com.evlemex.activities

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.account.TokenLifetime
import app.deeplink.DeepLinkUtils
import app.di.AppComponent
import app.locale.LanguageManager
import com.evlemex.App
import com.evlemex.R
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.StubBackendRule
import testing.WebViewActivities
import testing.idle
import testing.launchMain
import testing.waitFor

/** The web cabinet: its start, and how [app.auth.WebViewLinkClient] routes what the page does. */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    @get:Rule(order = 0)
    val backendRule = StubBackendRule()
    @get:Rule(order = 1)
    val cabinets = WebViewActivities()
    private val backend get() = backendRule.server
    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun start(intent: Intent): WebViewActivity = cabinets.start(intent)

    private fun accounts() = (app.generatedComponent() as AppComponent).accountRepository.get()

    /**
     * This is the URL last passed to loadUrl on the shadow. It stays null until the activity loads
     * a page.
     */
    private fun WebViewActivity.loadedUrl(): String? = shadowOf(mWebView).lastLoadedUrl

    private fun openCabinet(): WebViewActivity = cabinets.openCabinet()

    private fun WebViewActivity.client(): WebViewClient = shadowOf(mWebView).webViewClient

    private fun WebViewActivity.base(): String = loadedUrl()!!.substringBefore("/en/")

    /**
     * A minimal request for shouldInterceptRequest and onReceivedError. mainFrame decides whether
     * the client sees it as the page itself or as one of its resources.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    /**
     * Registers the user on the stub server, logs in with a form body over plain HTTP and pulls
     * the token out of the JSON reply with a regex. The !! makes it throw when the reply has no
     * token field.
     */
    private fun signIn(email: String, password: String): String {
        backend.addUser(email, password)
        val connection = URL(backend.baseUrl + "api/login").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write("email=$email&password=$password".toByteArray()) }
        val body = connection.inputStream.use { it.readBytes().decodeToString() }
        return Regex("\"token\":\"([^\"]+)\"").find(body)!!.groupValues[1]
    }

    @Test
    fun signedInStartLoadsTheCabinetWithTheSession() {
        val token = signIn("trader@example.com", "secret1")
        accounts().addAccount("trader@example.com", token, TokenLifetime.REUSABLE, null)
        // MainActivity picks the cabinet from the stored reusable account. Its started intent is
        // then handed to the rule, so WebViewActivity gets the same extras it would in the app.
        val main = launchMain().get()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component?.className)

        val activity = start(intent)
        // The cabinet URL is not loaded synchronously in onCreate, so the test polls for it.
        waitFor { activity.loadedUrl() != null }

        val url = activity.loadedUrl()!!
        assertTrue(url, url.startsWith("http://127.0.0.1:${backend.port}/en/cabinet?"))
        assertTrue(url, url.contains("gaid="))
        assertTrue(activity.webViewEnabled)
        assertTrue(activity.hasSessionCookie(url))
        // The stub server shows the cabinet to this session, and sends a page without it to the login.
        val withSession = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header are seen rather than the
        // login page's own response.
        withSession.instanceFollowRedirects = false
        withSession.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url))
        assertEquals(200, withSession.responseCode)
        val without = URL(url).openConnection() as HttpURLConnection
        without.instanceFollowRedirects = false
        assertEquals(302, without.responseCode)
        assertEquals("/en/login", without.getHeaderField("Location"))

        // Once the analytics info is ready the page is loaded again: a waiting deep link's page.
        DeepLinkUtils.deepLink = "cabinet/deposit"
        DeepLinkUtils.fromDeepLink = true
        // The broadcast tells the activity the analytics info is ready. The test expects a reload
        // to the waiting deep link's path, and expects fromDeepLink to be cleared once the link is
        // used.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("analyticsInfoReady"))
        waitFor { activity.loadedUrl()!!.contains("/en/cabinet/deposit?") }
        assertFalse(DeepLinkUtils.fromDeepLink)
    }

    @Test
    fun webOnlySessionLoadsTheWebLoginPage() {
        // FORCE_WEBVIEW with an empty token. The activity is started directly here, not through
        // MainActivity.
        accounts().addAccount("Acme Trade", "", TokenLifetime.FORCE_WEBVIEW, null)
        val activity = start(Intent(app, WebViewActivity::class.java))
        // The login page is loaded a second after the start.
        waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); activity.loadedUrl() != null }

        // webViewEnabled is false for this session, unlike for the signed-in cabinet above.
        assertFalse(activity.webViewEnabled)
        assertTrue(activity.loadedUrl(), activity.loadedUrl()!!.contains("/en/login?"))
        // Without a native session the cabinet's own login page is not routed to the native screens.
        activity.client().onPageStarted(activity.mWebView, activity.loadedUrl(), null)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun logoutLoginAndRegisterPagesGoBackToTheNativeScreens() {
        // Each pair is a cabinet path and the launchScreen extra expected on the MainActivity
        // intent it leads to; logout carries none. A fresh cabinet is opened for each path because
        // every route finishes the activity.
        for ((path, screen) in listOf("logout" to null, "login" to "login", "register" to "register")) {
            val activity = openCabinet()
            val url = activity.base() + "/en/$path"
            if (path == "login") {
                // The first login page after opening the cabinet goes back to the cabinet once.
                activity.client().onPageStarted(activity.mWebView, url, null)
                idle()
                assertNull(shadowOf(activity).nextStartedActivity)
                assertTrue(activity.loadedUrl()!!.contains("/en/cabinet?"))
            }

            // For login this is the second page start; for logout and register the first one
            // already leaves the cabinet.
            activity.client().onPageStarted(activity.mWebView, url, null)
            idle()

            val started = shadowOf(activity).nextStartedActivity
            assertEquals(path, MainActivity::class.java.name, started.component?.className)
            assertEquals(path, screen, started.getStringExtra("launchScreen"))
            // The loading overlay stays up while the activity finishes, and for all three paths
            // the stored account ends signed out.
            assertEquals(path, View.VISIBLE, activity.flLoadingOverlay.visibility)
            assertTrue(path, activity.isFinishing)
            assertFalse(path, accounts().isSignedIn)
        }
    }

    @Test
    fun linksStartTheIntentsTheClientBuilds() {
        val activity = openCabinet()
        val client = activity.client()
        val view = activity.mWebView
        // Pops the next intent the activity started. Each link check below consumes exactly one,
        // so a leftover intent would shift every later assertion.
        fun next() = shadowOf(activity).nextStartedActivity

        // true means the client handled the link itself. mailto and tel links become SENDTO and
        // DIAL intents with the URI unchanged.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:help@example.com"))
        next().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:help@example.com", it.dataString) }
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+100200300"))
        next().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+100200300", it.dataString) }
        assertTrue(client.shouldOverrideUrlLoading(view, "https://play.google.com/store/apps/details?id=org.example.app"))
        next().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("market://details?id=org.example.app", it.dataString) }
        // An .apk URL and a URL with openbrowser=1 both leave the cabinet as intents on the
        // unchanged URL.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/files/app.apk"))
        assertEquals("https://example.com/files/app.apk", next().dataString)
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/report?openbrowser=1"))
        next().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://example.com/report?openbrowser=1", it.dataString) }

        // An intent: URI in the form Intent.parseUri reads with URI_INTENT_SCHEME: the scheme and
        // package sit in the fragment, and S.browser_fallback_url is a URL-encoded string extra.
        val intentUrl = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
            "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscanner;end"
        assertTrue(client.shouldOverrideUrlLoading(view, intentUrl))
        next().let {
            assertEquals("zxing://scan/", it.dataString)
            assertEquals("com.example.scanner", it.`package`)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        // No app takes the intent: its browser fallback opens in the cabinet.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(view, intentUrl))
        // The fallback URL arrives decoded and is loaded in the WebView instead of starting
        // anything.
        assertEquals("https://example.com/scanner", activity.loadedUrl())
        shadowOf(app).checkActivities(false)

        // A cabinet page on the same host stays in the WebView: false is returned and no intent is
        // started.
        assertFalse(client.shouldOverrideUrlLoading(view, activity.base() + "/en/cabinet/deposit"))
        assertNull(next())

        // App links and Facebook pages open in their apps (or the browser), not in the cabinet.
        client.shouldInterceptRequest(view, request("https://t.me/example_channel"))
        // These come as subresource requests, not navigations. shouldInterceptRequest starts the
        // VIEW intent as a side effect, and its return value is not checked.
        next().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://t.me/example_channel", it.dataString) }
        client.shouldInterceptRequest(view, request("https://www.facebook.com/example"))
        assertEquals("https://www.facebook.com/example", next().dataString)
    }

    @Test
    fun languageSegmentSwitchesTheLanguage() {
        val activity = openCabinet()

        // A request path carrying the de segment switches the app language.
        activity.client().shouldInterceptRequest(activity.mWebView, request(activity.base() + "/de/cabinet"))

        // The new code must show up in LanguageManager, compared without regard to case, and must
        // be stored as the exact same string in app_language.
        assertTrue(LanguageManager.getLocalizationCode().equals("de", ignoreCase = true))
        assertEquals(LanguageManager.getLocalizationCode(), App.sharedPreferences.getString("app_language", null))
    }

    @Test
    fun hostLookupErrorShowsTheNetworkErrorOverlay() {
        val activity = openCabinet()
        // After a clean open the error overlay is hidden.
        assertEquals(View.GONE, activity.clNetworkErrorOverlay.visibility)
        val lookupFailed = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        // an image of the page that fails leaves the page alone
        activity.client().onReceivedError(activity.mWebView, request("https://images.example/logo.png", mainFrame = false), lookupFailed)
        assertEquals(View.GONE, activity.clNetworkErrorOverlay.visibility)

        // This request uses the loaded page URL as a main-frame request, so the same host-lookup
        // error now counts as the page failing.
        activity.client().onReceivedError(activity.mWebView, request(activity.loadedUrl()!!), lookupFailed)
        assertEquals(View.VISIBLE, activity.clNetworkErrorOverlay.visibility)

        // Retry hides the overlay and reloads the WebView exactly once.
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(View.GONE, activity.clNetworkErrorOverlay.visibility)
        assertEquals(1, shadowOf(activity.mWebView).reloadInvocations)
    }
}
