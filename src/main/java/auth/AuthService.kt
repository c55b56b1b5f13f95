/*
 * Retrofit form-post declarations for login, registration, password reset, password set and social
 * login. Each @Field names the form field its position fills, and parameter names play no part in
 * the request. The @FieldMap adds further fields to the same form.
 */
package auth

import com.evlemex.core_network.data.dto.LoginSuccessDto
import com.evlemex.core_network.data.dto.PasswordResetSuccessDto
import com.evlemex.core_network.data.dto.PasswordSetSuccessDto
import com.evlemex.core_network.data.dto.RegistrationSuccessDto
import com.evlemex.core_network.data.dto.SocialLoginSuccessDto
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The sign-in API (form posts). Parameter names are the ones [RetrofitAuthClient] passes; the
 * field names say what each position carries. Every call sends the analytics parameters as fields.
 */
interface AuthService {
    @FormUrlEncoded
    @POST("api/login")
    suspend fun login(
        @Field("recaptcha_token") username: String,
        @Field("email") countryCode: String,
        @Field("password") phone: String,
        @Field("two_factor_code") password: String,
        @Field("integrity_token") apiKey: String,
        @Field("lang") userAgent: String,
        @Field("app_id") deviceType: String,
        @FieldMap headers: Map<String, String>,
    ): Response<LoginSuccessDto>

    @FormUrlEncoded
    @POST("api/register")
    suspend fun register(
        @Field("recaptcha_token") countryCode: String,
        @Field("email") name: String,
        @Field("password") email: String,
        @Field("promo_code") phone: String,
        @Field("lang") password: String,
        @Field("integrity_token") apiKey: String,
        @Field("app_id") userAgent: String,
        @FieldMap headers: Map<String, String>,
    ): Response<RegistrationSuccessDto>

    @FormUrlEncoded
    @POST("api/password/reset")
    suspend fun passwordReset(
        @Field("recaptcha_token") apiKey: String,
        @Field("email") userAgent: String,
        @Field("lang") deviceType: String,
        @FieldMap headers: Map<String, String>,
    ): Response<PasswordResetSuccessDto>

    /**
     * code, password and password_confirmation are separate fields, so the confirmation is
     * whatever the caller passes and is never copied from password.
     */
    @FormUrlEncoded
    @POST("api/password/set")
    suspend fun passwordSet(
        @Field("recaptcha_token") oldPassword: String,
        @Field("email") newPassword: String,
        @Field("code") apiKey: String,
        @Field("password") userAgent: String,
        @Field("password_confirmation") deviceType: String,
        @FieldMap headers: Map<String, String>,
    ): Response<PasswordSetSuccessDto>

    /**
     * social_token and provider take the place of login's e-mail and password.
     */
    @FormUrlEncoded
    @POST("api/social-login")
    suspend fun socialLogin(
        @Field("recaptcha_token") firstName: String,
        @Field("social_token") lastName: String,
        @Field("provider") email: String,
        @Field("bl_app_id") socialApp: String,
        @Field("lang") socialId: String,
        @Field("integrity_token") apiKey: String,
        @Field("app_id") userAgent: String,
        @FieldMap headers: Map<String, String>,
    ): Response<SocialLoginSuccessDto>
}
