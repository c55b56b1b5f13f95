/*
 * Walks password recovery the way a user reaches it, from the login screen's forgot-password link
 * through step one, the check-email screen and the finish screen, against a stub backend.
 * openStepOne launches MainActivity and stores it in a lateinit field. host, destination and
 * screen all read through that field, so they only work after openStepOne has run. screen()
 * returns the nav host's primary navigation fragment, which is the screen currently shown.
 * Feedback is read from the latest toast and from each EditText's error. Waiting uses the shared
 * testing.idle and testing.waitFor helpers.
 */
package com.evlemex.feature_auth.presentation.recoveryStepOne

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import app.di.AppComponent
import com.evlemex.App
import com.evlemex.R
import com.evlemex.activities.MainActivity
import com.evlemex.activities.WebViewActivity
import com.evlemex.feature_auth.presentation.checkEmail.AuthPasswordRecoveryCheckEmailFragment
import com.evlemex.feature_auth.presentation.recoveryFinish.AuthPasswordRecoveryFinishFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.StubBackendRule
import testing.idle
import testing.launchMain
import testing.launcherIntent
import testing.waitFor

/** Password recovery reached as a user reaches it: login -> forgot password, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class PasswordRecoveryTest {

    @get:Rule
    val backendRule = StubBackendRule(withoutPlayStore = true)
    private val backend get() = backendRule.server
    /**
     * Only set in openStepOne; reading host before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity
    private val app get() = RuntimeEnvironment.getApplication() as App

    private val host get() = activity.supportFragmentManager.findFragmentById(R.id.myNavHostFragment) as NavHostFragment
    private val destination get() = host.navController.currentDestination?.id
    /**
     * The !! throws if the nav host has no primary navigation fragment, for example while a
     * transition is still pending.
     */
    private fun screen(): Fragment = host.childFragmentManager.primaryNavigationFragment!!

    private fun openStepOne(): AuthPasswordRecoveryStepOneFragment {
        activity = launchMain(launcherIntent("login")).get()
        activity.findViewById<View>(R.id.tv_forgot_password).performClick()
        idle()
        // After one idle the forgot-password click must already have navigated to step one.
        assertEquals(R.id.recoveryStepOneFragment, destination)
        return screen() as AuthPasswordRecoveryStepOneFragment
    }

    /**
     * Sets the field and clicks without idling; callers wait on the outcome they expect.
     */
    private fun AuthPasswordRecoveryStepOneFragment.submit(email: String) {
        view!!.findViewById<EditText>(R.id.input_email).setText(email)
        view!!.findViewById<View>(R.id.submit_button).performClick()
    }

    private fun AuthPasswordRecoveryCheckEmailFragment.verify(code: String, password: String) {
        view!!.findViewById<EditText>(R.id.recovery_code).setText(code)
        view!!.findViewById<EditText>(R.id.recovery_pw).setText(password)
        view!!.findViewById<View>(R.id.btn_verify).performClick()
    }

    /**
     * Only the most recent toast is read, so each wait compares it with the exact message expected
     * from the step just taken.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun stepOneRefusesAnInvalidOrUnknownEmail() {
        val stepOne = openStepOne()

        stepOne.submit("not-an-email")
        waitFor { toast() == "Enter a correct email" }
        // A badly formed address gets both a toast and an inline error on the field.
        assertEquals("Enter a correct email", stepOne.view!!.findViewById<EditText>(R.id.input_email).error?.toString())

        stepOne.submit("nobody@example.com")
        waitFor { toast() == "No account with this e-mail" }
        assertEquals(R.id.recoveryStepOneFragment, destination)
        // An unknown address keeps the user on step one, and the backend issues no code for it.
        assertNull(backend.codeFor("nobody@example.com"))
    }

    @Test
    fun checkEmailGoesBackToStepOneForAnotherEmail() {
        backend.addUser("user@example.com", "oldpass1")
        openStepOne().submit("user@example.com")
        waitFor { destination == R.id.checkEmailFragment }

        screen().view!!.findViewById<View>(R.id.forgot_pass).performClick()
        waitFor { destination == R.id.recoveryStepOneFragment }
        // Going back must reuse the existing step-one entry; exactly one step-one entry may be on
        // the back stack, not one per visit.
        assertEquals(1, host.navController.currentBackStack.value.count { it.destination.id == R.id.recoveryStepOneFragment })
    }

    @Test
    fun codeAndNewPasswordSetThePasswordAndFinishSignsInWithIt() {
        backend.addUser("user@example.com", "oldpass1")
        openStepOne().submit("user@example.com")

        // step one: the server sends a code, check email shows the address
        waitFor { destination == R.id.checkEmailFragment }
        val checkEmail = screen() as AuthPasswordRecoveryCheckEmailFragment
        assertEquals("user@example.com", checkEmail.view!!.findViewById<TextView>(R.id.email_text).text.toString())
        // The issued code is read straight from the stub backend.
        val code = backend.codeFor("user@example.com")!!

        // the mail app opens from the screen
        checkEmail.view!!.findViewById<View>(R.id.switch_static).performClick()
        // The mail-app intent is taken from the activity's started-activity queue: ACTION_MAIN
        // with the email-app category.
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, mail.action)
        assertTrue(mail.hasCategory(Intent.CATEGORY_APP_EMAIL))

        // a code of other than 4 digits and a too-short password are refused on the spot
        checkEmail.verify("12", "abc")
        waitFor { toast() == "Enter the code from the email and a new password" }
        // Both fields get their own inline error at once, not just the first field checked.
        assertEquals("Enter the 4-digit code from the email", checkEmail.view!!.findViewById<EditText>(R.id.recovery_code).error?.toString())
        assertEquals("Enter a correct password", checkEmail.view!!.findViewById<EditText>(R.id.recovery_pw).error?.toString())

        checkEmail.verify(code, "abc")
        waitFor { toast() == "The password must have at least 6 characters" }
        // With a well-formed code only the password is refused, and the earlier code error is
        // cleared.
        assertNull(checkEmail.view!!.findViewById<EditText>(R.id.recovery_code).error)

        // a wrong code is refused by the server
        val wrong = code.map { ((it - '0' + 1) % 10).toString() }.joinToString("")
        checkEmail.verify(wrong, "newpass123")
        waitFor { toast() == "Wrong code" }
        assertEquals(R.id.checkEmailFragment, destination)
        // A refused code leaves the stored password unchanged.
        assertEquals("oldpass1", backend.user("user@example.com")!!.password)

        // the right code sets the new password and the finish screen opens
        checkEmail.verify(code, "newpass123")
        waitFor { destination == R.id.recoveryFinishFragment }
        assertEquals("newpass123", backend.user("user@example.com")!!.password)

        // finish: login signs in with the new password, nothing typed
        val finish = screen() as AuthPasswordRecoveryFinishFragment
        // Login on the finish screen signs in with the new password without any typing. It
        // finishes MainActivity, starts WebViewActivity and leaves the account repository signed
        // in.
        finish.view!!.findViewById<View>(R.id.login_button).performClick()
        waitFor { activity.isFinishing }
        assertEquals(WebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue((app.generatedComponent() as AppComponent).accountRepository.get().isSignedIn)
    }
}
