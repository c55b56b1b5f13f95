/*
 * Holds the register form as state flows and validates it on submit: the message shows the first
 * rule that fails, both field states are set, and a valid form raises loading and starts the
 * sign-up action on the IO dispatcher with the stored Play Integrity token. Google and Facebook
 * sign-ups and social errors are handed to action objects that receive this view model and drive
 * its flows. A token meant for a submit must be stored first, which updateIntegrityToken does
 * before submitting.
 */
package app.auth.register

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.locale.TextHelper
import app.registration.RegistrationUseCase
import app.registration.SocialLoginUseCase
import app.registration.WebviewFallbackCheck
import app.ui2.UiText
import com.evlemex.R
import inputstate.FieldState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State of the register screen (AuthRegisterFragment and its app.auth.register helpers): the
 * fields, their states, the message, loading, and the events that end loading or open the cabinet.
 */
class AuthRegisterViewModel(
    val registrationUseCase: RegistrationUseCase,
    val socialLoginUseCase: SocialLoginUseCase,
    val webviewFallbackCheck: WebviewFallbackCheck,
) : ViewModel() {

    /** The status icon's image: StateIconUpdater picks one drawable per ordinal. */
    enum class UiState { ACTIVE, ERROR, SUCCESS }

    val email = MutableStateFlow("")
    val password = MutableStateFlow("")
    val promo = MutableStateFlow("")
    val emailFieldState = MutableStateFlow(FieldState.INACTIVE)
    val passwordFieldState = MutableStateFlow(FieldState.INACTIVE)
    val uiState = MutableStateFlow(UiState.ACTIVE)
    val isPasswordVisible = MutableStateFlow(false)

    /** The agreement is accepted by default; tapping its text withdraws or gives it again. */
    val isRegisterEnabled = MutableStateFlow(true)
    /**
     * Null means no message; every submit either sets a message or clears it.
     */
    val uiMessage = MutableStateFlow<UiText?>(null)

    @JvmField
    val loadingState = MutableStateFlow(false)

    /** Emitted when a request ends without opening the cabinet. */
    val loadingDoneEvent = MutableSharedFlow<Unit>()

    /** true: signed up, the cabinet opens; null: the sign-up must go on in the web view. */
    val navigateEvent = MutableSharedFlow<Boolean?>()

    /**
     * Read only when onActionClick starts a sign-up; a null token is passed on unchanged.
     */
    private var integrityToken: String? = null

    fun onEmailFocusChanged(hasFocus: Boolean) {
        // Losing focus keeps an ERROR state, so the mark stays until the next submit; every other
        // state returns to INACTIVE.
        emailFieldState.update { if (hasFocus) FieldState.ACTIVE else if (it == FieldState.ERROR) it else FieldState.INACTIVE }
    }

    fun onPasswordFocusChanged(hasFocus: Boolean) {
        passwordFieldState.update { if (hasFocus) FieldState.ACTIVE else if (it == FieldState.ERROR) it else FieldState.INACTIVE }
    }

    fun onAgreementClicked() {
        isRegisterEnabled.update { !it }
    }

    /** Called with the Play Integrity token (null when none could be had) before signing up. */
    fun updateIntegrityToken(token: String?) {
        integrityToken = token
        // Storing first matters because onActionClick reads the field to pass the token on.
        onActionClick()
    }

    /** Checks the fields; a valid form is sent to the server, an invalid one gets its message. */
    fun onActionClick() {
        val hasValidEmail = TextHelper.isValidEmail(email.value)
        // A password is valid when TextHelper finds it neither short nor long; the messages below
        // receive 6 and 24 as format arguments.
        val hasValidPassword = !TextHelper.isShortText(password.value) && !TextHelper.isLongText(password.value)
        // Order matters: both invalid gives the combined message, then a bad e-mail, then a short
        // password before a long one. For example, a valid e-mail with a password TextHelper deems
        // short shows enter_correct_password.
        if (!hasValidEmail && !hasValidPassword) {
            uiMessage.update { UiText.ResourceString(R.string.email_and_password_empty) }
        } else if (!hasValidEmail) {
            uiMessage.update { UiText.ResourceString(R.string.enter_correct_email) }
        } else if (TextHelper.isShortText(password.value)) {
            uiMessage.update { UiText.ResourceString(R.string.enter_correct_password, 6) }
        } else if (TextHelper.isLongText(password.value)) {
            uiMessage.update { UiText.ResourceString(R.string.password_toooo_long, 24) }
        } else {
            uiMessage.update { null }
        }
        // Valid fields go to INACTIVE even if they had focus, and invalid ones are marked ERROR.
        emailFieldState.update { if (!hasValidEmail) FieldState.ERROR else FieldState.INACTIVE }
        passwordFieldState.update { if (!hasValidPassword) FieldState.ERROR else FieldState.INACTIVE }
        if (hasValidEmail && hasValidPassword) {
            uiState.update { UiState.SUCCESS }
            loadingState.update { true }
            // Copied before the launch, so the action gets the value current at submit time.
            val token = integrityToken
            viewModelScope.launch(Dispatchers.IO) { RegisterNewUserAction(this@AuthRegisterViewModel, token).run() }
        } else {
            uiState.update { UiState.ERROR }
            // An invalid form tells the screen that loading is done, although loadingState was not
            // raised here.
            viewModelScope.launch { loadingDoneEvent.emit(Unit) }
        }
    }

    /** Signs up with a Google account; the social sign-in carries the Play Integrity token (null: none). */
    fun registerWithGoogle(email: String, token: String, integrityToken: String?) {
        viewModelScope.launch(Dispatchers.IO) { GoogleLoginUserAction(this@AuthRegisterViewModel, email, token, integrityToken).run() }
    }

    fun registerWithFacebook(email: String?, token: String, integrityToken: String?) {
        // A missing Facebook e-mail is passed on as an empty string.
        viewModelScope.launch(Dispatchers.IO) { FacebookLoginCoroutine(this@AuthRegisterViewModel, email.orEmpty(), token, integrityToken)() }
    }

    fun showError(message: String) {
        // Launched on viewModelScope's default dispatcher rather than IO, unlike the sign-up
        // actions.
        viewModelScope.launch { SocialAuthFailAction(this@AuthRegisterViewModel, message).run() }
    }
}
