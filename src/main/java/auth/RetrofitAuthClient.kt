/*
 * Wraps each of the five authentication requests on AuthService (password reset, password set,
 * registration, login and social login) so that it returns an ApiResponse typed with that
 * endpoint's success and error DTOs. Each method builds a new ApiCaller from the shared Moshi
 * instance and gives it the endpoint's error DTO class and a lambda. That lambda forwards the
 * method's arguments, unchanged and by name, to the matching service method. Coroutine
 * cancellation is rethrown, and any other Exception becomes a default ApiResponse. The class keeps
 * no mutable state beyond its two constructor dependencies, so the methods can be called in any
 * order.
 */
package auth

import com.squareup.moshi.Moshi
import kotlin.coroutines.cancellation.CancellationException
import network.ApiCaller
import network.ApiResponse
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

/**
 * Implements AuthClient on top of service, which supplies the endpoint calls. moshi is only handed
 * on to the ApiCaller built for each request.
 */
class RetrofitAuthClient(
    private val service: AuthService,
    private val moshi: Moshi
): AuthClient {
    /**
     * Sends only apiKey, userAgent, deviceType and the extra headers, with no user fields.
     */
    override suspend fun fetchPasswordReset(
        apiKey: String,
        userAgent: String,
        deviceType: String,
        headers: Map<String, String>
    ): ApiResponse<PasswordResetSuccessDto, PasswordResetErrorDto> {
        return try {
            // Only the error DTO class is passed explicitly; the success type of the ApiResponse
            // is left to type inference against the declared return type.
            ApiCaller(moshi).call(PasswordResetErrorDto::class.java) {
                service.passwordReset(
                    apiKey = apiKey,
                    userAgent = userAgent,
                    deviceType = deviceType,
                    headers = headers
                )
            }
        } catch (e: Exception) {
            // Cancellation is rethrown, so that the calling coroutine stops.
            if (e is CancellationException) throw e
            // Any other Exception from the request or from building the response ends here and comes
            // back as a default-constructed ApiResponse, so callers get a value instead of a
            // throw; Errors still propagate.
            ApiResponse()
        }
    }

    /**
     * Forwards both oldPassword and newPassword as given. No check is made here for empty or equal
     * values, so that is left to the service or the caller.
     */
    override suspend fun fetchPasswordSet(
        oldPassword: String,
        newPassword: String,
        apiKey: String,
        userAgent: String,
        deviceType: String,
        headers: Map<String, String>
    ): ApiResponse<PasswordSetSuccessDto, PasswordSetErrorDto> {
        return try {
            ApiCaller(moshi).call(PasswordSetErrorDto::class.java) {
                service.passwordSet(
                    oldPassword = oldPassword,
                    newPassword = newPassword,
                    apiKey = apiKey,
                    userAgent = userAgent,
                    deviceType = deviceType,
                    headers = headers
                )
            }
        } catch (e: Exception) {
            // Uses the same handling as fetchPasswordReset: cancellation propagates, and any other
            // Exception yields a default ApiResponse.
            if (e is CancellationException) throw e
            ApiResponse()
        }
    }

    /**
     * Unlike the reset, set and login methods, registration takes no deviceType, so none is sent
     * to service.register.
     */
    override suspend fun fetchRegister(
        countryCode: String,
        name: String,
        email: String,
        phone: String,
        password: String,
        apiKey: String,
        userAgent: String,
        headers: Map<String, String>
    ): ApiResponse<RegistrationSuccessDto, RegistrationErrorDto> {
        return try {
            ApiCaller(moshi).call(RegistrationErrorDto::class.java) {
                service.register(
                    countryCode = countryCode,
                    name = name,
                    email = email,
                    phone = phone,
                    password = password,
                    apiKey = apiKey,
                    userAgent = userAgent,
                    headers = headers
                )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // A default ApiResponse here cannot be told apart, by type alone, from one ApiCaller
            // produced for a failed registration.
            ApiResponse()
        }
    }

    /**
     * Takes username and also countryCode with phone, and all of them are forwarded. This method
     * does not pick between username-based and phone-based login.
     */
    override suspend fun fetchLogin(
        username: String,
        countryCode: String,
        phone: String,
        password: String,
        apiKey: String,
        userAgent: String,
        deviceType: String,
        headers: Map<String, String>
    ): ApiResponse<LoginSuccessDto, LoginErrorDto> {
        return try {
            ApiCaller(moshi).call(LoginErrorDto::class.java) {
               service.login(
                   username = username,
                   countryCode = countryCode,
                   phone = phone,
                   password = password,
                   apiKey = apiKey,
                   userAgent = userAgent,
                   deviceType = deviceType,
                   headers = headers
               )
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            ApiResponse()
        }
    }

    /**
     * Social login sends names, email, socialApp and socialId, but no password and no deviceType.
     */
    override suspend fun fetchSocialLogin(
        firstName: String,
        lastName: String,
        email: String,
        socialApp: String,
        socialId: String,
        apiKey: String,
        userAgent: String,
        headers: Map<String, String>
    ): ApiResponse<SocialLoginSuccessDto, SocialLoginErrorDto> {
        return try {
            ApiCaller(moshi).call(SocialLoginErrorDto::class.java) {
                service.socialLogin(
                    firstName = firstName,
                    lastName = lastName,
                    email = email,
                    socialApp = socialApp,
                    socialId = socialId,
                    apiKey = apiKey,
                    userAgent = userAgent,
                    headers = headers
                )
            }
        } catch (e: Exception) {
            // Rethrowing cancellation keeps a cancelled coroutine from receiving a default
            // ApiResponse as if the request had simply failed.
            if (e is CancellationException) throw e
            ApiResponse()
        }
    }
}
