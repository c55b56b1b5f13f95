/*
 * Writes to the fragment's viewModel.passwordStatus through MutableStateFlow.update, so observers
 * of that flow see every focus change. The view argument is not consulted, so one instance can
 * serve any view.
 */
package focus

import android.view.View
import com.evlemex.feature_auth.presentation.login.AuthLoginFragment
import inputstate.FieldState
import kotlinx.coroutines.flow.update

/** The password field is active while focused. [kind] is the login screen's listener number (2). */
class PasswordFocusListener(private val fragment: AuthLoginFragment, private val kind: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        fragment.viewModel.passwordStatus.update { if (hasFocus) FieldState.ACTIVE else FieldState.INACTIVE }
    }
}
