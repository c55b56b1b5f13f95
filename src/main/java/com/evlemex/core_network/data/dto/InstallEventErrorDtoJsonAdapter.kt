/*
 * Maps InstallEventErrorDto to and from a JSON object. fromJson walks the object key by key, fills
 * two nullable locals and builds the DTO once endObject has closed the object. toJson emits both
 * fields in a fixed order.
 */
package com.evlemex.core_network.data.dto

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class InstallEventErrorDtoJsonAdapter(
    moshi: Moshi
) : JsonAdapter<InstallEventErrorDto>() {
    private val options: JsonReader.Options = JsonReader.Options.of("code", "message")

    private val codeAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(),
        "code"
    )

    private val messageAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "message"
    )

    override fun fromJson(reader: JsonReader): InstallEventErrorDto {
        // Throws JsonDataException if the next token is not an object, so a bare array or string
        // fails here.
        reader.beginObject()
        var code: Int? = null
        var message: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If "code" appears more than once, each occurrence overwrites the earlier value,
                // so the last one wins.
                0 -> code = codeAdapter.fromJson(reader)
                1 -> message = messageAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace so that the reader is left positioned after this object for
        // the caller.
        reader.endObject()
        return InstallEventErrorDto(
            code = code,
            message = message
        )
    }

    override fun toJson(writer: JsonWriter, value_: InstallEventErrorDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        codeAdapter.toJson(writer, value_.code)
        writer.name("message")
        messageAdapter.toJson(writer, value_.message)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(InstallEventErrorDto)"
}
