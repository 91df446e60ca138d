/*
 * Converts the parsed ad configuration and the playlist's first item into a DomainAdModel, with
 * one description per roll kind. Pre, pause, post and pre-pause rolls become basic descriptions,
 * while mid and content rolls become pointed descriptions, one roll per playlist point.
 */
package ru.valvoro.models

internal class SirenAdModel(val data: SirenData) {

    fun toDomainModel() = DomainAdModel(
            preRollDescription = createBasicRollDescription(data.config.ad?.preRoll),
            pauseRollDescription = createBasicRollDescription(data.config.ad?.pauseRoll),
            postRollDescription = createBasicRollDescription(data.config.ad?.postRoll),
            prePauseRollDescription = createBasicRollDescription(data.config.ad?.prePauseRoll),
            midRollDescription = createPointedRollDescription(data.config.ad?.midRoll, data.playlist.items.firstOrNull()?.midrolls),
            contentRollDescription = createPointedRollDescription(data.config.ad?.contentRoll, data.playlist.items.firstOrNull()?.contentrolls)
    )

    /**
     * Every non-null item goes into the roll, and the first item typed "promo" is also passed on
     * its own; a missing roll gives an empty list, no promo and an Int.MAX_VALUE limiter.
     */
    private fun createBasicRollDescription(roll: SirenAdRoll?) =
            BasicRollDescription(
                    BasicRoll(roll?.items?.mapNotNull { it.item } ?: emptyList(), roll?.items?.firstOrNull { it.type == "promo" }?.item),
                    roll?.params?.limiter ?: Int.MAX_VALUE
            )

    /**
     * Builds one PointedRoll for each playlist point, and each of them shares the same items; no
     * playlist roll or no points gives an empty list.
     */
    private fun createPointedRollDescription(roll: SirenAdRoll?, playlistRoll: SirenPlaylistRoll?) =
            PointedRollDescription(
                    playlistRoll?.points?.map {
                        // A point without a position is placed at 0.0, and a point without
                        // placeholders gets an empty map.
                        PointedRoll(roll?.items?.mapNotNull { it.item } ?: emptyList(), roll?.items?.firstOrNull { it.type == "promo" }?.item,
                                it.point ?: 0.0, it.placeholders?.map ?: emptyMap())
                    } ?: emptyList(),
                    roll?.params?.limiter ?: Int.MAX_VALUE
            )

}
