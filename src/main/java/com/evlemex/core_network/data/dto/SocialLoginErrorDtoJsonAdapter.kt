/*
 * Reads and writes SocialLoginErrorDto as JSON through Moshi's streaming API. fromJson walks the
 * object once, matching names against the options table and delegating each value to a boxed Int
 * or String adapter. Unrecognised keys are skipped, and toJson writes both keys in fixed order.
 */
package com.evlemex.core_network.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class SocialLoginErrorDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<SocialLoginErrorDto>() {
  /**
   * Index 0 is "code" and index 1 is "message", matching the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("code", "message")

  private val intAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "code")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "message")

  override fun fromJson(reader: JsonReader): SocialLoginErrorDto {
    var code: Int? = null
    var message: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns -1 for any name outside the table; a duplicate key overwrites, so the
      // last value wins.
      when (reader.selectName(options)) {
        0 -> code = intAdapter.fromJson(reader)
        1 -> message = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SocialLoginErrorDto(
        code = code,
        message = message
    )
  }

  override fun toJson(writer: JsonWriter, value_: SocialLoginErrorDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    intAdapter.toJson(writer, value_.code)
    writer.name("message")
    stringAdapter.toJson(writer, value_.message)
    writer.endObject()
  }

  /**
   * 21 characters for "GeneratedJsonAdapter(" + 19 for "SocialLoginErrorDto" + 1 for ")" = 41, the
   * exact capacity needed.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("SocialLoginErrorDto").append(')') }
}
