/*
 * Holds a JSON response's code, message and token, plus "cuid" as customerUserId and "google2fa"
 * as googleTwoFa. Every field is nullable, so absent keys do not fail decoding.
 */
package com.evlemex.core_network.data.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LoginSuccessDto(
    @Json(name = "code") val code: Int?,
    @Json(name = "message") val message: String?,
    @Json(name = "token") val token: String?,
    @Json(name = "cuid") val customerUserId: String?,
    @Json(name = "google2fa") val googleTwoFa: Boolean?
)
