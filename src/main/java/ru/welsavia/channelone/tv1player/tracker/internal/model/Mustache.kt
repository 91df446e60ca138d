package ru.welsavia.channelone.tv1player.tracker.internal.model

import java.util.UUID

/** The placeholders a tracking or ad URL may hold; each is replaced by its value before a GET. */
enum class Mustache(val mustacheKey: String) {
    ADFOX_EID3("{{eid3}}"),
    GEO_IP("{{ip}}"),
    GEO_COUNTRY("{{country}}"),
    GEO_REGION("{{region}}"),
    VIDEO_TITLE("{{title}}"),
    STATE("{{state}}"),
    AD_TYPE("{{ad_type}}");

    companion object {
        /** One id per process, so the ad server and the statistics see the same viewer. */
        val eid3: String = UUID.randomUUID().toString()
    }
}
