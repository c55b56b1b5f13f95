/*
 * Copies each edit of the registration password field into the view model's password flow. When
 * the new text differs from the stored password, it first resets the field's state to active. The
 * before-change and on-change callbacks do nothing.
 */
package app.auth.register

import android.text.Editable
import android.text.TextWatcher
import com.evlemex.feature_auth.presentation.register.AuthRegisterFragment
import inputstate.FieldState
import kotlinx.coroutines.flow.update

class PasswordTextWatcher(private val fragment: AuthRegisterFragment) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        val viewModel = fragment.viewModel
        val password = s.toString()
        // A changed password puts its field back into the active state.
        if (viewModel.password.value != password) {
            viewModel.passwordFieldState.update { FieldState.ACTIVE }
        }
        // This runs after the comparison, so the check above still compares against the previous
        // password.
        viewModel.password.update { password }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
