package ru.welsavia.channelone.tv1player.player.model

/** The ad slot an ad belongs to. */
enum class AdType {
    PREROLL,
    MIDROLL,
    PAUSEROLL,
    POSTROLL
}
