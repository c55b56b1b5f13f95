/*
 * Hosts the web cabinet in a WebView and ties it to the native session. onCreate wires the view's
 * settings, its link, chrome and download clients, the analytics broadcasts and back handling,
 * then copies the native session cookie into the cookie store and runs WebViewDelayedTask with
 * kind 2. From then on pages load only through viewModel.pageUrl, which a collector turns into
 * loadUrl while the activity is started. The flags are public fields that the helpers, each given
 * this activity, can reach, and the Handler posts those helpers with delays until onDestroy drops
 * every pending post.
 */
package com.evlemex.activities

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.auth.AnalyticsReceiver
import app.auth.BaseActivity
import app.auth.CustomChromeClient
import app.auth.DownloadHandler
import app.auth.LaunchScreen
import app.auth.ReviewTaskCompleteListener
import app.auth.WebViewDelayedTask
import app.auth.WebViewLinkClient
import app.auth.WebViewModel
import app.auth.WebViewOverlayTask
import app.deeplink.DeepLinkUtils
import blob.BlobDownloader
import com.evlemex.R
import com.evlemex.customViews.AdvancedWebView
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.coroutines.launch

/**
 * The web cabinet: a WebView whose links [WebViewLinkClient] routes, with loading and
 * network-error overlays, downloads, camera permission for pages and the in-app review.
 */
class WebViewActivity : BaseActivity() {

    /**
     * Created lazily on first access and kept across configuration changes by the activity's
     * ViewModelStore.
     */
    val viewModel: WebViewModel by viewModels()

    /**
     * Main-looper handler for the delayed tasks; onDestroy clears all its callbacks, so none runs
     * after the activity is gone.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Process-wide cookie store shared by every WebView; the session cookie written in onCreate is
     * what hasSessionCookie later reads.
     */
    val cookieManager: CookieManager = CookieManager.getInstance()

    /**
     * Assigned in onCreate from the layout, so reading these views before setContentView throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mWebView: AdvancedWebView
    lateinit var flLoadingOverlay: View
    lateinit var clNetworkErrorOverlay: View

    /** True with a native session: the cabinet's login, register and logout pages go to the native screens. */
    var webViewEnabled = false
    /** Lets the first login page after loading the cabinet go back to the cabinet once. */
    var skipLoginScreen = false
    var initialLoadScheduled = false
    var depositFlow = false
    /**
     * Set by the first back press that has no WebView history; a back press while it is still true
     * finishes the activity.
     */
    var exitPending = false
    /**
     * Guards navigateToScreen, so only the first call while it is false starts MainActivity.
     */
    var overlayPending = false

