/*
 * Holds the tracking URLs for each playback, ad and stream event kind together in one value. A
 * companion factory builds an instance in which every list is empty.
 */
package ru.welsavia.channelone.tv1player.tracker.internal.model

/**
 * As a data class, equals, hashCode and copy cover all sixteen lists, so copy can replace the URLs
 * for one event while keeping the others.
 */
data class EventsInfo(
    val adsErrorTrackingUrls: List<String>,
    val advertClickTrackingUrls: List<String>,
    val adBlockEndTrackingUrls: List<String>,
    val adBlockSkipTrackingUrls: List<String>,
    val creativeEndTrackingUrls: List<String>,
    val adRequestNoWrapperTrackingUrls: List<String>,
    val contentEndTrackingUrls: List<String>,
    val errorTrackingUrls: List<String>,
    val heartbeatTrackingUrls: List<String>,
    val heartbeatTnsTrackingUrls: List<String>,
    val initCompleteTrackingUrls: List<String>,
    val pauseEndTrackingUrls: List<String>,
    val startCreativeTrackingUrls: List<String>,
    val blackoutStartTrackingUrls: List<String>,
    val firstPlayOrAdUrls: List<String>,
    val streamFailUrls: List<String>,
) {
    companion object {
        /**
         * Each call creates sixteen new, separate ArrayList instances, so no two returned objects
         * share a list; each event starts with no URLs.
         */
        fun createEmptyEventsInfo(): EventsInfo = EventsInfo(
            adsErrorTrackingUrls = ArrayList(),
            advertClickTrackingUrls = ArrayList(),
            adBlockEndTrackingUrls = ArrayList(),
            adBlockSkipTrackingUrls = ArrayList(),
            creativeEndTrackingUrls = ArrayList(),
            adRequestNoWrapperTrackingUrls = ArrayList(),
            contentEndTrackingUrls = ArrayList(),
            errorTrackingUrls = ArrayList(),
            heartbeatTrackingUrls = ArrayList(),
            heartbeatTnsTrackingUrls = ArrayList(),
            initCompleteTrackingUrls = ArrayList(),
            pauseEndTrackingUrls = ArrayList(),
            startCreativeTrackingUrls = ArrayList(),
            blackoutStartTrackingUrls = ArrayList(),
            firstPlayOrAdUrls = ArrayList(),
            streamFailUrls = ArrayList(),
        )
    }
}
