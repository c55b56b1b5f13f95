package app.registration

import analytics.AnalyticsTracker
import apierrors.ApiError
import apierrors.ApiErrorMapper
import apierrors.ErrorKind
import callbacks.LoginErrorCallback
import callbacks.UrlBuilder
import dynamicdomain.DynamicDomainProvider
import login.LoginError
import login.LoginResult
import network.NetworkClient
import recaptcha.RecaptchaAction2
import recaptcha.RecaptchaClient2

class SetUserPasswordUseCase(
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
        // The first attempt goes out without a reCAPTCHA token; analytics headers are read once
        // here and reused by every retry.
        doRequest("", email, password, newPassword, confirmPassword, analytics.headers(), onSuccess, onError)
    }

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
        dynamicDomain.withDomain {
            when (val response = network.setPassword(recaptchaToken, email, password, newPassword, confirmPassword, headers)) {
                is LoginResult.RegisterSuccess -> onSuccess()
                is LoginResult.RegisterFailure -> when {
                    // The empty-token check limits the reCAPTCHA retry to the first attempt: the
                    // retried call carries the fetched token, so a second WRONG_TOKEN falls
                    // through to the branches below.
                    response.a is ApiError.ErrorDetails && ApiErrorMapper.map(response.a) == ErrorKind.WRONG_TOKEN && recaptchaToken.isEmpty() -> {
                        // Request a reCAPTCHA token and retry with it
                        recaptcha.execute(
                            RecaptchaAction2.PASSWORD_RESET,
                            { token -> doRequest(token, email, password, newPassword, confirmPassword, headers, onSuccess, onError) },
                            { t -> onError(t) },
                        )
                    }
                    response.a != ApiError.CommonErrorType.UNKNOWN -> onError(response.a)
                    else -> {
                        // Unknown error: retry only if the domain check succeeds
                        val (isApiUp) = dynamicDomain.checkDomain()
                        // The retry keeps the current token, so a request already carrying a
                        // reCAPTCHA token is resent with that same token.
                        if (isApiUp) doRequest(recaptchaToken, email, password, newPassword, confirmPassword, headers, onSuccess, onError)
                        else onError(response.a)
                    }
                }
            }
        }
    }
}
