/*
 * Builds a LiveStreamApiDataSource from a PlayerConfiguration: the API URL and URL list, and the
 * proxy IP list with no single entry, go through CollectionUtils.createValidList; a null or blank
 * user agent becomes null.
 */
package ru.welsavia.channelone.tv1player.player

import ru.welsavia.channelone.tv1player.api.model.LiveStreamApiDataSource
import ru.welsavia.channelone.tv1player.util.CollectionUtils

object LiveStreamApiDataSourceMapper {

    @JvmStatic
    fun map(playerConfiguration: PlayerConfiguration): LiveStreamApiDataSource = LiveStreamApiDataSource(
        urls = CollectionUtils.createValidList(playerConfiguration.apiUrl, playerConfiguration.apiUrls),
        whoamiUrls = CollectionUtils.createValidList(null, playerConfiguration.proxyTypeIpList),
        userAgent = playerConfiguration.userAgent?.ifBlank { null },
        cacheTimeStream = playerConfiguration.cacheTimeStream
    )
}
