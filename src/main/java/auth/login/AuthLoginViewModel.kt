/*
 * Runs a login form by keeping email, password, remember-me, field status, validity and message in
 * state flows, and by sending one-shot events through three channels. Email, password and
 * remember-me start from the SavedStateHandle. onSignInClick checks the input, sets the message
 * and field states, then either runs loginUseCase on the IO dispatcher or sends on loginEvents.
 * The use case's callbacks go on to navigationEvents, errorEvents or handleLoginResult. The social
 * entry points mark the form valid and hand the work to task objects, and init starts a sign-in
 * when saved state holds auto_login set to true.
 */
package auth.login

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiError
import app.captcha.CaptchaState
import app.errors.ErrorEvent
import app.errors.ErrorMapper
import app.errors.LoginError
import app.captcha.RecaptchaToken
import app.locale.LanguageManager
import app.locale.TextHelper
import app.registration.LoginUseCase
import app.registration.SocialLoginUseCase
import app.registration.WebviewFallbackCheck
import inputstate.FieldState
import app.ui2.UiText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

class AuthLoginViewModel(
    savedStateHandle: SavedStateHandle,
    private val loginUseCase: LoginUseCase,
    val socialLoginUseCase: SocialLoginUseCase,
    val webLoginCheckUseCase: WebviewFallbackCheck
) : ViewModel() {

    // State management
    val emailState = MutableStateFlow(savedStateHandle.get<String>("email") ?: "")
    val emailFiler = emailState.asStateFlow()

    /**
     * Starts INACTIVE; onSignInClick sets ERROR when the email is invalid and INACTIVE otherwise.
     */
    val emailStatus = MutableStateFlow(FieldState.INACTIVE)
    val emailValidator = emailStatus.asStateFlow()

    val passwordState = MutableStateFlow(savedStateHandle.get<String>("password") ?: "")
    val passwordFiler = passwordState.asStateFlow()

    val passwordStatus = MutableStateFlow(FieldState.INACTIVE)
    val passwordValidator = passwordStatus.asStateFlow()

    val loadingState = MutableStateFlow(false)
    val loadingIndicator = loadingState.asStateFlow()

    /**
     * Defaults to false when saved state has no remember entry.
     */
    val rememberState = MutableStateFlow(savedStateHandle.get<Boolean>("remember") ?: false)
    private val rememberSetting = rememberState.asStateFlow()

    /**
     * Written by onSignInClick from its checks and set to true by both social entry points.
     */
    private val formValid = MutableStateFlow(false)
    val formValidFlow = formValid.asStateFlow()

    val uiMessage = MutableStateFlow<UiText?>(null)
    val infoMessage = uiMessage.asStateFlow()

    /**
     * A rendezvous channel, so send suspends until a collector takes the value, and receiveAsFlow
     * hands each value to just one collector.
     */
    val loginEvents = Channel<Unit>()
    val newsEvents = loginEvents.receiveAsFlow()

    private val errorEvents = Channel<ErrorEvent>()
    val events = errorEvents.receiveAsFlow()

    /**
     * Carries false from the success callback and null when the web login check asks for a
     * webview.
     */
    val navigationEvents = Channel<Boolean?>()
    val navigation = navigationEvents.receiveAsFlow()

    init {
        // Runs at construction with a null captcha token, which onSignInClick sends on as an empty
        // string.
        if (savedStateHandle.get<Boolean>("auto_login") == true) {
            onSignInClick(null)
        }
    }

    fun onSocialAuthSuccess(email: String?, token: String?, integrityToken: String?) {
        formValid.update { true }
        viewModelScope.launch(Dispatchers.IO) {
                FacebookLoginTask(this@AuthLoginViewModel, email ?: "", token ?: "", integrityToken).run()
            }
    }

    fun onSocialAuthRetry(email: String?, token: String?, integrityToken: String?) {
        formValid.update { true }
        viewModelScope.launch(Dispatchers.IO) {
                GoogleLoginTask(this@AuthLoginViewModel, email ?: "", token ?: "", integrityToken).run()
            }
    }

    /**
     * Form Action
     */

    fun onSignInClick(captchaToken: String?) {
        val hasValidEmail = TextHelper.isValidEmail(emailFiler.value)
        // The password counts as valid only when TextHelper finds it neither short nor long; the
        // messages get 6 and 24 as format arguments.
        val hasValidPassword = !TextHelper.isShortText(passwordFiler.value) && !TextHelper.isLongText(passwordFiler.value)

        // Picks one message in order: both invalid, then email, then password. When both are
        // valid, uiMessage keeps its old value.
        if (!hasValidEmail && !hasValidPassword) {
            uiMessage.update { UiText.ResourceString(R.string.email_and_password_empty) }
        } else if (!hasValidEmail) {
            uiMessage.update { UiText.ResourceString(R.string.enter_correct_email) }
        } else if (!hasValidPassword) {
            if (TextHelper.isShortText(passwordFiler.value)) {
                uiMessage.update { UiText.ResourceString(R.string.enter_correct_password, 6) }
            } else if (TextHelper.isLongText(passwordFiler.value)) {
                uiMessage.update { UiText.ResourceString(R.string.password_toooo_long, 24) }
            }
        }

        formValid.update { hasValidEmail && hasValidPassword }
        emailStatus.update { if (!hasValidEmail) FieldState.ERROR else FieldState.INACTIVE }
        passwordStatus.update { if (!hasValidPassword) FieldState.ERROR else FieldState.INACTIVE }

        // Reads the value written just above, so it reflects this click's checks.
        if (formValid.value) {
            viewModelScope.launch(Dispatchers.IO) {
                // Each callback starts a new coroutine in viewModelScope, so the suspending sends
                // run there and not inside the callback.
                loginUseCase.execute(
                    emailState.value, passwordState.value, rememberState.value,
                    captchaToken ?: "", null, LanguageManager.getLocaleTag(),
                    { viewModelScope.launch { clearLoading() } },
                    { viewModelScope.launch { sendEvent(ErrorEvent(emailState.value, passwordState.value, rememberState.value)) } },
                    { error -> viewModelScope.launch { handleLoginResult(error) } }
                )
            }
        } else {
            // An invalid form sends loginEvents without calling the use case.
            viewModelScope.launch { loginEvents.send(Unit) }
        }
    }

    /**
     * Side Effects
     */
    private suspend fun clearLoading() {
        navigationEvents.send(false)
    }

    private suspend fun sendEvent(event: ErrorEvent) {
        errorEvents.send(event)
    }

    private suspend fun handleLoginResult(error: LoginError) {
        // Sent before the error is looked at; because the channel is rendezvous, the message
        // update waits until a collector receives it.
        loginEvents.send(Unit)
        when (error) {
            is ApiError -> {
                // Errors that need the web login path navigate with null, and the rest become a
                // message with hasCaptchaFailed false.
                if (webLoginCheckUseCase.isWebviewRequired(error)) {
                    navigationEvents.send(null)
                } else {
                    uiMessage.update { CaptchaState.fromApiError(error, hasCaptchaFailed = false) }
                }
            }

            is RecaptchaToken -> {
                uiMessage.update { ErrorMapper.map(error) }
            }
        }
    }

    /**
     * Returns the launched Job; the message is set before the event is sent.
     */
    fun onSocialAuthFail(message: String) = viewModelScope.launch {
        uiMessage.update { UiText.DynamicString(message) }
        loginEvents.send(Unit)
    }
}
