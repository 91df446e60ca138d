package ru.welsavia.channelone.tv1player.player.model

import com.google.gson.annotations.SerializedName

/**
 * The streams API answer (stubs/www/streams.json): the stream URLs of each kind, the ad URLs of
 * each slot and where the viewer was seen. Any key may be absent.
 */
data class LiveStreamInfo(
    @SerializedName("hls") val liveHlsStreamPlaylist: List<String>?,
    @SerializedName("mpd") val liveMpdStreamPlaylist: List<String>?,
    @SerializedName("mpdp") val liveMpdpStreamPlaylist: List<String>?,
    @SerializedName("preroll") private val _preRollUrl: List<String>?,
    @SerializedName("midroll") private val _midRollUrl: List<String>?,
    @SerializedName("pauseroll") private val _pauseRollUrl: List<String>?,
    @SerializedName("ip") val ip: String?,
    @SerializedName("country") val country: String?,
    @SerializedName("region") val region: String?
) {
    val preRollUrl: List<String>
        get() = _preRollUrl ?: emptyList()

    val midRollUrl: List<String>
        get() = _midRollUrl ?: emptyList()

    val pauseRollUrl: List<String>
        get() = _pauseRollUrl ?: emptyList()

    fun hasStreams(): Boolean =
        listOf(liveHlsStreamPlaylist, liveMpdStreamPlaylist, liveMpdpStreamPlaylist).any { !it.isNullOrEmpty() }
}
