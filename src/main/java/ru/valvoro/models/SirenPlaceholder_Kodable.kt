/*
 * Reads a JSON object into a SirenPlaceholder that maps each key to a string.
 */
package ru.valvoro.models

import com.github.fluidsonic.fluid.json.JSONReader
import com.github.fluidsonic.fluid.json.JSONWriter
import com.github.fluidsonic.fluid.json.readMap
import pro.horovodovodo4ka.kodable.core.IKodable

internal object SirenPlaceholder_Kodable : IKodable<SirenPlaceholder> {

    override fun readValue(reader: JSONReader): SirenPlaceholder {
        val map: Map<String, Any?> = reader.readMap()
        // Each value is turned into a string, so 1 becomes "1" and a JSON null becomes "null".
        return SirenPlaceholder(map.entries.associate { it.key to it.value.toString() })
    }

    // Placeholders are read-only; writing is intentionally a no-op
    override fun writeValue(writer: JSONWriter, instance: SirenPlaceholder) {}
}
