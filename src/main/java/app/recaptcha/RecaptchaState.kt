package app.recaptcha

/** The reCAPTCHA client's state in RecaptchaRepositoryImpl. */
enum class RecaptchaState { LOADING, READY, CANCELED }
