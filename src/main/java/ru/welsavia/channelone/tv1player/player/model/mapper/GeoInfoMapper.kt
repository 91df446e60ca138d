/*
 * Copies a streams API answer's ip, country and region into a GeoInfo, leaving no nulls.
 */
package ru.welsavia.channelone.tv1player.player.model.mapper

import ru.welsavia.channelone.tv1player.player.model.GeoInfo
import ru.welsavia.channelone.tv1player.player.model.LiveStreamInfo

object GeoInfoMapper {

    /** A missing geo field becomes "". */
    @JvmStatic
    fun mapToGeInfo(liveStreamInfo: LiveStreamInfo): GeoInfo =
        GeoInfo(liveStreamInfo.ip ?: "", liveStreamInfo.country ?: "", liveStreamInfo.region ?: "")
}
