package app.recaptcha

/** The request a reCAPTCHA token is asked for. */
enum class RecaptchaAction2 { LOGIN, SOCIAL_LOGIN, SIGNUP, PASSWORD_RESET }
