package ru.valvoro.models

import com.github.fluidsonic.fluid.json.JSONReader
import org.junit.Assert.assertEquals
import org.junit.Test

class SirenModelTest {

    private fun ad(json: String) = SirenAd_Kodable.readValue(JSONReader(json.reader()))

    private fun item(json: String) = SirenPlaylistItem_Kodable.readValue(JSONReader(json.reader()))

    /**
     * The ad goes into SirenConfig and the items, in order, into SirenPlaylist; with no items the
     * playlist list is empty.
     */
    private fun model(ad: SirenAd?, vararg items: SirenPlaylistItem) =
            SirenAdModel(SirenData(SirenConfig(ad), SirenPlaylist(items.toList()))).toDomainModel()

    /**
     * Expected description of a roll with no config: no URLs, no promo, and Int.MAX_VALUE as the
     * limiter.
     */
    private val none = BasicRollDescription(BasicRoll(emptyList(), null), Int.MAX_VALUE)

    @Test
    fun readsSirenConfigIntoDomainModel() {
        val ad = ad("""{"pre_roll": {"items": [{"item": "http://a/pre.xml", "type": "vast"}, {"item": "http://a/promo.xml", "type": "promo"}],
            "params": {"limiter": 2}}, "mid_roll": {"items": [{"item": "http://a/mid.xml", "type": "vast"}], "params": {"limiter": 1}}}""")
        val item = item("""{"midrolls": {"points": [{"point": 300.5, "placeholders": {"puid": "news"}}, {"point": 900}]},
            "streams": [{"url": "http://a/live.m3u8"}]}""")

        val model = model(ad, item)

        assertEquals(listOf(SirenStream("http://a/live.m3u8")), item.streams)
        // Items keep their JSON order, and the promo entry stays in that list while also being
        // picked out as promo; params.limiter 2 becomes the limit.
        assertEquals(BasicRollDescription(BasicRoll(listOf("http://a/pre.xml", "http://a/promo.xml"), "http://a/promo.xml"), 2),
                model.preRollDescription)
        val mid = listOf("http://a/mid.xml")
        // Each playlist midroll point yields one PointedRoll repeating the mid_roll URLs; the
        // integer point 900 becomes 900.0, and a point without placeholders gets an empty map.
        assertEquals(PointedRollDescription(listOf(PointedRoll(mid, null, 300.5, mapOf("puid" to "news")),
                PointedRoll(mid, null, 900.0, emptyMap())), 1), model.midRollDescription)
        assertEquals(listOf(none, none, none), listOf(model.pauseRollDescription, model.postRollDescription, model.prePauseRollDescription))
        assertEquals(PointedRollDescription(emptyList(), Int.MAX_VALUE), model.contentRollDescription)
    }

    @Test
    fun nullAndAbsentKeysLeaveDefaults() {
        // Explicit nulls for a roll, its items, its params or its limiter parse to null fields;
        // mid_roll entries whose item is null or absent must be dropped, while a null type is
        // allowed.
        val ad = ad("""{"pre_roll": null, "pause_roll": {"items": null, "params": null}, "post_roll": {"params": {"limiter": null}},
            "mid_roll": {"items": [{"item": null, "type": "vast"}, {"type": "vast"}, {"item": "http://a/mid.xml", "type": null}]}}""")
        val item = item("""{"midrolls": {"points": [{"point": null, "placeholders": null}, {}]}, "contentrolls": null, "streams": null}""")

        val model = model(ad, item)

        assertEquals(SirenAd(null, SirenAdRoll(null, null), SirenAdRoll(null, SirenAdRollParams(null)), ad.midRoll, null, null), ad)
        assertEquals(SirenPlaylistItem(item.midrolls, null, null), item)
        assertEquals(listOf(none, none, none, none), listOf(model.preRollDescription, model.pauseRollDescription,
                model.postRollDescription, model.prePauseRollDescription))
        val roll = PointedRoll(listOf("http://a/mid.xml"), null, 0.0, emptyMap())
        // Both points, one with a null point and one empty, become rolls at 0.0 with no
        // placeholders; with no mid_roll params the limit stays Int.MAX_VALUE.
        assertEquals(PointedRollDescription(listOf(roll, roll), Int.MAX_VALUE), model.midRollDescription)
        assertEquals(PointedRollDescription(emptyList(), Int.MAX_VALUE), model.contentRollDescription)
    }

    @Test
    fun unknownKeysAreSkippedAtEveryLevel() {
        val ad = ad("""{"skin": {"a": [1, {"b": null}], "c": "d"}, "pre_roll": {"x": [[]], "items": [{"id": 7, "item": "http://a/p.xml",
            "extra": {"y": true}}], "params": {"timeout": 5.5, "limiter": 3}}, "after": [{}]}""")
        val item = item("""{"title": "News", "contentrolls": {"kind": "x", "points": [{"at": {}, "point": 12}]},
            "streams": [{"drm": {"k": 1}, "url": "http://a/v.mpd"}], "tail": false}""")

        // Unknown keys before, between and after known ones are skipped, including nested arrays
        // and objects; the missing type reads as null and the integer point 12 as 12.0.
        assertEquals(SirenAd(SirenAdRoll(listOf(SirenAdRollItem("http://a/p.xml", null)), SirenAdRollParams(3)), null, null, null, null, null), ad)
        assertEquals(SirenPlaylistItem(null, SirenPlaylistRoll(listOf(SirenPlaylistPoint(12.0, null))), listOf(SirenStream("http://a/v.mpd"))), item)
    }

    @Test
    fun nullPlaceholderValueBecomesNullText() {
        val item = item("""{"midrolls": {"points": [{"point": 1, "placeholders": {"a": null}}]}}""")

        // A JSON null placeholder value is stored as the text null, not as a missing entry.
        assertEquals(mapOf("a" to "null"), item.midrolls!!.points!!.single().placeholders!!.map)
    }

    @Test
    fun emptyPlaylistGivesNoPoints() {
        val ad = ad("""{"mid_roll": {"items": [{"item": "http://a/m.xml"}], "params": {"limiter": 4}}}""")

        // Without playlist items no points exist, yet the configured limiter 4 still carries over.
        assertEquals(PointedRollDescription(emptyList(), 4), model(ad).midRollDescription)
    }

    @Test
    fun promoIsTheFirstPromoEntryAndStaysAmongItems() {
        val ad = ad("""{"pause_roll": {"items": [{"item": "http://a/1.xml"}, {"type": "promo"}, {"item": "http://a/p2.xml", "type": "promo"}]},
            "content_roll": {"items": [{"item": "http://a/c.xml", "type": "promo"}]}}""")
        val item = item("""{"contentrolls": {"points": [{"point": 7}]}}""")

        val model = model(ad, item, item("""{"contentrolls": {"points": [{"point": 99}]}}"""))

        // The item-less promo entry comes first, so promo is null even though a later promo entry
        // has a URL; that later URL still joins the items, the item-less entry does not.
        assertEquals(BasicRollDescription(BasicRoll(listOf("http://a/1.xml", "http://a/p2.xml"), null), Int.MAX_VALUE), model.pauseRollDescription)
        // Only the first playlist item's content points are used: point 7 gives a roll, the second
        // item's point 99 gives none.
        assertEquals(PointedRollDescription(listOf(PointedRoll(listOf("http://a/c.xml"), "http://a/c.xml", 7.0, emptyMap())), Int.MAX_VALUE),
                model.contentRollDescription)
    }
}
