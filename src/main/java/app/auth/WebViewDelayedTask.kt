/*
 * A Runnable that performs one WebView step of WebViewActivity, chosen by its kind value. When the
 * WebView is not yet enabled, kind 2 can post a kind 1 task that loads the login page later.
 */
package app.auth

import android.os.Handler
import android.os.Looper
import app.deeplink.DeepLinkUtils
import com.evlemex.activities.WebViewActivity

/** Deferred WebView actions of [WebViewActivity], chosen by [kind]. */
internal class WebViewDelayedTask(
    private val activity: WebViewActivity,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> activity.exitPending = false
            1 -> activity.loadLoginPage()
            // With the WebView enabled, kind 2 loads the initial page at once; otherwise it
            // schedules a single login-page load one second later.
            2 -> {
                if (activity.webViewEnabled) {
                    if (DeepLinkUtils.fromDeepLink) {
                        // The flag is reset before loading, so the deep-link path runs once and
                        // the next kind 2 run calls loadInitialPage(true, true).
                        DeepLinkUtils.fromDeepLink = false
                        activity.mWebView.stopLoading()
                        activity.loadInitialPage(false, false)
                    } else {
                        activity.loadInitialPage(true, true)
                    }
                } else if (!activity.initialLoadScheduled) {
                    // The flag is set before posting, so repeated kind 2 runs queue at most one
                    // delayed kind 1 task.
                    activity.initialLoadScheduled = true
                    Handler(Looper.getMainLooper())
                        .postDelayed(WebViewDelayedTask(activity, 1), 1000L)
                }
            }
            else -> activity.mWebView.stopLoading()
        }
    }
}
