/*
 * Registers a new user through the network client inside the current dynamic domain, stores the
 * returned token as an account if none exists yet, and identifies the user to analytics. Failures
 * are routed by kind: a wrong-token error on a token-less attempt fetches a signup recaptcha token
 * and reruns the request, an unknown error reruns it after a successful domain switch, and any
 * other error goes to onError. executeWithHeaders starts the flow with no token and with the
 * analytics params as request headers.
 */
package app.registration

import app.analytics.AnalyticsTracker
import app.account.AccountRepository
import app.account.TokenLifetime
import app.api.ApiError
import app.api.ApiErrorMapper
import app.api.ErrorKind
import app.errors.LoginError
import app.login.LoginResult
import network.NetworkClient
import app.recaptcha.RecaptchaAction2 as RecaptchaAction
import app.recaptcha.RecaptchaClient2 as RecaptchaClient
import app.auth.register.RegisterCallback
import app.auth.register.ViewModelActionHandler
import domain.repository.DynamicDomainProvider

class RegistrationUseCase(
    private val recaptcha: RecaptchaClient,
    private val network: NetworkClient,
    private val account: AccountRepository,
    private val analytics: AnalyticsTracker,
    private val dynamicDomain: DynamicDomainProvider,
) {
    suspend fun executeWithHeaders(
        email: String,
        password: String,
        firstName: String,
        lastName: String,
        country: String,
        onSuccess: RegisterCallback,
        onError: ViewModelActionHandler,
    ) {
        val headers = analytics.getParams()
        // The first attempt has an empty token, so a WRONG_TOKEN reply leads to the recaptcha
        // branch. The rerun carries the recaptcha token, so it re-enters that branch only if that
        // token is empty.
        runRequest("", email, password, firstName, lastName, country, headers, onSuccess, onError)
    }

    suspend fun runRequest(
        token: String,
        email: String,
        password: String,
        firstName: String,
        lastName: String,
        country: String,
        headers: Map<String, String>,
        onSuccess: () -> Unit,
        onError: (LoginError) -> Unit,
    ) {
        dynamicDomain.withDomain {
            when (val result = network.registerNewUser(token, email, password, firstName, lastName, country, "8", headers)) {
                is LoginResult.RegisterSuccess -> {
                    val response = result.session
                    // Only the first account is stored. If an account already exists, or userToken
                    // is null, nothing is saved, but the user is still identified and onSuccess
                    // still runs.
                    if (!account.hasAccount()) {
                        response.userToken?.let { account.addAccount(email, it, lifetime = TokenLifetime.REUSABLE, null) }
                    }
                    analytics.identifyUser(email, response.userId)
                    onSuccess()
                }
                is LoginResult.RegisterFailure -> {
                    val error = result.error
                    when {
                        // Without a token the server rejects the request; obtain a recaptcha token and retry
                        error is ApiError.ErrorDetails && ApiErrorMapper.kindOf(error) == ErrorKind.WRONG_TOKEN && token.isEmpty() ->
                            recaptcha.executeAction(
                                action = RecaptchaAction.SIGNUP,
                                onSuccess = { t -> runRequest(t, email, password, firstName, lastName, country, headers, onSuccess, onError) },
                                onFailure = { onError(it) },
                            )
                        // Retry on another domain if one could be switched to
                        error == ApiError.CommonErrorType.UNKNOWN -> {
                            val switch = dynamicDomain.switchDomain()
                            // switch.first tells whether a domain switch happened. If it did, the
                            // same request is rerun with the same token and headers; otherwise the
                            // unknown error goes to onError.
                            if (switch.first) runRequest(token, email, password, firstName, lastName, country, headers, onSuccess, onError) else onError(error)
                        }
                        else -> onError(error)
                    }
                }
            }
        }
    }
}
