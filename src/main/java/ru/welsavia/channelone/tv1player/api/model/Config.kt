package ru.welsavia.channelone.tv1player.api.model

/** The envelope {"config": ...} inside the remote config answer's result. */
data class Config<T>(val config: T?)
