/*
 * Runs a social sign-in and reports the outcome only through the onSuccess and onFailure
 * callbacks. execute reads tracking parameters from the analytics tracker and starts doRequest
 * with an empty reCAPTCHA token. doRequest calls the network inside the dynamic domain provider's
 * scope. On a registration success it stores the user token if no account exists yet, identifies
 * the user to analytics and reports whether the session is registered. On a failure it either gets
 * a reCAPTCHA token and calls doRequest again, refreshes the domain and calls it again, or passes
 * the error to onFailure.
 */
package app.registration

import app.account.AccountRepository
import app.account.TokenLifetime
import app.analytics.AnalyticsTracker
import app.api.ApiError
import app.api.ApiErrorMapper
import app.api.ErrorKind
import domain.repository.DynamicDomainProvider
import app.errors.LoginError
import app.login.LoginResult
import network.NetworkClient
import app.recaptcha.RecaptchaAction2 as RecaptchaAction
import app.recaptcha.RecaptchaClient2 as RecaptchaClient

/**
 * Signs in with a social account through the dynamic domain. A request rejected for a wrong token
 * without a reCAPTCHA token is retried with one; an unknown error refreshes the domain and retries.
 */
class SocialLoginUseCase(
    private val recaptcha: RecaptchaClient,
    private val network: NetworkClient,
    private val account: AccountRepository,
    private val analytics: AnalyticsTracker,
    private val dynamicDomain: DynamicDomainProvider,
) {
    /**
     * Retries call this method again with the same callbacks, so the caller hears only the final
     * outcome of the chain.
     */
    suspend fun doRequest(
        recaptchaToken: String,
        googleId: String,
        displayName: String,
        firstName: String,
        lastName: String,
        email: String,
        appsFlyerUuid: String,
        trackingParams: Map<String, String>,
        onSuccess: (isFirstSignIn: Boolean) -> Unit,
        onFailure: (LoginError) -> Unit,
    ) {
        dynamicDomain.withDomain {
            val result = network.socialLoginUser(
                recaptchaToken = recaptchaToken,
                firstName = firstName,
                lastName = lastName,
                displayName = displayName,
                email = email,
                appsFlyerUuid = appsFlyerUuid,
                appId = "8",
                trackingParams = trackingParams,
            )
            when (result) {
                is LoginResult.RegisterSuccess -> {
                    if (!account.hasAccount()) {
                        // An existing account is left as it is. A session without a user token
                        // stores nothing but is still treated as a success below.
                        result.session.userToken?.let { token ->
                            account.addAccount(
                                accessCode = googleId,
                                legacyWebToken = token,
                                lifetime = TokenLifetime.REUSABLE,
                                extra = null,
                            )
                        }
                    }
                    analytics.identifyUser(
                        externalClientId = googleId,
                        internalClientId = result.session.loginUserId,
                    )
                    // A null isRegistered counts as false.
                    onSuccess(result.session.isRegistered == true)
                }
                is LoginResult.RegisterFailure -> {
                    val error = result.error
                    // Only ErrorDetails errors are mapped to a kind. Any other error leaves kind
                    // null, which rules out the reCAPTCHA retry.
                    val kind = (error as? app.api.ApiError.ErrorDetails)?.let { ApiErrorMapper.kindOf(it) }
                    // An empty token marks the first attempt. A retry that carries a non-empty
                    // reCAPTCHA token no longer matches here, so a second wrong-token rejection
                    // falls through to the checks below.
                    if (kind == ErrorKind.WRONG_TOKEN && recaptchaToken.isEmpty()) {
                        recaptcha.executeAction(
                            action = RecaptchaAction.SOCIAL_LOGIN,
                            onSuccess = { token ->
                                doRequest(
                                    token, googleId, displayName, firstName, lastName, email,
                                    appsFlyerUuid, trackingParams, onSuccess, onFailure,
                                )
                            },
                            onFailure = { fallback -> onFailure(fallback) },
                        )
                    } else if (error == ApiError.CommonErrorType.UNKNOWN) {
                        // Only the success flag of the returned pair is used. The retry keeps the
                        // current reCAPTCHA token, empty or not.
                        val (ok, _) = dynamicDomain.refreshDomain()
                        if (ok) {
                            doRequest(
                                recaptchaToken, googleId, displayName, firstName, lastName, email,
                                appsFlyerUuid, trackingParams, onSuccess, onFailure,
                            )
                        } else {
                            onFailure(error)
                        }
                    } else {
                        onFailure(error)
                    }
                }
            }
        }
    }

    suspend fun execute(
        googleId: String,
        displayName: String,
        firstName: String,
        lastName: String,
        email: String,
        appsFlyerUuid: String,
        onSuccess: (isFirstSignIn: Boolean) -> Unit,
        onFailure: (LoginError) -> Unit,
    ) {
        // These parameters are passed as trackingParams and reused unchanged on every retry.
        val headers = analytics.getParams()
        doRequest(
            recaptchaToken = "",
            googleId = googleId,
            displayName = displayName,
            firstName = firstName,
            lastName = lastName,
            email = email,
            appsFlyerUuid = appsFlyerUuid,
            trackingParams = headers,
            onSuccess = onSuccess,
            onFailure = onFailure,
        )
    }
}
