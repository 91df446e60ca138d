package ru.welsavia.channelone.tv1player.api.model

import ru.welsavia.channelone.tv1player.util.CollectionUtils

/** Where the restrictions are polled, every refreshPeriod ms, and what plays during a blackout. */
data class RestrictionsApiInfo(
    val restrictionsApiUrl: String?,
    val restrictionsApiUrls: List<String>?,
    val restrictionReplacementUrl: String?,
    val refreshPeriod: Long
) {
    val isValid: Boolean
        get() = CollectionUtils.createValidList(restrictionsApiUrl, restrictionsApiUrls).isNotEmpty()
}
