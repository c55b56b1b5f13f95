/*
 * Exercises the register screen, reached through the "register" launcher route of MainActivity,
 * against a stub backend. Tests work through the fragment's view binding: submit fills the email,
 * password and promo fields and clicks the inner submit button. shownError returns the error text
 * only while that text is visible, so a hidden error reads as null. Field and icon states are
 * checked through Robolectric's drawable shadows, which record the resource id each drawable was
 * created from. Further tests cover a successful registration, an e-mail that is already taken,
 * the agreement surviving recreation, the password-visibility toggle and back-press handling.
 */
package com.evlemex.feature_auth.presentation.register

import android.text.InputType
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import app.di.AppComponent
import com.evlemex.App
import com.evlemex.R
import com.evlemex.activities.MainActivity
import com.evlemex.activities.WebViewActivity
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

/** The register screen as MainActivity opens it (launchScreen "register"), against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class AuthRegisterFragmentTest {

    @get:Rule
    val backendRule = StubBackendRule(withoutPlayStore = true)
    private val backend get() = backendRule.server
    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun openRegister(): Pair<MainActivity, AuthRegisterFragment> {
        val activity = launchMain(launcherIntent("register")).get()
        val host = activity.supportFragmentManager.findFragmentById(R.id.myNavHostFragment) as NavHostFragment
        assertEquals(R.id.registerFragment, host.navController.currentDestination?.id)
        // The nav host's primary navigation fragment is the register screen that is showing.
        return activity to host.childFragmentManager.primaryNavigationFragment as AuthRegisterFragment
    }

    private fun AuthRegisterFragment.submit(email: String, password: String, promo: String = "") {
        // binding is nullable; the !! fails fast if the fragment's view is not created.
        val views = binding!!
        views.inputEmail.setText(email)
        views.inputPassword.setText(password)
        views.inputPromo.setText(promo)
        views.submitButton.button.performClick()
    }

    private fun AuthRegisterFragment.shownError(): String? =
        binding!!.errorText.takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    @Test
    fun invalidFieldsAreRefusedWithTheirMessages() {
        val (activity, fragment) = openRegister()
        // Order matters. The first case has two bad fields and gets the combined message. The last
        // case leaves only the e-mail bad, and the assertions after the loop inspect that final
        // state. Each message differs from the one before it, so every wait proves a new
        // submission was handled.
        val cases = listOf(
            Triple("not-an-email", "123", "Enter your email and password"),
            Triple("new@example.com", "123", "The password must have at least 6 characters"),
            Triple("new@example.com", "a".repeat(25), "The password must have at most 24 characters"),
            Triple("not-an-email", "secret123", "Enter a correct email"),
        )
        for ((email, password, message) in cases) {
            fragment.submit(email, password)
            waitFor { fragment.shownError() == message }
        }
        // the last case marks only the e-mail field, and the status icon shows the error
        assertEquals(R.drawable.field_error_background, shadowOf(fragment.binding!!.inputEmail.background).createdFromResId)
        assertEquals(R.drawable.gradient_background_animation, shadowOf(fragment.binding!!.inputPassword.background).createdFromResId)
        assertEquals(R.drawable.ic_status_error, shadowOf(fragment.binding!!.statusIcon.drawable).createdFromResId)
        // Nothing reaches the backend, and the screen stays open.
        assertNull(backend.user("new@example.com"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun newEmailRegistersStoresTheAccountAndOpensTheCabinet() {
        val (activity, fragment) = openRegister()

        fragment.submit("new@example.com", "secret123", "PROMO42")

        // A successful registration finishes MainActivity and starts WebViewActivity.
        waitFor { activity.isFinishing }
        assertEquals(WebViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue((app.generatedComponent() as AppComponent).accountRepository.get().isSignedIn)
        val user = backend.user("new@example.com")!!
        assertEquals("secret123", user.password)
        // The promo code is forwarded to the backend with the new account.
        assertEquals("PROMO42", user.promoCode)
    }

    @Test
    fun takenEmailShowsTheServerMessageAndEndsLoading() {
        backend.addUser("taken@example.com", "other123")
        val (activity, fragment) = openRegister()

        fragment.submit("taken@example.com", "secret123")

        waitFor { fragment.shownError() == "This e-mail is already registered" }
        // After the server refuses, loading has to end: both the button and the e-mail input
        // become enabled again.
        waitFor { fragment.binding!!.submitButton.button.isEnabled && fragment.binding!!.inputEmail.isEnabled }
        // The existing account's password is untouched by the refused registration.
        assertEquals("other123", backend.user("taken@example.com")!!.password)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun withdrawnAgreementKeepsRegisterDisabledWhenTheScreenIsRecreated() {
        // Keeps the ActivityController so the activity can be recreated later.
        val controller = launchMain(launcherIntent("register"))
        // Looks the fragment up again on every call, because recreation replaces the fragment
        // instance and an earlier reference would be stale.
        fun fragment(): AuthRegisterFragment {
            val host = controller.get().supportFragmentManager.findFragmentById(R.id.myNavHostFragment) as NavHostFragment
            return host.childFragmentManager.primaryNavigationFragment as AuthRegisterFragment
        }
        // Clicking the agreement text withdraws agreement, which disables the separate
        // registerButton.
        fragment().binding!!.agreementText.performClick()
        idle()
        assertFalse(fragment().binding!!.registerButton.isEnabled)

        // recreate destroys and rebuilds the activity, so the disabled state must come back from
        // saved state, not from the old views.
        controller.recreate()
        idle()
        assertFalse(fragment().binding!!.registerButton.isEnabled)
    }

    @Test
    fun passwordToggleSwitchesInputTypeAndIcon() {
        val (_, fragment) = openRegister()
        val views = fragment.binding!!
        // inputType packs a class and a variation into one int. For example, TYPE_CLASS_TEXT (0x1)
        // with TYPE_TEXT_VARIATION_PASSWORD (0x80) is 0x81, and masking with TYPE_MASK_VARIATION
        // (0xff0) leaves 0x80.
        fun variation() = views.inputPassword.inputType and InputType.TYPE_MASK_VARIATION

        views.passwordToggle.performClick()
        idle()
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, variation())
        // The toggle changes only the variation; the class stays text.
        assertEquals(InputType.TYPE_CLASS_TEXT, views.inputPassword.inputType and InputType.TYPE_MASK_CLASS)
        assertEquals(R.drawable.ic_password_visible, shadowOf(views.passwordToggle.drawable).createdFromResId)

        views.passwordToggle.performClick()
        idle()
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, variation())
        assertEquals(R.drawable.ic_password_hidden, shadowOf(views.passwordToggle.drawable).createdFromResId)
    }

    @Test
    fun backClosesAnOpenLanguagePickerFirst() {
        val (activity, fragment) = openRegister()
        val picker = fragment.binding!!.languagePicker
        picker.toggle()
        idle()
        assertTrue(picker.isLangListVisible())

        // Back goes through the dispatcher. While the language list is open, the first back only
        // closes it and leaves the destination on the register screen.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()

        assertFalse(picker.isLangListVisible())
        val host = activity.supportFragmentManager.findFragmentById(R.id.myNavHostFragment) as NavHostFragment
        assertEquals(R.id.registerFragment, host.navController.currentDestination?.id)
    }
}
