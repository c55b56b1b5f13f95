/*
 * Holds the recovery code screen's state as flows and turns the screen's input into state changes.
 * Edits and focus changes move each field between ACTIVE, INACTIVE and ERROR, and the validity
 * flows are derived from those states and from the e-mail. Navigation and one-time messages are
 * shared-flow events with no replay, so an event emitted while nothing collects is dropped.
 */
package passwordrecovery

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.locale.TextHelper
import app.registration.SetPasswordUseCase
import app.registration.WebviewFallbackCheck
import app.ui2.UiText
import inputstate.FieldState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Check-email step of the password recovery: the code from the e-mail and the new password. The
 * verify button runs ViewClickHandler kind 4, which checks both and starts SubmitCode or
 * ShowFieldErrors.
 */
class AuthPasswordRecoveryCheckEmailViewModel(
    savedStateHandle: SavedStateHandle,
    val setPasswordUseCase: SetPasswordUseCase,
    val webviewFallbackCheck: WebviewFallbackCheck,
) : ViewModel() {

    /** The e-mail the code was sent to (the argument of this screen). */
    val email = MutableStateFlow(savedStateHandle.get<String>("email") ?: "")
    val code = MutableStateFlow("")
    val password = MutableStateFlow("")
    val codeFieldState = MutableStateFlow(FieldState.INACTIVE)
    val passwordFieldState = MutableStateFlow(FieldState.INACTIVE)
    val isFormValid = MutableStateFlow(false)
    val errorText = MutableStateFlow<UiText?>(null)
    val progressState = MutableStateFlow(false)

    val isEmailValid = email.map { TextHelper.isValidEmail(it) }
    /**
     * Valid means only "not marked ERROR": an empty code stays valid until a check marks its field
     * ERROR.
     */
    val isCodeValid = codeFieldState.map { it != FieldState.ERROR }
    val isPasswordValid = passwordFieldState.map { it != FieldState.ERROR }

    /** Messages shown once (a toast). */
    val showError = MutableSharedFlow<UiText>()

    /** The new password is set: the finish screen opens with these arguments. */
    val onDispatchGoNext = MutableSharedFlow<Bundle>()
    val onDispatchGoBack = MutableSharedFlow<Unit>()
    val onCodeResent = MutableSharedFlow<Unit>()

    fun onCodeChanged(value: String) {
        // Compared before storing, so only a real change reactivates the field. For example, an
        // ERROR field turns ACTIVE on the first typed character.
        if (code.value != value) codeFieldState.update { FieldState.ACTIVE }
        code.update { value }
    }

    fun onPasswordChanged(value: String) {
        if (password.value != value) passwordFieldState.update { FieldState.ACTIVE }
        password.update { value }
    }

    fun onCodeFocusChanged(hasFocus: Boolean) {
        // Gaining focus always gives ACTIVE; losing it keeps ERROR and otherwise gives INACTIVE.
        // Example: an ERROR field that loses focus stays ERROR, so its red background remains.
        codeFieldState.update { if (hasFocus) FieldState.ACTIVE else if (it == FieldState.ERROR) it else FieldState.INACTIVE }
    }

    fun onPasswordFocusChanged(hasFocus: Boolean) {
        passwordFieldState.update { if (hasFocus) FieldState.ACTIVE else if (it == FieldState.ERROR) it else FieldState.INACTIVE }
    }

    fun onBackClicked() {
        // Launched because emit suspends until the current collectors take the event.
        viewModelScope.launch { onDispatchGoBack.emit(Unit) }
    }

    /** Another code is asked for on step one: the code entered is cleared and step one opens. */
    fun resendCodeByAPI() {
        viewModelScope.launch {
            // The order matters: each emit waits for its collectors, so the code is cleared before
            // the back event goes out.
            onCodeResent.emit(Unit)
            onDispatchGoBack.emit(Unit)
        }
    }

    /**
     * Leads back to step one, just like the back button.
     */
    fun onForgotPasswordClicked() = onBackClicked()
}
