/*
 * Drives MainActivity's start-up under Robolectric against the stub backend: which nav destination
 * it opens on, whether it hands over to WebViewActivity, and what happens to a stored account of
 * each TokenLifetime. Accounts are seeded through AppComponent's account repository before each
 * launch. The shown screen is read from the NavHostFragment's controller rather than from views.
 */
package com.evlemex.activities

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import app.account.TokenLifetime
import app.auth.MainViewModel
import app.di.AppComponent
import com.evlemex.App
import com.evlemex.R
import com.evlemex.feature_auth.presentation.intro.AuthIntroFragment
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
import testing.idle
import testing.launchMain
import testing.launcherIntent
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val backendRule = StubBackendRule(withoutPlayStore = true)
    private val backend get() = backendRule.server
    private val app get() = RuntimeEnvironment.getApplication() as App

    /**
     * screen, when given, goes into launcherIntent: "login" and "register" pick a screen, and any
     * other value falls back to the welcome screen, as the last test shows.
     */
    private fun launch(screen: String? = null): MainActivity = launchMain(launcherIntent(screen)).get()

    private fun MainActivity.destination(): Int? =
        (supportFragmentManager.findFragmentById(R.id.myNavHostFragment) as NavHostFragment).navController.currentDestination?.id

    private fun accounts() = (app.generatedComponent() as AppComponent).accountRepository.get()

    @Test
    fun cleanStartShowsTheIntroAndSendsTheInstallEventOnce() {
        val activity = launch()

        assertEquals(R.id.screenWelcome, activity.destination())
        val host = activity.supportFragmentManager.findFragmentById(R.id.myNavHostFragment) as NavHostFragment
        assertTrue(host.childFragmentManager.primaryNavigationFragment is AuthIntroFragment)
        assertFalse(ViewModelProvider(activity)[MainViewModel::class.java].loadingState.value)
        assertNull(shadowOf(activity).nextStartedActivity)

        // The install event goes out asynchronously, so the test polls the install_event_send flag
        // first and only then counts what the backend received.
        waitFor { App.sharedPreferences.getBoolean("install_event_send", false) }
        assertEquals(1, backend.installEvents.size)

        // A second launch must not send the event again. The pause and idle give a stray send time
        // to reach the backend before the count is checked a second time.
        activity.finish()
        launch()
        Thread.sleep(500)
        idle()
        assertEquals(1, backend.installEvents.size)
    }

    @Test
    fun reusableAccountGoesStraightToTheCabinet() {
        // A REUSABLE token survives start-up: the activity starts the web cabinet and finishes
        // itself without showing the intro.
        accounts().addAccount("user@example.com", "token", TokenLifetime.REUSABLE, null)

        val activity = launch()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun disposableAndDemoAccountsAreSignedOutAtStart() {
        // Both lifetimes go through the same check in turn. finish() ends each launch before the
        // next account is added.
        for (lifetime in listOf(TokenLifetime.DISPOSABLE, TokenLifetime.DEMO)) {
            accounts().addAccount("user@example.com", "token", lifetime, null)

            val activity = launch()

            assertFalse(lifetime.name, accounts().isSignedIn)
            assertEquals(lifetime.name, R.id.screenWelcome, activity.destination())
            assertNull(lifetime.name, shadowOf(activity).nextStartedActivity)
            activity.finish()
        }
    }

    @Test
    fun launchScreenExtraOpensLoginOrRegister() {
        // Each call launches a new activity with the launchScreen value.
        assertEquals(R.id.detailsFragment, launch("login").destination())
        assertEquals(R.id.registerFragment, launch("register").destination())
        assertEquals(R.id.screenWelcome, launch("other").destination())
    }
}
