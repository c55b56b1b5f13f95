/*
 * Sends the password reset with the e-mail, the code and the new password given twice as its
 * confirmation, showing progress until an answer arrives. Both callbacks launch on the view
 * model's scope and end progress first. Success emits the finish-screen arguments; failure checks
 * whether the web view must take over, stores the mapped message and shows it.
 */
package app.checkemail

import androidx.lifecycle.viewModelScope
import app.errors.ErrorMapper
import app.errors.LoginError
import app.recoveryfinish.AuthPasswordRecoveryFinishArgs
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import passwordrecovery.AuthPasswordRecoveryCheckEmailViewModel

/** Sets the new password with the code; on success the finish screen opens with the credentials. */
class SubmitCode(private val viewModel: AuthPasswordRecoveryCheckEmailViewModel) {
    suspend operator fun invoke() {
        // Read once, so the finish screen receives the same e-mail and password that were sent
        // even if the fields change during the request.
        val email = viewModel.email.value
        val password = viewModel.password.value
        viewModel.progressState.update { true }
        viewModel.setPasswordUseCase.execute(
            email,
            viewModel.code.value,
            password,
            password,
            {
                viewModel.viewModelScope.launch {
                    viewModel.progressState.update { false }
                    viewModel.onDispatchGoNext.emit(AuthPasswordRecoveryFinishArgs(email, password).toBundle())
                }
            },
            { error: LoginError ->
                viewModel.viewModelScope.launch {
                    viewModel.progressState.update { false }
                    viewModel.webviewFallbackCheck.isWebviewRequired(error)
                    viewModel.errorText.update { ErrorMapper.message(error) }
                    // Runs after errorText is set, so the message just mapped is the one shown.
                    ShowFieldErrors(viewModel)()
                }
            },
        )
    }
}
