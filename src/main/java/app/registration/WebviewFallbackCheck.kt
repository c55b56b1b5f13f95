package app.registration

import app.account.AccountRepository
import app.account.TokenLifetime
import app.api.ApiError
import app.errors.LoginError

/**
 * For an unknown login error, stores an empty token marked for the forced WebView flow and
 * returns the repository's result; any other error gives `false`.
 */
class WebviewFallbackCheck(private val account: AccountRepository) {

    /**
     * Returns whatever storeToken returns. The entry has an empty token and no pin.
     */
    suspend fun isWebviewRequired(error: LoginError?): Boolean =
        if (error == ApiError.CommonErrorType.UNKNOWN) {
            account.addAccount(
                accessCode = "Pocket Option",
                legacyWebToken = "",
                lifetime = TokenLifetime.FORCE_WEBVIEW,
                extra = null,
            )
        } else {
            false
        }
}
