/*
 * Stand-in for the reCAPTCHA SDK's RecaptchaClient (com.google.android.recaptcha, not served on
 * Maven Central). Its tokens are the ones the stub backend (stubs/backend) accepts:
 * "recaptcha:<site key>:<action>:<random id>".
 */
package com.google.android.recaptcha

import java.util.UUID

interface RecaptchaClient {
    suspend fun execute(action: RecaptchaAction, timeout: Long = 10_000L): Result<String>
}

internal class SiteKeyClient(private val siteKey: String) : RecaptchaClient {
    /**
     * Builds the token locally and ignores the timeout, unlike the SDK's networked client.
     */
    override suspend fun execute(action: RecaptchaAction, timeout: Long): Result<String> =
        if (action.action.isBlank()) Result.failure(IllegalArgumentException("no action"))
        else Result.success("recaptcha:$siteKey:${action.action}:${UUID.randomUUID()}")
}
