package ru.valvoro.models

import java.io.StringReader
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Reads a VAST document's first Ad: a Wrapper (its VASTAdTagURI) or an InLine ad (its Linear
 * creatives, each with its Duration "hh:mm:ss[.mmm]" and first MediaFile).
 */
object Vast {

    /** GETs the VAST at [url] on the calling thread; null when it holds no ad. Throws on failure. */
    fun load(url: String): Ad? {
        val xml = URL(url).readText()
        if (xml.isBlank()) return null
        val ad = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(InputSource(StringReader(xml))).documentElement.first("Ad") ?: return null
        val id = ad.getAttribute("id").ifEmpty { null }
        ad.first("Wrapper")?.let { return Ad.Wrapper(id, it.text("VASTAdTagURI") ?: error("Wrapper without VASTAdTagURI")) }
        val linears = ad.getElementsByTagName("Linear")
        return Ad.InLine(id, (0 until linears.length).map { i ->
            val linear = linears.item(i) as Element
            val seconds = linear.text("Duration")?.split(':')?.fold(0.0) { sum, part -> sum * 60 + part.toDouble() }
            Creative.Linear(seconds ?: 0.0, linear.text("MediaFile"))
        })
    }

    private fun Element.first(tag: String) = getElementsByTagName(tag).item(0) as Element?

    private fun Element.text(tag: String) = first(tag)?.textContent?.trim()
}
