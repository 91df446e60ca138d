package ru.welsavia.channelone.tv1player.api.model

import com.google.gson.annotations.SerializedName

/**
 * The remote config's "tracking" block: one URL list per statistics event and the heartbeat
 * periods in seconds. Any key may be absent; TrackingConfigMapper supplies the defaults.
 */
data class Tracking(
    @SerializedName("ads_error") val adsError: List<String>?,
    @SerializedName("advert_click") val advertClick: List<String>?,
    @SerializedName("ad_block_end") val adBlockEnd: List<String>?,
    @SerializedName("ad_block_skip") val adBlockSkip: List<String>?,
    @SerializedName("creative_end") val creativeEnd: List<String>?,
    @SerializedName("ad_request_no_wrapper") val adRequestNoWrapper: List<String>?,
    @SerializedName("content_end") val contentEnd: List<String>?,
    @SerializedName("error") val error: List<String>?,
    @SerializedName("heartbeat") val heartbeat: List<String>?,
    @SerializedName("heartbeat_tns") val heartbeatTns: List<String>?,
    @SerializedName("init_complete") val initComplete: List<String>?,
    @SerializedName("pause_end") val pauseEnd: List<String>?,
    @SerializedName("start_creative") val startCreative: List<String>?,
    @SerializedName("blackout_start") val blackoutStart: List<String>?,
    @SerializedName("first_play_or_ad") val firstPlayOrAd: List<String>?,
    @SerializedName("stream_fail") val streamFail: List<String>?,
    @SerializedName("heartbeat_period_sec") val heartbeatPeriodSec: Int?,
    @SerializedName("heartbeat_tns_period_sec") val heartbeatTnsPeriodSec: Int?,
)
