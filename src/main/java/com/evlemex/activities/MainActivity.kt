/*
 * Localizes the activity from a saved language preference, then keeps the splash screen up while
 * the view model reports loading and subscribes to its start, login and first-launch flows. After
 * the layout is inflated, the launching intent is routed. Auth URIs go to handleAuthIntent, which
 * hands email and token to the view model on an IO coroutine. Other URIs record Customer.io open
 * metrics, capture UTM parameters and open a deep link. onNewIntent repeats that routing, and the
 * static loginReminderPending flag, read in onResume, triggers a one-time notification prompt.
 */
package com.evlemex.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.viewModelScope
import androidx.navigation.fragment.NavHostFragment
import app.auth.BaseActivity
import app.auth.LaunchScreen
import app.auth.MainViewModel
import app.auth.NavDestinationListener
import app.bootstrap.AppBootstrapHelper
import remoteconfig.RemoteConfigManager
import app.deeplink.AnalyticsTracker
import app.deeplink.DeepLinkUtils
import app.deeplink.DeepLinkUtils2
import app.lifecycle.FlowCollector
import app.locale.LocalizedContextWrapper
import app.notifications.NotificationPermissions
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider
import app.ui2.ActivityNavigation
import com.evlemex.App
import com.evlemex.R
import io.customer.sdk.CustomerIO
import io.customer.sdk.data.request.MetricEvent
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Host activity: shows the splash screen, handles deep links and hosts the navigation graph.
 */
class MainActivity : BaseActivity() {

    /**
     * Assigned in onCreate after setContentView; as a lateinit, reading it before then throws.
     */
    private lateinit var navHostFragment: NavHostFragment

    private val viewModel: MainViewModel by viewModels()

    var bootstrapped = false

    @Inject
    lateinit var bootstrapHelper: AppBootstrapHelper

    /**
     * Used at the start of onCreate, so it must be injected by then or the lateinit access throws.
     */
    @Inject
    lateinit var remoteConfig: RemoteConfigManager

