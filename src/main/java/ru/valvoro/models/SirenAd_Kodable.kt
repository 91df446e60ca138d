/*
 * Reads a JSON object into a SirenAd, keeping up to six optional rolls stored under fixed keys.
 * Each key's value is handed to SirenAdRoll_Kodable, and keys it does not know are skipped.
 */
package ru.valvoro.models

import com.github.fluidsonic.fluid.json.JSONReader
import com.github.fluidsonic.fluid.json.JSONToken
import pro.horovodovodo4ka.kodable.core.IKodable
import pro.horovodovodo4ka.kodable.core.readValueOrNull

internal object SirenAd_Kodable : IKodable<SirenAd> {

	override fun readValue(reader: JSONReader): SirenAd {
		var preRollVariable: SirenAdRoll? = null
		var pauseRollVariable: SirenAdRoll? = null
		var postRollVariable: SirenAdRoll? = null
		var midRollVariable: SirenAdRoll? = null
		var prePauseRollVariable: SirenAdRoll? = null
		var contentRollVariable: SirenAdRoll? = null
		// Opens the isolation scope for the whole object, which is closed after readMapEnd; the
		// per-key scope inside the loop shadows this name.
		val scoped = reader.beginValueIsolation()
		reader.readMapStart()
		// Loops until the closing brace; any key that never appears leaves its roll null, and a
		// repeated key keeps the last value read.
		while (reader.nextToken != JSONToken.mapEnd) {
			val key = reader.readMapKey()
			val scoped = reader.beginValueIsolation()
			when (key) {
					"pre_roll" -> {
						preRollVariable = SirenAdRoll_Kodable.readValueOrNull(reader)
					}
					"pause_roll" -> {
						pauseRollVariable = SirenAdRoll_Kodable.readValueOrNull(reader)
					}
					"post_roll" -> {
						postRollVariable = SirenAdRoll_Kodable.readValueOrNull(reader)
					}
					"pre_pause_roll" -> {
						prePauseRollVariable = SirenAdRoll_Kodable.readValueOrNull(reader)
					}
					"mid_roll" -> {
						midRollVariable = SirenAdRoll_Kodable.readValueOrNull(reader)
					}
					"content_roll" -> {
						contentRollVariable = SirenAdRoll_Kodable.readValueOrNull(reader)
					}
					else -> reader.skipValue()
				}
				// Closes the isolation scope opened for this key, so the next key starts from a
				// fresh scope.
				reader.endValueIsolation(scoped)
		}
		reader.readMapEnd()
		reader.endValueIsolation(scoped)
		// The arguments are positional and so must follow SirenAd's parameter order, in which
		// midRoll comes before prePauseRoll, unlike the order of the keys above.
		return SirenAd(
			preRollVariable,
			pauseRollVariable,
			postRollVariable,
			midRollVariable,
			prePauseRollVariable,
			contentRollVariable
		)
	}
}
