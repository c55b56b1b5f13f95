/*
 * Turns the authentication calls of AuthClient into LoginResult values for the NetworkClient
 * interface. It covers password login, social login, registration, password reset and password
 * set. Each method passes its arguments to one fetch call and then sorts the response into one of
 * three outcomes. A transport success with code 0 becomes RegisterSuccess. A transport success
 * with any other code becomes RegisterFailure, built from the body's code and message. A transport
 * failure becomes RegisterFailure built from the typed error body or, when that body is null, from
 * ResponseMapper.toApiError. The class keeps no state of its own besides the injected client.
 */
package auth.data.repository

import app.login.LoginResult
import auth.AuthClient
import remote.ResponseMapper
import com.evlemex.core_network.data.dto.LoginErrorDto
import com.evlemex.core_network.data.dto.LoginSuccessDto
import com.evlemex.core_network.data.dto.PasswordResetErrorDto
import com.evlemex.core_network.data.dto.PasswordResetSuccessDto
import com.evlemex.core_network.data.dto.PasswordSetErrorDto
import com.evlemex.core_network.data.dto.PasswordSetSuccessDto
import com.evlemex.core_network.data.dto.RegistrationErrorDto
import com.evlemex.core_network.data.dto.RegistrationSuccessDto
import com.evlemex.core_network.data.dto.SocialLoginErrorDto
import com.evlemex.core_network.data.dto.SocialLoginSuccessDto
import app.api.ApiError
import model.AuthSession
import model.RegisterResponse
import network.NetworkClient

/**
 * Every override returns only the RegisterSuccess and RegisterFailure variants of LoginResult,
 * even for login and password calls, so callers match on those two names throughout.
 */
