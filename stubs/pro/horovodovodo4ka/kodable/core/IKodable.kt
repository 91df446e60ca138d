// Replacement for the Kodable library (pro.horovodovodo4ka.kodable.core), written from its callers
// in ru.valvoro.models: only the members they call; reading goes through the fluid-json replacement.
package pro.horovodovodo4ka.kodable.core

import com.github.fluidsonic.fluid.json.JSONReader
import com.github.fluidsonic.fluid.json.JSONToken
import com.github.fluidsonic.fluid.json.JSONWriter

interface IKodable<T> {

    fun readValue(reader: JSONReader): T

    fun writeValue(writer: JSONWriter, instance: T): Unit = throw UnsupportedOperationException("writing is not replaced")

    /** Reads a JSON array of values of this kind. */
    val list: IKodable<List<T>>
        get() = object : IKodable<List<T>> {
            override fun readValue(reader: JSONReader): List<T> {
                val items = mutableListOf<T>()
                reader.readListStart()
                while (reader.nextToken != JSONToken.listEnd) items += this@IKodable.readValue(reader)
                reader.readListEnd()
                return items
            }
        }
}

/** JSON null gives null; any other value is read by [IKodable.readValue]. */
fun <T> IKodable<T>.readValueOrNull(reader: JSONReader): T? {
    if (reader.nextToken != JSONToken.nullValue) return readValue(reader)
    reader.skipValue()
    return null
}
