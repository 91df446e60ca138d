package ru.welsavia.channelone.tv1player.api.model

/** The streams API answer format ("streams_api_format"): only the plain JSON of LiveStreamInfo. */
enum class ApiFormat {
    JSON
}
