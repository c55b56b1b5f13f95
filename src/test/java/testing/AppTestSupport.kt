/*
 * What the Robolectric tests share: the stub backend (stubs/backend) started for each test, the main
 * looper idled until a condition holds, and MainActivity started from the launcher intent.
 */
package testing

import android.content.Intent
import android.os.Looper
import app.account.TokenLifetime
import app.di.AppComponent
import backend.StubBackend
import com.evlemex.App
import com.evlemex.activities.MainActivity
import com.evlemex.activities.WebViewActivity
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the stub backend (stubs/backend) on a free port before each test and points the app's API at
 * it; stops it and clears that setting after.
 */
class StubBackendRule(private val withoutPlayStore: Boolean = false) : ExternalResource() {
    /**
     * Assigned in before(), so reading it before a test starts throws.
     */
    lateinit var server: StubBackend
        private set

    override fun before() {
        // StubBackend binds to port 0 by default, so the system picks a free port and baseUrl
        // carries the real one.
        server = StubBackend().start()
        System.setProperty("api.url", server.baseUrl)
        // A device without Play Store: the integrity token request fails and sign-in goes on without one.
        if (withoutPlayStore) {
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.play.core.expressintegrityservice.BIND_EXPRESS_INTEGRITY_SERVICE")
        }
    }

    override fun after() {
        server.stop()
        // System properties are JVM-wide, so the next test would otherwise inherit this server's
        // address.
        System.clearProperty("api.url")
    }
}

/**
 * Runs the tasks due on Robolectric's main looper, so posted UI work happens before the caller
 * goes on.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs [settle] until [condition] holds; fails after ten seconds. */
fun waitFor(settle: () -> Unit = ::idle, condition: () -> Boolean) {
    // The condition is checked before any sleep, so one that already holds returns at once.
    // Otherwise each round sleeps 20 ms and settles, about 500 rounds at most within 10 000 ms.
    // After that, check throws IllegalStateException("timed out").
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        settle()
    }
}

/** The launcher intent, as Android starts the app; [screen] ("login", "register") is its launchScreen extra. */
fun launcherIntent(screen: String? = null): Intent {
    val app = RuntimeEnvironment.getApplication()
    // The !! fails if the manifest declares no launcher activity for the package.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // With a null screen no extra is added.
    screen?.let { intent.putExtra("launchScreen", it) }
    return intent
}

/** Starts MainActivity from [intent], then runs [settle]. */
fun launchMain(intent: Intent = launcherIntent(), settle: () -> Unit = ::idle): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle() }

/** Starts WebViewActivity; each is destroyed after the test, so its broadcast receiver goes with it. */
class WebViewActivities : ExternalResource() {
    /**
     * Every controller built here, kept so after() can destroy each one.
     */
    private val started = mutableListOf<ActivityController<WebViewActivity>>()

    fun start(intent: Intent): WebViewActivity =
        Robolectric.buildActivity(WebViewActivity::class.java, intent).also { started.add(it) }.setup().get()

    /** Opens the cabinet the way `ActivityNavigation.openWebViewAndFinish` does, for a signed-in account. */
    fun openCabinet(): WebViewActivity {
        val app = RuntimeEnvironment.getApplication() as App
        (app.generatedComponent() as AppComponent).accountRepository.get()
            .addAccount("user@example.com", "tok-session", TokenLifetime.REUSABLE, null)
        val activity = start(Intent(app, WebViewActivity::class.java))
        // Waits until the WebView has been asked to load a page, as its Robolectric shadow
        // records.
        waitFor { shadowOf(activity.mWebView).lastLoadedUrl != null }
        return activity
    }

    override fun after() = started.forEach { it.destroy() }
}
