/*
 * Routes a WebView's navigation between web pages and the native app. Page starts and history
 * updates for logout, login and register URLs that carry a session cookie either hand off to
 * native screens or show the loading overlay. When a cabinet page finishes, the client records
 * login state in preferences and identifies the user to Customer.io once. App links, store links,
 * APKs, mailto, tel and intent URLs go to other apps instead of loading. Main-frame requests are
 * also scanned for language path segments. All state lives on the activity, in
 * App.sharedPreferences and in singleton objects that the rest of the app shares.
 */
package app.auth

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.core.content.edit

import com.google.firebase.crashlytics.FirebaseCrashlytics

import com.evlemex.App
import com.evlemex.R
import com.evlemex.activities.MainActivity
import com.evlemex.activities.WebViewActivity

import app.tasks.SwitchRunnable
import app.consent.ConsentState
import app.deeplink.AnalyticsTracker
import app.deeplink.DeviceRegistry
import app.locale.ExternalAppResolver
import app.locale.ExternalLinkHelper
import app.locale.LanguageManager
import app.notifications.NotificationPermissions
import app.tasks.ActionTask

import io.customer.sdk.CustomerIO

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * Every decision reads or writes state on the passed activity, so one client serves exactly one
 * WebViewActivity.
 */
class WebViewLinkClient(private val activity: WebViewActivity) : WebViewClient() {

    private val appLinkPrefixes = arrayOf(
        "tg://",
        "/t.me/",
        "/chat.whatsapp.com/",
        "/discord.gg/",
        "/www.instagram.com/",
        "/instagram.com/",
        "/twitter.com/",
        "/www.youtube.com/",
        "/youtube.com/",
        "/www.tiktok.com/",
        "/tiktok.com/",
    )

    /**
     * Each branch needs webViewEnabled and a session cookie for the URL; when takes the first
     * match, so a URL containing both "/login" and "/register" goes to the login screen.
     */
    override fun onPageStarted(webView: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(webView, url, favicon)
        // A null URL becomes empty and matches no branch.
        val currentUrl = url ?: ""

        when {
            activity.webViewEnabled && currentUrl.contains("/logout") && activity.hasSessionCookie(currentUrl) -> {
                activity.showLoadingOverlay()
                activity.navigateToScreen(LaunchScreen.INTRO, true)
            }

            activity.webViewEnabled && currentUrl.contains("/login") && activity.hasSessionCookie(currentUrl) -> {
                // skipLoginScreen is a one-shot flag, cleared before the cabinet load so the next
                // /login start goes to the native login screen.
                if (activity.skipLoginScreen) {
                    activity.skipLoginScreen = false
                    webView.stopLoading()
                    activity.loadCabinetPage()
                } else {
                    activity.showLoadingOverlay()
                    activity.navigateToScreen(LaunchScreen.LOGIN, true)
                }
            }

            activity.webViewEnabled && currentUrl.contains("/register") && activity.hasSessionCookie(currentUrl) -> {
                activity.showLoadingOverlay()
                activity.navigateToScreen(LaunchScreen.REGISTER, true)
            }
        }
    }

    /**
     * Uses the same three conditions as onPageStarted but only shows the overlay, because this
     * callback also fires for history changes that start no page load.
     */
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        val currentUrl = url ?: ""
        val needsOverlay =
            (activity.webViewEnabled && currentUrl.contains("/logout") && activity.hasSessionCookie(
                currentUrl
            )) ||
                    (activity.webViewEnabled && currentUrl.contains("/login") && activity.hasSessionCookie(
                        currentUrl
                    )) ||
                    (activity.webViewEnabled && currentUrl.contains("/register") && activity.hasSessionCookie(
                        currentUrl
                    ))

        if (needsOverlay) activity.showLoadingOverlay()

