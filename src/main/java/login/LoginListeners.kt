/*
 * Input and click handlers of the login screen. The text watchers and the focus listener write
 * into the fragment's view model, and the collectors in LoginCollectors render those flows back
 * onto the views. The click listeners pick a navigation target by their kind. Each handler reads
 * fragment.viewModel on every call instead of keeping a reference.
 */
package login

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.navigation.fragment.findNavController
import app.clicks.ViewClickHandler
import com.evlemex.R
import com.evlemex.feature_auth.presentation.login.AuthLoginFragment
import inputstate.FieldState
import kotlinx.coroutines.flow.update

/** Mirrors every email edit into the view model; a changed email makes its field active again. */
class EmailTextWatcher(private val fragment: AuthLoginFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val viewModel = fragment.viewModel
        val email = s.toString()
        // The comparison has to come before the update, because afterwards the two values would
        // always match. It also means EmailFlowCollector's own setText changes no status, since
        // that text already equals emailState.
        if (viewModel.emailState.value != email) viewModel.emailStatus.update { FieldState.ACTIVE }
        viewModel.emailState.update { email }
    }

    /**
     * Only afterTextChanged is needed; the other two callbacks stay empty.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

/** Mirrors every password edit into the view model; a changed password makes its field active again. */
class PasswordTextWatcher(private val fragment: AuthLoginFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        val viewModel = fragment.viewModel
        val password = s.toString()
        // Same order as for the email: compare first, then store.
        if (viewModel.passwordState.value != password) viewModel.passwordStatus.update { FieldState.ACTIVE }
        viewModel.passwordState.update { password }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}

class EmailFocusListener(private val fragment: AuthLoginFragment) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // Losing focus always gives INACTIVE, even over ERROR, so on this screen leaving the field
        // clears its error background.
        fragment.viewModel.emailStatus.update { if (hasFocus) FieldState.ACTIVE else FieldState.INACTIVE }
    }
}

/** kind 0: "Create account" opens registration; kind 1: the remember-me box toggles remember-me (ViewClickHandler kind 5). */
class FieldClickListener(private val fragment: AuthLoginFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            // Any kind other than 0 is handled as the remember-me box.
            0 -> fragment.findNavController().navigate(R.id.registerFragment)
            else -> ViewClickHandler(fragment, 5).onClick(v)
        }
    }
}

/** kind 0: back; kind 1: "Forgot password?" opens password recovery. */
class NavClickListener(private val fragment: AuthLoginFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            // Any kind other than 0 opens password recovery.
            0 -> fragment.findNavController().popBackStack()
            else -> fragment.findNavController().navigate(R.id.recoveryStepOneFragment)
        }
    }
}
