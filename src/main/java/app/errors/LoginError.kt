package app.errors

/**
 * What a sign-in request's error callback receives: an [app.api.ApiError] from the server or an
 * [app.captcha.RecaptchaToken] when no reCAPTCHA token could be had.
 */
interface LoginError
