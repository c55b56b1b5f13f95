/*
 * Maps a JSON object with keys code, message, token, cuid and google2fa to and from
 * LoginSuccessDto through Moshi. Reading visits the keys in any order, sends each known key to an
 * adapter for its type and skips the rest. Writing emits all five keys in a fixed order through
 * the same adapters, and one String adapter serves all three string properties.
 */
package com.evlemex.core_network.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class LoginSuccessDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LoginSuccessDto>() {
  /**
   * Each name's position here is the index selectName returns, so reordering this list means
   * renumbering the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "message", "token",
      "cuid", "google2fa")

  private val codeAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "code")

  private val messageAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "message")

  private val googleTwoFaAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "googleTwoFa")

  override fun fromJson(reader: JsonReader): LoginSuccessDto {
    var code: Int? = null
    var message: String? = null
    var token: String? = null
    var customerUserId: String? = null
    var googleTwoFa: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown names give -1. For {"cuid":"a","x":1}, customerUserId becomes "a", x is skipped
      // and the other four properties stay null.
      when (reader.selectName(options)) {
        0 -> code = codeAdapter.fromJson(reader)
        1 -> message = messageAdapter.fromJson(reader)
        2 -> token = messageAdapter.fromJson(reader)
        3 -> customerUserId = messageAdapter.fromJson(reader)
        4 -> googleTwoFa = googleTwoFaAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // Consumes the closing brace, so the caller's reader is left just after this object.
    reader.endObject()
    return LoginSuccessDto(
        code = code,
        message = message,
        token = token,
        customerUserId = customerUserId,
        googleTwoFa = googleTwoFa
    )
  }

  override fun toJson(writer: JsonWriter, value: LoginSuccessDto?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    codeAdapter.toJson(writer, value.code)
    writer.name("message")
    messageAdapter.toJson(writer, value.message)
    writer.name("token")
    messageAdapter.toJson(writer, value.token)
    writer.name("cuid")
    messageAdapter.toJson(writer, value.customerUserId)
    writer.name("google2fa")
    googleTwoFaAdapter.toJson(writer, value.googleTwoFa)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(LoginSuccessDto)"
}