    /**
     * The launcher callback grants exactly these resources to pendingPermissionRequest, so both
     * fields must be set before activityResultLauncher is launched.
     */
    var pendingPermissions: Array<String> = emptyArray()
    var pendingPermissionRequest: PermissionRequest? = null
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started; the request is cleared after the answer so a later result cannot
     * answer it twice.
     */
    val activityResultLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) pendingPermissionRequest?.grant(pendingPermissions) else pendingPermissionRequest?.deny()
            pendingPermissionRequest = null
        }

    /**
     * Built with this activity, registered for two local actions in onCreate and unregistered in
     * onDestroy.
     */
    private val analyticsReceiver = AnalyticsReceiver(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        mWebView = findViewById(R.id.webView)
        flLoadingOverlay = findViewById(R.id.flLoadingOverlay)
        clNetworkErrorOverlay = findViewById(R.id.clNetworkErrorOverlay)
        // Retry hides the error overlay and reloads whatever page the WebView last tried.
        findViewById<View>(R.id.retryButton).setOnClickListener {
            clNetworkErrorOverlay.visibility = View.GONE
            mWebView.reload()
        }

        // With multiple windows supported, window.open calls from scripts reach the chrome
        // client's onCreateWindow instead of replacing the current page.
        mWebView.settings.javaScriptEnabled = true
        mWebView.settings.domStorageEnabled = true
        mWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        mWebView.settings.setSupportMultipleWindows(true)
        // Third-party cookies must be enabled per WebView; accepting cookies alone does not cover
        // cookies set by other hosts' frames.
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(mWebView, true)
        mWebView.webViewClient = WebViewLinkClient(this)
        mWebView.webChromeClient = CustomChromeClient(this)
        // One BlobDownloader serves both paths: pages call it from JavaScript under the name
        // DownloadBlobWebInterface, and DownloadHandler gets the same instance for downloads that
        // AdvancedWebView reports.
        val blobDownloader = BlobDownloader(this)
        mWebView.addJavascriptInterface(blobDownloader, "DownloadBlobWebInterface")
        mWebView.setListener(DownloadHandler(mWebView, blobDownloader, this))

        LocalBroadcastManager.getInstance(this).registerReceiver(
            analyticsReceiver,
            IntentFilter().apply {
                addAction("analyticsInfoReady")
                addAction("analyticsAppsflyerConversionReceived")
            }
        )

        // Back first walks the WebView history. With none left, the first press sets exitPending,
        // shows a toast and posts WebViewDelayedTask kind 0 for 2000 ms, and a second press while
        // exitPending is still true finishes the activity.
        onBackPressedDispatcher.addCallback(this) {
            when {
                mWebView.canGoBack() -> mWebView.goBack()
                exitPending -> finish()
                else -> {
                    exitPending = true
                    Toast.makeText(this@WebViewActivity, R.string.press_back_again, Toast.LENGTH_SHORT).show()
                    handler.postDelayed(WebViewDelayedTask(this@WebViewActivity, 0), 2000L)
                }
            }
        }

        // repeatOnLifecycle cancels the collector when the activity stops and starts it again on
        // start, so URLs are loaded only while the activity is visible.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.pageUrl.collect { mWebView.loadUrl(it) }
            }
        }
        lifecycleScope.launch {
            // The native session reaches the cabinet as its session cookie.
            val sessionCookie = viewModel.sessionCookie()
            // A null cookie means no native session: nothing is written and webViewEnabled stays
            // false.
            if (sessionCookie != null) {
                cookieManager.setCookie(viewModel.webBase(), sessionCookie)
                // flush writes the cookie to persistent storage at once rather than waiting for
                // the store's own sync.
                cookieManager.flush()
            }
            // Set before kind 2 runs, so that task sees the final value.
            webViewEnabled = sessionCookie != null
            // Called directly on the main thread rather than posted, after the cookie is already
            // in the store.
            WebViewDelayedTask(this@WebViewActivity, 2).run()
        }
    }

    override fun onDestroy() {
        // Unregistering and clearing posts before super ensures no broadcast or delayed task
        // reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(analyticsReceiver)
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * getCookie returns every cookie for the URL as one "name=value; name2=value2" string, or null
     * when there are none. The check looks for the session cookie's name followed by '='; for
     * example, a null result gives false.
     */
    fun hasSessionCookie(url: String): Boolean =
        cookieManager.getCookie(url)?.contains("${WebViewModel.SESSION_COOKIE}=") == true

    fun showLoadingOverlay() {
        flLoadingOverlay.visibility = View.VISIBLE
    }

    /** Goes back to the native [screen]; [signOut] ends the native session first. */
    fun navigateToScreen(screen: LaunchScreen, signOut: Boolean) {
        // Later calls return at once, so a second redirect from the page cannot start MainActivity
        // twice.
        if (overlayPending) return
        overlayPending = true
        // If finish destroys the activity first, onDestroy removes this post.
        handler.postDelayed(WebViewOverlayTask(this, 0), 1000L)
        if (signOut) viewModel.signOut()
        val intent = Intent(this, MainActivity::class.java)
        // INTRO adds no extra, so MainActivity receives no launchScreen value.
        when (screen) {
            LaunchScreen.LOGIN -> intent.putExtra("launchScreen", "login")
            LaunchScreen.REGISTER -> intent.putExtra("launchScreen", "register")
            LaunchScreen.INTRO -> {}
        }
        startActivity(intent)
        // Finishing keeps the cabinet off the back stack behind the native screen.
        finish()
    }

    fun loadCabinetPage() = viewModel.openPage("cabinet")

    fun loadLoginPage() = viewModel.openPage("login")

    /**
     * Opens a saved cross-auth path (once), else the cabinet, or the deep link's page when [cabinet]
     * is false and a deep link waits.
     */
    fun loadInitialPage(skipLogin: Boolean, cabinet: Boolean) {
        skipLoginScreen = skipLogin
        // savedLink is read and cleared in one step, so a cross-auth path is opened at most once.
        // For example, with savedLink "x" the first call opens "x"; the next call with no saved
        // link and cabinet false opens deepLink, or "cabinet" when that is null.
        val crossAuthPath = DeepLinkUtils.savedLink.also { DeepLinkUtils.savedLink = null }
        viewModel.openPage(crossAuthPath ?: if (cabinet) "cabinet" else DeepLinkUtils.deepLink ?: "cabinet")
    }

    fun requestInAppReview() {
        val reviewManager = ReviewManagerFactory.create(this)
        // requestReviewFlow runs asynchronously; the listener gets the finished task together with
        // the manager that can launch the flow.
        reviewManager.requestReviewFlow().addOnCompleteListener(ReviewTaskCompleteListener(reviewManager, this))
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This is the older permission callback, separate from activityResultLauncher. A denial
        // leaves pendingDownload in place, so a later grant under the same code can still run it.
        if (requestCode == 51432 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            AdvancedWebView.pendingDownload?.run()
            AdvancedWebView.pendingDownload = null
        }
    }
}
