/*
 * Reads a roll, its items and its params from JSON objects with the same loop: open the object,
 * read keys until the closing token, put known keys into local variables, skip the rest, then
 * build the model. A missing key leaves its field null, and a repeated key keeps its last value,
 * so {"item":"a","item":"b"} gives "b".
 */
package ru.valvoro.models

import com.github.fluidsonic.fluid.json.JSONReader
import com.github.fluidsonic.fluid.json.JSONToken
import pro.horovodovodo4ka.kodable.core.IKodable
import pro.horovodovodo4ka.kodable.core.readValueOrNull

internal object SirenAdRoll_Kodable : IKodable<SirenAdRoll> {

	override fun readValue(reader: JSONReader): SirenAdRoll {
		var itemsVariable: List<SirenAdRollItem>? = null
		var paramsVariable: SirenAdRollParams? = null
		val scoped = reader.beginValueIsolation()
		reader.readMapStart()
		while (reader.nextToken != JSONToken.mapEnd) {
			val key = reader.readMapKey()
			// Each value read is bracketed by its own isolation scope, closed at the end of the
			// loop body, inside the one that spans the whole object.
			val scoped = reader.beginValueIsolation()
			when (key) {
					"items" -> {
						// Items arrive as a JSON array, each element read by the item reader
						// below.
						itemsVariable = SirenAdRollItem_Kodable.list.readValueOrNull(reader)
					}
					"params" -> {
						paramsVariable = SirenAdRollParams_Kodable.readValueOrNull(reader)
					}
					else -> reader.skipValue()
				}
				reader.endValueIsolation(scoped)
		}
		reader.readMapEnd()
		reader.endValueIsolation(scoped)
		return SirenAdRoll(
			itemsVariable,
			paramsVariable
		)
	}
}

internal object SirenAdRollItem_Kodable : IKodable<SirenAdRollItem> {

	override fun readValue(reader: JSONReader): SirenAdRollItem {
		var itemVariable: String? = null
		var typeVariable: String? = null
		val scoped = reader.beginValueIsolation()
		reader.readMapStart()
		while (reader.nextToken != JSONToken.mapEnd) {
			val key = reader.readMapKey()
			val scoped = reader.beginValueIsolation()
			when (key) {
					"item" -> {
						itemVariable = reader.readStringOrNull()
					}
					"type" -> {
						typeVariable = reader.readStringOrNull()
					}
					else -> reader.skipValue()
				}
				reader.endValueIsolation(scoped)
		}
		reader.readMapEnd()
		reader.endValueIsolation(scoped)
		return SirenAdRollItem(
			itemVariable,
			typeVariable
		)
	}
}

internal object SirenAdRollParams_Kodable : IKodable<SirenAdRollParams> {

	override fun readValue(reader: JSONReader): SirenAdRollParams {
		var limiterVariable: Int? = null
		val scoped = reader.beginValueIsolation()
		reader.readMapStart()
		while (reader.nextToken != JSONToken.mapEnd) {
			val key = reader.readMapKey()
			val scoped = reader.beginValueIsolation()
			when (key) {
					"limiter" -> {
						// The limiter is read as an integer, and any other key of params is
						// skipped.
						limiterVariable = reader.readIntOrNull()
					}
					else -> reader.skipValue()
				}
				reader.endValueIsolation(scoped)
		}
		reader.readMapEnd()
		reader.endValueIsolation(scoped)
		return SirenAdRollParams(
			limiterVariable
		)
	}
}
