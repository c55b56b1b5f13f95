/*
 * Social login success body: the registration fields plus is_register; every field is nullable, so
 * missing keys yield null.
 */
package com.evlemex.core_network.data.dto

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SocialLoginSuccessDto(
    @param:Json(name = "code") val code: Int?,
    @param:Json(name = "message") val message: String?,
    @param:Json(name = "token") val token: String?,
    @param:Json(name = "cuid") val customerUserId: String?,
    @param:Json(name = "is_register") val isRegister: Boolean?,
)
