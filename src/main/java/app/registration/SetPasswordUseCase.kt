package app.registration

import app.analytics.AnalyticsTracker
import app.api.ApiError
import app.api.ApiErrorMapper
import app.api.ErrorKind
import callbacks.LoginErrorCallback
import callbacks.UrlBuilder
import domain.repository.DynamicDomainProvider
import app.errors.LoginError
import app.login.LoginResult
import network.NetworkClient
import app.recaptcha.RecaptchaAction2
import app.recaptcha.RecaptchaClient2

/**
 * Sends a password-set request and handles its outcome, retrying either with a reCAPTCHA token or
 * after a domain check. execute is the entry point and doRequest does the work.
 */
class SetPasswordUseCase(
    val recaptcha: RecaptchaClient2,
    val network: NetworkClient,
    val analytics: AnalyticsTracker,
    val dynamicDomain: DynamicDomainProvider,
) {
    suspend fun execute(
        email: String,
        password: String,
        newPassword: String,
        confirmPassword: String,
        onSuccess: UrlBuilder,
        onError: LoginErrorCallback,
    ) {
        // The first attempt carries an empty reCAPTCHA token and the analytics parameters as
        // headers, so a WRONG_TOKEN failure can still lead to one token fetch.
        doRequest("", email, password, newPassword, confirmPassword, analytics.getParams(), onSuccess, onError)
    }

    /**
     * Calls itself for each retry with the same credentials, headers and callbacks; only the token
     * can change between calls.
     */
    suspend fun doRequest(
        recaptchaToken: String,
        email: String,
        password: String,
        newPassword: String,
        confirmPassword: String,
        headers: Map<String, String>,
        onSuccess: () -> Unit,
        onError: (LoginError) -> Unit,
    ) {
        // Each retry runs doRequest again from inside this block, so it opens a further withDomain
        // block nested in this one.
        dynamicDomain.withDomain {
            when (val response = network.passwordSet(recaptchaToken, email, password, newPassword, confirmPassword, headers)) {
                is LoginResult.RegisterSuccess -> onSuccess()
                is LoginResult.RegisterFailure -> when {
                    // Taken only while the sent token is empty. Once a retry carries the fetched
                    // token, a further WRONG_TOKEN falls to the next branch and is reported.
                    response.error is ApiError.ErrorDetails && ApiErrorMapper.kindOf(response.error) == ErrorKind.WRONG_TOKEN && recaptchaToken.isEmpty() -> {
                        // Request a reCAPTCHA token and retry with it
                        recaptcha.executeAction(
                            RecaptchaAction2.PASSWORD_RESET,
                            { token -> doRequest(token, email, password, newPassword, confirmPassword, headers, onSuccess, onError) },
                            { t -> onError(t) },
                        )
                    }
                    // Every error other than UNKNOWN is reported directly, with no retry.
                    response.error != ApiError.CommonErrorType.UNKNOWN -> onError(response.error)
                    else -> {
                        // Unknown error: retry only if the domain check succeeds
                        val (isApiUp) = dynamicDomain.checkDomain()
                        // The retry reuses the token this call was given.
                        if (isApiUp) doRequest(recaptchaToken, email, password, newPassword, confirmPassword, headers, onSuccess, onError)
                        else onError(response.error)
                    }
                }
            }
        }
    }
}
