/*
 * Reads and writes PasswordSetErrorDto as a JSON object keyed code and message. It uses one
 * adapter per value type from the given Moshi and drops unrecognised keys while reading.
 */
package com.evlemex.core_network.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class PasswordSetErrorDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PasswordSetErrorDto>() {
  private val options: JsonReader.Options = JsonReader.Options.of("code", "message")

  private val codeAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "code")

  private val messageAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "message")

  override fun fromJson(reader: JsonReader): PasswordSetErrorDto {
    var code: Int? = null
    var message: String? = null
    // Requires the next token to be the start of an object; an array or bare value makes the
    // reader throw before any field is read.
    reader.beginObject()
    while (reader.hasNext()) {
      // Names outside options give -1, and skipName and skipValue then discard that pair,
      // including a nested object or array, so the loop stays aligned on the next name.
      when (reader.selectName(options)) {
        0 -> code = codeAdapter.fromJson(reader)
        1 -> message = messageAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return PasswordSetErrorDto(
        code = code,
        message = message
    )
  }

  override fun toJson(writer: JsonWriter, value: PasswordSetErrorDto?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("code")
    codeAdapter.toJson(writer, value.code)
    writer.name("message")
    messageAdapter.toJson(writer, value.message)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(PasswordSetErrorDto)"
}
