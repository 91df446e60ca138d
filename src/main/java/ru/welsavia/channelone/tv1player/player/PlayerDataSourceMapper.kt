/*
 * Assembles the player's data source for live or on-demand playback from the player configuration
 * and the already resolved stream source. Both paths fill empty strings for missing titles and
 * ad-id URLs, rewrite ad URLs through prepareAdUrls, and attach restrictions API info built by
 * mapRestrictionsApiInfo. Only the live path creates a Retrofit client with the configured
 * timeouts. It uses that client to build the ad-injection repository and, when the restrictions
 * info is valid, a restrictions repository. The live path also adds mid-roll URLs from the
 * resolver and geo info. The on-demand path takes its video id, playback position and post-roll
 * and pause-roll URLs from the configuration's current item.
 */
package ru.welsavia.channelone.tv1player.player

import retrofit2.Retrofit

import ru.welsavia.channelone.tv1player.ValvoroSDK
import ru.welsavia.channelone.tv1player.api.RetrofitOkHttpClient
import ru.welsavia.channelone.tv1player.api.model.RestrictionsApiInfo
import ru.welsavia.channelone.tv1player.entities.DrmInfo
import ru.welsavia.channelone.tv1player.player.model.GeoInfo
import ru.welsavia.channelone.tv1player.player.model.PlayerDataSource
import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.tracker.internal.model.Mustache
import ru.welsavia.channelone.tv1player.util.AdvertInjectionsRepository
import ru.welsavia.channelone.tv1player.util.CollectionUtils
import ru.welsavia.channelone.tv1player.util.PlaybackPosition
import ru.welsavia.channelone.tv1player.util.RestrictionsRepository

internal object PlayerDataSourceMapper {

    @JvmStatic
    @SuppressWarnings("LongParameterList")
    fun mapDataToLivePlayerDataSource(liveStreamInfoResolver: LiveStreamInfoResolver,
                                      sourceInfo: SourceInfo,
                                      drmInfo: DrmInfo?,
                                      playerConfiguration: PlayerConfiguration,
                                      isAutoPlaybackMainVideo: Boolean,
                                      preRollUrls: List<String>?,
                                      geoInfo: GeoInfo?,
                                      cacheTimeStream: Int): PlayerDataSource {
        // Computed once so the repository built from it and the info stored in the data source
        // describe the same URLs and refresh period.
        val restrictionsApiInfo = mapRestrictionsApiInfo(playerConfiguration)
        // A single client, using the configured connect and read timeouts, is shared by both
        // repositories created below.
        val retrofitOkHttpClient = RetrofitOkHttpClient.getClient(
                ValvoroSDK.getInstance(),
                playerConfiguration.connectTimeout,
                playerConfiguration.readTimeout
        )
        // Pre-roll URLs come from the argument, while pause-roll and mid-roll URLs come from the
        // resolver. A missing geo info is replaced by an empty one rather than passed as null.
        return PlayerDataSource(
                sourceInfo = sourceInfo,
                drmInfo = drmInfo,
                videoTitle = playerConfiguration.videoTitle ?: "",
                autoplay = isAutoPlaybackMainVideo,
                autoContinuePlayback = playerConfiguration.isAutoPlaybackAfterResume,
                pauseRollDelayMillis = playerConfiguration.pauseRollDelay,
                preRollAdUrls = prepareAdUrls(preRollUrls),
                pauseRollAdUrls = prepareAdUrls(liveStreamInfoResolver.pauseRollUrls),
                midRollAdUrls = prepareAdUrls(liveStreamInfoResolver.midRollUrls),
                isUsingAdInjections = playerConfiguration.isUsingAdInjections,
                isSendCookies = playerConfiguration.isAdSendCookies,
                adfoxGetIdUrl = playerConfiguration.adfoxGetIdUrl ?: "",
                advertInjectionsRepository = getAdvertInjectionsRepository(retrofitOkHttpClient, playerConfiguration),
                restrictionsRepository = getRestrictionsRepository(retrofitOkHttpClient, restrictionsApiInfo),
                restrictionRefreshPeriod = playerConfiguration.scheduleRefreshPeriod,
                geoInfo = geoInfo ?: GeoInfo.createEmptyGeoInfo(),
                restrictionsApiInfo = restrictionsApiInfo,
                cacheTimeStream = cacheTimeStream,
                isEnableTnsHeartbeatDuringAds = playerConfiguration.isEnableTnsHeartbeatDuringAds
        )
    }

