/*
 * Decides at startup which session the app begins with and reports it to the UI through three
 * one-shot flows. loadingState stays true until that decision is made. The init coroutine reads
 * flags from App.sp and the account repository, then sends on loginEvent, startEvent and
 * firstLaunch in that order. Each channel has no buffer, so every send suspends until a collector
 * takes it, and the UI must collect all three flows for init to finish. trySetCrossAuth can later
 * add a session from outside credentials and send loginEvent again.
 */
package app.auth

import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.account.AccountRepository
import app.account.LogoutRequest
import app.account.TokenLifetime
import app.deeplink.DeepLinkUtils2
import app.install.SendInstallEventUseCase
import com.evlemex.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class MainViewModel(
    private val account: AccountRepository,
    private val sendInstallEventUseCase: SendInstallEventUseCase
) : ViewModel() {

    /**
     * Starts true and is set to false only as the last step of init, after every event send there
     * has been received.
     */
    private val _loadingState = MutableStateFlow(true)
    val loadingState: StateFlow<Boolean> = _loadingState.asStateFlow()

    private val _loginEvent = Channel<Unit>()
    val loginEvent: Flow<Unit> = _loginEvent.receiveAsFlow()

    /**
     * Carries true when the session is kept or created as LEGACY, false otherwise; each branch of
     * init sends exactly one value.
     */
    private val _startEvent = Channel<Boolean>()
    val startEvent: Flow<Boolean> = _startEvent.receiveAsFlow()

    private val _firstLaunch = Channel<Unit>()
    val firstLaunch: Flow<Unit> = _firstLaunch.receiveAsFlow()

    init {
        viewModelScope.launch {
            // With no session, user_login gives a LEGACY session and start true; otherwise
            // skip_native_login_2 gives a FORCE_WEBVIEW session and start false; otherwise only
            // start false is sent and no account is added.
            if (!account.isSignedIn) {
                if (App.sp.getBoolean("user_login", false)) {
                    account.addAccount(
                        accessCode = "Acme Trade",
                        legacyWebToken = "",
                        lifetime = TokenLifetime.LEGACY,
                        extra = null
                    )
                    _loginEvent.send(Unit)
                    _startEvent.send(true)
                } else if (App.sp.getBoolean("skip_native_login_2", false)) {
                    account.addAccount(
                        accessCode = "Acme Trade",
                        legacyWebToken = "",
                        lifetime = TokenLifetime.FORCE_WEBVIEW,
                        extra = null
                    )
                    _loginEvent.send(Unit)
                    _startEvent.send(false)
                } else {
                    _startEvent.send(false)
                }
            } else {
                // DISPOSABLE and DEMO sessions are not kept across launches: they are removed and
                // start is false, while any other lifetime logs in and starts with true.
                when (account.getTokenLifetime()) {
                    TokenLifetime.DISPOSABLE, TokenLifetime.DEMO -> {
                        account.removeAccounts(LogoutRequest())
                        _startEvent.send(false)
                    }
                    else -> {
                        _loginEvent.send(Unit)
                        _startEvent.send(true)
                    }
                }
            }

            // The flag is written only after the firstLaunch value has been received, so it stays
            // unset if no collector ever takes it.
            if (!App.sp.getBoolean("app_first_launch", false)) {
                _firstLaunch.send(Unit)
                App.sp.edit(true) { putBoolean("app_first_launch", true) }
            }

            // The install event is sent until it has been delivered once.
            if (!App.sp.getBoolean("install_event_send", false)) {
                // Runs in its own IO coroutine and is not awaited, so loadingState turns false
                // before the report finishes; the flag turns true only in the success callback.
                viewModelScope.launch(Dispatchers.IO) {
                    sendInstallEventUseCase(
                        blAppId = "8",
                        appVersion = "1.290",
                        callback = {
                            App.sp.edit(true) { putBoolean("install_event_send", true) }
                        },
                        errorHandler = { error ->
                            error.toString()
                            App.sp.edit(true) { putBoolean("install_event_send", false) }
                        }
                    )
                }
            }
            _loadingState.value = false
        }
    }

    fun trySetCrossAuth(
        token: String?,
        login: String,
        password: String
    ) {
        viewModelScope.launch {
            // Stored before the sign-in check, so the token is kept even when the current session
            // is left unchanged.
            DeepLinkUtils2.savedLink = token

            // A signed-in session that is not a demo one is kept as it is.
            val alreadyValidCross = account.isSignedIn &&
                    account.getTokenLifetime() != TokenLifetime.DEMO
            if (alreadyValidCross) return@launch

            // login and password become the access code and web token of a REUSABLE session; only
            // loginEvent is sent here, never startEvent.
            account.addAccount(
                accessCode = login,
                legacyWebToken = password,
                lifetime = TokenLifetime.REUSABLE,
                extra = null
            )
            _loginEvent.send(Unit)
        }
    }
}
