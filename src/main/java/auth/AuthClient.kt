/*
 * The sign-in calls as suspend functions, each returning an ApiResponse with its own success and
 * error DTO. The trailing headers map is passed on as extra form fields.
 */
package auth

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
import network.ApiResponse

/**
 * The sign-in requests with their answers; the arguments go to [AuthService] in the same order,
 * which alone carries their meaning (parameter names follow the callers).
 */
interface AuthClient {
    /**
     * In order, these land in passwordReset's recaptcha_token, email and lang fields.
     */
    suspend fun fetchPasswordReset(email: String, resetCode: String, newPassword: String,
        headers: Map<String, String>): ApiResponse<PasswordResetSuccessDto, PasswordResetErrorDto>

    /**
     * In order, these land in recaptcha_token, email, code, password and password_confirmation.
     */
    suspend fun fetchPasswordSet(email: String, token: String, password: String, confirmPassword: String,
        deviceId: String, headers: Map<String, String>): ApiResponse<PasswordSetSuccessDto, PasswordSetErrorDto>

    /**
     * In order, these land in recaptcha_token, email, password, promo_code, lang, integrity_token
     * and app_id.
     */
    suspend fun fetchRegister(email: String, password: String, firstName: String, lastName: String, phone: String,
        country: String, referralCode: String, headers: Map<String, String>): ApiResponse<RegistrationSuccessDto, RegistrationErrorDto>

    /**
     * In order, these land in recaptcha_token, email, password, two_factor_code, integrity_token,
     * lang and app_id.
     */
    suspend fun fetchLogin(username: String, countryCode: String, phone: String, password: String, apiKey: String,
        userAgent: String, deviceType: String, headers: Map<String, String>): ApiResponse<LoginSuccessDto, LoginErrorDto>

    /**
     * In order, these land in recaptcha_token, social_token, provider, bl_app_id, lang,
     * integrity_token and app_id.
     */
    suspend fun fetchSocialLogin(firstName: String, lastName: String, email: String, socialApp: String, socialId: String,
        apiKey: String, userAgent: String, headers: Map<String, String>): ApiResponse<SocialLoginSuccessDto, SocialLoginErrorDto>
}
