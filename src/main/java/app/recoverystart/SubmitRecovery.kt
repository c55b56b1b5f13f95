/*
 * Runs the password-reset request for the entered e-mail. It sets loading and hides the keyboard
 * first, then hands ResetPasswordUseCase a success callback and an error callback. Each callback
 * launches on viewModelScope to clear loading. It then either navigates to the check-email screen
 * or records and shows the error.
 */
package app.recoverystart

import android.os.Bundle
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavDirections
import app.errors.ErrorMapper
import app.errors.LoginError
import app.locale.LanguageManager
import app.recovery.AuthPasswordRecoveryStepOneViewModel
import com.evlemex.R
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Sends the recovery request for the e-mail entered; on success the check-email screen opens. */
class SubmitRecovery(private val viewModel: AuthPasswordRecoveryStepOneViewModel) {
    suspend operator fun invoke() {
        // Read once, so the navigation argument is the e-mail that was sent even if the field
        // changes meanwhile.
        val email = viewModel.email.value
        viewModel.loadingState.update { true }
        viewModel.hideKeyboard.emit(Unit)
        viewModel.resetPasswordUseCase.resetPassword(
            email,
            LanguageManager.getLocaleTag(),
            {
                viewModel.viewModelScope.launch {
                    viewModel.loadingState.update { false }
                    viewModel.navigation.emit(object : NavDirections {
                        override val actionId = R.id.action_recoveryStepOne_to_checkEmail
                        override val arguments = Bundle().apply { putString("email", email) }
                    })
                }
            },
            { error: LoginError ->
                viewModel.viewModelScope.launch {
                    viewModel.loadingState.update { false }
                    viewModel.webviewFallbackCheck.isWebviewRequired(error)
                    // ErrorMapper.message gives null for errors that are neither kind; errorText
                    // then stays null and ShowRecoveryErrors shows nothing.
                    viewModel.errorText.update { ErrorMapper.message(error) }
                    ShowRecoveryErrors(viewModel)()
                }
            },
        )
    }
}
