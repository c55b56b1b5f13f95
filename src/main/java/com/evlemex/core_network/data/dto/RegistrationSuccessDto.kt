/*
 * Registration response body; every field is nullable, so the adapter leaves any absent key as
 * null instead of failing.
 */
package com.evlemex.core_network.data.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegistrationSuccessDto(
    @param:Json(name = "code") val code: Int?,
    @param:Json(name = "message") val message: String?,
    @param:Json(name = "token") val token: String?,
    @param:Json(name = "cuid") val customerUserId: String?,
)
