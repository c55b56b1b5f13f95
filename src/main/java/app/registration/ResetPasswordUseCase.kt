/*
 * Sends a password reset request through the network client inside the dynamic domain scope and
 * reports the result through the caller's success or error callback. The first attempt goes out
 * with an empty token. If the server rejects that token, a recaptcha token is fetched and the
 * request is sent again with it. An unknown error triggers a domain check, and the request is
 * resent only if that check succeeds. Any other failure is passed to the error callback as it is.
 */
package app.registration

import app.analytics.AnalyticsTracker
import app.api.ApiError
import app.api.ApiErrorMapper
import app.api.ErrorKind
import app.callback.OnSuccessCallback
import domain.repository.DynamicDomainProvider
import app.login.LoginResult.RegisterFailure
import app.login.LoginResult.RegisterSuccess
import network.NetworkClient
import app.recaptcha.RecaptchaAction2
import app.recaptcha.RecaptchaClient2
import auth.login.ResultHandler

/**
 *　パスワードリセット
 */
class ResetPasswordUseCase(
    private val recaptcha: RecaptchaClient2,
    private val network: NetworkClient,
    private val analytics: AnalyticsTracker,
    private val dynamicDomain: DynamicDomainProvider,
) {

    suspend fun resetPassword(
        email: String,
        password: String,
        onSuccess: OnSuccessCallback,
        onError: ResultHandler,
    ) {
        // The analytics parameters are read once here and reused unchanged by every retry that
        // sendRequest makes.
        val analyticsParams = analytics.getParams()
        // An empty token marks the first attempt. The recaptcha branch below only fires while the
        // token is still empty.
        sendRequest(
            token = "",
            email = email,
            password = password,
            analyticsParams = analyticsParams,
            onSuccess = onSuccess,
            onError = onError,
        )
    }

    private suspend fun sendRequest(
        token: String,
        email: String,
        password: String,
        analyticsParams: Map<String, String>,
        onSuccess: OnSuccessCallback,
        onError: ResultHandler,
    ) {
        // Each attempt, including every recursive retry, runs in its own withDomain block.
        dynamicDomain.withDomain {
            when (val result = network.passwordReset(token, email, password, analyticsParams)) {
                is RegisterSuccess -> {
                    onSuccess()
                }

                is RegisterFailure -> {
                    val getErrorByResponse = result.error
                    when {
                        // A rejected token on the first attempt: obtain a recaptcha token and retry
                        getErrorByResponse is ApiError.ErrorDetails &&
                                ApiErrorMapper.kindOf(getErrorByResponse) == ErrorKind.WRONG_TOKEN &&
                                token.isEmpty() -> {
                            // A successful recaptcha call recurses with a non-empty token. A
                            // second WRONG_TOKEN then fails the isEmpty check, falls to the else
                            // branch and reaches onError. A recaptcha failure is forwarded to
                            // onError directly.
                            recaptcha.executeAction(
                                RecaptchaAction2.PASSWORD_RESET,
                                { newToken ->
                                    sendRequest(
                                        newToken,
                                        email,
                                        password,
                                        analyticsParams,
                                        onSuccess,
                                        onError
                                    )
                                },
                                { onError(it) }
                            )
                        }

                        // Unknown failure: check the domain and retry if it succeeds
                        getErrorByResponse == ApiError.CommonErrorType.UNKNOWN -> {
                            // Only the success flag of the returned pair is used. The second
                            // component is ignored.
                            val (success, _) = dynamicDomain.checkDomain()
                            when (success) {
                                true -> {
                                    // The retry reuses the current token, so an attempt that
                                    // already carries a recaptcha token keeps it.
                                    sendRequest(
                                        token = token,
                                        email = email,
                                        password = password,
                                        analyticsParams = analyticsParams,
                                        onSuccess = onSuccess,
                                        onError = onError,
                                    )
                                }

                                false -> {
                                    onError(result.error)
                                }
                            }
                        }

                        else -> {
                            // Any other failure, including a token rejection on a retry, goes to
                            // onError unchanged.
                            onError(result.error)
                        }
                    }
                }
            }

        }
    }
}
