/*
 * Runs the same social sign-in flow as the Facebook task, but with the google provider tag.
 * Callbacks re-enter viewModelScope. A success result goes straight to the navigation channel. A
 * failure emits a login event and then picks, by error type, either a null navigation event or an
 * updated UI message.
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

class GoogleLoginTask(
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
            "google",
            LanguageManager.getLocaleTag(),
            email ?: "",
            { result ->
                viewModel.viewModelScope.launch {
                    GoogleLoginEmitTask(viewModel, result).run()
                }
            },
            { error ->
                viewModel.viewModelScope.launch {
                    // Launching here lets the suspending sends and state updates run from a plain
                    // callback.
                    GoogleLoginResultTask(viewModel, error).run()
                }
            }
        )
    }

    class GoogleLoginEmitTask(
        private val viewModel: AuthLoginViewModel,
        private val result: Boolean?
    ) {
        suspend fun run() {
            viewModel.navigationEvents.send(result)
        }
    }

    class GoogleLoginResultTask(
        private val viewModel: AuthLoginViewModel,
        private val error: LoginError?
    ) {
        suspend fun run() {
            // This is emitted first for every failure, including a null error, which matches no
            // branch below.
            viewModel.loginEvents.send(Unit)

            when (error) {
                is ApiError -> {
                    // When the use case reports that a web login is required, the message update
                    // is skipped entirely.
                    val needsWebview = viewModel.webLoginCheckUseCase.isWebviewRequired(error)

                    if (needsWebview) {
                        viewModel.navigationEvents.send(null)
                    } else {
                        viewModel.uiMessage.update {
                            CaptchaState.fromApiError(error, false)
                        }
                    }
                }

                is RecaptchaToken -> {
                    // A reCAPTCHA failure is mapped to a message without running the web-login
                    // check.
                    viewModel.uiMessage.update {
                        ErrorMapper.map(error)
                    }
                }

                else -> {}
            }
        }
    }
}