    /**
     * Removes the splash view when the animator ends; Animator also calls onAnimationEnd after a
     * cancel, so a cancelled slide still removes it.
     */
    class DismissOnAnimationEnd(val splashScreenView: SplashScreenViewProvider) :
        Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {
            splashScreenView.remove()
        }
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
    }

    class DismissOnAnimationEndAlt(val splashScreenView: SplashScreenViewProvider) :
        Animator.AnimatorListener {
        override fun onAnimationStart(animator: Animator) {}
        override fun onAnimationEnd(animator: Animator) {
            splashScreenView.remove()
        }
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationRepeat(animator: Animator) {}
    }

    /**
     * Runs before onCreate, so the locale is in place before setContentView loads resources.
     */
    override fun attachBaseContext(newBase: Context) {
        val prefs = App.sharedPreferences
        val languageCode = prefs.getString("app_language", "")
        // A missing key yields the default "", and whitespace-only values are blank too, so both
        // keep the device configuration.
        val localizedContext = if (languageCode != null && languageCode.isBlank()) {
            // Empty string means system default
            LocalizedContextWrapper(newBase)
        } else {
            val config = newBase.resources.configuration
            // Example: "fr" builds Locale("fr"), makes it the process default and sets it on
            // config, and createConfigurationContext returns a context whose resources resolve
            // French strings.
            if (languageCode != "") {
                val locale = Locale(languageCode ?: "")
                Locale.setDefault(locale)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    config.setLocale(locale)
                } else {
                    config.setLocale(locale)
                }
            }
            LocalizedContextWrapper(newBase.createConfigurationContext(config))
        }
        super.attachBaseContext(localizedContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        remoteConfig.initialize()

        // Installs the splash screen for this SDK level (the Android 12+ API where it exists).
        val splashScreen: SplashScreen = installSplashScreen()

        // The condition is re-checked before each frame, so the splash stays while
        // loadingState.value is true and exits once it turns false.
        splashScreen.setKeepOnScreenCondition { viewModel.loadingState.value }

        // Exit animation of the splash screen (Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Once an exit listener is set, the library leaves removal to the app, so
            // DismissOnAnimationEnd must call remove() or the splash view stays on top. The slide
            // moves the view from 0 up by its full height over 1000 ms.
            splashScreen.setOnExitAnimationListener { splashScreenView ->
                val slideUp = ObjectAnimator.ofFloat(
                    splashScreenView.view,
                    View.TRANSLATION_Y,
                    0f,
                    -splashScreenView.view.height.toFloat(),
                )
                slideUp.duration = 1000
                // Remove the splash screen once the animation is done
                slideUp.addListener(DismissOnAnimationEnd(splashScreenView))
                slideUp.start()
            }
        }

        // Each start event stores its negation in linkFlagTwo. linkFlagOne, raised when a deep
        // link is opened below, makes the next event log deeplink_open once and then clears, so
        // one link gives one analytics event.
        FlowCollector.collectWhenStarted(this, viewModel.startEvent) { event ->
            DeepLinkUtils.linkFlagTwo = !event

            if (DeepLinkUtils.linkFlagOne) {
                DeepLinkUtils.linkFlagOne = false
                AnalyticsTracker.logEvent("deeplink_open", null, event)
            }
        }

        // A login event leaves this activity for the web view screen and finishes it.
        FlowCollector.collectWhenStarted(this, viewModel.loginEvent) {
            ActivityNavigation.openWebViewAndFinish(this@MainActivity)
        }

        // On first launch the reminder is set with false, the same call made after notification
        // permission is granted.
        FlowCollector.collectWhenStarted(this, viewModel.firstLaunch) {
            NotificationPermissions.setReminder(this@MainActivity, false)
        }

        setContentView(R.layout.activity_main)

        // Needs the inflated layout, so it must follow setContentView; the cast throws if that id
        // is not a NavHostFragment.
        navHostFragment =
            supportFragmentManager.findFragmentById(R.id.myNavHostFragment) as NavHostFragment

        // Only intents carrying a data URI are routed; scheme and host choose between the auth
        // handoff and the deep-link path.
        intent.data?.let { uri ->
            if (uri.scheme == "potrade" && uri.host == "auth") {
                handleAuthIntent(intent)
            } else {
                if (intent.extras != null) {
                    val deliveryToken = intent.extras!!.getString("CIO-Delivery-Token")
                    val deliveryId = intent.extras!!.getString("CIO-Delivery-ID")

                    // The open metric is sent only when both push values are present and
                    // non-empty; a null or empty value skips tracking.
                    if (deliveryToken?.isNotEmpty() == true && deliveryId?.isNotEmpty() == true) {
                        CustomerIO.instance().trackMetric(deliveryId, MetricEvent.opened, deliveryToken)
                    }
                }

                // When extractDeepLink returns null, the whole URI string is opened as the path.
                val deepLinkPath = DeepLinkUtils.extractDeepLink(uri.toString()) ?: uri.toString()

                DeepLinkUtils.captureUtmParams(uri.toString())

                // Raised before opening the link so the next start event logs deeplink_open.
                DeepLinkUtils.linkFlagOne = true

                DeepLinkUtils2.openDeepLink(deepLinkPath)
            }
        }

        // "login" goes to detailsFragment, "register" to registerFragment, and any other value
        // maps to INTRO, which stays on the start destination.
        intent.extras?.let { extras ->
            extras.getString("launchScreen")?.let { launchScreen ->
                val launchScreenEnum = when (launchScreen) {
                    "login" -> LaunchScreen.LOGIN
                    "register" -> LaunchScreen.REGISTER
                    else -> LaunchScreen.INTRO
                }

                try {
                    when (launchScreenEnum) {
                        LaunchScreen.INTRO -> {}
                        LaunchScreen.LOGIN -> navHostFragment.navController.navigate(R.id.detailsFragment, null)
                        LaunchScreen.REGISTER -> navHostFragment.navController.navigate(R.id.registerFragment, null)
                    }
                    // Removing the extra stops a recreated activity, which gets the same intent
                    // back, from navigating again; if navigate throws, the extra stays.
                    intent.removeExtra("launchScreen")
                } catch (ex: Exception) {
                }
            }
        }

        val navController = navHostFragment.navController
        val navDestinationListener = NavDestinationListener(this@MainActivity)
        // NavController calls the listener at once with the current destination, then on each
        // later change.
        navController.addOnDestinationChangedListener(navDestinationListener)
    }

    private fun handleAuthIntent(intent: Intent) {
        // Both email and token are required; if either is missing the intent is ignored, while
        // path may be null.
        val email = intent.getStringExtra("email") ?: return
        val token = intent.getStringExtra("token") ?: return
        val path = intent.getStringExtra("path")

        // Runs in viewModelScope on Dispatchers.IO, so the call outlives activity recreation and
        // is cancelled only when the view model is cleared.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            viewModel.trySetCrossAuth(path, email, token)
        }
    }

    /**
     * Handles intents delivered to the running instance with the same URI routing, but without
     * Customer.io metrics or launchScreen navigation.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        intent?.data?.let { uri ->
            if (uri.scheme == "potrade" && uri.host == "auth") {
                handleAuthIntent(intent)
            } else {
                val deepLinkPath = DeepLinkUtils.extractDeepLink(uri.toString()) ?: uri.toString()

                DeepLinkUtils.captureUtmParams(uri.toString())

                DeepLinkUtils.linkFlagOne = true

                DeepLinkUtils2.openDeepLink(deepLinkPath)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 1001) {
            // An empty result, as when the request is interrupted, counts as denied and requests
            // the permission again.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                NotificationPermissions.setReminder(App.appContext, false)
            } else {
                NotificationPermissions.requestPermissions(App.appContext)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Cleared before prompting, so one pending flag gives one permission request and one
        // reminder, and only while the preference is also true.
        if (loginReminderPending && App.sharedPreferences.getBoolean("login_reminder_notif_now", false)) {
            loginReminderPending = false
            NotificationPermissions.requestPermissions(this)
            NotificationPermissions.setReminder(this, true)
        }
    }

    companion object {
        /**
         * Static, so it is shared across instances and resets to false only when the process
         * restarts.
         */
        var loginReminderPending = false
    }
}
