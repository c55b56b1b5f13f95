package app.captcha

import app.errors.LoginError

/** Why no reCAPTCHA token could be had: the token request failed, or no client could be made. */
enum class RecaptchaToken : LoginError { TOKEN, CLIENT }
