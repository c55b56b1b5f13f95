/*
 * Runs a Google social login and turns its outcome into events on the shared view model:
 * navigation on success, or loading-done plus a UI message or webview fallback on failure.
 */
package app.auth.register

import app.captcha.CaptchaState
import app.captcha.RecaptchaToken
import app.errors.ErrorMapper
import app.errors.LoginError
import app.locale.LanguageManager
import app.api.ApiError
import kotlinx.coroutines.flow.update

internal class GoogleLoginUserAction(private val viewModel: AuthRegisterViewModel, private val appId: String, private val idToken: String, private val nickname: String?) {

    internal class GoogleLoginSuccessAction(private val viewModel: AuthRegisterViewModel) {
        suspend fun run() {
            viewModel.navigateEvent.emit(true)
        }
    }

    internal class GoogleLoginResultAction(private val viewModel: AuthRegisterViewModel, private val result: LoginError) {
        suspend fun run() {
            // Loading-done comes before any branching, so every result ends loading; a LoginError
            // that is neither ApiError nor RecaptchaToken sets no message.
            viewModel.loadingDoneEvent.emit(Unit)
            if (result is ApiError) {
                if (viewModel.webviewFallbackCheck.isWebviewRequired(result)) {
                    // A null navigation event marks the webview fallback, unlike the true emitted
                    // on success.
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
        // A null nickname is sent as an empty string.
        viewModel.socialLoginUseCase.execute(appId, "8", idToken, "google", LanguageManager.getLocaleTag(), nickname ?: "", SocialAuthSuccessCallback(viewModel, 2), SocialAuthErrorCallback(viewModel, 2))
    }
}
