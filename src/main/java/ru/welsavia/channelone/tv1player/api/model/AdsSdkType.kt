package ru.welsavia.channelone.tv1player.api.model

/** Which engine plays the ads: the legacy VAST player or the modern ad SDK. */
enum class AdsSdkType {
    ADS_LEGACY,
    ADS_MODERN
}
