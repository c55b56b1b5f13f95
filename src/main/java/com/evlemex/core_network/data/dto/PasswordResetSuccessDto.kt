/*
 * Carries a nullable Int code and String message under JSON keys code and message.
 */
package com.evlemex.core_network.data.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PasswordResetSuccessDto(
    @Json(name = "code") val code: Int?,
    @Json(name = "message") val message: String?,
)
