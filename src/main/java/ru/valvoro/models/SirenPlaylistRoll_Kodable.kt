/*
 * Reads a playlist roll and its points from JSON with the same key loop as the other readers.
 * Known keys go into nullable locals, unknown ones are skipped, and the model is built after the
 * closing token, so a missing key leaves its field null.
 */
package ru.valvoro.models

import com.github.fluidsonic.fluid.json.JSONReader
import com.github.fluidsonic.fluid.json.JSONToken
import pro.horovodovodo4ka.kodable.core.IKodable
import pro.horovodovodo4ka.kodable.core.readValueOrNull

internal object SirenPlaylistRoll_Kodable : IKodable<SirenPlaylistRoll> {

	override fun readValue(reader: JSONReader): SirenPlaylistRoll {
		var pointsVariable: List<SirenPlaylistPoint>? = null
		val scoped = reader.beginValueIsolation()
		reader.readMapStart()
		while (reader.nextToken != JSONToken.mapEnd) {
			val key = reader.readMapKey()
			val scoped = reader.beginValueIsolation()
			when (key) {
					"points" -> {
						// Points come as an array, each read by the point reader below.
						pointsVariable = SirenPlaylistPoint_Kodable.list.readValueOrNull(reader)
					}
					else -> reader.skipValue()
				}
				reader.endValueIsolation(scoped)
		}
		reader.readMapEnd()
		reader.endValueIsolation(scoped)
		return SirenPlaylistRoll(
			pointsVariable
		)
	}
}

internal object SirenPlaylistPoint_Kodable : IKodable<SirenPlaylistPoint> {

	override fun readValue(reader: JSONReader): SirenPlaylistPoint {
		var pointVariable: Double? = null
		var placeholdersVariable: SirenPlaceholder? = null
		val scoped = reader.beginValueIsolation()
		reader.readMapStart()
		while (reader.nextToken != JSONToken.mapEnd) {
			val key = reader.readMapKey()
			val scoped = reader.beginValueIsolation()
			when (key) {
					"point" -> {
						// The point is taken as a double, and a missing key leaves it null.
						pointVariable = reader.readDoubleOrNull()
					}
					"placeholders" -> {
						// Placeholders are read by a separate reader into a SirenPlaceholder.
						placeholdersVariable = SirenPlaceholder_Kodable.readValueOrNull(reader)
					}
					else -> reader.skipValue()
				}
				reader.endValueIsolation(scoped)
		}
		reader.readMapEnd()
		reader.endValueIsolation(scoped)
		return SirenPlaylistPoint(
			pointVariable,
			placeholdersVariable
		)
	}
}
