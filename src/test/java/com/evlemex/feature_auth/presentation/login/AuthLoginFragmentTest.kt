/*
 * Drives the login screen inside MainActivity under Robolectric, against a stub backend. It types
 * into the real views, clicks the real sign-in button and then reads back the error text, the
 * navigation destination, the stored account and any started activity. Main-thread work only runs
 * when idle() advances the main looper, so every action is followed by idle() or a waitFor poll.
 * launchLogin and signIn wrap that sequence, and the backend rule supplies the users each test
 * adds. The tests cover client-side validation, a server refusal, the remember-me token lifetime
 * and the two-factor code screen.
 */
package com.evlemex.feature_auth.presentation.login

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import app.account.TokenLifetime
import app.di.AppComponent
import com.evlemex.App
import com.evlemex.R
import com.evlemex.activities.MainActivity
import com.evlemex.activities.WebViewActivity
import com.evlemex.customViews.LoadingButton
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
import java.time.Duration
import testing.StubBackendRule
import testing.launchMain
import testing.launcherIntent

@RunWith(RobolectricTestRunner::class)
class AuthLoginFragmentTest {

    @get:Rule
    val backendRule = StubBackendRule(withoutPlayStore = true)
    private val backend get() = backendRule.server
    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun launchLogin(): MainActivity = launchMain(launcherIntent("login"), ::idle).get()

    /**
     * Advances the main looper's clock by 200 ms and runs every task that falls due in that time,
     * including posted callbacks and delayed loading-state changes.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /**
     * Binds the shared testing.waitFor helper to this class's 200 ms idle step.
     */
    private fun waitFor(condition: () -> Boolean) = testing.waitFor(::idle, condition)

    private fun MainActivity.destination(): Int? =
        (supportFragmentManager.findFragmentById(R.id.myNavHostFragment) as NavHostFragment).navController.currentDestination?.id

    private fun accounts() = (app.generatedComponent() as AppComponent).accountRepository.get()

    private fun MainActivity.signIn(email: String, password: String, remember: Boolean = false) {
        findViewById<EditText>(R.id.input_email).setText(email)
        findViewById<EditText>(R.id.input_password).setText(password)
        // A click toggles the box, so this only means "remember" if the box starts unchecked; the
        // test that maps true to REUSABLE relies on that.
        if (remember) findViewById<CheckBox>(R.id.remember_me_checkbox).performClick()
        // The click goes to the LoadingButton's inner button, the view that is enabled and
        // disabled during an attempt.
        findViewById<LoadingButton>(R.id.tv_sign_in_label).button.performClick()
        idle()
    }

    private fun MainActivity.errorText(): TextView = findViewById(R.id.error_text)

    /**
     * peek leaves the intent in the queue, so waitFor can check this repeatedly and later checks
     * still see it.
     */
    private fun MainActivity.cabinetOpened() =
        shadowOf(this).peekNextStartedActivity()?.component?.className == WebViewActivity::class.java.name

    @Test
    fun invalidFieldsShowTheirMessageAndSendNothing() {
        val activity = launchLogin()
        // The "login" launcher route lands on the detailsFragment destination.
        assertEquals(R.id.detailsFragment, activity.destination())
        // Each case breaks one rule, and each expected message differs from the one before it, so
        // every wait proves that the new attempt was handled. For example, 25 characters is one
        // over the 24 maximum.
        val cases = listOf(
            Triple("", "", "Enter your email and password"),
            Triple("not-an-email", "secret123", "Enter a correct email"),
            Triple("user@example.com", "123", "The password must have at least 6 characters"),
            Triple("user@example.com", "x".repeat(25), "The password must have at most 24 characters"),
        )
        for ((email, password, message) in cases) {
            activity.signIn(email, password)
            waitFor { activity.errorText().text.toString() == message }
            // The message is passed as the assertion label, so a failure names the case.
            assertEquals(message, View.VISIBLE, activity.errorText().visibility)
            // The attempt is over: the button is usable again.
            waitFor { activity.findViewById<LoadingButton>(R.id.tv_sign_in_label).button.isEnabled }
        }
        // No case may store an account or start any activity, so validation has to stop the
        // request before the backend is reached.
        assertFalse(accounts().hasAccount())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun wrongPasswordShowsTheServerMessage() {
        backend.addUser("user@example.com", "secret123")
        val activity = launchLogin()

        activity.signIn("user@example.com", "secret999")

        waitFor { activity.errorText().visibility == View.VISIBLE }
        assertEquals("Wrong e-mail or password", activity.errorText().text.toString())
        assertFalse(accounts().hasAccount())
        assertFalse(activity.cabinetOpened())
    }

    @Test
    fun validLoginSavesTheAccountByRememberMeAndOpensTheCabinet() {
        backend.addUser("user@example.com", "secret123")
        for ((remember, lifetime) in listOf(true to TokenLifetime.REUSABLE, false to TokenLifetime.DISPOSABLE)) {
            accounts().clearAccounts()
            // Empties the started-activity queue left by the previous iteration, so cabinetOpened
            // on the fresh activity cannot match the earlier WebViewActivity start.
            while (shadowOf(app).nextStartedActivity != null) Unit
            val activity = launchLogin()

            activity.signIn("user@example.com", "secret123", remember)

            waitFor { activity.cabinetOpened() }
            // Login closes MainActivity once the cabinet is started.
            assertTrue(activity.isFinishing)
            assertTrue(accounts().hasAccount())
            // Remember-me decides the lifetime: checked gives REUSABLE, unchecked gives
            // DISPOSABLE.
            assertEquals(lifetime, accounts().getTokenLifetime())
        }
    }

    @Test
    fun twoFactorAccountGoesThroughTheCodeScreen() {
        backend.addUser("2fa@example.com", "secret123", twoFactor = true)
        val activity = launchLogin()

        activity.signIn("2fa@example.com", "secret123", remember = true)

        // A correct password on a two-factor account only moves to the code screen; no account is
        // stored yet.
        waitFor { activity.destination() == R.id.twoFactorFragment }
        assertFalse(accounts().hasAccount())
        // The code is taken from the stub backend, the only place that knows it.
        val code = backend.codeFor("2fa@example.com")!!
        val input = activity.findViewById<EditText>(R.id.input_code)
        val submit = activity.findViewById<LoadingButton>(R.id.submit_button).button

        // Picks a code that is sure to be wrong: "000000" unless that is the real code, in which
        // case "111111".
        input.setText("000000".takeIf { it != code } ?: "111111")
        submit.performClick()
        waitFor { activity.errorText().visibility == View.VISIBLE }
        assertEquals("Wrong code", activity.errorText().text.toString())
        assertFalse(activity.cabinetOpened())

        // Waits for the failed attempt to re-enable the button, otherwise the second click would
        // fall on a disabled view.
        waitFor { submit.isEnabled }
        input.setText(code)
        submit.performClick()
        waitFor { activity.cabinetOpened() }
        assertTrue(accounts().hasAccount())
        // The remember choice made at the password step carries through the code step and gives
        // REUSABLE.
        assertEquals(TokenLifetime.REUSABLE, accounts().getTokenLifetime())
    }
}