class AuthRepositoryImpl(
    private val network: AuthClient
) : NetworkClient {
    /**
     * Sends the provider name, its access token and the device details in one call. The returned
     * session's isRegistered comes from the server's isRegister flag, whereas loginUser fixes that
     * flag to false.
     */
    override suspend fun socialLoginUser(
        provider: String,
        accessToken: String,
        deviceId: String,
        deviceName: String,
        deviceType: String,
        osVersion: String,
        appVersion: String,
        headers: Map<String, String>
    ): LoginResult<AuthSession, ApiError> {

        val apiResponse = network.fetchSocialLogin(
            provider,
            accessToken,
            deviceId,
            deviceName,
            deviceType,
            osVersion,
            appVersion,
            headers
        )

        return if (apiResponse.isSuccess) {
            // The cast runs before the code check because both branches read the body. A null body
            // gives all-null fields: code 0 with no body yields an AuthSession whose token, user
            // id and isRegistered are all null. A non-null body of another type makes the cast
            // throw.
            val body = apiResponse.body as SocialLoginSuccessDto?
            // A successful response carries code 0; any other code is reported as an error
            if (apiResponse.code == 0) {
                LoginResult.RegisterSuccess(
                    AuthSession(
                        userToken = body?.token,
                        loginUserId = body?.customerUserId,
                        isRegistered = body?.isRegister
                    )
                )
            } else {
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(
                        code = body?.code,
                        message = body?.message
                    )
                )
            }
        } else {
            // On transport failure, a present error payload must be a SocialLoginErrorDto, and its
            // code and message are copied unchanged.
            val errBody = apiResponse.error as SocialLoginErrorDto?
            if (errBody != null) {
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(
                        code = errBody.code,
                        message = errBody.message
                    )
                )
            } else {
                // With no typed error body to read, the ApiError is built from the response object
                // itself by the shared mapper, the same fallback used by every method here.
                LoginResult.RegisterFailure(
                    ResponseMapper.toApiError(apiResponse)
                )
            }
        }
    }

    /**
     * The success value is Unit, so on code 0 the body is never read or cast.
     */
    override suspend fun passwordReset(
        email: String,
        resetCode: String,
        newPassword: String,
        headers: Map<String, String>
    ): LoginResult<Unit, ApiError> {

        val apiResponse = network.fetchPasswordReset(
            email = email,
            resetCode = resetCode,
            newPassword = newPassword,
            headers = headers
        )

        return if (apiResponse.isSuccess) {
            if (apiResponse.code == 0) {
                LoginResult.RegisterSuccess(Unit)
            } else {
                // Here the body is cast only on the non-zero-code path, so PasswordResetSuccessDto
                // has to carry the code and message of a rejected reset.
                val body = apiResponse.body as PasswordResetSuccessDto?
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(
                        code = body?.code,
                        message = body?.message
                    )
                )
            }
        } else {
            // The error body is cast only when it is non-null, so this branch cannot fail on a
            // missing payload; only an error body of a different type would throw.
            val errBody = apiResponse.error as PasswordResetErrorDto?
            if (errBody != null) {
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(
                        code = errBody.code,
                        message = errBody.message
                    )
                )
            } else {
                LoginResult.RegisterFailure(
                    ResponseMapper.toApiError(apiResponse)
                )
            }
        }
    }

    /**
     * Forwards all registration fields, including referralCode, by name. Only the token and user
     * id from the response survive into RegisterResponse.
     */
    override suspend fun registerNewUser(
        email: String,
        password: String,
        firstName: String,
        lastName: String,
        phone: String,
        country: String,
        referralCode: String,
        headers: Map<String, String>
    ): LoginResult<RegisterResponse, ApiError> {
        val apiResponse = network.fetchRegister(
            email = email,
            password = password,
            firstName = firstName,
            lastName = lastName,
            phone = phone,
            country = country,
            referralCode = referralCode,
            headers = headers
        )

        return if (apiResponse.isSuccess) {
            val body = apiResponse.body as RegistrationSuccessDto?
            if (apiResponse.code == 0) {
                // Worked example: code 0 with a body holding a token and a customerUserId gives a
                // RegisterResponse with those two values. Any other body fields are dropped.
                LoginResult.RegisterSuccess(
                    RegisterResponse(
                        userToken = body?.token,
                        userId = body?.customerUserId
                    )
                )
            } else {
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(
                        code = body?.code,
                        message = body?.message
                    )
                )
            }
        } else {
            val errBody = apiResponse.error as RegistrationErrorDto?
            if (errBody != null) {
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(
                        code = errBody.code,
                        message = errBody.message
                    )
                )
            } else {
                LoginResult.RegisterFailure(
                    ResponseMapper.toApiError(apiResponse)
                )
            }
        }
    }

    /**
     * Same three-outcome mapping as socialLoginUser. The success session is shaped differently,
     * though, and adds the requiresVerification field.
     */
    override suspend fun loginUser(
        email: String,
        password: String,
        deviceId: String,
        deviceName: String,
        deviceType: String,
        osVersion: String,
        appVersion: String,
        headers: Map<String, String>
    ): LoginResult<AuthSession, ApiError> {

        val apiResponse = network.fetchLogin(
            email,
            password,
            deviceId,
            deviceName,
            deviceType,
            osVersion,
            appVersion,
            headers
        )

        return if (apiResponse.isSuccess) {
            val body = apiResponse.body as LoginSuccessDto?
            if (apiResponse.code == 0) {
                // On this path isRegistered is always false. requiresVerification copies
                // googleTwoFa, so a null body leaves it null rather than false.
                LoginResult.RegisterSuccess(
                    AuthSession(
                        userToken = body?.token,
                        loginUserId = body?.customerUserId,
                        isRegistered = false,
                        requiresVerification = body?.googleTwoFa
                    )
                )
            } else {
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(
                        code = body?.code,
                        message = body?.message
                    )
                )
            }
        } else {
            // An error body must be a LoginErrorDto when present. Its code and message pass
            // through without any change.
            val errBody = apiResponse.error as LoginErrorDto?
            if (errBody != null) {
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(
                        code = errBody.code,
                        message = errBody.message
                    )
                )
            } else {
                LoginResult.RegisterFailure(
                    ResponseMapper.toApiError(apiResponse)
                )
            }
        }
    }

    /**
     * password and confirmPassword are both forwarded unchanged. No comparison between them
     * happens here, so a mismatch only surfaces through the server's response.
     */
    override suspend fun passwordSet(
        email: String,
        token: String,
        password: String,
        confirmPassword: String,
        deviceId: String,
        headers: Map<String, String>
    ): LoginResult<Unit, ApiError> {

        val res = network.fetchPasswordSet(
            email = email,
            token = token,
            password = password,
            confirmPassword = confirmPassword,
            deviceId = deviceId,
            headers = headers
        )

        return if (res.isSuccess) {
            // The response is named res here but follows the same rule: only code 0 counts as
            // success, and success carries Unit.
            if (res.code == 0) {
                LoginResult.RegisterSuccess(Unit)
            } else {
                val body = res.body as PasswordSetSuccessDto?
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(
                        code = body?.code,
                        message = body?.message
                    )
                )
            }
        } else {
            // A present error payload must be a PasswordSetErrorDto. When it is null, the generic
            // mapper below supplies the ApiError instead.
            val err = res.error as PasswordSetErrorDto?
            if (err != null) {
                LoginResult.RegisterFailure(
                    ApiError.ErrorDetails(
                        code = err.code,
                        message = err.message
                    )
                )
            } else {
                LoginResult.RegisterFailure(
                    ResponseMapper.toApiError(res)
                )
            }
        }
    }

}
