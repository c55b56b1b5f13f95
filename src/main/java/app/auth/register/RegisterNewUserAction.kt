/*
 * Registers a new account from the view model's current email, password and promo values, then
 * reports the outcome through navigation, or through loading-done and a UI message.
 */
package app.auth.register

import app.captcha.CaptchaState
import app.captcha.RecaptchaToken
import app.errors.ErrorMapper
import app.errors.LoginError
import app.locale.LanguageManager
import app.api.ApiError
import kotlinx.coroutines.flow.update

internal class RegisterNewUserAction(private val viewModel: AuthRegisterViewModel, private val nickname: String?) {

    internal class RegisterSuccessAction(private val viewModel: AuthRegisterViewModel) {
        suspend fun run() {
            viewModel.navigateEvent.emit(true)
        }
    }

    internal class RegisterResultAction(private val viewModel: AuthRegisterViewModel, private val result: LoginError) {
        suspend fun run() {
            // Loading-done is emitted before branching, so every failure ends loading; results
            // other than ApiError or RecaptchaToken set no message.
            viewModel.loadingDoneEvent.emit(Unit)
            if (result is ApiError) {
                if (viewModel.webviewFallbackCheck.isWebviewRequired(result)) {
                    // Null navigation marks the webview fallback; true marks a successful
                    // registration.
                    viewModel.navigateEvent.emit(null)
                } else {
                    viewModel.uiMessage.update { CaptchaState.fromApiError(result, false) }
                }
            } else if (result is RecaptchaToken) {
                viewModel.uiMessage.update { ErrorMapper.map(result) }
            }
        }
    }

    suspend fun run() {
        // Email, password and promo are read once, at call time; a null nickname becomes an empty
        // string.
        viewModel.registrationUseCase.executeWithHeaders(viewModel.email.value, viewModel.password.value, viewModel.promo.value, LanguageManager.getLocaleTag(), nickname ?: "", RegisterCallback(viewModel), ViewModelActionHandler(viewModel, 1))
    }
}
