package ru.welsavia.channelone.tv1player.player.model.mapper

import ru.welsavia.channelone.tv1player.player.model.SourceInfo
import ru.welsavia.channelone.tv1player.player.model.VideoType

/** Turns each playlist of the streams API answer into its sources, in the answer's order. */
object StreamDataMapper {

    fun mapMpdpUrls(urls: List<String>?): List<SourceInfo> = map(urls, VideoType.MPDP)

    fun mapMpdUrls(urls: List<String>?): List<SourceInfo> = map(urls, VideoType.MPD)

    fun mapHlsUrls(urls: List<String>?): List<SourceInfo> = map(urls, VideoType.HLS)

    private fun map(urls: List<String>?, videoType: VideoType) = urls.orEmpty().map { SourceInfo(it, videoType) }
}
