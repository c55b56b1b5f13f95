/*
 * Turns each value the two-factor view model emits into a change on screen: the code field's
 * state, the input lock while loading, a vibration on refusal, the message under the field,
 * leaving for the web view on success, and going back when the attempt has expired. Every
 * collector is a suspend function object that holds only the binding or fragment it was built
 * with. It reads the fragment's context or activity when a value arrives, not when it is created,
 * so a detached fragment shows up as null at that moment.
 */
package twofactor

import android.view.View
import androidx.navigation.fragment.findNavController
import app.ui2.ActivityNavigation
import app.ui2.KeyboardAndVibration
import app.ui2.UiText
import com.evlemex.feature_auth.presentation.twoFactor.AuthTwoFactorFragment
import dagger.hilt.android.internal.managers.ViewComponentManager.FragmentContextWrapper
import databinding.AuthTwoFactorBinding
import inputstate.FieldState
import inputstate.FieldStateBinder
import kotlin.coroutines.Continuation

/*
 * What the two-factor screen does with each flow of AuthTwoFactorViewModel. Each is built as
 * X(binding or fragment, null), the second argument standing for the coroutine's completion.
 */

class CodeStateCollector(private val binding: AuthTwoFactorBinding, completion: Continuation<Unit>?) : suspend (FieldState) -> Unit {
    /**
     * The whole field state goes to FieldStateBinder for the code input on every emission; the
     * collector keeps nothing between values.
     */
    override suspend fun invoke(state: FieldState) = FieldStateBinder.bind(binding.inputCode, state)
}

class LoadingCollector(private val binding: AuthTwoFactorBinding, completion: Continuation<Unit>?) : suspend (Boolean) -> Unit {
    /**
     * Each emission sets both views outright: true disables the code input and puts the submit
     * button into its loading state, and false restores both.
     */
    override suspend fun invoke(loading: Boolean) {
        binding.inputCode.isEnabled = !loading
        binding.submitButton.setLoading(loading)
    }
}

/** A refused attempt: the phone vibrates, as on the register screen. */
class ErrorsCollector(private val fragment: AuthTwoFactorFragment, completion: Continuation<Unit>?) : suspend (Unit) -> Unit {
    /**
     * The safe cast gives null when the fragment has no context or its context is not the Hilt
     * fragment wrapper, and then nothing vibrates.
     */
    override suspend fun invoke(event: Unit) {
        (fragment.context as? FragmentContextWrapper)?.let { KeyboardAndVibration.vibrate(it) }
    }
}

/** Shows or hides the message under the code field. */
class ResultCollector(
    private val binding: AuthTwoFactorBinding,
    private val fragment: AuthTwoFactorFragment,
    completion: Continuation<Unit>?,
) : suspend (UiText?) -> Unit {
    override suspend fun invoke(message: UiText?) {
        // Null hides the text with GONE, so it takes no room in the layout.
        if (message == null) {
            binding.errorText.visibility = View.GONE
        } else {
            // requireContext throws if the fragment is detached, so a message that arrives then
            // fails instead of being shown.
            binding.errorText.text = message.resolve(fragment.requireContext())
            binding.errorText.visibility = View.VISIBLE
        }
    }
}

class SuccessCollector(private val fragment: AuthTwoFactorFragment, completion: Continuation<Unit>?) : suspend (Unit) -> Unit {
    override suspend fun invoke(event: Unit) {
        // With no activity the success event is dropped; otherwise the activity is handed to
        // ActivityNavigation.openWebViewAndFinish.
        fragment.activity?.let { ActivityNavigation.openWebViewAndFinish(it) }
    }
}

/** Back to the login screen, where the login starts over. */
class ExpiredCollector(private val fragment: AuthTwoFactorFragment, completion: Continuation<Unit>?) : suspend (Unit) -> Unit {
    override suspend fun invoke(event: Unit) {
        // Pops the top back-stack entry, this screen, so the destination beneath it shows again.
        fragment.findNavController().popBackStack()
    }
}
