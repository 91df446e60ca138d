package ru.welsavia.channelone.tv1player.player.model

/** Player meta information sent along with requests. */
object ValvoroPlayerMetaInfo {

    /** Which kind of URL the player was given: a live channel or an on-demand video. */
    enum class UrlType {
        LIVE,
        VOD
    }
}
