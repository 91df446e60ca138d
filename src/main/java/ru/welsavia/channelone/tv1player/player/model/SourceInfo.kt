package ru.welsavia.channelone.tv1player.player.model

/** One stream URL together with its type. */
data class SourceInfo(val url: String, val videoType: VideoType) {

    companion object {
        /** Tells the type from the URL: ".m3u8" is HLS, ".mpd" is DASH, anything else UNKNOWN. */
        @JvmStatic
        fun createDifferentVideoSourceData(url: String): SourceInfo = SourceInfo(
            url,
            when {
                url.contains(".m3u8") -> VideoType.HLS
                url.contains(".mpd") -> VideoType.MPD
                else -> VideoType.UNKNOWN
            }
        )
    }
}
