/*
 * Reads and writes RegistrationSuccessDto as JSON with Moshi's streaming reader and writer.
 * Reading matches each key against a prebuilt options table, hands the value to a shared Int or
 * String adapter, and builds the DTO only after the object closes. Writing emits all four keys in
 * fixed order.
 */
package com.evlemex.core_network.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class RegistrationSuccessDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<RegistrationSuccessDto>() {
  /**
   * Positions here must match the branch numbers in fromJson; "cuid" fills customerUserId.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "message", "token",
      "cuid")

  /**
   * javaObjectType asks for the boxed Integer adapter, so a JSON null reads as null.
   */
  private val intAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "code")

  /**
   * One String adapter is reused for message, token and cuid.
   */
  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "message")

  override fun fromJson(reader: JsonReader): RegistrationSuccessDto {
    var code: Int? = null
    var message: String? = null
    var token: String? = null
    var customerUserId: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so the last one wins; a key never seen leaves
      // its field null.
      when (reader.selectName(options)) {
        0 -> code = intAdapter.fromJson(reader)
        1 -> message = stringAdapter.fromJson(reader)
        2 -> token = stringAdapter.fromJson(reader)
        3 -> customerUserId = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return RegistrationSuccessDto(
        code = code,
        message = message,
        token = token,
        customerUserId = customerUserId
    )
  }

  override fun toJson(writer: JsonWriter, value_: RegistrationSuccessDto?) {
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
    writer.endObject()
  }

  /**
   * "GeneratedJsonAdapter(" (21) + "RegistrationSuccessDto" (22) + ")" (1) = 44, the exact final
   * length, so the builder never grows.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("RegistrationSuccessDto").append(')') }
}
