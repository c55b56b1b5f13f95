/*
 * Starts a sign-in from the login button; each step below prepares the screen before the integrity
 * check runs.
 */
package signin

import android.view.View
import androidx.lifecycle.lifecycleScope
import app.ui2.KeyboardAndVibration
import auth.login.IntegrityCheckTask
import com.evlemex.feature_auth.presentation.login.AuthLoginFragment
import databinding.FragmentAuthLoginBinding
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Sign in: the keyboard goes, the button shows loading, and an integrity token is asked for; the
 * view model's onSignInClick follows with or without it. [kind] is the login screen's number (2).
 */
class SignInClickListener(
    private val kind: Int,
    private val fragment: AuthLoginFragment,
    private val binding: FragmentAuthLoginBinding,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.activity?.let { KeyboardAndVibration.hideKeyboard(it) }
        // Clearing focus fires EmailFocusListener, so the email field turns INACTIVE before the
        // request.
        binding.inputEmail.clearFocus()
        binding.inputPassword.clearFocus()
        // Set before the task starts so the label shows loading at once. The collectors in
        // LoginCollectors set it back to false.
        fragment.viewModel.loadingState.update { true }
        // lifecycleScope ties the check to the fragment: it is cancelled when the fragment is
        // destroyed.
        fragment.lifecycleScope.launch { IntegrityCheckTask(fragment).run() }
    }
}
