package ru.welsavia.channelone.tv1player.player.model

/** The kind of a stream URL: DASH with DRM, plain DASH, HLS, or not recognised. */
enum class VideoType {
    MPDP,
    MPD,
    HLS,
    UNKNOWN
}
