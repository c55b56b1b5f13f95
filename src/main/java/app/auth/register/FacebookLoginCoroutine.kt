/*
 * Runs a Facebook social login through the view model's use case and turns its outcome into
 * view-model events. On success it emits true on the navigate event. On failure it first emits the
 * loading-done event. Then it either emits null on the navigate event, when the webview fallback
 * check asks for it, or replaces the UI message with one built from the error. Each callback
 * launches its own coroutine in the view model's scope to do its emits.
 */
package app.auth.register

import androidx.lifecycle.viewModelScope
import app.api.ApiError
import app.captcha.CaptchaState
import app.errors.ErrorMapper
import app.errors.LoginError
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.locale.LanguageManager
import app.captcha.RecaptchaToken

class FacebookLoginCoroutine(
    private val viewModel: AuthRegisterViewModel,
    private val token: String,
    private val accessToken: String,
    private val promoCode: String?,
) {
    suspend operator fun invoke() {
        // Arguments are positional: the captured token and access token, fixed provider values,
        // the current locale tag, and the promo code with null turned into an empty string.
        viewModel.socialLoginUseCase.execute(
            token,
            "8",
            accessToken,
            "facebook",
            LanguageManager.getLocaleTag(),
            promoCode.orEmpty(),
            {
                viewModel.viewModelScope.launch {
                    viewModel.navigateEvent.emit(true)
                }
            },
            { error: LoginError ->
                viewModel.viewModelScope.launch {
                    // This is emitted before the branch, so loading ends whichever error type
                    // arrives.
                    viewModel.loadingDoneEvent.emit(Unit)
                    when (error) {
                        is ApiError -> {
                            if (viewModel.webviewFallbackCheck.isWebviewRequired(error)) {
                                // Null on the navigate event marks the webview route, apart from
                                // the true that success emits.
                                viewModel.navigateEvent.emit(null)
                            } else {
                                viewModel.uiMessage.update {
                                    CaptchaState.fromApiError(error, false)
                                }
                            }
                        }
                        is RecaptchaToken -> {
                            // Recaptcha-token errors go through the shared error mapper, while API
                            // errors are turned into a captcha state.
                            viewModel.uiMessage.update {
                                ErrorMapper.map(error)
                            }
                        }
                    }
                }
            },
        )
    }
}
