/*
 * Chooses the message for a failed request: a non-empty server message wins, then the reCAPTCHA
 * failure text, then a generic one.
 */
package app.captcha

import app.api.ApiError
import app.ui2.UiText
import com.evlemex.R

/** The message shown for a failed request. */
object CaptchaState {
    fun fromApiError(error: ApiError, hasCaptchaFailed: Boolean): UiText {
        // Only ErrorDetails carries a message; other errors go straight to the fallbacks.
        val message = (error as? ApiError.ErrorDetails)?.message
        return when {
            !message.isNullOrEmpty() -> UiText.DynamicString(message)
            hasCaptchaFailed -> UiText.ResourceString(R.string.recaptcha_failed)
            else -> UiText.ResourceString(R.string.something_wrong)
        }
    }
}
