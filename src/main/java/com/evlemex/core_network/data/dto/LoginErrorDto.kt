/*
 * Keeps the "code" and "message" values of a JSON object, both nullable.
 */
package com.evlemex.core_network.data.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginErrorDto(
    @Json(name = "code") val code: Int?,
    @Json(name = "message") val message: String?
)
