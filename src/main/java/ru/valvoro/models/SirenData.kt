package ru.valvoro.models

/** A Siren answer: the ad config and the playlist it applies to. */
internal data class SirenData(val config: SirenConfig, val playlist: SirenPlaylist)

internal data class SirenConfig(val ad: SirenAd?)

internal data class SirenPlaylist(val items: List<SirenPlaylistItem>)

internal data class SirenAd(
        val preRoll: SirenAdRoll?,
        val pauseRoll: SirenAdRoll?,
        val postRoll: SirenAdRoll?,
        val midRoll: SirenAdRoll?,
        val prePauseRoll: SirenAdRoll?,
        val contentRoll: SirenAdRoll?
)

internal data class SirenAdRoll(val items: List<SirenAdRollItem>?, val params: SirenAdRollParams?)

/** One entry of a roll: [item] is the ad's VAST URL; the type "promo" marks the promo item. */
internal data class SirenAdRollItem(val item: String?, val type: String?)

internal data class SirenAdRollParams(val limiter: Int?)

internal data class SirenPlaylistItem(val midrolls: SirenPlaylistRoll?, val contentrolls: SirenPlaylistRoll?, val streams: List<SirenStream>?)

internal data class SirenPlaylistRoll(val points: List<SirenPlaylistPoint>?)

internal data class SirenPlaylistPoint(val point: Double?, val placeholders: SirenPlaceholder?)

internal data class SirenStream(val url: String?)

internal data class SirenPlaceholder(val map: Map<String, String>)