    @JvmStatic
    fun mapDataToVodPlayerDataSource(sourceInfo: SourceInfo,
                                     drmInfo: DrmInfo?,
                                     playerConfiguration: PlayerConfiguration,
                                     isAutoPlaybackMainVideo: Boolean,
                                     preRollUrls: List<String>?,
                                     cacheTimeStream: Int): PlayerDataSource {
        // No repositories, geo info or mid-roll are set here, so restrictions info is attached
        // without a repository to act on it. A missing playback position becomes the empty
        // position.
        return PlayerDataSource(
                sourceInfo = sourceInfo,
                drmInfo = drmInfo,
                videoId = playerConfiguration.currentItem.getmVideoId(),
                videoTitle = playerConfiguration.videoTitle ?: "",
                playbackPosition = playerConfiguration.playbackPosition
                        ?: PlaybackPosition.getEmptyPlaybackPosition(),
                autoplay= isAutoPlaybackMainVideo,
                autoContinuePlayback = playerConfiguration.isAutoPlaybackAfterResume,
                pauseRollDelayMillis = playerConfiguration.pauseRollDelay,
                preRollAdUrls =prepareAdUrls(preRollUrls),
                postRollAdUrls = prepareAdUrls(playerConfiguration.currentItem.getmPostRollUrl()),
                pauseRollAdUrls = prepareAdUrls(playerConfiguration.currentItem.getmPauseRollUrl()),
                isSendCookies = playerConfiguration.isAdSendCookies,
                adfoxGetIdUrl = playerConfiguration.adfoxGetIdUrl ?: "",
                cacheTimeStream = cacheTimeStream,
                isEnableTnsHeartbeatDuringAds = playerConfiguration.isEnableTnsHeartbeatDuringAds,
                restrictionsApiInfo = mapRestrictionsApiInfo(playerConfiguration)
        )
    }

    private fun getAdvertInjectionsRepository(retrofitClient: Retrofit,
                                              playerConfiguration: PlayerConfiguration): AdvertInjectionsRepository {
        // The single schedule URL and the schedule URL list are merged into one list by
        // CollectionUtils.createValidList before the repository is created.
        return AdvertInjectionsRepository.createInstance(
                retrofitClient,
                CollectionUtils.createValidList(
                        playerConfiguration.adInjectionScheduleUrl,
                        playerConfiguration.adInjectionScheduleUrls
                )
        )
    }

    private fun getRestrictionsRepository(retrofitClient: Retrofit,
                                          restrictionsApiInfo: RestrictionsApiInfo): RestrictionsRepository? {
        // When the info is not valid the live data source gets a null repository, so its users
        // must handle the absence.
        return if (restrictionsApiInfo.isValid) {
            RestrictionsRepository.createInstance(
                    retrofitClient,
                    CollectionUtils.createValidList(restrictionsApiInfo.restrictionsApiUrl, restrictionsApiInfo.restrictionsApiUrls)
            )
        } else {
            null
        }
    }

    /**
     * Accepts a null configuration: every URL field then becomes an empty string or empty list,
     * and the period falls back to the default.
     */
    private fun mapRestrictionsApiInfo(playerConfiguration: PlayerConfiguration?): RestrictionsApiInfo {
        val restrictionRefreshPeriod = getRestrictionRefreshPeriod(playerConfiguration)

        val restrictionsApiUrl: String = playerConfiguration?.restrictionsApiUrl ?: ""
        val restrictionsApiUrls: List<String> = playerConfiguration?.restrictionsApiUrls ?: emptyList()
        val restrictionReplacementUrl: String = playerConfiguration?.restrictionsReplacementUrl ?: ""

        return RestrictionsApiInfo(
                restrictionsApiUrl,
                restrictionsApiUrls,
                restrictionReplacementUrl,
                restrictionRefreshPeriod
        )
    }

    private fun prepareAdUrls(adUrls: List<String?>?): List<String>? {
        // A null or empty list yields null, not an empty list, so callers can treat "no ads" as a
        // single case.
        if (adUrls == null || adUrls.isEmpty()) return null

        // Null entries are dropped and each URL has the ADFOX_EID3 placeholder replaced by
        // Mustache.eid3, so ["u", null] becomes a one-element list.
        return adUrls
                .mapNotNull { url -> url?.replace(Mustache.ADFOX_EID3.mustacheKey, Mustache.eid3) }
    }

    // Falls back to one minute unless a period of at least ten seconds is configured
    private fun getRestrictionRefreshPeriod(playerConfiguration: PlayerConfiguration?): Long {
        var period = 60000L
        if (playerConfiguration != null) {
            // For example, a configured value of 5000 keeps 60000, exactly 10000 is used as is,
            // and 30000 gives 30000.
            if (playerConfiguration.restrictionsRefreshPeriod >= 10000L) {
                period = playerConfiguration.restrictionsRefreshPeriod
            }
        }
        return period
    }
}
