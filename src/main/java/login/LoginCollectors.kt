/*
 * Turns each flow of the login view model into screen updates: field text, field backgrounds, the
 * loading label, the remember box, error text and navigation. Each class is a suspend function
 * value collected on the login screen. It holds the binding or the fragment and reaches the view
 * model through fragment.viewModel. The text collectors pair with the text watchers in
 * LoginListeners, and the equality checks on both sides keep each from echoing the other's writes.
 */
package login

import androidx.navigation.fragment.findNavController
import app.errors.ErrorEvent
import app.ui2.ActivityNavigation
import app.ui2.KeyboardAndVibration
import app.ui2.UiText
import auth.login.ErrorTextTask
import auth.login.LoginToTwoFactorAction
import com.evlemex.feature_auth.presentation.login.AuthLoginFragment
import databinding.FragmentAuthLoginBinding
import inputstate.FieldState
import inputstate.FieldStateBinder
import kotlinx.coroutines.flow.update
import kotlin.coroutines.Continuation

/*
 * What the login screen does with each flow of AuthLoginViewModel. Each is built as
 * X(binding or fragment, null), the second argument standing for the coroutine's completion.
 */

/** Writes the stored email into the field unless the field already shows it. */
class EmailFlowCollector(private val binding: FragmentAuthLoginBinding, completion: Continuation<Unit>?) : suspend (String) -> Unit {
    override suspend fun invoke(email: String) {
        // Without this check, setText would fire EmailTextWatcher and write the same text back,
        // and it would also reset the cursor. Example: typing "a" stores "a"; the field already
        // shows "a", so nothing is written.
        if (binding.inputEmail.text.toString() != email) binding.inputEmail.setText(email)
    }
}

/**
 * Repaints the email field whenever its status changes; for example, ERROR shows the error
 * background.
 */
class EmailStatusCollector(private val binding: FragmentAuthLoginBinding, completion: Continuation<Unit>?) : suspend (FieldState) -> Unit {
    override suspend fun invoke(state: FieldState) = FieldStateBinder.bind(binding.inputEmail, state)
}

/** Writes the stored password into the field unless the field already shows it. */
class PasswordFlowCollector(private val binding: FragmentAuthLoginBinding, completion: Continuation<Unit>?) : suspend (String) -> Unit {
    override suspend fun invoke(password: String) {
        // Same guard as for the email, so typing is not echoed back into the field.
        if (binding.inputPassword.text.toString() != password) binding.inputPassword.setText(password)
    }
}

class PasswordStatusCollector(private val binding: FragmentAuthLoginBinding, completion: Continuation<Unit>?) : suspend (FieldState) -> Unit {
    override suspend fun invoke(state: FieldState) = FieldStateBinder.bind(binding.inputPassword, state)
}

/**
 * SignInClickListener sets the flag true, and LoginEventCollector and ErrorEventCollector set it
 * back to false.
 */
class LoadingCollector(private val binding: FragmentAuthLoginBinding, completion: Continuation<Unit>?) : suspend (Boolean) -> Unit {
    override suspend fun invoke(loading: Boolean) = binding.tvSignInLabel.setLoading(loading)
}

class RememberCollector(private val binding: FragmentAuthLoginBinding, completion: Continuation<Unit>?) : suspend (Boolean) -> Unit {
    override suspend fun invoke(remember: Boolean) {
        // Keeps the box in step with the view model's remember value.
        binding.rememberMeCheckbox.isChecked = remember
    }
}

/** A valid form goes to the server: the keyboard goes away. */
class FormValidCollector(private val fragment: AuthLoginFragment, completion: Continuation<Unit>?) : suspend (Boolean) -> Unit {
    override suspend fun invoke(valid: Boolean) {
        // False leaves the keyboard as it is. A detached fragment has no activity and is skipped.
        if (valid) fragment.activity?.let { KeyboardAndVibration.hideKeyboard(it) }
    }
}

class UiMessageCollector(
    private val binding: FragmentAuthLoginBinding,
    private val fragment: AuthLoginFragment,
    completion: Continuation<Unit>?,
) : suspend (UiText?) -> Unit {
    /**
     * A fresh ErrorTextTask runs for every value, null included.
     */
    override suspend fun invoke(message: UiText?) = ErrorTextTask(message, binding, fragment).run()
}

/** A sign-in attempt ended without opening the cabinet: the button stops loading. */
class LoginEventCollector(private val fragment: AuthLoginFragment, completion: Continuation<Unit>?) : suspend (Unit) -> Unit {
    /**
     * The event carries no data; only its arrival counts.
     */
    override suspend fun invoke(event: Unit) = fragment.viewModel.loadingState.update { false }
}

/** The server asks for a second factor: the two-factor screen goes on with the same credentials. */
class ErrorEventCollector(private val fragment: AuthLoginFragment, completion: Continuation<Unit>?) : suspend (ErrorEvent) -> Unit {
    override suspend fun invoke(event: ErrorEvent) {
        // Loading is cleared before leaving, so the button is idle if the user comes back from the
        // two-factor screen.
        fragment.viewModel.loadingState.update { false }
        // These three values become the two-factor screen's login, password and remember
        // arguments.
        fragment.findNavController().navigate(LoginToTwoFactorAction(event.login, event.password, event.remember))
    }
}

/** Signed in (or to go on in the web view): the cabinet opens. */
class NavigationEventCollector(private val fragment: AuthLoginFragment, completion: Continuation<Unit>?) : suspend (Boolean?) -> Unit {
    override suspend fun invoke(event: Boolean?) {
        // The event value is never read: true, false and null all open the cabinet.
        fragment.activity?.let { ActivityNavigation.openWebViewAndFinish(it) }
    }
}
