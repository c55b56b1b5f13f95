/*
 * Reads and writes SocialLoginSuccessDto as JSON with Moshi's streaming reader and writer.
 * fromJson scans one object, maps each recognised key by its index in the options table to a boxed
 * Int, String or Boolean adapter, and skips the rest. The DTO is built after endObject, and toJson
 * writes all five keys back in the same fixed order.
 */
package com.evlemex.core_network.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class SocialLoginSuccessDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SocialLoginSuccessDto>() {
  /**
   * The order of this table sets indices 0 to 4, which the when branches in fromJson depend on.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "message", "token",
      "cuid", "is_register")

  private val intAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "code")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "message")

  /**
   * The boxed Boolean adapter lets a JSON null for is_register read as null rather than fail.
   */
  private val booleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "isRegister")

  override fun fromJson(reader: JsonReader): SocialLoginSuccessDto {
    var code: Int? = null
    var message: String? = null
    var token: String? = null
    var customerUserId: String? = null
    var isRegister: Boolean? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // A key that appears twice keeps its last value; keys never present stay null, since there
      // are no defaults.
      when (reader.selectName(options)) {
        0 -> code = intAdapter.fromJson(reader)
        1 -> message = stringAdapter.fromJson(reader)
        2 -> token = stringAdapter.fromJson(reader)
        3 -> customerUserId = stringAdapter.fromJson(reader)
        4 -> isRegister = booleanAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes a whole nested object or array, so unknown structured fields do not
          // break the loop.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SocialLoginSuccessDto(
        code = code,
        message = message,
        token = token,
        customerUserId = customerUserId,
        isRegister = isRegister
    )
  }

  override fun toJson(writer: JsonWriter, value_: SocialLoginSuccessDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.name("token")
    stringAdapter.toJson(writer, value_.token)
    writer.name("cuid")
    stringAdapter.toJson(writer, value_.customerUserId)
    writer.name("is_register")
    booleanAdapter.toJson(writer, value_.isRegister)
    writer.endObject()
  }

  /**
   * "GeneratedJsonAdapter(" (21) + "SocialLoginSuccessDto" (21) + ")" (1) = 43 characters,
   * matching the capacity.
   */
  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("SocialLoginSuccessDto").append(')') }
}
