/*
 * Network contract for the five sign-in calls: login, registration, password reset, password set
 * and social login. Each one suspends and returns a LoginResult typed with its answer and
 * ApiError.
 */
package network

import app.api.ApiError
import app.login.LoginResult
import model.AuthSession
import model.RegisterResponse

/**
 * The sign-in requests as the use cases make them. Each call's first argument is the reCAPTCHA
 * token ("" on a first attempt) and its last the analytics headers; the order alone carries the
 * meaning (see [auth.AuthService]), parameter names follow the callers.
 */
interface NetworkClient {
    suspend fun loginUser(token: String, email: String, deviceId: String, countryCode: String, gRecaptchaResponse: String,
        language: String, application: String, headers: Map<String, String>): LoginResult<AuthSession, ApiError>

    suspend fun registerNewUser(email: String, password: String, firstName: String, lastName: String, phone: String,
        country: String, referralCode: String, headers: Map<String, String>): LoginResult<RegisterResponse, ApiError>

    /**
     * Reset and set carry Unit, so only success or the ApiError matters.
     */
    suspend fun passwordReset(email: String, resetCode: String, newPassword: String,
        headers: Map<String, String>): LoginResult<Unit, ApiError>

    suspend fun passwordSet(email: String, token: String, password: String, confirmPassword: String, deviceId: String,
        headers: Map<String, String>): LoginResult<Unit, ApiError>

    /**
     * Returns the same AuthSession shape as loginUser.
     */
    suspend fun socialLoginUser(recaptchaToken: String, firstName: String, lastName: String, displayName: String,
        email: String, appsFlyerUuid: String, appId: String, trackingParams: Map<String, String>): LoginResult<AuthSession, ApiError>
}
