/*
 * Stand-in for the reCAPTCHA SDK's RecaptchaAction (com.google.android.recaptcha, not served on
 * Maven Central): the name of the action a token is asked for.
 */
package com.google.android.recaptcha

class RecaptchaAction private constructor(val action: String) {
    companion object {
        @JvmField
        val LOGIN = RecaptchaAction("login")

        @JvmField
        val SIGNUP = RecaptchaAction("signup")

        @JvmStatic
        fun custom(customAction: String) = RecaptchaAction(customAction)
    }
}
