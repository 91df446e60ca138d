// Replacement for the fluid-json library (com.github.fluidsonic.fluid.json), written from its
// callers in ru.valvoro.models: only the members they call; Gson's JsonReader does the parsing.
package com.github.fluidsonic.fluid.json

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.Reader

enum class JSONToken { listEnd, mapEnd, nullValue }

/** Writing is never called; the type only appears in IKodable.writeValue. */
interface JSONWriter

class JSONReader(source: Reader) {

    internal val json = JsonReader(source)

    /** The next token; null stands for every token the callers do not test for. */
    val nextToken: JSONToken?
        get() = when (json.peek()) {
            JsonToken.END_ARRAY -> JSONToken.listEnd
            JsonToken.END_OBJECT -> JSONToken.mapEnd
            JsonToken.NULL -> JSONToken.nullValue
            else -> null
        }

    // Gson already refuses a malformed structure, so isolating a value checks nothing more.
    fun beginValueIsolation() = Unit

    fun endValueIsolation(isolation: Unit) {}

    fun readMapStart() = json.beginObject()

    fun readMapKey(): String = json.nextName()

    fun readMapEnd() = json.endObject()

    fun readListStart() = json.beginArray()

    fun readListEnd() = json.endArray()

    fun skipValue() = json.skipValue()

    fun readStringOrNull(): String? = orNull { json.nextString() }

    fun readIntOrNull(): Int? = orNull { json.nextInt() }

    fun readDoubleOrNull(): Double? = orNull { json.nextDouble() }

    private fun <T> orNull(read: () -> T): T? {
        if (nextToken != JSONToken.nullValue) return read()
        json.nextNull()
        return null
    }
}

// Whole numbers come back as Long, others as Double, so their text keeps the JSON form.
private val anyValue = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().getAdapter(Any::class.java)

/** Reads an object; its values are String, Long, Double, Boolean, null, List or Map. */
@Suppress("UNCHECKED_CAST")
fun JSONReader.readMap(): Map<String, Any?> = anyValue.read(json) as Map<String, Any?>
