/*
 * Stand-in for the reCAPTCHA SDK's entry point (com.google.android.recaptcha, not served on Maven
 * Central): hands out a client for a site key.
 */
package com.google.android.recaptcha

import android.app.Application

object Recaptcha {
    /** The next this many getClient calls fail, as on a device that can't reach the service; only tests set it. */
    @Volatile
    var unreachableFor = 0

    /**
     * Ignores application and timeout, which the SDK uses to reach its service.
     */
    suspend fun getClient(application: Application, siteKey: String, timeout: Long = 10_000L): Result<RecaptchaClient> =
        if (siteKey.isBlank()) Result.failure(IllegalArgumentException("no site key"))
        else if (unreachableFor > 0) Result.failure<RecaptchaClient>(IllegalStateException("reCAPTCHA unreachable")).also { unreachableFor-- }
        else Result.success(SiteKeyClient(siteKey))
}
