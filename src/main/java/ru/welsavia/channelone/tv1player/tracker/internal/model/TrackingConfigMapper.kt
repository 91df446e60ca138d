/*
 * Builds the TrackingInfo the tracker runs on from the API's Tracking config. Every absent URL
 * list becomes an empty list, so the tracker can send any event without null checks. The two
 * heartbeat periods come in as seconds and leave as milliseconds.
 */
package ru.welsavia.channelone.tv1player.tracker.internal.model

import ru.welsavia.channelone.tv1player.api.model.Tracking

object TrackingConfigMapper {

    /**
     * Both heartbeats use this period whenever the config gives none that is usable.
     */
    private const val DEFAULT_HEARTBEAT_PERIOD_MILLIS = 30_000L

    /** A null config (the local-config path) gives no URLs at all and the default periods. */
    fun mapConfigToInfo(tracking: Tracking?): TrackingInfo {
        // With no config there is nothing to copy, so every event sends nothing and both
        // heartbeats get the default period.
        tracking ?: return TrackingInfo(
            EventsInfo.createEmptyEventsInfo(),
            DEFAULT_HEARTBEAT_PERIOD_MILLIS,
            DEFAULT_HEARTBEAT_PERIOD_MILLIS
        )
        // Each field is copied by name, and a null config list sends nothing for that event. For
        // the periods, heartbeatPeriodSec 15 gives 15 000 ms, while 0, a negative value or null
        // gives 30 000 ms.
        return TrackingInfo(
            EventsInfo(
                adsErrorTrackingUrls = tracking.adsError.orEmpty(),
                advertClickTrackingUrls = tracking.advertClick.orEmpty(),
                adBlockEndTrackingUrls = tracking.adBlockEnd.orEmpty(),
                adBlockSkipTrackingUrls = tracking.adBlockSkip.orEmpty(),
                creativeEndTrackingUrls = tracking.creativeEnd.orEmpty(),
                adRequestNoWrapperTrackingUrls = tracking.adRequestNoWrapper.orEmpty(),
                contentEndTrackingUrls = tracking.contentEnd.orEmpty(),
                errorTrackingUrls = tracking.error.orEmpty(),
                heartbeatTrackingUrls = tracking.heartbeat.orEmpty(),
                heartbeatTnsTrackingUrls = tracking.heartbeatTns.orEmpty(),
                initCompleteTrackingUrls = tracking.initComplete.orEmpty(),
                pauseEndTrackingUrls = tracking.pauseEnd.orEmpty(),
                startCreativeTrackingUrls = tracking.startCreative.orEmpty(),
                blackoutStartTrackingUrls = tracking.blackoutStart.orEmpty(),
                firstPlayOrAdUrls = tracking.firstPlayOrAd.orEmpty(),
                streamFailUrls = tracking.streamFail.orEmpty(),
            ),
            periodMillis(tracking.heartbeatPeriodSec),
            periodMillis(tracking.heartbeatTnsPeriodSec)
        )
    }

    // An absent or non-positive period would make the heartbeat spin, so it gets the default.
    private fun periodMillis(seconds: Int?): Long =
        if (seconds != null && seconds > 0) seconds * 1000L else DEFAULT_HEARTBEAT_PERIOD_MILLIS
}
