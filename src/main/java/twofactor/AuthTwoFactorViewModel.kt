/*
 * Drives the two-factor code screen. The code lives in a private flow, while the field state, the
 * loading flag and the message are exposed read-only. onSubmitClick runs LoginUseCase on the IO
 * dispatcher, and each of its three callbacks comes back to viewModelScope. Every outcome first
 * clears loading and then sends one event on its own channel: success, expired or errors. The
 * channels have no buffer, so an event waits for the screen to collect it rather than being lost.
 */
package twofactor

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiError
import app.errors.ErrorMapper
import app.errors.LoginError
import app.locale.LanguageManager
import app.registration.LoginUseCase
import app.registration.WebviewFallbackCheck
import app.ui2.UiText
import inputstate.FieldState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Two-factor screen: repeats the login of the login screen (its arguments login, password,
 * remember) with the entered code.
 */
class AuthTwoFactorViewModel(
    savedStateHandle: SavedStateHandle,
    private val loginUseCase: LoginUseCase,
    private val webLoginCheckUseCase: WebviewFallbackCheck,
) : ViewModel() {

    /**
     * Set by ErrorEventCollector's navigation on the login screen; a missing argument becomes ""
     * or false.
     */
    private val login = savedStateHandle.get<String>("login") ?: ""
    private val password = savedStateHandle.get<String>("password") ?: ""
    private val remember = savedStateHandle.get<Boolean>("remember") ?: false

    private val code = MutableStateFlow("")

    private val codeStateFlow = MutableStateFlow(FieldState.INACTIVE)
    val codeState = codeStateFlow.asStateFlow()

    private val loadingFlow = MutableStateFlow(false)
    val loading = loadingFlow.asStateFlow()

    /** The message under the code field; null hides it. */
    private val resultFlow = MutableStateFlow<UiText?>(null)
    val result = resultFlow.asStateFlow()

    /** One event per attempt the server refused. */
    private val errorEvents = Channel<Unit>()
    val errors = errorEvents.receiveAsFlow()

    /** Signed in, or to go on in the web view: the cabinet opens. */
    private val successEvents = Channel<Unit>()
    val success = successEvents.receiveAsFlow()

    /** The server asks for the second factor again: the login has to start over. */
    private val expiredEvents = Channel<Unit>()
    val expired = expiredEvents.receiveAsFlow()

    fun updateCode(value: String) {
        // Compared before storing, so setting the same text again keeps an ERROR field red.
        if (code.value != value) codeStateFlow.value = FieldState.ACTIVE
        code.value = value
    }

    fun onCodeFocusChanged(hasFocus: Boolean) {
        // Unlike the recovery screen, losing focus replaces ERROR with INACTIVE.
        codeStateFlow.value = if (hasFocus) FieldState.ACTIVE else FieldState.INACTIVE
    }

    fun onSubmitClick(integrityToken: String?) {
        loadingFlow.value = true
        // The previous message is cleared before each attempt.
        resultFlow.value = null
        viewModelScope.launch(Dispatchers.IO) {
            // A null integrity token is sent as "", and the locale tag is read anew on each
            // attempt. Each callback launches on viewModelScope, whose main dispatcher then makes
            // the state changes and sends.
            loginUseCase.execute(
                login, password, remember, integrityToken ?: "", code.value, LanguageManager.getLocaleTag(),
                { viewModelScope.launch { finish(successEvents) } },
                { viewModelScope.launch { finish(expiredEvents) } },
                { error -> viewModelScope.launch { onError(error) } },
            )
        }
    }

    private suspend fun finish(events: Channel<Unit>) {
        // Loading goes off before the event, so the screen is never left loading once it reacts.
        // send suspends until the screen receives.
        loadingFlow.value = false
        events.send(Unit)
    }

    private suspend fun onError(error: LoginError) {
        // An ApiError that calls for the web view counts as success, and the cabinet opens instead
        // of an error showing.
        if (error is ApiError && webLoginCheckUseCase.isWebviewRequired(error)) {
            finish(successEvents)
            return
        }
        // Example: a wrong code turns the field to ERROR, shows the mapped message and sends one
        // error event.
        codeStateFlow.value = FieldState.ERROR
        resultFlow.value = ErrorMapper.message(error)
        finish(errorEvents)
    }
}
