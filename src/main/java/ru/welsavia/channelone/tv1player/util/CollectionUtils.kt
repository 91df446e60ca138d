package ru.welsavia.channelone.tv1player.util

object CollectionUtils {

    /** The non-blank values, single first, without duplicates. */
    @JvmStatic
    fun createValidList(single: String?, many: List<String>?): List<String> =
        (listOfNotNull(single) + many.orEmpty()).filter { it.isNotBlank() }.distinct()
}
