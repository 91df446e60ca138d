/*
 * Decodes one JSON object into a SirenStream, keeping only the "url" string; every other key's
 * value is skipped, and an absent or null "url" leaves the url null.
 */
package ru.valvoro.models

import com.github.fluidsonic.fluid.json.JSONReader
import com.github.fluidsonic.fluid.json.JSONToken
import pro.horovodovodo4ka.kodable.core.IKodable

internal object SirenStream_Kodable : IKodable<SirenStream> {

	override fun readValue(reader: JSONReader): SirenStream {
		var urlVariable: String? = null
		val scoped = reader.beginValueIsolation()
		reader.readMapStart()
		// A repeated "url" key overwrites the earlier value.
		while (reader.nextToken != JSONToken.mapEnd) {
			val key = reader.readMapKey()
			val scoped = reader.beginValueIsolation()
			when (key) {
					"url" -> {
						urlVariable = reader.readStringOrNull()
					}
					else -> reader.skipValue()
				}
				reader.endValueIsolation(scoped)
		}
		reader.readMapEnd()
		reader.endValueIsolation(scoped)
		return SirenStream(
			urlVariable
		)
	}
}
