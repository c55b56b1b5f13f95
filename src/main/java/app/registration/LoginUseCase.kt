/*
 * Logs a user in through the network client and reports the outcome through callbacks instead of a
 * return value. The public entry starts the private request with an empty token and the analytics
 * parameters as headers. A success stores an account when none exists, identifies the user to
 * analytics and then calls the success callback. A failure either retries, once with a newly
 * fetched reCAPTCHA token or on a switched domain, or passes the error to the result callback.
 */
package app.registration

import app.account.AccountRepository
import app.account.TokenLifetime
import app.analytics.AnalyticsTracker
import app.errors.LoginError
import app.login.LoginResult
import domain.repository.DynamicDomainProvider
import app.api.ApiError
import app.api.ApiErrorMapper
import app.api.ErrorKind
import network.NetworkClient
import app.recaptcha.RecaptchaAction2 as RecaptchaAction
import app.recaptcha.RecaptchaClient2 as RecaptchaClient

/**
 * All five collaborators are injected, and the class keeps no mutable state of its own, so every
 * call depends only on its arguments and these dependencies.
 */
class LoginUseCase(
    private val recaptcha: RecaptchaClient,
    private val network: NetworkClient,
    private val account: AccountRepository,
    private val analytics: AnalyticsTracker,
    private val dynamicDomain: DynamicDomainProvider
) {

    /**
     * Each branch ends in exactly one callback or in a recursive call that carries the same
     * callbacks, so callers see one outcome per login even across retries.
     */
    private suspend fun doRequest(
        token: String,
        password: String,
        deviceId: String,
        rememberMe: Boolean,
        captchaToken: String,
        countryCode: String?,
        language: String,
        headers: Map<String, String>,
        successCallback: () -> Unit,
        failureCallback: () -> Unit,
        resultCallback: (LoginError) -> Unit
    ): Unit = dynamicDomain.withDomain {

        when (
            val response = network.loginUser(
                token = token,
                email = password,
                deviceId = deviceId,
                countryCode = countryCode.orEmpty(),
                gRecaptchaResponse = captchaToken,
                language = language,
                application = "8",
                headers = headers,
            )
        ) {

            is LoginResult.RegisterSuccess -> {

                // A null flag counts as not requiring verification; returning here skips account
                // storage and analytics entirely.
                if (response.session.requiresVerification == true) {
                    failureCallback(); return@withDomain
                }

                // An existing account is never overwritten, and with a null user token nothing is
                // stored, yet success is still reported below.
                if (!account.hasAccount())
                    response.session.userToken?.let {
                        account.addAccount(
                            accessCode = password,
                            legacyWebToken = it,
                            lifetime = when (rememberMe) {
                                // For example, rememberMe = false gives DISPOSABLE.
                                true -> TokenLifetime.REUSABLE
                                false -> TokenLifetime.DISPOSABLE
                            },
                            extra = null
                        )
                    }

                // This runs whether or not an account was added above.
                analytics.identifyUser(password, response.session.loginUserId)
                successCallback()
            }

            is LoginResult.RegisterFailure -> when (
                val error = response.error
            ) {

                is ApiError.ErrorDetails -> {

                    // Only the first attempt has an empty token, so one WRONG_TOKEN triggers a
                    // single reCAPTCHA fetch; a repeated WRONG_TOKEN on the retried call goes to
                    // the result callback unless the fetched token was itself empty.
                    if (ApiErrorMapper.kindOf(error) == ErrorKind.WRONG_TOKEN
                        && token.isEmpty()
                    ) {
                        // Retry the login with a fresh reCAPTCHA token
                        recaptcha.executeAction(
                            action = RecaptchaAction.LOGIN,
                            onSuccess = {
                                doRequest(
                                    token = it,
                                    password = password,
                                    deviceId = deviceId,
                                    rememberMe = rememberMe,
                                    captchaToken = captchaToken,
                                    countryCode = countryCode,
                                    language = language,
                                    headers = headers,
                                    successCallback = successCallback,
                                    failureCallback = failureCallback,
                                    resultCallback = resultCallback
                                )
                            },
                            onFailure = { resultCallback(it) }
                        )
                    } else {
                        resultCallback(error)
                    }
                }

                // Only this error value triggers a domain switch; other common error types fall to
                // the final branch.
                ApiError.CommonErrorType.UNKNOWN -> {

                    // Retry on another domain when the provider switched to one
                    val (shouldRetry, _) = dynamicDomain.switchDomain()
                    // No counter limits this: the request repeats for as long as switchDomain
                    // returns true, and the second value it returns is ignored.
                    when (shouldRetry) {
                        true -> doRequest(
                            token = token,
                            password = password,
                            deviceId = deviceId,
                            rememberMe = rememberMe,
                            captchaToken = captchaToken,
                            countryCode = countryCode,
                            language = language,
                            headers = headers,
                            successCallback = successCallback,
                            failureCallback = failureCallback,
                            resultCallback = resultCallback
                        )

                        else -> resultCallback(error)
                    }
                }

                else -> resultCallback(error)
            }
        }
    }

    suspend fun execute(
        password: String,
        deviceId: String,
        rememberMe: Boolean,
        captchaToken: String,
        countryCode: String? = null,
        language: String,
        successCallback: () -> Unit,
        failureCallback: () -> Unit = {},
        resultCallback: (LoginError) -> Unit
    ) {
        // Headers are read from analytics once here and reused unchanged by every retry.
        doRequest(
            token = "",
            password = password,
            deviceId = deviceId,
            rememberMe = rememberMe,
            captchaToken = captchaToken,
            countryCode = countryCode,
            language = language,
            headers = analytics.getParams(),
            successCallback = successCallback,
            failureCallback = failureCallback,
            resultCallback = resultCallback
        )
    }
}
