/*
 * Tests Google and Facebook sign-in by launching MainActivity on the login or register screen and
 * watching what follows. The rule starts the stub backend and makes the Play Integrity service
 * unbindable. The @Before step primes SignInService to answer both providers with one e-mail. A
 * test may then give the screen a Play Integrity API that answers a fixed token. It taps the
 * Google button or hands a Facebook answer to the screen. It polls the main looper until
 * WebViewActivity is started or an error text shows. Finally it checks the backend user stored
 * under "provider:token" and the app's account repository.
 */
package googleauth

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import app.di.AppComponent
import com.evlemex.App
import com.evlemex.R
import com.evlemex.activities.MainActivity
import com.evlemex.activities.WebViewActivity
import com.evlemex.feature_auth.presentation.login.AuthLoginFragment
import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment
import facebookauth.FacebookAuth
import integrity.GooglePlayIntegrityApi
import integrity.IntegrityResultListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import signin.SignInService
import testing.StubBackendRule
import testing.idle
import testing.launchMain
import testing.launcherIntent
import testing.waitFor

/**
 * Google and Facebook sign-in on the login and register screens, started from MainActivity against
 * the stub backend, with the sign-in stand-in answering for the providers.
 */
@RunWith(RobolectricTestRunner::class)
class SocialSignInTest {

    /**
     * With Play Store absent, integrity requests fail unless a test swaps in its own API through
     * integrityAnswers; the Facebook test relies on this to expect an empty token.
     */
    @get:Rule
    val backendRule = StubBackendRule(withoutPlayStore = true)
    private val backend get() = backendRule.server
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun answerAsTester() {
        // Every test starts with these answers; a test that needs another answer calls answer
        // again before it acts.
        SignInService.answer(SignInService.GOOGLE, "tester@example.com")
        SignInService.answer(SignInService.FACEBOOK, "tester@example.com")
    }

    private fun launch(screen: String): MainActivity = launchMain(launcherIntent(screen)).get()

    /**
     * The screen shown is the nav host's primary navigation fragment; the !! fails the test if
     * there is none.
     */
    private fun MainActivity.screen(): Fragment =
        (supportFragmentManager.findFragmentById(R.id.myNavHostFragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!

    private fun MainActivity.tapGoogle() {
        findViewById<View>(R.id.google).performClick()
        // Idling runs what the click posted to the main looper.
        idle()
    }

    /** Play Integrity answers [token], as on a device with Play Store. */
    private fun MainActivity.integrityAnswers(token: String) {
        val api = object : GooglePlayIntegrityApi {
            override fun prepare() {}
            // Answers at once on the calling thread, with no service call.
            override fun requestIntegrityToken(oncePerDay: Boolean, listener: IntegrityResultListener) = listener.onSuccess(token)
        }
        // Only these two fragment types take the replacement; on any other screen the when does
        // nothing.
        when (val screen = screen()) {
            is AuthLoginFragment -> screen.googlePlayIntegrityApi = api
            is AuthRegisterFragment -> screen.googlePlayIntegrityApi = api
        }
    }

    private fun MainActivity.cabinetOpened() =
        shadowOf(this).peekNextStartedActivity()?.component?.className == WebViewActivity::class.java.name

    private fun MainActivity.shownError(): String? =
        findViewById<TextView>(R.id.error_text).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    private fun accounts() = (app.generatedComponent() as AppComponent).accountRepository.get()

    @Test
    fun googleOnLoginSignsAKnownUserInAgain() {
        // Adding the user under the key the backend builds for this social token makes the sign-in
        // find an existing account instead of creating one; the backend never checks the password
        // for a social sign-in.
        val known = backend.addUser("google:google-token-tester@example.com", "unused")
        val activity = launch("login")
        activity.integrityAnswers("integrity-login")
        activity.tapGoogle()
        waitFor { activity.cabinetOpened() }
        // An unchanged id shows that no second account was created.
        assertEquals(known.id, backend.user("google:google-token-tester@example.com")!!.id)
        // known is the backend's own User object, which the sign-in updated in place.
        assertEquals("integrity-login", known.integrityToken)
        assertTrue(accounts().hasAccount())
    }

    @Test
    fun googleOnRegisterCreatesTheUserAndOpensTheCabinet() {
        // A different e-mail, so the backend has no account under its key and creates one.
        SignInService.answer(SignInService.GOOGLE, "new@example.com")
        val activity = launch("register")
        (activity.screen() as AuthRegisterFragment).binding!!.inputPromo.setText("PROMO42")
        activity.integrityAnswers("integrity-register")
        activity.tapGoogle()
        // The test waits for MainActivity to finish and only then reads which activity it started.
        waitFor { activity.isFinishing }
        assertEquals(WebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("integrity-register", backend.user("google:google-token-new@example.com")!!.integrityToken)
        assertTrue(accounts().isSignedIn)
    }

    @Test
    fun facebookAnswerOnLoginSignsInAsItsOwnUser() {
        val activity = launch("login")
        // No screen offers Facebook; its answer reaches the screen the way the Facebook app returns one.
        SignInService.signIn(activity.screen(), SignInService.FACEBOOK, FacebookAuth.REQUEST_CODE)
        waitFor { activity.cabinetOpened() }
        // Without Play Store no integrity token is had, and the field goes empty.
        assertEquals("", backend.user("facebook:facebook-token-tester@example.com")!!.integrityToken)
        assertTrue(accounts().hasAccount())
    }

    @Test
    fun cancelledOrFailedSignInShowsTheProvidersErrorAndSignsNobodyIn() {
        SignInService.answer(SignInService.GOOGLE, SignInService.CANCEL)
        val login = launch("login")
        login.tapGoogle()
        // Cancelling and failing give different texts, and each text names the provider.
        waitFor { login.shownError() == "Something went wrong with Google sign-in" }

        SignInService.answer(SignInService.GOOGLE, SignInService.FAIL)
        val register = launch("register")
        register.tapGoogle()
        waitFor { register.shownError() == "Sign-in with Google failed" }

        SignInService.answer(SignInService.FACEBOOK, SignInService.CANCEL)
        // The login activity is still alive, so the Facebook answer goes to its screen even after
        // the register activity was launched.
        SignInService.signIn(login.screen(), SignInService.FACEBOOK, FacebookAuth.REQUEST_CODE)
        waitFor { login.shownError() == "Something went wrong with Facebook sign-in" }

        assertFalse(accounts().hasAccount())
        assertFalse(login.cabinetOpened())
        // Null means the register activity started nothing at all.
        assertNull(shadowOf(register).nextStartedActivity)
    }
}