        super.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onPageFinished(webView: WebView, url: String?) {
        super.onPageFinished(webView, url)

        // The match is case-sensitive and can occur anywhere in the URL, including the query.
        if (url?.contains("cabinet") == true) {
            if (!activity.webViewEnabled) {
                // commit = true writes synchronously, so the flag is on disk before any later
                // read.
                App.sharedPreferences.edit(commit = true) { putBoolean("user_login", true) }
            }

            // A demo cabinet page with a session cookie leaves login_completed untouched, so a
            // later real login still runs the first-login steps.
            if (activity.webViewEnabled &&
                url.contains("/try-demo") &&
                activity.hasSessionCookie(url)
            ) {
                // skip login_completed on demo try
            } else if (!App.sharedPreferences.getBoolean(
                    "login_completed",
                    false
                )
            ) {
                // login_completed is set only once; later cabinet pages skip this block.
                App.sharedPreferences.edit(commit = true) {
                    putBoolean("login_completed", true)
                }
                if (App.sharedPreferences.getBoolean(
                        "login_reminder_notif_now",
                        false
                    )
                ) {
                    NotificationPermissions.isPermissionGranted(activity)
                }
            }

            // The deposit flow ends as soon as any cabinet page other than deposit step 1
            // finishes.
            if (activity.depositFlow && !url.contains("/deposit-step-1")) {
                activity.depositFlow = false
            }

            if (!ConsentState.consentGranted) {
                val cookies = activity.cookieManager.getCookie(url)
                val email =
                    cookies?.split(";")?.find { it.contains("user_email") }?.split("=")?.getOrNull(
                        1
                    )
                if (email != null) {
                    try {
                        val decodedEmail = URLDecoder.decode(email, "UTF-8")
                        // The flag is set before identify, so after one decoded email this block
                        // never runs again; a token that is still null at that moment is not
                        // registered by this path.
                        ConsentState.consentGranted = true
                        CustomerIO.instance().identify(decodedEmail)
                        AnalyticsTracker.fcmToken?.let {
                            // DeviceRegistry.tokenRegistered keeps the device token from being
                            // registered twice.
                            if (!DeviceRegistry.tokenRegistered) {
                                CustomerIO.instance().registerDeviceToken(it)
                                DeviceRegistry.tokenRegistered = true
                            }
                        }
                    } catch (e: UnsupportedEncodingException) {
                        e.message
                    }
                }
            }
        }

        // This runs for every finished page, cabinet or not, while the overlay is visible.
        if (activity.flLoadingOverlay.visibility == View.VISIBLE) {
            activity.handler.apply {
                // Clearing every pending callback on the shared handler means repeated finishes
                // leave only the newest task, due 2.5 s after the last one.
                removeCallbacksAndMessages(null)
                postDelayed(WebViewOverlayTask(activity, 2), 2500L)
            }
        }
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        when (errorCode) {
            WebViewClient.ERROR_UNSUPPORTED_SCHEME -> {
                // An unsupported scheme is offered to any installed activity that can view it, and
                // otherwise to ExternalAppResolver; a toast appears only when both fail.
                val packageManager = App.instance.packageManager
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl))
                val activities = packageManager.queryIntentActivities(intent, 0)
                // open the url in an app that can handle it, otherwise try the fallback handler
                if (activities.isNotEmpty()) {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl))
                    activity.startActivity(browserIntent)
                } else {
                    if (!ExternalAppResolver.handleFailedUrl(activity, failingUrl)) {
                        Toast.makeText(
                            App.instance,
                            App.instance.getString(R.string.something_wrong),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                // After the hand-off the failed load is stopped and the cabinet page is loaded, so
                // the WebView does not stay on the error page.
                view.stopLoading()
                view.reload()
                activity.loadCabinetPage()
            }

            WebViewClient.ERROR_HOST_LOOKUP -> {
                // The network error overlay is only shown here, never hidden.
                view.stopLoading()
                activity.clNetworkErrorOverlay.visibility = View.VISIBLE
            }

            else -> super.onReceivedError(view, errorCode, description, failingUrl)
        }
    }

    /**
     * WebView calls this off the UI thread, so activity work is posted with runOnUiThread. The
     * method always returns super, so the request still loads in the WebView; the routing below
     * runs alongside the load.
     */
    override fun shouldInterceptRequest(webView: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()

        if (request.isForMainFrame) {
            val handled = when {
                // app links
                appLinkPrefixes.any { url.contains(it) } -> {
                    activity.runOnUiThread(ActionTask(10, activity, url))
                    true
                }

                url.contains("facebook.com/") -> {
                    activity.runOnUiThread(SwitchRunnable(12, activity, url))
                    true
                }

                // google play or market
                url.startsWith("https://play.google.com/") || url.startsWith("market://") -> {
                    ExternalLinkHelper.openStoreLink(activity, url)
                    true
                }

                // .apk
                url.endsWith(".apk") -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(intent)
                    true
                }

                else -> false
            }

            if (handled) {
                // WebViewDelayedTask is queued only when one of the branches above took the URL.
                activity.runOnUiThread(WebViewDelayedTask(activity, 3))
            }
        }

        // localization
        if (request.isForMainFrame) {
            // An empty localizationCode counts as no saved language.
            val codeSet = LanguageManager.localizationCode.isNotEmpty()
            val languages = LanguageManager.languages

            // if code is already set, prevent changing the code by url segments
            if (codeSet) {
                val code = LanguageManager.localizationCode
                val matching = languages.firstOrNull {
                    it.code.equals(code, ignoreCase = true)
                }
                // If the URL already carries the saved language's segment, nothing is changed.
                if (matching != null && url.contains("/${matching.pathSegment}/")) {
                    return super.shouldInterceptRequest(webView, request)
                }
            }

            // For extra languages only the cached code changes, and the last match wins; a
            // main-language match below overwrites it.
            for (lang in LanguageManager.extraLanguages) {
                if (url.contains("/${lang.pathSegment}/")) {
                    LanguageManager.cachedCode = lang.code
                }
            }

            // The first language in list order whose "/segment/" appears in the URL wins and
            // becomes the saved code.
            val lang = languages.firstOrNull { url.contains("/${it.pathSegment}/") }
            if (lang != null) {
                LanguageManager.cachedCode = lang.code
                LanguageManager.setLocalizationCode(lang.code)
                if (App.sharedPreferences.getBoolean("login_reminder_notif_now", false)) {
                    MainActivity.loginReminderPending = true
                }
            }
        }

        return super.shouldInterceptRequest(webView, request)
    }

    /**
     * Returning true cancels the WebView load and false lets it proceed.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // extract or parse intents
        if (url.isEmpty()) return false

        // Any exception from startActivity falls back to loading fallbackUrl in the WebView when
        // one is given; otherwise it is dropped.
        fun launchIntentOrUrl(intent: Intent, fallbackUrl: String? = null) {
            try {
                activity.startActivity(intent)
            } catch (e: Exception) {
                fallbackUrl?.let { view.loadUrl(it) }
            }
        }

        // Loading a data:text/html URL is always cancelled.
        if (url.startsWith("data:text/html")) return true

        if (url.startsWith("https://www.binance.com/payment/secpay")) {
            try {
                val retURL = url.substring(11)
                activity.startActivity(
                    Intent.parseUri(
                        "intent://app$retURL#Intent;scheme=https;package=com.binance.dev;end",
                        Intent.URI_INTENT_SCHEME
                    )
                )
                return true
            } catch (e: Exception) {
                try {
                    // If the app intent fails, the resolver is tried with a fixed scheme string,
                    // and the page opens in a browser only when the resolver returns false; the
                    // load is cancelled either way.
                    if (!ExternalAppResolver.handleFailedUrl(activity, "fake_scheme_binance://")) {
                        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        launchIntentOrUrl(browserIntent)
                    }
                    return true
                } catch (e2: Exception) {
                    return true
                }
            }
        }

        // Any exception below, such as a malformed URI, cancels the load rather than letting the
        // WebView try it.
        try {
            when {
                // open in external browser
                url.contains("openbrowser=1") || url.contains(".xlsx") -> {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(browserIntent)
                    return true
                }

                // google play or market
                url.startsWith("https://play.google.com/") || url.startsWith("market://") -> {
                    ExternalLinkHelper.openStoreLink(activity, url)
                    return true
                }

                // .apk
                url.endsWith(".apk") -> {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    activity.startActivity(intent)
                    return true
                }

                // email
                url.startsWith("mailto:") -> {
                    val emailIntent = Intent(Intent.ACTION_SENDTO).apply { data = Uri.parse(url) }
                    try {
                        // A missing mail app is reported to Crashlytics and the load is still
                        // cancelled.
                        view.context.startActivity(emailIntent)
                    } catch (e: ActivityNotFoundException) {
                        val key = "WebViewActivity: shouldOverrideUrlLoading ActivityNotFoundException for url: " +
                            url + ", msg: " + e.message
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                    return true
                }

                // phone dialer
                url.startsWith("tel:") -> {
                    val dialIntent = Intent(Intent.ACTION_DIAL).apply { data = Uri.parse(url) }
                    try {
                        // A missing dialer is also reported to Crashlytics, and the tel: URL never
                        // loads in the WebView.
                        view.context.startActivity(dialIntent)
                    } catch (e: ActivityNotFoundException) {
                        val key = "WebViewActivity: shouldOverrideUrlLoading ActivityNotFoundException for url: " +
                            url + ", msg: " + e.message
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                    return true
                }

                // intents
                !url.startsWith("intent:") -> {
                    when {
                        url.startsWith("http://") -> return false
                        url.startsWith("https://") -> return false
                        else -> {
                            launchIntentOrUrl(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                            return true
                        }
                    }
                }

                else -> {
                    // An intent: URL is parsed and limited to browsable targets, and its
                    // browser_fallback_url extra is loaded in the WebView if the launch fails.
                    val intent = restrictToBrowsable(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
                    val fallback = intent.getStringExtra("browser_fallback_url")
                    launchIntentOrUrl(intent, fallback)
                    return true
                }
            }
        } catch (e: Exception) {
            return true
        }
    }

    /**
     * Adding BROWSABLE limits the targets to activities that accept browsable intents. Clearing
     * the component and selector makes Android resolve the intent only from its action, data and
     * categories. The mask clears the four URI-grant flags and keeps every other flag bit as it
     * is.
     */
    private fun restrictToBrowsable(intent: Intent): Intent {
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.component = null
        intent.selector = null
        intent.flags = intent.flags and (
            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
            ).inv()
        return intent
    }

    override fun onReceivedError(
        view: WebView,
        req: WebResourceRequest,
        rerr: WebResourceError,
    ) {
        // This overload exists only from API 23, so older devices rely on the four-argument
        // callback alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        // an image or script that fails leaves the page that loaded
        if (!req.isForMainFrame) return
        val errorCode = rerr.errorCode
        val errorDescription = rerr.description.toString()
        val failingUrl = req.url.toString()
        // Main-frame errors are passed to the older overload, so unsupported schemes and
        // host-lookup failures are handled the same way on every API level.
        onReceivedError(view, errorCode, errorDescription, failingUrl)
    }
}
