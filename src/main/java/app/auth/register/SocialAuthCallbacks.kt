/*
 * Adapts the social sign-in callbacks to coroutine actions in the view model's scope. Success
 * launches the Google success action whatever the first-sign-in flag says; failure ends loading,
 * then launches the result action with the error.
 */
package app.auth.register

import androidx.lifecycle.viewModelScope
import app.errors.LoginError
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Success of the Google sign-up (SocialLoginUseCase's onSuccess): the cabinet opens. */
class SocialAuthSuccessCallback(private val viewModel: AuthRegisterViewModel, private val kind: Int) : (Boolean) -> Unit {
    override fun invoke(isFirstSignIn: Boolean) {
        viewModel.viewModelScope.launch { GoogleLoginUserAction.GoogleLoginSuccessAction(viewModel).run() }
    }
}

/** Failure of the Google sign-up: loading ends and the error is shown. */
class SocialAuthErrorCallback(private val viewModel: AuthRegisterViewModel, private val kind: Int) : (LoginError) -> Unit {
    override fun invoke(error: LoginError) {
        // Set synchronously before the launch, so loading is off even before the action runs.
        viewModel.loadingState.update { false }
        viewModel.viewModelScope.launch { GoogleLoginUserAction.GoogleLoginResultAction(viewModel, error).run() }
    }
}
