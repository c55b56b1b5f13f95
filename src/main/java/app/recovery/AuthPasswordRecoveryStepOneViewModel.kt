/*
 * Holds the recovery form's state as flows the screen observes: the e-mail text, its field state,
 * loading and error text. It also has one-shot flows for toasts, keyboard hiding and navigation.
 * SubmitRecovery and ShowRecoveryErrors write into these flows from outside, so the flows and both
 * use cases are public.
 */
package app.recovery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavDirections
import app.recoverystart.SubmitRecovery
import app.registration.ResetPasswordUseCase
import app.registration.WebviewFallbackCheck
import app.ui2.UiText
import inputstate.FieldState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Step one of the password recovery: the e-mail the code is sent to. The submit button runs
 * ViewClickHandler kind 7, which checks the e-mail and starts SubmitRecovery or ShowRecoveryErrors.
 */
class AuthPasswordRecoveryStepOneViewModel(
    val resetPasswordUseCase: ResetPasswordUseCase,
    val webviewFallbackCheck: WebviewFallbackCheck,
) : ViewModel() {

    val email = MutableStateFlow("")
    val emailFieldState = MutableStateFlow(FieldState.INACTIVE)
    val isFormValid = MutableStateFlow(false)
    val errorText = MutableStateFlow<UiText?>(null)

    /** The message of a refused e-mail, shown on the field (server messages come as [errorMessage]). */
    val emailError = errorText.map { (it as? UiText.ResourceString)?.resId }
    val loadingState = MutableStateFlow(false)
    /**
     * Submit is disabled exactly while a request is loading.
     */
    val isSubmitEnabled = loadingState.map { !it }

    /** Messages shown once (a toast). */
    val errorMessage = MutableSharedFlow<UiText>()
    /**
     * Like the other shared flows here, it has no replay, so an event emitted while nobody
     * collects is lost.
     */
    val hideKeyboard = MutableSharedFlow<Unit>()

    /** To the check-email screen, with the e-mail the code went to. */
    val navigation = MutableSharedFlow<NavDirections>()

    fun onEmailChanged(value: String) {
        // Only a real change clears the error and marks the field active, so sending the same text
        // again keeps an error shown.
        if (email.value != value) {
            emailFieldState.update { FieldState.ACTIVE }
            errorText.update { null }
        }
        email.update { value }
    }

    fun onEmailFocusChanged(hasFocus: Boolean) {
        // Losing focus keeps an ERROR state so the error stays visible; any other state becomes
        // INACTIVE.
        emailFieldState.update { if (hasFocus) FieldState.ACTIVE else if (it == FieldState.ERROR) it else FieldState.INACTIVE }
    }

    /** Asks the server again for a code for the e-mail entered. */
    fun onResendClick() {
        // Runs on the IO dispatcher; SubmitRecovery's callbacks launch on viewModelScope again to
        // update state.
        viewModelScope.launch(Dispatchers.IO) { SubmitRecovery(this@AuthPasswordRecoveryStepOneViewModel)() }
    }
}
