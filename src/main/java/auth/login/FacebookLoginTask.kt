/*
 * Sends a social sign-in request through the view model's use case with a fixed provider tag, and
 * routes its two callbacks back into the view model. Each callback launches a coroutine in
 * viewModelScope to run a small task. A success result is forwarded unchanged to the navigation
 * channel. A failure first signals the login channel, then either sends a null navigation event
 * when a web-based login is required, or writes a message into the UI message state.
 */
package auth.login

import androidx.lifecycle.viewModelScope
import app.api.ApiError
import app.errors.ErrorMapper
import app.errors.LoginError
import app.captcha.CaptchaState
import app.captcha.RecaptchaToken
import app.locale.LanguageManager
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FacebookLoginTask(
    private val viewModel: AuthLoginViewModel,
    private val accessToken: String,
    private val userId: String,
    private val email: String?
) {
    suspend fun run() {
        viewModel.socialLoginUseCase.execute(
            accessToken,
            "8",
            userId,
            "facebook",
            LanguageManager.getLocaleTag(),
            email ?: "",
            { result ->
                viewModel.viewModelScope.launch {
                    // The task's suspending channel send runs in viewModelScope, so it is
                    // cancelled together with the view model.
                    FacebookLoginEmitTask(viewModel, result).run()
                }
            },
            { error ->
                viewModel.viewModelScope.launch {
                    FacebookLoginResultTask(viewModel, error).run()
                }
            }
        )
    }

    class FacebookLoginEmitTask(
        private val viewModel: AuthLoginViewModel,
        private val result: Boolean?
    ) {
        suspend fun run() {
            viewModel.navigationEvents.send(result)
        }
    }

    class FacebookLoginResultTask(
        private val viewModel: AuthLoginViewModel,
        private val error: LoginError?
    ) {
        suspend fun run() {
            // This is sent before the error is inspected, so every failed attempt produces it,
            // even a null error or an unmatched type that falls to else.
            viewModel.loginEvents.send(Unit)

            when (error) {
                is ApiError -> {
                    val needsWebview = viewModel.webLoginCheckUseCase.isWebviewRequired(error)

                    if (needsWebview) {
                        // Here a null navigation event is sent instead of a UI message.
                        viewModel.navigationEvents.send(null)
                    } else {
                        viewModel.uiMessage.update {
                            CaptchaState.fromApiError(error, false)
                        }
                    }
                }

                is RecaptchaToken -> {
                    viewModel.uiMessage.update {
                        ErrorMapper.map(error)
                    }
                }

                else -> {}
            }
        }
    }
}
