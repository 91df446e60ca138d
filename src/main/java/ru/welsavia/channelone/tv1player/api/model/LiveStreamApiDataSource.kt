package ru.welsavia.channelone.tv1player.api.model

/**
 * Where and how the live stream info is fetched: the streams API URLs in the order they are tried,
 * the whoami URLs of the proxy check (empty: no check), the user agent (null: OkHttp's own) and
 * how long an answer is reused, in ms.
 */
data class LiveStreamApiDataSource(
    val urls: List<String>,
    val whoamiUrls: List<String>,
    val userAgent: String?,
    val cacheTimeStream: Int
)
