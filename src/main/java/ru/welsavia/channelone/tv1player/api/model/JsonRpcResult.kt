package ru.welsavia.channelone.tv1player.api.model

/** The envelope {"result": ...} of the remote config answer. */
data class JsonRpcResult<T>(val result: T?)
