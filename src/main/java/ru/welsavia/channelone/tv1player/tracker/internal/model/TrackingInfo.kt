package ru.welsavia.channelone.tv1player.tracker.internal.model

/** What the tracker sends: the URLs of each event and the two heartbeat periods in ms. */
data class TrackingInfo(
    val eventsInfo: EventsInfo,
    val heartbeatPeriodMillis: Long,
    val heartbeatTnsPeriodMillis: Long,
)
