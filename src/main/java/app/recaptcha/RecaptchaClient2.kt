/*
 * A callback-style contract for reCAPTCHA tokens; both callbacks are suspend functions, so an
 * implementation must call them from a coroutine.
 */
package app.recaptcha

import app.captcha.RecaptchaToken

/** Gets a reCAPTCHA token for [action]: [onSuccess] with the token, or [onFailure] with the reason. */
interface RecaptchaClient2 {
    fun executeAction(
        action: RecaptchaAction2,
        onSuccess: suspend (String) -> Unit,
        onFailure: suspend (RecaptchaToken) -> Unit,
    )
}
