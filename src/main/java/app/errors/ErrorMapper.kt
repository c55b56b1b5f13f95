package app.errors

import app.captcha.RecaptchaToken
import app.ui2.UiText
import com.evlemex.R

/** The message shown when no reCAPTCHA token could be had. */
object ErrorMapper {
    fun map(error: RecaptchaToken): UiText = when (error) {
        RecaptchaToken.TOKEN -> UiText.ResourceString(R.string.recaptcha_failed)
        RecaptchaToken.CLIENT -> UiText.ResourceString(R.string.recaptcha_unavailable)
    }
}
