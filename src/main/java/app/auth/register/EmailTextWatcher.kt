/*
 * Copies each edit of the registration email field into the view model's email flow. When the new
 * text differs from the stored email, it first resets the field's state to active. The
 * before-change and on-change callbacks do nothing.
 */
package app.auth.register

import android.text.Editable
import android.text.TextWatcher
import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment
import inputstate.FieldState
import kotlinx.coroutines.flow.update

class EmailTextWatcher(private val fragment: AuthRegisterFragment) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        val viewModel = fragment.viewModel
        val email = s.toString()
        // A changed email puts its field back into the active state.
        if (viewModel.email.value != email) {
            viewModel.emailFieldState.update { FieldState.ACTIVE }
        }
        // This runs after the comparison, so the check above still sees the previous email.
        viewModel.email.update { email }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
