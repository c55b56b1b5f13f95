/*
 * Error response body for social login; both fields are nullable, so absent keys parse as null.
 */
package com.evlemex.core_network.data.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SocialLoginErrorDto(
    @param:Json(name = "code") val code: Int?,
    @param:Json(name = "message") val message: String?,
)
