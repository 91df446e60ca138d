/*
 * Gathers one session's source, ads and live extras into a value of read-only properties that the
 * player's start takes. A caller can leave out the fields with defaults, so a session without
 * injections gets null mid- and post-roll lists, no repositories, a polling period of 0, an empty
 * playback position and empty geo info.
 */
package ru.welsavia.channelone.tv1player.player.model

import ru.welsavia.channelone.tv1player.api.model.RestrictionsApiInfo
import ru.welsavia.channelone.tv1player.entities.DrmInfo
import ru.welsavia.channelone.tv1player.util.AdvertInjectionsRepository
import ru.welsavia.channelone.tv1player.util.PlaybackPosition
import ru.welsavia.channelone.tv1player.util.RestrictionsRepository

/**
 * Everything one playback session needs: the source, its ads, and the live extras (ad injection
 * schedule, restrictions, geo info). restrictionRefreshPeriod is the ad injection schedule's
 * polling period in ms.
 */
data class PlayerDataSource(
    val sourceInfo: SourceInfo,
    val drmInfo: DrmInfo?,
    val videoId: String? = null,
    val videoTitle: String,
    val playbackPosition: PlaybackPosition = PlaybackPosition.getEmptyPlaybackPosition(),
    val autoplay: Boolean,
    val autoContinuePlayback: Boolean,
    val pauseRollDelayMillis: Int,
    val preRollAdUrls: List<String>?,
    val postRollAdUrls: List<String>? = null,
    val pauseRollAdUrls: List<String>?,
    val midRollAdUrls: List<String>? = null,
    val isUsingAdInjections: Boolean = false,
    val isSendCookies: Boolean,
    val adfoxGetIdUrl: String,
    val advertInjectionsRepository: AdvertInjectionsRepository? = null,
    val restrictionsRepository: RestrictionsRepository? = null,
    val restrictionRefreshPeriod: Int = 0,
    val geoInfo: GeoInfo = GeoInfo.createEmptyGeoInfo(),
    val restrictionsApiInfo: RestrictionsApiInfo,
    val cacheTimeStream: Int,
    val isEnableTnsHeartbeatDuringAds: Boolean
) {
    /**
     * Another name for midRollAdUrls; null when no mid-roll list was given.
     */
    val midRollUrls: List<String>?
        get() = midRollAdUrls

    /**
     * Another name for pauseRollAdUrls, likewise null when none was given.
     */
    val pauseRollUrls: List<String>?
        get() = pauseRollAdUrls
}
