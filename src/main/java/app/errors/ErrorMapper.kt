/*
 * Turns a failed sign-in request's error into the text the screen shows. Server errors go through
 * CaptchaState.fromApiError, and reCAPTCHA failures become one of two string resources. Any other
 * error becomes null.
 */
package app.errors

import app.api.ApiError
import app.captcha.CaptchaState
import app.captcha.RecaptchaToken
import app.ui2.UiText
import com.evlemex.R

/** The messages a failed sign-in request shows. */
object ErrorMapper {
    /** The message shown when no reCAPTCHA token could be had. */
    fun map(error: RecaptchaToken): UiText = when (error) {
        // TOKEN and CLIENT are the only constants, so this when compiles without an else branch.
        RecaptchaToken.TOKEN -> UiText.ResourceString(R.string.recaptcha_failed)
        RecaptchaToken.CLIENT -> UiText.ResourceString(R.string.recaptcha_unavailable)
    }

    /** The message for a failed request: the server's for an [ApiError], the reCAPTCHA one for a [RecaptchaToken]. */
    fun message(error: LoginError): UiText? = when (error) {
        is ApiError -> CaptchaState.fromApiError(error, false)
        is RecaptchaToken -> map(error)
        else -> null
    }
}
