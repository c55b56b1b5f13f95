/*
 * Turns a plain success callback into a coroutine: invoking it launches the register success
 * action in the view model's scope.
 */
package app.auth.register

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Success of the e-mail sign-up (RegistrationUseCase's onSuccess): the cabinet opens. */
class RegisterCallback(private val viewModel: AuthRegisterViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.viewModelScope.launch { RegisterNewUserAction.RegisterSuccessAction(viewModel).run() }
    }
}
