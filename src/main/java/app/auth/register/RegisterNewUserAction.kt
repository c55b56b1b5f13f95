package app.auth.register

import app.auth.captcha.CaptchaState
import app.auth.captcha.RecaptchaToken
import app.auth.error.ErrorMapper
import app.auth.error.LoginError
import app.locale.LanguageManager
import app.network.error.ApiError
import app.registration.RegisterCallback
import kotlinx.coroutines.flow.update

internal class RegisterNewUserAction(private val viewModel: AuthRegisterViewModel, private val nickname: String?) {

    internal class RegisterSuccessAction(private val viewModel: AuthRegisterViewModel) {
        suspend fun run() {
            viewModel.navigateEvent.emit(true)
        }
    }

    internal class RegisterResultAction(private val viewModel: AuthRegisterViewModel, private val result: LoginError) {
        suspend fun run() {
            // Loading ends first, so every failure clears it. Other LoginError types only end
            // loading and leave uiMessage unchanged.
            viewModel.loadingDoneEvent.emit(Unit)
            if (result is ApiError) {
                if (viewModel.isWebviewRequired.invoke(result)) {
                    // Null on navigateEvent marks the isWebviewRequired path; success emits true.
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
        // Email and password fields are read at call time. The nickname goes in as utmSource, with
        // null sent as an empty string.
        viewModel.registrationUseCase.executeWithHeaders(email = viewModel.email.value, password = viewModel.password.value, confirmPassword = viewModel.confirmPassword.value, language = LanguageManager.getLocaleTag(), utmSource = nickname ?: "", onSuccess = RegisterCallback(viewModel, 3), onError = ViewModelActionHandler(viewModel, 1))
    }
}
