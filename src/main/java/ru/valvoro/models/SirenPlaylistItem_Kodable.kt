/*
 * Reads a JSON object into a SirenPlaylistItem with optional midroll and contentroll definitions
 * and a stream list. SirenAdModel uses the first such item to place mid and content rolls.
 */
package ru.valvoro.models

import com.github.fluidsonic.fluid.json.JSONReader
import com.github.fluidsonic.fluid.json.JSONToken
import pro.horovodovodo4ka.kodable.core.IKodable
import pro.horovodovodo4ka.kodable.core.readValueOrNull

internal object SirenPlaylistItem_Kodable : IKodable<SirenPlaylistItem> {

	override fun readValue(reader: JSONReader): SirenPlaylistItem {
    var midrollsVariable: SirenPlaylistRoll? = null
    var contentrollsVariable: SirenPlaylistRoll? = null
    var streamsVariable: List<SirenStream>? = null
    // The outer isolation scope wraps the whole object and is closed only after readMapEnd.
    val scoped = reader.beginValueIsolation()
    reader.readMapStart()
    // Each pass reads one key and then exactly one value; keys that are missing leave their field
    // null.
    while (reader.nextToken != JSONToken.mapEnd) {
      val key = reader.readMapKey()
      val scoped = reader.beginValueIsolation()
      when (key) {
          "midrolls" -> {
            midrollsVariable = SirenPlaylistRoll_Kodable.readValueOrNull(reader)
          }
          "contentrolls" -> {
            contentrollsVariable = SirenPlaylistRoll_Kodable.readValueOrNull(reader)
          }
          "streams" -> {
            // Reads a JSON array through the list form of the stream reader.
            streamsVariable = SirenStream_Kodable.list.readValueOrNull(reader)
          }
          else -> reader.skipValue()
        }
        reader.endValueIsolation(scoped)
    }
    reader.readMapEnd()
    reader.endValueIsolation(scoped)
    // The arguments are positional, in the order midrolls, contentrolls, streams.
    return SirenPlaylistItem(
	    midrollsVariable,
	    contentrollsVariable,
	    streamsVariable
    )
  }
}
