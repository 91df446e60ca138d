package ru.welsavia.channelone.tv1player.entities;

/** What the player shows: a live stream or an on-demand playlist. */
public enum ContentType {
    LIVE,
    VOD
}
